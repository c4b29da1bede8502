/*
 * Runs the validation rules for one S21_G00_30 message block and, when unloading is requested,
 * erases fixed fields from it and from its descendant blocks. runRules first passes the block
 * through the syntactic rules the registry returns for it. For semantic validation it then
 * collects the descendant blocks into lists keyed by group name and hands them to one
 * executeRulesFor method chosen by the declaration type, or to executeAllRules when no type is
 * given. Each semantic rule goes through execRule, which skips it when the inhibition properties
 * mark its id inactive, and then through checkRule and reportResult, which log a rule's own
 * exception and report a failed result. Erasure happens at two fixed points: six fields of the
 * block right after the syntactic rules, and the remaining fields only after the semantic rules
 * have run.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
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
 * The executor for the S21_G00_30 block. It holds one object per semantic rule, built once in the
 * constructor and reused on every runRules call. Any state a rule object keeps between runs
 * therefore carries over from one block to the next one handled by the same executor. The rule
 * fields are package-private rather than private, so other classes in this package can reach the
 * very instances runRules uses.
 */
public class ExecutorAndCleanerS21_G00_30 implements IExecutorAndCleaner, StructureConstants {

  /**
   * This is an instance logger, not a static one, and only checkRule uses it, to record rules that
   * throw. Anomalies found by rules never go here; they go to the IReportLogger passed into
   * runRules.
   */
  private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_30.class);

  /**
   * The accessor is handed unchanged to every rule constructor and is never read by this class
   * itself. Every rule therefore shares this one object for whatever model lookups it makes.
   */
  private final StandardAccessor modelAccessor;

  /**
   * This registry supplies the syntactic rules. Unlike the semantic rules held in fields, these
   * are looked up again on every call from the block description and the declaration. They are
   * passed straight to checkRule, so the inhibition properties never filter them.
   */
  private final IRuleRegistry syntacticRuleRegistry;

  /**
   * The keys are rule ids in the exact form passed to execRule, such as "S21.G00.30.001/CCH-11",
   * and the values are criticity literals. This may be null, in which case every semantic rule
   * runs. Only the ids written in this class are ever looked up, so a key spelled any other way
   * has no effect.
   */
  private final Properties ruleInhibitionProperties;

  /**
   * The checks 001 through 006, 020 and 300 through 313 of group 30 run on the S21_G00_30 block in
   * every declaration path except DSN_NEANT, whose method runs nothing. That includes the no-type
   * path.
   */
  final RuleS21_G00_30_001_CCH_11 ruleS21_G00_30_001_CCH_11;

  final RuleS21_G00_30_001_CCH_13 ruleS21_G00_30_001_CCH_13;

  final RuleS21_G00_30_001_CCH_16 ruleS21_G00_30_001_CCH_16;

  final RuleS21_G00_30_002_CSL_11 ruleS21_G00_30_002_CSL_11;

  final RuleS21_G00_30_003_CSL_11 ruleS21_G00_30_003_CSL_11;

  final RuleS21_G00_30_004_CSL_11 ruleS21_G00_30_004_CSL_11;

  final RuleS21_G00_30_006_CCH_11 ruleS21_G00_30_006_CCH_11;

  final RuleS21_G00_30_006_CCH_12 ruleS21_G00_30_006_CCH_12;

  final RuleS21_G00_30_006_CSL_11 ruleS21_G00_30_006_CSL_11;

  /**
   * The checks 007 through 018 (007, 008, 009, 010, 011, 012, 014, 015, 016, 017 and 018) run in
   * every path except DSN_SIGNAL_REPRISE_TRAVAIL, DSN_SIGNAL_ARRET_TRAVAIL and DSN_NEANT.
   */
  final RuleS21_G00_30_007_CCH_11 ruleS21_G00_30_007_CCH_11;

  final RuleS21_G00_30_007_CSL_11 ruleS21_G00_30_007_CSL_11;

  final RuleS21_G00_30_008_CSL_11 ruleS21_G00_30_008_CSL_11;

  final RuleS21_G00_30_009_CCH_12 ruleS21_G00_30_009_CCH_12;

  final RuleS21_G00_30_009_CRE_11 ruleS21_G00_30_009_CRE_11;

  final RuleS21_G00_30_009_CSL_11 ruleS21_G00_30_009_CSL_11;

  final RuleS21_G00_30_010_CCH_11 ruleS21_G00_30_010_CCH_11;

  final RuleS21_G00_30_010_CSL_11 ruleS21_G00_30_010_CSL_11;

  final RuleS21_G00_30_011_CRE_11 ruleS21_G00_30_011_CRE_11;

  final RuleS21_G00_30_012_CSL_11 ruleS21_G00_30_012_CSL_11;

  final RuleS21_G00_30_014_CCH_11 ruleS21_G00_30_014_CCH_11;

  final RuleS21_G00_30_015_CRE_11 ruleS21_G00_30_015_CRE_11;

  final RuleS21_G00_30_016_CSL_11 ruleS21_G00_30_016_CSL_11;

  final RuleS21_G00_30_017_CSL_11 ruleS21_G00_30_017_CSL_11;

  final RuleS21_G00_30_018_CSL_11 ruleS21_G00_30_018_CSL_11;

  final RuleS21_G00_30_020_CCH_12 ruleS21_G00_30_020_CCH_12;

  final RuleS21_G00_30_020_CSL_11 ruleS21_G00_30_020_CSL_11;

  final RuleS21_G00_30_020_CSL_12 ruleS21_G00_30_020_CSL_12;

  /**
   * This rule runs only in DSN_Mensuelle, DSN_SIGNAL_AMORCAGE,
   * DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE and the no-type path. DSN_SIGNAL_FIN_CONTRAT_UNIQUE
   * and DSN_SUBSTITUTION leave it out, although both run 029.
   */
  final RuleS21_G00_30_025_CCH_11 ruleS21_G00_30_025_CCH_11;

  /**
   * Unlike 025, this rule also runs for DSN_SIGNAL_FIN_CONTRAT_UNIQUE and DSN_SUBSTITUTION. Only
   * DSN_SIGNAL_REPRISE_TRAVAIL, DSN_SIGNAL_ARRET_TRAVAIL and DSN_NEANT skip it.
   */
  final RuleS21_G00_30_029_CCH_11 ruleS21_G00_30_029_CCH_11;

  /**
   * The fourteen checks 300 through 313 always appear together and in numeric order, in every path
   * but DSN_NEANT. Adding a fifteenth means adding a call to each of those paths.
   */
  final RuleS21_G00_30_300_CCH_11 ruleS21_G00_30_300_CCH_11;

  final RuleS21_G00_30_301_CCH_11 ruleS21_G00_30_301_CCH_11;

  final RuleS21_G00_30_302_CCH_11 ruleS21_G00_30_302_CCH_11;

  final RuleS21_G00_30_303_CCH_11 ruleS21_G00_30_303_CCH_11;

  final RuleS21_G00_30_304_CCH_11 ruleS21_G00_30_304_CCH_11;

  final RuleS21_G00_30_305_CCH_11 ruleS21_G00_30_305_CCH_11;

  final RuleS21_G00_30_306_CCH_11 ruleS21_G00_30_306_CCH_11;

  final RuleS21_G00_30_307_CCH_11 ruleS21_G00_30_307_CCH_11;

  final RuleS21_G00_30_308_CCH_11 ruleS21_G00_30_308_CCH_11;

  final RuleS21_G00_30_309_CCH_11 ruleS21_G00_30_309_CCH_11;

  final RuleS21_G00_30_310_CCH_11 ruleS21_G00_30_310_CCH_11;

  final RuleS21_G00_30_311_CCH_11 ruleS21_G00_30_311_CCH_11;

  final RuleS21_G00_30_312_CCH_11 ruleS21_G00_30_312_CCH_11;

  final RuleS21_G00_30_313_CCH_11 ruleS21_G00_30_313_CCH_11;

  /**
   * The checks 400 and 405 run in every path except DSN_SIGNAL_FIN_CONTRAT_UNIQUE and DSN_NEANT.
   * In each path they follow 313 directly.
   */
  final RuleS21_G00_30_400_CCH_11 ruleS21_G00_30_400_CCH_11;

  final RuleS21_G00_30_405_CCH_11 ruleS21_G00_30_405_CCH_11;

  /**
   * The rules from here down are named after other groups. Only some of them run on blocks of
   * their own group; the rest receive the S21_G00_30 block. Both S21_G00_34 rules run once per
   * block of the "S21_G00_34" list, and only in DSN_Mensuelle, DSN_SUBSTITUTION and the no-type
   * path.
   */
  final RuleS21_G00_34_001_CCH_11 ruleS21_G00_34_001_CCH_11;

  final RuleS21_G00_34_002_CCH_11 ruleS21_G00_34_002_CCH_11;

  /**
   * 40.001/CCH-15 runs once per S21_G00_40 block in every path but DSN_NEANT, always followed by
   * 40.009/CCH-12.
   */
  final RuleS21_G00_40_001_CCH_15 ruleS21_G00_40_001_CCH_15;

  final RuleS21_G00_40_009_CCH_12 ruleS21_G00_40_009_CCH_12;

  /**
   * CCH-13 joins the two S21_G00_40 checks only in DSN_Mensuelle, DSN_SIGNAL_FIN_CONTRAT_UNIQUE,
   * DSN_SUBSTITUTION and the no-type path. The other typed paths stop after CCH-12.
   */
  final RuleS21_G00_40_009_CCH_13 ruleS21_G00_40_009_CCH_13;

  /**
   * Although this rule is named for group 40, it is given the S21_G00_30 block as context, not an
   * S21_G00_40 block. It runs in DSN_Mensuelle, DSN_SUBSTITUTION and the no-type path.
   */
  final RuleS21_G00_40_078_CCH_11 ruleS21_G00_40_078_CCH_11;

  /**
   * Both 50.003 rules receive the S21_G00_30 block, not the S21_G00_50 blocks. They run in
   * DSN_Mensuelle, DSN_SIGNAL_FIN_CONTRAT_UNIQUE, DSN_SUBSTITUTION and the no-type path.
   */
  final RuleS21_G00_50_003_CCH_11 ruleS21_G00_50_003_CCH_11;

  final RuleS21_G00_50_003_CCH_12 ruleS21_G00_50_003_CCH_12;

  /**
   * This rule runs once per S21_G00_51 block, which means once per slot-0 child of every
   * S21_G00_50 block. It runs only in DSN_Mensuelle, DSN_SUBSTITUTION and the no-type path.
   */
  final RuleS21_G00_51_014_CCH_11 ruleS21_G00_51_014_CCH_11;

  /**
   * CCH-20 takes the S21_G00_30 block, whereas CCH-23, CCH-32 and CCH-33 run once per S21_G00_52
   * block. All four appear only in DSN_Mensuelle, DSN_SIGNAL_FIN_CONTRAT_UNIQUE and the no-type
   * path.
   */
  final RuleS21_G00_52_001_CCH_20 ruleS21_G00_52_001_CCH_20;

  final RuleS21_G00_52_001_CCH_23 ruleS21_G00_52_001_CCH_23;

  final RuleS21_G00_52_001_CCH_32 ruleS21_G00_52_001_CCH_32;

  final RuleS21_G00_52_001_CCH_33 ruleS21_G00_52_001_CCH_33;

  /**
   * The 53.002 checks CCH-11 and CCH-12, together with 53.003/CCH-12 and SIG-13, run once per
   * S21_G00_53 block. They do so only in DSN_Mensuelle, DSN_SIGNAL_FIN_CONTRAT_UNIQUE and the
   * no-type path.
   */
  final RuleS21_G00_53_002_CCH_11 ruleS21_G00_53_002_CCH_11;

  final RuleS21_G00_53_002_CCH_12 ruleS21_G00_53_002_CCH_12;

  final RuleS21_G00_53_003_CCH_12 ruleS21_G00_53_003_CCH_12;

  /**
   * Unlike its 53.003 neighbours, CCH-16 is given the S21_G00_30 block. It runs only in
   * DSN_Mensuelle and the no-type path.
   */
  final RuleS21_G00_53_003_CCH_16 ruleS21_G00_53_003_CCH_16;

  /**
   * SIG-11 is given the S21_G00_30 block. It runs in DSN_Mensuelle, DSN_SIGNAL_FIN_CONTRAT_UNIQUE
   * and the no-type path. SIG-13 runs in the same paths, but per S21_G00_53 block.
   */
  final RuleS21_G00_53_003_SIG_11 ruleS21_G00_53_003_SIG_11;

  final RuleS21_G00_53_003_SIG_13 ruleS21_G00_53_003_SIG_13;

  /**
   * This rule receives the S21_G00_30 block. No "S21_G00_70" list exists while the semantic rules
   * run; that list is built only afterwards, for unloading. It runs in DSN_Mensuelle,
   * DSN_SIGNAL_FIN_CONTRAT_UNIQUE and the no-type path.
   */
  final RuleS21_G00_70_016_CCH_11 ruleS21_G00_70_016_CCH_11;

  /**
   * 78.001 CCH-11 and CCH-24 take the S21_G00_30 block. They run in DSN_Mensuelle,
   * DSN_SUBSTITUTION, DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE and the no-type path.
   */
  final RuleS21_G00_78_001_CCH_11 ruleS21_G00_78_001_CCH_11;

  final RuleS21_G00_78_001_CCH_24 ruleS21_G00_78_001_CCH_24;

  /**
   * CCH-26 runs in the same paths as CCH-11 and CCH-24, and also in DSN_SIGNAL_FIN_CONTRAT_UNIQUE.
   * Like them, it takes the S21_G00_30 block.
   */
  final RuleS21_G00_78_001_CCH_26 ruleS21_G00_78_001_CCH_26;

  /**
   * SIG-18 takes the S21_G00_30 block. It runs in DSN_Mensuelle, DSN_SIGNAL_FIN_CONTRAT_UNIQUE,
   * DSN_SUBSTITUTION and the no-type path, but not for DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE.
   */
  final RuleS21_G00_78_001_SIG_18 ruleS21_G00_78_001_SIG_18;

  /**
   * SIG-23 runs once per S21_G00_50 block rather than on the root block or an S21_G00_78 block. It
   * runs only in DSN_Mensuelle and the no-type path.
   */
  final RuleS21_G00_78_001_SIG_23 ruleS21_G00_78_001_SIG_23;

  /**
   * Both 78.005 rules run once per S21_G00_78 block, that is, once per slot-6 child of each
   * S21_G00_50 block. They run only in DSN_Mensuelle and the no-type path.
   */
  final RuleS21_G00_78_005_CCH_11 ruleS21_G00_78_005_CCH_11;

  final RuleS21_G00_78_005_CCH_12 ruleS21_G00_78_005_CCH_12;

  /**
   * This rule takes the S21_G00_30 block. It runs in DSN_Mensuelle, DSN_SUBSTITUTION and the
   * no-type path.
   */
  final RuleS21_G00_83_001_CCH_11 ruleS21_G00_83_001_CCH_11;

  /**
   * CCH-13 takes the S21_G00_30 block. It runs in DSN_Mensuelle, DSN_SIGNAL_FIN_CONTRAT_UNIQUE,
   * DSN_SIGNAL_AMORCAGE and the no-type path. In each of them it is the last check on the root
   * block.
   */
  final RuleS21_G00_86_001_CCH_13 ruleS21_G00_86_001_CCH_13;

  /**
   * This rule runs once per S21_G00_86 block. It runs in the same four paths as 86.001/CCH-13,
   * always after the S21_G00_40 loop.
   */
  final RuleS21_G00_86_005_CCH_11 ruleS21_G00_86_005_CCH_11;

  /**
   * The constructor stores the three collaborators and eagerly builds every semantic rule, so that
   * cost is paid once per executor, not once per block. None of the arguments is checked. A null
   * ruleInhibitionProperties is handled later by execRule, but the registry is called whenever
   * syntactic validation is requested.
   */
  public ExecutorAndCleanerS21_G00_30(StandardAccessor modelAccessor,
      IRuleRegistry syntacticRuleRegistry, Properties ruleInhibitionProperties) {
    super();
    this.modelAccessor = modelAccessor;
    this.syntacticRuleRegistry = syntacticRuleRegistry;
    this.ruleInhibitionProperties = ruleInhibitionProperties;
    // Every rule receives the same accessor instance. The argument is the field just assigned
    // above, so it is the value passed to this constructor.
    this.ruleS21_G00_30_001_CCH_11 = new RuleS21_G00_30_001_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_001_CCH_13 = new RuleS21_G00_30_001_CCH_13(this.modelAccessor);
    this.ruleS21_G00_30_001_CCH_16 = new RuleS21_G00_30_001_CCH_16(this.modelAccessor);
    this.ruleS21_G00_30_002_CSL_11 = new RuleS21_G00_30_002_CSL_11(this.modelAccessor);
    this.ruleS21_G00_30_003_CSL_11 = new RuleS21_G00_30_003_CSL_11(this.modelAccessor);
    this.ruleS21_G00_30_004_CSL_11 = new RuleS21_G00_30_004_CSL_11(this.modelAccessor);
    this.ruleS21_G00_30_006_CCH_11 = new RuleS21_G00_30_006_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_006_CCH_12 = new RuleS21_G00_30_006_CCH_12(this.modelAccessor);
    this.ruleS21_G00_30_006_CSL_11 = new RuleS21_G00_30_006_CSL_11(this.modelAccessor);
    this.ruleS21_G00_30_007_CCH_11 = new RuleS21_G00_30_007_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_007_CSL_11 = new RuleS21_G00_30_007_CSL_11(this.modelAccessor);
    this.ruleS21_G00_30_008_CSL_11 = new RuleS21_G00_30_008_CSL_11(this.modelAccessor);
    this.ruleS21_G00_30_009_CCH_12 = new RuleS21_G00_30_009_CCH_12(this.modelAccessor);
    this.ruleS21_G00_30_009_CRE_11 = new RuleS21_G00_30_009_CRE_11(this.modelAccessor);
    this.ruleS21_G00_30_009_CSL_11 = new RuleS21_G00_30_009_CSL_11(this.modelAccessor);
    this.ruleS21_G00_30_010_CCH_11 = new RuleS21_G00_30_010_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_010_CSL_11 = new RuleS21_G00_30_010_CSL_11(this.modelAccessor);
    this.ruleS21_G00_30_011_CRE_11 = new RuleS21_G00_30_011_CRE_11(this.modelAccessor);
    this.ruleS21_G00_30_012_CSL_11 = new RuleS21_G00_30_012_CSL_11(this.modelAccessor);
    this.ruleS21_G00_30_014_CCH_11 = new RuleS21_G00_30_014_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_015_CRE_11 = new RuleS21_G00_30_015_CRE_11(this.modelAccessor);
    this.ruleS21_G00_30_016_CSL_11 = new RuleS21_G00_30_016_CSL_11(this.modelAccessor);
    this.ruleS21_G00_30_017_CSL_11 = new RuleS21_G00_30_017_CSL_11(this.modelAccessor);
    this.ruleS21_G00_30_018_CSL_11 = new RuleS21_G00_30_018_CSL_11(this.modelAccessor);
    this.ruleS21_G00_30_020_CCH_12 = new RuleS21_G00_30_020_CCH_12(this.modelAccessor);
    this.ruleS21_G00_30_020_CSL_11 = new RuleS21_G00_30_020_CSL_11(this.modelAccessor);
    this.ruleS21_G00_30_020_CSL_12 = new RuleS21_G00_30_020_CSL_12(this.modelAccessor);
    this.ruleS21_G00_30_025_CCH_11 = new RuleS21_G00_30_025_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_029_CCH_11 = new RuleS21_G00_30_029_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_300_CCH_11 = new RuleS21_G00_30_300_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_301_CCH_11 = new RuleS21_G00_30_301_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_302_CCH_11 = new RuleS21_G00_30_302_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_303_CCH_11 = new RuleS21_G00_30_303_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_304_CCH_11 = new RuleS21_G00_30_304_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_305_CCH_11 = new RuleS21_G00_30_305_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_306_CCH_11 = new RuleS21_G00_30_306_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_307_CCH_11 = new RuleS21_G00_30_307_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_308_CCH_11 = new RuleS21_G00_30_308_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_309_CCH_11 = new RuleS21_G00_30_309_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_310_CCH_11 = new RuleS21_G00_30_310_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_311_CCH_11 = new RuleS21_G00_30_311_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_312_CCH_11 = new RuleS21_G00_30_312_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_313_CCH_11 = new RuleS21_G00_30_313_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_400_CCH_11 = new RuleS21_G00_30_400_CCH_11(this.modelAccessor);
    this.ruleS21_G00_30_405_CCH_11 = new RuleS21_G00_30_405_CCH_11(this.modelAccessor);
    this.ruleS21_G00_34_001_CCH_11 = new RuleS21_G00_34_001_CCH_11(this.modelAccessor);
    this.ruleS21_G00_34_002_CCH_11 = new RuleS21_G00_34_002_CCH_11(this.modelAccessor);
    this.ruleS21_G00_40_001_CCH_15 = new RuleS21_G00_40_001_CCH_15(this.modelAccessor);
    this.ruleS21_G00_40_009_CCH_12 = new RuleS21_G00_40_009_CCH_12(this.modelAccessor);
    this.ruleS21_G00_40_009_CCH_13 = new RuleS21_G00_40_009_CCH_13(this.modelAccessor);
    this.ruleS21_G00_40_078_CCH_11 = new RuleS21_G00_40_078_CCH_11(this.modelAccessor);
    this.ruleS21_G00_50_003_CCH_11 = new RuleS21_G00_50_003_CCH_11(this.modelAccessor);
    this.ruleS21_G00_50_003_CCH_12 = new RuleS21_G00_50_003_CCH_12(this.modelAccessor);
    this.ruleS21_G00_51_014_CCH_11 = new RuleS21_G00_51_014_CCH_11(this.modelAccessor);
    this.ruleS21_G00_52_001_CCH_20 = new RuleS21_G00_52_001_CCH_20(this.modelAccessor);
    this.ruleS21_G00_52_001_CCH_23 = new RuleS21_G00_52_001_CCH_23(this.modelAccessor);
    this.ruleS21_G00_52_001_CCH_32 = new RuleS21_G00_52_001_CCH_32(this.modelAccessor);
    this.ruleS21_G00_52_001_CCH_33 = new RuleS21_G00_52_001_CCH_33(this.modelAccessor);
    this.ruleS21_G00_53_002_CCH_11 = new RuleS21_G00_53_002_CCH_11(this.modelAccessor);
    this.ruleS21_G00_53_002_CCH_12 = new RuleS21_G00_53_002_CCH_12(this.modelAccessor);
    this.ruleS21_G00_53_003_CCH_12 = new RuleS21_G00_53_003_CCH_12(this.modelAccessor);
    this.ruleS21_G00_53_003_CCH_16 = new RuleS21_G00_53_003_CCH_16(this.modelAccessor);
    this.ruleS21_G00_53_003_SIG_11 = new RuleS21_G00_53_003_SIG_11(this.modelAccessor);
    this.ruleS21_G00_53_003_SIG_13 = new RuleS21_G00_53_003_SIG_13(this.modelAccessor);
    this.ruleS21_G00_70_016_CCH_11 = new RuleS21_G00_70_016_CCH_11(this.modelAccessor);
    this.ruleS21_G00_78_001_CCH_11 = new RuleS21_G00_78_001_CCH_11(this.modelAccessor);
    this.ruleS21_G00_78_001_CCH_24 = new RuleS21_G00_78_001_CCH_24(this.modelAccessor);
    this.ruleS21_G00_78_001_CCH_26 = new RuleS21_G00_78_001_CCH_26(this.modelAccessor);
    this.ruleS21_G00_78_001_SIG_18 = new RuleS21_G00_78_001_SIG_18(this.modelAccessor);
    this.ruleS21_G00_78_001_SIG_23 = new RuleS21_G00_78_001_SIG_23(this.modelAccessor);
    this.ruleS21_G00_78_005_CCH_11 = new RuleS21_G00_78_005_CCH_11(this.modelAccessor);
    this.ruleS21_G00_78_005_CCH_12 = new RuleS21_G00_78_005_CCH_12(this.modelAccessor);
    this.ruleS21_G00_83_001_CCH_11 = new RuleS21_G00_83_001_CCH_11(this.modelAccessor);
    this.ruleS21_G00_86_001_CCH_13 = new RuleS21_G00_86_001_CCH_13(this.modelAccessor);
    this.ruleS21_G00_86_005_CCH_11 = new RuleS21_G00_86_005_CCH_11(this.modelAccessor);
  }

  /**
   * Validates and possibly unloads one S21_G00_30 block, changing it in place. The steps run in
   * this order: syntactic rules, six early erasures, semantic rules chosen by declType, then the
   * late erasures. A TreeProcessingException from any report, or the IllegalArgumentException for
   * an unhandled type, ends the call immediately. The block may then carry only the early
   * erasures, or none. The declaration is used only for the syntactic rule lookup.
   */
  @Override
  public void runRules(final IMessageBlock block, final DeclarationDescription declaration,
      final RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger,
      final boolean validateSyntactic, final boolean validateSemantic,
      final boolean unloadingActivated) throws TreeProcessingException {

    // The lists of blocks are keyed by group name, such as "S21_G00_30" or "S21_G00_52". The
    // executeRulesFor methods and the erasure steps fetch lists by these exact strings. A key must
    // therefore be put before any code reads it, or get returns null and iterator() throws.
    final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
    // Wraps the single block in a one-element list so it can be walked like the descendant lists.
    // Every S21_G00_30 loop in the rule methods therefore runs exactly once per call, and every
    // getter below starts from this root.
    final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());

    // This entry is always present. The S21_G00_30 loops in every path and the late erasures of
    // the root's own fields rely on it.
    msgBlockList.put("S21_G00_30", ctxt);

    if (validateSyntactic) {
      // appel des regles syntaxiques du bloc
      IRule rule;
      // The rule set depends on both the block's standard description and the declaration. This
      // lookup is the only place the declaration parameter is used.
      final Set<? extends IRule> ruleSet = this.syntacticRuleRegistry.getRulesForContext(
          block.getStandardBlockDescription(), declaration);
      final Iterator<? extends IRule> iterator = ruleSet.iterator();
      // Syntactic rules go straight to checkRule, skipping execRule, so the inhibition properties
      // cannot switch them off. If a report here hits the anomaly limit, the call ends before any
      // erasure or semantic rule.
      while (iterator.hasNext()) {
        rule = iterator.next();
        this.checkRule(rule, block, theReportLogger);
      }
    }

    // Erases six fields of the root block before the semantic rules run. The S21_G00_30 block that
    // those rules receive has therefore already had fields 4, 12, 18, 20, 21 and 22 erased, while
    // every other field is kept until after the rules. Moving these calls changes what the
    // semantic rules read.
    if (unloadingActivated) {
      block.eraseField(4);
      block.eraseField(12);
      block.eraseField(18);
      block.eraseField(20);
      block.eraseField(21);
      block.eraseField(22);
    }

    // The descendant lists are gathered only now, after the early erasure. Only the groups that
    // some rule iterates over are gathered: 34, 40, 50, 51, 52, 53, 78 and 86. The other groups
    // are gathered later, and only when unloading is on.
    if (validateSemantic) {

      msgBlockList.put("S21_G00_34", this.getMessageBlockS21_G00_34(ctxt));
      msgBlockList.put("S21_G00_40", this.getMessageBlockS21_G00_40(ctxt));
      msgBlockList.put("S21_G00_50", this.getMessageBlockS21_G00_50(ctxt));
      // Each getter walks down from ctxt and collects eagerly, so a list reflects the tree as it
      // is at this moment. For example, two S21_G00_50 blocks having three and one slot-0 children
      // give a four-entry "S21_G00_51" list.
      msgBlockList.put("S21_G00_51", this.getMessageBlockS21_G00_51(ctxt));
      msgBlockList.put("S21_G00_52", this.getMessageBlockS21_G00_52(ctxt));
      msgBlockList.put("S21_G00_53", this.getMessageBlockS21_G00_53(ctxt));
      msgBlockList.put("S21_G00_78", this.getMessageBlockS21_G00_78(ctxt));
      msgBlockList.put("S21_G00_86", this.getMessageBlockS21_G00_86(ctxt));

      // A null type runs every rule through executeAllRules. Any other value picks one method with
      // its own fixed rule list.
      if (declType != null) {
        // On a le type de la declaration => on exécute les regles associees!
        switch (declType) {
          
        // Each case runs a hard-coded subset of the rule fields. Making a new rule run for a type
        // means adding an execRule call to the matching method, and to executeAllRules if it
        // should also run when no type is given.
        case DSN_Mensuelle:
          this.executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList);
          break;
        case DSN_SIGNAL_REPRISE_TRAVAIL:
          this.executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(theReportLogger, msgBlockList);
          break;
        case DSN_SIGNAL_ARRET_TRAVAIL:
          this.executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(theReportLogger, msgBlockList);
          break;
        case DSN_SIGNAL_FIN_CONTRAT_UNIQUE:
          this.executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(theReportLogger, msgBlockList);
          break;
        case DSN_SIGNAL_AMORCAGE:
          this.executeRulesForDeclDSN_SIGNAL_AMORCAGE(theReportLogger, msgBlockList);
          break;
        case DSN_SUBSTITUTION:
          this.executeRulesForDeclDSN_SUBSTITUTION(theReportLogger, msgBlockList);
          break;
        case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE:
          this.executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger,
              msgBlockList);
          break;
        // DSN_NEANT dispatches to an empty method, so no semantic rule runs for it. The late
        // erasure below still takes place.
        case DSN_NEANT:
          this.executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);
          break;
        default:
          // A declType constant with no case here fails with an IllegalArgumentException instead
          // of silently skipping the rules. It is thrown after the early erasure, so the six root
          // fields are already gone when it propagates.
          throw new IllegalArgumentException();
        }

      } else {
        // Pas de type de declaration => on applique toutes les règles!
        this.executeAllRules(theReportLogger, msgBlockList);
      }

      // The late erasure starts only once every semantic rule has returned, so the rules see these
      // fields intact. The groups 31, 41, 62, 70, 71, 81 and 98 are gathered only on this
      // unloading path.
      if (unloadingActivated) {
        msgBlockList.put("S21_G00_31", this.getMessageBlockS21_G00_31(ctxt));
        msgBlockList.put("S21_G00_41", this.getMessageBlockS21_G00_41(ctxt));
        msgBlockList.put("S21_G00_62", this.getMessageBlockS21_G00_62(ctxt));
        msgBlockList.put("S21_G00_70", this.getMessageBlockS21_G00_70(ctxt));
        msgBlockList.put("S21_G00_71", this.getMessageBlockS21_G00_71(ctxt));
        msgBlockList.put("S21_G00_81", this.getMessageBlockS21_G00_81(ctxt));
        msgBlockList.put("S21_G00_98", this.getMessageBlockS21_G00_98(ctxt));

        // Erases fields 1-3, 6-11, 13-17, 23-24 and 26-41 of the root block. Together with the six
        // early erasures, the only fields up to 41 this method leaves alone are 0, 5, 19 and 25.
        this.removeField(msgBlockList.get("S21_G00_30"), 1);
        this.removeField(msgBlockList.get("S21_G00_30"), 2);
        this.removeField(msgBlockList.get("S21_G00_30"), 3);
        this.removeField(msgBlockList.get("S21_G00_30"), 6);
        this.removeField(msgBlockList.get("S21_G00_30"), 7);
        this.removeField(msgBlockList.get("S21_G00_30"), 8);
        this.removeField(msgBlockList.get("S21_G00_30"), 9);
        this.removeField(msgBlockList.get("S21_G00_30"), 10);
        this.removeField(msgBlockList.get("S21_G00_30"), 11);
        this.removeField(msgBlockList.get("S21_G00_30"), 13);
        this.removeField(msgBlockList.get("S21_G00_30"), 14);
        this.removeField(msgBlockList.get("S21_G00_30"), 15);
        this.removeField(msgBlockList.get("S21_G00_30"), 16);
        this.removeField(msgBlockList.get("S21_G00_30"), 17);
        this.removeField(msgBlockList.get("S21_G00_30"), 23);
        this.removeField(msgBlockList.get("S21_G00_30"), 24);
        this.removeField(msgBlockList.get("S21_G00_30"), 26);
        this.removeField(msgBlockList.get("S21_G00_30"), 27);
        this.removeField(msgBlockList.get("S21_G00_30"), 28);
        this.removeField(msgBlockList.get("S21_G00_30"), 29);
        this.removeField(msgBlockList.get("S21_G00_30"), 30);
        this.removeField(msgBlockList.get("S21_G00_30"), 31);
        this.removeField(msgBlockList.get("S21_G00_30"), 32);
        this.removeField(msgBlockList.get("S21_G00_30"), 33);
        this.removeField(msgBlockList.get("S21_G00_30"), 34);
        this.removeField(msgBlockList.get("S21_G00_30"), 35);
        this.removeField(msgBlockList.get("S21_G00_30"), 36);
        this.removeField(msgBlockList.get("S21_G00_30"), 37);
        this.removeField(msgBlockList.get("S21_G00_30"), 38);
        this.removeField(msgBlockList.get("S21_G00_30"), 39);
        this.removeField(msgBlockList.get("S21_G00_30"), 40);
        this.removeField(msgBlockList.get("S21_G00_30"), 41);
        // Each descendant call clears one field index in every block of the named list. An empty
        // list does nothing, so a declaration that lacks a group passes through that step
        // unchanged.
        this.removeField(msgBlockList.get("S21_G00_34"), 1);
        this.removeField(msgBlockList.get("S21_G00_40"), 4);
        this.removeField(msgBlockList.get("S21_G00_40"), 24);
        this.removeField(msgBlockList.get("S21_G00_40"), 73);
        this.removeField(msgBlockList.get("S21_G00_41"), 3);
        this.removeField(msgBlockList.get("S21_G00_41"), 20);
        this.removeField(msgBlockList.get("S21_G00_50"), 2);
        this.removeField(msgBlockList.get("S21_G00_51"), 4);
        this.removeField(msgBlockList.get("S21_G00_51"), 6);
        // S21_G00_52 blocks lose field 0 here. Both S21_G00_53 calls below clear their fields in
        // every block gathered from all S21_G00_50 and S21_G00_51 levels.
        this.removeField(msgBlockList.get("S21_G00_52"), 0);
        this.removeField(msgBlockList.get("S21_G00_53"), 1);
        this.removeField(msgBlockList.get("S21_G00_53"), 2);
        this.removeField(msgBlockList.get("S21_G00_71"), 0);
        this.removeField(msgBlockList.get("S21_G00_78"), 5);
        this.removeField(msgBlockList.get("S21_G00_81"), 3);
        this.removeField(msgBlockList.get("S21_G00_34"), 0);
        this.removeField(msgBlockList.get("S21_G00_98"), 0);
      }

    } else {

      // Without semantic validation no descendant list exists yet, so each group needed here is
      // gathered now from the already early-erased block. Only field 0 is cleared in each of these
      // groups, and on this path the root loses only the six early fields.
      if (unloadingActivated) {
        msgBlockList.put("S21_G00_31", this.getMessageBlockS21_G00_31(ctxt));
        msgBlockList.put("S21_G00_34", this.getMessageBlockS21_G00_34(ctxt));
        msgBlockList.put("S21_G00_40", this.getMessageBlockS21_G00_40(ctxt));
        msgBlockList.put("S21_G00_50", this.getMessageBlockS21_G00_50(ctxt));
        msgBlockList.put("S21_G00_86", this.getMessageBlockS21_G00_86(ctxt));
        msgBlockList.put("S21_G00_98", this.getMessageBlockS21_G00_98(ctxt));

        this.removeField(msgBlockList.get("S21_G00_31"), 0);
        this.removeField(msgBlockList.get("S21_G00_34"), 0);
        this.removeField(msgBlockList.get("S21_G00_40"), 0);
        this.removeField(msgBlockList.get("S21_G00_50"), 0);
        this.removeField(msgBlockList.get("S21_G00_86"), 0);
        this.removeField(msgBlockList.get("S21_G00_98"), 0);
      }
    }
  }

  /**
   * Returns the S21_G00_34 blocks: the non-null entries of slot 1 of every block in ctxt, in
   * encounter order. A null ctxt gives an empty list rather than an exception. The result is a new
   * list, so it can be iterated several times.
   */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_34(Iterable<IMessageBlock> ctxt) {
    // Turns a null ctxt into an empty stream. Within this class, runRules always passes the
    // one-element root list, never null.
    final Stream<IMessageBlock> ctxtStream =
        (ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false));
    // getBlock(i) yields a collection of child blocks for that slot. flatMap joins the collections
    // of all parents in order, and the filter drops null entries inside them.
    final Stream<IMessageBlock> s21_G00_34Stream =
        (ctxtStream.map(b -> b.getBlock(1)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    // Collecting here makes the value reusable. The map entry is read by the rule loops and again
    // by removeField, and a Stream can be consumed only once.
    Iterable<IMessageBlock> s21_G00_34 = s21_G00_34Stream.collect(Collectors.toList());
    return s21_G00_34;
  }

  /**
   * Returns the S21_G00_40 blocks, taken from slot 2 of the root. The same list feeds the 40
   * rules, and the 41, 62, 70 and 71 getters repeat this first step themselves.
   */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_40(Iterable<IMessageBlock> ctxt) {
    final Stream<IMessageBlock> ctxtStream =
        (ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false));
    final Stream<IMessageBlock> s21_G00_40Stream =
        (ctxtStream.map(b -> b.getBlock(2)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
    return s21_G00_40;
  }

  /**
   * Returns the S21_G00_50 blocks, taken from slot 3 of the root. The 51, 52, 53, 78 and 81
   * getters each redo this step rather than reuse this list.
   */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_50(Iterable<IMessageBlock> ctxt) {
    final Stream<IMessageBlock> ctxtStream =
        (ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false));
    final Stream<IMessageBlock> s21_G00_50Stream =
        (ctxtStream.map(b -> b.getBlock(3)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_50 = s21_G00_50Stream.collect(Collectors.toList());
    return s21_G00_50;
  }

  /**
   * Two levels deep: slot 3 of the root, then slot 0 of each resulting block. For example, two
   * S21_G00_50 blocks with three and one children in slot 0 give four blocks, with the first
   * parent's children first.
   */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_51(Iterable<IMessageBlock> ctxt) {
    final Stream<IMessageBlock> ctxtStream =
        (ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false));
    // The intermediate stream is lazy. Nothing is traversed until collect runs at the end, and
    // each call walks the tree afresh.
    final Stream<IMessageBlock> _s21_G00_50Stream =
        (ctxtStream.map(b -> b.getBlock(3)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    final Stream<IMessageBlock> s21_G00_51Stream =
        (_s21_G00_50Stream.map(b -> b.getBlock(0)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());
    return s21_G00_51;
  }

  /**
   * Returns slot 1 of every S21_G00_50 block. The path is slot 3, then slot 1; no S21_G00_51 level
   * is involved.
   */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_52(Iterable<IMessageBlock> ctxt) {
    final Stream<IMessageBlock> ctxtStream =
        (ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false));
    final Stream<IMessageBlock> _s21_G00_50Stream =
        (ctxtStream.map(b -> b.getBlock(3)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    final Stream<IMessageBlock> s21_G00_52Stream =
        (_s21_G00_50Stream.map(b -> b.getBlock(1)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_52 = s21_G00_52Stream.collect(Collectors.toList());
    return s21_G00_52;
  }

  /**
   * Three levels deep: slot 3, then slot 0, then slot 0 again. A missing level at any step simply
   * yields an empty result for the branches below it.
   */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_53(Iterable<IMessageBlock> ctxt) {
    final Stream<IMessageBlock> ctxtStream =
        (ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false));
    final Stream<IMessageBlock> _s21_G00_50Stream =
        (ctxtStream.map(b -> b.getBlock(3)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    // These are the S21_G00_51 blocks, built exactly as in getMessageBlockS21_G00_51. Their slot 0
    // then gives the S21_G00_53 blocks.
    final Stream<IMessageBlock> _s21_G00_51Stream =
        (_s21_G00_50Stream.map(b -> b.getBlock(0)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    final Stream<IMessageBlock> s21_G00_53Stream =
        (_s21_G00_51Stream.map(b -> b.getBlock(0)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_53 = s21_G00_53Stream.collect(Collectors.toList());
    return s21_G00_53;
  }

  /**
   * Returns slot 6 of each S21_G00_50 block. getMessageBlockS21_G00_81 repeats this same path and
   * then goes one level further.
   */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_78(Iterable<IMessageBlock> ctxt) {
    final Stream<IMessageBlock> ctxtStream =
        (ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false));
    final Stream<IMessageBlock> _s21_G00_50Stream =
        (ctxtStream.map(b -> b.getBlock(3)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    final Stream<IMessageBlock> s21_G00_78Stream =
        (_s21_G00_50Stream.map(b -> b.getBlock(6)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_78 = s21_G00_78Stream.collect(Collectors.toList());
    return s21_G00_78;
  }

  /**
   * Returns slot 4 of the root. It is gathered both before the semantic rules and, when semantic
   * validation is off, for unloading.
   */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_86(Iterable<IMessageBlock> ctxt) {
    final Stream<IMessageBlock> ctxtStream =
        (ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false));
    final Stream<IMessageBlock> s21_G00_86Stream =
        (ctxtStream.map(b -> b.getBlock(4)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_86 = s21_G00_86Stream.collect(Collectors.toList());
    return s21_G00_86;
  }

  /**
   * Returns slot 0 of the root. It is gathered only on the two unloading paths, after the early
   * erasure.
   */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_31(Iterable<IMessageBlock> ctxt) {
    final Stream<IMessageBlock> ctxtStream =
        (ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false));
    final Stream<IMessageBlock> s21_G00_31Stream =
        (ctxtStream.map(b -> b.getBlock(0)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_31 = s21_G00_31Stream.collect(Collectors.toList());
    return s21_G00_31;
  }

  /**
   * Returns the slot-0 children of each S21_G00_40 block. It is built only for the late erasure,
   * which clears fields 3 and 20 in each of them.
   */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_41(Iterable<IMessageBlock> ctxt) {
    final Stream<IMessageBlock> ctxtStream =
        (ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false));
    final Stream<IMessageBlock> _s21_G00_40Stream =
        (ctxtStream.map(b -> b.getBlock(2)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    final Stream<IMessageBlock> s21_G00_41Stream =
        (_s21_G00_40Stream.map(b -> b.getBlock(0)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_41 = s21_G00_41Stream.collect(Collectors.toList());
    return s21_G00_41;
  }

  /**
   * Returns the slot-3 children of each S21_G00_40 block, via slot 2 and then slot 3. It is built
   * only on the semantic unloading path.
   */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_62(Iterable<IMessageBlock> ctxt) {
    final Stream<IMessageBlock> ctxtStream =
        (ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false));
    final Stream<IMessageBlock> _s21_G00_40Stream =
        (ctxtStream.map(b -> b.getBlock(2)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    final Stream<IMessageBlock> s21_G00_62Stream =
        (_s21_G00_40Stream.map(b -> b.getBlock(3)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_62 = s21_G00_62Stream.collect(Collectors.toList());
    return s21_G00_62;
  }

  /**
   * Returns the slot-6 children of each S21_G00_40 block. It is built only on the semantic
   * unloading path, after the rules have run.
   */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_70(Iterable<IMessageBlock> ctxt) {
    final Stream<IMessageBlock> ctxtStream =
        (ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false));
    final Stream<IMessageBlock> _s21_G00_40Stream =
        (ctxtStream.map(b -> b.getBlock(2)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    final Stream<IMessageBlock> s21_G00_70Stream =
        (_s21_G00_40Stream.map(b -> b.getBlock(6)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_70 = s21_G00_70Stream.collect(Collectors.toList());
    return s21_G00_70;
  }

  /**
   * Returns the slot-7 children of each S21_G00_40 block. The late erasure clears field 0 in each
   * of them.
   */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_71(Iterable<IMessageBlock> ctxt) {
    final Stream<IMessageBlock> ctxtStream =
        (ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false));
    final Stream<IMessageBlock> _s21_G00_40Stream =
        (ctxtStream.map(b -> b.getBlock(2)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    final Stream<IMessageBlock> s21_G00_71Stream =
        (_s21_G00_40Stream.map(b -> b.getBlock(7)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_71 = s21_G00_71Stream.collect(Collectors.toList());
    return s21_G00_71;
  }

  /**
   * Three levels deep: slot 3, slot 6, then slot 1. These are the slot-1 children of the blocks
   * that getMessageBlockS21_G00_78 returns.
   */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_81(Iterable<IMessageBlock> ctxt) {
    final Stream<IMessageBlock> ctxtStream =
        (ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false));
    final Stream<IMessageBlock> _s21_G00_50Stream =
        (ctxtStream.map(b -> b.getBlock(3)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    final Stream<IMessageBlock> _s21_G00_78Stream =
        (_s21_G00_50Stream.map(b -> b.getBlock(6)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    final Stream<IMessageBlock> s21_G00_81Stream =
        (_s21_G00_78Stream.map(b -> b.getBlock(1)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_81 = s21_G00_81Stream.collect(Collectors.toList());
    return s21_G00_81;
  }

  /**
   * Returns slot 5 of the root. Both unloading paths clear field 0 in each of these blocks.
   */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_98(Iterable<IMessageBlock> ctxt) {
    final Stream<IMessageBlock> ctxtStream =
        (ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false));
    final Stream<IMessageBlock> s21_G00_98Stream =
        (ctxtStream.map(b -> b.getBlock(5)))
            .flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_98 = s21_G00_98Stream.collect(Collectors.toList());
    return s21_G00_98;
  }

  /**
   * The DSN_Mensuelle path walks the groups in this order: 52, 53, 30, 78, 34, 40, 86, 50, 51, so
   * anomalies reach the report logger in that order. Every key read here must have been put by
   * runRules beforehand. A TreeProcessingException from any rule stops this method, and the groups
   * after it are never checked.
   */
  private void executeRulesForDeclDSN_Mensuelle(final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    // The S21_G00_52 rules run before those of the root block. A report overflow raised here
    // therefore leaves every S21_G00_30 check unrun.
    final Iterator<IMessageBlock> iterator52 = msgBlockList.get("S21_G00_52").iterator();

    while (iterator52.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator52.next();
      this.execRule(this.ruleS21_G00_52_001_CCH_23, "S21.G00.52.001/CCH-23", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_52_001_CCH_32, "S21.G00.52.001/CCH-32", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_52_001_CCH_33, "S21.G00.52.001/CCH-33", blockRuleCtxt,
          theReportLogger);
    }

    // Four rules per S21_G00_53 block. A declaration with, say, three such blocks gives twelve
    // execRule calls before the root checks begin.
    final Iterator<IMessageBlock> iterator53 = msgBlockList.get("S21_G00_53").iterator();
    while (iterator53.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator53.next();
      this.execRule(this.ruleS21_G00_53_002_CCH_11, "S21.G00.53.002/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_53_002_CCH_12, "S21.G00.53.002/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_53_003_CCH_12, "S21.G00.53.003/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_53_003_SIG_13, "S21.G00.53.003/SIG-13", blockRuleCtxt,
          theReportLogger);
    }

    // The root block carries most of the checks. These include the ones named for groups 40, 50,
    // 52, 53, 70, 78, 83 and 86 that take the root as context. ctxt holds one block, so this loop
    // body runs once.
    final Iterator<IMessageBlock> iterator30 = msgBlockList.get("S21_G00_30").iterator();
    while (iterator30.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator30.next();
      this.execRule(this.ruleS21_G00_30_001_CCH_11, "S21.G00.30.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_001_CCH_13, "S21.G00.30.001/CCH-13", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_001_CCH_16, "S21.G00.30.001/CCH-16", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_002_CSL_11, "S21.G00.30.002/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_003_CSL_11, "S21.G00.30.003/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_004_CSL_11, "S21.G00.30.004/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CCH_11, "S21.G00.30.006/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CCH_12, "S21.G00.30.006/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CSL_11, "S21.G00.30.006/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_007_CCH_11, "S21.G00.30.007/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_007_CSL_11, "S21.G00.30.007/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_008_CSL_11, "S21.G00.30.008/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CCH_12, "S21.G00.30.009/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CRE_11, "S21.G00.30.009/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CSL_11, "S21.G00.30.009/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_010_CCH_11, "S21.G00.30.010/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_010_CSL_11, "S21.G00.30.010/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_011_CRE_11, "S21.G00.30.011/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_012_CSL_11, "S21.G00.30.012/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_014_CCH_11, "S21.G00.30.014/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_015_CRE_11, "S21.G00.30.015/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_016_CSL_11, "S21.G00.30.016/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_017_CSL_11, "S21.G00.30.017/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_018_CSL_11, "S21.G00.30.018/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CCH_12, "S21.G00.30.020/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CSL_11, "S21.G00.30.020/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CSL_12, "S21.G00.30.020/CSL-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_025_CCH_11, "S21.G00.30.025/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_029_CCH_11, "S21.G00.30.029/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_300_CCH_11, "S21.G00.30.300/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_301_CCH_11, "S21.G00.30.301/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_302_CCH_11, "S21.G00.30.302/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_303_CCH_11, "S21.G00.30.303/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_304_CCH_11, "S21.G00.30.304/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_305_CCH_11, "S21.G00.30.305/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_306_CCH_11, "S21.G00.30.306/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_307_CCH_11, "S21.G00.30.307/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_308_CCH_11, "S21.G00.30.308/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_309_CCH_11, "S21.G00.30.309/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_310_CCH_11, "S21.G00.30.310/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_311_CCH_11, "S21.G00.30.311/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_312_CCH_11, "S21.G00.30.312/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_313_CCH_11, "S21.G00.30.313/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_400_CCH_11, "S21.G00.30.400/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_405_CCH_11, "S21.G00.30.405/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_40_078_CCH_11, "S21.G00.40.078/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_50_003_CCH_11, "S21.G00.50.003/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_50_003_CCH_12, "S21.G00.50.003/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_52_001_CCH_20, "S21.G00.52.001/CCH-20", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_53_003_CCH_16, "S21.G00.53.003/CCH-16", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_53_003_SIG_11, "S21.G00.53.003/SIG-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_70_016_CCH_11, "S21.G00.70.016/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_001_CCH_11, "S21.G00.78.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_001_CCH_24, "S21.G00.78.001/CCH-24", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_001_CCH_26, "S21.G00.78.001/CCH-26", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_001_SIG_18, "S21.G00.78.001/SIG-18", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_83_001_CCH_11, "S21.G00.83.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_86_001_CCH_13, "S21.G00.86.001/CCH-13", blockRuleCtxt,
          theReportLogger);
    }

    // The loop runs once per S21_G00_78 block. With none present, both 78.005 rules never run and
    // report nothing.
    final Iterator<IMessageBlock> iterator78 = msgBlockList.get("S21_G00_78").iterator();
    while (iterator78.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator78.next();
      this.execRule(this.ruleS21_G00_78_005_CCH_11, "S21.G00.78.005/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_005_CCH_12, "S21.G00.78.005/CCH-12", blockRuleCtxt,
          theReportLogger);
    }

    final Iterator<IMessageBlock> iterator34 = msgBlockList.get("S21_G00_34").iterator();
    while (iterator34.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator34.next();
      this.execRule(this.ruleS21_G00_34_001_CCH_11, "S21.G00.34.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_34_002_CCH_11, "S21.G00.34.002/CCH-11", blockRuleCtxt,
          theReportLogger);
    }

    final Iterator<IMessageBlock> iterator40 = msgBlockList.get("S21_G00_40").iterator();
    while (iterator40.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator40.next();
      this.execRule(this.ruleS21_G00_40_001_CCH_15, "S21.G00.40.001/CCH-15", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_40_009_CCH_12, "S21.G00.40.009/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_40_009_CCH_13, "S21.G00.40.009/CCH-13", blockRuleCtxt,
          theReportLogger);
    }

    final Iterator<IMessageBlock> iterator86 = msgBlockList.get("S21_G00_86").iterator();
    while (iterator86.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator86.next();
      this.execRule(this.ruleS21_G00_86_005_CCH_11, "S21.G00.86.005/CCH-11", blockRuleCtxt,
          theReportLogger);
    }

    // The S21_G00_50 list feeds a rule named 78.001/SIG-23. The inhibition lookup uses the id
    // string passed here, so "S21.G00.78.001/SIG-23" is the key that disables it.
    final Iterator<IMessageBlock> iterator50 = msgBlockList.get("S21_G00_50").iterator();
    while (iterator50.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator50.next();
      this.execRule(this.ruleS21_G00_78_001_SIG_23, "S21.G00.78.001/SIG-23", blockRuleCtxt,
          theReportLogger);
    }

    // The S21_G00_51 rule is the last one of this path, so an overflow anywhere earlier prevents
    // it from running.
    final Iterator<IMessageBlock> iterator51 = msgBlockList.get("S21_G00_51").iterator();
    while (iterator51.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator51.next();
      this.execRule(this.ruleS21_G00_51_014_CCH_11, "S21.G00.51.014/CCH-11", blockRuleCtxt,
          theReportLogger);
    }
  }

  /**
   * The DSN_SIGNAL_REPRISE_TRAVAIL path reads only the S21_G00_30 and S21_G00_40 lists. The other
   * lists that runRules built are not consulted. Its calls are identical, in content and order, to
   * those for DSN_SIGNAL_ARRET_TRAVAIL, so a change to one method does not reach the other.
   */
  private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    // Only group-30 checks run on the root here. None of the rules named for other groups is
    // applied to it in this path.
    final Iterator<IMessageBlock> iterator30 = msgBlockList.get("S21_G00_30").iterator();
    while (iterator30.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator30.next();
      this.execRule(this.ruleS21_G00_30_001_CCH_11, "S21.G00.30.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_001_CCH_13, "S21.G00.30.001/CCH-13", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_001_CCH_16, "S21.G00.30.001/CCH-16", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_002_CSL_11, "S21.G00.30.002/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_003_CSL_11, "S21.G00.30.003/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_004_CSL_11, "S21.G00.30.004/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CCH_11, "S21.G00.30.006/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CCH_12, "S21.G00.30.006/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CSL_11, "S21.G00.30.006/CSL-11", blockRuleCtxt,
          theReportLogger);
      // 020 follows 006 directly in this path. The checks 007 through 018, 025 and 029 are not run
      // here.
      this.execRule(this.ruleS21_G00_30_020_CCH_12, "S21.G00.30.020/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CSL_11, "S21.G00.30.020/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CSL_12, "S21.G00.30.020/CSL-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_300_CCH_11, "S21.G00.30.300/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_301_CCH_11, "S21.G00.30.301/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_302_CCH_11, "S21.G00.30.302/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_303_CCH_11, "S21.G00.30.303/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_304_CCH_11, "S21.G00.30.304/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_305_CCH_11, "S21.G00.30.305/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_306_CCH_11, "S21.G00.30.306/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_307_CCH_11, "S21.G00.30.307/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_308_CCH_11, "S21.G00.30.308/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_309_CCH_11, "S21.G00.30.309/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_310_CCH_11, "S21.G00.30.310/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_311_CCH_11, "S21.G00.30.311/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_312_CCH_11, "S21.G00.30.312/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_313_CCH_11, "S21.G00.30.313/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_400_CCH_11, "S21.G00.30.400/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_405_CCH_11, "S21.G00.30.405/CCH-11", blockRuleCtxt,
          theReportLogger);
    }

    // Only CCH-15 and CCH-12 run on each S21_G00_40 block; 40.009/CCH-13 is left out.
    final Iterator<IMessageBlock> iterator40 = msgBlockList.get("S21_G00_40").iterator();
    while (iterator40.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator40.next();
      this.execRule(this.ruleS21_G00_40_001_CCH_15, "S21.G00.40.001/CCH-15", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_40_009_CCH_12, "S21.G00.40.009/CCH-12", blockRuleCtxt,
          theReportLogger);
    }
  }

  /**
   * The DSN_SIGNAL_ARRET_TRAVAIL path runs the same calls in the same order as the
   * DSN_SIGNAL_REPRISE_TRAVAIL path: the group-30 subset on the root, then two checks per
   * S21_G00_40 block.
   */
  private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    final Iterator<IMessageBlock> iterator30 = msgBlockList.get("S21_G00_30").iterator();
    while (iterator30.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator30.next();
      this.execRule(this.ruleS21_G00_30_001_CCH_11, "S21.G00.30.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_001_CCH_13, "S21.G00.30.001/CCH-13", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_001_CCH_16, "S21.G00.30.001/CCH-16", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_002_CSL_11, "S21.G00.30.002/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_003_CSL_11, "S21.G00.30.003/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_004_CSL_11, "S21.G00.30.004/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CCH_11, "S21.G00.30.006/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CCH_12, "S21.G00.30.006/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CSL_11, "S21.G00.30.006/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CCH_12, "S21.G00.30.020/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CSL_11, "S21.G00.30.020/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CSL_12, "S21.G00.30.020/CSL-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_300_CCH_11, "S21.G00.30.300/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_301_CCH_11, "S21.G00.30.301/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_302_CCH_11, "S21.G00.30.302/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_303_CCH_11, "S21.G00.30.303/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_304_CCH_11, "S21.G00.30.304/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_305_CCH_11, "S21.G00.30.305/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_306_CCH_11, "S21.G00.30.306/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_307_CCH_11, "S21.G00.30.307/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_308_CCH_11, "S21.G00.30.308/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_309_CCH_11, "S21.G00.30.309/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_310_CCH_11, "S21.G00.30.310/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_311_CCH_11, "S21.G00.30.311/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_312_CCH_11, "S21.G00.30.312/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_313_CCH_11, "S21.G00.30.313/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_400_CCH_11, "S21.G00.30.400/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_405_CCH_11, "S21.G00.30.405/CCH-11", blockRuleCtxt,
          theReportLogger);
    }

    final Iterator<IMessageBlock> iterator40 = msgBlockList.get("S21_G00_40").iterator();
    while (iterator40.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator40.next();
      this.execRule(this.ruleS21_G00_40_001_CCH_15, "S21.G00.40.001/CCH-15", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_40_009_CCH_12, "S21.G00.40.009/CCH-12", blockRuleCtxt,
          theReportLogger);
    }
  }

  /**
   * The DSN_SIGNAL_FIN_CONTRAT_UNIQUE path walks the lists in this order: 52, 53, 30, 40, 86. It
   * has no loop over the 34, 50, 51 or 78 lists, so 34.*, 78.005.*, 78.001/SIG-23 and 51.014 never
   * run for this type.
   */
  private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    // These are the same three S21_G00_52 checks as in DSN_Mensuelle, in the same order.
    final Iterator<IMessageBlock> iterator52 = msgBlockList.get("S21_G00_52").iterator();
    while (iterator52.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator52.next();
      this.execRule(this.ruleS21_G00_52_001_CCH_23, "S21.G00.52.001/CCH-23", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_52_001_CCH_32, "S21.G00.52.001/CCH-32", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_52_001_CCH_33, "S21.G00.52.001/CCH-33", blockRuleCtxt,
          theReportLogger);
    }

    // These are the same four S21_G00_53 checks as in DSN_Mensuelle. 53.003/CCH-16 is not used
    // anywhere in this method.
    final Iterator<IMessageBlock> iterator53 = msgBlockList.get("S21_G00_53").iterator();
    while (iterator53.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator53.next();
      this.execRule(this.ruleS21_G00_53_002_CCH_11, "S21.G00.53.002/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_53_002_CCH_12, "S21.G00.53.002/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_53_003_CCH_12, "S21.G00.53.003/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_53_003_SIG_13, "S21.G00.53.003/SIG-13", blockRuleCtxt,
          theReportLogger);
    }

    final Iterator<IMessageBlock> iterator30 = msgBlockList.get("S21_G00_30").iterator();
    while (iterator30.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator30.next();
      this.execRule(this.ruleS21_G00_30_001_CCH_11, "S21.G00.30.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_001_CCH_13, "S21.G00.30.001/CCH-13", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_001_CCH_16, "S21.G00.30.001/CCH-16", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_002_CSL_11, "S21.G00.30.002/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_003_CSL_11, "S21.G00.30.003/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_004_CSL_11, "S21.G00.30.004/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CCH_11, "S21.G00.30.006/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CCH_12, "S21.G00.30.006/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CSL_11, "S21.G00.30.006/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_007_CCH_11, "S21.G00.30.007/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_007_CSL_11, "S21.G00.30.007/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_008_CSL_11, "S21.G00.30.008/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CCH_12, "S21.G00.30.009/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CRE_11, "S21.G00.30.009/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CSL_11, "S21.G00.30.009/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_010_CCH_11, "S21.G00.30.010/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_010_CSL_11, "S21.G00.30.010/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_011_CRE_11, "S21.G00.30.011/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_012_CSL_11, "S21.G00.30.012/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_014_CCH_11, "S21.G00.30.014/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_015_CRE_11, "S21.G00.30.015/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_016_CSL_11, "S21.G00.30.016/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_017_CSL_11, "S21.G00.30.017/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_018_CSL_11, "S21.G00.30.018/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CCH_12, "S21.G00.30.020/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CSL_11, "S21.G00.30.020/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CSL_12, "S21.G00.30.020/CSL-12", blockRuleCtxt,
          theReportLogger);
      // 029 runs here, but 025 does not. It sits between the 020 checks and 300.
      this.execRule(this.ruleS21_G00_30_029_CCH_11, "S21.G00.30.029/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_300_CCH_11, "S21.G00.30.300/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_301_CCH_11, "S21.G00.30.301/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_302_CCH_11, "S21.G00.30.302/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_303_CCH_11, "S21.G00.30.303/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_304_CCH_11, "S21.G00.30.304/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_305_CCH_11, "S21.G00.30.305/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_306_CCH_11, "S21.G00.30.306/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_307_CCH_11, "S21.G00.30.307/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_308_CCH_11, "S21.G00.30.308/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_309_CCH_11, "S21.G00.30.309/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_310_CCH_11, "S21.G00.30.310/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_311_CCH_11, "S21.G00.30.311/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_312_CCH_11, "S21.G00.30.312/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_313_CCH_11, "S21.G00.30.313/CCH-11", blockRuleCtxt,
          theReportLogger);
      // After 313 the list goes straight to the other-group checks. This path skips 400 and 405,
      // as well as 40.078, 53.003/CCH-16, 78.001/CCH-11, 78.001/CCH-24 and 83.001.
      this.execRule(this.ruleS21_G00_50_003_CCH_11, "S21.G00.50.003/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_50_003_CCH_12, "S21.G00.50.003/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_52_001_CCH_20, "S21.G00.52.001/CCH-20", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_53_003_SIG_11, "S21.G00.53.003/SIG-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_70_016_CCH_11, "S21.G00.70.016/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_001_CCH_26, "S21.G00.78.001/CCH-26", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_001_SIG_18, "S21.G00.78.001/SIG-18", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_86_001_CCH_13, "S21.G00.86.001/CCH-13", blockRuleCtxt,
          theReportLogger);
    }

    // All three S21_G00_40 checks run here, including CCH-13.
    final Iterator<IMessageBlock> iterator40 = msgBlockList.get("S21_G00_40").iterator();
    while (iterator40.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator40.next();
      this.execRule(this.ruleS21_G00_40_001_CCH_15, "S21.G00.40.001/CCH-15", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_40_009_CCH_12, "S21.G00.40.009/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_40_009_CCH_13, "S21.G00.40.009/CCH-13", blockRuleCtxt,
          theReportLogger);
    }

    // Runs once per S21_G00_86 block, after every S21_G00_40 check.
    final Iterator<IMessageBlock> iterator86 = msgBlockList.get("S21_G00_86").iterator();
    while (iterator86.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator86.next();
      this.execRule(this.ruleS21_G00_86_005_CCH_11, "S21.G00.86.005/CCH-11", blockRuleCtxt,
          theReportLogger);
    }
  }

  /**
   * The DSN_SIGNAL_AMORCAGE path runs every group-30 check, 025, 029, 400 and 405 included, plus
   * 86.001/CCH-13 on the root. It then runs two checks per S21_G00_40 block and 86.005 per
   * S21_G00_86 block.
   */
  private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    final Iterator<IMessageBlock> iterator30 = msgBlockList.get("S21_G00_30").iterator();
    while (iterator30.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator30.next();
      this.execRule(this.ruleS21_G00_30_001_CCH_11, "S21.G00.30.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_001_CCH_13, "S21.G00.30.001/CCH-13", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_001_CCH_16, "S21.G00.30.001/CCH-16", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_002_CSL_11, "S21.G00.30.002/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_003_CSL_11, "S21.G00.30.003/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_004_CSL_11, "S21.G00.30.004/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CCH_11, "S21.G00.30.006/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CCH_12, "S21.G00.30.006/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CSL_11, "S21.G00.30.006/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_007_CCH_11, "S21.G00.30.007/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_007_CSL_11, "S21.G00.30.007/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_008_CSL_11, "S21.G00.30.008/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CCH_12, "S21.G00.30.009/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CRE_11, "S21.G00.30.009/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CSL_11, "S21.G00.30.009/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_010_CCH_11, "S21.G00.30.010/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_010_CSL_11, "S21.G00.30.010/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_011_CRE_11, "S21.G00.30.011/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_012_CSL_11, "S21.G00.30.012/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_014_CCH_11, "S21.G00.30.014/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_015_CRE_11, "S21.G00.30.015/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_016_CSL_11, "S21.G00.30.016/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_017_CSL_11, "S21.G00.30.017/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_018_CSL_11, "S21.G00.30.018/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CCH_12, "S21.G00.30.020/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CSL_11, "S21.G00.30.020/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CSL_12, "S21.G00.30.020/CSL-12", blockRuleCtxt,
          theReportLogger);
      // 025 and 029 both run in this path, one after the other, before 300.
      this.execRule(this.ruleS21_G00_30_025_CCH_11, "S21.G00.30.025/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_029_CCH_11, "S21.G00.30.029/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_300_CCH_11, "S21.G00.30.300/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_301_CCH_11, "S21.G00.30.301/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_302_CCH_11, "S21.G00.30.302/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_303_CCH_11, "S21.G00.30.303/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_304_CCH_11, "S21.G00.30.304/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_305_CCH_11, "S21.G00.30.305/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_306_CCH_11, "S21.G00.30.306/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_307_CCH_11, "S21.G00.30.307/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_308_CCH_11, "S21.G00.30.308/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_309_CCH_11, "S21.G00.30.309/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_310_CCH_11, "S21.G00.30.310/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_311_CCH_11, "S21.G00.30.311/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_312_CCH_11, "S21.G00.30.312/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_313_CCH_11, "S21.G00.30.313/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_400_CCH_11, "S21.G00.30.400/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_405_CCH_11, "S21.G00.30.405/CCH-11", blockRuleCtxt,
          theReportLogger);
      // This is the only check named for another group that this path applies to the root block.
      this.execRule(this.ruleS21_G00_86_001_CCH_13, "S21.G00.86.001/CCH-13", blockRuleCtxt,
          theReportLogger);
    }

    // Only CCH-15 and CCH-12 run per S21_G00_40 block; CCH-13 is left out.
    final Iterator<IMessageBlock> iterator40 = msgBlockList.get("S21_G00_40").iterator();
    while (iterator40.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator40.next();
      this.execRule(this.ruleS21_G00_40_001_CCH_15, "S21.G00.40.001/CCH-15", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_40_009_CCH_12, "S21.G00.40.009/CCH-12", blockRuleCtxt,
          theReportLogger);
    }

    // Runs once per S21_G00_86 block, as in DSN_Mensuelle.
    final Iterator<IMessageBlock> iterator86 = msgBlockList.get("S21_G00_86").iterator();
    while (iterator86.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator86.next();
      this.execRule(this.ruleS21_G00_86_005_CCH_11, "S21.G00.86.005/CCH-11", blockRuleCtxt,
          theReportLogger);
    }
  }

  /**
   * The DSN_SUBSTITUTION path walks the lists in this order: 30, 34, 40, 51. It runs no
   * S21_G00_52, S21_G00_53, S21_G00_78, S21_G00_86 or S21_G00_50 loop.
   */
  private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    final Iterator<IMessageBlock> iterator30 = msgBlockList.get("S21_G00_30").iterator();
    while (iterator30.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator30.next();
      this.execRule(this.ruleS21_G00_30_001_CCH_11, "S21.G00.30.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_001_CCH_13, "S21.G00.30.001/CCH-13", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_001_CCH_16, "S21.G00.30.001/CCH-16", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_002_CSL_11, "S21.G00.30.002/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_003_CSL_11, "S21.G00.30.003/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_004_CSL_11, "S21.G00.30.004/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CCH_11, "S21.G00.30.006/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CCH_12, "S21.G00.30.006/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CSL_11, "S21.G00.30.006/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_007_CCH_11, "S21.G00.30.007/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_007_CSL_11, "S21.G00.30.007/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_008_CSL_11, "S21.G00.30.008/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CCH_12, "S21.G00.30.009/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CRE_11, "S21.G00.30.009/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CSL_11, "S21.G00.30.009/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_010_CCH_11, "S21.G00.30.010/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_010_CSL_11, "S21.G00.30.010/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_011_CRE_11, "S21.G00.30.011/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_012_CSL_11, "S21.G00.30.012/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_014_CCH_11, "S21.G00.30.014/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_015_CRE_11, "S21.G00.30.015/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_016_CSL_11, "S21.G00.30.016/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_017_CSL_11, "S21.G00.30.017/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_018_CSL_11, "S21.G00.30.018/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CCH_12, "S21.G00.30.020/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CSL_11, "S21.G00.30.020/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CSL_12, "S21.G00.30.020/CSL-12", blockRuleCtxt,
          theReportLogger);
      // 029 runs here, but 025 does not, as in DSN_SIGNAL_FIN_CONTRAT_UNIQUE.
      this.execRule(this.ruleS21_G00_30_029_CCH_11, "S21.G00.30.029/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_300_CCH_11, "S21.G00.30.300/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_301_CCH_11, "S21.G00.30.301/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_302_CCH_11, "S21.G00.30.302/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_303_CCH_11, "S21.G00.30.303/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_304_CCH_11, "S21.G00.30.304/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_305_CCH_11, "S21.G00.30.305/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_306_CCH_11, "S21.G00.30.306/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_307_CCH_11, "S21.G00.30.307/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_308_CCH_11, "S21.G00.30.308/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_309_CCH_11, "S21.G00.30.309/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_310_CCH_11, "S21.G00.30.310/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_311_CCH_11, "S21.G00.30.311/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_312_CCH_11, "S21.G00.30.312/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_313_CCH_11, "S21.G00.30.313/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_400_CCH_11, "S21.G00.30.400/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_405_CCH_11, "S21.G00.30.405/CCH-11", blockRuleCtxt,
          theReportLogger);
      // The other-group checks on the root in this path are 40.078, both 50.003 rules, four 78.001
      // rules and 83.001. None named for groups 52, 53, 70 or 86 is included.
      this.execRule(this.ruleS21_G00_40_078_CCH_11, "S21.G00.40.078/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_50_003_CCH_11, "S21.G00.50.003/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_50_003_CCH_12, "S21.G00.50.003/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_001_CCH_11, "S21.G00.78.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_001_CCH_24, "S21.G00.78.001/CCH-24", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_001_CCH_26, "S21.G00.78.001/CCH-26", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_001_SIG_18, "S21.G00.78.001/SIG-18", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_83_001_CCH_11, "S21.G00.83.001/CCH-11", blockRuleCtxt,
          theReportLogger);
    }

    // Both S21_G00_34 rules run once per block, directly after the root checks.
    final Iterator<IMessageBlock> iterator34 = msgBlockList.get("S21_G00_34").iterator();
    while (iterator34.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator34.next();
      this.execRule(this.ruleS21_G00_34_001_CCH_11, "S21.G00.34.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_34_002_CCH_11, "S21.G00.34.002/CCH-11", blockRuleCtxt,
          theReportLogger);
    }

    // All three S21_G00_40 checks run, as in DSN_Mensuelle.
    final Iterator<IMessageBlock> iterator40 = msgBlockList.get("S21_G00_40").iterator();
    while (iterator40.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator40.next();
      this.execRule(this.ruleS21_G00_40_001_CCH_15, "S21.G00.40.001/CCH-15", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_40_009_CCH_12, "S21.G00.40.009/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_40_009_CCH_13, "S21.G00.40.009/CCH-13", blockRuleCtxt,
          theReportLogger);
    }

    // The last loop of this path runs once per S21_G00_51 block.
    final Iterator<IMessageBlock> iterator51 = msgBlockList.get("S21_G00_51").iterator();
    while (iterator51.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator51.next();
      this.execRule(this.ruleS21_G00_51_014_CCH_11, "S21.G00.51.014/CCH-11", blockRuleCtxt,
          theReportLogger);
    }
  }

  /**
   * The DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE path checks the root with every group-30 rule,
   * including 025, 029, 400 and 405, plus three 78.001 rules. It then checks each S21_G00_40 block
   * twice.
   */
  private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(
      final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    final Iterator<IMessageBlock> iterator30 = msgBlockList.get("S21_G00_30").iterator();
    while (iterator30.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator30.next();
      this.execRule(this.ruleS21_G00_30_001_CCH_11, "S21.G00.30.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_001_CCH_13, "S21.G00.30.001/CCH-13", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_001_CCH_16, "S21.G00.30.001/CCH-16", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_002_CSL_11, "S21.G00.30.002/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_003_CSL_11, "S21.G00.30.003/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_004_CSL_11, "S21.G00.30.004/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CCH_11, "S21.G00.30.006/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CCH_12, "S21.G00.30.006/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CSL_11, "S21.G00.30.006/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_007_CCH_11, "S21.G00.30.007/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_007_CSL_11, "S21.G00.30.007/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_008_CSL_11, "S21.G00.30.008/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CCH_12, "S21.G00.30.009/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CRE_11, "S21.G00.30.009/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CSL_11, "S21.G00.30.009/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_010_CCH_11, "S21.G00.30.010/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_010_CSL_11, "S21.G00.30.010/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_011_CRE_11, "S21.G00.30.011/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_012_CSL_11, "S21.G00.30.012/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_014_CCH_11, "S21.G00.30.014/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_015_CRE_11, "S21.G00.30.015/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_016_CSL_11, "S21.G00.30.016/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_017_CSL_11, "S21.G00.30.017/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_018_CSL_11, "S21.G00.30.018/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CCH_12, "S21.G00.30.020/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CSL_11, "S21.G00.30.020/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CSL_12, "S21.G00.30.020/CSL-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_025_CCH_11, "S21.G00.30.025/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_029_CCH_11, "S21.G00.30.029/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_300_CCH_11, "S21.G00.30.300/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_301_CCH_11, "S21.G00.30.301/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_302_CCH_11, "S21.G00.30.302/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_303_CCH_11, "S21.G00.30.303/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_304_CCH_11, "S21.G00.30.304/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_305_CCH_11, "S21.G00.30.305/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_306_CCH_11, "S21.G00.30.306/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_307_CCH_11, "S21.G00.30.307/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_308_CCH_11, "S21.G00.30.308/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_309_CCH_11, "S21.G00.30.309/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_310_CCH_11, "S21.G00.30.310/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_311_CCH_11, "S21.G00.30.311/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_312_CCH_11, "S21.G00.30.312/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_313_CCH_11, "S21.G00.30.313/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_400_CCH_11, "S21.G00.30.400/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_405_CCH_11, "S21.G00.30.405/CCH-11", blockRuleCtxt,
          theReportLogger);
      // Only CCH-11, CCH-24 and CCH-26 of 78.001 run here. SIG-18 and SIG-23 are not part of this
      // path.
      this.execRule(this.ruleS21_G00_78_001_CCH_11, "S21.G00.78.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_001_CCH_24, "S21.G00.78.001/CCH-24", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_001_CCH_26, "S21.G00.78.001/CCH-26", blockRuleCtxt,
          theReportLogger);
    }

    // Only CCH-15 and CCH-12 run on each S21_G00_40 block.
    final Iterator<IMessageBlock> iterator40 = msgBlockList.get("S21_G00_40").iterator();
    while (iterator40.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator40.next();
      this.execRule(this.ruleS21_G00_40_001_CCH_15, "S21.G00.40.001/CCH-15", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_40_009_CCH_12, "S21.G00.40.009/CCH-12", blockRuleCtxt,
          theReportLogger);
    }
  }

  /**
   * The body is empty, so semantic validation reports nothing for DSN_NEANT. runRules still
   * performs its late erasure afterwards when unloading is on.
   */
  private void executeRulesForDeclDSN_NEANT(final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    
  }

  /**
   * The no-type path runs every rule field of the class. Its calls, and their order, are the same
   * as in executeRulesForDeclDSN_Mensuelle. A rule added to one of these two methods has to be
   * added to the other for them to stay alike.
   */
  private void executeAllRules(final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    final Iterator<IMessageBlock> iterator52 = msgBlockList.get("S21_G00_52").iterator();
    while (iterator52.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator52.next();
      this.execRule(this.ruleS21_G00_52_001_CCH_23, "S21.G00.52.001/CCH-23", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_52_001_CCH_32, "S21.G00.52.001/CCH-32", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_52_001_CCH_33, "S21.G00.52.001/CCH-33", blockRuleCtxt,
          theReportLogger);
    }

    final Iterator<IMessageBlock> iterator53 = msgBlockList.get("S21_G00_53").iterator();
    while (iterator53.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator53.next();

      this.execRule(this.ruleS21_G00_53_002_CCH_11, "S21.G00.53.002/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_53_002_CCH_12, "S21.G00.53.002/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_53_003_CCH_12, "S21.G00.53.003/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_53_003_SIG_13, "S21.G00.53.003/SIG-13", blockRuleCtxt,
          theReportLogger);

    }

    // The single root block is checked once, with every group-30 rule and every check that takes
    // the root as context.
    final Iterator<IMessageBlock> iterator30 = msgBlockList.get("S21_G00_30").iterator();
    while (iterator30.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator30.next();
      this.execRule(this.ruleS21_G00_30_001_CCH_11, "S21.G00.30.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_001_CCH_13, "S21.G00.30.001/CCH-13", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_001_CCH_16, "S21.G00.30.001/CCH-16", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_002_CSL_11, "S21.G00.30.002/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_003_CSL_11, "S21.G00.30.003/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_004_CSL_11, "S21.G00.30.004/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CCH_11, "S21.G00.30.006/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CCH_12, "S21.G00.30.006/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_006_CSL_11, "S21.G00.30.006/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_007_CCH_11, "S21.G00.30.007/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_007_CSL_11, "S21.G00.30.007/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_008_CSL_11, "S21.G00.30.008/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CCH_12, "S21.G00.30.009/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CRE_11, "S21.G00.30.009/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_009_CSL_11, "S21.G00.30.009/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_010_CCH_11, "S21.G00.30.010/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_010_CSL_11, "S21.G00.30.010/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_011_CRE_11, "S21.G00.30.011/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_012_CSL_11, "S21.G00.30.012/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_014_CCH_11, "S21.G00.30.014/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_015_CRE_11, "S21.G00.30.015/CRE-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_016_CSL_11, "S21.G00.30.016/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_017_CSL_11, "S21.G00.30.017/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_018_CSL_11, "S21.G00.30.018/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CCH_12, "S21.G00.30.020/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CSL_11, "S21.G00.30.020/CSL-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_020_CSL_12, "S21.G00.30.020/CSL-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_025_CCH_11, "S21.G00.30.025/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_029_CCH_11, "S21.G00.30.029/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_300_CCH_11, "S21.G00.30.300/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_301_CCH_11, "S21.G00.30.301/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_302_CCH_11, "S21.G00.30.302/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_303_CCH_11, "S21.G00.30.303/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_304_CCH_11, "S21.G00.30.304/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_305_CCH_11, "S21.G00.30.305/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_306_CCH_11, "S21.G00.30.306/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_307_CCH_11, "S21.G00.30.307/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_308_CCH_11, "S21.G00.30.308/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_309_CCH_11, "S21.G00.30.309/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_310_CCH_11, "S21.G00.30.310/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_311_CCH_11, "S21.G00.30.311/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_312_CCH_11, "S21.G00.30.312/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_313_CCH_11, "S21.G00.30.313/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_400_CCH_11, "S21.G00.30.400/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_30_405_CCH_11, "S21.G00.30.405/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_40_078_CCH_11, "S21.G00.40.078/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_50_003_CCH_11, "S21.G00.50.003/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_50_003_CCH_12, "S21.G00.50.003/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_52_001_CCH_20, "S21.G00.52.001/CCH-20", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_53_003_CCH_16, "S21.G00.53.003/CCH-16", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_53_003_SIG_11, "S21.G00.53.003/SIG-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_70_016_CCH_11, "S21.G00.70.016/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_001_CCH_11, "S21.G00.78.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_001_CCH_24, "S21.G00.78.001/CCH-24", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_001_CCH_26, "S21.G00.78.001/CCH-26", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_001_SIG_18, "S21.G00.78.001/SIG-18", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_83_001_CCH_11, "S21.G00.83.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_86_001_CCH_13, "S21.G00.86.001/CCH-13", blockRuleCtxt,
          theReportLogger);
    }

    final Iterator<IMessageBlock> iterator78 = msgBlockList.get("S21_G00_78").iterator();
    while (iterator78.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator78.next();
      this.execRule(this.ruleS21_G00_78_005_CCH_11, "S21.G00.78.005/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_78_005_CCH_12, "S21.G00.78.005/CCH-12", blockRuleCtxt,
          theReportLogger);
    }

    final Iterator<IMessageBlock> iterator34 = msgBlockList.get("S21_G00_34").iterator();
    while (iterator34.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator34.next();
      this.execRule(this.ruleS21_G00_34_001_CCH_11, "S21.G00.34.001/CCH-11", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_34_002_CCH_11, "S21.G00.34.002/CCH-11", blockRuleCtxt,
          theReportLogger);
    }

    final Iterator<IMessageBlock> iterator40 = msgBlockList.get("S21_G00_40").iterator();
    while (iterator40.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator40.next();

      this.execRule(this.ruleS21_G00_40_001_CCH_15, "S21.G00.40.001/CCH-15", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_40_009_CCH_12, "S21.G00.40.009/CCH-12", blockRuleCtxt,
          theReportLogger);
      this.execRule(this.ruleS21_G00_40_009_CCH_13, "S21.G00.40.009/CCH-13", blockRuleCtxt,
          theReportLogger);

    }

    final Iterator<IMessageBlock> iterator86 = msgBlockList.get("S21_G00_86").iterator();
    while (iterator86.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator86.next();
      this.execRule(this.ruleS21_G00_86_005_CCH_11, "S21.G00.86.005/CCH-11", blockRuleCtxt,
          theReportLogger);
    }

    // 78.001/SIG-23 runs once per S21_G00_50 block, as in DSN_Mensuelle.
    final Iterator<IMessageBlock> iterator50 = msgBlockList.get("S21_G00_50").iterator();
    while (iterator50.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator50.next();
      this.execRule(this.ruleS21_G00_78_001_SIG_23, "S21.G00.78.001/SIG-23", blockRuleCtxt,
          theReportLogger);
    }

    final Iterator<IMessageBlock> iterator51 = msgBlockList.get("S21_G00_51").iterator();
    while (iterator51.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator51.next();
      this.execRule(this.ruleS21_G00_51_014_CCH_11, "S21.G00.51.014/CCH-11", blockRuleCtxt,
          theReportLogger);
    }
  }


  /**
   * Runs one rule on one block and reports its result. Any Exception thrown by the rule is logged
   * and swallowed, which leaves result null, so nothing is reported and the caller moves on to the
   * next rule. The only exceptions that leave this method are those raised in reportResult, such
   * as its TreeProcessingException, and throwables that are not Exceptions.
   */
  private void checkRule(final IRule rule, final IMessageBlock messageBlock,
      final IReportLogger reportLogger) throws TreeProcessingException {
    // The value stays null when run throws. reportResult treats null as nothing to report.
    IRuleResult result = null;

    // Catching Exception means a rule failing on odd data produces log lines instead of an
    // anomaly, and does not stop the other rules.
    try {
      result = rule.run(messageBlock);
    } catch (Exception e) {
      // The first error line gives the rule's class simple name and the exception's class and
      // message, without a stack trace.
      this.LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - "
          + e.getClass().getName() + ", message = " + e.getMessage());
      // The cause is logged only when it exists and is not the exception itself, which avoids
      // printing the same exception twice.
      if ((e.getCause() != null) && (e.getCause() != e)) {
        this.LOGGER.error(e.getCause().getClass().getName() + ", message = "
            + e.getCause().getMessage());
      }
      // This warning names the rule by getCode() rather than by class, and passes the exception as
      // the last argument so SLF4J logs the full stack trace.
      this.LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : "
          + e.getMessage(), e);
    }

    // Called whether or not the rule threw. A null result simply falls through reportResult.
    this.reportResult(result, reportLogger);

  }

  /**
   * Reports a result only when it is an explicit failure. A null result, or one whose value is
   * true, is dropped without any output.
   */
  private void reportResult(final IRuleResult result, final IReportLogger reportLogger)
      throws TreeProcessingException {
    if (result != null) {
      // The cast assumes every rule returns a Boolean. The cast and the unboxing below sit outside
      // checkRule's try block, so a rule returning anything else makes runRules fail instead of
      // being logged like a rule exception.
      final Boolean resultSuccess = (Boolean) result.getResult();

      // The comparison unboxes, so getResult must not return null here. Only false leads to
      // logResult.
      if (resultSuccess == false) {
        try {
          reportLogger.logResult(result);
        } catch (TooManyAnomaliesException e) {
          // The overflow is wrapped so it can pass through the TreeProcessingException clauses of
          // every caller. It ends the whole runRules call, with all later rules and erasures
          // skipped, which caps the anomalies reported per block.
          throw new TreeProcessingException(e);
        }
      }
    }
  }

  /**
   * The ruleFullId string is the only link between a rule object and its inhibition entry. It must
   * match the properties key exactly, dots and slash included. For example,
   * "S21.G00.30.001/CCH-11" controls ruleS21_G00_30_001_CCH_11 only because the two are written
   * side by side at each call.
   */
  private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt,
      IReportLogger theReportLogger) throws TreeProcessingException {
    // On applique la regle seulement si elle est activee
    if ((this.ruleInhibitionProperties == null)
        || (this.ruleInhibitionProperties.get(ruleFullId) == null)
        || !RuleCriticity.INACTIVE.getLiteral().toLowerCase()
            .equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
      // The rule runs when the properties are null, when they hold no entry for the id, or when
      // the entry differs from RuleCriticity.INACTIVE's literal once both are lower-cased. An
      // entry matching that literal in any letter case skips the rule, while any other value lets
      // it run. toString is applied, so non-String values are compared by their string form.
      this.checkRule(rule, blockRuleCtxt, theReportLogger);
    }
  }

  /**
   * Erases one field index in every block of the list, in list order. An empty list does nothing.
   * The list must not be null, so the group's key has to be in msgBlockList before this is called.
   */
  private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
    final Iterator<IMessageBlock> iterator = blockIt.iterator();
    while (iterator.hasNext()) {

      IMessageBlock blockParent = iterator.next();

      // Each block is changed in place through eraseField, so the erasure is visible through the
      // same block references that the rule loops used.
      blockParent.eraseField(fieldToClean);
    }
  }
}
