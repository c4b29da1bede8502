/*
 * Wraps the given block in a one-element list kept under the key "S21_G00_23", and every semantic
 * runner and the erase step read it back under that same key. runRules runs the registry's
 * syntactic rules first, then picks a semantic runner by declaration type, or runs the full set
 * when no type is given. Each semantic rule goes through execRule, which checks the inhibition
 * properties, then checkRule, which runs the rule and logs any exception. reportResult then passes
 * only failing results to the report logger. The two rule instances are built once in the
 * constructor and reused for every block.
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

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the syntactic and semantic rules of block S21.G00.23 for one message block and, when asked,
 * erases fields 0 to 5 of that block after the semantic rules have run.
 */
@SuppressWarnings("javadoc")
public class ExecutorAndCleanerS21_G00_23 implements IExecutorAndCleaner, StructureConstants {

	/** Logger. */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_23.class);
	/**
	 * Read only in the constructor, where it is handed to both rule instances.
	 */
	private final StandardAccessor modelAccessor;
	/**
	 * Used only when runRules is called with blnCallSynRules true.
	 */
	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * May be null, in which case execRule inhibits no rule.
	 */
	private final Properties ruleInhibitionProperties;

	/* statements declaration */
	final RuleS21_G00_23_006_CCH_11 ruleS21_G00_23_006_CCH_11;
	/**
	 * Shares the number 006 with the field above and differs only by its suffix, so each call to
	 * execRule must pass the id that matches its own rule instance.
	 */
	final RuleS21_G00_23_006_CRE_11 ruleS21_G00_23_006_CRE_11;

	/**
	 * Builds both rules with the same accessor, so the accessor must be usable before any block is
	 * run.
	 */
	public ExecutorAndCleanerS21_G00_23(StandardAccessor inModelAccessor, IRuleRegistry synRuleRegistry,
			Properties inRuleInhibitionProperties) {
		modelAccessor = inModelAccessor;
		syntacticRuleRegistry = synRuleRegistry;
		ruleInhibitionProperties = inRuleInhibitionProperties;

		ruleS21_G00_23_006_CCH_11 = new RuleS21_G00_23_006_CCH_11(modelAccessor);
		ruleS21_G00_23_006_CRE_11 = new RuleS21_G00_23_006_CRE_11(modelAccessor);
	}

	@Override
	public void runRules(IMessageBlock block, DeclarationDescription theStartDeclDescription,
						 RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger,
						 boolean blnCallSynRules, boolean blnCallSemRules, boolean clean)
			throws TreeProcessingException {
		/* List of IRule */
		Set<? extends IRule> ruleSet = null;

		// The key stored here must equal the one read by the runners and by removeField, or get
		// returns null and their loops fail.
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String,Iterable<IMessageBlock>>();
		/* list of S21.G00.23 */
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S21_G00_23", ctxt);

		if (blnCallSynRules) {
			// Syntactic rules are passed straight to checkRule without going through execRule, so
			// the inhibition properties never skip them.
			ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), theStartDeclDescription);
			for (IRule rule : ruleSet) {
				checkRule(rule, block, theReportLogger);
			}
		}

		if (blnCallSemRules) {
			if (declType != null) {
				// For REPRISE_TRAVAIL, ARRET_TRAVAIL, FIN_CONTRAT_UNIQUE, AMORCAGE and
				// DECLARATION_PREALABLE_EMBAUCHE the chosen runner is empty. For these types only
				// the syntactic rules check the block, though clean still erases its fields.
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
						// Reached only by a declaration type not listed above, which stops the run
						// before any field is erased.
						throw new IllegalArgumentException();
				}
			} else {
				// Runs the same two rules in the same order as the DSN_Mensuelle case.
				executeAllRules(theReportLogger, msgBlockList);
			}
			// Cleaning happens only with semantic rules on, and only after they have all run, so
			// every rule still sees fields 0 to 5 before they are erased. Field 6 is kept: the
			// S20.G00.05 executor still reads it through S21.G00.23.007/CCH-11 and erases it.
			if (clean) {
				// Each call passes over every block under the key. With the single block put
				// there, six calls erase six fields, one per call.
				removeField(msgBlockList.get("S21_G00_23"), 0);
				removeField(msgBlockList.get("S21_G00_23"), 1);
				removeField(msgBlockList.get("S21_G00_23"), 2);
				removeField(msgBlockList.get("S21_G00_23"), 3);
				removeField(msgBlockList.get("S21_G00_23"), 4);
				removeField(msgBlockList.get("S21_G00_23"), 5);
			}
		}
	}

	private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		// Rules run in the order 006/CCH-11, 006/CRE-11 for each block;
		// executeRulesForDeclDSN_SUBSTITUTION, executeRulesForDeclDSN_NEANT and executeAllRules
		// keep the same order.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_23")) {
			/* call for each checkRule */
			execRule(ruleS21_G00_23_006_CCH_11, "S21.G00.23.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_23_006_CRE_11, "S21.G00.23.006/CRE-11", blockRuleCtxt, theReportLogger);
		}

	}

	/**
	 * Empty body, so for this type no semantic rule of this block runs and nothing is reported.
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// TODO modify if necessary
	}

	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// TODO modify if necessary
	}

	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// TODO modify if necessary
	}

	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// TODO modify if necessary
	}

	private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_23")) {
			/* call for each checkRule */
			execRule(ruleS21_G00_23_006_CCH_11, "S21.G00.23.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_23_006_CRE_11, "S21.G00.23.006/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Empty like the other signal runners, so this type gets no semantic check of this block.
	 */
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// TODO modify if necessary
	}

	private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_23")) {
			/* call for each checkRule */
			execRule(ruleS21_G00_23_006_CCH_11, "S21.G00.23.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_23_006_CRE_11, "S21.G00.23.006/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_23")) {
			/* call for each checkRule */
			execRule(ruleS21_G00_23_006_CCH_11, "S21.G00.23.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_23_006_CRE_11, "S21.G00.23.006/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Any exception from the rule is logged and swallowed. The result then stays null, nothing is
	 * reported, and the caller goes on to the next rule.
	 */
	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;
		try {
			result = rule.run(messageBlock);
		} catch (Exception e) {
			LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
			// The cause is logged only when it is a separate exception, not the exception itself.
			if ( e.getCause() != null && e.getCause() != e) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
			}
			// Logged again as a warning under the rule's code, this time with the stack trace
			// attached.
			LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
		}

		reportResult(result, reportLogger);

	}

	/** Report rule result. */
	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {

		if (result != null) {
			// getResult must return a Boolean here. A true value means the block passed, so
			// nothing is logged for it.
			Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess.booleanValue()) {
				try {
					// This is the only place anomalies reach the report logger.
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException ez) {
					// The wrapped exception leaves runRules, which skips any remaining rules and
					// the erase step for this block.
					throw new TreeProcessingException(ez);
				}
			}
		}

	}

	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
		// A rule is skipped only when its full id, such as "S21.G00.23.006/CCH-11", maps to the
		// INACTIVE literal, compared case-insensitively. A missing key, a null property set or any
		// other value lets the rule run.
		if (ruleInhibitionProperties != null && ruleInhibitionProperties.get(ruleFullId) != null
				&& RuleCriticity.INACTIVE.getLiteral().toLowerCase()
				.equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			// Skips only this rule; the caller still runs the rules after it.
			return;
		}
		checkRule(rule, blockRuleCtxt, theReportLogger);
	}

	/**
	 * Set a field of content and status to ERASED
	 * @param blockIt
	 * @param fieldToClean
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		for (IMessageBlock blockParent : blockIt) {
			// Erases the field at the given index in each block, so fields erased here are gone
			// for every later reader of the block.
			blockParent.eraseField(fieldToClean);
		}
	}

}
