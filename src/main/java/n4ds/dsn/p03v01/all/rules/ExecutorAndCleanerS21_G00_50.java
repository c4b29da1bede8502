/*
 * Runs validation rules against one message block and its child blocks, and can erase selected
 * fields while doing so. runRules first runs the syntactic rules the registry returns for the
 * block. If semantic validation is on, it then picks a set of rule instances by declaration type
 * and runs them over the block and its children, which are gathered into a map keyed by block
 * label. Each semantic rule passes through execRule, which applies the inhibition properties, then
 * checkRule, which traps rule exceptions, then reportResult, which logs failed results. Erasure is
 * interleaved with these steps, so the order of calls in runRules decides which fields the rules
 * still see.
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
 * The fields are final and every runRules call builds its own block map, so no per-call data is
 * kept in this class's fields between calls; the rule objects are shared by all calls on one
 * instance.
 */
public class ExecutorAndCleanerS21_G00_50 implements IExecutorAndCleaner, StructureConstants {

    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_50.class);
    private final StandardAccessor modelAccessor;
    private final IRuleRegistry syntacticRuleRegistry;
    /**
     * Maps a full rule id such as S21.G00.50.009/CCH-11 to a criticity value and may be null, in
     * which case every semantic rule runs. It is consulted only for semantic rules through
     * execRule, never for the syntactic ones.
     */
    private final Properties ruleInhibitionProperties;

    /**
     * Semantic rule instances, each built once in the constructor with the shared model accessor
     * and reused for every block handed to runRules. The last one is applied to the child blocks
     * gathered under S21_G00_51, and the other four to the block itself.
     */
    final RuleS21_G00_50_001_CCH_16 ruleS21_G00_50_001_CCH_16;
    final RuleS21_G00_50_007_CCH_11 ruleS21_G00_50_007_CCH_11;
    final RuleS21_G00_50_008_CCH_11 ruleS21_G00_50_008_CCH_11;
    final RuleS21_G00_50_009_CCH_11 ruleS21_G00_50_009_CCH_11;
    final RuleS21_G00_51_013_SIG_11 ruleS21_G00_51_013_SIG_11;

    public ExecutorAndCleanerS21_G00_50(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry, Properties ruleInhibitionProperties) {
        this.modelAccessor = modelAccessor;
        this.syntacticRuleRegistry = syntacticRuleRegistry;
        this.ruleInhibitionProperties = ruleInhibitionProperties;


        ruleS21_G00_50_001_CCH_16 = new RuleS21_G00_50_001_CCH_16(modelAccessor);
        ruleS21_G00_50_007_CCH_11 = new RuleS21_G00_50_007_CCH_11(modelAccessor);
        ruleS21_G00_50_008_CCH_11 = new RuleS21_G00_50_008_CCH_11(modelAccessor);
        ruleS21_G00_50_009_CCH_11 = new RuleS21_G00_50_009_CCH_11(modelAccessor);
        ruleS21_G00_51_013_SIG_11 = new RuleS21_G00_51_013_SIG_11(modelAccessor);
    }

    @Override
    public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated)
            throws TreeProcessingException {
        // Maps a block label to the blocks the semantic executors iterate. S21_G00_50 always holds
        // only the block passed in; child labels are added only on the paths that need them.
        Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
        // Wraps the single block in a list so the Iterable based helpers used for child blocks can
        // handle it the same way.
        final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());

        msgBlockList.put("S21_G00_50", ctxt);
        if (validateSyntactic) {
            // The syntactic rule set depends on the block's description and on the declaration.
            // These rules bypass the inhibition properties and go straight to checkRule, so a
            // TooManyAnomaliesException raised by the logger still aborts this loop.
            final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
            for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext(); ) {
                final IRule rule = iterator.next();
                checkRule(rule, block, theReportLogger);
            }
        }
        // These five fields are erased after the syntactic checks but before any semantic rule
        // runs, so semantic rules see them already erased. Fields 4, 5, 6, 7 and 10 are erased
        // later, only after the semantic rules.
        if (unloadingActivated) {
            block.eraseField(1);
            block.eraseField(3);
            block.eraseField(8);
            block.eraseField(9);
            block.eraseField(11);
        }
        if (validateSemantic) {
            // Children are gathered from getBlock(0) of the block after the erasures above, and
            // the entry is put before dispatch because the executors that read S21_G00_51 expect
            // it in the map.
            msgBlockList.put("S21_G00_51", getMessageBlockS21_G00_51(ctxt));
            // A null type runs every rule through executeAllRules. An enum constant with no case
            // reaches the default and throws IllegalArgumentException, which leaves runRules
            // before the later erasures; the five erasures above have already happened by then.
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
                        throw new IllegalArgumentException();
                }
            } else {
                executeAllRules(theReportLogger, msgBlockList);
            }
            // Runs only after the semantic rules, so those rules can still read fields 4, 5, 6, 7
            // and 10 of the block before they are erased here. Among the child kinds, only
            // S21_G00_58, 59, 83 and 95 lose field 0 on this path.
            if (unloadingActivated) {
                msgBlockList.put("S21_G00_52", getMessageBlockS21_G00_52(ctxt));
                msgBlockList.put("S21_G00_54", getMessageBlockS21_G00_54(ctxt));
                msgBlockList.put("S21_G00_56", getMessageBlockS21_G00_56(ctxt));
                msgBlockList.put("S21_G00_58", getMessageBlockS21_G00_58(ctxt));
                msgBlockList.put("S21_G00_59", getMessageBlockS21_G00_59(ctxt));
                msgBlockList.put("S21_G00_78", getMessageBlockS21_G00_78(ctxt));
                msgBlockList.put("S21_G00_83", getMessageBlockS21_G00_83(ctxt));
                msgBlockList.put("S21_G00_95", getMessageBlockS21_G00_95(ctxt));
                removeField(msgBlockList.get("S21_G00_50"), 4);
                removeField(msgBlockList.get("S21_G00_50"), 5);
                removeField(msgBlockList.get("S21_G00_50"), 6);
                removeField(msgBlockList.get("S21_G00_50"), 7);
                removeField(msgBlockList.get("S21_G00_50"), 10);
                removeField(msgBlockList.get("S21_G00_58"), 0);
                removeField(msgBlockList.get("S21_G00_59"), 0);
                removeField(msgBlockList.get("S21_G00_83"), 0);
                removeField(msgBlockList.get("S21_G00_95"), 0);
            }
        } else {
            // Without semantic validation no rule reads the children, so each of the nine child
            // kinds gathered here loses field 0 straight away.
            if (unloadingActivated) {
                msgBlockList.put("S21_G00_51", getMessageBlockS21_G00_51(ctxt));
                msgBlockList.put("S21_G00_52", getMessageBlockS21_G00_52(ctxt));
                msgBlockList.put("S21_G00_59", getMessageBlockS21_G00_59(ctxt));
                msgBlockList.put("S21_G00_54", getMessageBlockS21_G00_54(ctxt));
                msgBlockList.put("S21_G00_56", getMessageBlockS21_G00_56(ctxt));
                msgBlockList.put("S21_G00_58", getMessageBlockS21_G00_58(ctxt));
                msgBlockList.put("S21_G00_78", getMessageBlockS21_G00_78(ctxt));
                msgBlockList.put("S21_G00_83", getMessageBlockS21_G00_83(ctxt));
                msgBlockList.put("S21_G00_95", getMessageBlockS21_G00_95(ctxt));
                removeField(msgBlockList.get("S21_G00_51"), 0);
                removeField(msgBlockList.get("S21_G00_52"), 0);
                removeField(msgBlockList.get("S21_G00_54"), 0);
                removeField(msgBlockList.get("S21_G00_56"), 0);
                removeField(msgBlockList.get("S21_G00_58"), 0);
                removeField(msgBlockList.get("S21_G00_59"), 0);
                removeField(msgBlockList.get("S21_G00_78"), 0);
                removeField(msgBlockList.get("S21_G00_83"), 0);
                removeField(msgBlockList.get("S21_G00_95"), 0);
            }
        }
    }

    /**
     * Collects into one new list the children that getBlock(0) returns for every block in ctxt,
     * dropping null entries; a null ctxt gives an empty list. The sibling helpers below differ
     * only in the index passed to getBlock. It is that index, not the order of the methods, that
     * ties each label to its children.
     */
    private Iterable<IMessageBlock> getMessageBlockS21_G00_51(final Iterable<IMessageBlock> ctxt) {
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        final Stream<IMessageBlock> s21_G00_51Stream = ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        final Iterable<IMessageBlock> s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());
        return s21_G00_51;
    }

    private Iterable<IMessageBlock> getMessageBlockS21_G00_52(final Iterable<IMessageBlock> ctxt) {
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        final Stream<IMessageBlock> s21_G00_52Stream = ctxtStream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
        final Iterable<IMessageBlock> s21_G00_52 = s21_G00_52Stream.collect(Collectors.toList());
        return s21_G00_52;
    }

    private Iterable<IMessageBlock> getMessageBlockS21_G00_54(final Iterable<IMessageBlock> ctxt) {
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        final Stream<IMessageBlock> s21_G00_54Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        final Iterable<IMessageBlock> s21_G00_54 = s21_G00_54Stream.collect(Collectors.toList());
        return s21_G00_54;
    }

    private Iterable<IMessageBlock> getMessageBlockS21_G00_56(final Iterable<IMessageBlock> ctxt) {
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        final Stream<IMessageBlock> s21_G00_56Stream = ctxtStream.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
        final Iterable<IMessageBlock> s21_G00_56 = s21_G00_56Stream.collect(Collectors.toList());
        return s21_G00_56;
    }

    private Iterable<IMessageBlock> getMessageBlockS21_G00_58(final Iterable<IMessageBlock> ctxt) {
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        final Stream<IMessageBlock> s21_G00_58Stream = ctxtStream.map(b -> b.getBlock(5)).flatMap(Collection::stream).filter(Objects::nonNull);
        final Iterable<IMessageBlock> s21_G00_58 = s21_G00_58Stream.collect(Collectors.toList());
        return s21_G00_58;
    }

    private Iterable<IMessageBlock> getMessageBlockS21_G00_59(final Iterable<IMessageBlock> ctxt) {
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        // Uses index 2, which sits between the indexes for S21_G00_52 (1) and S21_G00_54 (3), even
        // though this helper is declared after the one for S21_G00_58 (5).
        final Stream<IMessageBlock> s21_G00_59Stream = ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        final Iterable<IMessageBlock> s21_G00_59 = s21_G00_59Stream.collect(Collectors.toList());
        return s21_G00_59;
    }

    private Iterable<IMessageBlock> getMessageBlockS21_G00_78(final Iterable<IMessageBlock> ctxt) {
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        final Stream<IMessageBlock> s21_G00_78Stream = ctxtStream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
        final Iterable<IMessageBlock> s21_G00_78 = s21_G00_78Stream.collect(Collectors.toList());
        return s21_G00_78;
    }

    private Iterable<IMessageBlock> getMessageBlockS21_G00_83(final Iterable<IMessageBlock> ctxt) {
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        final Stream<IMessageBlock> s21_G00_83Stream = ctxtStream.map(b -> b.getBlock(7)).flatMap(Collection::stream).filter(Objects::nonNull);
        final Iterable<IMessageBlock> s21_G00_83 = s21_G00_83Stream.collect(Collectors.toList());
        return s21_G00_83;
    }

    private Iterable<IMessageBlock> getMessageBlockS21_G00_95(final Iterable<IMessageBlock> ctxt) {
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        final Stream<IMessageBlock> s21_G00_95Stream = ctxtStream.map(b -> b.getBlock(8)).flatMap(Collection::stream).filter(Objects::nonNull);
        final Iterable<IMessageBlock> s21_G00_95 = s21_G00_95Stream.collect(Collectors.toList());
        return s21_G00_95;
    }

    /**
     * Runs the same five rules as executeAllRules. The four block rules run on each block in the
     * fixed order 001, 007, 008, 009, and rule 013 then runs over every S21_G00_51 child. runRules
     * puts the S21_G00_51 entry in the map before dispatch, which this loop needs.
     */
    private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {

        for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_50").iterator(); iterator.hasNext(); ) {
            final IMessageBlock blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_50_001_CCH_16, "S21.G00.50.001/CCH-16", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_50_007_CCH_11, "S21.G00.50.007/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_50_008_CCH_11, "S21.G00.50.008/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_50_009_CCH_11, "S21.G00.50.009/CCH-11", blockRuleCtxt, theReportLogger);
        }

        for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_51").iterator(); iterator.hasNext(); ) {
            final IMessageBlock blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_51_013_SIG_11, "S21.G00.51.013/SIG-11", blockRuleCtxt, theReportLogger);
        }
    }

    private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
    }

    private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
    }

    /**
     * Only rule 001 runs on the block, plus rule 013 on each S21_G00_51 child.
     */
    private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
        for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_50").iterator(); iterator.hasNext(); ) {
            final IMessageBlock blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_50_001_CCH_16, "S21.G00.50.001/CCH-16", blockRuleCtxt, theReportLogger);
        }

        for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_51").iterator(); iterator.hasNext(); ) {
            final IMessageBlock blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_51_013_SIG_11, "S21.G00.51.013/SIG-11", blockRuleCtxt, theReportLogger);
        }
    }

    private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
    }

    /**
     * Rules 007, 008 and 009 run on the block, but not 001, plus rule 013 on each S21_G00_51
     * child.
     */
    private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
        for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_50").iterator(); iterator.hasNext(); ) {
            final IMessageBlock blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_50_007_CCH_11, "S21.G00.50.007/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_50_008_CCH_11, "S21.G00.50.008/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_50_009_CCH_11, "S21.G00.50.009/CCH-11", blockRuleCtxt, theReportLogger);
        }

        for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_51").iterator(); iterator.hasNext(); ) {
            final IMessageBlock blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_51_013_SIG_11, "S21.G00.51.013/SIG-11", blockRuleCtxt, theReportLogger);
        }
    }

    private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
    }

    /**
     * Only rule 009 runs, and the S21_G00_51 children gathered by runRules are not read.
     */
    private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
        for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_50").iterator(); iterator.hasNext(); ) {
            final IMessageBlock blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_50_009_CCH_11, "S21.G00.50.009/CCH-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Used when runRules gets no declaration type. It runs all five semantic rules in the same
     * order as the monthly case, each still subject to the inhibition check in execRule.
     */
    private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
        for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_50").iterator(); iterator.hasNext(); ) {
            final IMessageBlock blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_50_001_CCH_16, "S21.G00.50.001/CCH-16", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_50_007_CCH_11, "S21.G00.50.007/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_50_008_CCH_11, "S21.G00.50.008/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_50_009_CCH_11, "S21.G00.50.009/CCH-11", blockRuleCtxt, theReportLogger);
        }

        for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_51").iterator(); iterator.hasNext(); ) {
            final IMessageBlock blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_51_013_SIG_11, "S21.G00.51.013/SIG-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Runs one rule and hands its result on. Any Exception thrown by run is logged, together with
     * its cause when the cause is a different object, and is then swallowed. In that case result
     * stays null, reportResult reports nothing, and the calling loop goes on to the next rule.
     */
    private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
        IRuleResult result = null;
        try {
            result = rule.run(messageBlock);
        } catch (Exception e) {
            LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - "
                    + e.getClass().getName() + ", message = " + e.getMessage());
            if (e.getCause() != null && e.getCause() != e) {
                LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
            }
            LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
        }
        reportResult(result, reportLogger);
    }

    /**
     * Reports only results whose getResult is Boolean false; true results are dropped. When the
     * logger hits its anomaly limit, the TooManyAnomaliesException is wrapped in a
     * TreeProcessingException. That exception propagates through checkRule and execRule out of
     * runRules and stops every remaining rule and erasure in that call.
     */
    private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
        if (result != null) {
            Boolean resultSuccess = (Boolean) result.getResult();
            if (!resultSuccess.booleanValue()) {
                try {
                    reportLogger.logResult(result);
                } catch (TooManyAnomaliesException e) {
                    throw new TreeProcessingException(e);
                }
            }
        }
    }

    /**
     * Skips the rule only when the properties hold an entry for ruleFullId whose string form
     * equals the INACTIVE literal, ignoring case. A null properties object, a missing entry or any
     * other value lets the rule run. Because all the executors use the same id string, an entry
     * for S21.G00.50.009/CCH-11 set to the INACTIVE literal stops that rule for every declaration
     * type while the other four still run.
     */
    private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
        if (ruleInhibitionProperties == null
                || ruleInhibitionProperties.get(ruleFullId) == null
                || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
            checkRule(rule, blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Erases the given field index in every block of the iterable. The iterable must not be null;
     * runRules meets this because it puts every label it passes here into the map beforehand.
     */
    private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
        for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext(); ) {
            IMessageBlock blockParent = iterator.next();
            blockParent.eraseField(fieldToClean);
        }
    }
}
