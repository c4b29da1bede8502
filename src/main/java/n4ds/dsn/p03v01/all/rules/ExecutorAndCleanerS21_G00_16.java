/*
 * Validates one S21_G00_16 message block: it runs the syntactic rules from a registry, then the
 * semantic rule S21.G00.16.002/CRE-11 chosen by declaration type, and can erase fields of the
 * block for unloading. runRules wraps the block in a one-element list keyed "S21_G00_16", and the
 * per-type methods read it from there. Every rule goes through checkRule, which logs exceptions
 * and passes failed results to the report logger. Semantic rules first pass execRule, which skips
 * a rule whose inhibition property matches the inactive criticity. Order matters: field 2 is
 * erased after the syntactic rules but before the semantic ones, and field 1 only after the
 * semantic rules.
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
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorAndCleanerS21_G00_16 implements IExecutorAndCleaner, StructureConstants {

	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_16.class);
	/**
	 * DSN model accessor for navigating in the DSN model (DSN tree)
	 */
	private final StandardAccessor modelAccessor;
	/**
	 * Asked once per block for the syntactic rules of its context; those rules go straight to
	 * checkRule, so inhibition properties do not apply to them.
	 */
	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * Maps a full rule id such as "S21.G00.16.002/CRE-11" to a criticity literal; it may be null,
	 * and then no rule is inhibited.
	 */
	private final Properties ruleInhibitionProperties;
	/**
	 * Built once, with the same accessor, and reused for every block and declaration type.
	 */
	final RuleS21_G00_16_002_CRE_11 ruleS21_G00_16_002_CRE_11;

	public ExecutorAndCleanerS21_G00_16(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry,
			Properties ruleInhibitionProperties) {
		super();
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
		this.ruleS21_G00_16_002_CRE_11 = new RuleS21_G00_16_002_CRE_11(modelAccessor);
	}

	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration,
			RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic,
			boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();

		Iterable<IMessageBlock> ctxt;

		// Holds exactly the given block, so each semantic rule loop below runs once.
		ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S21_G00_16", ctxt);

		IRule rule;
			if (validateSyntactic) {
			// The block's standard description must be a BlockDescription, or the cast throws
			// ClassCastException out of runRules.
			Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
			for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
				rule = iterator.next();
				checkRule(rule, block, theReportLogger);
			}

		}

		 // Runs even when semantic validation is off, and before it, so semantic rules see the
		 // block after field 2 is erased.
		 if(unloadingActivated) {
			 block.eraseField(2);
		
		}  

		if (validateSemantic) {
			// A null declaration type falls back to the full semantic rule set.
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
					default:
						// An enum constant with no case here fails with an exception that carries
						// no message.
						throw new IllegalArgumentException();
				}
			} else {
				executeAllRules(theReportLogger, msgBlockList);
			}

			 // Field 1 is erased only when semantic validation ran, so the semantic rules can
			 // still read it.
			 if(unloadingActivated) {
			 removeField(msgBlockList.get("S21_G00_16"), 1);
			 }  

		}
	}

	/**
	 * Runs CRE-11 on each block stored under "S21_G00_16", subject to inhibition.
	 */
	private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		Iterable<IMessageBlock> blockRuleCtxtList;
		blockRuleCtxtList = msgBlockList.get("S21_G00_16");
		for (Iterator<IMessageBlock> iterator = blockRuleCtxtList.iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_16_002_CRE_11, "S21.G00.16.002/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * This method and the next five empty ones run no semantic rule for their declaration type;
	 * runRules still erases field 1 afterwards.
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

    /**
     * Runs the same rule, CRE-11, as the monthly declaration does.
     */
    private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger,
        Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    Iterable<IMessageBlock> blockRuleCtxtList;
    blockRuleCtxtList = msgBlockList.get("S21_G00_16");
    for (Iterator<IMessageBlock> iterator = blockRuleCtxtList.iterator(); iterator.hasNext(); ) {

      IMessageBlock blockRuleCtxt = iterator.next();
      execRule(ruleS21_G00_16_002_CRE_11, "S21.G00.16.002/CRE-11", blockRuleCtxt, theReportLogger);
    }
  }

	/**
	 * Runs every semantic rule known to this executor, which here is only CRE-11.
	 */
	private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
		Iterable<IMessageBlock> blockRuleCtxtList;
		blockRuleCtxtList = msgBlockList.get("S21_G00_16");
		for (Iterator<IMessageBlock> iterator = blockRuleCtxtList.iterator(); iterator.hasNext();) {

			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_16_002_CRE_11, "S21.G00.16.002/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger)
			throws TreeProcessingException {
		// Stays null if the rule throws, so reportResult then reports nothing for that rule.
		IRuleResult result = null;
		try {
			result = rule.run(messageBlock);
		} catch (Exception e) {
			LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - "
					+ e.getClass().getName() + ", message = " + e.getMessage());
			// Logs the cause separately only when there is one and it differs from the exception
			// itself.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
			}
			LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(),
					e);
		}
		reportResult(result, reportLogger);
	}

	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			// The rule's result must be a non-null Boolean; unboxing a null would throw
			// NullPointerException.
			Boolean resultSuccess = (Boolean) result.getResult();
			// Only failed checks reach the report logger; successes are dropped.
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// Exceeding the anomaly limit becomes a TreeProcessingException, which
					// propagates out of runRules and stops the remaining rules.
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger)
			throws TreeProcessingException {
		// The rule runs when there are no properties, no entry for its id, or an entry that
		// differs from the INACTIVE literal. The comparison ignores case, so an upper-case or
		// lower-case inactive value both skip the rule.
		if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null
				|| !RuleCriticity.INACTIVE.getLiteral().toLowerCase()
						.equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			this.checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Erases the same field index in every block of the iterable; here the iterable holds a single
	 * block.
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
			IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}

}
