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
 * Class to execute the rules (S20.G00.07.001/CSL-11, S20.G00.07.003/CSL-11) of the block S20_G00_07. The rule
 * results are written to the report logger.<br>
 * The rules to check are chosen depending on the type of the declaration processed.<br>
 * <br>
 * This class is implemented as follows (first define fields):
 * <ol start="1">
 * <li>The constructor of the object that instantiates the fields</li>
 * <li>the method "runRules" which executes the rules and, when unloading is activated, erases fields of the message block.</li>
 * </ol>
 */
@SuppressWarnings("unused")
public class ExecutorAndCleanerS20_G00_07 implements IExecutorAndCleaner, StructureConstants {

    /**
     * Logger of this class.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS20_G00_07.class);

    /**
     * Helper class to access the model.
     */
    private final StandardAccessor modelAccessor;

    /**
     * The registry of all the rules. It is used to get access to the lone syntactic rules.
     */
    private final IRuleRegistry syntacticRuleRegistry;

    /**
     * Properties telling which rules are inhibited.
     */
    private final Properties ruleInhibitionProperties;

    /**
     * The rules (as field) for the block.
     */
    final RuleS20_G00_07_001_CSL_11 ruleS20_G00_07_001_CSL_11;

    /**
     * The rules (as field) for the block.
     */
    final RuleS20_G00_07_003_CSL_11 ruleS20_G00_07_003_CSL_11;

    /**
     * The constructor of this Executor.
     * @param modelAccessor reference to the instance for accessing the model
     * @param syntacticRuleRegistry reference to the object that selects the syntactic rules to run for the block depending on the declaration.
     * @param ruleInhibitionProperties reference to the rule properties, used to query if a rule is inhibited.
     */
    public ExecutorAndCleanerS20_G00_07(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry,
            final Properties ruleInhibitionProperties) {
        this.modelAccessor = modelAccessor;
        this.syntacticRuleRegistry = syntacticRuleRegistry;
        this.ruleInhibitionProperties = ruleInhibitionProperties;
        // Both rules are built once per executor and reused for every block and declaration it
        // processes.
        ruleS20_G00_07_001_CSL_11 = new RuleS20_G00_07_001_CSL_11(modelAccessor);
        ruleS20_G00_07_003_CSL_11 = new RuleS20_G00_07_003_CSL_11(modelAccessor);
    }

    /**
     * Run all the active rules for the model.<br>
     * This method provides to each rule the needed reference to the model (message block to check) in order to check the referenced rule.
     * @param block the model to check with the Rules.
     * @param declaration the description of the declaration {@link DeclarationDescription}.
     * @param declType the type of the declaration, or null to run all the rules.
     * @param theReportLogger reference to the logger to use in order to save the rule results.
     * @param validateSyntactic true if the syntactic part must be processed.
     * @param validateSemantic true if the semantic part must be processed.
     * @param unloadingActivated true if the model must be destructured (unloading option).
     * @throws TreeProcessingException if the Rule engine encounters an error processing the tree
     */
    @Override
    public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType,
            final IReportLogger theReportLogger, final boolean validateSyntactic, final boolean validateSemantic,
            final boolean unloadingActivated) throws TreeProcessingException {

        // Map from block name to the blocks the semantic rules iterate over. Every lookup uses the
        // key "S20_G00_07", so a different key here makes get return null and the loops throw
        // NullPointerException.
        final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
        /** Building the processed message context */
        final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
        // The context always holds exactly one block, the one passed in, so each loop below runs
        // its rules once.
        msgBlockList.put("S20_G00_07", ctxt);

        if (validateSyntactic == true) {
            // The cast fails with ClassCastException if the block description is not a
            // BlockDescription. The registry picks the rules from both the block description and
            // the declaration.
            final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(),
                    declaration);
            for (final IRule rule : ruleSet) {
                // Syntactic rules go straight to checkRule, so the inhibition properties never
                // skip them.
                checkRule(rule, block, theReportLogger);
            }
        }

        /** Cleaning between syntactic and semantic validation */
        if (unloadingActivated == true) {
            // Runs only after the syntactic loop, so syntactic rules still see field 1. The
            // semantic rules below then run on a block whose field 1 is already erased when
            // unloading is on.
            block.eraseField(1);
        }

        if (validateSemantic == true) {

            /** Execution of the rules depending on the declaration */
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
                        // Substitution declarations run no semantic rule of this block. Unloading
                        // still erases field 2 afterwards.
                        executeRulesForDeclDSN_SUBSTITUTION(theReportLogger, msgBlockList);
                        break;
                    case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE:
                        executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger, msgBlockList);
                        break;
                    case DSN_NEANT:
                        executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);
                        break;
                    default:
                        // A declaration type not listed here aborts the call. By then the
                        // syntactic rules have already run and field 1 may already be erased.
                        throw new IllegalArgumentException();
                }
            } else {
                // A null declaration type runs both rules, the same set as most typed
                // declarations.
                executeAllRules(theReportLogger, msgBlockList);
            }

            /** Cleaning after semantic validation */
            if (unloadingActivated == true) {
                // Field 2 is erased only after the semantic rules have run, and only when semantic
                // validation was requested. With unloading on but semantic validation off, field 2
                // stays in the block.
                removeField(msgBlockList.get("S20_G00_07"), 2);
            }
        }
    }

    /**
     * Method that runs all the needed rules for a DSN Mensuelle declaration. For each block of the context,
     * it sends as parameter the message block to check with the selected {@link IRule}<br>
     * 
     * @throws TreeProcessingException if the Rule engine encounters an error processing the tree
     * @param theReportLogger reference to the logger to use in order to save the rule results.
     * @param msgBlockList the blocks to process, by block name.
     */
    private void executeRulesForDeclDSN_Mensuelle(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {

        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S20_G00_07")) {
            // The id string must match the key used in the inhibition properties, otherwise the
            // rule can never be switched off. Rule 001 always runs before 003 on each block.
            execRule(ruleS20_G00_07_001_CSL_11, "S20.G00.07.001/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_07_003_CSL_11, "S20.G00.07.003/CSL-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Method that runs all the needed rules for a DSN Signal Reprise de Travail declaration. For each block of the context,
     * it sends as parameter the message block to check with the selected {@link IRule}<br>
     * 
     * @throws TreeProcessingException if the Rule engine encounters an error processing the tree
     * @param theReportLogger reference to the logger to use in order to save the rule results.
     * @param msgBlockList the blocks to process, by block name.
     */
    private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(final IReportLogger theReportLogger,
            final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S20_G00_07")) {
            // The same two rules in the same order as for DSN Mensuelle.
            execRule(ruleS20_G00_07_001_CSL_11, "S20.G00.07.001/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_07_003_CSL_11, "S20.G00.07.003/CSL-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Method that runs all the needed rules for a DSN Signal Arret de Travail declaration. For each block of the context,
     * it sends as parameter the message block to check with the selected {@link IRule}<br>
     * 
     * @throws TreeProcessingException if the Rule engine encounters an error processing the tree
     * @param theReportLogger reference to the logger to use in order to save the rule results.
     * @param msgBlockList the blocks to process, by block name.
     */
    private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(final IReportLogger theReportLogger,
            final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S20_G00_07")) {
            // The same two rules in the same order as for DSN Mensuelle.
            execRule(ruleS20_G00_07_001_CSL_11, "S20.G00.07.001/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_07_003_CSL_11, "S20.G00.07.003/CSL-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Method that runs all the needed rules for a DSN Signal Fin de Contrat Unique declaration. For each block of the context,
     * it sends as parameter the message block to check with the selected {@link IRule}<br>
     * 
     * @throws TreeProcessingException if the Rule engine encounters an error processing the tree
     * @param theReportLogger reference to the logger to use in order to save the rule results.
     * @param msgBlockList the blocks to process, by block name.
     */
    private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(final IReportLogger theReportLogger,
            final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S20_G00_07")) {
            // The same two rules in the same order as for DSN Mensuelle.
            execRule(ruleS20_G00_07_001_CSL_11, "S20.G00.07.001/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_07_003_CSL_11, "S20.G00.07.003/CSL-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Method that runs all the needed rules for a DSN Signal Amorcage declaration. For each block of the context,
     * it sends as parameter the message block to check with the selected {@link IRule}<br>
     * 
     * @throws TreeProcessingException if the Rule engine encounters an error processing the tree
     * @param theReportLogger reference to the logger to use in order to save the rule results.
     * @param msgBlockList the blocks to process, by block name.
     */
    private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {

        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S20_G00_07")) {
            // The same two rules in the same order as for DSN Mensuelle.
            execRule(ruleS20_G00_07_001_CSL_11, "S20.G00.07.001/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_07_003_CSL_11, "S20.G00.07.003/CSL-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Method for a DSN Substitution declaration. No rule of this block applies to it.
     * 
     * @throws TreeProcessingException if the Rule engine encounters an error processing the tree
     * @param theReportLogger reference to the logger to use in order to save the rule results.
     * @param msgBlockList the blocks to process, by block name.
     */
    private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {

    }

    /**
     * Method that runs all the needed rules for a DSN Signal Declaration Prealable Embauche declaration. For each block of the context,
     * it sends as parameter the message block to check with the selected {@link IRule}<br>
     * 
     * @throws TreeProcessingException if the Rule engine encounters an error processing the tree
     * @param theReportLogger reference to the logger to use in order to save the rule results.
     * @param msgBlockList the blocks to process, by block name.
     */
    private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(final IReportLogger theReportLogger,
            final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S20_G00_07")) {
            // The same two rules in the same order as for DSN Mensuelle.
            execRule(ruleS20_G00_07_001_CSL_11, "S20.G00.07.001/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_07_003_CSL_11, "S20.G00.07.003/CSL-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Method that runs all the needed rules for a DSN Neant declaration. For each block of the context,
     * it sends as parameter the message block to check with the selected {@link IRule}<br>
     * 
     * @throws TreeProcessingException if the Rule engine encounters an error processing the tree
     * @param theReportLogger reference to the logger to use in order to save the rule results.
     * @param msgBlockList the blocks to process, by block name.
     */
    private void executeRulesForDeclDSN_NEANT(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {

        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S20_G00_07")) {
            // The same two rules in the same order as for DSN Mensuelle.
            execRule(ruleS20_G00_07_001_CSL_11, "S20.G00.07.001/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_07_003_CSL_11, "S20.G00.07.003/CSL-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Method that runs all the rules for all type of declaration. For each block of the context,
     * it sends as parameter the message block to check with the selected {@link IRule}<br>
     * 
     * @throws TreeProcessingException if the Rule engine encounters an error processing the tree
     * @param theReportLogger reference to the logger to use in order to save the rule results.
     * @param msgBlockList the blocks to process, by block name.
     */
    private void executeAllRules(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {

        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S20_G00_07")) {
            // The ids here must stay identical to those in the per-declaration methods so that
            // inhibition behaves the same when no type is given.
            execRule(ruleS20_G00_07_001_CSL_11, "S20.G00.07.001/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_07_003_CSL_11, "S20.G00.07.003/CSL-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Run a single check rule.
     * @param rule the rule to run.
     * @param messageBlock model to check with the rule.
     * @param reportLogger reference to the logger to use in order to save the rule results.
     * @throws TreeProcessingException if the Rule engine encounters an error processing the tree
     * @see IRule
     */
    @SuppressWarnings({"checkstyle:designforextension"})
    private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger)
            throws TreeProcessingException {
        IRuleResult result = null;
        try {
            // Any exception from the rule, including a TreeProcessingException, is only logged.
            // The result then stays null and the rule adds nothing to the report.
            result = rule.run(messageBlock);
        } catch (final Exception e) {
            LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ")
                    .append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
            // The cause gets its own line only when it differs from the exception itself, so a
            // self-referencing cause is not logged twice.
            if (e.getCause() != null && e.getCause() != e) {
                LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage())
                        .toString());
            }

            LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ")
                    .append(e.getMessage()).toString(), e);
        }
        // Runs outside the try, so a TreeProcessingException raised while reporting is not
        // swallowed and leaves runRules.
        reportResult(result, reportLogger);
    }

    /**
     * Save a failed rule result in the report logger.
     * @param result result of the rule
     * @param reportLogger reference to the logger to use in order to save the rule results.
     * @throws TreeProcessingException if the Rule engine encounters an error processing the tree
     */
    @SuppressWarnings("checkstyle:designforextension")
    private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
        // Only a false result is logged, and a null result object is ignored. The cast needs
        // getResult to return a Boolean. A null value throws NullPointerException on unboxing, and
        // another type throws ClassCastException.
        if (result != null && ((Boolean) result.getResult()) == false) {
            try {
                reportLogger.logResult(result);
            } catch (final TooManyAnomaliesException e) {
                // Wrapping the anomaly limit as a TreeProcessingException stops every remaining
                // rule for this block and propagates out of runRules.
                throw new TreeProcessingException(e);
            }
        }
    }

    /**
     * Run a rule unless it was declared inactive.
     * @param rule the rule to run.
     * @param ruleFullId full id of the rule, used as key in the inhibition properties
     * @param blockRuleCtxt model to check with the rule.
     * @param theReportLogger reference to the logger to use in order to save the rule results.
     * @throws TreeProcessingException if the Rule engine encounters an error processing the tree
     */
    private void execRule(final IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger)
            throws TreeProcessingException {
        // A rule is skipped only when its full id maps to the INACTIVE literal, compared
        // case-insensitively. Null properties, a missing key or any other value all let the rule
        // run.
        if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null || !RuleCriticity.INACTIVE.getLiteral()
                .toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
            checkRule(rule, blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Remove a particular field from a set of block.
     * @param blockIt the blocks to process
     * @param fieldToClean the field to erase
     */
    private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
        // Every block in the iterable loses the same field. An empty iterable erases nothing.
        for (final IMessageBlock blockParent : blockIt) {
            blockParent.eraseField(fieldToClean);
        }
    }

}
