/*
 * Validates one S21.G00.63 message block by running syntactic rules taken from a registry and
 * three fixed semantic rules chosen by declaration type. runRules wraps the block in a one-entry
 * map keyed "S21_G00_63", runs the registry rules when syntactic validation is asked for, then
 * dispatches semantic work by declaration type. Each semantic rule first passes the inhibition
 * lookup in execRule, and every rule goes through checkRule and reportResult, which log only
 * failed results to the report logger. A TooManyAnomaliesException from the logger is rethrown as
 * TreeProcessingException, which stops the run.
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

public class ExecutorAndCleanerS21_G00_63 implements IExecutorAndCleaner, StructureConstants {
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_63.class);
    private final StandardAccessor modelAccessor;
    private final IRuleRegistry syntacticRuleRegistry;
    private final Properties ruleInhibitionProperties;
  
    /**
     * Semantic rule instances are built once in the constructor from the shared model accessor and
     * reused for every block passed to runRules.
     */
    final RuleS21_G00_63_002_CCH_11   ruleS21_G00_63_002_CCH_11;
    final RuleS21_G00_63_003_CCH_13   ruleS21_G00_63_003_CCH_13;
    final RuleS21_G00_63_003_CCH_14   ruleS21_G00_63_003_CCH_14;

    public ExecutorAndCleanerS21_G00_63(StandardAccessor modelAccessor
            , IRuleRegistry syntacticRuleRegistry
            , Properties ruleInhibitionProperties) {
        
        this.modelAccessor = modelAccessor;
        this.syntacticRuleRegistry = syntacticRuleRegistry;
        this.ruleInhibitionProperties = ruleInhibitionProperties;
  
        this.ruleS21_G00_63_002_CCH_11   = new RuleS21_G00_63_002_CCH_11(modelAccessor);
        this.ruleS21_G00_63_003_CCH_13   = new RuleS21_G00_63_003_CCH_13(modelAccessor);
        this.ruleS21_G00_63_003_CCH_14   = new RuleS21_G00_63_003_CCH_14(modelAccessor);
    }

    @Override
    public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger
            , boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated)
            throws TreeProcessingException {

        /*
         * remplissage des composants de la regle 
         * par l'ensemble des blocs du contexte d'application de la regle
         */
        Map<String,Iterable<IMessageBlock>> msgBlockList = new HashMap<String,Iterable<IMessageBlock>>();
        // A one-element list holding the incoming block, so each semantic rule loop below runs
        // exactly once per runRules call.
        Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
        // The key must match the "S21_G00_63" lookups in the executeRules methods; a different key
        // would make those lookups return null.
        msgBlockList.put("S21_G00_63", ctxt);

        // Syntactic and semantic checks are independent flags; when both are set, syntactic
        // results reach the logger first.
        if (validateSyntactic) {
            // The registry picks rules by the block's standard description and the declaration;
            // these go straight to checkRule, so inhibition properties do not apply to them.
            Set<? extends IRule> ruleSet = this.syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
          
            Iterator<? extends IRule> iterator = ruleSet.iterator();
            while (iterator.hasNext()) {
                IRule rule = (IRule) iterator.next();

                checkRule(rule, block, theReportLogger);
            }

        }

        if (validateSemantic) 
        {
            // A null declaration type runs all three semantic rules; a non-null type routes to its
            // own method, and of these only DSN_SIGNAL_FIN_CONTRAT_UNIQUE runs any rule.
            if (declType!=null) 
            {
	        	switch (declType) 
                {
                	case DSN_Mensuelle:executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList);break;
                	case DSN_SIGNAL_REPRISE_TRAVAIL:executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(theReportLogger, msgBlockList);break;
                	case DSN_SIGNAL_ARRET_TRAVAIL:executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(theReportLogger, msgBlockList);break;
                	case DSN_SIGNAL_FIN_CONTRAT_UNIQUE:executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(theReportLogger, msgBlockList);break;
                	case DSN_SIGNAL_AMORCAGE:executeRulesForDeclDSN_SIGNAL_AMORCAGE(theReportLogger, msgBlockList);break;
                	case DSN_SUBSTITUTION:executeRulesForDeclDSN_SUBSTITUTION(theReportLogger, msgBlockList);break;
                	case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE:executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger, msgBlockList);break;
                	case DSN_NEANT:executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);break;
                // Any enum constant not listed above is rejected with IllegalArgumentException
                // rather than silently skipped.
                default:throw new IllegalArgumentException();  	
	        	}
            }  
            else 
                executeAllRules(theReportLogger, msgBlockList);
        }
    }

    private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger
            , Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger
            , Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger
            , Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger
            , Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        // Runs the three rules in a fixed order on each context block, each call going through the
        // inhibition check in execRule.
        for(IMessageBlock blockRuleCtxt :msgBlockList.get("S21_G00_63")) {
        	
            execRule(ruleS21_G00_63_002_CCH_11, "S21.G00.63.002/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_63_003_CCH_13, "S21.G00.63.003/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_63_003_CCH_14, "S21.G00.63.003/CCH-14", blockRuleCtxt, theReportLogger);
        	
        }
    }

    private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger
            , Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger
            , Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger
            , Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger
            , Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    private void executeAllRules(IReportLogger theReportLogger
            , Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        // Same three rules and order as for DSN_SIGNAL_FIN_CONTRAT_UNIQUE, used when no
        // declaration type is known.
        for(IMessageBlock blockRuleCtxt :msgBlockList.get("S21_G00_63")) {
        	
            execRule(ruleS21_G00_63_002_CCH_11, "S21.G00.63.002/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_63_003_CCH_13, "S21.G00.63.003/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_63_003_CCH_14, "S21.G00.63.003/CCH-14", blockRuleCtxt, theReportLogger);
        	
        }
    }

    private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {

        // Stays null when the rule throws, so reportResult then logs nothing and the next rule
        // still runs.
        IRuleResult result = null;
        try
        {
            result = rule.run(messageBlock);
        }
        catch (Exception e)
        {
            LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
            // The cause is logged separately only when it exists and is not the exception itself,
            // avoiding a duplicate line.
            if (e.getCause() != null && e.getCause() != e)
            {
                LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
            }
            // The warning carries the full stack trace while the error lines above give only class
            // names and messages.
            LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
        }


        reportResult(result, reportLogger);
    }

    private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
        if (result != null) {
            // A rule result holds a Boolean; true means the check passed and nothing is reported.
            Boolean resultSuccess = (Boolean)result.getResult();
            if (!resultSuccess) {
                try {
                    // Only failing results are logged, so the report holds anomalies only.
                    reportLogger.logResult(result);
                } catch (TooManyAnomaliesException e) {
                    // Wrapping the anomaly-limit exception in TreeProcessingException makes it
                    // propagate out of runRules and stop further rules on this block.
                    throw new TreeProcessingException(e);
                }
            }
        }
    }

    /**
     * ruleFullId is the key looked up in the inhibition properties, in the form
     * "S21.G00.63.003/CCH-13".
     */
    private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
      /*
       * cas inhibition des regles
       */
       
      if (this.ruleInhibitionProperties == null || this.ruleInhibitionProperties.get(ruleFullId) == null
               || !RuleCriticity.INACTIVE.getLiteral().toLowerCase()
                       .equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
          // Reached when there are no properties, no entry for this rule, or an entry whose text
          // differs from the INACTIVE literal once both are lowercased; for example, mapping
          // "S21.G00.63.003/CCH-14" to the INACTIVE literal in upper case skips just that rule,
          // while any other value lets it run.
          checkRule(rule, blockRuleCtxt, theReportLogger);
      }
    }
  
    /**
    * Suppression du champ donne dans chaque bloc
    */
    private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {

        Iterator<IMessageBlock> iterator = blockIt.iterator();
        while (iterator.hasNext()) {
            IMessageBlock blockParent = iterator.next();
            blockParent.eraseField(fieldToClean);
        }
        
    }
}
