/*
 * Runs validation rules over one S21_G00_40 message block and the child blocks reachable from it,
 * and erases chosen fields from those blocks when unloading is requested. runRules works in a
 * fixed order: syntactic rules from the registry on the raw block, a first erase on that block,
 * semantic rules picked by declaration type, then further erases on the top block and its gathered
 * children. For the semantic rules, runRules builds a map from block code to a list of blocks by
 * walking fixed child indexes; the per-type methods read that map and pass blocks to execRule,
 * which hands them to checkRule and then reportResult. The rule objects are created once in the
 * constructor, share one model accessor and are reused on each call. Failed results go to the
 * report logger, and once it throws TooManyAnomaliesException the whole call stops, so later rules
 * and erase steps are not run.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.DeclarationDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleRegistry;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.TooManyAnomaliesException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from the logger, every field is final and set in the constructor, so one instance can
 * serve many runRules calls. The block map that varies from call to call lives in a local variable
 * of runRules, not in a field.
 */
public class ExecutorAndCleanerS21_G00_40 implements IExecutorAndCleaner, StructureConstants {
	/**
	 * Used only by checkRule, which writes error and warning lines here when a rule throws instead
	 * of returning a result.
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_40.class);
	
	/**
	 * Kept from the constructor argument. The constructor hands this same accessor to every rule
	 * it builds, so all rules read the model through one object.
	 */
	private final StandardAccessor modelAccessor;
	/**
	 * Source of the syntactic rules: runRules asks it for the rule set that matches the current
	 * block's description and declaration. Those rules run without the inhibition check that the
	 * semantic rules go through.
	 */
	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * Maps a rule identifier such as S21.G00.40.009/CSL-11 to a criticity literal. execRule skips
	 * a rule whose value matches the inactive literal, ignoring case. The field may be null, in
	 * which case no semantic rule is skipped.
	 */
	private final Properties ruleInhibitionProperties;

	/**
	 * Semantic rule instances, one per rule identifier; one instance serves every block it is run
	 * against, across calls. The identifier string used for inhibition is written out next to each
	 * field in the execRule calls rather than derived from the field, so the two must be kept in
	 * step. If they are not, the wrong property would switch a rule off. The fields have package
	 * access and are final.
	 */
	final RuleS21_G00_40_001_CCH_13 ruleS21_G00_40_001_CCH_13;
	final RuleS21_G00_40_003_CCH_11 ruleS21_G00_40_003_CCH_11;
	final RuleS21_G00_40_003_CCH_16 ruleS21_G00_40_003_CCH_16;
	final RuleS21_G00_40_003_CCH_17 ruleS21_G00_40_003_CCH_17;
	final RuleS21_G00_40_003_SIG_12 ruleS21_G00_40_003_SIG_12;
	final RuleS21_G00_40_003_SIG_15 ruleS21_G00_40_003_SIG_15;
	final RuleS21_G00_40_004_CCH_11 ruleS21_G00_40_004_CCH_11;
	final RuleS21_G00_40_004_CCH_12 ruleS21_G00_40_004_CCH_12;
	final RuleS21_G00_40_004_CCH_13 ruleS21_G00_40_004_CCH_13;
	final RuleS21_G00_40_004_CCH_14 ruleS21_G00_40_004_CCH_14;
	final RuleS21_G00_40_004_CCH_15 ruleS21_G00_40_004_CCH_15;
	final RuleS21_G00_40_004_CRE_11 ruleS21_G00_40_004_CRE_11;
	final RuleS21_G00_40_004_SIG_16 ruleS21_G00_40_004_SIG_16;
	final RuleS21_G00_40_005_CCH_19 ruleS21_G00_40_005_CCH_19;
	final RuleS21_G00_40_005_CCH_21 ruleS21_G00_40_005_CCH_21;
	final RuleS21_G00_40_005_CRE_11 ruleS21_G00_40_005_CRE_11;
	final RuleS21_G00_40_006_CSL_11 ruleS21_G00_40_006_CSL_11;
	final RuleS21_G00_40_008_CCH_11 ruleS21_G00_40_008_CCH_11;
	final RuleS21_G00_40_008_CCH_12 ruleS21_G00_40_008_CCH_12;
	final RuleS21_G00_40_008_CCH_13 ruleS21_G00_40_008_CCH_13;
	final RuleS21_G00_40_008_CCH_14 ruleS21_G00_40_008_CCH_14;
	final RuleS21_G00_40_008_CCH_15 ruleS21_G00_40_008_CCH_15;
	final RuleS21_G00_40_008_CCH_16 ruleS21_G00_40_008_CCH_16;
	final RuleS21_G00_40_008_CCH_18 ruleS21_G00_40_008_CCH_18;
	final RuleS21_G00_40_009_CCH_15 ruleS21_G00_40_009_CCH_15;
	final RuleS21_G00_40_009_CSL_11 ruleS21_G00_40_009_CSL_11;
	final RuleS21_G00_40_010_CCH_11 ruleS21_G00_40_010_CCH_11;
	final RuleS21_G00_40_010_CCH_12 ruleS21_G00_40_010_CCH_12;
	final RuleS21_G00_40_011_CCH_11 ruleS21_G00_40_011_CCH_11;
	final RuleS21_G00_40_011_CCH_12 ruleS21_G00_40_011_CCH_12;
	final RuleS21_G00_40_011_CCH_13 ruleS21_G00_40_011_CCH_13;
	final RuleS21_G00_40_011_CCH_16 ruleS21_G00_40_011_CCH_16;
	final RuleS21_G00_40_011_SIG_14 ruleS21_G00_40_011_SIG_14;
	final RuleS21_G00_40_012_CCH_11 ruleS21_G00_40_012_CCH_11;
	final RuleS21_G00_40_014_CCH_11 ruleS21_G00_40_014_CCH_11;
	final RuleS21_G00_40_014_CCH_12 ruleS21_G00_40_014_CCH_12;
	final RuleS21_G00_40_017_CRE_11 ruleS21_G00_40_017_CRE_11;
	final RuleS21_G00_40_020_CCH_12 ruleS21_G00_40_020_CCH_12;
	final RuleS21_G00_40_020_CCH_13 ruleS21_G00_40_020_CCH_13;
	final RuleS21_G00_40_020_CCH_14 ruleS21_G00_40_020_CCH_14;
	final RuleS21_G00_40_020_CCH_15 ruleS21_G00_40_020_CCH_15;
	final RuleS21_G00_40_020_CCH_16 ruleS21_G00_40_020_CCH_16;
	final RuleS21_G00_40_020_CCH_17 ruleS21_G00_40_020_CCH_17;
	final RuleS21_G00_40_021_CCH_12 ruleS21_G00_40_021_CCH_12;
	final RuleS21_G00_40_021_CCH_13 ruleS21_G00_40_021_CCH_13;
	final RuleS21_G00_40_021_SIG_11 ruleS21_G00_40_021_SIG_11;
	final RuleS21_G00_40_022_CCH_11 ruleS21_G00_40_022_CCH_11;
	final RuleS21_G00_40_022_CRE_11 ruleS21_G00_40_022_CRE_11;
	final RuleS21_G00_40_026_CCH_11 ruleS21_G00_40_026_CCH_11;
	final RuleS21_G00_40_027_CCH_11 ruleS21_G00_40_027_CCH_11;
	final RuleS21_G00_40_027_CCH_12 ruleS21_G00_40_027_CCH_12;
	final RuleS21_G00_40_029_CCH_11 ruleS21_G00_40_029_CCH_11;
	final RuleS21_G00_40_030_CCH_11 ruleS21_G00_40_030_CCH_11;
	final RuleS21_G00_40_031_CCH_11 ruleS21_G00_40_031_CCH_11;
	final RuleS21_G00_40_032_CCH_11 ruleS21_G00_40_032_CCH_11;
	final RuleS21_G00_40_033_CCH_11 ruleS21_G00_40_033_CCH_11;
	final RuleS21_G00_40_033_CCH_12 ruleS21_G00_40_033_CCH_12;
	final RuleS21_G00_40_039_CCH_11 ruleS21_G00_40_039_CCH_11;
	final RuleS21_G00_40_040_CCH_11 ruleS21_G00_40_040_CCH_11;
	final RuleS21_G00_40_040_CCH_12 ruleS21_G00_40_040_CCH_12;
	final RuleS21_G00_40_040_CCH_15 ruleS21_G00_40_040_CCH_15;
	final RuleS21_G00_40_040_CRE_11 ruleS21_G00_40_040_CRE_11;
	final RuleS21_G00_40_041_CCH_11 ruleS21_G00_40_041_CCH_11;
	final RuleS21_G00_40_042_CCH_11 ruleS21_G00_40_042_CCH_11;
	final RuleS21_G00_40_043_SIG_11 ruleS21_G00_40_043_SIG_11;
	final RuleS21_G00_40_046_CCH_11 ruleS21_G00_40_046_CCH_11;
	final RuleS21_G00_40_046_CCH_12 ruleS21_G00_40_046_CCH_12;
	final RuleS21_G00_40_050_CCH_11 ruleS21_G00_40_050_CCH_11;
	final RuleS21_G00_40_052_CCH_11 ruleS21_G00_40_052_CCH_11;
	final RuleS21_G00_40_052_CRE_11 ruleS21_G00_40_052_CRE_11;
	final RuleS21_G00_40_053_CCH_11 ruleS21_G00_40_053_CCH_11;
	final RuleS21_G00_40_054_CCH_11 ruleS21_G00_40_054_CCH_11;
	final RuleS21_G00_40_057_CCH_11 ruleS21_G00_40_057_CCH_11;
	final RuleS21_G00_40_057_CCH_12 ruleS21_G00_40_057_CCH_12;
	final RuleS21_G00_40_058_CCH_11 ruleS21_G00_40_058_CCH_11;
	final RuleS21_G00_40_059_CCH_11 ruleS21_G00_40_059_CCH_11;
	final RuleS21_G00_40_060_CCH_11 ruleS21_G00_40_060_CCH_11;
	final RuleS21_G00_40_060_CCH_12 ruleS21_G00_40_060_CCH_12;
	final RuleS21_G00_40_061_CCH_11 ruleS21_G00_40_061_CCH_11;
	final RuleS21_G00_40_061_CCH_12 ruleS21_G00_40_061_CCH_12;
	final RuleS21_G00_40_062_CCH_11 ruleS21_G00_40_062_CCH_11;
	final RuleS21_G00_40_063_CCH_11 ruleS21_G00_40_063_CCH_11;
	final RuleS21_G00_40_063_CCH_12 ruleS21_G00_40_063_CCH_12;
	final RuleS21_G00_40_064_CCH_11 ruleS21_G00_40_064_CCH_11;
	final RuleS21_G00_40_064_CCH_12 ruleS21_G00_40_064_CCH_12;
	final RuleS21_G00_40_065_CCH_11 ruleS21_G00_40_065_CCH_11;
	final RuleS21_G00_40_065_CCH_12 ruleS21_G00_40_065_CCH_12;
	final RuleS21_G00_40_066_CCH_11 ruleS21_G00_40_066_CCH_11;
	final RuleS21_G00_40_069_CCH_11 ruleS21_G00_40_069_CCH_11;
	final RuleS21_G00_40_071_CCH_11 ruleS21_G00_40_071_CCH_11;
	final RuleS21_G00_40_075_CCH_11 ruleS21_G00_40_075_CCH_11;
	final RuleS21_G00_40_076_CCH_11 ruleS21_G00_40_076_CCH_11;
	final RuleS21_G00_40_078_CCH_12 ruleS21_G00_40_078_CCH_12;
	final RuleS21_G00_40_079_CCH_11 ruleS21_G00_40_079_CCH_11;
	final RuleS21_G00_40_080_CCH_11 ruleS21_G00_40_080_CCH_11;
	final RuleS21_G00_40_080_CCH_12 ruleS21_G00_40_080_CCH_12;
	final RuleS21_G00_40_081_CCH_11 ruleS21_G00_40_081_CCH_11;
	final RuleS21_G00_40_082_CCH_11 ruleS21_G00_40_082_CCH_11;
	final RuleS21_G00_40_082_CCH_12 ruleS21_G00_40_082_CCH_12;
	/**
	 * Rules named after other block codes. The S21_G00_41 CCH_11 rule and several 62, 65, 70 and
	 * 71 rules receive the S21_G00_40 block as context. The rest receive the child blocks gathered
	 * under their own code.
	 */
	final RuleS21_G00_41_028_CCH_11 ruleS21_G00_41_028_CCH_11;
	final RuleS21_G00_41_028_CCH_13 ruleS21_G00_41_028_CCH_13;
	final RuleS21_G00_41_028_CCH_14 ruleS21_G00_41_028_CCH_14;
	/**
	 * The three S21_G00_60 rules run once per child in the S21_G00_60 list and never on the top
	 * block.
	 */
	final RuleS21_G00_60_002_CCH_17 ruleS21_G00_60_002_CCH_17;
	final RuleS21_G00_60_010_CCH_11 ruleS21_G00_60_010_CCH_11;
	final RuleS21_G00_60_012_SIG_14 ruleS21_G00_60_012_SIG_14;
	/**
	 * Of the S21_G00_62 rules, the 006 CCH_14 and 021 CCH_11 rules run on the top block. The
	 * others run once per child in the S21_G00_62 list.
	 */
	final RuleS21_G00_62_002_CCH_11 ruleS21_G00_62_002_CCH_11;
	final RuleS21_G00_62_002_CCH_14 ruleS21_G00_62_002_CCH_14;
	final RuleS21_G00_62_003_CCH_11 ruleS21_G00_62_003_CCH_11;
	final RuleS21_G00_62_006_CCH_14 ruleS21_G00_62_006_CCH_14;
	final RuleS21_G00_62_006_CCH_15 ruleS21_G00_62_006_CCH_15;
	final RuleS21_G00_62_006_CCH_16 ruleS21_G00_62_006_CCH_16;
	final RuleS21_G00_62_017_CCH_11 ruleS21_G00_62_017_CCH_11;
	final RuleS21_G00_62_017_CCH_12 ruleS21_G00_62_017_CCH_12;
	final RuleS21_G00_62_019_CCH_12 ruleS21_G00_62_019_CCH_12;
	final RuleS21_G00_62_021_CCH_11 ruleS21_G00_62_021_CCH_11;
	/**
	 * Runs on the S21_G00_63 grandchildren, which runRules collects from under the S21_G00_62
	 * children.
	 */
	final RuleS21_G00_63_002_CCH_16 ruleS21_G00_63_002_CCH_16;
	final RuleS21_G00_65_002_CCH_11 ruleS21_G00_65_002_CCH_11;
	final RuleS21_G00_65_002_CCH_13 ruleS21_G00_65_002_CCH_13;
	/**
	 * This is the only rule named for S21_G00_70. No executing method walks an S21_G00_70 list, so
	 * this rule runs with the S21_G00_40 block as context.
	 */
	final RuleS21_G00_70_013_CCH_12 ruleS21_G00_70_013_CCH_12;
	final RuleS21_G00_71_002_CCH_12 ruleS21_G00_71_002_CCH_12;
	final RuleS21_G00_71_002_CCH_13 ruleS21_G00_71_002_CCH_13;
	final RuleS21_G00_71_002_SIG_11 ruleS21_G00_71_002_SIG_11;
	final RuleS21_G00_71_002_SIG_14 ruleS21_G00_71_002_SIG_14;
	/**
	 * Both S21_G00_75 rules run per child of the S21_G00_75 list, and they appear in the same
	 * order, CCH_11 then CCH_12, wherever they are called.
	 */
	final RuleS21_G00_75_002_CCH_11 ruleS21_G00_75_002_CCH_11;
	final RuleS21_G00_75_002_CCH_12 ruleS21_G00_75_002_CCH_12;
	

	/**
	 * Builds each rule once with the shared accessor. The order of construction has no bearing on
	 * execution, which follows the order of calls in the executing methods. To add a rule, declare
	 * a field, construct it here, and call execRule with its identifier in each executing method
	 * that should run it.
	 */
	public ExecutorAndCleanerS21_G00_40(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry, final Properties ruleInhibitionProperties) {
		super();
		this.modelAccessor = modelAccessor;
		// Arguments are stored without a null check. The registry is touched only when syntactic
		// validation is requested, and a null properties object is accepted by execRule.
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
		
		// The accessor is passed on unchecked, so every rule receives the same reference the
		// caller gave, null included.
		this.ruleS21_G00_40_001_CCH_13 = new RuleS21_G00_40_001_CCH_13(modelAccessor);
		this.ruleS21_G00_40_003_CCH_11 = new RuleS21_G00_40_003_CCH_11(modelAccessor);
		this.ruleS21_G00_40_003_CCH_16 = new RuleS21_G00_40_003_CCH_16(modelAccessor);
		this.ruleS21_G00_40_003_CCH_17 = new RuleS21_G00_40_003_CCH_17(modelAccessor);
		this.ruleS21_G00_40_003_SIG_12 = new RuleS21_G00_40_003_SIG_12(modelAccessor);
		this.ruleS21_G00_40_003_SIG_15 = new RuleS21_G00_40_003_SIG_15(modelAccessor);
		this.ruleS21_G00_40_004_CCH_11 = new RuleS21_G00_40_004_CCH_11(modelAccessor);
		this.ruleS21_G00_40_004_CCH_12 = new RuleS21_G00_40_004_CCH_12(modelAccessor);
		this.ruleS21_G00_40_004_CCH_13 = new RuleS21_G00_40_004_CCH_13(modelAccessor);
		this.ruleS21_G00_40_004_CCH_14 = new RuleS21_G00_40_004_CCH_14(modelAccessor);
		this.ruleS21_G00_40_004_CCH_15 = new RuleS21_G00_40_004_CCH_15(modelAccessor);
		this.ruleS21_G00_40_004_CRE_11 = new RuleS21_G00_40_004_CRE_11(modelAccessor);
		this.ruleS21_G00_40_004_SIG_16 = new RuleS21_G00_40_004_SIG_16(modelAccessor);
		this.ruleS21_G00_40_005_CCH_19 = new RuleS21_G00_40_005_CCH_19(modelAccessor);
		this.ruleS21_G00_40_005_CCH_21 = new RuleS21_G00_40_005_CCH_21(modelAccessor);
		this.ruleS21_G00_40_005_CRE_11 = new RuleS21_G00_40_005_CRE_11(modelAccessor);
		this.ruleS21_G00_40_006_CSL_11 = new RuleS21_G00_40_006_CSL_11(modelAccessor);
		this.ruleS21_G00_40_008_CCH_11 = new RuleS21_G00_40_008_CCH_11(modelAccessor);
		this.ruleS21_G00_40_008_CCH_12 = new RuleS21_G00_40_008_CCH_12(modelAccessor);
		this.ruleS21_G00_40_008_CCH_13 = new RuleS21_G00_40_008_CCH_13(modelAccessor);
		this.ruleS21_G00_40_008_CCH_14 = new RuleS21_G00_40_008_CCH_14(modelAccessor);
		this.ruleS21_G00_40_008_CCH_15 = new RuleS21_G00_40_008_CCH_15(modelAccessor);
		this.ruleS21_G00_40_008_CCH_16 = new RuleS21_G00_40_008_CCH_16(modelAccessor);
		this.ruleS21_G00_40_008_CCH_18 = new RuleS21_G00_40_008_CCH_18(modelAccessor);
		this.ruleS21_G00_40_009_CCH_15 = new RuleS21_G00_40_009_CCH_15(modelAccessor);
		this.ruleS21_G00_40_009_CSL_11 = new RuleS21_G00_40_009_CSL_11(modelAccessor);
		this.ruleS21_G00_40_010_CCH_11 = new RuleS21_G00_40_010_CCH_11(modelAccessor);
		this.ruleS21_G00_40_010_CCH_12 = new RuleS21_G00_40_010_CCH_12(modelAccessor);
		this.ruleS21_G00_40_011_CCH_11 = new RuleS21_G00_40_011_CCH_11(modelAccessor);
		this.ruleS21_G00_40_011_CCH_12 = new RuleS21_G00_40_011_CCH_12(modelAccessor);
		this.ruleS21_G00_40_011_CCH_13 = new RuleS21_G00_40_011_CCH_13(modelAccessor);
		this.ruleS21_G00_40_011_CCH_16 = new RuleS21_G00_40_011_CCH_16(modelAccessor);
		this.ruleS21_G00_40_011_SIG_14 = new RuleS21_G00_40_011_SIG_14(modelAccessor);
		this.ruleS21_G00_40_012_CCH_11 = new RuleS21_G00_40_012_CCH_11(modelAccessor);
		this.ruleS21_G00_40_014_CCH_11 = new RuleS21_G00_40_014_CCH_11(modelAccessor);
		this.ruleS21_G00_40_014_CCH_12 = new RuleS21_G00_40_014_CCH_12(modelAccessor);
		this.ruleS21_G00_40_017_CRE_11 = new RuleS21_G00_40_017_CRE_11(modelAccessor);
		this.ruleS21_G00_40_020_CCH_12 = new RuleS21_G00_40_020_CCH_12(modelAccessor);
		this.ruleS21_G00_40_020_CCH_13 = new RuleS21_G00_40_020_CCH_13(modelAccessor);
		this.ruleS21_G00_40_020_CCH_14 = new RuleS21_G00_40_020_CCH_14(modelAccessor);
		this.ruleS21_G00_40_020_CCH_15 = new RuleS21_G00_40_020_CCH_15(modelAccessor);
		this.ruleS21_G00_40_020_CCH_16 = new RuleS21_G00_40_020_CCH_16(modelAccessor);
		this.ruleS21_G00_40_020_CCH_17 = new RuleS21_G00_40_020_CCH_17(modelAccessor);
		this.ruleS21_G00_40_021_CCH_12 = new RuleS21_G00_40_021_CCH_12(modelAccessor);
		this.ruleS21_G00_40_021_CCH_13 = new RuleS21_G00_40_021_CCH_13(modelAccessor);
		this.ruleS21_G00_40_021_SIG_11 = new RuleS21_G00_40_021_SIG_11(modelAccessor);
		this.ruleS21_G00_40_022_CCH_11 = new RuleS21_G00_40_022_CCH_11(modelAccessor);
		this.ruleS21_G00_40_022_CRE_11 = new RuleS21_G00_40_022_CRE_11(modelAccessor);
		this.ruleS21_G00_40_026_CCH_11 = new RuleS21_G00_40_026_CCH_11(modelAccessor);
		this.ruleS21_G00_40_027_CCH_11 = new RuleS21_G00_40_027_CCH_11(modelAccessor);
		this.ruleS21_G00_40_027_CCH_12 = new RuleS21_G00_40_027_CCH_12(modelAccessor);
		this.ruleS21_G00_40_029_CCH_11 = new RuleS21_G00_40_029_CCH_11(modelAccessor);
		this.ruleS21_G00_40_030_CCH_11 = new RuleS21_G00_40_030_CCH_11(modelAccessor);
		this.ruleS21_G00_40_031_CCH_11 = new RuleS21_G00_40_031_CCH_11(modelAccessor);
		this.ruleS21_G00_40_032_CCH_11 = new RuleS21_G00_40_032_CCH_11(modelAccessor);
		this.ruleS21_G00_40_033_CCH_11 = new RuleS21_G00_40_033_CCH_11(modelAccessor);
		this.ruleS21_G00_40_033_CCH_12 = new RuleS21_G00_40_033_CCH_12(modelAccessor);
		this.ruleS21_G00_40_039_CCH_11 = new RuleS21_G00_40_039_CCH_11(modelAccessor);
		this.ruleS21_G00_40_040_CCH_11 = new RuleS21_G00_40_040_CCH_11(modelAccessor);
		this.ruleS21_G00_40_040_CCH_12 = new RuleS21_G00_40_040_CCH_12(modelAccessor);
		this.ruleS21_G00_40_040_CCH_15 = new RuleS21_G00_40_040_CCH_15(modelAccessor);
		this.ruleS21_G00_40_040_CRE_11 = new RuleS21_G00_40_040_CRE_11(modelAccessor);
		this.ruleS21_G00_40_041_CCH_11 = new RuleS21_G00_40_041_CCH_11(modelAccessor);
		this.ruleS21_G00_40_042_CCH_11 = new RuleS21_G00_40_042_CCH_11(modelAccessor);
		this.ruleS21_G00_40_043_SIG_11 = new RuleS21_G00_40_043_SIG_11(modelAccessor);
		this.ruleS21_G00_40_046_CCH_11 = new RuleS21_G00_40_046_CCH_11(modelAccessor);
		this.ruleS21_G00_40_046_CCH_12 = new RuleS21_G00_40_046_CCH_12(modelAccessor);
		this.ruleS21_G00_40_050_CCH_11 = new RuleS21_G00_40_050_CCH_11(modelAccessor);
		this.ruleS21_G00_40_052_CCH_11 = new RuleS21_G00_40_052_CCH_11(modelAccessor);
		this.ruleS21_G00_40_052_CRE_11 = new RuleS21_G00_40_052_CRE_11(modelAccessor);
		this.ruleS21_G00_40_053_CCH_11 = new RuleS21_G00_40_053_CCH_11(modelAccessor);
		this.ruleS21_G00_40_054_CCH_11 = new RuleS21_G00_40_054_CCH_11(modelAccessor);
		this.ruleS21_G00_40_057_CCH_11 = new RuleS21_G00_40_057_CCH_11(modelAccessor);
		this.ruleS21_G00_40_057_CCH_12 = new RuleS21_G00_40_057_CCH_12(modelAccessor);
		this.ruleS21_G00_40_058_CCH_11 = new RuleS21_G00_40_058_CCH_11(modelAccessor);
		this.ruleS21_G00_40_059_CCH_11 = new RuleS21_G00_40_059_CCH_11(modelAccessor);
		this.ruleS21_G00_40_060_CCH_11 = new RuleS21_G00_40_060_CCH_11(modelAccessor);
		this.ruleS21_G00_40_060_CCH_12 = new RuleS21_G00_40_060_CCH_12(modelAccessor);
		this.ruleS21_G00_40_061_CCH_11 = new RuleS21_G00_40_061_CCH_11(modelAccessor);
		this.ruleS21_G00_40_061_CCH_12 = new RuleS21_G00_40_061_CCH_12(modelAccessor);
		this.ruleS21_G00_40_062_CCH_11 = new RuleS21_G00_40_062_CCH_11(modelAccessor);
		this.ruleS21_G00_40_063_CCH_11 = new RuleS21_G00_40_063_CCH_11(modelAccessor);
		this.ruleS21_G00_40_063_CCH_12 = new RuleS21_G00_40_063_CCH_12(modelAccessor);
		this.ruleS21_G00_40_064_CCH_11 = new RuleS21_G00_40_064_CCH_11(modelAccessor);
		this.ruleS21_G00_40_064_CCH_12 = new RuleS21_G00_40_064_CCH_12(modelAccessor);
		this.ruleS21_G00_40_065_CCH_11 = new RuleS21_G00_40_065_CCH_11(modelAccessor);
		this.ruleS21_G00_40_065_CCH_12 = new RuleS21_G00_40_065_CCH_12(modelAccessor);
		this.ruleS21_G00_40_066_CCH_11 = new RuleS21_G00_40_066_CCH_11(modelAccessor);
		this.ruleS21_G00_40_069_CCH_11 = new RuleS21_G00_40_069_CCH_11(modelAccessor);
		this.ruleS21_G00_40_071_CCH_11 = new RuleS21_G00_40_071_CCH_11(modelAccessor);
		this.ruleS21_G00_40_075_CCH_11 = new RuleS21_G00_40_075_CCH_11(modelAccessor);
		this.ruleS21_G00_40_076_CCH_11 = new RuleS21_G00_40_076_CCH_11(modelAccessor);
		this.ruleS21_G00_40_078_CCH_12 = new RuleS21_G00_40_078_CCH_12(modelAccessor);
		this.ruleS21_G00_40_079_CCH_11 = new RuleS21_G00_40_079_CCH_11(modelAccessor);
		this.ruleS21_G00_40_080_CCH_11 = new RuleS21_G00_40_080_CCH_11(modelAccessor);
		this.ruleS21_G00_40_080_CCH_12 = new RuleS21_G00_40_080_CCH_12(modelAccessor);
		this.ruleS21_G00_40_081_CCH_11 = new RuleS21_G00_40_081_CCH_11(modelAccessor);
		this.ruleS21_G00_40_082_CCH_11 = new RuleS21_G00_40_082_CCH_11(modelAccessor);
		this.ruleS21_G00_40_082_CCH_12 = new RuleS21_G00_40_082_CCH_12(modelAccessor);
		this.ruleS21_G00_41_028_CCH_11 = new RuleS21_G00_41_028_CCH_11(modelAccessor);
		this.ruleS21_G00_41_028_CCH_13 = new RuleS21_G00_41_028_CCH_13(modelAccessor);
		this.ruleS21_G00_41_028_CCH_14 = new RuleS21_G00_41_028_CCH_14(modelAccessor);
		this.ruleS21_G00_60_002_CCH_17 = new RuleS21_G00_60_002_CCH_17(modelAccessor);
		this.ruleS21_G00_60_010_CCH_11 = new RuleS21_G00_60_010_CCH_11(modelAccessor);
		this.ruleS21_G00_60_012_SIG_14 = new RuleS21_G00_60_012_SIG_14(modelAccessor);
		this.ruleS21_G00_62_002_CCH_11 = new RuleS21_G00_62_002_CCH_11(modelAccessor);
		this.ruleS21_G00_62_002_CCH_14 = new RuleS21_G00_62_002_CCH_14(modelAccessor);
		this.ruleS21_G00_62_003_CCH_11 = new RuleS21_G00_62_003_CCH_11(modelAccessor);
		this.ruleS21_G00_62_006_CCH_14 = new RuleS21_G00_62_006_CCH_14(modelAccessor);
		this.ruleS21_G00_62_006_CCH_15 = new RuleS21_G00_62_006_CCH_15(modelAccessor);
		this.ruleS21_G00_62_006_CCH_16 = new RuleS21_G00_62_006_CCH_16(modelAccessor);
		this.ruleS21_G00_62_017_CCH_11 = new RuleS21_G00_62_017_CCH_11(modelAccessor);
		this.ruleS21_G00_62_017_CCH_12 = new RuleS21_G00_62_017_CCH_12(modelAccessor);
		this.ruleS21_G00_62_019_CCH_12 = new RuleS21_G00_62_019_CCH_12(modelAccessor);
		this.ruleS21_G00_62_021_CCH_11 = new RuleS21_G00_62_021_CCH_11(modelAccessor);
		this.ruleS21_G00_63_002_CCH_16 = new RuleS21_G00_63_002_CCH_16(modelAccessor);
		this.ruleS21_G00_65_002_CCH_11 = new RuleS21_G00_65_002_CCH_11(modelAccessor);
		this.ruleS21_G00_65_002_CCH_13 = new RuleS21_G00_65_002_CCH_13(modelAccessor);
		this.ruleS21_G00_70_013_CCH_12 = new RuleS21_G00_70_013_CCH_12(modelAccessor);
		this.ruleS21_G00_71_002_CCH_12 = new RuleS21_G00_71_002_CCH_12(modelAccessor);
		this.ruleS21_G00_71_002_CCH_13 = new RuleS21_G00_71_002_CCH_13(modelAccessor);
		this.ruleS21_G00_71_002_SIG_11 = new RuleS21_G00_71_002_SIG_11(modelAccessor);
		this.ruleS21_G00_71_002_SIG_14 = new RuleS21_G00_71_002_SIG_14(modelAccessor);
		this.ruleS21_G00_75_002_CCH_11 = new RuleS21_G00_75_002_CCH_11(modelAccessor);
		this.ruleS21_G00_75_002_CCH_12 = new RuleS21_G00_75_002_CCH_12(modelAccessor);
	}

	/**
	 * Processes one S21_G00_40 block in a fixed order: syntactic rules, first erase, semantic
	 * rules, second erase. The three flags are independent, so any mix is allowed; with all three
	 * false nothing happens beyond building the local map. declaration is used only for the
	 * syntactic lookup, and declType only chooses the semantic rule set. Because the first erase
	 * comes before the semantic rules, those rules see the block without the fields it removes.
	 */
	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {
		// Keyed by block code, it holds the lists that the executing methods iterate, and the
		// erase steps read the same lists. The key strings put here and the key strings read later
		// must therefore match exactly, underscores included.
		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
	
		// Pour le vaildateur il s'agit d'une seule instance de bloc
		final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		// The top block's key is put before any branch because every executing method starts with
		// its S21_G00_40 loop and would get null back for a missing key.
		msgBlockList.put("S21_G00_40", ctxt);
	
		// Syntactic checks run on the raw block before any field is erased, so they see every
		// field present on input.
		if (validateSyntactic) {
			// The cast assumes the block's standard description is a BlockDescription; any other
			// implementation would raise ClassCastException here, before any rule runs.
			final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
			
			// Syntactic rules go straight to checkRule and bypass execRule, so the inhibition
			// properties have no effect on them. They run in whatever order the set's iterator
			// gives. A TooManyAnomaliesException while reporting one of them ends runRules before
			// any erase or semantic step.
			for (final Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
				final IRule rule = iterator.next();
				checkRule(rule, block, theReportLogger);
			}
		}
	
		// This first erase works on the top block directly and happens whether or not semantic
		// validation follows. The semantic rules that run next therefore cannot read these fields,
		// so a rule that needs one of them would see it as erased.
		if (unloadingActivated) {
			block.eraseField(21);
			block.eraseField(23);
			block.eraseField(26);
			block.eraseField(32);
			block.eraseField(33);
			block.eraseField(34);
			block.eraseField(41);
			block.eraseField(43);
			block.eraseField(44);
			block.eraseField(46);
			block.eraseField(50);
			block.eraseField(51);
			block.eraseField(62);
			block.eraseField(63);
			block.eraseField(65);
			block.eraseField(67);
			block.eraseField(68);
			block.eraseField(72);
			block.eraseField(78);
			block.eraseField(79);
			block.eraseField(81);
		}
	
		// The child lists are gathered after the first erase and before any rule runs. S21_G00_45
		// and S21_G00_70 are not gathered at this point because no executing method walks them.
		if (validateSemantic) {
	
			// Récupère les blocs à traiter dans les listes de messageBlock
			msgBlockList.put("S21_G00_41", getMessageBlockS21_G00_41(ctxt));
			// Each getter flattens the children found at one fixed child index of the blocks in
			// ctxt. An empty child collection yields an empty list, and the loops that read that
			// key then make no rule calls.
			msgBlockList.put("S21_G00_60", getMessageBlockS21_G00_60(ctxt));
			msgBlockList.put("S21_G00_62", getMessageBlockS21_G00_62(ctxt));
			// S21_G00_63 blocks sit one level lower, under the S21_G00_62 children, so this getter
			// descends twice instead of once.
			msgBlockList.put("S21_G00_63", getMessageBlockS21_G00_63(ctxt));
			msgBlockList.put("S21_G00_65", getMessageBlockS21_G00_65(ctxt));
			msgBlockList.put("S21_G00_71", getMessageBlockS21_G00_71(ctxt));
			msgBlockList.put("S21_G00_75", getMessageBlockS21_G00_75(ctxt));
	
			// A null type runs every rule this class builds. Any type without a case below is
			// rejected with IllegalArgumentException, but only after the syntactic checks and the
			// first erase have already been applied to the block.
			if (declType != null) {
				// Each case calls a method that runs its own subset of rules. The subsets differ
				// both in which rules they include and in which child lists they visit.
				switch (declType) {
				case DSN_Mensuelle:
					executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_REPRISE_TRAVAIL:
					executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_ARRET_TRAVAIL:
					executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_FIN_CONTRAT_UNIQUE:
					executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_AMORCAGE:
					executeRulesForDeclDSN_SIGNAL_AMORCAGE(theReportLogger, msgBlockList);
					break;
				case DSN_SUBSTITUTION:
					executeRulesForDeclDSN_SUBSTITUTION(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE:
					executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger, msgBlockList);
					break;
				case DSN_NEANT:
					executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);
					break;
				default:
					throw new IllegalArgumentException();
				}
			} else {
				// executeAllRules calls execRule for every constructed rule, so a null type checks
				// at least as much as any specific type, and usually more.
				executeAllRules(theReportLogger, msgBlockList);
			}
	
			// The second erase starts only after the chosen semantic rules have finished. If
			// reporting aborts the run with TreeProcessingException, the fields below stay in
			// place.
			if (unloadingActivated) {
				// These two lists are gathered only here, after the semantic rules, since no
				// executing method reads them.
				msgBlockList.put("S21_G00_45", getMessageBlockS21_G00_45(ctxt));
				msgBlockList.put("S21_G00_70", getMessageBlockS21_G00_70(ctxt));
	
				// Remove fields from the blocks
				removeField(msgBlockList.get("S21_G00_40"), 5);
				// This call and its neighbours on the S21_G00_40 list each touch the single block
				// in that list, which is the same object the first erase worked on. Together the
				// two erase steps clear both sets of field indexes on the top block.
				removeField(msgBlockList.get("S21_G00_40"), 9);
				removeField(msgBlockList.get("S21_G00_40"), 11);
				removeField(msgBlockList.get("S21_G00_40"), 12);
				removeField(msgBlockList.get("S21_G00_40"), 13);
				removeField(msgBlockList.get("S21_G00_40"), 14);
				removeField(msgBlockList.get("S21_G00_40"), 19);
				removeField(msgBlockList.get("S21_G00_40"), 22);
				removeField(msgBlockList.get("S21_G00_40"), 25);
				removeField(msgBlockList.get("S21_G00_40"), 30);
				removeField(msgBlockList.get("S21_G00_40"), 31);
				removeField(msgBlockList.get("S21_G00_40"), 35);
				removeField(msgBlockList.get("S21_G00_40"), 36);
				removeField(msgBlockList.get("S21_G00_40"), 37);
				removeField(msgBlockList.get("S21_G00_40"), 38);
				removeField(msgBlockList.get("S21_G00_40"), 39);
				removeField(msgBlockList.get("S21_G00_40"), 40);
				removeField(msgBlockList.get("S21_G00_40"), 45);
				removeField(msgBlockList.get("S21_G00_40"), 47);
				removeField(msgBlockList.get("S21_G00_40"), 48);
				removeField(msgBlockList.get("S21_G00_40"), 49);
				removeField(msgBlockList.get("S21_G00_40"), 52);
				removeField(msgBlockList.get("S21_G00_40"), 53);
				removeField(msgBlockList.get("S21_G00_40"), 54);
				removeField(msgBlockList.get("S21_G00_40"), 55);
				removeField(msgBlockList.get("S21_G00_40"), 56);
				removeField(msgBlockList.get("S21_G00_40"), 57);
				removeField(msgBlockList.get("S21_G00_40"), 58);
				removeField(msgBlockList.get("S21_G00_40"), 59);
				removeField(msgBlockList.get("S21_G00_40"), 60);
				removeField(msgBlockList.get("S21_G00_40"), 61);
				removeField(msgBlockList.get("S21_G00_40"), 64);
				removeField(msgBlockList.get("S21_G00_40"), 66);
				removeField(msgBlockList.get("S21_G00_40"), 70);
				removeField(msgBlockList.get("S21_G00_40"), 74);
				removeField(msgBlockList.get("S21_G00_40"), 75);
				removeField(msgBlockList.get("S21_G00_40"), 76);
				removeField(msgBlockList.get("S21_G00_40"), 77);
				removeField(msgBlockList.get("S21_G00_40"), 80);
	
				// Erasing applies to every block in the S21_G00_41 list. With three such children,
				// each index below is erased three times, once per child.
				removeField(msgBlockList.get("S21_G00_41"), 1);
				removeField(msgBlockList.get("S21_G00_41"), 2);
				removeField(msgBlockList.get("S21_G00_41"), 4);
				removeField(msgBlockList.get("S21_G00_41"), 5);
				removeField(msgBlockList.get("S21_G00_41"), 6);
				removeField(msgBlockList.get("S21_G00_41"), 7);
				removeField(msgBlockList.get("S21_G00_41"), 8);
				removeField(msgBlockList.get("S21_G00_41"), 9);
				removeField(msgBlockList.get("S21_G00_41"), 11);
				removeField(msgBlockList.get("S21_G00_41"), 13);
				removeField(msgBlockList.get("S21_G00_41"), 14);
				removeField(msgBlockList.get("S21_G00_41"), 15);
				removeField(msgBlockList.get("S21_G00_41"), 16);
				removeField(msgBlockList.get("S21_G00_41"), 17);
				removeField(msgBlockList.get("S21_G00_41"), 19);
				removeField(msgBlockList.get("S21_G00_41"), 21);
				removeField(msgBlockList.get("S21_G00_41"), 22);
				removeField(msgBlockList.get("S21_G00_41"), 23);
				removeField(msgBlockList.get("S21_G00_41"), 24);
				removeField(msgBlockList.get("S21_G00_41"), 25);
				removeField(msgBlockList.get("S21_G00_41"), 26);
				removeField(msgBlockList.get("S21_G00_41"), 27);
				removeField(msgBlockList.get("S21_G00_41"), 28);
				removeField(msgBlockList.get("S21_G00_41"), 29);
				removeField(msgBlockList.get("S21_G00_41"), 30);
				removeField(msgBlockList.get("S21_G00_41"), 31);
				removeField(msgBlockList.get("S21_G00_41"), 32);
				removeField(msgBlockList.get("S21_G00_41"), 33);
				removeField(msgBlockList.get("S21_G00_41"), 34);
				removeField(msgBlockList.get("S21_G00_41"), 35);
				removeField(msgBlockList.get("S21_G00_41"), 36);
				removeField(msgBlockList.get("S21_G00_41"), 37);
				removeField(msgBlockList.get("S21_G00_41"), 38);
				removeField(msgBlockList.get("S21_G00_41"), 39);
				removeField(msgBlockList.get("S21_G00_41"), 40);
				removeField(msgBlockList.get("S21_G00_41"), 41);
				removeField(msgBlockList.get("S21_G00_41"), 42);
				removeField(msgBlockList.get("S21_G00_41"), 43);
				removeField(msgBlockList.get("S21_G00_41"), 44);
				removeField(msgBlockList.get("S21_G00_41"), 45);
				removeField(msgBlockList.get("S21_G00_41"), 46);
				removeField(msgBlockList.get("S21_G00_41"), 47);
				removeField(msgBlockList.get("S21_G00_41"), 48);
				removeField(msgBlockList.get("S21_G00_41"), 49);
				removeField(msgBlockList.get("S21_G00_41"), 51);
				removeField(msgBlockList.get("S21_G00_41"), 52);
				removeField(msgBlockList.get("S21_G00_41"), 53);
				removeField(msgBlockList.get("S21_G00_41"), 54);
				removeField(msgBlockList.get("S21_G00_41"), 55);
				removeField(msgBlockList.get("S21_G00_41"), 56);
				removeField(msgBlockList.get("S21_G00_41"), 57);
				removeField(msgBlockList.get("S21_G00_41"), 58);
				removeField(msgBlockList.get("S21_G00_41"), 59);
				removeField(msgBlockList.get("S21_G00_41"), 60);
				removeField(msgBlockList.get("S21_G00_41"), 61);
				removeField(msgBlockList.get("S21_G00_41"), 62);
				removeField(msgBlockList.get("S21_G00_41"), 63);
				removeField(msgBlockList.get("S21_G00_41"), 64);
	
				// The S21_G00_63 list was built before any erase, so erasing fields on these
				// S21_G00_62 parents does not change which blocks that list holds when it is
				// processed next.
				removeField(msgBlockList.get("S21_G00_62"), 2);
				removeField(msgBlockList.get("S21_G00_62"), 5);
				removeField(msgBlockList.get("S21_G00_62"), 11);
				removeField(msgBlockList.get("S21_G00_62"), 13);
				removeField(msgBlockList.get("S21_G00_62"), 15);
	
				removeField(msgBlockList.get("S21_G00_63"), 1);
	
				// Index 0 is erased on the S21_G00_75 and S21_G00_45 children, the same index that
				// the non-semantic branch erases on each child list.
				removeField(msgBlockList.get("S21_G00_75"), 0);
				removeField(msgBlockList.get("S21_G00_45"), 0);
			}
		} else if (unloadingActivated) {
			// Without semantic validation, the child lists are gathered only so they can be
			// erased. S21_G00_63 is not gathered in this branch, so the erase steps below stop at
			// the direct children.
			msgBlockList.put("S21_G00_41", getMessageBlockS21_G00_41(ctxt));
			msgBlockList.put("S21_G00_45", getMessageBlockS21_G00_45(ctxt));
			msgBlockList.put("S21_G00_60", getMessageBlockS21_G00_60(ctxt));
			msgBlockList.put("S21_G00_62", getMessageBlockS21_G00_62(ctxt));
			msgBlockList.put("S21_G00_65", getMessageBlockS21_G00_65(ctxt));
			msgBlockList.put("S21_G00_75", getMessageBlockS21_G00_75(ctxt));
			msgBlockList.put("S21_G00_70", getMessageBlockS21_G00_70(ctxt));
			msgBlockList.put("S21_G00_71", getMessageBlockS21_G00_71(ctxt));
	
			// Remove fields from the blocks
			removeField(msgBlockList.get("S21_G00_41"), 0);
			// Index 0 is erased on each gathered child. The top block keeps every field except
			// those removed by the first erase, because no S21_G00_40 indexes are erased in this
			// branch.
			removeField(msgBlockList.get("S21_G00_45"), 0);
			removeField(msgBlockList.get("S21_G00_60"), 0);
			removeField(msgBlockList.get("S21_G00_62"), 0);
			removeField(msgBlockList.get("S21_G00_65"), 0);
			removeField(msgBlockList.get("S21_G00_70"), 0);
			removeField(msgBlockList.get("S21_G00_71"), 0);
			removeField(msgBlockList.get("S21_G00_75"), 0);
		}
	}

	
	
	/**
	 * Collects the children found at child index 0 of every block in ctxt into a new list. With
	 * ctxt holding the one S21_G00_40 block and that block having two children at index 0, the
	 * result has two elements, in the order getBlock returns them.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_41(Iterable<IMessageBlock> ctxt) {
		// The null guard turns a missing input into an empty stream, so the result is an empty
		// list rather than an exception. The stream is sequential, which keeps parent order.
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		// getBlock returns a collection for each parent; flatMap concatenates these collections in
		// parent order, and the filter then drops null entries.
		final Stream<IMessageBlock> s21_G00_41Stream = ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		// Collecting turns the stream into a list that can be iterated more than once. runRules
		// reads it first in the rule loops and then again in the erase step, and a stream would
		// allow only one pass.
		final Iterable<IMessageBlock> s21_G00_41 = s21_G00_41Stream.collect(Collectors.toList());
		return s21_G00_41;
	}

	/**
	 * Uses child index 2. The resulting list is walked by the Mensuelle, REPRISE_TRAVAIL,
	 * ARRET_TRAVAIL, FIN_CONTRAT_UNIQUE and NEANT sets and by executeAllRules.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_60(Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> s21_G00_60Stream = ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_60 = s21_G00_60Stream.collect(Collectors.toList());
		return s21_G00_60;
	}

	/**
	 * Uses child index 3. The resulting list is walked by the Mensuelle, FIN_CONTRAT_UNIQUE and
	 * substitution sets and by executeAllRules, and it is also the starting point for the
	 * S21_G00_63 getter.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_62(Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> s21_G00_62Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_62 = s21_G00_62Stream.collect(Collectors.toList());
		return s21_G00_62;
	}

	/**
	 * Two-level walk: it takes index 3 of each top block, then index 0 of each of those children.
	 * For one top block with two such children holding three and one grandchildren, the list has
	 * four blocks, grouped by parent.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_63(Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		// The intermediate stream holds the S21_G00_62 children, obtained the same way
		// getMessageBlockS21_G00_62 obtains them but computed again here instead of reused.
		final Stream<IMessageBlock> _s21_G00_62Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_63Stream = _s21_G00_62Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_63 = s21_G00_63Stream.collect(Collectors.toList());
		return s21_G00_63;
	}

	/**
	 * Uses child index 4. The 65.002 CCH_11 rule runs on each child in this list, while the CCH_13
	 * rule runs on the top block. The list is walked by the Mensuelle and FIN_CONTRAT_UNIQUE sets
	 * and by executeAllRules.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_65(Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> s21_G00_65Stream = ctxtStream.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_65 = s21_G00_65Stream.collect(Collectors.toList());
		return s21_G00_65;
	}

	/**
	 * Uses child index 7. The S21_G00_71 loops run the 71 rules other than CCH_12 on this list;
	 * CCH_12 runs on the top block instead.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_71(Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> s21_G00_71Stream = ctxtStream.map(b -> b.getBlock(7)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_71 = s21_G00_71Stream.collect(Collectors.toList());
		return s21_G00_71;
	}

	/**
	 * Uses child index 5. The list is walked by the Mensuelle, FIN_CONTRAT_UNIQUE, AMORCAGE and
	 * NEANT sets and by executeAllRules, and its index 0 is erased in both unloading branches.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_75(Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> s21_G00_75Stream = ctxtStream.map(b -> b.getBlock(5)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_75 = s21_G00_75Stream.collect(Collectors.toList());
		return s21_G00_75;
	}

	/**
	 * Uses child index 1. This list is gathered only when unloading is active and serves only the
	 * index-0 erase.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_45(Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> s21_G00_45Stream = ctxtStream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_45 = s21_G00_45Stream.collect(Collectors.toList());
		return s21_G00_45;
	}

	/**
	 * Uses child index 6. It is gathered only when unloading is active, after the semantic rules
	 * in that branch.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_70(Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> s21_G00_70Stream = ctxtStream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_70 = s21_G00_70Stream.collect(Collectors.toList());
		return s21_G00_70;
	}

	
	/**
	 * Runs the DSN_Mensuelle set: one pass over the top block, then one loop per child list in the
	 * order 41, 60, 62, 65, 71 and 75; S21_G00_63 is not visited. Compared with executeAllRules,
	 * this set leaves out the S21_G00_40 rules numbered 031 and 082, the S21_G00_60 SIG_14 rule
	 * and the S21_G00_62 rule numbered 003.
	 */
	private void executeRulesForDeclDSN_Mensuelle(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// Execution for S21_G00_40
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_40").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			// Rules run in the order written, and each failed result reaches the report logger
			// before the next rule starts. If the logger aborts, every rule after the one that
			// triggered the abort is skipped, including those in the later loops.
			execRule(ruleS21_G00_40_001_CCH_13, "S21.G00.40.001/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_CCH_11, "S21.G00.40.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_CCH_16, "S21.G00.40.003/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_CCH_17, "S21.G00.40.003/CCH-17", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_SIG_12, "S21.G00.40.003/SIG-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_SIG_15, "S21.G00.40.003/SIG-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_11, "S21.G00.40.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_12, "S21.G00.40.004/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_13, "S21.G00.40.004/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_14, "S21.G00.40.004/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_15, "S21.G00.40.004/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CRE_11, "S21.G00.40.004/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_SIG_16, "S21.G00.40.004/SIG-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CCH_19, "S21.G00.40.005/CCH-19", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CCH_21, "S21.G00.40.005/CCH-21", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CRE_11, "S21.G00.40.005/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_006_CSL_11, "S21.G00.40.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_11, "S21.G00.40.008/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_12, "S21.G00.40.008/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_13, "S21.G00.40.008/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_14, "S21.G00.40.008/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_15, "S21.G00.40.008/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_16, "S21.G00.40.008/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_18, "S21.G00.40.008/CCH-18", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_009_CCH_15, "S21.G00.40.009/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_009_CSL_11, "S21.G00.40.009/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_010_CCH_11, "S21.G00.40.010/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_010_CCH_12, "S21.G00.40.010/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_11, "S21.G00.40.011/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_12, "S21.G00.40.011/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_13, "S21.G00.40.011/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_16, "S21.G00.40.011/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_SIG_14, "S21.G00.40.011/SIG-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_012_CCH_11, "S21.G00.40.012/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_014_CCH_11, "S21.G00.40.014/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_014_CCH_12, "S21.G00.40.014/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_017_CRE_11, "S21.G00.40.017/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_12, "S21.G00.40.020/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_13, "S21.G00.40.020/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_14, "S21.G00.40.020/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_15, "S21.G00.40.020/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_16, "S21.G00.40.020/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_17, "S21.G00.40.020/CCH-17", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_CCH_12, "S21.G00.40.021/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_CCH_13, "S21.G00.40.021/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_SIG_11, "S21.G00.40.021/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_022_CCH_11, "S21.G00.40.022/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_022_CRE_11, "S21.G00.40.022/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_026_CCH_11, "S21.G00.40.026/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_027_CCH_11, "S21.G00.40.027/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_027_CCH_12, "S21.G00.40.027/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_029_CCH_11, "S21.G00.40.029/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_030_CCH_11, "S21.G00.40.030/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_032_CCH_11, "S21.G00.40.032/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_033_CCH_11, "S21.G00.40.033/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_033_CCH_12, "S21.G00.40.033/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_039_CCH_11, "S21.G00.40.039/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_040_CCH_11, "S21.G00.40.040/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_040_CCH_12, "S21.G00.40.040/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_040_CCH_15, "S21.G00.40.040/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_040_CRE_11, "S21.G00.40.040/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_041_CCH_11, "S21.G00.40.041/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_042_CCH_11, "S21.G00.40.042/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_043_SIG_11, "S21.G00.40.043/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_046_CCH_11, "S21.G00.40.046/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_046_CCH_12, "S21.G00.40.046/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_050_CCH_11, "S21.G00.40.050/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_052_CCH_11, "S21.G00.40.052/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_052_CRE_11, "S21.G00.40.052/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_053_CCH_11, "S21.G00.40.053/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_054_CCH_11, "S21.G00.40.054/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_057_CCH_11, "S21.G00.40.057/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_057_CCH_12, "S21.G00.40.057/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_058_CCH_11, "S21.G00.40.058/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_059_CCH_11, "S21.G00.40.059/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_060_CCH_11, "S21.G00.40.060/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_060_CCH_12, "S21.G00.40.060/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_061_CCH_11, "S21.G00.40.061/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_061_CCH_12, "S21.G00.40.061/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_062_CCH_11, "S21.G00.40.062/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_063_CCH_11, "S21.G00.40.063/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_063_CCH_12, "S21.G00.40.063/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_064_CCH_11, "S21.G00.40.064/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_064_CCH_12, "S21.G00.40.064/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_065_CCH_11, "S21.G00.40.065/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_065_CCH_12, "S21.G00.40.065/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_066_CCH_11, "S21.G00.40.066/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_069_CCH_11, "S21.G00.40.069/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_071_CCH_11, "S21.G00.40.071/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_075_CCH_11, "S21.G00.40.075/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_076_CCH_11, "S21.G00.40.076/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_078_CCH_12, "S21.G00.40.078/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_079_CCH_11, "S21.G00.40.079/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_080_CCH_11, "S21.G00.40.080/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_080_CCH_12, "S21.G00.40.080/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_081_CCH_11, "S21.G00.40.081/CCH-11", blockRuleCtxt, theReportLogger);
			// These rules carry other block codes in their names, but they are given the
			// S21_G00_40 block, not a block of the kind their name mentions.
			execRule(ruleS21_G00_41_028_CCH_11, "S21.G00.41.028/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_006_CCH_14, "S21.G00.62.006/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_021_CCH_11, "S21.G00.62.021/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_65_002_CCH_13, "S21.G00.65.002/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_70_013_CCH_12, "S21.G00.70.013/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_71_002_CCH_12, "S21.G00.71.002/CCH-12", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_41
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_41").iterator(); iterator.hasNext();) {
			// With no S21_G00_41 children this loop body never runs, so neither rule is invoked
			// and neither reports anything.
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_41_028_CCH_13, "S21.G00.41.028/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_41_028_CCH_14, "S21.G00.41.028/CCH-14", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_60
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_60").iterator(); iterator.hasNext();) {
			// Runs once per S21_G00_60 child, and both rules finish on one child before the next
			// child starts. With two children, four calls are made: A and B on the first child,
			// then A and B on the second.
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_60_002_CCH_17, "S21.G00.60.002/CCH-17", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_010_CCH_11, "S21.G00.60.010/CCH-11", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_62
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_62").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			// The seven S21_G00_62 rules are run child by child, so all checks on the first child
			// finish before the second child is touched.
			execRule(ruleS21_G00_62_002_CCH_11, "S21.G00.62.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_002_CCH_14, "S21.G00.62.002/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_006_CCH_15, "S21.G00.62.006/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_006_CCH_16, "S21.G00.62.006/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_017_CCH_11, "S21.G00.62.017/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_017_CCH_12, "S21.G00.62.017/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_019_CCH_12, "S21.G00.62.019/CCH-12", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_65
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_65").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_65_002_CCH_11, "S21.G00.65.002/CCH-11", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_71
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_71").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			// The CCH_12 rule for this code is not in this loop because it runs in the top-block
			// loop above.
			execRule(ruleS21_G00_71_002_CCH_13, "S21.G00.71.002/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_71_002_SIG_11, "S21.G00.71.002/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_71_002_SIG_14, "S21.G00.71.002/SIG-14", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_75
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_75").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_75_002_CCH_11, "S21.G00.75.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_75_002_CCH_12, "S21.G00.75.002/CCH-12", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * A small set: one rule on the top block and two rules on each S21_G00_60 child. Its body
	 * matches executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL rule for rule, so a change meant for
	 * both types has to be made in both methods.
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// Execution for S21_G00_40
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_40").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_40_009_CSL_11, "S21.G00.40.009/CSL-11", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_60
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_60").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			// The SIG_14 rule on S21_G00_60 runs in this set, in the ARRET_TRAVAIL set and in
			// executeAllRules. It does not run in the Mensuelle or FIN_CONTRAT_UNIQUE sets, even
			// though they visit the same list.
			execRule(ruleS21_G00_60_010_CCH_11, "S21.G00.60.010/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_012_SIG_14, "S21.G00.60.012/SIG-14", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Same rules and order as the REPRISE_TRAVAIL method; the switch in runRules reaches this
	 * method only for DSN_SIGNAL_ARRET_TRAVAIL. Of the child lists runRules gathers, only
	 * S21_G00_60 is read here.
	 */
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// Execution for S21_G00_40
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_40").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_40_009_CSL_11, "S21.G00.40.009/CSL-11", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_60
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_60").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_60_010_CCH_11, "S21.G00.60.010/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_012_SIG_14, "S21.G00.60.012/SIG-14", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * This is the only type-specific set that visits S21_G00_63. It does not visit the S21_G00_41
	 * list, and on the top block it omits the 011 CCH_16 and 014 CCH_12 rules that the Mensuelle
	 * set runs.
	 */
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// Execution for S21_G00_40
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_40").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_40_001_CCH_13, "S21.G00.40.001/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_CCH_11, "S21.G00.40.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_CCH_16, "S21.G00.40.003/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_CCH_17, "S21.G00.40.003/CCH-17", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_SIG_12, "S21.G00.40.003/SIG-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_SIG_15, "S21.G00.40.003/SIG-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_11, "S21.G00.40.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_12, "S21.G00.40.004/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_13, "S21.G00.40.004/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_14, "S21.G00.40.004/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_15, "S21.G00.40.004/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CRE_11, "S21.G00.40.004/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_SIG_16, "S21.G00.40.004/SIG-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CCH_19, "S21.G00.40.005/CCH-19", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CCH_21, "S21.G00.40.005/CCH-21", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CRE_11, "S21.G00.40.005/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_006_CSL_11, "S21.G00.40.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_11, "S21.G00.40.008/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_12, "S21.G00.40.008/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_13, "S21.G00.40.008/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_14, "S21.G00.40.008/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_15, "S21.G00.40.008/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_16, "S21.G00.40.008/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_18, "S21.G00.40.008/CCH-18", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_009_CCH_15, "S21.G00.40.009/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_009_CSL_11, "S21.G00.40.009/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_010_CCH_11, "S21.G00.40.010/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_010_CCH_12, "S21.G00.40.010/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_11, "S21.G00.40.011/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_12, "S21.G00.40.011/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_13, "S21.G00.40.011/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_SIG_14, "S21.G00.40.011/SIG-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_012_CCH_11, "S21.G00.40.012/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_014_CCH_11, "S21.G00.40.014/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_017_CRE_11, "S21.G00.40.017/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_12, "S21.G00.40.020/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_13, "S21.G00.40.020/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_14, "S21.G00.40.020/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_15, "S21.G00.40.020/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_16, "S21.G00.40.020/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_17, "S21.G00.40.020/CCH-17", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_CCH_12, "S21.G00.40.021/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_CCH_13, "S21.G00.40.021/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_SIG_11, "S21.G00.40.021/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_022_CCH_11, "S21.G00.40.022/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_022_CRE_11, "S21.G00.40.022/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_026_CCH_11, "S21.G00.40.026/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_027_CCH_11, "S21.G00.40.027/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_027_CCH_12, "S21.G00.40.027/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_029_CCH_11, "S21.G00.40.029/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_030_CCH_11, "S21.G00.40.030/CCH-11", blockRuleCtxt, theReportLogger);
			// The 031 rule runs here and in executeAllRules, and in no other set.
			execRule(ruleS21_G00_40_031_CCH_11, "S21.G00.40.031/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_032_CCH_11, "S21.G00.40.032/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_033_CCH_11, "S21.G00.40.033/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_033_CCH_12, "S21.G00.40.033/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_046_CCH_11, "S21.G00.40.046/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_046_CCH_12, "S21.G00.40.046/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_050_CCH_11, "S21.G00.40.050/CCH-11", blockRuleCtxt, theReportLogger);
			// The rules for other block codes come after the top block's own rules, as in the
			// Mensuelle set, except that the S21_G00_41 rule is not included here.
			execRule(ruleS21_G00_62_006_CCH_14, "S21.G00.62.006/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_021_CCH_11, "S21.G00.62.021/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_65_002_CCH_13, "S21.G00.65.002/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_70_013_CCH_12, "S21.G00.70.013/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_71_002_CCH_12, "S21.G00.71.002/CCH-12", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_60
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_60").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_60_002_CCH_17, "S21.G00.60.002/CCH-17", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_010_CCH_11, "S21.G00.60.010/CCH-11", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_62
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_62").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_62_002_CCH_11, "S21.G00.62.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_002_CCH_14, "S21.G00.62.002/CCH-14", blockRuleCtxt, theReportLogger);
			// The 003 rule for S21_G00_62 runs here but not in the Mensuelle set. The 017 and 019
			// rules that Mensuelle runs on these children are not run here.
			execRule(ruleS21_G00_62_003_CCH_11, "S21.G00.62.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_006_CCH_15, "S21.G00.62.006/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_006_CCH_16, "S21.G00.62.006/CCH-16", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_63
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_63").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			// Each block in this loop is a grandchild reached through S21_G00_62, so the number of
			// passes equals the total count of grandchildren across all S21_G00_62 children.
			execRule(ruleS21_G00_63_002_CCH_16, "S21.G00.63.002/CCH-16", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_65
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_65").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_65_002_CCH_11, "S21.G00.65.002/CCH-11", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_71
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_71").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_71_002_CCH_13, "S21.G00.71.002/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_71_002_SIG_11, "S21.G00.71.002/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_71_002_SIG_14, "S21.G00.71.002/SIG-14", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_75
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_75").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_75_002_CCH_11, "S21.G00.75.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_75_002_CCH_12, "S21.G00.75.002/CCH-12", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Covers the top block and the S21_G00_75 children; the other child lists that runRules
	 * gathers are not read for this type. Up to the two 080 rules, its top-block list matches the
	 * DECLARATION_PREALABLE_EMBAUCHE list rule for rule and in the same order. After that point,
	 * this set adds the S21_G00_70 rule, while the other adds the two 082 rules.
	 */
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// Execution for S21_G00_40
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_40").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			// The list starts at 003 CCH_11, so the 001 rule and the 003 CCH_16, CCH_17 and SIG_12
			// rules are not part of this type's set.
			execRule(ruleS21_G00_40_003_CCH_11, "S21.G00.40.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_SIG_15, "S21.G00.40.003/SIG-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_11, "S21.G00.40.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_12, "S21.G00.40.004/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_13, "S21.G00.40.004/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_14, "S21.G00.40.004/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_15, "S21.G00.40.004/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CRE_11, "S21.G00.40.004/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_SIG_16, "S21.G00.40.004/SIG-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CCH_19, "S21.G00.40.005/CCH-19", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CCH_21, "S21.G00.40.005/CCH-21", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CRE_11, "S21.G00.40.005/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_006_CSL_11, "S21.G00.40.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_11, "S21.G00.40.008/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_12, "S21.G00.40.008/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_13, "S21.G00.40.008/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_14, "S21.G00.40.008/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_15, "S21.G00.40.008/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_16, "S21.G00.40.008/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_18, "S21.G00.40.008/CCH-18", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_009_CCH_15, "S21.G00.40.009/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_009_CSL_11, "S21.G00.40.009/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_010_CCH_11, "S21.G00.40.010/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_010_CCH_12, "S21.G00.40.010/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_11, "S21.G00.40.011/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_12, "S21.G00.40.011/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_13, "S21.G00.40.011/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_16, "S21.G00.40.011/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_SIG_14, "S21.G00.40.011/SIG-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_012_CCH_11, "S21.G00.40.012/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_014_CCH_11, "S21.G00.40.014/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_014_CCH_12, "S21.G00.40.014/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_017_CRE_11, "S21.G00.40.017/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_12, "S21.G00.40.020/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_13, "S21.G00.40.020/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_14, "S21.G00.40.020/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_15, "S21.G00.40.020/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_16, "S21.G00.40.020/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_17, "S21.G00.40.020/CCH-17", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_CCH_12, "S21.G00.40.021/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_CCH_13, "S21.G00.40.021/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_SIG_11, "S21.G00.40.021/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_022_CCH_11, "S21.G00.40.022/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_022_CRE_11, "S21.G00.40.022/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_026_CCH_11, "S21.G00.40.026/CCH-11", blockRuleCtxt, theReportLogger);
			// After 026 the list jumps to 041, so the rules numbered 027 to 040 are not run for
			// this type.
			execRule(ruleS21_G00_40_041_CCH_11, "S21.G00.40.041/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_042_CCH_11, "S21.G00.40.042/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_046_CCH_11, "S21.G00.40.046/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_046_CCH_12, "S21.G00.40.046/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_052_CCH_11, "S21.G00.40.052/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_052_CRE_11, "S21.G00.40.052/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_053_CCH_11, "S21.G00.40.053/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_054_CCH_11, "S21.G00.40.054/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_057_CCH_11, "S21.G00.40.057/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_057_CCH_12, "S21.G00.40.057/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_058_CCH_11, "S21.G00.40.058/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_059_CCH_11, "S21.G00.40.059/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_066_CCH_11, "S21.G00.40.066/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_080_CCH_11, "S21.G00.40.080/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_080_CCH_12, "S21.G00.40.080/CCH-12", blockRuleCtxt, theReportLogger);
			// The S21_G00_70 rule is the only rule for another block code in this set, and like
			// the others of its kind it runs against the top block.
			execRule(ruleS21_G00_70_013_CCH_12, "S21.G00.70.013/CCH-12", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_75
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_75").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_75_002_CCH_11, "S21.G00.75.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_75_002_CCH_12, "S21.G00.75.002/CCH-12", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Visits the top block and the S21_G00_41, S21_G00_62 and S21_G00_71 lists. The S21_G00_60,
	 * S21_G00_63, S21_G00_65 and S21_G00_75 children are gathered by runRules but not checked for
	 * this type.
	 */
	private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// Execution for S21_G00_40
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_40").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_40_001_CCH_13, "S21.G00.40.001/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_CCH_11, "S21.G00.40.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_CCH_16, "S21.G00.40.003/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_CCH_17, "S21.G00.40.003/CCH-17", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_SIG_12, "S21.G00.40.003/SIG-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_SIG_15, "S21.G00.40.003/SIG-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_11, "S21.G00.40.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_12, "S21.G00.40.004/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_13, "S21.G00.40.004/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_14, "S21.G00.40.004/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_15, "S21.G00.40.004/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CRE_11, "S21.G00.40.004/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_SIG_16, "S21.G00.40.004/SIG-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CCH_19, "S21.G00.40.005/CCH-19", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CCH_21, "S21.G00.40.005/CCH-21", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CRE_11, "S21.G00.40.005/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_006_CSL_11, "S21.G00.40.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_11, "S21.G00.40.008/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_12, "S21.G00.40.008/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_13, "S21.G00.40.008/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_14, "S21.G00.40.008/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_15, "S21.G00.40.008/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_16, "S21.G00.40.008/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_18, "S21.G00.40.008/CCH-18", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_009_CCH_15, "S21.G00.40.009/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_009_CSL_11, "S21.G00.40.009/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_010_CCH_11, "S21.G00.40.010/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_010_CCH_12, "S21.G00.40.010/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_11, "S21.G00.40.011/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_12, "S21.G00.40.011/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_13, "S21.G00.40.011/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_16, "S21.G00.40.011/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_SIG_14, "S21.G00.40.011/SIG-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_012_CCH_11, "S21.G00.40.012/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_014_CCH_11, "S21.G00.40.014/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_014_CCH_12, "S21.G00.40.014/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_017_CRE_11, "S21.G00.40.017/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_12, "S21.G00.40.020/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_13, "S21.G00.40.020/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_14, "S21.G00.40.020/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_15, "S21.G00.40.020/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_16, "S21.G00.40.020/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_17, "S21.G00.40.020/CCH-17", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_CCH_12, "S21.G00.40.021/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_CCH_13, "S21.G00.40.021/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_SIG_11, "S21.G00.40.021/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_022_CCH_11, "S21.G00.40.022/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_022_CRE_11, "S21.G00.40.022/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_026_CCH_11, "S21.G00.40.026/CCH-11", blockRuleCtxt, theReportLogger);
			// From 029 the list skips the 027, 031 and 033 rules, so none of them runs for this
			// type, even though the Mensuelle set runs 027 and 033.
			execRule(ruleS21_G00_40_029_CCH_11, "S21.G00.40.029/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_030_CCH_11, "S21.G00.40.030/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_032_CCH_11, "S21.G00.40.032/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_039_CCH_11, "S21.G00.40.039/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_040_CCH_11, "S21.G00.40.040/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_040_CCH_12, "S21.G00.40.040/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_040_CCH_15, "S21.G00.40.040/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_040_CRE_11, "S21.G00.40.040/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_041_CCH_11, "S21.G00.40.041/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_042_CCH_11, "S21.G00.40.042/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_043_SIG_11, "S21.G00.40.043/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_046_CCH_11, "S21.G00.40.046/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_046_CCH_12, "S21.G00.40.046/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_050_CCH_11, "S21.G00.40.050/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_052_CCH_11, "S21.G00.40.052/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_052_CRE_11, "S21.G00.40.052/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_053_CCH_11, "S21.G00.40.053/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_054_CCH_11, "S21.G00.40.054/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_057_CCH_11, "S21.G00.40.057/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_057_CCH_12, "S21.G00.40.057/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_058_CCH_11, "S21.G00.40.058/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_059_CCH_11, "S21.G00.40.059/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_060_CCH_11, "S21.G00.40.060/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_060_CCH_12, "S21.G00.40.060/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_061_CCH_11, "S21.G00.40.061/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_061_CCH_12, "S21.G00.40.061/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_062_CCH_11, "S21.G00.40.062/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_063_CCH_11, "S21.G00.40.063/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_063_CCH_12, "S21.G00.40.063/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_064_CCH_11, "S21.G00.40.064/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_064_CCH_12, "S21.G00.40.064/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_065_CCH_11, "S21.G00.40.065/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_065_CCH_12, "S21.G00.40.065/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_066_CCH_11, "S21.G00.40.066/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_069_CCH_11, "S21.G00.40.069/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_071_CCH_11, "S21.G00.40.071/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_075_CCH_11, "S21.G00.40.075/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_076_CCH_11, "S21.G00.40.076/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_079_CCH_11, "S21.G00.40.079/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_080_CCH_11, "S21.G00.40.080/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_080_CCH_12, "S21.G00.40.080/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_081_CCH_11, "S21.G00.40.081/CCH-11", blockRuleCtxt, theReportLogger);
			// Three rules for other codes run on the top block here. The 62.021, 65.002 CCH_13 and
			// 70.013 rules that the Mensuelle set runs at this point are not included.
			execRule(ruleS21_G00_41_028_CCH_11, "S21.G00.41.028/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_006_CCH_14, "S21.G00.62.006/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_71_002_CCH_12, "S21.G00.71.002/CCH-12", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_41
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_41").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_41_028_CCH_13, "S21.G00.41.028/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_41_028_CCH_14, "S21.G00.41.028/CCH-14", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_62
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_62").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			// The same seven S21_G00_62 rules, in the same order, as the Mensuelle set.
			execRule(ruleS21_G00_62_002_CCH_11, "S21.G00.62.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_002_CCH_14, "S21.G00.62.002/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_006_CCH_15, "S21.G00.62.006/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_006_CCH_16, "S21.G00.62.006/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_017_CCH_11, "S21.G00.62.017/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_017_CCH_12, "S21.G00.62.017/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_019_CCH_12, "S21.G00.62.019/CCH-12", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_71
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_71").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_71_002_CCH_13, "S21.G00.71.002/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_71_002_SIG_11, "S21.G00.71.002/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_71_002_SIG_14, "S21.G00.71.002/SIG-14", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Reads only the S21_G00_40 list, so the rules here receive the top block and no child block
	 * as their context.
	 */
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		// Execution for S21_G00_40
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_40").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_40_003_CCH_11, "S21.G00.40.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_SIG_15, "S21.G00.40.003/SIG-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_11, "S21.G00.40.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_12, "S21.G00.40.004/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_13, "S21.G00.40.004/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_14, "S21.G00.40.004/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_15, "S21.G00.40.004/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CRE_11, "S21.G00.40.004/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_SIG_16, "S21.G00.40.004/SIG-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CCH_19, "S21.G00.40.005/CCH-19", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CCH_21, "S21.G00.40.005/CCH-21", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CRE_11, "S21.G00.40.005/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_006_CSL_11, "S21.G00.40.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_11, "S21.G00.40.008/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_12, "S21.G00.40.008/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_13, "S21.G00.40.008/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_14, "S21.G00.40.008/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_15, "S21.G00.40.008/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_16, "S21.G00.40.008/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_18, "S21.G00.40.008/CCH-18", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_009_CCH_15, "S21.G00.40.009/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_009_CSL_11, "S21.G00.40.009/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_010_CCH_11, "S21.G00.40.010/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_010_CCH_12, "S21.G00.40.010/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_11, "S21.G00.40.011/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_12, "S21.G00.40.011/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_13, "S21.G00.40.011/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_16, "S21.G00.40.011/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_SIG_14, "S21.G00.40.011/SIG-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_012_CCH_11, "S21.G00.40.012/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_014_CCH_11, "S21.G00.40.014/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_014_CCH_12, "S21.G00.40.014/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_017_CRE_11, "S21.G00.40.017/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_12, "S21.G00.40.020/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_13, "S21.G00.40.020/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_14, "S21.G00.40.020/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_15, "S21.G00.40.020/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_16, "S21.G00.40.020/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_17, "S21.G00.40.020/CCH-17", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_CCH_12, "S21.G00.40.021/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_CCH_13, "S21.G00.40.021/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_SIG_11, "S21.G00.40.021/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_022_CCH_11, "S21.G00.40.022/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_022_CRE_11, "S21.G00.40.022/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_026_CCH_11, "S21.G00.40.026/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_041_CCH_11, "S21.G00.40.041/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_042_CCH_11, "S21.G00.40.042/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_046_CCH_11, "S21.G00.40.046/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_046_CCH_12, "S21.G00.40.046/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_052_CCH_11, "S21.G00.40.052/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_052_CRE_11, "S21.G00.40.052/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_053_CCH_11, "S21.G00.40.053/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_054_CCH_11, "S21.G00.40.054/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_057_CCH_11, "S21.G00.40.057/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_057_CCH_12, "S21.G00.40.057/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_058_CCH_11, "S21.G00.40.058/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_059_CCH_11, "S21.G00.40.059/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_066_CCH_11, "S21.G00.40.066/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_080_CCH_11, "S21.G00.40.080/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_080_CCH_12, "S21.G00.40.080/CCH-12", blockRuleCtxt, theReportLogger);
			// The two 082 rules close this set. Apart from this method, they appear only in the
			// NEANT set and in executeAllRules.
			execRule(ruleS21_G00_40_082_CCH_11, "S21.G00.40.082/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_082_CCH_12, "S21.G00.40.082/CCH-12", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * A reduced set over the top block, the S21_G00_60 children and the S21_G00_75 children. On
	 * the top block it runs no 001 or 003 rule, and from the 004 group it runs every rule except
	 * CRE_11.
	 */
	private void executeRulesForDeclDSN_NEANT(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	
		// Execution for S21_G00_40
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_40").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_40_004_CCH_11, "S21.G00.40.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_12, "S21.G00.40.004/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_13, "S21.G00.40.004/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_14, "S21.G00.40.004/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_15, "S21.G00.40.004/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_SIG_16, "S21.G00.40.004/SIG-16", blockRuleCtxt, theReportLogger);
			// Single members of larger groups are picked here, for example only CCH_21 from the
			// 005 group and only CCH_18 from the 008 group.
			execRule(ruleS21_G00_40_005_CCH_21, "S21.G00.40.005/CCH-21", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_18, "S21.G00.40.008/CCH-18", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_16, "S21.G00.40.011/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_SIG_14, "S21.G00.40.011/SIG-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_13, "S21.G00.40.020/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_14, "S21.G00.40.020/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_15, "S21.G00.40.020/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_16, "S21.G00.40.020/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_17, "S21.G00.40.020/CCH-17", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_022_CCH_11, "S21.G00.40.022/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_026_CCH_11, "S21.G00.40.026/CCH-11", blockRuleCtxt, theReportLogger);
			// From 057 onward, where a group has both CCH_11 and CCH_12, this set chooses CCH_12:
			// this applies to 057, 060, 061, 063, 064 and 065.
			execRule(ruleS21_G00_40_057_CCH_12, "S21.G00.40.057/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_060_CCH_12, "S21.G00.40.060/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_061_CCH_12, "S21.G00.40.061/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_063_CCH_12, "S21.G00.40.063/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_064_CCH_12, "S21.G00.40.064/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_065_CCH_12, "S21.G00.40.065/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_069_CCH_11, "S21.G00.40.069/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_071_CCH_11, "S21.G00.40.071/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_079_CCH_11, "S21.G00.40.079/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_080_CCH_11, "S21.G00.40.080/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_080_CCH_12, "S21.G00.40.080/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_081_CCH_11, "S21.G00.40.081/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_082_CCH_11, "S21.G00.40.082/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_082_CCH_12, "S21.G00.40.082/CCH-12", blockRuleCtxt, theReportLogger);
			// The S21_G00_65 CCH_13 rule is the only rule for another code in this set, and it
			// again takes the top block.
			execRule(ruleS21_G00_65_002_CCH_13, "S21.G00.65.002/CCH-13", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_60
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_60").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			// Only the CCH_17 rule runs on each S21_G00_60 child for this type.
			execRule(ruleS21_G00_60_002_CCH_17, "S21.G00.60.002/CCH-17", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_75
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_75").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_75_002_CCH_11, "S21.G00.75.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_75_002_CCH_12, "S21.G00.75.002/CCH-12", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Used when runRules receives no declaration type. It runs every rule this class builds, each
	 * on the same list the type-specific methods use for it, visiting the lists 40, 41, 60, 62,
	 * 63, 65, 71 and 75 in that order.
	 */
	private void executeAllRules(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		// Execution for S21_G00_40
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_40").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_40_001_CCH_13, "S21.G00.40.001/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_CCH_11, "S21.G00.40.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_CCH_16, "S21.G00.40.003/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_CCH_17, "S21.G00.40.003/CCH-17", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_SIG_12, "S21.G00.40.003/SIG-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_003_SIG_15, "S21.G00.40.003/SIG-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_11, "S21.G00.40.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_12, "S21.G00.40.004/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_13, "S21.G00.40.004/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_14, "S21.G00.40.004/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CCH_15, "S21.G00.40.004/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_CRE_11, "S21.G00.40.004/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_004_SIG_16, "S21.G00.40.004/SIG-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CCH_19, "S21.G00.40.005/CCH-19", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CCH_21, "S21.G00.40.005/CCH-21", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_005_CRE_11, "S21.G00.40.005/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_006_CSL_11, "S21.G00.40.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_11, "S21.G00.40.008/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_12, "S21.G00.40.008/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_13, "S21.G00.40.008/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_14, "S21.G00.40.008/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_15, "S21.G00.40.008/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_16, "S21.G00.40.008/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_18, "S21.G00.40.008/CCH-18", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_009_CCH_15, "S21.G00.40.009/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_009_CSL_11, "S21.G00.40.009/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_010_CCH_11, "S21.G00.40.010/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_010_CCH_12, "S21.G00.40.010/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_11, "S21.G00.40.011/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_12, "S21.G00.40.011/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_13, "S21.G00.40.011/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_CCH_16, "S21.G00.40.011/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_011_SIG_14, "S21.G00.40.011/SIG-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_012_CCH_11, "S21.G00.40.012/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_014_CCH_11, "S21.G00.40.014/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_014_CCH_12, "S21.G00.40.014/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_017_CRE_11, "S21.G00.40.017/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_12, "S21.G00.40.020/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_13, "S21.G00.40.020/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_14, "S21.G00.40.020/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_15, "S21.G00.40.020/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_16, "S21.G00.40.020/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_020_CCH_17, "S21.G00.40.020/CCH-17", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_CCH_12, "S21.G00.40.021/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_CCH_13, "S21.G00.40.021/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_021_SIG_11, "S21.G00.40.021/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_022_CCH_11, "S21.G00.40.022/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_022_CRE_11, "S21.G00.40.022/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_026_CCH_11, "S21.G00.40.026/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_027_CCH_11, "S21.G00.40.027/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_027_CCH_12, "S21.G00.40.027/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_029_CCH_11, "S21.G00.40.029/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_030_CCH_11, "S21.G00.40.030/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_031_CCH_11, "S21.G00.40.031/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_032_CCH_11, "S21.G00.40.032/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_033_CCH_11, "S21.G00.40.033/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_033_CCH_12, "S21.G00.40.033/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_039_CCH_11, "S21.G00.40.039/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_040_CCH_11, "S21.G00.40.040/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_040_CCH_12, "S21.G00.40.040/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_040_CCH_15, "S21.G00.40.040/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_040_CRE_11, "S21.G00.40.040/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_041_CCH_11, "S21.G00.40.041/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_042_CCH_11, "S21.G00.40.042/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_043_SIG_11, "S21.G00.40.043/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_046_CCH_11, "S21.G00.40.046/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_046_CCH_12, "S21.G00.40.046/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_050_CCH_11, "S21.G00.40.050/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_052_CCH_11, "S21.G00.40.052/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_052_CRE_11, "S21.G00.40.052/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_053_CCH_11, "S21.G00.40.053/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_054_CCH_11, "S21.G00.40.054/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_057_CCH_11, "S21.G00.40.057/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_057_CCH_12, "S21.G00.40.057/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_058_CCH_11, "S21.G00.40.058/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_059_CCH_11, "S21.G00.40.059/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_060_CCH_11, "S21.G00.40.060/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_060_CCH_12, "S21.G00.40.060/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_061_CCH_11, "S21.G00.40.061/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_061_CCH_12, "S21.G00.40.061/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_062_CCH_11, "S21.G00.40.062/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_063_CCH_11, "S21.G00.40.063/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_063_CCH_12, "S21.G00.40.063/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_064_CCH_11, "S21.G00.40.064/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_064_CCH_12, "S21.G00.40.064/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_065_CCH_11, "S21.G00.40.065/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_065_CCH_12, "S21.G00.40.065/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_066_CCH_11, "S21.G00.40.066/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_069_CCH_11, "S21.G00.40.069/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_071_CCH_11, "S21.G00.40.071/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_075_CCH_11, "S21.G00.40.075/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_076_CCH_11, "S21.G00.40.076/CCH-11", blockRuleCtxt, theReportLogger);
			// The 078 CCH_12 rule runs here and in the Mensuelle set, and in no other set.
			execRule(ruleS21_G00_40_078_CCH_12, "S21.G00.40.078/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_079_CCH_11, "S21.G00.40.079/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_080_CCH_11, "S21.G00.40.080/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_080_CCH_12, "S21.G00.40.080/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_081_CCH_11, "S21.G00.40.081/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_082_CCH_11, "S21.G00.40.082/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_082_CCH_12, "S21.G00.40.082/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_41_028_CCH_11, "S21.G00.41.028/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_006_CCH_14, "S21.G00.62.006/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_021_CCH_11, "S21.G00.62.021/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_65_002_CCH_13, "S21.G00.65.002/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_70_013_CCH_12, "S21.G00.70.013/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_71_002_CCH_12, "S21.G00.71.002/CCH-12", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_41
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_41").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_41_028_CCH_13, "S21.G00.41.028/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_41_028_CCH_14, "S21.G00.41.028/CCH-14", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_60
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_60").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_60_002_CCH_17, "S21.G00.60.002/CCH-17", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_010_CCH_11, "S21.G00.60.010/CCH-11", blockRuleCtxt, theReportLogger);
			// With SIG_14 included, this is the largest S21_G00_60 loop, making three calls per
			// child.
			execRule(ruleS21_G00_60_012_SIG_14, "S21.G00.60.012/SIG-14", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_62
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_62").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_62_002_CCH_11, "S21.G00.62.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_002_CCH_14, "S21.G00.62.002/CCH-14", blockRuleCtxt, theReportLogger);
			// This loop joins the 003 rule from the FIN_CONTRAT_UNIQUE set with the 017 and 019
			// rules from the Mensuelle and substitution sets.
			execRule(ruleS21_G00_62_003_CCH_11, "S21.G00.62.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_006_CCH_15, "S21.G00.62.006/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_006_CCH_16, "S21.G00.62.006/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_017_CCH_11, "S21.G00.62.017/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_017_CCH_12, "S21.G00.62.017/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_019_CCH_12, "S21.G00.62.019/CCH-12", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_63
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_63").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			// The S21_G00_63 grandchildren list is read here and in the FIN_CONTRAT_UNIQUE set,
			// and nowhere else.
			execRule(ruleS21_G00_63_002_CCH_16, "S21.G00.63.002/CCH-16", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_65
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_65").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_65_002_CCH_11, "S21.G00.65.002/CCH-11", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_71
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_71").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_71_002_CCH_13, "S21.G00.71.002/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_71_002_SIG_11, "S21.G00.71.002/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_71_002_SIG_14, "S21.G00.71.002/SIG-14", blockRuleCtxt, theReportLogger);
		}
		// Execution for S21_G00_75
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_75").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_75_002_CCH_11, "S21.G00.75.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_75_002_CCH_12, "S21.G00.75.002/CCH-12", blockRuleCtxt, theReportLogger);
		}
	}

	
	/**
	 * Runs one rule on one block and forwards its result. An exception thrown by the rule is
	 * logged and treated as if no result had been produced, so nothing is reported for it and the
	 * caller moves on to the next rule. Only the reporting step can end the call with
	 * TreeProcessingException.
	 */
	private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {
		// Stays null when run throws, and reportResult reads null as nothing to report.
		IRuleResult result = null;

		try {
			result = rule.run(messageBlock);
		} catch (final Exception e) {
			LOGGER.error(new StringBuilder().append("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
			// The cause is logged on its own line when there is one and it is not the exception
			// itself.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(new StringBuilder().append(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
			}
			// Passing the exception as the last argument makes SLF4J record its stack trace
			// together with the rule code.
			LOGGER.warn(new StringBuilder().append("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage()).toString(),e);
		}

		// Sits after the try, so a normal result and a swallowed exception follow the same path.
		reportResult(result, reportLogger);
	}

	/**
	 * Logs a result only when its value is false; a true result and a null result add nothing. The
	 * logger signals too many anomalies with TooManyAnomaliesException, which is rewrapped as
	 * TreeProcessingException so it can pass through the throws clauses of execRule, the executing
	 * methods and runRules.
	 */
	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			// The cast requires the rule's result value to be a Boolean.
			final Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// The original exception is kept as the cause. The abort travels up to the
					// caller of runRules, skipping any rules and erase steps not yet reached.
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	
	/**
	 * Gate for semantic rules: a rule runs unless the inhibition properties map its identifier to
	 * the inactive literal. For example, if S21.G00.40.009/CSL-11 is set to that literal written
	 * in upper case, the call for that identifier returns at once; an absent key or any other
	 * value lets the rule run.
	 */
	private void execRule(IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException {
		// Conditions are checked left to right, so the comparison is reached only when the
		// properties exist and hold the key. The stored value is turned into text with toString,
		// and both sides are lower-cased, so case does not matter.
		if (this.ruleInhibitionProperties == null || this.ruleInhibitionProperties.get(ruleFullId) == null
				|| !RuleCriticity.INACTIVE.getLiteral().toLowerCase()
						.equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			// An inhibited rule is skipped silently, with nothing logged or reported for it.
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}		
	}

	
	
	/**
	 * Erases one field index on each block of a list, in list order. An empty list does nothing.
	 * The list must not be null, so in runRules each key passed through msgBlockList.get must have
	 * been put earlier in the same branch.
	 */
	private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
	
		// The iterator only reads the list. The list itself is unchanged; only the blocks in it
		// are changed.
		for (final Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
			final IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}

}
