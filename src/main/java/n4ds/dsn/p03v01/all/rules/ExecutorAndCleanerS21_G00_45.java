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
 * Class to exec/clean Rules on Block S21_G00_45
 */
public class ExecutorAndCleanerS21_G00_45 implements IExecutorAndCleaner, StructureConstants {

	/**
	 * The Logger java class.
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_45.class);

	/**
	 * Accessor to the model
	 */
	private final StandardAccessor modelAccessor;

	/** Registry of the syntactic rules */
	private final IRuleRegistry syntacticRuleRegistry;

	/** Properties file to know which rule to be inhibited
	 */
	private final Properties ruleInhibitionProperties;

	/** RULES **/
	/** Declaration of rule S21_G00_45_001_CSL_11 */
	final RuleS21_G00_45_001_CSL_11 ruleS21_G00_45_001_CSL_11;

	/** Declaration of rule S21_G00_45_001_CSL_12 */
	final RuleS21_G00_45_001_CSL_12 ruleS21_G00_45_001_CSL_12;

	/**
	 * Constructor of ExecutorAndCleanerS21_G00_45
	 * @param modelAccessor the model accessor
	 * @param syntacticRuleRegistry the syntactic rule registers summary
	 * @param ruleInhibitionProperties the properties that manage inhibited rules
	 */
	public ExecutorAndCleanerS21_G00_45(StandardAccessor modelAccessor,
			IRuleRegistry syntacticRuleRegistry,
			Properties ruleInhibitionProperties) {
		// A null ruleInhibitionProperties is accepted. execRule then runs every semantic rule.
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		// RULES : initialisation
		this.ruleS21_G00_45_001_CSL_11 = new RuleS21_G00_45_001_CSL_11(modelAccessor);
		// Each rule instance is built once per executor and reused for every block it validates.
		this.ruleS21_G00_45_001_CSL_12 = new RuleS21_G00_45_001_CSL_12(modelAccessor);
	}


	@Override
	public void runRules(IMessageBlock block,
			DeclarationDescription declaration,
			RuleRegistryHelper.NormDeclarationType declType,
			IReportLogger theReportLogger,
			boolean validateSyntactic,
			boolean validateSemantic,
			boolean unloadingActivated)
			throws TreeProcessingException {
		// Prepare parameters
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		// The block is wrapped in a one-element list so the per-declaration methods can loop over
		// the map entry. Each loop runs exactly once.
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		// The execute methods look up this exact key. If it differs, get returns null and their
		// loops fail.
		msgBlockList.put("S21_G00_45", ctxt);

        // 1. Syntactic rules (SYNT-E)
		if (validateSyntactic) {
			// The registry picks the syntactic rules from the block's description and the
			// declaration. An empty set runs nothing.
			Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
			Iterator<? extends IRule> iterator = ruleSet.iterator();
			while (iterator.hasNext()) {
				IRule rule = iterator.next();
				// Syntactic rules call checkRule directly, so the inhibition properties never
				// apply to them.
				checkRule(rule, block, theReportLogger);
			}
		}
        // 2. Semantic rules (CSL-E)
		if (validateSemantic) {
			// -- Depending on the declaration type ==> execute right bunch
			if (declType != null) {
				// Only DSN_SIGNAL_FIN_CONTRAT_UNIQUE and DSN_NEANT run the two CSL rules. The
				// other declaration types run no semantic rule for this block.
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
						// Reached only by a declaration type not listed above. Adding a type to
						// the enum without a case here makes semantic validation throw.
						throw new IllegalArgumentException();
				}
			} else {
				// If received null, then execute all rules
				executeAllRules(theReportLogger, msgBlockList);
			}
		}
	}

    /**
     * Executes S21_G00_45 rules for DSN_Mensuelle context
     * @param theReportLogger
     * @param msgBlockList
     */
    private void executeRulesForDeclDSN_Mensuelle(
		    IReportLogger theReportLogger,
		    Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    /**
     * Executes S21_G00_45 rules for DSN_SIGNAL_REPRISE_TRAVAIL context
     * @param theReportLogger
     * @param msgBlockList
     */
    private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(
		    IReportLogger theReportLogger,
		    Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    /**
     * Executes S21_G00_45 rules for DSN_SIGNAL_ARRET_TRAVAIL context
     * @param theReportLogger
     * @param msgBlockList
     */
    private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(
		    IReportLogger theReportLogger,
		    Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    /**
     * Executes S21_G00_45 rules for DSN_SIGNAL_FIN_CONTRAT_UNIQUE context
     * @param theReportLogger
     * @param msgBlockList
     */
    private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(
		    IReportLogger theReportLogger,
		    Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Get any S21_G00_45 block as context
		for(IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_45")) {
			// The id string is the key looked up in the inhibition properties. It uses dots where
			// the class name uses underscores. The two rules run in this order on each block.
			execRule(ruleS21_G00_45_001_CSL_11, "S21.G00.45.001/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_45_001_CSL_12, "S21.G00.45.001/CSL-12", blockRuleCtxt, theReportLogger);
		}
	}

    /**
     * Executes S21_G00_45 rules for DSN_SIGNAL_AMORCAGE context
     * @param theReportLogger
     * @param msgBlockList
     */
    private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(
		    IReportLogger theReportLogger,
		    Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    /**
     * Executes S21_G00_45 rules for DSN_SUBSTITUTION context
     * @param theReportLogger
     * @param msgBlockList
     */
    private void executeRulesForDeclDSN_SUBSTITUTION(
		    IReportLogger theReportLogger,
		    Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    /**
     * Executes S21_G00_45 rules for DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE context
     * @param theReportLogger
     * @param msgBlockList
     */
    private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(
		    IReportLogger theReportLogger,
		    Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    /**
     * Executes S21_G00_45 rules for DSN_NEANT context
     * @param theReportLogger
     * @param msgBlockList
     */
    private void executeRulesForDeclDSN_NEANT(
		    IReportLogger theReportLogger,
		    Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Get any S21_G00_45 block as context
		for(IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_45")) {
			// Same rules and ids as the DSN_SIGNAL_FIN_CONTRAT_UNIQUE case. A change to one should
			// be matched in the other and in executeAllRules.
			execRule(ruleS21_G00_45_001_CSL_11, "S21.G00.45.001/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_45_001_CSL_12, "S21.G00.45.001/CSL-12", blockRuleCtxt, theReportLogger);
		}
	}

    /**
     * Executes S21_G00_45 all rules : context used : all  (across any DSN_Mensuelle, DSN_SIGNAL_REPRISE_TRAVAIL, DSN_SIGNAL_ARRET_TRAVAIL, DSN_SIGNAL_FIN_CONTRAT_UNIQUE, DSN_SIGNAL_AMORCAGE, DSN_SUBSTITUTION, DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE, DSN_NEANT)
     * @param theReportLogger
     * @param msgBlockList
     */
    private void executeAllRules(
            IReportLogger theReportLogger,
		    Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Get any S21_G00_45 block as context
		for(IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_45")) {
			// Runs the union of the rules of all declaration types. Here that is the same two CSL
			// rules.
			execRule(ruleS21_G00_45_001_CSL_11, "S21.G00.45.001/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_45_001_CSL_12, "S21.G00.45.001/CSL-12", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Executes a rule and reports the result
	 * @param rule the rule to execute
	 * @param messageBlock the message block under analysis
	 * @param reportLogger the object to log results
	 * @throws TreeProcessingException
	 */
	private void checkRule(IRule rule,
			IMessageBlock messageBlock,
			IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;
		// Any exception from a rule is logged and leaves result null. Nothing is reported for that
		// rule, and the next rule still runs.
		try {
			result = rule.run(messageBlock);
		} catch (Exception e) {
			LOGGER.error("Problem with the executed rule "
					+ rule.getClass().getSimpleName()
					+ " - "
					+ e.getClass().getName()
					+ ", message = "
					+ e.getMessage());
			// The cause is logged only when it is a different object from the exception itself.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(e.getCause().getClass().getName()
						+ ", message = "
						+ e.getCause().getMessage());
			}
			LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
		}
		reportResult(result, reportLogger);
	}

	/**
	 * Report result if any
	 * @param result
	 * @param reportLogger the object to log results
	 * @throws TreeProcessingException
	 */
	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			// Only results whose value is false are logged. True results are dropped.
			Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// A full anomaly log is rethrown as TreeProcessingException. It leaves
					// runRules and skips every rule not yet run for this block. This happens
					// outside the catch in checkRule, so it is never swallowed there.
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	/** execute the specified rule if not disabled in properties file
	 *
	 * @param rule rule to execute
	 * @param ruleFullId rule full id as read from the properties file
	 * @param blockRuleCtxt the current root block
	 * @param theReportLogger current report logger
	 * @throws TreeProcessingException when too many anomalies were reported
	 */
	private void execRule(IRule rule,
			final String ruleFullId,
			final IMessageBlock blockRuleCtxt,
			final IReportLogger theReportLogger) throws TreeProcessingException{
		// The rule runs unless the inhibition properties map its full id to a value equal to the
		// INACTIVE literal, ignoring case. With no properties, no entry, or any other value, the
		// rule runs.
		if ((this.ruleInhibitionProperties == null)
				|| (this.ruleInhibitionProperties.get(ruleFullId) == null)
				|| !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Erases the given field from each block.
	 * @param blockIt the blocks to clean
	 * @param fieldToClean the field to erase
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		// Erases the same field index from every block in the iterable. An empty iterable changes
		// nothing.
		for (IMessageBlock blockParent : blockIt) {
			blockParent.eraseField(fieldToClean);
		}
	}
}
