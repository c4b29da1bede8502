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
 * This class is used to execute rules at the blockType level excepted that there is dependency relationship between the rules
 * (i.e. the same field is the check criteria for more than one rule).
 * It also organizes the information loss mechanism: while executing the rules, the information that won't be used anymore is automatically deleted, removing 
 * unused information from memory.
 */
public class ExecutorAndCleanerS21_G00_56 implements IExecutorAndCleaner, StructureConstants
{
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_56.class);

    /**
     * the {@link StandardAccessor} accessor
     */
    private final StandardAccessor accessor;
    /**
     * the rule registry used to get syntactic rules acting at the block level
     */
    private final IRuleRegistry syntacticRuleRegistry;

    /**
     * object used to inhibit / reactivate rules <br />
     * the syntax is : {rule id} = {criticity level}
     */
    private final Properties inhibitionProperties;
    /**
     * creating the rule objects
     */
    final RuleS21_G00_56_002_CCH_11 ruleS21_G00_56_002_CCH_11;
    final RuleS21_G00_56_002_CCH_12 ruleS21_G00_56_002_CCH_12;
    final RuleS21_G00_56_002_CCH_13 ruleS21_G00_56_002_CCH_13;
    final RuleS21_G00_56_002_CCH_14 ruleS21_G00_56_002_CCH_14;
    final RuleS21_G00_56_002_CCH_15 ruleS21_G00_56_002_CCH_15;
    final RuleS21_G00_56_002_CCH_18 ruleS21_G00_56_002_CCH_18;
    final RuleS21_G00_56_002_CCH_26 ruleS21_G00_56_002_CCH_26;
    final RuleS21_G00_56_002_CCH_27 ruleS21_G00_56_002_CCH_27;
    final RuleS21_G00_56_008_CCH_11 ruleS21_G00_56_008_CCH_11;
    final RuleS21_G00_56_010_CCH_11 ruleS21_G00_56_010_CCH_11;

    /**
     * @param accessor
     *            the {@link StandardAccessor} accessor
     * @param syntacticRuleRegistry
     *            the rule registry used to get syntactic rules acting blocks
     * @param inhibitionProperties object used to inhibit / reactivate rules 
     */
    public ExecutorAndCleanerS21_G00_56(StandardAccessor accessor, IRuleRegistry syntacticRuleRegistry, Properties inhibitionProperties) {

        this.accessor = accessor;
        this.syntacticRuleRegistry = syntacticRuleRegistry;

        this.inhibitionProperties = inhibitionProperties;

        // creating the rule objects
        ruleS21_G00_56_002_CCH_11 = new RuleS21_G00_56_002_CCH_11(accessor);
        ruleS21_G00_56_002_CCH_12 = new RuleS21_G00_56_002_CCH_12(accessor);
        ruleS21_G00_56_002_CCH_13 = new RuleS21_G00_56_002_CCH_13(accessor);
        ruleS21_G00_56_002_CCH_14 = new RuleS21_G00_56_002_CCH_14(accessor);
        ruleS21_G00_56_002_CCH_15 = new RuleS21_G00_56_002_CCH_15(accessor);
        ruleS21_G00_56_002_CCH_18 = new RuleS21_G00_56_002_CCH_18(accessor);
        ruleS21_G00_56_002_CCH_26 = new RuleS21_G00_56_002_CCH_26(accessor);
        ruleS21_G00_56_002_CCH_27 = new RuleS21_G00_56_002_CCH_27(accessor);
        ruleS21_G00_56_008_CCH_11 = new RuleS21_G00_56_008_CCH_11(accessor);
        ruleS21_G00_56_010_CCH_11 = new RuleS21_G00_56_010_CCH_11(accessor);

    }

    @Override
    public void runRules(IMessageBlock block, DeclarationDescription dsnDescription, RuleRegistryHelper.NormDeclarationType dsnType, IReportLogger theReportLogger, boolean executeSyntax, boolean executeSemantics, boolean erasingActivated)
                    throws TreeProcessingException {

        // preparing the message block list from the global structure
        Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
        // the current block is everything (only one)
        Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
        // This key must match the lookups in every executeRulesFor method and in the erasure
        // calls. The map holds a one-element list containing only the current block.
        msgBlockList.put("S21_G00_56", ctxt);

        // launching syntactic rules
        if (executeSyntax) {

            // syntactic rules exist only for certain field's messages
            Set<? extends IRule> ruleSet = this.syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), dsnDescription);
            // Syntactic rules go through checkRule directly rather than execRule, so the
            // inhibition properties never apply to them. They run whatever the declaration type
            // is.
            Iterator<? extends IRule> it = ruleSet.iterator();
            while (it.hasNext()) {
                IRule theRule = it.next();
                checkRule(theRule, block, theReportLogger);
            }
        }

        // launching semantic rules
        if (executeSemantics) {
            // Exécution des règles pour la déclaration en cours
            if (dsnType != null) {
                // Each declaration type runs its own subset of the semantic rules. A type with no
                // case here throws IllegalArgumentException, while a null type falls through to
                // executeAllRules.
                switch (dsnType) {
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
            }

            // no declaration type identified, executing all blocks rules
            else {
                // nothing has been identified structurally : just execute all rules
                executeAllRules(theReportLogger, msgBlockList);
            }

            // Erasure runs only after every rule for this block, because the rules read fields 2
            // to 10 and would see them already gone otherwise. It also happens only when semantics
            // are executed, so erasingActivated alone erases nothing. Any new rule that reads one
            // of these fields must run before this point.
            if (erasingActivated) {
                // erasing the fields that won't be used anymore
                this.removeField(msgBlockList.get("S21_G00_56"), 2);
                this.removeField(msgBlockList.get("S21_G00_56"), 3);
                this.removeField(msgBlockList.get("S21_G00_56"), 4);
                this.removeField(msgBlockList.get("S21_G00_56"), 5);
                this.removeField(msgBlockList.get("S21_G00_56"), 6);
                this.removeField(msgBlockList.get("S21_G00_56"), 7);
                this.removeField(msgBlockList.get("S21_G00_56"), 8);
                this.removeField(msgBlockList.get("S21_G00_56"), 9);
                this.removeField(msgBlockList.get("S21_G00_56"), 10);
            }
        }

    }

    // Execution des règles pour la déclaration DSN_Mensuelle
    private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        // looping over the blocks
        Iterator<IMessageBlock> itCtxt = msgBlockList.get("S21_G00_56").iterator();
        while (itCtxt.hasNext()) {
            IMessageBlock blockRuleCtxt = itCtxt.next();

            // The string ids must match the keys used in the inhibition properties. The rules run
            // in this order on each block, and a TreeProcessingException stops the sequence at the
            // rule that raised it.
            execRule(ruleS21_G00_56_002_CCH_11, "S21.G00.56.002/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_12, "S21.G00.56.002/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_13, "S21.G00.56.002/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_14, "S21.G00.56.002/CCH-14", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_15, "S21.G00.56.002/CCH-15", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_18, "S21.G00.56.002/CCH-18", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_26, "S21.G00.56.002/CCH-26", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_27, "S21.G00.56.002/CCH-27", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_008_CCH_11, "S21.G00.56.008/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_010_CCH_11, "S21.G00.56.010/CCH-11", blockRuleCtxt, theReportLogger);

        }
    }

    // Execution des règles pour la déclaration DSN_SIGNAL_REPRISE_TRAVAIL
    private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    // Execution des règles pour la déclaration DSN_SIGNAL_ARRET_TRAVAIL
    private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    // Execution des règles pour la déclaration DSN_SIGNAL_FIN_CONTRAT_UNIQUE
    private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    // Execution des règles pour la déclaration DSN_SIGNAL_AMORCAGE
    private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    // Execution des règles pour la déclaration DSN_SUBSTITUTION
    private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    // Execution des règles pour la déclaration DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE
    private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    }

    // Execution des règles pour la déclaration DSN_NEANT
    private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        // looping over the blocks
        Iterator<IMessageBlock> itCtxt = msgBlockList.get("S21_G00_56").iterator();
        while (itCtxt.hasNext()) {
            IMessageBlock blockRuleCtxt = itCtxt.next();

            // For this declaration type only CCH-26 and CCH-27 of field 002 are checked.
            execRule(ruleS21_G00_56_002_CCH_26, "S21.G00.56.002/CCH-26", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_27, "S21.G00.56.002/CCH-27", blockRuleCtxt, theReportLogger);

        }
    }

    // Si l'on n'a pas identifié la déclaration DSN, alors on exécute toutes les règles
    private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        // looping over the blocks
        Iterator<IMessageBlock> itCtxt = msgBlockList.get("S21_G00_56").iterator();
        while (itCtxt.hasNext()) {
            IMessageBlock blockRuleCtxt = itCtxt.next();

            // This runs the same ten rules, in the same order, as the DSN_Mensuelle case.
            execRule(ruleS21_G00_56_002_CCH_11, "S21.G00.56.002/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_12, "S21.G00.56.002/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_13, "S21.G00.56.002/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_14, "S21.G00.56.002/CCH-14", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_15, "S21.G00.56.002/CCH-15", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_18, "S21.G00.56.002/CCH-18", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_26, "S21.G00.56.002/CCH-26", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_27, "S21.G00.56.002/CCH-27", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_008_CCH_11, "S21.G00.56.008/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_010_CCH_11, "S21.G00.56.010/CCH-11", blockRuleCtxt, theReportLogger);

        }
    }

    /**
     * @param rule
     *            a rule to execute
     * @param messageBlock
     *            the message block to test
     * @param reportLogger
     *            the log reporter
     * @throws TreeProcessingException
     *             if a {@link TooManyAnomaliesException} in raised by reportResult method
     */
    private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
        IRuleResult result = null;
        try {
            result = rule.run(messageBlock);
        }
        catch (Exception e) {
            LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage())
                            .toString());
            // The cause is logged only when it exists and is a different object from the exception
            // itself, which avoids printing the same exception twice.
            if (e.getCause() != null && e.getCause() != e) {
                LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
            }
            /*
             * Exception would not be raised normally. Change rule to report anomaly without exception raising
             */
            LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
        }
        // This call sits outside the try so that the TreeProcessingException raised for too many
        // anomalies is not swallowed by the catch above. When the rule threw, the result is still
        // null, so nothing is reported for it and the next rule runs.
        this.reportResult(result, reportLogger);
    }

    /**
     * Report the result of the rule executed.
     *
     * @param result
     *            the result coming from the rule
     * @param reportLogger
     *            the log reporter
     * @throws TreeProcessingException
     *             if a {@link TooManyAnomaliesException} in raised by logResult method
     */
    private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
        if (result != null) {
            // The rule's result object is cast to Boolean, so rules used here must return a
            // Boolean result.
            final Boolean resultSuccess = (Boolean) result.getResult();
            if (!resultSuccess) {
                try {
                    // Only a false result is logged; a true result is dropped without trace.
                    reportLogger.logResult(result);
                } catch (TooManyAnomaliesException e) {
                    /*
                     * We get to the maximum allowed number of messages: remaining are not processed
                     */
                    throw new TreeProcessingException(e);
                }
            }
        }
    }

    /**
     * This method is used to execute a rule on a messageBlock, unless the rule is inhibited
     *
     * @param rule
     *            the rule to execute for this block
     * @param ruleFullId
     *            the id of the rule to execute
     * @param blockRuleCtxt
     *            the block to run this rule
     * @param theReportLogger
     *            log reporter
     * @throws TreeProcessingException
     *             if a {@link TooManyAnomaliesException} in raised
     */
    private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
        // The rule is skipped only when the properties map its full id to a value equal to the
        // INACTIVE literal, ignoring case. A null properties object, a missing key or any other
        // level (for example a different criticity) lets the rule run, and that level has no other
        // effect here. The id must be written exactly as passed by the callers, with dots and a
        // slash such as "S21.G00.56.002/CCH-11", not the underscore form of the class name.
        if (this.inhibitionProperties == null || this.inhibitionProperties.get(ruleFullId) == null || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.inhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
            checkRule(rule, blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * method used to delete a field in a block
     *
     * @param blockIt
     *            the blocks where the field is to be removed
     * @param fieldToClean
     *            the index of the field to erase from the block
     */
    private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
        Iterator<IMessageBlock> it = blockIt.iterator();
        while (it.hasNext()) {
            IMessageBlock blockParent = it.next();
            // The erasure is applied to every block in the iterable. In this class the iterable
            // always holds just the single block built in runRules.
            blockParent.eraseField(fieldToClean);
        }
    }

}
