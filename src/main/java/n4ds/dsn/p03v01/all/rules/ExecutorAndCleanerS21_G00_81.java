/*
 * Checks one S21_G00_81 message block against syntactic and semantic rules, and can erase some of
 * its fields once they are no longer needed. The caller passes the block to runRules, which runs
 * the registry's syntactic rules, then may erase fields 6 and 7, then runs ten semantic rule
 * objects chosen by declaration type, then may erase fields 1, 2 and 4. Each semantic rule goes
 * through execRule, which skips rules marked inactive in the inhibition properties. Every rule
 * that runs ends in checkRule and reportResult, and only failing results reach the report logger.
 * The rule objects are built once in the constructor and reused by every call.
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

/**
 * Every field is final and set at construction. Data for each block lives only in locals of
 * runRules.
 */
public class ExecutorAndCleanerS21_G00_81 implements IExecutorAndCleaner, StructureConstants {

    /**
     * Used only by checkRule, to record rules that throw while running.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_81 .class);

    /**
     * Shared with each semantic rule built in the constructor; the class itself does not read it
     * elsewhere.
     */
    private final StandardAccessor modelAccessor;

    /**
     * Queried once per block with the block's standard description and the declaration, so the set
     * of syntactic rules returned can differ from one declaration to another.
     */
    private final IRuleRegistry syntacticRuleRegistry;

    /**
     * Maps a rule id in dotted form, such as S21.G00.81.001/CCH-16, to a criticity literal. May be
     * null, and then no rule is inhibited.
     */
    private final Properties ruleInhibitionProperties;

    // Instanciation
    final RuleS21_G00_81_001_CCH_16 ruleS21_G00_81_001_CCH_16;
    /**
     * Each semantic rule is a single instance reused for every block. The id string passed next to
     * it in execRule is the key looked up in the inhibition properties, so renaming that string
     * changes which property entry applies.
     */
    final RuleS21_G00_81_002_CCH_11 ruleS21_G00_81_002_CCH_11;
    final RuleS21_G00_81_002_CRE_11 ruleS21_G00_81_002_CRE_11;
    final RuleS21_G00_81_003_CCH_11 ruleS21_G00_81_003_CCH_11;
    final RuleS21_G00_81_003_CCH_12 ruleS21_G00_81_003_CCH_12;
    final RuleS21_G00_81_004_CCH_11 ruleS21_G00_81_004_CCH_11;
    final RuleS21_G00_81_004_CCH_12 ruleS21_G00_81_004_CCH_12;
    final RuleS21_G00_81_004_CCH_13 ruleS21_G00_81_004_CCH_13;
    final RuleS21_G00_81_005_CCH_11 ruleS21_G00_81_005_CCH_11;
    final RuleS21_G00_81_005_CRE_11 ruleS21_G00_81_005_CRE_11;

    /**
     * Constructeur
     *  @param modelAccessor
     * @param syntacticRuleRegistry
     * @param ruleInhibitionProperties
     */
    public ExecutorAndCleanerS21_G00_81(final  StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry, Properties ruleInhibitionProperties) {
        // The references are stored as given, with no null check here.
        this.modelAccessor = modelAccessor;
        this.syntacticRuleRegistry = syntacticRuleRegistry;
        // A null Properties object is accepted, because execRule tests for null before any lookup.
        this.ruleInhibitionProperties = ruleInhibitionProperties;
        // Instanciation des règles métier 
        this.ruleS21_G00_81_001_CCH_16 = new RuleS21_G00_81_001_CCH_16(modelAccessor);
        // All ten rules receive the same accessor instance, so they read the model through one
        // shared object.
        this.ruleS21_G00_81_002_CCH_11 = new RuleS21_G00_81_002_CCH_11(modelAccessor);
        this.ruleS21_G00_81_002_CRE_11 = new RuleS21_G00_81_002_CRE_11(modelAccessor);
        this.ruleS21_G00_81_003_CCH_11 = new RuleS21_G00_81_003_CCH_11(modelAccessor);
        this.ruleS21_G00_81_003_CCH_12 = new RuleS21_G00_81_003_CCH_12(modelAccessor);
        this.ruleS21_G00_81_004_CCH_11 = new RuleS21_G00_81_004_CCH_11(modelAccessor);
        this.ruleS21_G00_81_004_CCH_12 = new RuleS21_G00_81_004_CCH_12(modelAccessor);
        this.ruleS21_G00_81_004_CCH_13 = new RuleS21_G00_81_004_CCH_13(modelAccessor);
        this.ruleS21_G00_81_005_CCH_11 = new RuleS21_G00_81_005_CCH_11(modelAccessor);
        this.ruleS21_G00_81_005_CRE_11 = new RuleS21_G00_81_005_CRE_11(modelAccessor);
    }

    /**
     * The three flags act independently. With validateSyntactic false and unloadingActivated true,
     * fields 6 and 7 are still erased, while fields 1, 2 and 4 are erased only when
     * validateSemantic is also true.
     */
    @Override
    public void runRules(IMessageBlock block, final DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {

        // Stockage temporaire des blocs que l'on souhaite manipuler
        Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();

        // Bloc S21_G00_81....
        final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
        // Wraps the single block in a one-element list under the key S21_G00_81. Every semantic
        // loop and removeField call reads this same key, so each of them handles exactly this one
        // block.
        msgBlockList.put("S21_G00_81", ctxt);


        // Contrôles syntaxiques
        if (validateSyntactic) {
        	// Syntactic rules skip execRule and go straight to checkRule, so the inhibition
        	// properties never suppress them.
        	Set<? extends IRule> ruleSet = this.syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
            for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
                IRule rule = iterator.next();
                // An exception thrown by one syntactic rule is logged inside checkRule, and the
                // loop goes on with the next rule.
                this.checkRule(rule, block, theReportLogger);
            }
        }

        // Clean de la declaration une fois les contrôles syntaxiques effectués
        if (unloadingActivated) {
            // Erasing here, after the syntactic rules and before the semantic ones, lets the
            // syntactic rules see fields 6 and 7, while the semantic rules run on the block after
            // those fields are erased.
            block.eraseField(6);
            block.eraseField(7);
        }

        // Contrôle semantiques
        if (validateSemantic) {

            // A null declaration type is not an error. It selects executeAllRules, which runs
            // every semantic rule.
            if (declType != null) {
                switch (declType) {
                    // Monthly, single end-of-contract and substitution declarations run all ten
                    // rules. The other listed types map to methods with empty bodies, so no
                    // semantic rule runs for them.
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
                    // Any enum constant not listed above lands here and aborts the call with
                    // IllegalArgumentException. By then the syntactic rules and the first erasure
                    // have already run, and the final erasure below is skipped.
                    default:
                        throw new IllegalArgumentException();
                }
            } else {
                // Runs the same ten rules, in the same order, as the monthly case.
                executeAllRules(theReportLogger, msgBlockList);
            }

            // Cleanning des données qui ne sont plus nécessaires
            if (unloadingActivated) {
                // These fields are erased only after every semantic rule has had the chance to
                // read them.
                removeField(msgBlockList.get("S21_G00_81"), 1);
                removeField(msgBlockList.get("S21_G00_81"), 2);
                removeField(msgBlockList.get("S21_G00_81"), 4);
            }
        }
    }


    /**
     * Execution des contrôles métier de la déclaration S21_G00_81....
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        // The ten rules run in a fixed order on the block. If reportResult throws
        // TreeProcessingException because the anomaly limit was reached, the rules after that
        // point do not run.
        Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_81").iterator();
        while (iterator.hasNext()) {
            IMessageBlock blockRuleCtxt = iterator.next();
                    // Each call checks the inhibition properties first, so an inactive rule costs
                    // only a property lookup.
                    execRule(ruleS21_G00_81_001_CCH_16, "S21.G00.81.001/CCH-16", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_002_CCH_11, "S21.G00.81.002/CCH-11", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_002_CRE_11, "S21.G00.81.002/CRE-11", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_003_CCH_11, "S21.G00.81.003/CCH-11", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_003_CCH_12, "S21.G00.81.003/CCH-12", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_004_CCH_11, "S21.G00.81.004/CCH-11", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_004_CCH_12, "S21.G00.81.004/CCH-12", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_004_CCH_13, "S21.G00.81.004/CCH-13", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_005_CCH_11, "S21.G00.81.005/CCH-11", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_005_CRE_11, "S21.G00.81.005/CRE-11", blockRuleCtxt, theReportLogger);
        }

    }

    /**
     * Execution des contrôles métier de la déclaration S21_G00_81....
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    /**
     * Execution des contrôles métier de la déclaration S21_G00_81....
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    /**
     * Execution des contrôles métier de la déclaration S21_G00_81....
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        // Same rule list and order as the monthly declaration type.
        Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_81").iterator();
        while (iterator.hasNext()) {
            IMessageBlock blockRuleCtxt = iterator.next();
                    execRule(ruleS21_G00_81_001_CCH_16, "S21.G00.81.001/CCH-16", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_002_CCH_11, "S21.G00.81.002/CCH-11", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_002_CRE_11, "S21.G00.81.002/CRE-11", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_003_CCH_11, "S21.G00.81.003/CCH-11", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_003_CCH_12, "S21.G00.81.003/CCH-12", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_004_CCH_11, "S21.G00.81.004/CCH-11", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_004_CCH_12, "S21.G00.81.004/CCH-12", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_004_CCH_13, "S21.G00.81.004/CCH-13", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_005_CCH_11, "S21.G00.81.005/CCH-11", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_005_CRE_11, "S21.G00.81.005/CRE-11", blockRuleCtxt, theReportLogger);
        }

    }

    /**
     * Execution des contrôles métier de la déclaration S21_G00_81....
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    /**
     * Execution des contrôles métier de la déclaration S21_G00_81....
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        // Same rule list and order as the monthly declaration type.
        Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_81").iterator();
        while (iterator.hasNext()) {
            IMessageBlock blockRuleCtxt = iterator.next();
                    execRule(ruleS21_G00_81_001_CCH_16, "S21.G00.81.001/CCH-16", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_002_CCH_11, "S21.G00.81.002/CCH-11", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_002_CRE_11, "S21.G00.81.002/CRE-11", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_003_CCH_11, "S21.G00.81.003/CCH-11", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_003_CCH_12, "S21.G00.81.003/CCH-12", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_004_CCH_11, "S21.G00.81.004/CCH-11", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_004_CCH_12, "S21.G00.81.004/CCH-12", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_004_CCH_13, "S21.G00.81.004/CCH-13", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_005_CCH_11, "S21.G00.81.005/CCH-11", blockRuleCtxt, theReportLogger);
                    execRule(ruleS21_G00_81_005_CRE_11, "S21.G00.81.005/CRE-11", blockRuleCtxt, theReportLogger);
        }

    }

    /**
     * Execution des contrôles métier de la déclaration S21_G00_81....
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    /**
     * Execution des contrôles métier de la déclaration S21_G00_81....
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }


    /**
     * Execution des contrôles métier de la déclaration S21_G00_81....
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        // Reached only when runRules receives a null declaration type.
        Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_81").iterator();
        while (iterator.hasNext()) {
            IMessageBlock blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_81_001_CCH_16, "S21.G00.81.001/CCH-16", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_81_002_CCH_11, "S21.G00.81.002/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_81_002_CRE_11, "S21.G00.81.002/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_81_003_CCH_11, "S21.G00.81.003/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_81_003_CCH_12, "S21.G00.81.003/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_81_004_CCH_11, "S21.G00.81.004/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_81_004_CCH_12, "S21.G00.81.004/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_81_004_CCH_13, "S21.G00.81.004/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_81_005_CCH_11, "S21.G00.81.005/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_81_005_CRE_11, "S21.G00.81.005/CRE-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Runs one rule on the block and turns any exception from that rule into log lines instead of
     * a failure, so a rule that throws does not stop the rules after it.
     */
    private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {

        // Stays null when the rule throws. reportResult then logs nothing, so a rule that throws
        // adds no anomaly to the report.
        IRuleResult result = null;
        try {
            // Only this call is inside the try. Exceptions from reportResult below are not caught
            // here and reach the caller.
            result = rule.run(messageBlock);

        } catch (Exception e) {
            // Logs the rule's class name with the exception's class and message.
            LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
            // Logs the cause separately only when it exists and differs from the exception itself,
            // which avoids repeating the same exception for one that is its own cause.
            if (e.getCause() != null && e.getCause() != e) {
                LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
            }
            // Passing the exception as the last argument keeps the stack trace in the warning.
            LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);

        }
        reportResult(result, reportLogger);


    }
    /**
     * Only results whose value is Boolean false are sent to the report logger. A result of true is
     * dropped, and a null result, meaning the rule threw, is skipped.
     */
    private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
        if (result != null) {
            // The cast assumes every rule reports a Boolean as its result value.
            Boolean resultSuccess = (Boolean) result.getResult();
            if (!resultSuccess) {
                try {
                    // When the logger refuses more anomalies, TooManyAnomaliesException is wrapped
                    // in TreeProcessingException. That exception then passes through execRule, the
                    // rule loop and runRules, and ends processing of the block.
                    reportLogger.logResult(result);
                } catch (TooManyAnomaliesException e) {
                    throw new TreeProcessingException(e);
                }
            }
        }
    }
    /**
     * Vérification si la règle est inhibée, si ce n'est pas le cas, exécution de la règle.
     * @param rule
     * @param ruleFullId
     * @param blockRuleCtxt
     * @param theReportLogger
     * @throws TreeProcessingException
     */
    private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {

        // Ignorer l'exécution de la règle si elle est inhibée pour la déclaration
        if ((this.ruleInhibitionProperties != null) && (this.ruleInhibitionProperties.get(ruleFullId) != null) && (RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))) {
            // ne pas exécuter la règle
        } else {
            // Reached when the properties are null, when they have no entry for this id, or when
            // the entry differs from the INACTIVE literal after both are lowercased. For example,
            // an entry for S21.G00.81.003/CCH-11 holding the INACTIVE literal in any letter case
            // skips that rule, and any other value lets it run.
            checkRule(rule, blockRuleCtxt, theReportLogger);
        }

    }

    /**
     * Suppression d'un champ d'un bloc dans une liste de blocs
     * @param blockIt
     * @param fieldToClean
     */
    private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
        // Erases the same field index on every block in the list. With the one-element list built
        // in runRules, this touches only the block passed in.
        for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
            IMessageBlock blockParent =  iterator.next();
            // Called once per field index. Erasing three fields therefore walks the list three
            // times.
            blockParent.eraseField(fieldToClean);
        }
    }
}
