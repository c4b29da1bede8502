/*
 * Runs the validation rules for an S21_G00_41 message block and can then erase some of its fields.
 * runRules wraps the incoming block in a one-entry map. It can run the registry's syntactic rules
 * on the block, then a set of semantic rules chosen by declaration type, and, when unloading is
 * on, erases fields 10, 12 and 50. Every rule ends in checkRule, which absorbs exceptions thrown
 * by the rule and sends failing results to the report logger. Semantic rules first pass execRule,
 * which skips those marked inactive in the inhibition properties. A TooManyAnomaliesException from
 * the logger becomes a TreeProcessingException and stops all remaining rules.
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

@SuppressWarnings("unused")
public class ExecutorAndCleanerS21_G00_41 implements IExecutorAndCleaner, StructureConstants{

    /**
     * Used only by checkRule, to record exceptions thrown while a rule runs.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_41.class);

	/**
	 * Handed to each semantic rule at construction; no other method of this class reads it.
	 */
	private final StandardAccessor modelAccessor;
	/**
	 * Consulted only when syntactic validation is requested, to get the rules matching the block's
	 * description and the declaration.
	 */
	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * Maps a dotted rule id such as "S21.G00.41.001/CCH-12" to a criticity literal. It may be
	 * null, in which case every semantic rule runs.
	 */
	private final Properties ruleInhibitionProperties;

    /**
     * Fourteen semantic rule instances, built once in the constructor and reused for every block
     * this executor processes.
     */
    final RuleS21_G00_41_001_CCH_12 ruleS21_G00_41_001_CCH_12;
    final RuleS21_G00_41_001_CCH_13 ruleS21_G00_41_001_CCH_13;
    final RuleS21_G00_41_001_CCH_14 ruleS21_G00_41_001_CCH_14;
    final RuleS21_G00_41_001_CCH_16 ruleS21_G00_41_001_CCH_16;
    final RuleS21_G00_41_011_CRE_11 ruleS21_G00_41_011_CRE_11;
    final RuleS21_G00_41_012_CSL_11 ruleS21_G00_41_012_CSL_11;
    final RuleS21_G00_41_012_CSL_12 ruleS21_G00_41_012_CSL_12;
    final RuleS21_G00_41_019_CRE_11 ruleS21_G00_41_019_CRE_11;
    final RuleS21_G00_41_020_CRE_11 ruleS21_G00_41_020_CRE_11;
    final RuleS21_G00_41_023_CRE_11 ruleS21_G00_41_023_CRE_11;
    final RuleS21_G00_41_024_CRE_11 ruleS21_G00_41_024_CRE_11;
    final RuleS21_G00_41_028_CCH_12 ruleS21_G00_41_028_CCH_12;
    final RuleS21_G00_41_028_CCH_15 ruleS21_G00_41_028_CCH_15;
    final RuleS21_G00_41_029_CRE_11 ruleS21_G00_41_029_CRE_11;
 
	public ExecutorAndCleanerS21_G00_41(final StandardAccessor modelAccessor,
		final IRuleRegistry syntacticRuleRegistry,
		final Properties ruleInhibitionProperties){
			
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		
		// All rules share the same accessor, so creating them eagerly here means runRules
		// allocates no rule objects per block.
		ruleS21_G00_41_001_CCH_12 = new RuleS21_G00_41_001_CCH_12(modelAccessor);
		ruleS21_G00_41_001_CCH_13 = new RuleS21_G00_41_001_CCH_13(modelAccessor);
		ruleS21_G00_41_001_CCH_14 = new RuleS21_G00_41_001_CCH_14(modelAccessor);
		ruleS21_G00_41_001_CCH_16 = new RuleS21_G00_41_001_CCH_16(modelAccessor);
		ruleS21_G00_41_011_CRE_11 = new RuleS21_G00_41_011_CRE_11(modelAccessor);
		ruleS21_G00_41_012_CSL_11 = new RuleS21_G00_41_012_CSL_11(modelAccessor);
		ruleS21_G00_41_012_CSL_12 = new RuleS21_G00_41_012_CSL_12(modelAccessor);
		ruleS21_G00_41_019_CRE_11 = new RuleS21_G00_41_019_CRE_11(modelAccessor);
		ruleS21_G00_41_020_CRE_11 = new RuleS21_G00_41_020_CRE_11(modelAccessor);
		ruleS21_G00_41_023_CRE_11 = new RuleS21_G00_41_023_CRE_11(modelAccessor);
		ruleS21_G00_41_024_CRE_11 = new RuleS21_G00_41_024_CRE_11(modelAccessor);
		ruleS21_G00_41_028_CCH_12 = new RuleS21_G00_41_028_CCH_12(modelAccessor);
		ruleS21_G00_41_028_CCH_15 = new RuleS21_G00_41_028_CCH_15(modelAccessor);
		ruleS21_G00_41_029_CRE_11 = new RuleS21_G00_41_029_CRE_11(modelAccessor);

	}
	
	// Exécute toutes les règles associées au bloc courant
    @Override
    public void runRules(
            final IMessageBlock block,
            final fr.brisalor.saturne.api.model.access.DeclarationDescription declaration,
            final RuleRegistryHelper.NormDeclarationType declType,
            final IReportLogger theReportLogger,
            final boolean validateSyntactic,
            final boolean validateSemantic,
            final boolean unloadingActivated)
        throws TreeProcessingException{

        // Chargement du block
        Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
        // The list always holds exactly this one block, so each per-type loop below makes a single
        // pass while keeping the iterable shape the helpers expect.
        Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
        // Every later lookup, in the per-type methods and in the removeField calls, uses this same
        // literal key.
        msgBlockList.put("S21_G00_41", ctxt);

        // Syntactic rules come from the registry rather than from the fields and go straight to
        // checkRule, so the inhibition properties checked in execRule never apply to them.
        if (validateSyntactic) {
			
			// rules is all rules associated with the current block, syntactic category only
            // blocDescription type : BlockDescription
            final Set<? extends IRule> ruleSet =
            syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(),
            declaration);
            // Rules run in the set's iteration order; if the report logger hits its anomaly limit,
            // the TreeProcessingException leaves this loop and skips the semantic phase.
            for (final Iterator<? extends IRule> iterator= ruleSet.iterator(); iterator.hasNext(); ) {
                final IRule rule= (IRule) iterator.next();
            checkRule(rule, block, theReportLogger);
            }

        }

        if(validateSemantic) {

            // A null declaration type sends the block through executeAllRules, which runs all
            // fourteen semantic rules.
            if(declType != null) {

                // Monthly and substitution declarations run the same fourteen rules in the same
                // order as executeAllRules. DSN_NEANT runs only 023/CRE-11, and the other four
                // listed types run nothing. Any enum constant not listed here reaches the default
                // branch and throws IllegalArgumentException.
                switch (declType){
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
                    default :
                        throw new IllegalArgumentException();
                }
            } else {
                executeAllRules(theReportLogger, msgBlockList);
            }

            // Dans le cas ou l'allegement de fichier est actif, on nettoie le contenu du fichier apres l'execution de toutes les regles du bloc courant
            if(unloadingActivated) {
                // Placed after every semantic rule of the current block, so none of them sees the
                // erased fields. Because this sits inside the validateSemantic branch, nothing is
                // erased when semantic validation is off, even with unloading on.
                removeField(msgBlockList.get("S21_G00_41"), 10);
                removeField(msgBlockList.get("S21_G00_41"), 12);
                removeField(msgBlockList.get("S21_G00_41"), 50);            
            }

        }
    }

    // Execute les règles du bloc S21_G00_41 pour les déclarations de type DSN_Mensuelle
    private void executeRulesForDeclDSN_Mensuelle(
        final IReportLogger theReportLogger,
        final Map<String, Iterable<IMessageBlock>> msgBlockList)
    throws TreeProcessingException {

		// Runs once for the single wrapped block. The rules run in a fixed order by field number,
		// and a TreeProcessingException from any of them stops the ones after it.
		Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_41").iterator();
		while (iterator.hasNext()) {

            IMessageBlock blockRuleCtxt = iterator.next();

            execRule(ruleS21_G00_41_001_CCH_12, "S21.G00.41.001/CCH-12", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_001_CCH_13, "S21.G00.41.001/CCH-13", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_001_CCH_14, "S21.G00.41.001/CCH-14", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_001_CCH_16, "S21.G00.41.001/CCH-16", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_011_CRE_11, "S21.G00.41.011/CRE-11", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_012_CSL_11, "S21.G00.41.012/CSL-11", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_012_CSL_12, "S21.G00.41.012/CSL-12", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_019_CRE_11, "S21.G00.41.019/CRE-11", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_020_CRE_11, "S21.G00.41.020/CRE-11", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_023_CRE_11, "S21.G00.41.023/CRE-11", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_024_CRE_11, "S21.G00.41.024/CRE-11", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_028_CCH_12, "S21.G00.41.028/CCH-12", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_028_CCH_15, "S21.G00.41.028/CCH-15", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_029_CRE_11, "S21.G00.41.029/CRE-11", blockRuleCtxt, theReportLogger);

		}

    }

    // Exécute les règles du bloc S21_G00_41 pour les déclarations de type DSN_SIGNAL_REPRISE_TRAVAIL
    private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(
            final IReportLogger theReportLogger,
            final Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
    }

    // Exécute les règles du bloc S21_G00_41 pour les déclarations de type DSN_SIGNAL_ARRET_TRAVAIL
    private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(
            final IReportLogger theReportLogger,
            final Map<String, Iterable<IMessageBlock>> msgBlockList)
    throws TreeProcessingException {
    }

    /**
     * Runs no semantic rules for final-contract-end signal declarations; the block still passes
     * through, and the unloading step in runRules applies afterwards.
     */
    private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(
            final IReportLogger theReportLogger,
             final Map<String, Iterable<IMessageBlock>> msgBlockList)
                 throws TreeProcessingException {
    }

    // Exécute les règles du bloc S21_G00_41 pour les déclarations de type DSN_SIGNAL_AMORCAGE
    private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(
            final IReportLogger theReportLogger,
           final Map<String, Iterable<IMessageBlock>> msgBlockList)
             throws TreeProcessingException {
    }

    // Exécute les règles du bloc S21_G00_41 pour les déclarations de type DSN_SUBSTITUTION
    private void executeRulesForDeclDSN_SUBSTITUTION(
            final IReportLogger theReportLogger,
            final Map<String, Iterable<IMessageBlock>> msgBlockList)
                throws TreeProcessingException {
    
        // Runs the same fourteen rules, in the same order, as the monthly declaration, so a change
        // to one list usually has to be mirrored here and in executeAllRules.
        Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_41").iterator();
        while (iterator.hasNext()) {

            IMessageBlock blockRuleCtxt = iterator.next();

            execRule(ruleS21_G00_41_001_CCH_12, "S21.G00.41.001/CCH-12", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_001_CCH_13, "S21.G00.41.001/CCH-13", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_001_CCH_14, "S21.G00.41.001/CCH-14", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_001_CCH_16, "S21.G00.41.001/CCH-16", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_011_CRE_11, "S21.G00.41.011/CRE-11", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_012_CSL_11, "S21.G00.41.012/CSL-11", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_012_CSL_12, "S21.G00.41.012/CSL-12", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_019_CRE_11, "S21.G00.41.019/CRE-11", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_020_CRE_11, "S21.G00.41.020/CRE-11", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_023_CRE_11, "S21.G00.41.023/CRE-11", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_024_CRE_11, "S21.G00.41.024/CRE-11", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_028_CCH_12, "S21.G00.41.028/CCH-12", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_028_CCH_15, "S21.G00.41.028/CCH-15", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_41_029_CRE_11, "S21.G00.41.029/CRE-11", blockRuleCtxt, theReportLogger);

 		}
 }

    // Exécute les règles du bloc S21_G00_41 pour les déclarations de type DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE
    private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(
            final IReportLogger theReportLogger,
            final Map<String, Iterable<IMessageBlock>> msgBlockList)
                throws TreeProcessingException {
    }

    // Exécute les règles du bloc S21_G00_41 pour les déclarations de type DSN_NEANT
    private void executeRulesForDeclDSN_NEANT(
            final IReportLogger theReportLogger,
           final Map<String, Iterable<IMessageBlock>> msgBlockList)
             throws TreeProcessingException {

        // For this declaration type only rule 023/CRE-11 applies; all other S21_G00_41 rules are
        // left out.
        Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_41").iterator();
        while (iterator.hasNext()) {

            IMessageBlock blockRuleCtxt = iterator.next();

            execRule(ruleS21_G00_41_023_CRE_11, "S21.G00.41.023/CRE-11", blockRuleCtxt, theReportLogger);

         }
    }

    // Exécute toutes les règles du bloc S21_G00_41
    private void executeAllRules(
        final IReportLogger theReportLogger,
        final Map<String, Iterable<IMessageBlock>> msgBlockList)
    throws TreeProcessingException{
            
        // Reached only when runRules receives a null declaration type; it runs every rule this
        // class holds, each subject to inhibition in execRule.
        Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_41").iterator();
        while (iterator.hasNext()) {

            IMessageBlock blockRuleCtxt = iterator.next();

            execRule(ruleS21_G00_41_001_CCH_12, "S21.G00.41.001/CCH-12", blockRuleCtxt, theReportLogger);
        
            execRule(ruleS21_G00_41_001_CCH_13, "S21.G00.41.001/CCH-13", blockRuleCtxt, theReportLogger);
        
            execRule(ruleS21_G00_41_001_CCH_14, "S21.G00.41.001/CCH-14", blockRuleCtxt, theReportLogger);
        
            execRule(ruleS21_G00_41_001_CCH_16, "S21.G00.41.001/CCH-16", blockRuleCtxt, theReportLogger);
        
            execRule(ruleS21_G00_41_011_CRE_11, "S21.G00.41.011/CRE-11", blockRuleCtxt, theReportLogger);
        
            execRule(ruleS21_G00_41_012_CSL_11, "S21.G00.41.012/CSL-11", blockRuleCtxt, theReportLogger);
        
            execRule(ruleS21_G00_41_012_CSL_12, "S21.G00.41.012/CSL-12", blockRuleCtxt, theReportLogger);
        
            execRule(ruleS21_G00_41_019_CRE_11, "S21.G00.41.019/CRE-11", blockRuleCtxt, theReportLogger);
        
            execRule(ruleS21_G00_41_020_CRE_11, "S21.G00.41.020/CRE-11", blockRuleCtxt, theReportLogger);
        
            execRule(ruleS21_G00_41_023_CRE_11, "S21.G00.41.023/CRE-11", blockRuleCtxt, theReportLogger);
        
            execRule(ruleS21_G00_41_024_CRE_11, "S21.G00.41.024/CRE-11", blockRuleCtxt, theReportLogger);
        
            execRule(ruleS21_G00_41_028_CCH_12, "S21.G00.41.028/CCH-12", blockRuleCtxt, theReportLogger);
        
            execRule(ruleS21_G00_41_028_CCH_15, "S21.G00.41.028/CCH-15", blockRuleCtxt, theReportLogger);
        
            execRule(ruleS21_G00_41_029_CRE_11, "S21.G00.41.029/CRE-11", blockRuleCtxt, theReportLogger);
        
		}
		
    }

    /**
     * Shared by the syntactic and semantic paths. Any Exception thrown by the rule is caught and
     * logged, so a faulty rule does not prevent the rules after it from running.
     */
    private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
		
		IRuleResult result = null;
        try {
            // le résultat reste null si la règle lève une exception
            result = (IRuleResult) rule.run(messageBlock);
        } catch (Exception e) {
            // Logs the rule's simple class name together with the exception's class and message,
            // so the log identifies which rule failed.
            LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - "
                    + e.getClass().getName() + ", message = " + e.getMessage());
            // The cause is printed only when it exists and is not the exception itself, which
            // avoids repeating the same line.
            if (e.getCause() != null){
                // we check if we can show more information on the exception cause...
                if (e.getCause()!=e) {
                    LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
                }
            }
            // Passes the exception as the last argument, so SLF4J also logs its stack trace,
            // tagged with the rule code.
            LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(),
                    e);
        }
        // Called outside the try block, so a TreeProcessingException from reporting is not
        // swallowed by the catch above. When the rule threw, result is null and nothing is
        // reported.
        reportResult(result, reportLogger);
    }
    /**
     * Only a result whose value is false reaches the report logger; a passing result or a null
     * result, caused by a rule exception, leaves no report entry.
     */
    private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
        if (result != null) {
            // The rule's result object is read as a Boolean success flag: true means the check
            // passed, false means an anomaly.
            Boolean resultSuccess= (Boolean) result.getResult();
            if (!resultSuccess){
                try {
                    reportLogger.logResult(result);
                } catch (TooManyAnomaliesException e) {
                    // Wrapping turns the logger's anomaly limit into the checked
                    // TreeProcessingException. It propagates out of runRules and ends processing
                    // of the block.
                    throw new TreeProcessingException(e);
                }
            }
        }
    }

    /**
     * Runs the rule unless the inhibition properties mark its full id as inactive. For example, if
     * the entry for "S21.G00.41.023/CRE-11" equals RuleCriticity.INACTIVE's literal in any letter
     * case, the rule is skipped; a missing entry, any other value or null properties lets it run.
     */
    private void execRule(IRule rule,
        String ruleFullId,
        IMessageBlock blockRuleCtxt,
        IReportLogger theReportLogger)
        throws TreeProcessingException 
    {
        // The short-circuit order ensures that toString is reached only when the properties exist
        // and hold a value for this id. The comparison lowercases both sides, so it ignores case.
        if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId)== null
            || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))
        {
            checkRule(rule, blockRuleCtxt, theReportLogger);
        }

    }

    // Nettoyage des variables de la structure
    private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean){

        // Erases the field from every block in the iterable; here that is the single block wrapped
        // in runRules.
        Iterator<IMessageBlock> iterator = blockIt.iterator();

        while(iterator.hasNext()){
            IMessageBlock blockParent = iterator.next();
            blockParent.eraseField((int)fieldToClean);
        }

    }

}
