/*
 * Validates one S89_G00_43 message block. runRules asks the registry for the syntactic rules
 * matching the block and the declaration, then hands each rule to checkRule. checkRule runs the
 * rule, logs any exception and passes a non-null result to reportResult. reportResult forwards
 * only failed results to the report logger, and it turns a TooManyAnomaliesException into a
 * TreeProcessingException, which ends the run. The semantic branch runs no rules for any listed
 * declaration type, while execRule and removeField add per-rule inhibition by property and field
 * erasure across blocks.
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

public class ExecutorAndCleanerS89_G00_43 implements IExecutorAndCleaner, StructureConstants {

	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS89_G00_43.class);

	private final StandardAccessor modelAccessor;
	/**
	 * Supplies the syntactic rules for a block's standard description and the declaration;
	 * consulted on every runRules call made with validateSyntactic true.
	 */
	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * Maps full rule ids to criticity literals; execRule skips a rule whose entry matches the
	 * INACTIVE literal ignoring case, and a null map inhibits nothing.
	 */
	private final Properties ruleInhibitionProperties;

	// Rules declaration

	// End Rules declaration

	public ExecutorAndCleanerS89_G00_43(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry,
			Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		// Rules Init

		// End Rules Init
	}

	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration,
			RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic,
			boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {

		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();

		// Wraps the single block in a one-element list, stored under the block code.
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());

		msgBlockList.put("S89_G00_43", ctxt);

		// Rules run in the set's iteration order; a rule that throws is logged and the loop
		// continues, but a TreeProcessingException from reporting stops the remaining rules.
		if (validateSyntactic) {

			Set<? extends IRule> ruleSet = this.syntacticRuleRegistry
					.getRulesForContext(block.getStandardBlockDescription(), declaration);
			Iterator<? extends IRule> iterator = ruleSet.iterator();
			while (iterator.hasNext()) {
				IRule rule = (IRule) iterator.next();
				this.checkRule(rule, block, theReportLogger);
			}
		}

		// A null declaration type skips this branch; a non-null type outside the listed cases
		// throws IllegalArgumentException, while every listed case does nothing.
		if (validateSemantic && declType != null) {

			switch (declType) {

			case DSN_Mensuelle:
				// Empty
				break;

			case DSN_SIGNAL_REPRISE_TRAVAIL:
				// Empty
				break;

			case DSN_SIGNAL_ARRET_TRAVAIL:
				// Empty
				break;

			case DSN_SIGNAL_FIN_CONTRAT_UNIQUE:
				// Empty
				break;

			case DSN_SIGNAL_AMORCAGE:
				// Empty
				break;

			case DSN_SUBSTITUTION:
				// Empty
				break;

			case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE:
				// Empty
				break;

			case DSN_NEANT:
				// Empty
				break;

			default:
				throw new IllegalArgumentException();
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

			// The warning carries the rule code and the full stack trace; the exception is not
			// rethrown, so the caller goes on with its next rule.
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
					// runRules for this block.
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
