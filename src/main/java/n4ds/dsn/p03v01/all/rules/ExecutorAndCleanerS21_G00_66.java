/*
 * Validates one message block and can clear fields from it. When syntactic checks are on, every
 * rule the registry gives for the block's description and declaration is run. When semantic checks
 * are on, rules are chosen by declaration type. The block is put in a one-element list under the
 * key "S21_G00_66" and handed to a per-type executor. Each executor passes the block through
 * execRule, which applies the inhibition filter, then checkRule, which runs the rule and absorbs
 * its exceptions, then reportResult, which logs failures. Fields 2 and then 1 are erased at fixed
 * points when unloading is on.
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

public class ExecutorAndCleanerS21_G00_66 implements IExecutorAndCleaner, StructureConstants {

  private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_66.class);

  private final StandardAccessor modelAccessor;

  private final IRuleRegistry syntacticRuleRegistry;

  /**
   * Keys are full rule ids such as "S21.G00.66.002/SIG-11". A value equal to the INACTIVE
   * criticity literal, ignoring case, turns that rule off. A null map or a missing key leaves the
   * rule active.
   */
  private final Properties ruleInhibitionProperties;

  final RuleS21_G00_66_002_SIG_11 ruleS21_G00_66_002_SIG_11;

  public ExecutorAndCleanerS21_G00_66(
      StandardAccessor modelAccessor,
      IRuleRegistry syntacticRuleRegistry,
      Properties ruleInhibitionProperties) {
    this.modelAccessor = modelAccessor;
    this.syntacticRuleRegistry = syntacticRuleRegistry;
    this.ruleInhibitionProperties = ruleInhibitionProperties;

    // One rule instance is built per executor and reused for every block it checks.
    this.ruleS21_G00_66_002_SIG_11 = new RuleS21_G00_66_002_SIG_11(modelAccessor);
  }

  @Override
  public void runRules(
      IMessageBlock block,
      DeclarationDescription declaration,
      RuleRegistryHelper.NormDeclarationType declType,
      IReportLogger theReportLogger,
      boolean validateSyntactic,
      boolean validateSemantic,
      boolean unloadingActivated)
      throws TreeProcessingException {

    // Maps a block name to the blocks a semantic rule runs on, so every per-type executor reads
    // its context the same way.
    final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();

    // Wraps the single block in a list so the executors and removeField can loop over it like any
    // other block group.
    Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
    msgBlockList.put("S21_G00_66", ctxt);
    if (validateSyntactic) {
      // The cast assumes the block's description is a BlockDescription; any other type throws
      // ClassCastException before any rule runs.
      Set<? extends IRule> ruleSet =
          syntacticRuleRegistry.getRulesForContext(
              (BlockDescription) block.getStandardBlockDescription(), declaration);
      for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext(); ) {
        final IRule rule = iterator.next();
        checkRule(rule, block, theReportLogger);
      }
    }

    // Field 2 is erased after the syntactic rules and before the semantic rules, so semantic rules
    // run on the block after this erasure.
    if (unloadingActivated) {
      block.eraseField(2);
    }

    if (validateSemantic) {

      // A null declaration type runs every semantic rule through executeAllRules rather than
      // failing.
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
            executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(
                theReportLogger, msgBlockList);
            break;
          case DSN_NEANT:
            executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);
            break;
          // Any enum constant not listed above is rejected with IllegalArgumentException.
          default:
            throw new IllegalArgumentException();
        }
      } else {
        executeAllRules(theReportLogger, msgBlockList);
      }

      // Field 1 is erased only after semantic rules have run, and only when semantic validation is
      // on.
      if (unloadingActivated) {
        removeField(msgBlockList.get("S21_G00_66"), 1);
      }
    }
  }

  /**
   * For a monthly declaration, SIG-11 runs once per block in the context, which here means once.
   */
  private void executeRulesForDeclDSN_Mensuelle(
      IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
      throws TreeProcessingException {

    for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_66").iterator();
        iterator.hasNext(); ) {
      final IMessageBlock blockRuleCtxt = iterator.next();
      execRule(
          ruleS21_G00_66_002_SIG_11, "S21.G00.66.002/SIG-11", blockRuleCtxt, theReportLogger);
    }
  }

  /**
   * This method and the six after it run no semantic rule on this block, so only the monthly type
   * and the null-type path check SIG-11.
   */
  private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(
      IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
      throws TreeProcessingException {
  }

  private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(
      IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
      throws TreeProcessingException {
  }

  private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(
      IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
      throws TreeProcessingException {
  }

  private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(
      IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
      throws TreeProcessingException {
  }

  private void executeRulesForDeclDSN_SUBSTITUTION(
      IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
      throws TreeProcessingException {
  }

  private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(
      IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
      throws TreeProcessingException {
  }

  private void executeRulesForDeclDSN_NEANT(
      IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
      throws TreeProcessingException {
  }

  /**
   * Runs the same single rule as the monthly path. It is used when no declaration type is known.
   */
  private void executeAllRules(
      IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
      throws TreeProcessingException {

    for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_66").iterator();
        iterator.hasNext(); ) {
      final IMessageBlock blockRuleCtxt = iterator.next();
      execRule(
          ruleS21_G00_66_002_SIG_11, "S21.G00.66.002/SIG-11", blockRuleCtxt, theReportLogger);
    }
  }

  /**
   * Any exception from the rule is logged and swallowed, leaving result null, so a crashing rule
   * reports no anomaly. TreeProcessingException can still escape from reportResult.
   */
  private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger)
      throws TreeProcessingException {

    IRuleResult result = null;
    try {
      // *** EXECUTION of rule and log result
      result = rule.run(messageBlock);
    } catch (Exception e) {
      // technical error (normally don't occur here)
      LOGGER.error(
          new StringBuilder("Problem with the executed rule ")
              .append(rule.getClass().getSimpleName())
              .append(" - ")
              .append(e.getClass().getName())
              .append(", message = ")
              .append(e.getMessage())
              .toString());
      // The cause is logged only when it is present and is not the exception itself, which avoids
      // logging the same error twice.
      if ((e.getCause() != null) && (e.getCause() != e)) {
        LOGGER.error(
            new StringBuilder(e.getCause().getClass().getName())
                .append(", message = ")
                .append(e.getCause().getMessage())
                .toString());
      }
      LOGGER.warn(
          new StringBuilder("EXC-3 : The rule ''")
              .append(rule.getCode())
              .append("'' cause an unexpected exception : ")
              .append(e.getMessage())
              .toString(),
          e);
    }
    // A null result, from a rule that threw, is ignored by reportResult.
    reportResult(result, reportLogger);
  }

  private void reportResult(IRuleResult result, IReportLogger reportLogger)
      throws TreeProcessingException {
    if (result != null) {

      // The rule result is expected to hold a Boolean, where true means the block passed. Only a
      // false result reaches the report logger.
      boolean resultSuccess = ((Boolean) result.getResult()).booleanValue();
      // Log the result
      if (!resultSuccess) {
        try {
          reportLogger.logResult(result);
        } catch (TooManyAnomaliesException e) {
          throw new TreeProcessingException(e);
        }
      }
    }
  }

  private void execRule(
      IRule rule,
      String ruleFullId,
      IMessageBlock blockRuleCtxt,
      IReportLogger theReportLogger)
      throws TreeProcessingException {
    // The rule runs unless the properties exist, have an entry for this id, and that entry equals
    // the INACTIVE literal once both sides are lowercased. For example, an entry holding a
    // different criticity name still lets the rule run.
    if ((ruleInhibitionProperties == null)
        || (ruleInhibitionProperties.get(ruleFullId) == null)
        || !RuleCriticity.INACTIVE
            .getLiteral()
            .toLowerCase()
            .equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
      // EXECUTE or CHECK THE RULE
      checkRule(rule, blockRuleCtxt, theReportLogger);
    }
  }

  /**
   * Erases the field at the given index from every block in the iterable. An empty iterable does
   * nothing.
   */
  private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
    for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext(); ) {
      final IMessageBlock blockParent = iterator.next();
      blockParent.eraseField(fieldToClean);
    }
  }
}
