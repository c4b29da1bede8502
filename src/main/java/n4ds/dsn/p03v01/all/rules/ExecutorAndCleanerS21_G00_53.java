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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs, for one S21_G00_53 block, the syntactic rules the registry gives for its context and three
 * semantic rules, and reports failures.
 */
public class ExecutorAndCleanerS21_G00_53 implements IExecutorAndCleaner, StructureConstants {

	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_53.class);
	
	/** Accessor on the Repository model */
	private final StandardAccessor modelAccessor;

	/** Registry containing at least syntactic enabled rules */
	private final IRuleRegistry syntacticRuleRegistry;
	
	/** Inhibition properties */
	private final Properties ruleInhibitionProperties;

	/** references on rules */
	final RuleS21_G00_53_003_CCH_13 ruleS21_G00_53_003_CCH_13;
	final RuleS21_G00_53_003_CCH_14 ruleS21_G00_53_003_CCH_14;
	final RuleS21_G00_53_003_CCH_15 ruleS21_G00_53_003_CCH_15;

	
	/**
	 * The semantic rules are built once here and reused for every block this instance checks.
	 */
	public ExecutorAndCleanerS21_G00_53(
			final StandardAccessor modelAccessor, 
			final IRuleRegistry syntacticRuleRegistry, 
			final Properties ruleInhibitionProperties) {
		// init services
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
		
		// init semantic rules
		ruleS21_G00_53_003_CCH_13 = new RuleS21_G00_53_003_CCH_13(modelAccessor);
		ruleS21_G00_53_003_CCH_14 = new RuleS21_G00_53_003_CCH_14(modelAccessor);
		ruleS21_G00_53_003_CCH_15 = new RuleS21_G00_53_003_CCH_15(modelAccessor);

	}

	@Override
	public void runRules(
			final IMessageBlock block, 
			final DeclarationDescription declaration, 
			final RuleRegistryHelper.NormDeclarationType declType, 
			final IReportLogger theReportLogger, 
			final boolean validateSyntactic, 
			final boolean validateSemantic, 
			final boolean unloadingActivated) throws TreeProcessingException {
		
		// The executors look up the block list under this same key. Changing it on one side only
		// makes get return null and the loop fail.
		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		// The list holds exactly one element, the block passed in, so each executor runs its rules
		// once.
		final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S21_G00_53", ctxt);
		

		// Syntactic rules go straight to checkRule and not through execRule, so the inhibition
		// properties never turn them off.
		if (validateSyntactic) {
			/* SYNTACTIC RULES */
			final Set<? extends IRule> ruleSet = this.syntacticRuleRegistry
					.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
			// run rules
			
			for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
				final IRule rule = iterator.next();
				// Rules run in the registry set's iteration order, and an anomaly overflow stops
				// the loop.
				checkRule(rule, block, theReportLogger);
			}
		}

		// With no declaration type all three semantic rules run. Only the Mensuelle and
		// FIN_CONTRAT_UNIQUE types run rules here; the other listed types run none.
		if (validateSemantic) {
			// run semantic execution
			if  (declType != null) {
				// execute only rules for the declType
				switch (declType) {
				case DSN_Mensuelle:	
					executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_REPRISE_TRAVAIL:	
					executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_ARRET_TRAVAIL :
					executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_FIN_CONTRAT_UNIQUE  :
					executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_AMORCAGE :
					executeRulesForDeclDSN_SIGNAL_AMORCAGE(theReportLogger, msgBlockList);
					break;
				case DSN_SUBSTITUTION :
					executeRulesForDeclDSN_SUBSTITUTION(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE :
					executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger, msgBlockList);
					break;
				case DSN_NEANT :
					executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);
					break;
				default:
					// Any declaration type not listed above stops semantic validation with an
					// exception.
					throw new IllegalArgumentException();
					
				}
			} else {
				// execute all execution rules
				executeAllRules(theReportLogger, msgBlockList);
			}
			
		}
	}

	/** exec all rules for Mensuelle DSN declaration */
	private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		final Iterable<IMessageBlock> presentCtx = msgBlockList.get("S21_G00_53");
		for (final Iterator<IMessageBlock> iterator = presentCtx.iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();

			// Each id must match its key in the inhibition properties. Rules run in this order,
			// and an anomaly overflow in one skips the ones after it.
			execRule( ruleS21_G00_53_003_CCH_13, "S21.G00.53.003/CCH-13", blockRuleCtxt, theReportLogger);
			execRule( ruleS21_G00_53_003_CCH_14, "S21.G00.53.003/CCH-14", blockRuleCtxt, theReportLogger);
			execRule( ruleS21_G00_53_003_CCH_15, "S21.G00.53.003/CCH-15", blockRuleCtxt, theReportLogger);

		}
		
	}
	/** exec all rules for DSN_SIGNAL_REPRISE_TRAVAIL declaration */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
	}
	/** exec all rules for DSN_SIGNAL_ARRET_TRAVAIL  declaration */
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
	}
	/** exec all rules for DSN_SIGNAL_FIN_CONTRAT_UNIQUE declaration */
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		final Iterable<IMessageBlock> presentCtx = msgBlockList.get("S21_G00_53");
		for (final Iterator<IMessageBlock> iterator = presentCtx.iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();

			// Same three rules and ids as the Mensuelle case.
			execRule( ruleS21_G00_53_003_CCH_13, "S21.G00.53.003/CCH-13", blockRuleCtxt, theReportLogger);
			execRule( ruleS21_G00_53_003_CCH_14, "S21.G00.53.003/CCH-14", blockRuleCtxt, theReportLogger);
			execRule( ruleS21_G00_53_003_CCH_15, "S21.G00.53.003/CCH-15", blockRuleCtxt, theReportLogger);

		}
		
	}
	/** exec all rules for DSN_SIGNAL_AMORCAGE declaration */
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
	}
	/** exec all rules for DSN_SUBSTITUTION declaration */
	private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
	}
	/** exec all rules for DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE declaration */
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
	}
	/** exec all rules for DSN_NEANT declaration */
	private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
	}

	/** exec all rules for all kind of declaration */
	private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		final Iterable<IMessageBlock> presentCtx = msgBlockList.get("S21_G00_53");
		for (final Iterator<IMessageBlock> iterator = presentCtx.iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();

			// Used when no declaration type is given, so it runs every semantic rule this block
			// has.
			execRule( ruleS21_G00_53_003_CCH_13	, "S21.G00.53.003/CCH-13", blockRuleCtxt, theReportLogger);
			execRule( ruleS21_G00_53_003_CCH_14	, "S21.G00.53.003/CCH-14", blockRuleCtxt, theReportLogger);
			execRule( ruleS21_G00_53_003_CCH_15	, "S21.G00.53.003/CCH-15", blockRuleCtxt, theReportLogger);

		}
	}


	/**
	 * Helper to check rules and trace problems
	 * @param rule to apply
	 * @param messageBlock on which the rule is applied
	 * @param reportLogger the report logger to log results
	 * @throws TreeProcessingException if there is too much anomalies detected
	 */
	private void checkRule(final IRule rule, 
			final IMessageBlock messageBlock, final IReportLogger reportLogger)
					throws TreeProcessingException {
	
		// prepare the result
		IRuleResult result = null;
		// Any exception from a rule, checked or unchecked, is logged and swallowed. The result
		// stays null and checking goes on with the next rule.
		try {
			// run the rule
			result = rule.run(messageBlock);
		} catch (final Exception e) {

			LOGGER.error(new StringBuilder("Problem with the executed rule ")
					.append(rule.getClass().getSimpleName())
					.append(" - ").append(e.getClass().getName())
					.append(", message = ").append(e.getMessage()).toString());
			// The cause is logged on its own line only when there is one and it is not the
			// exception itself.
			if ((e.getCause() != null) && (e.getCause() != e)) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName())
						.append(", message = ").append(e.getCause().getMessage()).toString());
			}
			
			LOGGER.warn(new StringBuilder("EXC-3 : The rule ''")
					.append(rule.getCode()).append("'' cause an unexpected exception : ")
					.append(e.getMessage()).toString(), e);
		}
		// logs in report
		reportResult(result, reportLogger);
	}
	/**
	 * Helper to report result to the reportLogger
	 * @param result the result to report
	 * @param reportLogger the report logger to log results
	 * @throws TreeProcessingException if there is too much anomalies detected
	 */
	private void reportResult(final IRuleResult result, final IReportLogger reportLogger)
			throws TreeProcessingException {
		if (result != null) {
			// Results are cast to Boolean, so every rule result must hold a Boolean. Only a false
			// value is reported. A null result, left when the rule threw, is skipped.
			final Boolean resultSuccess = (Boolean) result.getResult();
			if (! resultSuccess.booleanValue()) {
				try {
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// Too many anomalies is turned into a TreeProcessingException, which leaves
					// runRules, so the rules still to come for this block do not run.
					throw new TreeProcessingException(e);
				}

			}
		}
	}
	
	/**
	 * Helper to run a rule unless it is inhibited in the inhibition properties
	 * 
	 * @param rule the rule to run
	 * @param ruleFullId the rule identifier
	 * @param blockRuleCtxt the message block on which the rule is applied
	 * @param theReportLogger the report logger to log results
	 * @throws TreeProcessingException if there is too much anomalies detected
	 * 
	 */
	private void execRule(IRule rule, 	final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException {
		// The rule runs unless the inhibition properties map its dotted id to the INACTIVE
		// literal, compared case-insensitively. No properties, no entry for the id, or any other
		// value all mean the rule runs.
		if ((this.ruleInhibitionProperties == null) || 
			(this.ruleInhibitionProperties.get(ruleFullId) == null) || 
			(!RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))) {
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}
	
	/**
	 * Remove the specified fields
	 * @param blockIt list of context
	 * @param fieldToClean value of the field to be erased
	 */
	private void removeField (Iterable<IMessageBlock> blockIt, int fieldToClean) {
		/** clean field */
		for (final Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
			final IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}
}
