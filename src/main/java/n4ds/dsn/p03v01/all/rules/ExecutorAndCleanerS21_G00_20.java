/*
 * Validates one S21.G00.20 message block and can strip parts of it afterwards. runRules first runs
 * the syntactic rules that the registry returns for the block. If unloading is on, it then erases
 * field 9. Next it runs the semantic rules picked by declaration type, and if unloading is on it
 * erases more fields once those rules are done. Semantic rules pass through execRule, which skips
 * rules switched off in the inhibition properties, then checkRule, which contains rule exceptions,
 * then reportResult, which logs failed results. Rule instances are built once in the constructor,
 * all share the same model accessor, and are reused for every block passed in.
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

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe ExecutorAndCleaner du bloc S21.G00.20.
 */
public class ExecutorAndCleanerS21_G00_20 implements IExecutorAndCleaner, StructureConstants {

    /**
     * Instance field rather than static, so each executor holds its own logger reference; it only
     * records exceptions thrown by rules in checkRule.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_20.class);

    /**
     * Same accessor handed to every rule constructor, so all semantic rules read one shared model.
     */
    private final StandardAccessor modelAccessor;

    /**
     * Queried once per runRules call with the block's description and the declaration, to get the
     * syntactic rules that apply in that context.
     */
    private final IRuleRegistry syntacticRuleRegistry;

    /**
     * Keys are full rule ids such as "S21.G00.20.004/CSL-11"; a value equal, ignoring case, to the
     * INACTIVE criticity literal disables that rule. It may be null, in which case every semantic
     * rule runs.
     */
    private final Properties ruleInhibitionProperties;


    /**
     * regle : S21.G00.20.001/CRE-11
     */
    final RuleS21_G00_20_001_CRE_11 ruleS21_G00_20_001_CRE_11;

    /**
     * regle : S21.G00.20.002/CCH-11
     */
    final RuleS21_G00_20_002_CCH_11 ruleS21_G00_20_002_CCH_11;

    /**
     * regle : S21.G00.20.004/CCH-13
     */
    final RuleS21_G00_20_004_CCH_13 ruleS21_G00_20_004_CCH_13;

    /**
     * regle : S21.G00.20.004/CSL-11
     */
    final RuleS21_G00_20_004_CSL_11 ruleS21_G00_20_004_CSL_11;

    /**
     * regle : S21.G00.20.004/CSL-13
     */
    final RuleS21_G00_20_004_CSL_13 ruleS21_G00_20_004_CSL_13;

    /**
     * regle : S21.G00.20.005/CCH-12
     */
    final RuleS21_G00_20_005_CCH_12 ruleS21_G00_20_005_CCH_12;

    /**
     * regle : S21.G00.20.005/CCH-13
     */
    final RuleS21_G00_20_005_CCH_13 ruleS21_G00_20_005_CCH_13;

    /**
     * regle : S21.G00.20.006/CCH-11
     */
    final RuleS21_G00_20_006_CCH_11 ruleS21_G00_20_006_CCH_11;

    /**
     * regle : S21.G00.20.006/CCH-12
     */
    final RuleS21_G00_20_006_CCH_12 ruleS21_G00_20_006_CCH_12;

    /**
     * regle : S21.G00.20.007/CCH-11
     */
    final RuleS21_G00_20_007_CCH_11 ruleS21_G00_20_007_CCH_11;

    /**
     * regle : S21.G00.20.007/CCH-12
     */
    final RuleS21_G00_20_007_CCH_12 ruleS21_G00_20_007_CCH_12;

    /**
     * regle : S21.G00.20.008/CCH-11
     */
    final RuleS21_G00_20_008_CCH_11 ruleS21_G00_20_008_CCH_11;

    /**
     * regle : S21.G00.20.008/CCH-12
     */
    final RuleS21_G00_20_008_CCH_12 ruleS21_G00_20_008_CCH_12;

    /**
     * regle : S21.G00.20.008/CCH-13
     */
    final RuleS21_G00_20_008_CCH_13 ruleS21_G00_20_008_CCH_13;

    /**
     * regle : S21.G00.20.008/CCH-14
     */
    final RuleS21_G00_20_008_CCH_14 ruleS21_G00_20_008_CCH_14;

    /**
     * regle : S21.G00.20.008/CCH-15
     */
    final RuleS21_G00_20_008_CCH_15 ruleS21_G00_20_008_CCH_15;

    /**
     * regle : S21.G00.20.010/CCH-12
     */
    final RuleS21_G00_20_010_CCH_12 ruleS21_G00_20_010_CCH_12;

    /**
     * regle : S21.G00.20.010/CCH-14
     */
    final RuleS21_G00_20_010_CCH_14 ruleS21_G00_20_010_CCH_14;

    /**
     * regle : S21.G00.20.010/SIG-13
     */
    final RuleS21_G00_20_010_SIG_13 ruleS21_G00_20_010_SIG_13;

    /**
     * regle : S21.G00.20.012/CCH-13
     */
    final RuleS21_G00_20_012_CCH_13 ruleS21_G00_20_012_CCH_13;

    /**
     * regle : S21.G00.20.014/CCH-11
     */
    final RuleS21_G00_20_014_CCH_11 ruleS21_G00_20_014_CCH_11;

    /**
     * All 21 semantic rules are built eagerly here, so later calls only look them up through the
     * fields.
     */
    public ExecutorAndCleanerS21_G00_20(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry, Properties ruleInhibitionProperties) {
        this.modelAccessor = modelAccessor;
        this.syntacticRuleRegistry = syntacticRuleRegistry;
        this.ruleInhibitionProperties = ruleInhibitionProperties;

        this.ruleS21_G00_20_001_CRE_11 = new RuleS21_G00_20_001_CRE_11(modelAccessor);
        this.ruleS21_G00_20_002_CCH_11 = new RuleS21_G00_20_002_CCH_11(modelAccessor);
        this.ruleS21_G00_20_004_CCH_13 = new RuleS21_G00_20_004_CCH_13(modelAccessor);
        this.ruleS21_G00_20_004_CSL_11 = new RuleS21_G00_20_004_CSL_11(modelAccessor);
        this.ruleS21_G00_20_004_CSL_13 = new RuleS21_G00_20_004_CSL_13(modelAccessor);
        this.ruleS21_G00_20_005_CCH_12 = new RuleS21_G00_20_005_CCH_12(modelAccessor);
        this.ruleS21_G00_20_005_CCH_13 = new RuleS21_G00_20_005_CCH_13(modelAccessor);
        this.ruleS21_G00_20_006_CCH_11 = new RuleS21_G00_20_006_CCH_11(modelAccessor);
        this.ruleS21_G00_20_006_CCH_12 = new RuleS21_G00_20_006_CCH_12(modelAccessor);
        this.ruleS21_G00_20_007_CCH_11 = new RuleS21_G00_20_007_CCH_11(modelAccessor);
        this.ruleS21_G00_20_007_CCH_12 = new RuleS21_G00_20_007_CCH_12(modelAccessor);
        this.ruleS21_G00_20_008_CCH_11 = new RuleS21_G00_20_008_CCH_11(modelAccessor);
        this.ruleS21_G00_20_008_CCH_12 = new RuleS21_G00_20_008_CCH_12(modelAccessor);
        this.ruleS21_G00_20_008_CCH_13 = new RuleS21_G00_20_008_CCH_13(modelAccessor);
        this.ruleS21_G00_20_008_CCH_14 = new RuleS21_G00_20_008_CCH_14(modelAccessor);
        this.ruleS21_G00_20_008_CCH_15 = new RuleS21_G00_20_008_CCH_15(modelAccessor);
        this.ruleS21_G00_20_010_CCH_12 = new RuleS21_G00_20_010_CCH_12(modelAccessor);
        this.ruleS21_G00_20_010_CCH_14 = new RuleS21_G00_20_010_CCH_14(modelAccessor);
        this.ruleS21_G00_20_010_SIG_13 = new RuleS21_G00_20_010_SIG_13(modelAccessor);
        this.ruleS21_G00_20_012_CCH_13 = new RuleS21_G00_20_012_CCH_13(modelAccessor);
        this.ruleS21_G00_20_014_CCH_11 = new RuleS21_G00_20_014_CCH_11(modelAccessor);

    }

    /**
     * Order matters: syntactic checks see the block untouched, semantic rules see it after field 9
     * is erased, and the remaining erasures happen only after the semantic rules have run.
     */
    @Override
    public void runRules(final IMessageBlock block,
                         final DeclarationDescription declaration,
                         final RuleRegistryHelper.NormDeclarationType declType,
                         final IReportLogger theReportLogger,
                         final boolean validateSyntactic,
                         final boolean validateSemantic,
                         final boolean unloadingActivated) throws TreeProcessingException {

        // Maps a block code to the blocks to check; the execute methods read the "S21_G00_20"
        // entry, and unloading adds a "S21_G00_55" entry later.
        Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
        // A one-element list, so each semantic loop runs exactly once, for the block passed in.
        Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
        msgBlockList.put("S21_G00_20", ctxt);

        // Syntactic rules call checkRule directly, bypassing execRule, so the inhibition
        // properties never disable them.
        if (validateSyntactic) {
            final Set<? extends IRule> ruleSet = this.syntacticRuleRegistry
                    .getRulesForContext((BlockDescription)block.getStandardBlockDescription(), declaration);
            final Iterator<? extends IRule> iterator = ruleSet.iterator();

            while (iterator.hasNext()) {
                final IRule rule = iterator.next();
                // An exception thrown by one rule is caught inside checkRule, so the loop goes on
                // to the next rule; only a TreeProcessingException raised on too many anomalies
                // ends it.
                this.checkRule( rule, block, theReportLogger);
            }
        }

        // Done after the syntactic loop, so syntactic rules still see field 9 while every semantic
        // rule sees it erased.
        if (unloadingActivated) {
            block.eraseField(9);
        }

        if (validateSemantic) {
            // A null declType runs every rule through executeAllRules; a value not covered by the
            // eight cases throws IllegalArgumentException before any semantic rule runs.
            if (null != declType) switch (declType) {
                case DSN_Mensuelle:
                    this.executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList);
                break;
                case DSN_SIGNAL_REPRISE_TRAVAIL:
                    this.executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(theReportLogger, msgBlockList);
                break;
                case DSN_SIGNAL_ARRET_TRAVAIL:
                    this.executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(theReportLogger, msgBlockList);
                break;
                case DSN_SIGNAL_FIN_CONTRAT_UNIQUE:
                    this.executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(theReportLogger, msgBlockList);
                break;
                case DSN_SIGNAL_AMORCAGE:
                    this.executeRulesForDeclDSN_SIGNAL_AMORCAGE(theReportLogger, msgBlockList);
                break;
                case DSN_SUBSTITUTION:
                    this.executeRulesForDeclDSN_SUBSTITUTION(theReportLogger, msgBlockList);
                break;
                case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE:
                    this.executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger, msgBlockList);
                break;
                case DSN_NEANT:
                    this.executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);
                break;
                default:
                    throw new IllegalArgumentException();
            }
            else this.executeAllRules(theReportLogger, msgBlockList);
            // Retrait des blocs si l'option est activée
            if (unloadingActivated) {
                // Child blocks are collected only after the semantic rules, so those rules still
                // read field 12 of the block and field 0 of its children.
                msgBlockList.put("S21_G00_55", getMessageBlockS21_G00_55(ctxt));
                // The "S21_G00_20" entry holds the single block, so only that block loses field
                // 12.
                removeField(msgBlockList.get("S21_G00_20"), 12);
                removeField(msgBlockList.get("S21_G00_55"), 0);
            }
        } else if (unloadingActivated) {
            // Without semantic validation, the block keeps field 12 and only the children lose
            // field 0. Field 9 was already erased above.
            msgBlockList.put("S21_G00_55", getMessageBlockS21_G00_55(ctxt));
            removeField(msgBlockList.get("S21_G00_55"), 0);
        }

    }

    /**
     * Collects the children of every block in ctxt from their getBlock(0) list. A null ctxt gives
     * an empty list, and null entries are dropped: a block whose list is [a, null, b] yields [a,
     * b].
     */
    private Iterable<IMessageBlock> getMessageBlockS21_G00_55(
            final Iterable<IMessageBlock> ctxt) {
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        // flatMap joins the child lists of all parent blocks into one stream, in parent order,
        // before the null filter.
        final Stream<IMessageBlock> s21_G00_55Stream = ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        // Gathered into a list so that removeField can iterate it, and so the result can be reused
        // after the stream is consumed.
        final Iterable<IMessageBlock> s21_G00_55 = s21_G00_55Stream.collect(Collectors.toList());
        return s21_G00_55;
    }


    /**
     * Runs all 21 S21.G00.20 rules in a fixed order for each block under "S21_G00_20". It is the
     * same sequence as executeRulesForDeclDSN_NEANT and executeAllRules, so adding a rule means
     * editing all three.
     */
    private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        // A TreeProcessingException from any execRule call leaves the loop, and the later rules in
        // the list are not run for that block.
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_20")) {



            this.execRule(this.ruleS21_G00_20_001_CRE_11, "S21.G00.20.001/CRE-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_002_CCH_11, "S21.G00.20.002/CCH-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_004_CCH_13, "S21.G00.20.004/CCH-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_004_CSL_11, "S21.G00.20.004/CSL-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_004_CSL_13, "S21.G00.20.004/CSL-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_005_CCH_12, "S21.G00.20.005/CCH-12", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_005_CCH_13, "S21.G00.20.005/CCH-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_006_CCH_11, "S21.G00.20.006/CCH-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_006_CCH_12, "S21.G00.20.006/CCH-12", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_007_CCH_11, "S21.G00.20.007/CCH-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_007_CCH_12, "S21.G00.20.007/CCH-12", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_008_CCH_11, "S21.G00.20.008/CCH-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_008_CCH_12, "S21.G00.20.008/CCH-12", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_008_CCH_13, "S21.G00.20.008/CCH-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_008_CCH_14, "S21.G00.20.008/CCH-14", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_008_CCH_15, "S21.G00.20.008/CCH-15", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_010_CCH_12, "S21.G00.20.010/CCH-12", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_010_CCH_14, "S21.G00.20.010/CCH-14", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_010_SIG_13, "S21.G00.20.010/SIG-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_012_CCH_13, "S21.G00.20.012/CCH-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_014_CCH_11, "S21.G00.20.014/CCH-11", blockRuleCtxt, theReportLogger);

        }
    }

    /**
     * No S21.G00.20 semantic rule runs for this declaration type; this also holds for the five
     * empty methods that follow.
     */
    private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    /**
     * Same 21 rules, in the same order, as the monthly declaration type.
     */
    private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_20")) {

            this.execRule(this.ruleS21_G00_20_001_CRE_11, "S21.G00.20.001/CRE-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_002_CCH_11, "S21.G00.20.002/CCH-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_004_CCH_13, "S21.G00.20.004/CCH-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_004_CSL_11, "S21.G00.20.004/CSL-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_004_CSL_13, "S21.G00.20.004/CSL-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_005_CCH_12, "S21.G00.20.005/CCH-12", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_005_CCH_13, "S21.G00.20.005/CCH-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_006_CCH_11, "S21.G00.20.006/CCH-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_006_CCH_12, "S21.G00.20.006/CCH-12", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_007_CCH_11, "S21.G00.20.007/CCH-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_007_CCH_12, "S21.G00.20.007/CCH-12", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_008_CCH_11, "S21.G00.20.008/CCH-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_008_CCH_12, "S21.G00.20.008/CCH-12", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_008_CCH_13, "S21.G00.20.008/CCH-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_008_CCH_14, "S21.G00.20.008/CCH-14", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_008_CCH_15, "S21.G00.20.008/CCH-15", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_010_CCH_12, "S21.G00.20.010/CCH-12", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_010_CCH_14, "S21.G00.20.010/CCH-14", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_010_SIG_13, "S21.G00.20.010/SIG-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_012_CCH_13, "S21.G00.20.012/CCH-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_014_CCH_11, "S21.G00.20.014/CCH-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Executer toutes les règles.
     */
    private void executeAllRules(final IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        // Reached only when declType is null, and runs the same 21 rules as the monthly and NEANT
        // types.
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_20")) {

            this.execRule(this.ruleS21_G00_20_001_CRE_11, "S21.G00.20.001/CRE-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_002_CCH_11, "S21.G00.20.002/CCH-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_004_CCH_13, "S21.G00.20.004/CCH-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_004_CSL_11, "S21.G00.20.004/CSL-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_004_CSL_13, "S21.G00.20.004/CSL-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_005_CCH_12, "S21.G00.20.005/CCH-12", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_005_CCH_13, "S21.G00.20.005/CCH-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_006_CCH_11, "S21.G00.20.006/CCH-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_006_CCH_12, "S21.G00.20.006/CCH-12", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_007_CCH_11, "S21.G00.20.007/CCH-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_007_CCH_12, "S21.G00.20.007/CCH-12", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_008_CCH_11, "S21.G00.20.008/CCH-11", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_008_CCH_12, "S21.G00.20.008/CCH-12", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_008_CCH_13, "S21.G00.20.008/CCH-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_008_CCH_14, "S21.G00.20.008/CCH-14", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_008_CCH_15, "S21.G00.20.008/CCH-15", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_010_CCH_12, "S21.G00.20.010/CCH-12", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_010_CCH_14, "S21.G00.20.010/CCH-14", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_010_SIG_13, "S21.G00.20.010/SIG-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_012_CCH_13, "S21.G00.20.012/CCH-13", blockRuleCtxt, theReportLogger);
            this.execRule(this.ruleS21_G00_20_014_CCH_11, "S21.G00.20.014/CCH-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Vérifier la règle
     */
    private void checkRule(final IRule rule,
                           final IMessageBlock messageBlock,
                           final IReportLogger reportLogger) throws TreeProcessingException{
        // Stays null when the rule throws, and reportResult treats a null result as nothing to
        // report.
        IRuleResult result = null;

        try {
            // Execution des règles pouvant générer une exception
            result = rule.run(messageBlock);
        } catch (final Exception e) {
            // The rule's simple class name and the exception type are logged at error level, so a
            // failing rule can be found without a stack trace.
            this.LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - " + e.getClass().getName() + ", message = " + e.getMessage());
            // The cause is logged only if it exists and is not the exception itself, which avoids
            // printing the same exception twice.
            if (e.getCause() != null && e.getCause() != e) {
                this.LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
            }
            // The full stack trace is logged once more at warn level, tagged EXC-3 with the rule
            // code. The exception is not rethrown, so a broken rule never stops the run.
            this.LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
        }

        // Called even when the rule failed; with a null result it does nothing, so a rule that
        // throws adds no anomaly to the report.
        this.reportResult(result, reportLogger);
    }

    /**
     * Logs a result only when the rule reports failure. A successful result or a null one leaves
     * the report logger untouched.
     */
    private void reportResult(final IRuleResult result,
                              final IReportLogger reportLogger) throws TreeProcessingException {
        if (result != null) {
            // The result is expected to be a Boolean; only false leads to logging.
            final Boolean resultSuccess = (Boolean) result.getResult();
            if (!resultSuccess) {
                try {
                    // The report logger may refuse further results with TooManyAnomaliesException
                    // once its limit is reached.
                    reportLogger.logResult(result);
                } catch (final TooManyAnomaliesException e) {
                    // Wrapped as TreeProcessingException so it propagates through execRule, the
                    // execute loops and runRules, ending validation of this block.
                    throw new TreeProcessingException(e);
                }
            }
        }
    }

    /**
     * Exécution des règles en tenant compte des paramêtres (active ou inactive)
     */
    private void execRule(final IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException {
        // A rule runs unless the properties exist, hold an entry for ruleFullId, and that entry
        // lowercased equals the INACTIVE literal lowercased. For example, with no entry for
        // "S21.G00.20.010/SIG-13" the rule runs, but an entry equal to the INACTIVE literal in any
        // letter case skips it without any log.
        if (this.ruleInhibitionProperties == null || this.ruleInhibitionProperties.get(ruleFullId) == null || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
            this.checkRule(rule, blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Suppression de la partie du message à effacer
     */
    private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
        // Erases the same field index in every block of the iterable; an empty iterable changes
        // nothing. Callers always store the key before reading it, so msgBlockList.get returns a
        // list here.
        for (final IMessageBlock blockParent : blockIt) {
            blockParent.eraseField(fieldToClean);
        }
    }
}
