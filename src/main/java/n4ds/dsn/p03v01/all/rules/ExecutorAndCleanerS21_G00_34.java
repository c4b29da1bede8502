/*
 * Validates one S21_G00_34 message block in three stages. It first runs the syntactic rules that
 * the registry returns for the block. If unloading is on, it then erases field 2. Last, it runs
 * the semantic rules chosen by the declaration type. Syntactic rules go straight to checkRule,
 * while semantic rules pass through execRule, which skips any rule whose id is set to INACTIVE in
 * the inhibition properties. checkRule catches and logs a rule's exceptions, and reportResult logs
 * only failed results, turning TooManyAnomaliesException into TreeProcessingException so that
 * processing stops.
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

@SuppressWarnings("all")
public class ExecutorAndCleanerS21_G00_34 implements IExecutorAndCleaner, StructureConstants {
  /**
   *  The logger
   */
  private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_34.class);

  private final StandardAccessor modelAccessor;
  private final IRuleRegistry syntacticRuleRegistry;
  /**
   * May be null, which execRule treats as "no rule inhibited", so every semantic rule runs.
   */
  private final Properties ruleInhibitionProperties;

  /**
   * Semantic rule built once in the constructor with the shared accessor and reused for every
   * block this instance validates.
   */
  final RuleS21_G00_34_002_CSL_11 ruleS21_G00_34_002_CSL_11;

  public ExecutorAndCleanerS21_G00_34(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry,
      final Properties ruleInhibitionProperties) {

    this.modelAccessor = modelAccessor;
    this.syntacticRuleRegistry = syntacticRuleRegistry;
    this.ruleInhibitionProperties = ruleInhibitionProperties;

    ruleS21_G00_34_002_CSL_11 = new RuleS21_G00_34_002_CSL_11(modelAccessor);

  }

  /**
   * Run all the rules on the structure parent block
   */
  @Override
  public void runRules(final IMessageBlock block, final DeclarationDescription declaration,
      final RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger,
      final boolean validateSyntactic, final boolean validateSemantic, final boolean unloadingActivated)
      throws TreeProcessingException {

    // Gets the map of child messages. Key=DataGroup ID,
    // value=list of child blocks
    final Map<String, Iterable<IMessageBlock>> msgBlockList =
        new HashMap<String, Iterable<IMessageBlock>>();

    // Wraps the single block in a one-element list, so each semantic loop below runs exactly once
    // per call.
    final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());

    // This key must match the lookup string in the semantic methods; with another key, get would
    // return null and calling iterator() on it would throw NullPointerException.
    msgBlockList.put("S21_G00_34", ctxt);

    if (validateSyntactic) {

      // Executes all syntactic rules for the block
      final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(
          ((BlockDescription) block.getStandardBlockDescription()), declaration);

      // Rules are checked one after another. An exception inside a rule is logged by checkRule and
      // the loop goes on, but a TreeProcessingException from too many anomalies ends the whole
      // call.
      for (final Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
        final IRule rule = iterator.next();
        checkRule(rule, block, theReportLogger);
      }
    }
    // Cleaning useless fields after syntactic rules executions
    if (unloadingActivated) {
      // Runs after the syntactic rules and before the semantic ones, so semantic rules see the
      // block with field 2 already erased.
      block.eraseField(2);
    }

    // Executes all semantic rules for all blocks in the list
    if (validateSemantic) {
      // With no declaration type, executeAllRules runs every semantic rule this class knows.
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
          // Any declaration type not listed above ends with IllegalArgumentException instead of
          // being silently skipped.
          default:
            throw new IllegalArgumentException();
        }

      } else {
        executeAllRules(theReportLogger, msgBlockList);
      }
    }
  }

  /**
   * Monthly declarations run the single semantic rule CSL-11, the same set as substitution and
   * executeAllRules.
   */
  private void executeRulesForDeclDSN_Mensuelle(final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    // Start executing rules ...


    // Processing for block S21.G00.34.002
    for (Iterator<IMessageBlock> iterator =
        msgBlockList.get("S21_G00_34").iterator(); iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = iterator.next();
      // The full rule id given here is the key execRule looks up in the inhibition properties.
      execRule(ruleS21_G00_34_002_CSL_11, "S21.G00.34.002/CSL-11", blockRuleCtxt,
          theReportLogger);
    }

  }

  /**
   * No semantic rule is registered for this declaration type, so the call leaves the block
   * unchecked; the same holds for the other empty methods below.
   */
  private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
  }

  private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
  }

  private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
  }

  private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
  }

  private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    // Start executing rules ...


    // Processing for block S21.G00.34.002
    for (Iterator<IMessageBlock> iterator =
        msgBlockList.get("S21_G00_34").iterator(); iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = iterator.next();
      execRule(ruleS21_G00_34_002_CSL_11, "S21.G00.34.002/CSL-11", blockRuleCtxt,
          theReportLogger);
    }

  }

  private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(
      final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
  }

  private void executeRulesForDeclDSN_NEANT(final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
  }

  private void executeAllRules(final IReportLogger theReportLogger,
      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    // Start executing rules ...

    // Processing for block S21.G00.34.002
    for (Iterator<IMessageBlock> iterator =
        msgBlockList.get("S21_G00_34").iterator(); iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = iterator.next();
      execRule(ruleS21_G00_34_002_CSL_11, "S21.G00.34.002/CSL-11", blockRuleCtxt,
          theReportLogger);
    }

  }

  /**
   * Method to run a specific rule
   */
  private void checkRule(final IRule rule, final IMessageBlock messageBlock,
      final IReportLogger reportLogger) throws TreeProcessingException {
    // Stays null when run throws, and reportResult ignores a null result, so a crashing rule adds
    // no anomaly to the report and is only logged.
    IRuleResult result = null;
    try {
      result = rule.run(messageBlock);
    } catch (final Exception e) {
      LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - "
          + e.getClass().getName() + ", message = " + e.getMessage());
      // The cause is logged only when it exists and is a different object, which avoids logging
      // the same exception twice.
      if ((e.getCause() != null) && (e.getCause() != e)) {
        LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
      }
      // The warning passes the exception itself as the last argument, so the logger also records
      // its stack trace.
      LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : "
          + e.getMessage(), e);
    }
    reportResult(result, reportLogger);
  }

  private void reportResult(final IRuleResult result, final IReportLogger reportLogger)
      throws TreeProcessingException {
    if (result != null) {
      // The result value is read as a Boolean, where false means the rule found an anomaly.
      final Boolean resultSuccess = ((Boolean) result.getResult()).booleanValue();
      if (!resultSuccess.booleanValue()) {
        try {
          // Only failed results reach the report logger; passing rules leave no trace.
          reportLogger.logResult(result);
        } catch (final TooManyAnomaliesException e) {
          // Wrapping the anomaly-limit exception in TreeProcessingException sends it through every
          // caller's throws clause and halts validation.
          throw new TreeProcessingException(e);
        }
      }
    }
  }

  private void execRule(final IRule rule, final String ruleFullId,
      final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger)
      throws TreeProcessingException {
    // A rule runs unless its id is mapped to the INACTIVE literal. Both sides are lowercased, so
    // case does not matter. For example, "S21.G00.34.002/CSL-11" set to the INACTIVE literal in
    // any case is skipped, while an id that is absent or set to any other value runs.
    if ((ruleInhibitionProperties == null) || (ruleInhibitionProperties.get(ruleFullId) == null)
        || (!RuleCriticity.INACTIVE.getLiteral().toLowerCase()
            .equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))) {
      checkRule(rule, blockRuleCtxt, theReportLogger);
    }
  }

  /**
   * Erases the given field number on every block of the iterable, in iteration order.
   */
  @SuppressWarnings("unused")
  private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
    for (final Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
      final IMessageBlock blockParent = iterator.next();
      blockParent.eraseField(fieldToClean);
    }
  }
}
