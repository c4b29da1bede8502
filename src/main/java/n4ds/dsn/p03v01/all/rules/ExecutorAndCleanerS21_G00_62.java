/*
 * Validates one S21_G00_62 message block and, on request, erases selected fields from it and from
 * its child blocks. runRules first runs the syntactic rules that the registry returns for the
 * block's description. It then erases a first set of fields, gathers the block's child blocks from
 * child list 0, and runs a fixed set of semantic rules against those children and against the
 * block itself, choosing the set by declaration type. Every rule goes through checkRule, which
 * logs rule exceptions and hands failed results to the report logger. Semantic rules first pass
 * through execRule, which skips any rule that the inhibition properties mark inactive.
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
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorAndCleanerS21_G00_62 implements IExecutorAndCleaner, StructureConstants {
  private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_62.class);
  private final StandardAccessor modelAccessor;
  private final IRuleRegistry syntacticRuleRegistry;
  /**
   * Maps a full rule id such as "S21.G00.62.001/CCH-11" to a criticity literal. When this is null,
   * execRule lets every semantic rule run.
   */
  private final Properties ruleInhibitionProperties;
  /**
   * Each rule object is built once in the constructor with the shared model accessor and is reused
   * for every block this executor checks. The semantic methods pass each one, with its dotted id,
   * to execRule.
   */
  final RuleS21_G00_62_001_CCH_11 ruleS21_G00_62_001_CCH_11;
  final RuleS21_G00_62_003_CCH_12 ruleS21_G00_62_003_CCH_12;
  final RuleS21_G00_62_004_CCH_11 ruleS21_G00_62_004_CCH_11;
  final RuleS21_G00_62_005_CCH_11 ruleS21_G00_62_005_CCH_11;
  final RuleS21_G00_62_005_CCH_12 ruleS21_G00_62_005_CCH_12;
  final RuleS21_G00_62_006_CCH_12 ruleS21_G00_62_006_CCH_12;
  final RuleS21_G00_62_011_CCH_11 ruleS21_G00_62_011_CCH_11;
  final RuleS21_G00_62_013_CCH_11 ruleS21_G00_62_013_CCH_11;
  final RuleS21_G00_62_018_CCH_11 ruleS21_G00_62_018_CCH_11;
  final RuleS21_G00_63_001_CCH_11 ruleS21_G00_63_001_CCH_11;
  final RuleS21_G00_63_001_CCH_12 ruleS21_G00_63_001_CCH_12;
  final RuleS21_G00_63_001_CCH_13 ruleS21_G00_63_001_CCH_13;
  final RuleS21_G00_63_001_CCH_14 ruleS21_G00_63_001_CCH_14;
  final RuleS21_G00_63_002_CCH_13 ruleS21_G00_63_002_CCH_13;
  final RuleS21_G00_63_002_CCH_14 ruleS21_G00_63_002_CCH_14;
  final RuleS21_G00_63_002_CCH_15 ruleS21_G00_63_002_CCH_15;

  /**
   * The inhibition properties are stored by reference, so later changes made by the caller affect
   * which rules execRule skips.
   */
  public ExecutorAndCleanerS21_G00_62(StandardAccessor modelAccessor,
                                      IRuleRegistry syntacticRuleRegistry,
                                      Properties ruleInhibitionProperties) {
    this.modelAccessor = modelAccessor;
    this.syntacticRuleRegistry = syntacticRuleRegistry;
    this.ruleInhibitionProperties = ruleInhibitionProperties;
    this.ruleS21_G00_62_001_CCH_11 = new RuleS21_G00_62_001_CCH_11(modelAccessor);
    this.ruleS21_G00_62_003_CCH_12 = new RuleS21_G00_62_003_CCH_12(modelAccessor);
    this.ruleS21_G00_62_004_CCH_11 = new RuleS21_G00_62_004_CCH_11(modelAccessor);
    this.ruleS21_G00_62_005_CCH_11 = new RuleS21_G00_62_005_CCH_11(modelAccessor);
    this.ruleS21_G00_62_005_CCH_12 = new RuleS21_G00_62_005_CCH_12(modelAccessor);
    this.ruleS21_G00_62_006_CCH_12 = new RuleS21_G00_62_006_CCH_12(modelAccessor);
    this.ruleS21_G00_62_011_CCH_11 = new RuleS21_G00_62_011_CCH_11(modelAccessor);
    this.ruleS21_G00_62_013_CCH_11 = new RuleS21_G00_62_013_CCH_11(modelAccessor);
    this.ruleS21_G00_62_018_CCH_11 = new RuleS21_G00_62_018_CCH_11(modelAccessor);
    this.ruleS21_G00_63_001_CCH_11 = new RuleS21_G00_63_001_CCH_11(modelAccessor);
    this.ruleS21_G00_63_001_CCH_12 = new RuleS21_G00_63_001_CCH_12(modelAccessor);
    this.ruleS21_G00_63_001_CCH_13 = new RuleS21_G00_63_001_CCH_13(modelAccessor);
    this.ruleS21_G00_63_001_CCH_14 = new RuleS21_G00_63_001_CCH_14(modelAccessor);
    this.ruleS21_G00_63_002_CCH_13 = new RuleS21_G00_63_002_CCH_13(modelAccessor);
    this.ruleS21_G00_63_002_CCH_14 = new RuleS21_G00_63_002_CCH_14(modelAccessor);
    this.ruleS21_G00_63_002_CCH_15 = new RuleS21_G00_63_002_CCH_15(modelAccessor);
  }

  /**
   * The three flags act independently: validateSyntactic runs the registry rules, validateSemantic
   * runs the fixed rule set, and unloadingActivated erases fields. A TreeProcessingException from
   * reportResult stops this method part-way, so later rules and the remaining erasures are not
   * done.
   */
  @Override
  public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {
    // Keyed by block name. S21_G00_62 holds a one-element list containing the given block.
    // S21_G00_63 is added only when semantic checks or unloading need the child blocks.
    Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap();
    Iterable<IMessageBlock> ctxt = (Iterable) Stream.of(block).collect(Collectors.toList());
    msgBlockList.put("S21_G00_62", ctxt);
    Iterator iterator;
    IRule rule;
    if (validateSyntactic) {
      // The registry picks rules by the block's standard description and the declaration. These
      // rules go through checkRule directly, so the inhibition properties never skip them.
      Set<? extends IRule> ruleSet = this.syntacticRuleRegistry.getRulesForContext((BlockDescription) (Object) block.getStandardBlockDescription(), declaration);
      iterator = ruleSet.iterator();

      while(iterator.hasNext()) {
        rule = (IRule)iterator.next();
        this.checkRule(rule, block, theReportLogger);
      }
    }

    // These four fields are erased after the syntactic rules but before any semantic rule, so the
    // semantic rules already see them erased.
    if (unloadingActivated) {
      block.eraseField(6);
      block.eraseField(9);
      block.eraseField(10);
      block.eraseField(14);
    }

    if (validateSemantic) {
      // For example, a block whose child list 0 holds three non-null children gives a
      // three-element list here, and each child is checked separately.
      msgBlockList.put("S21_G00_63", this.getMessageBlockS21_G00_63(ctxt));
      // A null declaration type runs the full rule set. Any NormDeclarationType value not listed
      // in the switch throws IllegalArgumentException.
      if (declType != null) {
        // Of the listed types, only DSN_SIGNAL_FIN_CONTRAT_UNIQUE reaches a handler that runs
        // rules. The others reach methods with empty bodies, so no semantic rule runs for them.
        switch (declType) {
          case DSN_SIGNAL_AMORCAGE:
            this.executeRulesForDeclDSN_SIGNAL_AMORCAGE(theReportLogger, msgBlockList);
            break;
          case DSN_SIGNAL_ARRET_TRAVAIL:
            this.executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(theReportLogger, msgBlockList);
            break;
          case DSN_SIGNAL_FIN_CONTRAT_UNIQUE:
            this.executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(theReportLogger, msgBlockList);
            break;
          case DSN_SIGNAL_REPRISE_TRAVAIL:
            this.executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(theReportLogger, msgBlockList);
            break;
          case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE:
            this.executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger, msgBlockList);
            break;
          case DSN_SUBSTITUTION:
            this.executeRulesForDeclDSN_SUBSTITUTION(theReportLogger, msgBlockList);
            break;
          case DSN_Mensuelle:
            this.executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList);
            break;
          case DSN_NEANT:
            this.executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);
            break;
          default:
            throw new IllegalArgumentException();
        }
      } else {
        this.executeAllRules(theReportLogger, msgBlockList);
      }

      // These erasures happen only after the semantic rules, which can still read these fields.
      // Field indexes 0 and 2 are erased on each child block rather than on the parent.
      if (unloadingActivated) {
        this.removeField((Iterable)msgBlockList.get("S21_G00_62"), 3);
        this.removeField((Iterable)msgBlockList.get("S21_G00_62"), 4);
        this.removeField((Iterable)msgBlockList.get("S21_G00_62"), 7);
        this.removeField((Iterable)msgBlockList.get("S21_G00_62"), 8);
        this.removeField((Iterable)msgBlockList.get("S21_G00_62"), 12);
        this.removeField((Iterable)msgBlockList.get("S21_G00_63"), 0);
        this.removeField((Iterable)msgBlockList.get("S21_G00_63"), 2);
      }
    } else if (unloadingActivated) {
      msgBlockList.put("S21_G00_63", this.getMessageBlockS21_G00_63(ctxt));
      this.removeField((Iterable)msgBlockList.get("S21_G00_63"), 0);
    }

  }

  /**
   * Maps each context block to its child list at index 0, flattens those lists and drops null
   * entries. A null context gives an empty list. The collected list holds the same block objects,
   * so erasures through it change the blocks themselves.
   */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_63(Iterable<IMessageBlock> ctxt) {
    java.util.stream.Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    java.util.stream.Stream<IMessageBlock> s21_G00_63Stream = ctxtStream.map((b) -> {
      return b.getBlock(0);
    }).flatMap((listIt) -> {
      return listIt.stream();
    }).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_63 = (Iterable)s21_G00_63Stream.collect(Collectors.toList());
    return s21_G00_63;
  }

  private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
  }

  private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
  }

  private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
  }

  /**
   * Runs the same rules in the same order as executeAllRules. Six rules run on each S21_G00_63
   * child first, then ten run on the S21_G00_62 block.
   */
  private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    Iterator iterator = ((Iterable)msgBlockList.get("S21_G00_63")).iterator();

    while(iterator.hasNext()) {
      IMessageBlock blockRuleCtxt = (IMessageBlock)iterator.next();
      this.execRule(this.ruleS21_G00_63_001_CCH_11, "S21.G00.63.001/CCH-11", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_63_001_CCH_12, "S21.G00.63.001/CCH-12", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_63_001_CCH_13, "S21.G00.63.001/CCH-13", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_63_001_CCH_14, "S21.G00.63.001/CCH-14", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_63_002_CCH_13, "S21.G00.63.002/CCH-13", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_63_002_CCH_14, "S21.G00.63.002/CCH-14", blockRuleCtxt, theReportLogger);
    }

    iterator = ((Iterable)msgBlockList.get("S21_G00_62")).iterator();

    while(iterator.hasNext()) {
      IMessageBlock blockRuleCtxt = (IMessageBlock)iterator.next();
      this.execRule(this.ruleS21_G00_62_001_CCH_11, "S21.G00.62.001/CCH-11", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_62_003_CCH_12, "S21.G00.62.003/CCH-12", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_62_004_CCH_11, "S21.G00.62.004/CCH-11", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_62_005_CCH_11, "S21.G00.62.005/CCH-11", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_62_005_CCH_12, "S21.G00.62.005/CCH-12", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_62_006_CCH_12, "S21.G00.62.006/CCH-12", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_62_011_CCH_11, "S21.G00.62.011/CCH-11", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_62_013_CCH_11, "S21.G00.62.013/CCH-11", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_62_018_CCH_11, "S21.G00.62.018/CCH-11", blockRuleCtxt, theReportLogger);
      // This S21.G00.63 rule is given the parent S21_G00_62 block, not a child block.
      this.execRule(this.ruleS21_G00_63_002_CCH_15, "S21.G00.63.002/CCH-15", blockRuleCtxt, theReportLogger);
    }

  }

  private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
  }

  private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
  }

  private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
  }

  private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
  }

  /**
   * Children are checked before the parent. If the report logger stops processing during the child
   * loop, no parent rule runs.
   */
  private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    Iterator iterator = ((Iterable)msgBlockList.get("S21_G00_63")).iterator();

    while(iterator.hasNext()) {
      IMessageBlock blockRuleCtxt = (IMessageBlock)iterator.next();
      this.execRule(this.ruleS21_G00_63_001_CCH_11, "S21.G00.63.001/CCH-11", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_63_001_CCH_12, "S21.G00.63.001/CCH-12", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_63_001_CCH_13, "S21.G00.63.001/CCH-13", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_63_001_CCH_14, "S21.G00.63.001/CCH-14", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_63_002_CCH_13, "S21.G00.63.002/CCH-13", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_63_002_CCH_14, "S21.G00.63.002/CCH-14", blockRuleCtxt, theReportLogger);
    }

    iterator = ((Iterable)msgBlockList.get("S21_G00_62")).iterator();

    while(iterator.hasNext()) {
      IMessageBlock blockRuleCtxt = (IMessageBlock)iterator.next();
      this.execRule(this.ruleS21_G00_62_001_CCH_11, "S21.G00.62.001/CCH-11", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_62_003_CCH_12, "S21.G00.62.003/CCH-12", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_62_004_CCH_11, "S21.G00.62.004/CCH-11", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_62_005_CCH_11, "S21.G00.62.005/CCH-11", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_62_005_CCH_12, "S21.G00.62.005/CCH-12", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_62_006_CCH_12, "S21.G00.62.006/CCH-12", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_62_011_CCH_11, "S21.G00.62.011/CCH-11", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_62_013_CCH_11, "S21.G00.62.013/CCH-11", blockRuleCtxt, theReportLogger);
      this.execRule(this.ruleS21_G00_62_018_CCH_11, "S21.G00.62.018/CCH-11", blockRuleCtxt, theReportLogger);
      // As in the declaration-specific handler, this S21.G00.63 rule receives the parent block.
      this.execRule(this.ruleS21_G00_63_002_CCH_15, "S21.G00.63.002/CCH-15", blockRuleCtxt, theReportLogger);
    }

  }

  /**
   * If a rule throws, it is logged with its class, the exception type and the message, and its
   * result stays null. reportResult then logs nothing for that rule, and the next rule still runs.
   * A TreeProcessingException raised by reportResult is outside the try and propagates.
   */
  private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
    IRuleResult result = null;

    try {
      result = rule.run(messageBlock);
    } catch (Exception e) {
      this.LOGGER.error((new StringBuilder("Problem with the executed rule ")).append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
      // The cause is logged only when one exists and it is a different object from the exception
      // itself, which avoids logging the same exception twice.
      if (e.getCause() != null && e.getCause() != e) {
        this.LOGGER.error((new StringBuilder(String.valueOf(e.getCause().getClass().getName()))).append(", ").append("message = ").append(e.getCause().getMessage()).toString());
      }

      this.LOGGER.warn((new StringBuilder("EXC-3 : The rule ''")).append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
    }

    this.reportResult(result, reportLogger);
  }

  /**
   * Only a result whose value is false reaches the report logger; a null result or a true value is
   * dropped. If the logger throws TooManyAnomaliesException, that exception is wrapped in a
   * TreeProcessingException, which ends runRules for this block.
   */
  private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
    if (result != null) {
      Boolean resultSuccess = (Boolean)result.getResult();
      if (!resultSuccess) {
        try {
          reportLogger.logResult(result);
        } catch (TooManyAnomaliesException e) {
          throw new TreeProcessingException(e);
        }
      }
    }

  }

  /**
   * The comparison ignores case: if the property stored for ruleFullId, lowercased, equals the
   * lowercased INACTIVE literal, the rule is skipped. For example, no entry for
   * "S21.G00.62.004/CCH-11", or an entry holding any other text, lets that rule run.
   */
  private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
    if (this.ruleInhibitionProperties == null || this.ruleInhibitionProperties.get(ruleFullId) == null || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
      this.checkRule(rule, blockRuleCtxt, theReportLogger);
    }

  }

  /**
   * Erases the same field index on every block in the iterable; an empty iterable erases nothing.
   * runRules always stores the S21_G00_63 entry before erasing from it, since a missing entry
   * would give a null iterable here.
   */
  private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
    Iterator iterator = blockIt.iterator();

    while(iterator.hasNext()) {
      IMessageBlock blockParent = (IMessageBlock)iterator.next();
      blockParent.eraseField(fieldToClean);
    }

  }
}
