/*
 * Validates one message block of structure S20_G00_96 and can then erase one of its fields.
 * runRules first runs the syntactic rules that the registry returns for the block. If semantic
 * validation is on, it runs the two rule instances built in the constructor, through a
 * per-declaration-type method or executeAllRules when no type is given. Every semantic rule passes
 * through execRule (inhibition check), then checkRule (run and catch), then reportResult (log
 * failures). A TooManyAnomaliesException from the report logger becomes a TreeProcessingException
 * that stops the remaining steps. Field erasure happens only after the semantic rules, and only
 * when semantic validation is on.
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

public class ExecutorAndCleanerS20_G00_96
    implements IExecutorAndCleaner, StructureConstants {

  /**
   * Used only by checkRule to record exceptions that a rule throws while running; the class name
   * is given explicitly as the logger category.
   */
  private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS20_G00_96.class);

  private final StandardAccessor modelAccessor;

  private final IRuleRegistry syntacticRuleRegistry;

  /**
   * Maps a full rule id, such as "S20.G00.96.010/CCH-11", to a criticity literal; it may be null,
   * in which case execRule runs every rule.
   */
  private final Properties ruleInhibitionProperties;

  /**
   * Semantic rule instances are created once per executor and reused for every block; they are
   * package-private, so other classes in this package can reach them.
   */
  final RuleS20_G00_96_010_CCH_11 ruleS20_G00_96_010_CCH_11;
  final RuleS20_G00_96_902_CCH_11 ruleS20_G00_96_902_CCH_11;

  /**
   * The same accessor is passed to both rule instances, so they read the model through the object
   * this executor was built with.
   */
  public ExecutorAndCleanerS20_G00_96(StandardAccessor accessor, IRuleRegistry ruleRegistry, Properties ruleInhibitionProperties) {
    this.modelAccessor = accessor;
    this.syntacticRuleRegistry = ruleRegistry;
    this.ruleInhibitionProperties = ruleInhibitionProperties;
    this.ruleS20_G00_96_010_CCH_11 = new RuleS20_G00_96_010_CCH_11(accessor);
    this.ruleS20_G00_96_902_CCH_11 = new RuleS20_G00_96_902_CCH_11(accessor);
  }

  /**
   * The order is fixed: syntactic rules, then semantic rules, then optional unloading. Because
   * unloading sits inside the semantic branch, unloadingActivated has no effect when
   * validateSemantic is false.
   */
  @Override
  public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {
    
    Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
    
    // Holds exactly one element, so every per-type loop below runs its rules once, on this block.
    Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());

    // The key must match the literal that every execute method and the unloading step look up; a
    // different key would make get return null and the iterator call fail.
    msgBlockList.put("S20_G00_96", ctxt);
    
    if (validateSyntactic) {
      // Rules are chosen by the block's standard description together with the declaration, and
      // run in the set's iteration order; any rule reporting too many anomalies ends the loop with
      // an exception.
      Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
      Iterator<? extends IRule> iterator = ruleSet.iterator();
      while (iterator.hasNext()) {
        IRule rule = iterator.next();
        checkRule(rule, block, theReportLogger);
      }
    }

    if (validateSemantic) {
      // A null declaration type is not an error here; it falls through to the else branch, which
      // runs every semantic rule of this structure.
      if(declType != null) { 
        switch (declType) {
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
          // Any enum constant without a case lands here, so a new declaration type needs its own
          // branch or validation of this block will fail.
          default:
            throw new IllegalArgumentException();
        }  // end switch
      }
      // Exécution globale si le type de déclaration n'est pas fourni
      else{
        this.executeAllRules(theReportLogger, msgBlockList);
      }
      
      // Erasing comes last so that both semantic rules still see field 1. An exception raised
      // inside a rule does not block the erase, because checkRule swallows it, but a
      // TreeProcessingException from reaching the anomaly limit propagates and skips it.
      if (unloadingActivated) {
        removeField(msgBlockList.get("S20_G00_96"), 1);
      } // end if unloading
    }
  }

  /**
   * Executes all semantic rules defined for the following declarations :
   * <li> DSN Mensuelle </li>
* 
   * @throws TreeProcessingException 
   */
  private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    // Every per-type method follows this shape: iterate the blocks stored under the structure key
    // and apply the rules listed for that declaration type.
    Iterator<IMessageBlock> iterator = msgBlockList.get("S20_G00_96").iterator();
    while (iterator.hasNext()) {
    	IMessageBlock blockRuleCtxt = iterator.next();
      // Rule 010 runs before 902, so if 010's failure pushes the report over the anomaly limit,
      // the resulting exception means 902 never runs.
      execRule(ruleS20_G00_96_010_CCH_11, "S20.G00.96.010/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS20_G00_96_902_CCH_11, "S20.G00.96.902/CCH-11", blockRuleCtxt, theReportLogger);
    }

  }

  /**
   * Executes all semantic rules defined for the following declarations :
   * <li> DSN_SIGNAL_REPRISE_TRAVAIL </li>
* 
   * @throws TreeProcessingException 
   */
  private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    Iterator<IMessageBlock> iterator = msgBlockList.get("S20_G00_96").iterator();
    while (iterator.hasNext()) {
    	IMessageBlock blockRuleCtxt = iterator.next();
      // Same rule pair as the monthly declaration, each gated separately by its own inhibition
      // entry.
      execRule(ruleS20_G00_96_010_CCH_11, "S20.G00.96.010/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS20_G00_96_902_CCH_11, "S20.G00.96.902/CCH-11", blockRuleCtxt, theReportLogger);
    }

  }

  /**
   * Executes all semantic rules defined for the following declarations :
   * <li> DSN_SIGNAL_ARRET_TRAVAIL </li>
* 
   * @throws TreeProcessingException 
   */
  private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    Iterator<IMessageBlock> iterator = msgBlockList.get("S20_G00_96").iterator();
    while (iterator.hasNext()) {
    	IMessageBlock blockRuleCtxt = iterator.next();
      // As above; the rule id string passed here is the key looked up in the inhibition
      // properties.
      execRule(ruleS20_G00_96_010_CCH_11, "S20.G00.96.010/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS20_G00_96_902_CCH_11, "S20.G00.96.902/CCH-11", blockRuleCtxt, theReportLogger);
    }

  }

  /**
   * Executes all semantic rules defined for the following declarations :
   * <li> DSN_SIGNAL_FIN_CONTRAT_UNIQUE </li>
* 
   * @throws TreeProcessingException 
   */
  private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    Iterator<IMessageBlock> iterator = msgBlockList.get("S20_G00_96").iterator();
    while (iterator.hasNext()) {
    	IMessageBlock blockRuleCtxt = iterator.next();
      // The id string must keep the dotted form with the slash, or an inhibition entry written for
      // this rule will not match.
      execRule(ruleS20_G00_96_010_CCH_11, "S20.G00.96.010/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS20_G00_96_902_CCH_11, "S20.G00.96.902/CCH-11", blockRuleCtxt, theReportLogger);
    }

  }

  /**
   * Executes all semantic rules defined for the following declarations :
   * <li> DSN_SIGNAL_AMORCAGE </li>
* 
   * @throws TreeProcessingException 
   */
  private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    Iterator<IMessageBlock> iterator = msgBlockList.get("S20_G00_96").iterator();
    while (iterator.hasNext()) {
    	IMessageBlock blockRuleCtxt = iterator.next();
      // Same pair and order; a failing result is logged through the shared report logger.
      execRule(ruleS20_G00_96_010_CCH_11, "S20.G00.96.010/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS20_G00_96_902_CCH_11, "S20.G00.96.902/CCH-11", blockRuleCtxt, theReportLogger);
    }

  }

  /**
   * Executes all semantic rules defined for the following declarations :
   * <li> DSN_SUBSTITUTION </li>
* 
   * @throws TreeProcessingException 
   */
  private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    Iterator<IMessageBlock> iterator = msgBlockList.get("S20_G00_96").iterator();
    while (iterator.hasNext()) {
    	IMessageBlock blockRuleCtxt = iterator.next();
      // Same pair and order as the other declaration types.
      execRule(ruleS20_G00_96_010_CCH_11, "S20.G00.96.010/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS20_G00_96_902_CCH_11, "S20.G00.96.902/CCH-11", blockRuleCtxt, theReportLogger);
    }

  }

  /**
   * Executes all semantic rules defined for the following declarations :
   * <li> DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE </li>
* 
   * @throws TreeProcessingException 
   */
  private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    Iterator<IMessageBlock> iterator = msgBlockList.get("S20_G00_96").iterator();
    while (iterator.hasNext()) {
    	IMessageBlock blockRuleCtxt = iterator.next();
      // Same pair and order; rule failures are reported, while thrown errors are only logged.
      execRule(ruleS20_G00_96_010_CCH_11, "S20.G00.96.010/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS20_G00_96_902_CCH_11, "S20.G00.96.902/CCH-11", blockRuleCtxt, theReportLogger);
    }

  }

  /**
   * Executes all semantic rules defined for the following declarations :
   * <li> DSN_NEANT </li>
* 
   * @throws TreeProcessingException 
   */
  private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    Iterator<IMessageBlock> iterator = msgBlockList.get("S20_G00_96").iterator();
    while (iterator.hasNext()) {
    	IMessageBlock blockRuleCtxt = iterator.next();
      // Same pair and order, applied even to this declaration type.
      execRule(ruleS20_G00_96_010_CCH_11, "S20.G00.96.010/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS20_G00_96_902_CCH_11, "S20.G00.96.902/CCH-11", blockRuleCtxt, theReportLogger);
    }

  }

  /**
   * Executes all semantic rules defined in this structure.
   * 
   * @throws TreeProcessingException 
   */
  private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    Iterator<IMessageBlock> iterator = msgBlockList.get("S20_G00_96").iterator();
    while (iterator.hasNext()) {
    	IMessageBlock blockRuleCtxt = iterator.next();
      // Runs when no declaration type is supplied and uses the same rule pair as every typed
      // branch.
      execRule(ruleS20_G00_96_010_CCH_11, "S20.G00.96.010/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS20_G00_96_902_CCH_11, "S20.G00.96.902/CCH-11", blockRuleCtxt, theReportLogger);
    }

  }

  /**
   * Any exception from rule.run, including a TreeProcessingException, is caught and logged rather
   * than rethrown. The result then stays null, so reportResult does nothing and processing
   * continues with the next rule.
   */
  @SuppressWarnings("rawtypes")
  private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger)
      throws TreeProcessingException {
    IRuleResult result = null;
    try { 
      result = rule.run(messageBlock);
    }
    catch (Exception e) {
      LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - " + e.getClass().getName() + ", message = " 
          + e.getMessage());
      // The cause is logged separately only when it exists and is not the exception itself, which
      // avoids printing the same message twice.
      if (e.getCause() != null && e.getCause() != e) {
        LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
      }
      // The warning carries the exception as its last argument, so SLF4J logs the full stack trace
      // as well as the message.
      LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
    }
    reportResult(result, reportLogger);
  }

  @SuppressWarnings("rawtypes")
  private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
    if (result != null) {
      // The rule result is read as a Boolean: true means the check passed and nothing is logged,
      // false means an anomaly to report.
      Boolean resultSuccess = (Boolean) result.getResult();
      if (!resultSuccess) {
        try {
          // The logger may refuse further anomalies once its limit is reached; that is the only
          // path by which rule outcomes stop the whole tree processing.
          reportLogger.logResult(result);
        } catch (TooManyAnomaliesException e) {
          // If the acceptable number of anomalies has been reached, the generation of the report is
          // stopped.
          // An exception is thrown to stop the tree processing
          throw new TreeProcessingException(e);
        }
      }
    }

  }

  /**
   * Runs the rule unless it is marked inactive in the inhibition properties.
   * 
   * @param rule
   * @param ruleFullId
   * @param blockRuleCtxt
   * @param theReportLogger
   * @throws TreeProcessingException 
   */
  private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
    // A rule is skipped only when its id has an entry whose value equals the INACTIVE literal,
    // ignoring letter case. For example, an entry for "S20.G00.96.902/CCH-11" holding that literal
    // in upper case disables 902, while a missing entry or any other value lets it run.
    if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null ||
    !(RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))){
    	checkRule(rule, blockRuleCtxt, theReportLogger);
    }
  }

  /**
   * Erases the given field in each block.
   * 
   * @param blockIt
   *          blocks to clean
   * @param fieldToClean
   *          index of the field to erase
   */
  private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
    // With the one-element list built in runRules, this erases field index 1 of the input block
    // alone.
    Iterator<IMessageBlock> iterator = blockIt.iterator();
    while (iterator.hasNext()) {
    	IMessageBlock blockParent = iterator.next();
      blockParent.eraseField(fieldToClean);
    }
  }
}
