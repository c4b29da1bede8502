/*
 * Validates a single S21_G00_85 message block, then optionally erases that block's fields.
 * Syntactic rules come from a registry. Semantic rules are eighteen objects built once in the
 * constructor over the shared model accessor. runRules wraps the block in a one-element list and
 * stores it under the key "S21_G00_85" in a map that the per-declaration-type methods and the
 * unloading step read. Syntactic rules go straight to checkRule. Semantic rules pass through
 * execRule, which first consults the inhibition properties. checkRule turns a rule exception into
 * log lines. reportResult forwards only failed results to the report logger, and a
 * TooManyAnomaliesException from that logger becomes a TreeProcessingException.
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

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class rule executor and cleaner for the BlockDescription S21_G00_85. rule run and clean optional data unloading
 */
public class ExecutorAndCleanerS21_G00_85 implements IExecutorAndCleaner, StructureConstants {

    /* Logger */
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_85.class);

    /* Le modèle de la déclaration */
    private final StandardAccessor modelAccessor;

    /* Registre des règles syntaxiques */
    private final IRuleRegistry syntacticRuleRegistry;

    /* Fichier de propriétés pour l'inhibition des règles */
    private final Properties ruleInhibitionProperties;

    /* rule instance */
    final RuleS21_G00_85_001_CCH_11 ruleS21_G00_85_001_CCH_11;
    /**
     * Like the field just above, each rule instance is created once in the constructor with the
     * same model accessor. It is then reused for every block passed to runRules on this executor.
     */
    final RuleS21_G00_85_001_CCH_12 ruleS21_G00_85_001_CCH_12;
    final RuleS21_G00_85_001_CCH_13 ruleS21_G00_85_001_CCH_13;
    final RuleS21_G00_85_001_CME_11 ruleS21_G00_85_001_CME_11;
    final RuleS21_G00_85_002_CRE_11 ruleS21_G00_85_002_CRE_11;
    final RuleS21_G00_85_003_CSL_11 ruleS21_G00_85_003_CSL_11;
    final RuleS21_G00_85_004_CCH_12 ruleS21_G00_85_004_CCH_12;
    final RuleS21_G00_85_004_CRE_11 ruleS21_G00_85_004_CRE_11;
    final RuleS21_G00_85_005_CCH_11 ruleS21_G00_85_005_CCH_11;
    final RuleS21_G00_85_005_CSL_11 ruleS21_G00_85_005_CSL_11;
    final RuleS21_G00_85_006_CRE_11 ruleS21_G00_85_006_CRE_11;
    final RuleS21_G00_85_007_CSL_11 ruleS21_G00_85_007_CSL_11;
    final RuleS21_G00_85_008_CSL_11 ruleS21_G00_85_008_CSL_11;
    final RuleS21_G00_85_009_CSL_11 ruleS21_G00_85_009_CSL_11;
    final RuleS21_G00_85_011_CCH_11 ruleS21_G00_85_011_CCH_11;
    final RuleS21_G00_85_011_CRE_11 ruleS21_G00_85_011_CRE_11;
    final RuleS21_G00_85_850_CCH_11 ruleS21_G00_85_850_CCH_11;
    final RuleS21_G00_85_910_CCH_11 ruleS21_G00_85_910_CCH_11;

    /** Default constructor
     * @param aModelAccessor accessor to bloc model
     * @param aSyntacticRuleRegistry rule registry
     * @param aRuleInhibitionProperties property file to inhibit rules
     */
    public ExecutorAndCleanerS21_G00_85(StandardAccessor aModelAccessor,
                                        IRuleRegistry aSyntacticRuleRegistry,
                                        Properties aRuleInhibitionProperties) {
        // The accessor must be assigned before the rules are built, because every rule constructor
        // below receives this.modelAccessor. Building them first would hand each rule a null
        // accessor.
        this.modelAccessor = aModelAccessor;
        this.syntacticRuleRegistry = aSyntacticRuleRegistry;
        this.ruleInhibitionProperties = aRuleInhibitionProperties;
        // All eighteen rules share this one accessor instance rather than each getting its own.
        this.ruleS21_G00_85_001_CCH_11 = new RuleS21_G00_85_001_CCH_11(this.modelAccessor);
        this.ruleS21_G00_85_001_CCH_12 = new RuleS21_G00_85_001_CCH_12(this.modelAccessor);
        this.ruleS21_G00_85_001_CCH_13 = new RuleS21_G00_85_001_CCH_13(this.modelAccessor);
        this.ruleS21_G00_85_001_CME_11 = new RuleS21_G00_85_001_CME_11(this.modelAccessor);
        this.ruleS21_G00_85_002_CRE_11 = new RuleS21_G00_85_002_CRE_11(this.modelAccessor);
        this.ruleS21_G00_85_003_CSL_11 = new RuleS21_G00_85_003_CSL_11(this.modelAccessor);
        this.ruleS21_G00_85_004_CCH_12 = new RuleS21_G00_85_004_CCH_12(this.modelAccessor);
        this.ruleS21_G00_85_004_CRE_11 = new RuleS21_G00_85_004_CRE_11(this.modelAccessor);
        this.ruleS21_G00_85_005_CCH_11 = new RuleS21_G00_85_005_CCH_11(this.modelAccessor);
        this.ruleS21_G00_85_005_CSL_11 = new RuleS21_G00_85_005_CSL_11(this.modelAccessor);
        this.ruleS21_G00_85_006_CRE_11 = new RuleS21_G00_85_006_CRE_11(this.modelAccessor);
        this.ruleS21_G00_85_007_CSL_11 = new RuleS21_G00_85_007_CSL_11(this.modelAccessor);
        this.ruleS21_G00_85_008_CSL_11 = new RuleS21_G00_85_008_CSL_11(this.modelAccessor);
        this.ruleS21_G00_85_009_CSL_11 = new RuleS21_G00_85_009_CSL_11(this.modelAccessor);
        this.ruleS21_G00_85_011_CCH_11 = new RuleS21_G00_85_011_CCH_11(this.modelAccessor);
        this.ruleS21_G00_85_011_CRE_11 = new RuleS21_G00_85_011_CRE_11(this.modelAccessor);
        this.ruleS21_G00_85_850_CCH_11 = new RuleS21_G00_85_850_CCH_11(this.modelAccessor);
        this.ruleS21_G00_85_910_CCH_11 = new RuleS21_G00_85_910_CCH_11(this.modelAccessor);
    }

    /**
     * Run rule for a block
     *
     * @param block the currently analyzed root block
     * @param currentDeclaration the currently analyzed declaration
     * @param theReportLogger the logger for the reporting
     * @throws TreeProcessingException
     */
    @Override
    public void runRules(IMessageBlock block, DeclarationDescription currentDeclaration,
                            RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger,
                            boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated)
            throws TreeProcessingException {

        /* Init */
        Iterable<IMessageBlock> ctxt;
        // Only the key "S21_G00_85" is ever put into this map. Every semantic method and the
        // unloading step fetch that same key, so renaming it in one place breaks the lookups
        // elsewhere.
        Map<String, Iterable<IMessageBlock>> msgBlockList = new java.util.HashMap<>();

        /* ************** */
        /* Syntactic rule */
        /* ************** */
        ctxt =  java.util.stream.Stream.of(block)
                .collect(Collectors.toList());
        // The list holds exactly the one block passed in, so each loop over it below runs once.
        // The put happens before the validateSyntactic test, so the semantic methods and unloading
        // still find the entry when syntactic validation is off.
        msgBlockList.put("S21_G00_85",ctxt);
        // Syntactic rules are selected by the block's standard description and the current
        // declaration. They call checkRule directly, so the inhibition properties used by execRule
        // never apply to them.
        if (validateSyntactic) {

            /* Execution des règles syntaxiques */
            Set<? extends IRule> ruleSet =
                    syntacticRuleRegistry.getRulesForContext(
                            (BlockDescription)block.getStandardBlockDescription(), currentDeclaration);
            // The registry returns a wildcard set, so the iterator is raw and each element is cast
            // to IRule in the loop.
            Iterator<?> iterator = ruleSet.iterator();

            // An empty rule set simply skips the loop; nothing is reported.
            while (iterator.hasNext()) {
                IRule rule = (IRule) iterator.next();
                // An exception inside one rule is logged by checkRule and the loop continues. Only
                // a TooManyAnomaliesException raised while reporting stops it, as a
                // TreeProcessingException.
                checkRule( rule, block, theReportLogger);
            }
        }

        /* ************** */
        /* Semantic rule */
        /* ************** */
        if (validateSemantic) {

            /* Selon le type d'intégration */
            if (declType != null) {
                // Three types run the same full eighteen-rule list: DSN_Mensuelle,
                // DSN_SIGNAL_FIN_CONTRAT_UNIQUE and DSN_SIGNAL_AMORCAGE. A null type does too,
                // through executeAllRules. The other five listed types call methods with empty
                // bodies, so no semantic rule runs for them.
                switch (declType) {
                    case DSN_Mensuelle:
                        executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList);
                        break;
                    // executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL is empty. For this type only
                    // the syntactic checks report anything, but the field erasure below still
                    // happens.
                    case DSN_SIGNAL_REPRISE_TRAVAIL:
                        executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(theReportLogger, msgBlockList);
                        break;
                    // Empty method as well, so this type reports no semantic anomaly for the
                    // block.
                    case DSN_SIGNAL_ARRET_TRAVAIL:
                        executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(theReportLogger, msgBlockList);
                        break;
                    case DSN_SIGNAL_FIN_CONTRAT_UNIQUE:
                        executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(theReportLogger, msgBlockList);
                        break;
                    case DSN_SIGNAL_AMORCAGE:
                        executeRulesForDeclDSN_SIGNAL_AMORCAGE(theReportLogger, msgBlockList);
                        break;
                    // Empty method; a substitution declaration runs no semantic rule on this
                    // block.
                    case DSN_SUBSTITUTION:
                        executeRulesForDeclDSN_SUBSTITUTION(theReportLogger, msgBlockList);
                        break;
                    // Empty method; no semantic rule runs for this type.
                    case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE:
                        executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger, msgBlockList);
                        break;
                    // Empty method; a DSN_NEANT declaration gets no semantic checks here.
                    case DSN_NEANT:
                        executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);
                        break;
                    // The default branch is reached only by a NormDeclarationType constant not
                    // listed above.
                    default:
                        // The exception carries no message. By this point the syntactic anomalies
                        // are already reported, and the unloading step below is skipped because
                        // the throw leaves the method.
                        throw new IllegalArgumentException();
                }
            } else {
                // Valeurs historique
                executeAllRules(theReportLogger, msgBlockList);
            }

            // Unloading sits inside the validateSemantic branch, so with semantic validation off
            // the fields are kept even when unloadingActivated is true. It also comes after the
            // rules, so every rule reads the block before its fields are erased.
            if (unloadingActivated) {
                /* Unloading des Champs du bloc */
                removeField(msgBlockList.get("S21_G00_85"), 1);
                // Fields 1 to 12 are erased in ascending order, one call per field, starting with
                // field 1 on the line above. Each call walks the one-block list again.
                removeField(msgBlockList.get("S21_G00_85"), 2);
                removeField(msgBlockList.get("S21_G00_85"), 3);
                removeField(msgBlockList.get("S21_G00_85"), 4);
                removeField(msgBlockList.get("S21_G00_85"), 5);
                removeField(msgBlockList.get("S21_G00_85"), 6);
                removeField(msgBlockList.get("S21_G00_85"), 7);
                removeField(msgBlockList.get("S21_G00_85"), 8);
                removeField(msgBlockList.get("S21_G00_85"), 9);
                removeField(msgBlockList.get("S21_G00_85"), 10);
                removeField(msgBlockList.get("S21_G00_85"), 11);
                removeField(msgBlockList.get("S21_G00_85"), 12);
            }

        }
    }

    /**
     * Sous ensemble de règles à déclencher pour le type d'intégration 'DSN Mensuelle'.
     * @param theReportLogger
     * @param msgBlockList resultat des filtres
     */
    private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger,
                                                  Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        /* Iterator */
        Iterator<IMessageBlock> iterator;

        /* Validation du bloc S21_G00_85 */
        iterator = msgBlockList.get("S21_G00_85").iterator();
        // The list holds the single block, so the eighteen rules run once, in this fixed order.
        // Reports therefore appear in this order for the block.
        while (iterator.hasNext()) {
            IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();
            // The id string is the key looked up in the inhibition properties. Setting
            // "S21.G00.85.001/CCH-11" to the INACTIVE literal, in any letter case, skips only this
            // call.
            execRule(this.ruleS21_G00_85_001_CCH_11, "S21.G00.85.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_001_CCH_12, "S21.G00.85.001/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_001_CCH_13, "S21.G00.85.001/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_001_CME_11, "S21.G00.85.001/CME-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_002_CRE_11, "S21.G00.85.002/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_003_CSL_11, "S21.G00.85.003/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_004_CCH_12, "S21.G00.85.004/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_004_CRE_11, "S21.G00.85.004/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_005_CCH_11, "S21.G00.85.005/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_005_CSL_11, "S21.G00.85.005/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_006_CRE_11, "S21.G00.85.006/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_007_CSL_11, "S21.G00.85.007/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_008_CSL_11, "S21.G00.85.008/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_009_CSL_11, "S21.G00.85.009/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_011_CCH_11, "S21.G00.85.011/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_011_CRE_11, "S21.G00.85.011/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_850_CCH_11, "S21.G00.85.850/CCH-11", blockRuleCtxt, theReportLogger);
            // A TreeProcessingException from any execRule above leaves this loop at once, so the
            // remaining rules in the list do not run.
            execRule(this.ruleS21_G00_85_910_CCH_11, "S21.G00.85.910/CCH-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Sous ensemble de règles à déclencher pour le type d'intégration 'DSN_SIGNAL_REPRISE_TRAVAIL'.
     * @param theReportLogger
     * @param msgBlockList resultat des filtres
     */
    private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger,
                                                               Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    /**
     * Sous ensemble de règles à déclencher pour le type d'intégration 'DSN_SIGNAL_ARRET_TRAVAIL'.
     * @param theReportLogger
     * @param msgBlockList resultat des filtres
     */
    private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger,
                                                             Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    /**
     * Sous ensemble de règles à déclencher pour le type d'intégration 'DSN_SIGNAL_FIN_CONTRAT_UNIQUE'.
     * @param theReportLogger
     * @param msgBlockList resultat des filtres
     */
    private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger,
                                                                  Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        /* Iterator */
        Iterator<IMessageBlock> iterator;

        /* Validation du bloc S21_G00_85 */
        iterator = msgBlockList.get("S21_G00_85").iterator();
        // Same eighteen calls in the same order as the DSN_Mensuelle method. A rule added to one
        // list has to be added to each copy where it should run.
        while (iterator.hasNext()) {
            IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();
            execRule(this.ruleS21_G00_85_001_CCH_11, "S21.G00.85.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_001_CCH_12, "S21.G00.85.001/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_001_CCH_13, "S21.G00.85.001/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_001_CME_11, "S21.G00.85.001/CME-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_002_CRE_11, "S21.G00.85.002/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_003_CSL_11, "S21.G00.85.003/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_004_CCH_12, "S21.G00.85.004/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_004_CRE_11, "S21.G00.85.004/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_005_CCH_11, "S21.G00.85.005/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_005_CSL_11, "S21.G00.85.005/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_006_CRE_11, "S21.G00.85.006/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_007_CSL_11, "S21.G00.85.007/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_008_CSL_11, "S21.G00.85.008/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_009_CSL_11, "S21.G00.85.009/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_011_CCH_11, "S21.G00.85.011/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_011_CRE_11, "S21.G00.85.011/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_850_CCH_11, "S21.G00.85.850/CCH-11", blockRuleCtxt, theReportLogger);
            // Last rule in the list; after it, control returns to runRules for the optional
            // unloading.
            execRule(this.ruleS21_G00_85_910_CCH_11, "S21.G00.85.910/CCH-11", blockRuleCtxt, theReportLogger);
        }

    }

    /**
     * Sous ensemble de règles à déclencher pour le type d'intégration 'DSN_SIGNAL_AMORCAGE'.
     * @param theReportLogger
     * @param msgBlockList resultat des filtres
     */
    private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger,
                                                        Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        /* Iterator */
        Iterator<IMessageBlock> iterator;

        /* Validation du bloc S21_G00_85 */
        iterator = msgBlockList.get("S21_G00_85").iterator();
        // Identical rule list to DSN_Mensuelle and DSN_SIGNAL_FIN_CONTRAT_UNIQUE, each rule gated
        // by its own id in execRule.
        while (iterator.hasNext()) {
            IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();
            execRule(this.ruleS21_G00_85_001_CCH_11, "S21.G00.85.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_001_CCH_12, "S21.G00.85.001/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_001_CCH_13, "S21.G00.85.001/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_001_CME_11, "S21.G00.85.001/CME-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_002_CRE_11, "S21.G00.85.002/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_003_CSL_11, "S21.G00.85.003/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_004_CCH_12, "S21.G00.85.004/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_004_CRE_11, "S21.G00.85.004/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_005_CCH_11, "S21.G00.85.005/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_005_CSL_11, "S21.G00.85.005/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_006_CRE_11, "S21.G00.85.006/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_007_CSL_11, "S21.G00.85.007/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_008_CSL_11, "S21.G00.85.008/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_009_CSL_11, "S21.G00.85.009/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_011_CCH_11, "S21.G00.85.011/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_011_CRE_11, "S21.G00.85.011/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_850_CCH_11, "S21.G00.85.850/CCH-11", blockRuleCtxt, theReportLogger);
            // Reaching the end of the list means every non-inhibited rule ran and each failure was
            // passed to the report logger.
            execRule(this.ruleS21_G00_85_910_CCH_11, "S21.G00.85.910/CCH-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Sous ensemble de règles à déclencher pour le type d'intégration 'DSN_SUBSTITUTION'.
     * @param theReportLogger
     * @param msgBlockList resultat des filtres
     */
    private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger,
                                                     Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    /**
     * Sous ensemble de règles à déclencher pour le type d'intégration 'DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE'.
     * @param theReportLogger
     * @param msgBlockList resultat des filtres
     */
    private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger,
                                                                              Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    /**
     * Sous ensemble de règles à déclencher pour le type d'intégration 'DSN_NEANT'.
     * @param theReportLogger
     * @param msgBlockList resultat des filtres
     */
    private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger,
                                              Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    /**
     * Ensemble des règles à déclencher lorsqu'aucun type d'intégration n'est fourni.
     * @param theReportLogger
     * @param msgBlockList resultat des filtres
     */
    private void executeAllRules(IReportLogger theReportLogger,
                                 Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        /* Iterator */
        Iterator<IMessageBlock> iterator;

        /* Validation du bloc S21_G00_85 */
        iterator = msgBlockList.get("S21_G00_85").iterator();
        // Used when no declaration type is given. It runs the same eighteen rules as the
        // DSN_Mensuelle method, in the same order.
        while (iterator.hasNext()) {
            IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();
            execRule(this.ruleS21_G00_85_001_CCH_11, "S21.G00.85.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_001_CCH_12, "S21.G00.85.001/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_001_CCH_13, "S21.G00.85.001/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_001_CME_11, "S21.G00.85.001/CME-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_002_CRE_11, "S21.G00.85.002/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_003_CSL_11, "S21.G00.85.003/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_004_CCH_12, "S21.G00.85.004/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_004_CRE_11, "S21.G00.85.004/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_005_CCH_11, "S21.G00.85.005/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_005_CSL_11, "S21.G00.85.005/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_006_CRE_11, "S21.G00.85.006/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_007_CSL_11, "S21.G00.85.007/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_008_CSL_11, "S21.G00.85.008/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_009_CSL_11, "S21.G00.85.009/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_011_CCH_11, "S21.G00.85.011/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_011_CRE_11, "S21.G00.85.011/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_85_850_CCH_11, "S21.G00.85.850/CCH-11", blockRuleCtxt, theReportLogger);
            // As in the typed methods, the id string passed here must match the inhibition key
            // exactly, including dots, slash and hyphen, for the rule to be skippable.
            execRule(this.ruleS21_G00_85_910_CCH_11, "S21.G00.85.910/CCH-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Run rule and manage the exception
     */
    private void checkRule(IRule rule,
                           IMessageBlock messageBlock,
                           IReportLogger reportLogger)
            throws TreeProcessingException {

        // The result stays null when rule.run throws. reportResult reads that as nothing to
        // report, so a crashing rule adds no anomaly to the report.
        IRuleResult result = null;

        // The catch covers any Exception from the rule, checked or unchecked. An Error still
        // propagates out of runRules.
        try {
            // rule.run works on the block it is given.
            result = rule.run(messageBlock);
        } catch (Exception e) {
            // The first error line names the rule class, the exception class and its message. A
            // null message prints as the text "null".
            this.LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() +
                    " - " + e.getClass().getName() + ", message = " + e.getMessage());
            // The cause is logged only when it exists and is not the exception itself, which
            // avoids a duplicate line for self-referencing causes.
            if (e.getCause() != null && e.getCause() != e)
                this.LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
            // Passing e as the last argument makes SLF4J log the full stack trace at warn level,
            // alongside the rule code.
            this.LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(),e);
        }
        // Runs on both paths; after an exception it receives null and does nothing.
        reportResult(result, reportLogger);
    }

    /**
     * Report results
     */
    private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
        // A null result, from a rule that threw, is skipped silently.
        if (result != null) {
            // getResult must return a non-null Boolean. Any other type fails the cast, and null
            // fails when unboxed in the test below.
            Boolean resultSuccess = (Boolean) result.getResult();
            // Only failed results reach the report logger; a passing rule leaves no entry.
            if (!resultSuccess) {
                try {
                    // The report logger decides how the failure is recorded. It may throw
                    // TooManyAnomaliesException once its limit is reached.
                    reportLogger.logResult(result);
                } catch (TooManyAnomaliesException e) {
                    // Wrapping into TreeProcessingException propagates out of runRules. That stops
                    // the remaining rules for this block and skips the field unloading.
                    throw new TreeProcessingException(e);
                }
            }
        }
    }

    /**
     * Check if rule is inhibited
     * @param rule rule
     * @param ruleFullId id complet rule
     * @param blockRuleCtxt context
     * @param theReportLogger logger
     * @throws TreeProcessingException exception
     */
    private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt,
                          IReportLogger theReportLogger) throws TreeProcessingException {
        // The rule runs in three cases: the properties are absent, the id has no entry, or the
        // entry differs from the INACTIVE literal once both are lower-cased. Example: an entry
        // equal to that literal in upper case skips the rule, while any other value lets it run.
        // The null checks come first so that toString is never called on a missing entry.
        if ( this.ruleInhibitionProperties == null ||
                this.ruleInhibitionProperties.get(ruleFullId) == null ||
                !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(
                    this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
            // Inhibited rules are skipped without any log line or report entry.
            checkRule( rule, blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Erases a field of every block when unloading is activated
     * @param blockIt Iterateur sur le bloc trié
     * @param consumeField number of the field to erase
     */
    private void removeField(Iterable<IMessageBlock> blockIt, int consumeField) {
        // Walks every block in the iterable, which in practice is the single block stored under
        // "S21_G00_85".
        Iterator<IMessageBlock> iterator;
        IMessageBlock blockParent;
        // blockIt must not be null. runRules always passes the value it stored under the same key.
        iterator = blockIt.iterator();
        while (iterator.hasNext()) {
            blockParent = (IMessageBlock) iterator.next();
            // eraseField is given the field number as passed, from 1 to 12 in runRules. What
            // erasing does to the block is decided by the IMessageBlock implementation.
            blockParent.eraseField(consumeField);
        }
    }

}
