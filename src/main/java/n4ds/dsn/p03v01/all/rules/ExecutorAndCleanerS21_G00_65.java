/*
 * Validates one S21.G00.65 message block: it optionally runs the syntactic rules the registry
 * returns for the block, then the semantic rules chosen by declaration type, and erases fields
 * from the block when unloading is on. The block is wrapped in a one-element list keyed
 * "S21_G00_65", so each per-type method loops over it the same way. Semantic rules go through
 * execRule, which skips rules marked inactive, and then through checkRule. Syntactic rules go
 * straight to checkRule. checkRule logs rule exceptions instead of propagating them and hands
 * results to reportResult, which logs only failures.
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

/**
 * Classe qui sait executer les regles qui s'appliquent au block S21.G00.65
 */
// NOSONAR
@SuppressWarnings("unchecked")
public class ExecutorAndCleanerS21_G00_65 implements IExecutorAndCleaner, StructureConstants {
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_65.class);

    private final StandardAccessor modelAccessor;
    private final IRuleRegistry syntacticRuleRegistry;
    /**
     * May be null; read only by execRule, so it can disable semantic rules but never the syntactic
     * ones. Keys are full rule ids such as "S21.G00.65.004/CRE-11".
     */
    private final Properties ruleInhibitionProperties;

    /**
     * Chaque déclaration de regle membre va etre utilisée par au moins une methode d'execution semantique standard.
     */
    final RuleS21_G00_65_003_CCH_11 ruleS21_G00_65_003_CCH_11;
    final RuleS21_G00_65_004_CCH_11 ruleS21_G00_65_004_CCH_11;
    final RuleS21_G00_65_004_CRE_11 ruleS21_G00_65_004_CRE_11;

    /**
     * Constructeur de la classe
     *
     * @param theModelAccessor : objet gérant le modèle de la déclaration
     * @param theSyntacticRuleRegistry : registre de toutes les règles syntaxiques
     * @param theRuleInhibitionProperties : propriétes indiquant quelles règles syntaxiques désactiver (facultatif)
     */
    public ExecutorAndCleanerS21_G00_65(StandardAccessor theModelAccessor,
            IRuleRegistry theSyntacticRuleRegistry, Properties theRuleInhibitionProperties) {
        super();
        this.modelAccessor = theModelAccessor;
        this.syntacticRuleRegistry = theSyntacticRuleRegistry;
        this.ruleInhibitionProperties = theRuleInhibitionProperties;
        // The three semantic rule objects share the same model accessor and are built once, then
        // reused for every block passed to runRules.
        ruleS21_G00_65_003_CCH_11 = new RuleS21_G00_65_003_CCH_11(theModelAccessor);
        ruleS21_G00_65_004_CCH_11 = new RuleS21_G00_65_004_CCH_11(theModelAccessor);
        ruleS21_G00_65_004_CRE_11 = new RuleS21_G00_65_004_CRE_11(theModelAccessor);
    }

    /**
     * 
     * @param theMsgBlock : bloc contenant toutes les données associées aux règles
     * @param declaration : bloc contenant le lot
     * @param declType : type de la déclaration envoyée
     * @param theReportLogger : objet gérant les rapports d'anomalies
     * @param validateSyntactic : indique si l'on doit executer les tests syntaxiques
     * @param validateSemantic : indique si l'on doit executer les règles sémantiques
     * @param unloadingActivated : indique si l'on doit décharger le message
     * @throws TreeProcessingException
     */
    @Override
    public void runRules(
            final IMessageBlock theMsgBlock,
            final DeclarationDescription declaration,
            final RuleRegistryHelper.NormDeclarationType declType,
            final IReportLogger theReportLogger,
            boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {

        // Holds a single key; each executeRulesFor method reads the blocks to check from it.
        Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
        // A one-element list, so every loop over it runs exactly once, on theMsgBlock.
        Iterable<IMessageBlock> ctxt = Stream.of(theMsgBlock).collect(Collectors.toList());
        msgBlockList.put("S21_G00_65", ctxt);

        // This runs before field 4 is erased below, so syntactic rules still see field 4, while
        // semantic rules run after the erase when unloading is on.
        if (validateSyntactic) {
            // execute les verifications syntaxiques pour le nouveau bloc de donnees
            final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) theMsgBlock.getStandardBlockDescription(), declaration);
            // Called without the inhibition check of execRule, so properties cannot switch these
            // rules off.
            for (IRule rule : ruleSet) {
                checkRule(rule, theMsgBlock, theReportLogger);
            }
        }

        // Field 4 is erased whenever unloading is on, even if validateSemantic is false.
        if (unloadingActivated) {
            // efface le champ 4 du bloc
            theMsgBlock.eraseField(4);
        }

        if (validateSemantic) {
            // determine l'ensemble des regles statiques a executer
            if (declType != null) {
                // Several types map to empty methods, so for them no semantic rule runs on this
                // block; the syntactic checks and the erasures still happen.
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
                    // Reached only by a NormDeclarationType constant not listed above; the
                    // exception leaves runRules and the erasure of fields 2 and 3 is skipped.
                    throw new IllegalArgumentException();
                }
            } else {
                // si pas de type de declaration, toutes les regles sont executees
                executeAllRules(theReportLogger, msgBlockList);
            }

            // Fields 2 and 3 are erased only when both semantic validation and unloading are on,
            // and only after the semantic rules have run, so those rules can still read them.
            if (unloadingActivated) {
                // efface en memoire les champs 2 et 3 des blocs traites
                removeField(msgBlockList.get("S21_G00_65"), 2);
                removeField(msgBlockList.get("S21_G00_65"), 3);
            }
        }
    }

    // ====================================================================
    // fonctions appelees en fonction du type de message
    // ====================================================================
    private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger,
            Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        // Runs all three semantic rules in the order 003/CCH-11, 004/CCH-11, 004/CRE-11, the same
        // set and order as executeAllRules.
        for (IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_65")) {
            execRule(ruleS21_G00_65_003_CCH_11, "S21.G00.65.003/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_65_004_CCH_11, "S21.G00.65.004/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_65_004_CRE_11, "S21.G00.65.004/CRE-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Like the ARRET_TRAVAIL, SUBSTITUTION, DECLARATION_PREALABLE_EMBAUCHE and NEANT methods, this
     * runs no semantic rule for this block.
     */
    private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger,
            Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger,
            Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger,
            Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        // Only rule 003/CCH-11 applies for this declaration type.
        for (IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_65")) {
            execRule(ruleS21_G00_65_003_CCH_11, "S21.G00.65.003/CCH-11", blockRuleCtxt, theReportLogger);
        }
    }

    private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger,
            Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        // Only the two rules on item 004 apply here; 003/CCH-11 is not run.
        for (IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_65")) {
            execRule(ruleS21_G00_65_004_CCH_11, "S21.G00.65.004/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_65_004_CRE_11, "S21.G00.65.004/CRE-11", blockRuleCtxt, theReportLogger);
        }
    }

    private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger,
            Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger,
            Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger,
            Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    private void executeAllRules(IReportLogger theReportLogger,
            Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        // Used when declType is null; runs the same three rules as the monthly declaration.
        for (IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_65")) {
            execRule(ruleS21_G00_65_003_CCH_11, "S21.G00.65.003/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_65_004_CCH_11, "S21.G00.65.004/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_65_004_CRE_11, "S21.G00.65.004/CRE-11", blockRuleCtxt, theReportLogger);
        }
    }

    // ====================================================================
    // fonctions annexes
    // ====================================================================

    private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {
        // Stays null when the rule throws, so reportResult then logs no anomaly: a failing rule
        // leaves only log lines, and processing moves on to the next rule.
        IRuleResult result = null;
        try {
            result = rule.run(messageBlock);
        } catch (Exception e) {
            LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - " //$NON-NLS-1$ //$NON-NLS-2$
                    + e.getClass().getName() + ", message = " + e.getMessage()); //$NON-NLS-1 //$NON-NLS-2
            // The cause is logged separately only when it exists and is a different object from
            // the exception itself.
            if ((e.getCause() != null) && (e.getCause() != e)) {
                LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());//$NON-NLS-1 //$NON-NLS-2
            }
            // Logs at warn level with the full stack trace, after the two error lines above.
            LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " //$NON-NLS-1$ //$NON-NLS-2$
                    + e.getMessage(), e);
        }
        // reporting
        reportResult(result, reportLogger);
    }

    private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
        if (result != null) {
            // A result counts as failed only when getResult() returns Boolean false; successful
            // results are never sent to the report logger.
            final Boolean resultSuccess = (Boolean) result.getResult();
            if (!resultSuccess) {
                try {
                    reportLogger.logResult(result);
                } catch (TooManyAnomaliesException e) {
                    // reportResult is called after the try block in checkRule, so this wrapped
                    // exception escapes its catch. It propagates out of runRules and stops the
                    // remaining rules for the block.
                    throw new TreeProcessingException(e);
                }
            }
        }
    }

    /**
     * ruleFullId is the key looked up in the inhibition properties, so it has to match the
     * property name exactly, for example "S21.G00.65.003/CCH-11".
     */
    private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
        // The rule runs when there are no properties, when the key is absent, or when its value
        // differs from RuleCriticity.INACTIVE's literal ignoring case. Example: if
        // "S21.G00.65.004/CRE-11" is set to that literal in any mix of upper and lower case, the
        // rule is skipped. Any other value lets it run.
        if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null
                || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
            checkRule(rule, blockRuleCtxt, theReportLogger);
        }
    }

    private void removeField(Iterable<IMessageBlock> blockIt, final int fieldToClean) {
        // Erases the field on every block in the iterable; from runRules it is the single wrapped
        // block.
        for (IMessageBlock blockParent : blockIt) {
            blockParent.eraseField(fieldToClean);
        }
    }

}
