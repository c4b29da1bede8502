/*
 * Runs the validation rules for one S89_G00_32 message block and can then erase fields from it and
 * from its child blocks. runRules first runs any syntactic rules the registry returns for the
 * block, then a fixed list of 21 semantic rules chosen by declaration type. Each semantic rule can
 * be switched off by name in the inhibition properties. A rule that throws is logged and skipped,
 * and a failed result goes to the report logger. When unloading is on, chosen fields are erased
 * from the block and from its child blocks at positions 0, 1 and 2, so the block holds less data
 * once validation is done.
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
 * Builds every semantic rule once in the constructor and reuses it for each runRules call. Each
 * rule gets the same model accessor this class receives.
 */
@SuppressWarnings("unused")
public class ExecutorAndCleanerS89_G00_32 implements IExecutorAndCleaner, StructureConstants {

	/** logger */
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS89_G00_32.class);

	/**
	 * Passed to every rule constructor; this class never reads it directly.
	 */
	private final StandardAccessor modelAccessor;

	/**
	 * Supplies the syntactic rules for a block's context. Those rules are run without checking the
	 * inhibition properties.
	 */
	private final IRuleRegistry syntacticRuleRegistry;

	/**
	 * Maps a full rule id such as "S89.G00.32.004/CSL-12" to a value. It may be null, in which
	 * case every semantic rule runs.
	 */
	private final Properties ruleInhibitionProperties;


	/**
	 * One field per semantic rule, named after the rule id that execRule looks up in the
	 * inhibition properties.
	 */
	final RuleS89_G00_32_001_CCH_12 ruleS89_G00_32_001_CCH_12;
	final RuleS89_G00_32_002_CSL_11 ruleS89_G00_32_002_CSL_11;
	final RuleS89_G00_32_003_CCH_11 ruleS89_G00_32_003_CCH_11;
	final RuleS89_G00_32_003_CCH_12 ruleS89_G00_32_003_CCH_12;
	final RuleS89_G00_32_003_CSL_11 ruleS89_G00_32_003_CSL_11;
	final RuleS89_G00_32_004_CSL_12 ruleS89_G00_32_004_CSL_12;
	final RuleS89_G00_32_005_CCH_11 ruleS89_G00_32_005_CCH_11;
	final RuleS89_G00_32_005_CME_11 ruleS89_G00_32_005_CME_11;
	final RuleS89_G00_32_006_CCH_11 ruleS89_G00_32_006_CCH_11;
	final RuleS89_G00_32_007_CSL_11 ruleS89_G00_32_007_CSL_11;
	final RuleS89_G00_32_008_CSL_11 ruleS89_G00_32_008_CSL_11;
	final RuleS89_G00_32_009_CRE_11 ruleS89_G00_32_009_CRE_11;
	final RuleS89_G00_32_010_CSL_11 ruleS89_G00_32_010_CSL_11;
	final RuleS89_G00_32_011_CCH_12 ruleS89_G00_32_011_CCH_12;
	final RuleS89_G00_32_011_CRE_11 ruleS89_G00_32_011_CRE_11;
	final RuleS89_G00_32_012_CCH_11 ruleS89_G00_32_012_CCH_11;
	final RuleS89_G00_32_013_CRE_11 ruleS89_G00_32_013_CRE_11;
	final RuleS89_G00_32_014_CSL_11 ruleS89_G00_32_014_CSL_11;
	final RuleS89_G00_32_018_CCH_11 ruleS89_G00_32_018_CCH_11;
	final RuleS89_G00_32_018_CSL_11 ruleS89_G00_32_018_CSL_11;
	final RuleS89_G00_32_018_SIG_12 ruleS89_G00_32_018_SIG_12;


	public ExecutorAndCleanerS89_G00_32(final StandardAccessor modelAccessor,
									    final IRuleRegistry syntacticRuleRegistry,
									    final Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		// All 21 rules are created eagerly, so a rule whose constructor fails stops this whole
		// object from being built.
		ruleS89_G00_32_001_CCH_12 = new RuleS89_G00_32_001_CCH_12(modelAccessor);
		ruleS89_G00_32_002_CSL_11 = new RuleS89_G00_32_002_CSL_11(modelAccessor);
		ruleS89_G00_32_003_CCH_11 = new RuleS89_G00_32_003_CCH_11(modelAccessor);
		ruleS89_G00_32_003_CCH_12 = new RuleS89_G00_32_003_CCH_12(modelAccessor);
		ruleS89_G00_32_003_CSL_11 = new RuleS89_G00_32_003_CSL_11(modelAccessor);
		ruleS89_G00_32_004_CSL_12 = new RuleS89_G00_32_004_CSL_12(modelAccessor);
		ruleS89_G00_32_005_CCH_11 = new RuleS89_G00_32_005_CCH_11(modelAccessor);
		ruleS89_G00_32_005_CME_11 = new RuleS89_G00_32_005_CME_11(modelAccessor);
		ruleS89_G00_32_006_CCH_11 = new RuleS89_G00_32_006_CCH_11(modelAccessor);
		ruleS89_G00_32_007_CSL_11 = new RuleS89_G00_32_007_CSL_11(modelAccessor);
		ruleS89_G00_32_008_CSL_11 = new RuleS89_G00_32_008_CSL_11(modelAccessor);
		ruleS89_G00_32_009_CRE_11 = new RuleS89_G00_32_009_CRE_11(modelAccessor);
		ruleS89_G00_32_010_CSL_11 = new RuleS89_G00_32_010_CSL_11(modelAccessor);
		ruleS89_G00_32_011_CCH_12 = new RuleS89_G00_32_011_CCH_12(modelAccessor);
		ruleS89_G00_32_011_CRE_11 = new RuleS89_G00_32_011_CRE_11(modelAccessor);
		ruleS89_G00_32_012_CCH_11 = new RuleS89_G00_32_012_CCH_11(modelAccessor);
		ruleS89_G00_32_013_CRE_11 = new RuleS89_G00_32_013_CRE_11(modelAccessor);
		ruleS89_G00_32_014_CSL_11 = new RuleS89_G00_32_014_CSL_11(modelAccessor);
		ruleS89_G00_32_018_CCH_11 = new RuleS89_G00_32_018_CCH_11(modelAccessor);
		ruleS89_G00_32_018_CSL_11 = new RuleS89_G00_32_018_CSL_11(modelAccessor);
		ruleS89_G00_32_018_SIG_12 = new RuleS89_G00_32_018_SIG_12(modelAccessor);
	}


	@Override
	public void runRules(final IMessageBlock block,
						 final DeclarationDescription declaration,
						 final RuleRegistryHelper.NormDeclarationType declType,
						 final IReportLogger theReportLogger,
						 final boolean validateSyntactic,
						 final boolean validateSemantic,
						 final boolean unloadingActivated) throws TreeProcessingException {
		// Keys are block names and values are the blocks under that name. The map starts with only
		// the current block and gains the child lists when unloading is on.
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		// A one-element list, so every loop over the "S89_G00_32" entry runs exactly once, on this
		// block.
		final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S89_G00_32", ctxt);
		// l'ensemble des regles syntaxiques est executé d'abord
		if (validateSyntactic) {


			// The registry picks the syntactic rules from the block's description and the
			// declaration. They go straight to checkRule, so the inhibition properties never apply
			// to them.
			final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(
					block.getStandardBlockDescription(), declaration);
			for (final IRule rule : ruleSet) {
				checkRule(rule, block, theReportLogger);
			}

		}
		// Fields 14 and 15 are erased after the syntactic checks but before the semantic rules.
		// Semantic rules therefore see them already erased, while syntactic rules saw them intact.
		if (unloadingActivated) {
			block.eraseField(14);
			block.eraseField(15);
		}

		if (validateSemantic) {
			// A null declaration type is not an error. It falls to executeAllRules, which runs the
			// full list of 21 rules.
			if (declType != null) {
				switch (declType) {
					// Only the monthly and "NEANT" types run rules. The other six listed types
					// call empty methods, so no semantic rule runs for them, although unloading
					// below still takes place.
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
						// Any declaration type not listed here fails with an
						// IllegalArgumentException that has no message. This happens after the
						// syntactic rules have already reported.
						throw new IllegalArgumentException();
				}
			} else {
				executeAllRules(theReportLogger, msgBlockList);
			}
			// The child lists are collected only after the semantic rules have run, so those rules
			// saw the full child blocks.
			if (unloadingActivated) {
				msgBlockList.put("S89_G00_33", this.getMessageBlockS89_G00_33(ctxt));
				msgBlockList.put("S89_G00_35", this.getMessageBlockS89_G00_35(ctxt));
				msgBlockList.put("S89_G00_43", this.getMessageBlockS89_G00_43(ctxt));
				// Each call erases one field from the single current block. Together with 14 and
				// 15 erased earlier, fields 1 to 15 and 17 end up erased, and field 16 is left in
				// place.
				removeField(msgBlockList.get("S89_G00_32"), 1);
				removeField(msgBlockList.get("S89_G00_32"), 2);
				removeField(msgBlockList.get("S89_G00_32"), 3);
				removeField(msgBlockList.get("S89_G00_32"), 4);
				removeField(msgBlockList.get("S89_G00_32"), 5);
				removeField(msgBlockList.get("S89_G00_32"), 6);
				removeField(msgBlockList.get("S89_G00_32"), 7);
				removeField(msgBlockList.get("S89_G00_32"), 8);
				removeField(msgBlockList.get("S89_G00_32"), 9);
				removeField(msgBlockList.get("S89_G00_32"), 10);
				removeField(msgBlockList.get("S89_G00_32"), 11);
				removeField(msgBlockList.get("S89_G00_32"), 12);
				removeField(msgBlockList.get("S89_G00_32"), 13);
				removeField(msgBlockList.get("S89_G00_32"), 17);
				// For children at positions 0 and 1, field 1 is erased, then later field 0. For
				// position 2, fields 0 and 1 are erased one after the other.
				removeField(msgBlockList.get("S89_G00_33"), 1);
				removeField(msgBlockList.get("S89_G00_35"), 1);
				removeField(msgBlockList.get("S89_G00_43"), 0);
				removeField(msgBlockList.get("S89_G00_43"), 1);
				removeField(msgBlockList.get("S89_G00_33"), 0);
				removeField(msgBlockList.get("S89_G00_35"), 0);
			}
		} else {
			// Without semantic validation, only field 0 of each child block is erased. The
			// parent's fields 1 to 13 and 17 are kept, but 14 and 15 were erased above.
			if (unloadingActivated) {
				msgBlockList.put("S89_G00_33", this.getMessageBlockS89_G00_33(ctxt));
				msgBlockList.put("S89_G00_35", this.getMessageBlockS89_G00_35(ctxt));
				msgBlockList.put("S89_G00_43", this.getMessageBlockS89_G00_43(ctxt));
			removeField(msgBlockList.get("S89_G00_33"), 0);
			removeField(msgBlockList.get("S89_G00_35"), 0);
			removeField(msgBlockList.get("S89_G00_43"), 0);
			}

		}
	}

	/**
	 * Returns the child blocks at position 0 of every block in ctxt, as one flat list. A null ctxt
	 * gives an empty list. For example, if getBlock(0) returns [a, null, b], the result is [a, b].
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_33(
					final Iterable<IMessageBlock> ctxt) {
		// A sequential stream, so the children keep the order of their parents and of each
		// getBlock collection.
		final Stream<IMessageBlock> ctxtStream = (ctxt==null)? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> s89_G00_33Stream =
						ctxtStream
						.map(b -> b.getBlock(0))
						.flatMap(Collection::stream)
						.filter(Objects::nonNull);

		final Iterable<IMessageBlock> s89_G00_33 = s89_G00_33Stream.collect(Collectors.toList());
		return s89_G00_33;
	}
	/**
	 * Same as getMessageBlockS89_G00_33 but for the children at position 1. Nulls are dropped and
	 * a null ctxt gives an empty list.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_35(
					final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt==null)? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> s89_G00_35Stream =
						ctxtStream
						.map(b -> b.getBlock(1))
						.flatMap(Collection::stream)
						.filter(Objects::nonNull);

		final Iterable<IMessageBlock> s89_G00_35 = s89_G00_35Stream.collect(Collectors.toList());
		return s89_G00_35;
	}
	/**
	 * Same flattening for the children at position 2. The result goes under the "S89_G00_43" key,
	 * and runRules erases fields 0 and 1 of each block in it.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_43(
					final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt==null)? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> s89_G00_43Stream =
						ctxtStream
						.map(b -> b.getBlock(2))
						.flatMap(Collection::stream)
						.filter(Objects::nonNull);

		final Iterable<IMessageBlock> s89_G00_43 = s89_G00_43Stream.collect(Collectors.toList());
		return s89_G00_43;
	}

	/*___________________________________________________*/
	/*               GROUPE NORM DECLARATION             */
	/*___________________________________________________*/

	private void executeRulesForDeclDSN_Mensuelle(final IReportLogger theReportLogger,
                                                  final Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
		// Runs every rule, in a fixed order, on the one block stored under "S89_G00_32". Each call
		// checks inhibition on its own, so switching off one rule does not skip the others.
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S89_G00_32")) {
			// execution de la regle
			execRule(ruleS89_G00_32_001_CCH_12, "S89.G00.32.001/CCH-12", blockRuleCtxt, theReportLogger);
			// The rule id string must match the inhibition property key exactly, since execRule
			// looks it up as given and only lowercases the value.
			execRule(ruleS89_G00_32_002_CSL_11, "S89.G00.32.002/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_003_CCH_11, "S89.G00.32.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_003_CCH_12, "S89.G00.32.003/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_003_CSL_11, "S89.G00.32.003/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_004_CSL_12, "S89.G00.32.004/CSL-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_005_CCH_11, "S89.G00.32.005/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_005_CME_11, "S89.G00.32.005/CME-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_006_CCH_11, "S89.G00.32.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_007_CSL_11, "S89.G00.32.007/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_008_CSL_11, "S89.G00.32.008/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_009_CRE_11, "S89.G00.32.009/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_010_CSL_11, "S89.G00.32.010/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_011_CCH_12, "S89.G00.32.011/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_011_CRE_11, "S89.G00.32.011/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_012_CCH_11, "S89.G00.32.012/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_013_CRE_11, "S89.G00.32.013/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_014_CSL_11, "S89.G00.32.014/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_018_CCH_11, "S89.G00.32.018/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_018_CSL_11, "S89.G00.32.018/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_018_SIG_12, "S89.G00.32.018/SIG-12", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Has no body: for this declaration type no semantic rule runs.
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(final IReportLogger theReportLogger,
                                                               final Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
	}

	/**
	 * Has no body, so no semantic rule runs for this type.
	 */
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(final IReportLogger theReportLogger,
                                                             final Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
	}

	/**
	 * Has no body; validateSemantic has no effect beyond choosing the unloading path.
	 */
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(final IReportLogger theReportLogger,
                                                                  final Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
	}

	/**
	 * Has no body; no semantic rule runs for this type.
	 */
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger theReportLogger,
                                                        final Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
	}

	/**
	 * Has no body; no semantic rule runs for this type.
	 */
	private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger theReportLogger,
                                                     final Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
	}

	/**
	 * Has no body; no semantic rule runs for this type.
	 */
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(final IReportLogger theReportLogger,
                                                                              final Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
	}

	/**
	 * Runs the same 21 rules, in the same order, as the monthly type.
	 */
	private void executeRulesForDeclDSN_NEANT(final IReportLogger theReportLogger,
                                              final Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
		// The list under this key always holds just the block passed to runRules.
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S89_G00_32")) {
			// execution de la regle
			execRule(ruleS89_G00_32_001_CCH_12, "S89.G00.32.001/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_002_CSL_11, "S89.G00.32.002/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_003_CCH_11, "S89.G00.32.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_003_CCH_12, "S89.G00.32.003/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_003_CSL_11, "S89.G00.32.003/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_004_CSL_12, "S89.G00.32.004/CSL-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_005_CCH_11, "S89.G00.32.005/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_005_CME_11, "S89.G00.32.005/CME-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_006_CCH_11, "S89.G00.32.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_007_CSL_11, "S89.G00.32.007/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_008_CSL_11, "S89.G00.32.008/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_009_CRE_11, "S89.G00.32.009/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_010_CSL_11, "S89.G00.32.010/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_011_CCH_12, "S89.G00.32.011/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_011_CRE_11, "S89.G00.32.011/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_012_CCH_11, "S89.G00.32.012/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_013_CRE_11, "S89.G00.32.013/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_014_CSL_11, "S89.G00.32.014/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_018_CCH_11, "S89.G00.32.018/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_018_CSL_11, "S89.G00.32.018/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_018_SIG_12, "S89.G00.32.018/SIG-12", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Used when no declaration type is given. It runs the same 21 rules in the same order as the
	 * monthly and "NEANT" types.
	 */
	private void executeAllRules(final IReportLogger theReportLogger,
								 final Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
		// Iterates the one-element list created in runRules.
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S89_G00_32")) {
			// execution de la regle
			execRule(ruleS89_G00_32_001_CCH_12, "S89.G00.32.001/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_002_CSL_11, "S89.G00.32.002/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_003_CCH_11, "S89.G00.32.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_003_CCH_12, "S89.G00.32.003/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_003_CSL_11, "S89.G00.32.003/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_004_CSL_12, "S89.G00.32.004/CSL-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_005_CCH_11, "S89.G00.32.005/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_005_CME_11, "S89.G00.32.005/CME-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_006_CCH_11, "S89.G00.32.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_007_CSL_11, "S89.G00.32.007/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_008_CSL_11, "S89.G00.32.008/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_009_CRE_11, "S89.G00.32.009/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_010_CSL_11, "S89.G00.32.010/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_011_CCH_12, "S89.G00.32.011/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_011_CRE_11, "S89.G00.32.011/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_012_CCH_11, "S89.G00.32.012/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_013_CRE_11, "S89.G00.32.013/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_014_CSL_11, "S89.G00.32.014/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_018_CCH_11, "S89.G00.32.018/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_018_CSL_11, "S89.G00.32.018/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_32_018_SIG_12, "S89.G00.32.018/SIG-12", blockRuleCtxt, theReportLogger);
		}
	}


	/**
	 * Analyser la regle passée en parametre par l'interface implantée
	 * par cet objet
	 *
	 * @param rule - regle à exécuter
	 * @param messageBlock - bloc sur lequel la regle est exécutée
	 * @param reportLogger - Flux du rapport résultant de l'analyse du ficher
	 * @throws TreeProcessingException may propagate errors inside the tree
	 */
	private void checkRule(final IRule rule,
						   final IMessageBlock messageBlock,
						   final IReportLogger reportLogger) throws TreeProcessingException {
		// Stays null if the rule throws, and reportResult ignores a null result. A crashing rule
		// therefore adds no anomaly to the report; it only leaves log entries.
		IRuleResult result = null;
		// The catch takes every Exception, TreeProcessingException included, so a rule's own
		// failure never stops the run. Only a TooManyAnomaliesException from reporting does.
		try {
			result = rule.run(messageBlock);
		} catch (final Exception e) {
			LOGGER.error(new StringBuilder("Problem with the executed rule ")
					.append(rule.getClass().getSimpleName()).append(" - ")
					.append(e.getClass().getName()).append(", message = ")
					.append(e.getMessage()).toString());
			// The cause is logged only when it exists and is not the exception itself, so a
			// self-referencing cause is not printed twice.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ")
						.append(e.getCause().getMessage()).toString());
			}
			// The exception is passed as the last argument, so SLF4J logs its stack trace along
			// with the message.
			LOGGER.warn(new StringBuilder("EXC-3 : The rule '")
					.append('\'').append(rule.getCode()).append("''")
					.append(" cause an unexpected exception : ").append(e.getMessage()).toString(), e);
		}
		// Called after the try block, so it runs whether the rule succeeded or threw.
		reportResult(result, reportLogger);
	}


	/**
	 * Reporter le résultat de la regle
	 * @param result - résultat obtenu
	 * @param reportLogger - flux des rapports - rapport courant
	 * @throws TreeProcessingException May propagate error inside tree
	 */
	private void reportResult(final IRuleResult result, final IReportLogger reportLogger)
			throws TreeProcessingException {
		if (result != null) {
			// A rule's result is expected to be a Boolean, where true means the check passed.
			final Boolean resultSuccess = (Boolean) result.getResult();
			// Only failures are logged; passed checks leave no trace in the report.
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (final TooManyAnomaliesException e) {
					// Turns the logger's "too many anomalies" signal into the exception runRules
					// declares. It escapes the rule loops, so the remaining rules and the later
					// unloading steps do not run.
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	/**
	 * Gates a semantic rule on the inhibition properties before running it.
	 */
	private void execRule(final IRule rule,
						  final String ruleFullId,
						  final IMessageBlock blockRuleCtxt,
						  final IReportLogger theReportLogger)
			throws TreeProcessingException {
		// The rule runs if the properties are null, the key is absent, or the value is anything
		// other than the INACTIVE literal. Both sides are lowercased, so the match ignores case:
		// the literal in any letter case switches the rule off, while any other value keeps it on.
		if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null
			|| !RuleCriticity.INACTIVE.getLiteral().toLowerCase()
				.equals((ruleInhibitionProperties.get(ruleFullId)).toString().toLowerCase())) {
			// execution de la regle
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Erases the given field on each block in the list. An empty list, such as a parent with no
	 * children at that position, does nothing.
	 */
	private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
		for (final IMessageBlock blockParent : blockIt) {
			blockParent.eraseField(fieldToClean);
		}
	}

}
