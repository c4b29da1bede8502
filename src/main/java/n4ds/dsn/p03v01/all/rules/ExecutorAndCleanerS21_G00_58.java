/*
 * Validates one S21_G00_58 message block in up to three steps: syntactic rules looked up in a
 * registry for the block's context, an optional erase of field 3, then semantic rules chosen by
 * declaration type. Every rule goes through checkRule, which turns any exception from the rule
 * into log lines, and reportResult, which reports only failed results. Semantic rules also pass
 * through execRule, which can skip a rule by its full id. Because field 3 is erased between the
 * two stages, syntactic rules see the field but semantic rules do not when unloading is activated.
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

public class ExecutorAndCleanerS21_G00_58 implements IExecutorAndCleaner, StructureConstants {

    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_58.class);

    private final StandardAccessor modelAccessor;

    private final IRuleRegistry syntacticRuleRegistry;

    /**
     * Maps full rule ids such as "S21.G00.58.002/CCH-11" to a criticity literal. It may be null,
     * in which case no semantic rule is skipped.
     */
    private final Properties ruleInhibitionProperties;

    /**
     * The three semantic rules are built once in the constructor, all on the same modelAccessor,
     * and reused for every block this executor checks.
     */
    final RuleS21_G00_58_002_CCH_11 ruleS21_G00_58_002_CCH_11;
    final RuleS21_G00_58_002_CCH_13 ruleS21_G00_58_002_CCH_13;
    final RuleS21_G00_58_002_CCH_14 ruleS21_G00_58_002_CCH_14;

    public ExecutorAndCleanerS21_G00_58(StandardAccessor modelAccessor,
                                     IRuleRegistry syntacticRuleRegistry,
                                     Properties ruleInhibitionProperties) {
        this.modelAccessor = modelAccessor;
        this.syntacticRuleRegistry = syntacticRuleRegistry;
        this.ruleInhibitionProperties = ruleInhibitionProperties;
        this.ruleS21_G00_58_002_CCH_11 = new RuleS21_G00_58_002_CCH_11(modelAccessor);
        this.ruleS21_G00_58_002_CCH_13 = new RuleS21_G00_58_002_CCH_13(modelAccessor);
        this.ruleS21_G00_58_002_CCH_14 = new RuleS21_G00_58_002_CCH_14(modelAccessor);
    }

    @Override
    public void runRules(final IMessageBlock block,
                         final DeclarationDescription declaration,
                         final RuleRegistryHelper.NormDeclarationType declType,
                         final IReportLogger theReportLogger,
                         final boolean validateSyntactic,
                         final boolean validateSemantic,
                         final boolean unloadingActivated
    )
            throws TreeProcessingException {

        // The single block is put in a one-element list under the key "S21_G00_58", so the
        // per-type methods can loop over a context by name. Each of them reads this key, so a
        // missing entry would make get return null and the loop would fail.
        Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
        Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
        msgBlockList.put("S21_G00_58", ctxt);

        if (validateSyntactic) {
            // The rule set depends on both the block's standard description and the declaration.
            // Syntactic rules run through checkRule directly, so the inhibition properties never
            // skip them.
            Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
            for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext(); ) {
                IRule rule = iterator.next();
                checkRule(rule, block, theReportLogger);
            }
        }

        // This erase comes after the syntactic checks and before the semantic ones. Moving it
        // earlier would hide field 3 from the syntactic rules as well.
        if (unloadingActivated) {
            block.eraseField(3);
        }

        if (validateSemantic) {
            // A null declaration type is not an error. It runs the full rule set through
            // executeAllRules.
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

                    // Any declaration type not listed above throws, but only when semantic
                    // validation is requested. With validateSemantic false the type is never
                    // examined.
                    default:
                        throw new IllegalArgumentException();
                }
            } else {
                executeAllRules(theReportLogger, msgBlockList);
            }
        }
    }

    /**
     * Runs all three CCH rules on each block in the context, in the order 11, 13, 14. A
     * TreeProcessingException from one rule stops the rules after it.
     */
    private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger,
                                                  Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_58").iterator(); iterator.hasNext(); ) {
            IMessageBlock blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_58_002_CCH_11, "S21.G00.58.002/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_58_002_CCH_13, "S21.G00.58.002/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_58_002_CCH_14, "S21.G00.58.002/CCH-14", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * This type and the five after it have no semantic rules for this block, so the method returns
     * without checking anything.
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
     * Runs the same three rules, in the same order, as the monthly declaration type.
     */
    private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger,
                                              Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_58").iterator(); iterator.hasNext(); ) {
            IMessageBlock blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_58_002_CCH_11, "S21.G00.58.002/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_58_002_CCH_13, "S21.G00.58.002/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_58_002_CCH_14, "S21.G00.58.002/CCH-14", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Used when no declaration type is given. It runs every semantic rule known to this block,
     * which here is the same three.
     */
    private void executeAllRules(IReportLogger theReportLogger,
                                 Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_58").iterator(); iterator.hasNext(); ) {
            IMessageBlock blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_58_002_CCH_11, "S21.G00.58.002/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_58_002_CCH_13, "S21.G00.58.002/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_58_002_CCH_14, "S21.G00.58.002/CCH-14", blockRuleCtxt, theReportLogger);
        }
    }

    private void checkRule(final IRule rule,
                           final IMessageBlock messageBlock,
                           final IReportLogger reportLogger
    )
            throws TreeProcessingException {

        // If the rule throws, result stays null and reportResult does nothing. A crashing rule
        // therefore produces log entries but no anomaly in the report, and the next rule still
        // runs.
        IRuleResult result = null;

        try {
            result = rule.run(messageBlock);
        } catch (Exception e) {
            LOGGER.error("Problem with the executed rule " + rule.getClass()
                    .getSimpleName() + " - " + e.getClass().getName() + ", message = " + e.getMessage());
            // The cause is logged on its own line only when it exists and differs from the
            // exception itself, which avoids printing the same exception twice.
            if (e.getCause() != null && e.getCause() != e) {
                LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
            }

            // Unlike the error lines above, this warning passes the exception, so the stack trace
            // is logged. The rule is named by its code here rather than by its class name.
            LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
        }

        reportResult(result, reportLogger);
    }

    private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {

        if (result != null) {
            // The result value is read as a Boolean. True means the rule passed and nothing is
            // logged; only false results reach the report logger.
            Boolean resultSuccess = (Boolean) result.getResult();
            if (!resultSuccess) {
                try {
                    reportLogger.logResult(result);
                } catch (TooManyAnomaliesException e) {
                    // Wrapping the exception lets it leave runRules as TreeProcessingException,
                    // which ends validation of this block once the logger refuses more anomalies.
                    throw new TreeProcessingException(e);
                }
            }
        }
    }

    private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
        // The rule runs unless the property for its id matches the INACTIVE literal, ignoring
        // case. For example, a value that differs from the literal only in capitals still skips
        // the rule, while a missing key or any other value runs it.
        if (ruleInhibitionProperties == null ||
                ruleInhibitionProperties.get(ruleFullId) == null ||
                !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
            checkRule(rule, blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Erases the given field index on every block in the iterable, in iteration order. An empty
     * iterable erases nothing.
     */
    private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
        for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext(); ) {
            IMessageBlock blockParent = iterator.next();
            blockParent.eraseField(fieldToClean);
        }
    }

}
