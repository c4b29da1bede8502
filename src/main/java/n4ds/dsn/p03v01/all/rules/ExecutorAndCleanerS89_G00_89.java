/*
 * Validates one S89_G00_89 message block and can strip fields from it. runRules first runs each
 * syntactic rule the registry returns for the block's description and declaration. When unloading
 * is on, it then erases fields 1, 2, 3 and 5. When semantic validation is on, it finally
 * dispatches on the declaration type to a method that runs the six rule instances built in the
 * constructor. Each semantic rule passes through execRule (inhibition check), then checkRule (run,
 * with exceptions turned into log entries), then reportResult (failures sent to the report
 * logger). A report logger that refuses further anomalies aborts the run as a
 * TreeProcessingException.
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

public class ExecutorAndCleanerS89_G00_89 implements IExecutorAndCleaner, StructureConstants {

	/**
	 * LOGGER from slf4j interface
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS89_G00_89.class);

	/**
	 * Handed to every rule constructor; the executor itself reads the model only through those
	 * rules.
	 */
	private final StandardAccessor modelAccessor;

	/**
	 * Queried once per runRules call, and only when syntactic validation is requested.
	 */
	private final IRuleRegistry syntacticRuleRegistry;

	/**
	 * Rules to inhibit, keyed by rule id.
	 */

	private final Properties ruleInhibitionProperties;

	/**
	 * Semantic rule instances are created once per executor and reused for every block it is
	 * given.
	 */
	final RuleS89_G00_89_005_CSL_11 ruleS89_G00_89_005_CSL_11;
	final RuleS89_G00_89_007_CCH_12 ruleS89_G00_89_007_CCH_12;
	final RuleS89_G00_89_007_CCH_14 ruleS89_G00_89_007_CCH_14;
	final RuleS89_G00_89_007_CCH_15 ruleS89_G00_89_007_CCH_15;
	final RuleS89_G00_89_008_CSL_11 ruleS89_G00_89_008_CSL_11;
	final RuleS89_G00_89_008_CSL_12 ruleS89_G00_89_008_CSL_12;

	/**
	 * ruleInhibitionProperties may be null, in which case execRule treats every semantic rule as
	 * active.
	 */
	public ExecutorAndCleanerS89_G00_89(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry,
		Properties ruleInhibitionProperties) {

		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		ruleS89_G00_89_005_CSL_11 = new RuleS89_G00_89_005_CSL_11(modelAccessor);
		ruleS89_G00_89_007_CCH_12 = new RuleS89_G00_89_007_CCH_12(modelAccessor);
		ruleS89_G00_89_007_CCH_14 = new RuleS89_G00_89_007_CCH_14(modelAccessor);
		ruleS89_G00_89_007_CCH_15 = new RuleS89_G00_89_007_CCH_15(modelAccessor);
		ruleS89_G00_89_008_CSL_11 = new RuleS89_G00_89_008_CSL_11(modelAccessor);
		ruleS89_G00_89_008_CSL_12 = new RuleS89_G00_89_008_CSL_12(modelAccessor);
	}

	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration,
			RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger,
			boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated)
			throws TreeProcessingException {

		// Wraps the single block in a one-element list keyed by structure name, so the semantic
		// methods loop exactly once per call.
		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S89_G00_89", ctxt);

		if (validateSyntactic) {

			// Syntactic rules go straight to checkRule and bypass execRule, so the inhibition
			// properties never disable them.
			final Set<? extends IRule> ruleSet = syntacticRuleRegistry
				.getRulesForContext(block.getStandardBlockDescription(), declaration);

			for (final Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
				final IRule rule = iterator.next();
				checkRule(rule, block, theReportLogger);
			}

		}

		// Erasure happens after the syntactic checks and before the semantic ones. Syntactic rules
		// therefore see fields 1, 2, 3 and 5 intact, while semantic rules see the block without
		// them whenever unloading is activated.
		if (unloadingActivated) {
			// Suppression des champs détectés dans les imports spécifiques
			block.eraseField(1);
			block.eraseField(2);
			block.eraseField(3);
			block.eraseField(5);
		}

		if (validateSemantic) {

			// A null declaration type means "unknown", and it falls back to running the full
			// semantic rule list.
			if (declType != null) {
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

					// Any enum constant without its own case lands here and throws without a
					// message, so a new declaration type needs a case before semantic validation
					// can run for it.
					default:
						throw new IllegalArgumentException();

				}

			} else {
				executeAllRules(theReportLogger, msgBlockList);
			}

		}

	}

	/**
	 * Runs the six rules in a fixed order for each block. A rule that throws is logged and
	 * skipped, but a TreeProcessingException from reportResult stops the remaining rules.
	 */
	private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S89_G00_89").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();

			execRule(ruleS89_G00_89_005_CSL_11, "S89.G00.89.005/CSL-11", blockRuleCtxt, theReportLogger);

			execRule(ruleS89_G00_89_007_CCH_12, "S89.G00.89.007/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_89_007_CCH_14, "S89.G00.89.007/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_89_007_CCH_15, "S89.G00.89.007/CCH-15", blockRuleCtxt, theReportLogger);

			execRule(ruleS89_G00_89_008_CSL_11, "S89.G00.89.008/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_89_008_CSL_12, "S89.G00.89.008/CSL-12", blockRuleCtxt, theReportLogger);

		}

	}

	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// No semantic rule for this declaration type
	}

	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// No semantic rule for this declaration type
	}

	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// No semantic rule for this declaration type
	}

	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// No semantic rule for this declaration type
	}

	private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// No semantic rule for this declaration type
	}

	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// No semantic rule for this declaration type
	}

	private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// No semantic rule for this declaration type
	}

	/**
	 * Applies the same six rules in the same order as the monthly declaration, and is used when no
	 * declaration type is given.
	 */
	private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {

		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S89_G00_89").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();

			execRule(ruleS89_G00_89_005_CSL_11, "S89.G00.89.005/CSL-11", blockRuleCtxt, theReportLogger);

			execRule(ruleS89_G00_89_007_CCH_12, "S89.G00.89.007/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_89_007_CCH_14, "S89.G00.89.007/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_89_007_CCH_15, "S89.G00.89.007/CCH-15", blockRuleCtxt, theReportLogger);

			execRule(ruleS89_G00_89_008_CSL_11, "S89.G00.89.008/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_89_008_CSL_12, "S89.G00.89.008/CSL-12", blockRuleCtxt, theReportLogger);

		}

	}

	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger)
			throws TreeProcessingException {
		// Stays null if the rule throws, so reportResult then logs nothing for that rule and
		// validation moves on.
		IRuleResult result = null;

		try {
			result = rule.run(messageBlock);
		} catch (final Exception e) {
			LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - "
					+ e.getClass().getName() + ", message = " + e.getMessage());
			// Logs the cause separately, skipping a cause that is the exception itself so the same
			// message is not printed twice.
			if (e.getCause() != null && e.getCause() != e)
				LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
			// Plain concatenation keeps the doubled quotes literally in the text. Passing e as the
			// last argument makes slf4j log its stack trace at warn level.
			LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(),
					e);
		}

		reportResult(result, reportLogger);
	}

	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {

		if (result != null) {
			// The rule result is cast to Boolean: true means the check passed and nothing is
			// logged, while false hands the whole result to the report logger.
			final Boolean resultSuccess = (Boolean) result.getResult();

			if (!resultSuccess.booleanValue()) {
				try {
					reportLogger.logResult(result);
				} catch (final TooManyAnomaliesException e) {
					// Converts the logger's anomaly limit into the checked exception of runRules,
					// ending validation of this block and of its remaining rules.
					throw new TreeProcessingException(e);
				}
			}
		}

	}

	/**
	 * Si une propriété de désactivation existe, on ne traite pas la règle.
	 */
	private void execRule(IRule rule, final String ruleFullId, IMessageBlock blockRuleCtxt,
			IReportLogger theReportLogger) throws TreeProcessingException {
		// The key is the full rule id, such as "S89.G00.89.007/CCH-12". If its value equals the
		// INACTIVE literal, compared case-insensitively, the rule is skipped. A missing key, a
		// null properties object or any other value lets the rule run.
		if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null
				|| !(RuleCriticity.INACTIVE.getLiteral().toLowerCase())
					.equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))
			checkRule(rule, blockRuleCtxt, theReportLogger );

	}

	/**
	 * Erases the given field index from every block the iterable yields, once per block.
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		for (final Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
			final IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}
}
