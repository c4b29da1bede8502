/*
 * Validates one message block and, when unloading is on, erases some of its fields. runRules first
 * runs the syntactic rules that the registry returns for the block's description through
 * checkRule. It then erases fields 1 and 2 and picks a set of semantic rules from the declaration
 * type. Each semantic rule goes through execRule, which skips it if the inhibition properties mark
 * it inactive, and otherwise hands it to checkRule. checkRule absorbs rule exceptions, and
 * reportResult logs only failed results, turning TooManyAnomaliesException into
 * TreeProcessingException. Field 3 is erased last, only after the semantic rules have run.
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
 * <p>
 * <b>Org.</b>: class ExecutorAndCleanerS21_G00_59<br>
 * Executes rules for Bloc S21.G00.59 and checks syntactic rules for the current Bloc<br>
 * Also erases fields of the Bloc when unloading is activated
 * </p>
 */
public class ExecutorAndCleanerS21_G00_59 implements IExecutorAndCleaner, StructureConstants {

    /** LOGGER */
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_59.class);
    /** modelAccessor */
    private final StandardAccessor modelAccessor;

    /** syntacticRuleRegistry */
    private final IRuleRegistry syntacticRuleRegistry;
    /** ruleInhibitionProperties */
    private final Properties ruleInhibitionProperties;

    /** RuleS21_G00_59_001_CRE_11 */
    final RuleS21_G00_59_001_CRE_11 ruleS21_G00_59_001_CRE_11;
    /** RuleS21_G00_59_005_CCH_11 */
    final RuleS21_G00_59_005_CCH_11 ruleS21_G00_59_005_CCH_11;
    /** RuleS21_G00_59_006_CSL_11 */
    final RuleS21_G00_59_006_CSL_11 ruleS21_G00_59_006_CSL_11;

    /**
     * <p>
     * <b>Org.</b> : ExecutorAndCleanerS21_G00_59.<br>
     * </p>
     * @param modelAccessor StandardAccessor
     * @param syntacticRuleRegistry IRuleRegistry
     * @param ruleInhibitionProperties Properties
     */
    public ExecutorAndCleanerS21_G00_59(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry, final Properties ruleInhibitionProperties) {
        // Init constructor params and instantiate rules
        this.modelAccessor = modelAccessor;
        // The registry and properties are kept for the life of the executor; the properties may be
        // null, which execRule treats as "no rule inhibited".
        this.syntacticRuleRegistry = syntacticRuleRegistry;
        this.ruleInhibitionProperties = ruleInhibitionProperties;

        // The three semantic rule objects share the same modelAccessor and are built once here,
        // then reused for every block passed to runRules.
        this.ruleS21_G00_59_001_CRE_11 = new RuleS21_G00_59_001_CRE_11(modelAccessor);
        this.ruleS21_G00_59_005_CCH_11 = new RuleS21_G00_59_005_CCH_11(modelAccessor);
        this.ruleS21_G00_59_006_CSL_11 = new RuleS21_G00_59_006_CSL_11(modelAccessor);

    }

    /**
     * The order of steps matters: syntactic checks, then erasing fields 1 and 2, then semantic
     * rules, then erasing field 3. Semantic rules therefore run on a block whose fields 1 and 2
     * are already erased when unloadingActivated is true.
     */
    @Override
    public void runRules(final IMessageBlock block, final DeclarationDescription declaration, 
                         final RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger, final boolean validateSyntactic,
                         final boolean validateSemantic, final boolean unloadingActivated) throws TreeProcessingException {

        // rule context initialization
        final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();
        // The context list holds exactly one element, the block itself, so every per-block loop
        // below runs once per runRules call.
        final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
        // The key "S21_G00_59" is the one every execute method and the field-3 removal look up; a
        // different key would make those get calls return null.
        msgBlockList.put("S21_G00_59", ctxt);

        // Syntactic rules run through checkRule directly, not execRule, so the inhibition
        // properties never skip them.
        if (validateSyntactic) {

            // get current S21_G00_59 rule set
            final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(
                                                     (BlockDescription) block.getStandardBlockDescription(), declaration);
            // check each syntactic rule on the block
            for (final Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
                // Rules run in the set's iteration order; a TreeProcessingException from reporting
                // stops the loop and leaves later rules unrun.
                final IRule rule = iterator.next();
                checkRule(rule, block, theReportLogger);
            }
        }

        // erase fields 1 and 2 of the block
        if (unloadingActivated) {
            // Fields 1 and 2 are erased even when validateSemantic is false, but only after the
            // syntactic rules have checked them.
            block.eraseField(1);
            block.eraseField(2);
        }

        if (validateSemantic) {
            // A null declType is not an error: it falls to executeAllRules, which runs all three
            // rules.
            if (declType != null) {
                switch (declType) {
                    // Monthly declarations run all three rules, the same set as executeAllRules.
                    case DSN_Mensuelle:
                        executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList);
                        break;
                    // This branch and the ARRET_TRAVAIL, AMORCAGE, SUBSTITUTION and
                    // DECLARATION_PREALABLE_EMBAUCHE branches call methods with empty bodies, so
                    // no semantic rule runs for those types.
                    case DSN_SIGNAL_REPRISE_TRAVAIL:
                        executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(theReportLogger, msgBlockList);
                        break;
                    case DSN_SIGNAL_ARRET_TRAVAIL:
                        executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(theReportLogger, msgBlockList);
                        break;
                    // FIN_CONTRAT_UNIQUE runs the same three rules as the monthly type.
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
                    // NEANT also runs the three rules, in the same order.
                    case DSN_NEANT:
                        executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);
                        break;
                    // Any declaration type without a case here throws an IllegalArgumentException
                    // with no message, so each new enum constant needs its own case.
                    default:
                        throw new IllegalArgumentException();
                }
            } else {
                executeAllRules(theReportLogger, msgBlockList);
            }

            // Field 3 is erased only inside the semantic branch: with unloading on but
            // validateSemantic false, fields 1 and 2 are erased and field 3 is kept.
            if (unloadingActivated) {

                // erase field 3 once the semantic rules have run
                removeField(msgBlockList.get("S21_G00_59"), 3);

            }
        }
    }

    /**
     * <p>
     *  <b>Org.</b> executeRulesForDeclDSN_Mensuelle<br>
     * </p>
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeRulesForDeclDSN_Mensuelle(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        // For each block the rules run in the fixed order 001, 005, 006. The second argument is
        // the exact key execRule looks up in the inhibition properties.
        for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_59").iterator(); iterator.hasNext();) {
            final IMessageBlock blockRuleCtxt = iterator.next();
            execRule(this.ruleS21_G00_59_001_CRE_11, "S21.G00.59.001/CRE-11", blockRuleCtxt,  theReportLogger);
            execRule(this.ruleS21_G00_59_005_CCH_11, "S21.G00.59.005/CCH-11", blockRuleCtxt,  theReportLogger);
            execRule(this.ruleS21_G00_59_006_CSL_11, "S21.G00.59.006/CSL-11", blockRuleCtxt,  theReportLogger);

        }
    }

    /**
     * <p>
     *  <b>Org.</b> executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL<br>
     * </p>
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    /**
     * <p>
     *  <b>Org.</b> executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL<br>
     * </p>
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    /**
     * <p>
     *  <b>Org.</b> executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE<br>
     * </p>
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
            // Identical to the monthly loop; a change to the rule list here does not carry over to
            // the other declaration types.
            for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_59").iterator(); iterator.hasNext();) {
                final IMessageBlock blockRuleCtxt = iterator.next();
                execRule(this.ruleS21_G00_59_001_CRE_11, "S21.G00.59.001/CRE-11", blockRuleCtxt,  theReportLogger);
                execRule(this.ruleS21_G00_59_005_CCH_11, "S21.G00.59.005/CCH-11", blockRuleCtxt,  theReportLogger);
                execRule(this.ruleS21_G00_59_006_CSL_11, "S21.G00.59.006/CSL-11", blockRuleCtxt,  theReportLogger);

            }
    }

    /**
     * <p>
     *  <b>Org.</b> executeRulesForDeclDSN_SIGNAL_AMORCAGE<br>
     * </p>
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    /**
     * <p>
     *  <b>Org.</b> executeRulesForDeclDSN_SUBSTITUTION<br>
     * </p>
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }

    /**
     * <p>
     *  <b>Org.</b> executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE<br>
     * </p>
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    }
    
    /**
     * <p>
     *  <b>Org.</b> executeRulesForDeclDSN_NEANT<br>
     * </p>
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeRulesForDeclDSN_NEANT(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
            // Same three rule calls as the monthly case, each checked against the inhibition
            // properties.
            for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_59").iterator(); iterator.hasNext(); ) {
                final IMessageBlock blockRuleCtxt = iterator.next();
                execRule(this.ruleS21_G00_59_001_CRE_11, "S21.G00.59.001/CRE-11", blockRuleCtxt, theReportLogger);
                execRule(this.ruleS21_G00_59_005_CCH_11, "S21.G00.59.005/CCH-11", blockRuleCtxt, theReportLogger);
                execRule(this.ruleS21_G00_59_006_CSL_11, "S21.G00.59.006/CSL-11", blockRuleCtxt, theReportLogger);
            }
    }        

    /**
     * <p>
     *  <b>Org.</b> executeAllRules<br>
     * </p>
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeAllRules(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        // Used when no declaration type is given; it runs the full rule list in the same order as
        // the typed cases.
        for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_59").iterator(); iterator.hasNext();) {
            final IMessageBlock blockRuleCtxt = iterator.next();
            execRule(this.ruleS21_G00_59_001_CRE_11, "S21.G00.59.001/CRE-11", blockRuleCtxt,  theReportLogger);
            execRule(this.ruleS21_G00_59_005_CCH_11, "S21.G00.59.005/CCH-11", blockRuleCtxt,  theReportLogger);
            execRule(this.ruleS21_G00_59_006_CSL_11, "S21.G00.59.006/CSL-11", blockRuleCtxt,  theReportLogger);
    
        }
    }

    /**
     * <p>
     * <b>Org.</b> : checkRule.<br>
     * </p>
     * @param rule IRule
     * @param messageBlock IMessageBlock
     * @param reportLogger IReportLogger
     * @exception TreeProcessingException exception
     */
    private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {
        // The result stays null if the rule throws, and reportResult treats null as "nothing to
        // report".
        IRuleResult result = null;

        try {
            // Any Exception from the rule is caught below, so one failing rule does not stop the
            // others. Errors that are not Exceptions still propagate.
            result = rule.run(messageBlock);
        } catch (final Exception e) {
            // log the exception and go on with a null result
            LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - " + e.getClass().getName() + ", message = " + e.getMessage());
            // The cause is logged separately only when it exists and is not the exception itself,
            // which avoids repeating the same message.
            if ((e.getCause() != null) && (e.getCause() != e)) {
                LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
            }
            // The exception is passed as the last argument, so SLF4J logs its stack trace along
            // with the message.
            LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
        }

        // Reporting sits outside the try block, so a TreeProcessingException from reportResult is
        // not absorbed by the catch above and reaches the caller.
        reportResult(result, reportLogger);
    }

    /**
     * <p>
     * <b>Org.</b> : reportResult.<br>
     * </p>
     * @param result IRuleResult
     * @param reportLogger IReportLogger
     * @exception TreeProcessingException exception
     */
    private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
        // A null result, from a rule that threw or returned null, produces no report entry.
        if (result != null) {
            // The result value is read as a Boolean, where true means the rule passed; a value of
            // another type would raise ClassCastException here.
            final Boolean resultSuccess = (Boolean) result.getResult();
            if (!resultSuccess.booleanValue()) {
                try {
                    // Only failed results reach the report logger; successful rules leave no trace
                    // in the report.
                    reportLogger.logResult(result);
                } catch (final TooManyAnomaliesException e) {
                    // The anomaly limit is wrapped in TreeProcessingException so it propagates
                    // through checkRule and runRules and ends processing of this block.
                    throw new TreeProcessingException(e);
                }
            }
        }

    }

    /**
     * <p>
     * <b>Org.</b> : execRule.<br>
     * </p>
     * @param rule IRule
     * @param ruleFullId String
     * @param blockRuleCtxt IMessageBlock
     * @param theReportLogger IReportLogger
     * @exception TreeProcessingException exception
     */
    private void execRule(final IRule rule,  
                          final String ruleFullId,
                          final IMessageBlock blockRuleCtxt,
                          final IReportLogger theReportLogger) throws TreeProcessingException {
        // check for contextual rule reference in properties
        // e.g. "S89.G00.55.001/CSL-11" or "S89.G00.05.001/CCH-11"
        // the rule is skipped when marked inactive there

        if ((this.ruleInhibitionProperties == null)
            || (this.ruleInhibitionProperties.get(ruleFullId) == null)
            || (!(RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())))) {

             // The rule runs unless the properties hold a value for ruleFullId that equals the
             // INACTIVE literal, compared after lower-casing both sides. So any casing of that
             // literal inhibits the rule, while any other value, or no entry at all, lets it run.
             checkRule(rule, blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * <p>
     * <b>Org.</b> : removeField.<br>
     * </p>
     * @param blockIt Iterable<IMessageBlock>
     * @param fieldToClean int
     */
    private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
        // iterating on blocks to clean
        for (final Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext(); ) {
            // Every block in the iterable has the same field erased; with the single-block context
            // built in runRules, this is just the current block.
            final IMessageBlock blockParent = iterator.next();
            blockParent.eraseField(fieldToClean);
        }
    }
}
