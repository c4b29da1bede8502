/*
 * Checks and prunes one message block of the S21_G00_84 group. runRules wraps the block in a
 * one-entry map keyed by that context name. It then runs the registry's syntactic rules,
 * optionally erases fields 3 and 4, and finally runs the semantic rule CCH-11 chosen by
 * declaration type. Every rule goes through checkRule, which turns a thrown exception into a null
 * result and hands the result to reportResult, where only failed results are logged. Semantic
 * rules pass first through execRule, which skips any rule marked inactive in the inhibition
 * properties.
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

public class ExecutorAndCleanerS21_G00_84 implements IExecutorAndCleaner, StructureConstants {

	/**
	 * Logs errors raised inside rules, which checkRule catches so that the other rules still run.
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_84.class);
	
	private final StandardAccessor modelAccessor;
    
    /**
     * The registry that provides message syntactic rules.
     */
	private final IRuleRegistry syntacticRuleRegistry;
	
	/**
	 * Maps a full rule id such as "S21.G00.84.003/CCH-11" to an activation value; when null, every
	 * semantic rule runs.
	 */
	private final Properties ruleInhibitionProperties;
	
	 /**
     * The rules hosted by this block
     **/
    final RuleS21_G00_84_003_CCH_11 ruleS21_G00_84_003_CCH_11;

	/**
	 * Builds the semantic rule once; the same instance is reused for every block passed to
	 * runRules.
	 */
	public ExecutorAndCleanerS21_G00_84(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry, Properties ruleInhibitionProperties) {

		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
		
		//instancier les règles	
		ruleS21_G00_84_003_CCH_11 = new RuleS21_G00_84_003_CCH_11(modelAccessor);	
		}

	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration,
            RuleRegistryHelper.NormDeclarationType declType,
			IReportLogger theReportLogger,
			boolean validateSyntactic,
			boolean validateSemantic,
			boolean unloadingActivated) 
					throws TreeProcessingException {
		
		//Répartir par type de contexte
		final Map<String,Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();  
		// A one-element list, so every semantic executor below loops over exactly this block.
		final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());

		msgBlockList.put("S21_G00_84", ctxt);

		//Exécuter les règles syntaxiques
		if (validateSyntactic) {
			// Rules are chosen by the block's own description together with the declaration, so
			// the set can differ between declarations.
			final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(
					(BlockDescription) block.getStandardBlockDescription(),
					declaration);
			for (final Iterator<? extends IRule> iterator = ruleSet
					.iterator(); iterator.hasNext();) {
				final IRule rule = iterator.next();
				checkRule(rule, block, theReportLogger);
			}
		}
		//Procéder à l'élagage si nécessaire
		if (unloadingActivated) {
			
		// Erasure comes after the syntactic rules and before the semantic ones, so the semantic
		// rule sees the block without fields 3 and 4.
		block.eraseField(3);
		block.eraseField(4);
			
		}
		
		//Exécuter les règles sémantiques
		if (validateSemantic) {
			if (declType != null) {
				
				// CCH-11 runs only for DSN_Mensuelle and DSN_SUBSTITUTION; the other listed types
				// dispatch to methods that execute no rule.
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
					// Any enum value not listed above ends validation with an exception that
					// carries no message.
					throw new IllegalArgumentException();
				}
				}
			else {
			// With no declaration type known, the semantic rule runs unconditionally, subject only
			// to inhibition.
			executeAllRules(theReportLogger, msgBlockList);
			}
		}
	}
	

	private void executeRulesForDeclDSN_Mensuelle(
			
			IReportLogger theReportLogger, 
			Map<String, Iterable<IMessageBlock>> msgBlockList
			) throws TreeProcessingException {
				
		IMessageBlock blockRuleCtxt;
		// Looks up the fixed key "S21_G00_84" that runRules always fills, so the map lookup cannot
		// return null here.
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_84").iterator(); iterator.hasNext();) {
			blockRuleCtxt = (IMessageBlock) iterator.next();
			execRule(ruleS21_G00_84_003_CCH_11, "S21.G00.84.003/CCH-11", blockRuleCtxt, theReportLogger);
		}

	}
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
		IMessageBlock blockRuleCtxt;
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_84").iterator(); iterator.hasNext();) {
			blockRuleCtxt = (IMessageBlock) iterator.next();
			execRule(ruleS21_G00_84_003_CCH_11, "S21.G00.84.003/CCH-11", blockRuleCtxt, theReportLogger);
		}

	}
	
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}
	
	private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}
		
	private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		IMessageBlock blockRuleCtxt;
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_84").iterator(); iterator.hasNext();) {
			blockRuleCtxt = (IMessageBlock) iterator.next();
			execRule(ruleS21_G00_84_003_CCH_11, "S21.G00.84.003/CCH-11", blockRuleCtxt, theReportLogger);
	
		}		
	}

	/**
	 * Runs one rule on one block; a failure inside the rule is logged rather than propagated, so
	 * one broken rule does not stop the rest.
	 */
	private void checkRule(final IRule rule,
			IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;

		try {
			result = (IRuleResult ) rule.run(messageBlock);

		} catch (final Exception e) {
			LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - "
					+ e.getClass().getName() + ", message = "
					+ e.getMessage());
			// Prints the cause separately only when it exists and is not the exception itself,
			// avoiding a duplicate line.
			if ((e.getCause() != null) && (e.getCause() != e)) {
				LOGGER.error(e.getCause().getClass().getName()
						+ ", message = " + e.getCause().getMessage());
			}

			LOGGER.warn("EXC-3 : The rule ''" + rule.getCode()
					+ "'' cause an unexpected exception : " + e.getMessage(), e);
		}

		// After an exception result is still null, so reportResult does nothing and the crash
		// appears only in the log, not in the report.
		reportResult(result, reportLogger);
	}

	/**
	 * Analyse le résultat et dans le cas où le résultat est en échec on le
	 * logue.
	 *
	 * @param result
	 * @throws TreeProcessingException
	 */
	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {

		if (result != null) {
			// The rule result is expected to be a Boolean, with true meaning the check passed.
			final Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess.booleanValue()) {
				// On trace un résultat que si c'est une anomalie.
				try {
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// Wrapping the overflow as TreeProcessingException stops the whole block's
					// processing instead of silently dropping further anomalies.
					throw new TreeProcessingException(e);
				}
			}
		}
	}
	
	/**
	 * Skips a rule only when its id has a property whose value matches the INACTIVE literal
	 * case-insensitively; for example "Inactive" or "INACTIVE" disables it, while a missing
	 * property, any other value, or a null property set lets it run.
	 */
	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger)
			throws TreeProcessingException {
		// si pas de propriétés d'inhibition chargées (propriété null)
		// ou si propriété de la règle n'est pas désactivée ( la valeur de
		// la propriété n'est pas "inactif")
		if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null
				|| !(RuleCriticity.INACTIVE.getLiteral().toLowerCase()
						.equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))) {
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}//if actif
	}
	
	/**
	 * Erases field number i on every block yielded by the iterable, the multi-block form of the
	 * eraseField calls in runRules.
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int i ) {
		for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
			IMessageBlock blockParent = (IMessageBlock) iterator.next(); 
			blockParent.eraseField(i);
		}
	}	
	
}
