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
 * Executor for the semantic business class : S20_G00_08
 */
public class ExecutorAndCleanerS20_G00_08 implements IExecutorAndCleaner, StructureConstants {
	
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS20_G00_08.class);
	private final StandardAccessor modelAccessor; // accessor to access the standard model for the right methods to call
	private final IRuleRegistry syntacticRuleRegistry; // syntactic validation registry.
	private final Properties ruleInhibitionProperties; // rule inhibition properties
	// Reusable version of the rules for the class
	final RuleS20_G00_08_001_CRE_11 ruleS20_G00_08_001_CRE_11;
	

	/**
	 * Default constructor of the executor and cleaner, during semantic validation
	 * @param modelAccessor the accessor for generic methods to access the standard model.
	 * @param syntacticRuleRegistry rule registry to access the interface GetRulesForContext
	 * @param ruleInhibitionProperties rule inhibition properties
	 */
	public ExecutorAndCleanerS20_G00_08(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry,
			Properties ruleInhibitionProperties) {
		// Kept for the rule instances and the inhibition check, which are built from these at
		// construction.
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
		// create reusable instance of rules
		ruleS20_G00_08_001_CRE_11 = new RuleS20_G00_08_001_CRE_11(modelAccessor);
	}
	
	/**
	 * Execute all rules for a class of the standard according to the given parameters.
	 * @param block the block to check
	 * @param declaration the declaration from which the block is taken. In the semantic validation process
	 * the fragment isn't validated just after the parsing, but the rules for a whole declaration are executed,
	 * after the whole declaration is parsed as a raw tree of blocks {@link Declaration}
	 * Other parameters are used only in the case where rules are executed for the semantic validation. In that case, some rules aren't to be executed at all, managed here.
	 * @param declType the type to which the declaration belongs : declaration, or some context that is particular to the declaration. That allows to avoid the execution of rules at a wrong time (for some analyzis of them)
	 * @param theReportLogger the report logger created at the beginning of the
	 * execution of validation for a fragment
	 * @param validateSyntactic whether syntactic validation is required
	 * @param validateSemantic whether semantic validation is required
	 * @param unloadingActivated not used by this executor
	 */
	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType,
			IReportLogger theReportLogger, boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {
		// Maps a class code to the blocks its rules run on. Every execute method reads the key
		// "S20_G00_08", so renaming it here makes those get calls return null and throw.
		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>(); // the map of blocks to check here and their context

		// build the context
		final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		// The context holds only the given block, so each semantic rule runs exactly once per
		// call.
		msgBlockList.put("S20_G00_08", ctxt); 
		
		if (validateSyntactic) { // executing syntactic validation rules
			// The block description must be a BlockDescription, or this cast throws
			// ClassCastException before any syntactic rule runs.
			final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription)block.getStandardBlockDescription(), declaration);
			// Syntactic rules go straight to checkRule, so the inhibition properties used by
			// execRule never skip them.
			for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext(); ) {
				IRule rule = iterator.next();
				checkRule(rule, block, theReportLogger);
			}
		}

		// Semantic rules run only on request, and only after any syntactic rules above.
		if (validateSemantic) {
			// A null declaration type means no particular context, so every rule of the class
			// runs.
			if (declType != null) {
				// singular treatment for declarations in some context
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
					
				// Every declaration type must have its own case, because any value not listed here
				// throws IllegalArgumentException during semantic validation. The empty methods
				// mean no semantic rule applies for those types.
				default:
					throw new IllegalArgumentException();
				}
			} else {
				// standard global treatment for all rules
				executeAllRules(theReportLogger, msgBlockList);
			}
		}
	}

	/**
	 * Execution of rules in the S20.G00.08 class, in a declaration marked as monthly.
	 * @param theReportLogger The report logger for the execution ot the checks
	 * @param msgBlockList The map of the list of block of messages for the rules
	 */
	private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException  {
		// S20_G00_08 execution
		for(Iterator<IMessageBlock> iterator = msgBlockList.get("S20_G00_08").iterator(); iterator.hasNext(); ) {
			// Each block from the context is checked separately by the same reusable rule
			// instance.
			IMessageBlock blockRuleCtxt = iterator.next();
			
			// The id string must match the key used in the inhibition properties, or inhibiting
			// this rule has no effect.
			execRule(ruleS20_G00_08_001_CRE_11, "S20.G00.08.001/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Execution of rules in the S20.G00.08 class, in a declaration marked as signal reprise de travail.
	 * No rule applies in this context.
	 * @param theReportLogger The report logger for the execution ot the checks
	 * @param msgBlockList The map of the list of block of messages for the rules
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException  {
	}

	/**
	 * Execution of rules in the S20.G00.08 class, in a declaration marked as signal arret de travail.
	 * No rule applies in this context.
	 * @param theReportLogger The report logger for the execution ot the checks
	 * @param msgBlockList The map of the list of block of messages for the rules
	 */
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException  {
	}

	/**
	 * Execution of rules in the S20.G00.08 class, in a declaration marked as signal fin de contrat unique.
	 * No rule applies in this context.
	 * @param theReportLogger The report logger for the execution ot the checks
	 * @param msgBlockList The map of the list of block of messages for the rules
	 */
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException  {
	}

	/**
	 * Execution of rules in the S20.G00.08 class, in a declaration marked as signal amorcage.
	 * No rule applies in this context.
	 * @param theReportLogger The report logger for the execution ot the checks
	 * @param msgBlockList The map of the list of block of messages for the rules
	 */
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException  {
	}

	/**
	 * Execution of rules in the S20.G00.08 class, in a declaration marked as DSN_SUBSTITUTION.
	 * No rule applies in this context.
	 * @param theReportLogger The report logger for the execution ot the checks
	 * @param msgBlockList The map of the list of block of messages for the rules
	 */
	private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException  {
	}

	/**
	 * Execution of rules in the S20.G00.08 class, in a declaration marked as DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE.
	 * No rule applies in this context.
	 * @param theReportLogger The report logger for the execution ot the checks
	 * @param msgBlockList The map of the list of block of messages for the rules
	 */
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException  {
	}

	/**
	 * Execution of rules in the S20.G00.08 class, in a declaration marked as DSN_NEANT.
	 * @param theReportLogger The report logger for the execution ot the checks
	 * @param msgBlockList The map of the list of block of messages for the rules
	 */
	private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException  {
		// S20_G00_08 execution
		for(Iterator<IMessageBlock> iterator = msgBlockList.get("S20_G00_08").iterator(); iterator.hasNext(); ) {
			IMessageBlock blockRuleCtxt = iterator.next();
			
			// Same rule as in the monthly declaration; each context that should check it needs its
			// own call.
			execRule(ruleS20_G00_08_001_CRE_11, "S20.G00.08.001/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Execution of all rules for the class, when no particular configuration is required.
	 * @param theReportLogger The report logger for the execution ot the checks
	 * @param msgBlockList The map of the list of block of messages for the rules
	 * @throws TreeProcessingException
	 */
	private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// S20_G00_08 execution
		for(Iterator<IMessageBlock> iterator = msgBlockList.get("S20_G00_08").iterator(); iterator.hasNext(); ) {
			IMessageBlock blockRuleCtxt = iterator.next();

			// Runs the same single rule as the monthly and DSN_NEANT contexts.
			execRule(ruleS20_G00_08_001_CRE_11, "S20.G00.08.001/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Check a rule within the validation report logger : check the rule and report the result.
	 * @param rule the rule to check
	 * @param messageBlock the message block to check
	 * @param reportLogger the report logger to provide the report facility
	 */
	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;
		// An exception thrown by a rule is only logged. The result stays null, so reportResult
		// records no anomaly for that rule, and validation goes on with the next rule.
		try {
			result = rule.run(messageBlock);
		} catch (final Exception e) {
			LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").
					append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
			// The cause is logged on a second line only when present and distinct from the
			// exception itself.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).
						append(", message = ").append(e.getCause().getMessage()).toString());
			}
			// The stack trace goes with this warning, while the two error lines above carry only
			// class names and messages.
			LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").
					append(e.getMessage()).toString(), e);

		}
		// Called even after an exception, in which case the null result is ignored.
		reportResult(result, reportLogger);
	}

	/**
	 * Log the result of a rule as an anomaly in the report logger when the rule did not succeed.
	 * @param result the result to report
	 * @param reportLogger the report logger that is provided
	 * @throws TreeProcessingException if too many anomalies are recorded. Interrupt the processing here
	 */
	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
		// A null result means the rule threw, and nothing is reported for it.
		if (result != null) {
			// Each rule result must carry a non-null Boolean. Any other type throws
			// ClassCastException, and a null value throws NullPointerException when it is unboxed
			// on the next line.
			final Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					// Only failed results are logged. A TooManyAnomaliesException is rethrown as
					// TreeProcessingException, which leaves runRules at once, so the remaining
					// rules for this block and declaration are not run.
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// Don't execute more rules
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	/**
	 * Execute a given rule, by checking inhibition properties.
	 * @param rule the rule to execute
	 * @param ruleFullId the id of the rule in the standard
	 * @param blockRuleCtxt the context of the operation
	 * @param theReportLogger the report logger where the result will be recorded, if necssary
	 * @throws TreeProcessingException any issue that will stop due to an exception occuring during the process
	 */
	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger)
			throws TreeProcessingException {
		// A rule is skipped only when its property value equals the INACTIVE literal, ignoring
		// case, so "inactive" and "INACTIVE" both inhibit it. A null properties object, a missing
		// key or any other value lets the rule run. The key is the dotted id, e.g.
		// "S20.G00.08.001/CRE-11".
		if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null
				|| !RuleCriticity.INACTIVE.getLiteral().toLowerCase()
				.equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {

			checkRule(rule, blockRuleCtxt, theReportLogger); // do the check for the rule.
		}
	}

	/**
	 * Remove a field with a given rank
	 * @param blockIt the iterator of blocks whose field is to be erased
	 * @param fieldToClean the rank of the field to clean
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		// Erases the field at the given rank in every block. An empty iterable changes nothing.
		for (final Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
			IMessageBlock blockParent = iterator.next();
			// erase field
			blockParent.eraseField(fieldToClean);
		}
	}

}
