/*
 * Validates one S89_G00_67 message block in three stages, always in this order. First come the
 * syntactic rules fetched from the registry, then the erasure of fields 2 and 3 when unloading is
 * active, then the semantic rules chosen by declaration type. The five semantic rules are built
 * once in the constructor from the model accessor. They pass through execRule, which honours the
 * inhibition properties, then checkRule, which runs the rule and logs exceptions, then
 * reportResult, which forwards failed results to the report logger. Only DSN_Mensuelle and a null
 * declaration type run these rules; the other listed types run none.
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorAndCleanerS89_G00_67 implements IExecutorAndCleaner, StructureConstants {

	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS89_G00_67.class);

	private final StandardAccessor modelAccessor;
	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * Maps full rule ids such as S89.G00.67.001/CCH-12 to criticity literals; a null map or a
	 * missing entry leaves the rule active.
	 */
	private final Properties ruleInhibitionProperties;

	// Rules declaration
	final RuleS89_G00_67_001_CCH_12 ruleS89_G00_67_001_CCH_12;
	final RuleS89_G00_67_001_CCH_14 ruleS89_G00_67_001_CCH_14;
	final RuleS89_G00_67_001_CCH_15 ruleS89_G00_67_001_CCH_15;
	final RuleS89_G00_67_002_CSL_11 ruleS89_G00_67_002_CSL_11;
	final RuleS89_G00_67_002_CSL_12 ruleS89_G00_67_002_CSL_12;
	// End Rules declaration

	public ExecutorAndCleanerS89_G00_67(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry,
			Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		// Rules Init
		ruleS89_G00_67_001_CCH_12 = new RuleS89_G00_67_001_CCH_12(modelAccessor);
		ruleS89_G00_67_001_CCH_14 = new RuleS89_G00_67_001_CCH_14(modelAccessor);
		ruleS89_G00_67_001_CCH_15 = new RuleS89_G00_67_001_CCH_15(modelAccessor);
		ruleS89_G00_67_002_CSL_11 = new RuleS89_G00_67_002_CSL_11(modelAccessor);
		ruleS89_G00_67_002_CSL_12 = new RuleS89_G00_67_002_CSL_12(modelAccessor);
		// End Rules Init
	}

	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration,
			RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic,
			boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {

		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();

		// A one-element list holding the block, stored under S89_G00_67; the semantic loops fetch
		// it by that key, so each of their rules runs once per runRules call.
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());

		msgBlockList.put("S89_G00_67", ctxt);

		if (validateSyntactic) {

			Set<? extends IRule> ruleSet = this.syntacticRuleRegistry
					.getRulesForContext(block.getStandardBlockDescription(), declaration);
			Iterator<? extends IRule> iterator = ruleSet.iterator();
			while (iterator.hasNext()) {
				IRule rule = (IRule) iterator.next();
				// A rule that throws is logged inside checkRule and the loop continues; only a
				// TreeProcessingException from reporting ends it.
				this.checkRule(rule, block, theReportLogger);
			}
		}

		// Erasure comes after the syntactic rules, so they still see fields 2 and 3, while the
		// semantic rules below run on the block with both fields erased.
		if (unloadingActivated) {

			// Eraser
			block.eraseField(2);
			block.eraseField(3);

		}

		if (validateSemantic) {

			// A null declaration type runs the full rule set, which here is the same five rules as
			// DSN_Mensuelle.
			if (declType == null) {

				// Execute all rules
				this.executeAllRules(theReportLogger, msgBlockList);

			} else {

				switch (declType) {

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

					this.executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger, msgBlockList);

					break;

				case DSN_NEANT:

					this.executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);

					break;

				// A declaration type outside the listed cases throws IllegalArgumentException.
				default:
					throw new IllegalArgumentException();
				}

			}

		}

	}

	//// Rules list for each declaration
	private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		{
			// The key must match the one put in runRules; with any other key get returns null and
			// the iterator call fails.
			Iterator<IMessageBlock> iterator = msgBlockList.get("S89_G00_67").iterator();
			while (iterator.hasNext()) {
				IMessageBlock blockRuleCtxt = iterator.next();

				// The second argument is the inhibition key: a property with this name whose value
				// matches the INACTIVE literal ignoring case skips the rule. The rules otherwise
				// run in this fixed order.
				this.execRule(ruleS89_G00_67_001_CCH_12, "S89.G00.67.001/CCH-12", blockRuleCtxt, theReportLogger);
				this.execRule(ruleS89_G00_67_001_CCH_14, "S89.G00.67.001/CCH-14", blockRuleCtxt, theReportLogger);
				this.execRule(ruleS89_G00_67_001_CCH_15, "S89.G00.67.001/CCH-15", blockRuleCtxt, theReportLogger);
				this.execRule(ruleS89_G00_67_002_CSL_11, "S89.G00.67.002/CSL-11", blockRuleCtxt, theReportLogger);
				this.execRule(ruleS89_G00_67_002_CSL_12, "S89.G00.67.002/CSL-12", blockRuleCtxt, theReportLogger);

			}

		}
	}

	/**
	 * No semantic rule applies to this declaration type, so this method and the following per-type
	 * methods return without touching the block.
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}

	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}

	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}

	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}

	private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}

	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}

	private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}

	private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {

		{
			// Same single-block iteration, rules and order as the DSN_Mensuelle list.
			Iterator<IMessageBlock> iterator = msgBlockList.get("S89_G00_67").iterator();
			while (iterator.hasNext()) {
				IMessageBlock blockRuleCtxt = iterator.next();

				this.execRule(ruleS89_G00_67_001_CCH_12, "S89.G00.67.001/CCH-12", blockRuleCtxt, theReportLogger);
				this.execRule(ruleS89_G00_67_001_CCH_14, "S89.G00.67.001/CCH-14", blockRuleCtxt, theReportLogger);
				this.execRule(ruleS89_G00_67_001_CCH_15, "S89.G00.67.001/CCH-15", blockRuleCtxt, theReportLogger);
				this.execRule(ruleS89_G00_67_002_CSL_11, "S89.G00.67.002/CSL-11", blockRuleCtxt, theReportLogger);
				this.execRule(ruleS89_G00_67_002_CSL_12, "S89.G00.67.002/CSL-12", blockRuleCtxt, theReportLogger);

			}

		}
	}

	//// Utility methods
	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger)
			throws TreeProcessingException {

		// Stays null when run throws, so reportResult then reports nothing for this rule.
		IRuleResult result = null;

		try {

			result = rule.run(messageBlock);

		} catch (Exception e) {

			LOGGER.error(new StringBuilder("Problem with the executed rule ")
					.append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName())
					.append(", message = ").append(e.getMessage()).toString());

			// Logs the cause separately only when one exists and it differs from the exception
			// itself.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ")
						.append(e.getCause().getMessage()).toString());
			}

			// The warning carries the rule code and the stack trace; the exception is not
			// rethrown, so the next rule still runs.
			LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode()).append("''")
					.append(" cause an unexpected exception : ").append(e.getMessage()).toString(), e);

		}

		this.reportResult(result, reportLogger);

	}

	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {

		if (result != null) {

			// Only a false result counts as an anomaly; true results are not reported.
			Boolean resultSuccess = (Boolean) result.getResult();

			if (!resultSuccess) {

				try {

					reportLogger.logResult(result);

				} catch (TooManyAnomaliesException e) {

					// Wrapping lets the anomaly limit escape as the declared exception, aborting
					// the remaining rules and runRules itself.
					throw new TreeProcessingException(e);
				}

			}

		}

	}

	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger)
			throws TreeProcessingException {
		// Runs the rule unless the properties exist, hold an entry for ruleFullId, and that entry
		// lower-cased equals the lower-cased INACTIVE literal; a missing entry or any other value
		// still runs it.
		if (this.ruleInhibitionProperties == null || this.ruleInhibitionProperties.get(ruleFullId) == null
				|| !RuleCriticity.INACTIVE.getLiteral().toLowerCase()
						.equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			this.checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Erases the field with the given index from each block the iterable yields; an empty iterable
	 * changes nothing.
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {

		Iterator<IMessageBlock> iterator = blockIt.iterator();
		while (iterator.hasNext()) {
			IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}

	}

}
