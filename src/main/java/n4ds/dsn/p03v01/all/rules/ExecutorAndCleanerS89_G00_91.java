/*
 * Runs validation rules over one S89_G00_91 message block and the blocks nested under it, then
 * optionally erases fields from those blocks. runRules is the only public method: it wraps the
 * input block in a map of block lists keyed by block name, runs registry-supplied syntactic rules,
 * erases three fields when cleaning is on, then picks a semantic rule set from the declaration
 * type. Semantic rules go through execRule, which checks the inhibition properties first; every
 * rule result then passes through checkRule and reportResult, which log failures and turn an
 * anomaly-limit overflow into a TreeProcessingException. The rule objects are built once in the
 * constructor and reused on every call.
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
 * Holds one instance of each semantic rule for the S89_G00_91, S89_G00_92 and S89_G00_94 blocks.
 * Which rules run, and on which block list, depends on the declaration type passed to runRules.
 */
public class ExecutorAndCleanerS89_G00_91 implements IExecutorAndCleaner, StructureConstants {
  
  /** default logger */
  private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS89_G00_91.class);

  /**
   * Kept from the constructor. Each rule instance built below receives this same accessor.
   */
  private final StandardAccessor modelAccessor;
  /**
   * Supplies the syntactic rules for the input block's description and declaration. Those rules
   * run through checkRule directly, so the inhibition properties never disable them.
   */
  private final IRuleRegistry syntacticRuleRegistry;

  /**
   * Maps full rule ids such as "S89.G00.91.001/CCH-11" to a criticity literal. May be null, in
   * which case every semantic rule runs (see execRule).
   */
  private final Properties ruleInhibitionProperties;

  /**
   * The S89_G00_91 rules. The executeRulesForDecl methods run them on each block of the
   * "S89_G00_91" list, which holds only the input block.
   */
  final RuleS89_G00_91_001_CCH_11 ruleS89_G00_91_001_CCH_11;
  final RuleS89_G00_91_001_CCH_12 ruleS89_G00_91_001_CCH_12;
  final RuleS89_G00_91_001_CCH_15 ruleS89_G00_91_001_CCH_15;
  final RuleS89_G00_91_002_CSL_11 ruleS89_G00_91_002_CSL_11;
  final RuleS89_G00_91_003_CSL_11 ruleS89_G00_91_003_CSL_11;
  final RuleS89_G00_91_004_CSL_11 ruleS89_G00_91_004_CSL_11;
  final RuleS89_G00_91_006_CCH_11 ruleS89_G00_91_006_CCH_11;
  final RuleS89_G00_91_006_CCH_12 ruleS89_G00_91_006_CCH_12;
  final RuleS89_G00_91_006_CSL_11 ruleS89_G00_91_006_CSL_11;
  final RuleS89_G00_91_008_CSL_11 ruleS89_G00_91_008_CSL_11;
  final RuleS89_G00_91_009_CCH_11 ruleS89_G00_91_009_CCH_11;
  final RuleS89_G00_91_009_CRE_11 ruleS89_G00_91_009_CRE_11;
  final RuleS89_G00_91_010_CCH_11 ruleS89_G00_91_010_CCH_11;
  final RuleS89_G00_91_010_CSL_11 ruleS89_G00_91_010_CSL_11;
  final RuleS89_G00_91_011_CRE_11 ruleS89_G00_91_011_CRE_11;
  final RuleS89_G00_91_012_CSL_11 ruleS89_G00_91_012_CSL_11;
  final RuleS89_G00_91_013_CSL_11 ruleS89_G00_91_013_CSL_11;
  final RuleS89_G00_91_014_CSL_11 ruleS89_G00_91_014_CSL_11;
  final RuleS89_G00_91_015_CSL_11 ruleS89_G00_91_015_CSL_11;
  final RuleS89_G00_91_018_CCH_11 ruleS89_G00_91_018_CCH_11;
  final RuleS89_G00_91_018_SIG_12 ruleS89_G00_91_018_SIG_12;
  final RuleS89_G00_91_019_CCH_11 ruleS89_G00_91_019_CCH_11;
  final RuleS89_G00_91_020_CRE_11 ruleS89_G00_91_020_CRE_11;
  final RuleS89_G00_91_021_CCH_12 ruleS89_G00_91_021_CCH_12;
  final RuleS89_G00_91_021_CSL_11 ruleS89_G00_91_021_CSL_11;
  final RuleS89_G00_91_021_CSL_15 ruleS89_G00_91_021_CSL_15;
  final RuleS89_G00_91_300_CCH_11 ruleS89_G00_91_300_CCH_11;
  final RuleS89_G00_91_301_CCH_11 ruleS89_G00_91_301_CCH_11;
  final RuleS89_G00_91_302_CCH_11 ruleS89_G00_91_302_CCH_11;
  final RuleS89_G00_91_303_CCH_11 ruleS89_G00_91_303_CCH_11;
  final RuleS89_G00_91_304_CCH_11 ruleS89_G00_91_304_CCH_11;
  final RuleS89_G00_91_305_CCH_11 ruleS89_G00_91_305_CCH_11;
  final RuleS89_G00_91_306_CCH_11 ruleS89_G00_91_306_CCH_11;
  final RuleS89_G00_91_307_CCH_11 ruleS89_G00_91_307_CCH_11;
  final RuleS89_G00_91_308_CCH_11 ruleS89_G00_91_308_CCH_11;
  final RuleS89_G00_91_309_CCH_11 ruleS89_G00_91_309_CCH_11;
  final RuleS89_G00_91_310_CCH_11 ruleS89_G00_91_310_CCH_11;

  final RuleS89_G00_91_311_CCH_11 ruleS89_G00_91_311_CCH_11;
  final RuleS89_G00_91_312_CCH_11 ruleS89_G00_91_312_CCH_11;
  final RuleS89_G00_91_313_CCH_11 ruleS89_G00_91_313_CCH_11;
  /**
   * The S89_G00_92 rules. CCH_12, CCH_13 and CCH_15 run against the S89_G00_91 block, while CCH_11
   * runs against each child S89_G00_92 block.
   */
  final RuleS89_G00_92_001_CCH_11 ruleS89_G00_92_001_CCH_11;
  final RuleS89_G00_92_001_CCH_12 ruleS89_G00_92_001_CCH_12;
  final RuleS89_G00_92_001_CCH_13 ruleS89_G00_92_001_CCH_13;
  final RuleS89_G00_92_001_CCH_15 ruleS89_G00_92_001_CCH_15;
  /**
   * The S89_G00_94 rules. They are run with each S89_G00_92 block as their context, not with the
   * S89_G00_94 blocks.
   */
  final RuleS89_G00_94_001_CCH_11 ruleS89_G00_94_001_CCH_11;
  final RuleS89_G00_94_001_CCH_12 ruleS89_G00_94_001_CCH_12;

  /**
   * Constructor. Construit et retourne object {@link ExecutorAndCleanerS89_G00_91}.
   * 
   * @param modelAccessor
   * @param syntacticRuleRegistry
   * @param ruleInhibitionProperties
   */
  public ExecutorAndCleanerS89_G00_91(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry, final Properties ruleInhibitionProperties) {
    // The three collaborators are stored unchanged. No null check is made here, so a null registry
    // fails only later, when syntactic rules are requested.
    this.modelAccessor = modelAccessor;
    this.syntacticRuleRegistry = syntacticRuleRegistry;
    this.ruleInhibitionProperties = ruleInhibitionProperties;
    // Each rule is created once with the shared accessor and kept for the life of this executor,
    // so one executor handles any number of runRules calls without rebuilding rules.
    this.ruleS89_G00_91_001_CCH_11 = new RuleS89_G00_91_001_CCH_11(modelAccessor);
    this.ruleS89_G00_91_001_CCH_12 = new RuleS89_G00_91_001_CCH_12(modelAccessor);
    this.ruleS89_G00_91_001_CCH_15 = new RuleS89_G00_91_001_CCH_15(modelAccessor);
    this.ruleS89_G00_91_002_CSL_11 = new RuleS89_G00_91_002_CSL_11(modelAccessor);
    this.ruleS89_G00_91_003_CSL_11 = new RuleS89_G00_91_003_CSL_11(modelAccessor);
    this.ruleS89_G00_91_004_CSL_11 = new RuleS89_G00_91_004_CSL_11(modelAccessor);
    this.ruleS89_G00_91_006_CCH_11 = new RuleS89_G00_91_006_CCH_11(modelAccessor);
    this.ruleS89_G00_91_006_CCH_12 = new RuleS89_G00_91_006_CCH_12(modelAccessor);
    this.ruleS89_G00_91_006_CSL_11 = new RuleS89_G00_91_006_CSL_11(modelAccessor);
    this.ruleS89_G00_91_008_CSL_11 = new RuleS89_G00_91_008_CSL_11(modelAccessor);
    this.ruleS89_G00_91_009_CCH_11 = new RuleS89_G00_91_009_CCH_11(modelAccessor);
    this.ruleS89_G00_91_009_CRE_11 = new RuleS89_G00_91_009_CRE_11(modelAccessor);
    this.ruleS89_G00_91_010_CCH_11 = new RuleS89_G00_91_010_CCH_11(modelAccessor);
    this.ruleS89_G00_91_010_CSL_11 = new RuleS89_G00_91_010_CSL_11(modelAccessor);
    this.ruleS89_G00_91_011_CRE_11 = new RuleS89_G00_91_011_CRE_11(modelAccessor);
    this.ruleS89_G00_91_012_CSL_11 = new RuleS89_G00_91_012_CSL_11(modelAccessor);
    this.ruleS89_G00_91_013_CSL_11 = new RuleS89_G00_91_013_CSL_11(modelAccessor);
    this.ruleS89_G00_91_014_CSL_11 = new RuleS89_G00_91_014_CSL_11(modelAccessor);
    this.ruleS89_G00_91_015_CSL_11 = new RuleS89_G00_91_015_CSL_11(modelAccessor);
    this.ruleS89_G00_91_018_CCH_11 = new RuleS89_G00_91_018_CCH_11(modelAccessor);
    this.ruleS89_G00_91_018_SIG_12 = new RuleS89_G00_91_018_SIG_12(modelAccessor);
    this.ruleS89_G00_91_019_CCH_11 = new RuleS89_G00_91_019_CCH_11(modelAccessor);
    this.ruleS89_G00_91_020_CRE_11 = new RuleS89_G00_91_020_CRE_11(modelAccessor);
    this.ruleS89_G00_91_021_CCH_12 = new RuleS89_G00_91_021_CCH_12(modelAccessor);
    this.ruleS89_G00_91_021_CSL_11 = new RuleS89_G00_91_021_CSL_11(modelAccessor);
    this.ruleS89_G00_91_021_CSL_15 = new RuleS89_G00_91_021_CSL_15(modelAccessor);
    this.ruleS89_G00_91_300_CCH_11 = new RuleS89_G00_91_300_CCH_11(modelAccessor);
    this.ruleS89_G00_91_301_CCH_11 = new RuleS89_G00_91_301_CCH_11(modelAccessor);
    this.ruleS89_G00_91_302_CCH_11 = new RuleS89_G00_91_302_CCH_11(modelAccessor);
    this.ruleS89_G00_91_303_CCH_11 = new RuleS89_G00_91_303_CCH_11(modelAccessor);
    this.ruleS89_G00_91_304_CCH_11 = new RuleS89_G00_91_304_CCH_11(modelAccessor);
    this.ruleS89_G00_91_305_CCH_11 = new RuleS89_G00_91_305_CCH_11(modelAccessor);
    this.ruleS89_G00_91_306_CCH_11 = new RuleS89_G00_91_306_CCH_11(modelAccessor);
    this.ruleS89_G00_91_307_CCH_11 = new RuleS89_G00_91_307_CCH_11(modelAccessor);
    this.ruleS89_G00_91_308_CCH_11 = new RuleS89_G00_91_308_CCH_11(modelAccessor);
    this.ruleS89_G00_91_309_CCH_11 = new RuleS89_G00_91_309_CCH_11(modelAccessor);
    this.ruleS89_G00_91_310_CCH_11 = new RuleS89_G00_91_310_CCH_11(modelAccessor);
    this.ruleS89_G00_91_311_CCH_11 = new RuleS89_G00_91_311_CCH_11(modelAccessor);
    this.ruleS89_G00_91_312_CCH_11 = new RuleS89_G00_91_312_CCH_11(modelAccessor);
    this.ruleS89_G00_91_313_CCH_11 = new RuleS89_G00_91_313_CCH_11(modelAccessor);
    
    // The S89_G00_92 rules are built from the same accessor even though some of them are evaluated
    // on the parent S89_G00_91 block.
    this.ruleS89_G00_92_001_CCH_11 = new RuleS89_G00_92_001_CCH_11(modelAccessor);
    this.ruleS89_G00_92_001_CCH_12 = new RuleS89_G00_92_001_CCH_12(modelAccessor);
    this.ruleS89_G00_92_001_CCH_13 = new RuleS89_G00_92_001_CCH_13(modelAccessor);
    this.ruleS89_G00_92_001_CCH_15 = new RuleS89_G00_92_001_CCH_15(modelAccessor);

    // Both S89_G00_94 rules are built here and later fed S89_G00_92 blocks as their context.
    this.ruleS89_G00_94_001_CCH_11 = new RuleS89_G00_94_001_CCH_11(modelAccessor);
    this.ruleS89_G00_94_001_CCH_12 = new RuleS89_G00_94_001_CCH_12(modelAccessor);
  }

  /**
   * Order matters: syntactic rules see the untouched block, the first erasure of fields 4, 6 and
   * 15 happens before the semantic rules, and the wider field cleaning runs only after them. A
   * TreeProcessingException from reportResult leaves the block partly checked and, past the point
   * of failure, uncleaned.
   */
  @Override
  public void runRules(final IMessageBlock inputBlock, final DeclarationDescription inputDeclaration, 
          final RuleRegistryHelper.NormDeclarationType inputDeclType, final IReportLogger inputReportlogger, final boolean areSyntacticRulesActive,
          final boolean areSemanticRulesActive, final boolean isCleanerActive) throws TreeProcessingException {

    // Block lists by block name, filled lazily. "S89_G00_92" is added only when semantic rules or
    // cleaning are on, and "S89_G00_94" only when both are on, so each lookup below must follow
    // the put that creates its key.
    final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
    // A one-element list, so the per-block loops over "S89_G00_91" run exactly once, on
    // inputBlock. The child lookups also start from this list.
    final Iterable<IMessageBlock> ctxt = Stream.of(inputBlock).collect(Collectors.toList());
    msgBlockList.put("S89_G00_91", ctxt);
    
    // syntactic rules
    if(areSyntacticRulesActive) {
      // The cast assumes the block's standard description is a BlockDescription. A different type
      // raises ClassCastException here, before any rule runs.
      final Set<? extends IRule> ruleSet = this.syntacticRuleRegistry.getRulesForContext((BlockDescription)inputBlock.getStandardBlockDescription(), inputDeclaration);
      
      // Each syntactic rule goes through checkRule, so a throwing rule is logged and skipped. A
      // failing result is still reported, and a full anomaly log aborts the loop.
      final Iterator<? extends IRule> iterator = ruleSet.iterator();
      while(iterator.hasNext()) {
        final IRule rule = iterator.next();
        checkRule(rule, inputBlock, inputReportlogger);
      }
    }
    
    // Fields 4, 6 and 15 are erased right after the syntactic checks and before any semantic rule.
    // Semantic rules therefore never see these fields when the cleaner is on. This is also the
    // only cleaning done on the S89_G00_91 block when semantic rules are off.
    if(isCleanerActive) {
      inputBlock.eraseField(4);
      inputBlock.eraseField(6);
      inputBlock.eraseField(15);
    }
    
    // semantic rules
    if(areSemanticRulesActive) {

      // selection of block S89_G00_92
      msgBlockList.put("S89_G00_92", getMessageBlockS89_G00_92(ctxt));

      // A null declaration type is not an error. It selects executeAllRules, which runs the same
      // set as DSN_Mensuelle.
      if (inputDeclType != null) {
        switch(inputDeclType) {
        case DSN_Mensuelle:
          executeRulesForDeclDSN_Mensuelle(inputReportlogger, msgBlockList);
          break;
        case DSN_SIGNAL_REPRISE_TRAVAIL:
          executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(inputReportlogger, msgBlockList);
          break;
        case DSN_SIGNAL_ARRET_TRAVAIL:
          executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(inputReportlogger, msgBlockList);
          break;
        case DSN_SIGNAL_FIN_CONTRAT_UNIQUE:
          executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(inputReportlogger, msgBlockList);
          break;
        case DSN_SIGNAL_AMORCAGE:
          executeRulesForDeclDSN_SIGNAL_AMORCAGE(inputReportlogger, msgBlockList);
          break;
        case DSN_SUBSTITUTION:
          executeRulesForDeclDSN_SUBSTITUTION(inputReportlogger, msgBlockList);
          break;
        case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE:
          executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(inputReportlogger, msgBlockList);
          break;
        case DSN_NEANT:
          executeRulesForDeclDSN_NEANT(inputReportlogger, msgBlockList);
          break;
        // Reached only by an enum constant with no case above. It throws before any cleaning, so a
        // new declaration type needs its own case here.
        default: throw new IllegalArgumentException();
        }
      }
      else {
        // Runs the full rule set with no filtering by declaration type.
        executeAllRules(inputReportlogger, msgBlockList);
      }

      // Field cleaning after the semantic rules. The S89_G00_94 list is gathered from the tree as
      // it stands after the rules, then the listed fields are erased on every block of each list.
      if(isCleanerActive) {
        
        // S89_G00_94
        msgBlockList.put("S89_G00_94", getMessageBlockS89_G00_94(ctxt));

        // field cleaning
        removeField(msgBlockList.get("S89_G00_91"), 1);
        // With field 1 above, this erases S89_G00_91 fields 1 to 34 except 4, 6 and 15, already
        // erased before the semantic rules, and field 20, which is kept. Field 0 is never erased.
        // Example: for field 12, removeField walks the one-element list and calls eraseField(12)
        // on inputBlock.
        removeField(msgBlockList.get("S89_G00_91"), 2);
        removeField(msgBlockList.get("S89_G00_91"), 3);
        removeField(msgBlockList.get("S89_G00_91"), 5);
        removeField(msgBlockList.get("S89_G00_91"), 7);
        removeField(msgBlockList.get("S89_G00_91"), 8);
        removeField(msgBlockList.get("S89_G00_91"), 9);
        removeField(msgBlockList.get("S89_G00_91"), 10);
        removeField(msgBlockList.get("S89_G00_91"), 11);
        removeField(msgBlockList.get("S89_G00_91"), 12);
        removeField(msgBlockList.get("S89_G00_91"), 13);
        removeField(msgBlockList.get("S89_G00_91"), 14);
        removeField(msgBlockList.get("S89_G00_91"), 16);
        removeField(msgBlockList.get("S89_G00_91"), 17);
        removeField(msgBlockList.get("S89_G00_91"), 18);
        removeField(msgBlockList.get("S89_G00_91"), 19);
        removeField(msgBlockList.get("S89_G00_91"), 21);
        removeField(msgBlockList.get("S89_G00_91"), 22);
        removeField(msgBlockList.get("S89_G00_91"), 23);
        removeField(msgBlockList.get("S89_G00_91"), 24);
        removeField(msgBlockList.get("S89_G00_91"), 25);
        removeField(msgBlockList.get("S89_G00_91"), 26);
        removeField(msgBlockList.get("S89_G00_91"), 27);
        removeField(msgBlockList.get("S89_G00_91"), 28);
        removeField(msgBlockList.get("S89_G00_91"), 29);
        removeField(msgBlockList.get("S89_G00_91"), 30);
        removeField(msgBlockList.get("S89_G00_91"), 31);
        removeField(msgBlockList.get("S89_G00_91"), 32);
        removeField(msgBlockList.get("S89_G00_91"), 33);
        removeField(msgBlockList.get("S89_G00_91"), 34);

        // Erases fields 0 and 1 of every child S89_G00_92 block. With no children the list is
        // empty and nothing happens.
        removeField(msgBlockList.get("S89_G00_92"), 0);
        removeField(msgBlockList.get("S89_G00_92"), 1);

        // Erases fields 0 and 1 of each S89_G00_94 block found under the S89_G00_92 children.
        removeField(msgBlockList.get("S89_G00_94"), 0);
        removeField(msgBlockList.get("S89_G00_94"), 1);
      }
    }
    else if(isCleanerActive) {
      // selection of block S89_G00_92
      msgBlockList.put("S89_G00_92", getMessageBlockS89_G00_92(ctxt));
      
      // With semantic rules off, only field 0 of the S89_G00_92 children is erased. Field 1 and
      // the S89_G00_94 blocks are left as they are.
      removeField(msgBlockList.get("S89_G00_92"), 0);
    }
  }

  /**
   * Collects the S89_G00_92 children by calling getBlock(0) on each context block and flattening
   * the returned collections into one list. Example: one input block whose getBlock(0) yields two
   * blocks gives a two-element list.
   */
  private Iterable<IMessageBlock> getMessageBlockS89_G00_92(final Iterable<IMessageBlock> ctxt) {
    // A null context yields an empty list instead of failing. The stream is sequential, so child
    // order follows context order.
    final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    // The nonNull filter drops null entries inside the returned collections. It does not guard
    // against getBlock itself returning null.
    final Stream<IMessageBlock> s89_G00_92Stream = ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    final Iterable<IMessageBlock> s89_G00_92 = s89_G00_92Stream.collect(Collectors.toList());
    return s89_G00_92;
  }

  /**
   * Walks two levels down: getBlock(0) on the context gives the S89_G00_92 blocks, then
   * getBlock(1) on each of those gives the S89_G00_94 blocks.
   */
  private Iterable<IMessageBlock> getMessageBlockS89_G00_94(final Iterable<IMessageBlock> ctxt) {
    final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    // The intermediate stream repeats getMessageBlockS89_G00_92 without collecting it, so the list
    // is rebuilt from the current tree rather than taken from the map.
    final Stream<IMessageBlock> _s89_G00_92Stream = ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    // An S89_G00_92 block with no index-1 children adds nothing. The result is an empty list when
    // no S89_G00_94 block exists anywhere.
    final Stream<IMessageBlock> s89_G00_94Stream = _s89_G00_92Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
    final Iterable<IMessageBlock> s89_G00_94 = s89_G00_94Stream.collect(Collectors.toList());
    return s89_G00_94;
  }

  /**
   * Runs the S89_G00_91 checks and three S89_G00_92.001 checks on the S89_G00_91 block, then one
   * S89_G00_92 rule and both S89_G00_94 rules on each S89_G00_92 child. It needs "S89_G00_91" and
   * "S89_G00_92" in the map, which runRules puts before dispatching.
   */
  private void executeRulesForDeclDSN_Mensuelle(final IReportLogger inputReportlogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    // The loop variable is reused for the second loop, so the S89_G00_91 pass always finishes
    // before any S89_G00_92 rule runs.
    Iterator<IMessageBlock> iterator = msgBlockList.get("S89_G00_91").iterator();
    while(iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();

      execRule(this.ruleS89_G00_91_001_CCH_11, "S89.G00.91.001/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_001_CCH_12, "S89.G00.91.001/CCH-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_001_CCH_15, "S89.G00.91.001/CCH-15", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_002_CSL_11, "S89.G00.91.002/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_003_CSL_11, "S89.G00.91.003/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_004_CSL_11, "S89.G00.91.004/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_006_CCH_11, "S89.G00.91.006/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_006_CCH_12, "S89.G00.91.006/CCH-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_006_CSL_11, "S89.G00.91.006/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_008_CSL_11, "S89.G00.91.008/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_009_CCH_11, "S89.G00.91.009/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_009_CRE_11, "S89.G00.91.009/CRE-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_010_CCH_11, "S89.G00.91.010/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_010_CSL_11, "S89.G00.91.010/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_011_CRE_11, "S89.G00.91.011/CRE-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_012_CSL_11, "S89.G00.91.012/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_013_CSL_11, "S89.G00.91.013/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_014_CSL_11, "S89.G00.91.014/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_015_CSL_11, "S89.G00.91.015/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_018_CCH_11, "S89.G00.91.018/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_018_SIG_12, "S89.G00.91.018/SIG-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_019_CCH_11, "S89.G00.91.019/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_020_CRE_11, "S89.G00.91.020/CRE-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_021_CCH_12, "S89.G00.91.021/CCH-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_021_CSL_11, "S89.G00.91.021/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_021_CSL_15, "S89.G00.91.021/CSL-15", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_300_CCH_11, "S89.G00.91.300/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_301_CCH_11, "S89.G00.91.301/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_302_CCH_11, "S89.G00.91.302/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_303_CCH_11, "S89.G00.91.303/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_304_CCH_11, "S89.G00.91.304/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_305_CCH_11, "S89.G00.91.305/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_306_CCH_11, "S89.G00.91.306/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_307_CCH_11, "S89.G00.91.307/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_308_CCH_11, "S89.G00.91.308/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_309_CCH_11, "S89.G00.91.309/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_310_CCH_11, "S89.G00.91.310/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_311_CCH_11, "S89.G00.91.311/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_312_CCH_11, "S89.G00.91.312/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_313_CCH_11, "S89.G00.91.313/CCH-11", blockRuleCtxt, inputReportlogger);
      // These three S89_G00_92.001 rules take the parent S89_G00_91 block as their context, not a
      // S89_G00_92 block.
      execRule(this.ruleS89_G00_92_001_CCH_12, "S89.G00.92.001/CCH-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_92_001_CCH_13, "S89.G00.92.001/CCH-13", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_92_001_CCH_15, "S89.G00.92.001/CCH-15", blockRuleCtxt, inputReportlogger);
    }

    // Runs once per S89_G00_92 child. With no children, none of the three rules below runs.
    iterator = msgBlockList.get("S89_G00_92").iterator();
    while(iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();

      execRule(this.ruleS89_G00_92_001_CCH_11, "S89.G00.92.001/CCH-11", blockRuleCtxt, inputReportlogger);
      // The S89_G00_94 rules are evaluated with each S89_G00_92 block as context, so any
      // S89_G00_94 lookup happens inside the rule.
      execRule(this.ruleS89_G00_94_001_CCH_11, "S89.G00.94.001/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_94_001_CCH_12, "S89.G00.94.001/CCH-12", blockRuleCtxt, inputReportlogger);
    }
  }

  /**
   * Empty on purpose: with semantic rules on, this type runs no rule, and runRules goes on to
   * cleaning, if active.
   */
  private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(final IReportLogger inputReportlogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    // no rule for this declaration type
  }

  private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(final IReportLogger inputReportlogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    // no rule for this declaration type
  }

  private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(final IReportLogger inputReportlogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    // no rule for this declaration type
  }

  /**
   * Runs only the S89_G00_91 rules on the S89_G00_91 block. No S89_G00_92 or S89_G00_94 rule runs
   * for this type, even though the "S89_G00_92" list was still built.
   */
  private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger inputReportlogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    // Only the "S89_G00_91" key is read, so this method would also work if the S89_G00_92 list
    // were absent.
    final Iterator<IMessageBlock> iterator = msgBlockList.get("S89_G00_91").iterator();
    while(iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();

      execRule(this.ruleS89_G00_91_001_CCH_11, "S89.G00.91.001/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_001_CCH_12, "S89.G00.91.001/CCH-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_001_CCH_15, "S89.G00.91.001/CCH-15", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_002_CSL_11, "S89.G00.91.002/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_003_CSL_11, "S89.G00.91.003/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_004_CSL_11, "S89.G00.91.004/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_006_CCH_11, "S89.G00.91.006/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_006_CCH_12, "S89.G00.91.006/CCH-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_006_CSL_11, "S89.G00.91.006/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_008_CSL_11, "S89.G00.91.008/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_009_CCH_11, "S89.G00.91.009/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_009_CRE_11, "S89.G00.91.009/CRE-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_010_CCH_11, "S89.G00.91.010/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_010_CSL_11, "S89.G00.91.010/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_011_CRE_11, "S89.G00.91.011/CRE-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_012_CSL_11, "S89.G00.91.012/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_013_CSL_11, "S89.G00.91.013/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_014_CSL_11, "S89.G00.91.014/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_015_CSL_11, "S89.G00.91.015/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_018_CCH_11, "S89.G00.91.018/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_018_SIG_12, "S89.G00.91.018/SIG-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_019_CCH_11, "S89.G00.91.019/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_020_CRE_11, "S89.G00.91.020/CRE-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_021_CCH_12, "S89.G00.91.021/CCH-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_021_CSL_11, "S89.G00.91.021/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_021_CSL_15, "S89.G00.91.021/CSL-15", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_300_CCH_11, "S89.G00.91.300/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_301_CCH_11, "S89.G00.91.301/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_302_CCH_11, "S89.G00.91.302/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_303_CCH_11, "S89.G00.91.303/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_304_CCH_11, "S89.G00.91.304/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_305_CCH_11, "S89.G00.91.305/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_306_CCH_11, "S89.G00.91.306/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_307_CCH_11, "S89.G00.91.307/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_308_CCH_11, "S89.G00.91.308/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_309_CCH_11, "S89.G00.91.309/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_310_CCH_11, "S89.G00.91.310/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_311_CCH_11, "S89.G00.91.311/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_312_CCH_11, "S89.G00.91.312/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_313_CCH_11, "S89.G00.91.313/CCH-11", blockRuleCtxt, inputReportlogger);
    }
  }

  /**
   * Runs the same rules, in the same order and on the same contexts, as
   * executeRulesForDeclDSN_Mensuelle. A change to one rule set must be copied here to keep the two
   * in step.
   */
  private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger inputReportlogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    Iterator<IMessageBlock> iterator = msgBlockList.get("S89_G00_91").iterator();
    while(iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();

      execRule(this.ruleS89_G00_91_001_CCH_11, "S89.G00.91.001/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_001_CCH_12, "S89.G00.91.001/CCH-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_001_CCH_15, "S89.G00.91.001/CCH-15", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_002_CSL_11, "S89.G00.91.002/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_003_CSL_11, "S89.G00.91.003/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_004_CSL_11, "S89.G00.91.004/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_006_CCH_11, "S89.G00.91.006/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_006_CCH_12, "S89.G00.91.006/CCH-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_006_CSL_11, "S89.G00.91.006/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_008_CSL_11, "S89.G00.91.008/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_009_CCH_11, "S89.G00.91.009/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_009_CRE_11, "S89.G00.91.009/CRE-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_010_CCH_11, "S89.G00.91.010/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_010_CSL_11, "S89.G00.91.010/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_011_CRE_11, "S89.G00.91.011/CRE-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_012_CSL_11, "S89.G00.91.012/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_013_CSL_11, "S89.G00.91.013/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_014_CSL_11, "S89.G00.91.014/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_015_CSL_11, "S89.G00.91.015/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_018_CCH_11, "S89.G00.91.018/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_018_SIG_12, "S89.G00.91.018/SIG-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_019_CCH_11, "S89.G00.91.019/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_020_CRE_11, "S89.G00.91.020/CRE-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_021_CCH_12, "S89.G00.91.021/CCH-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_021_CSL_11, "S89.G00.91.021/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_021_CSL_15, "S89.G00.91.021/CSL-15", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_300_CCH_11, "S89.G00.91.300/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_301_CCH_11, "S89.G00.91.301/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_302_CCH_11, "S89.G00.91.302/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_303_CCH_11, "S89.G00.91.303/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_304_CCH_11, "S89.G00.91.304/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_305_CCH_11, "S89.G00.91.305/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_306_CCH_11, "S89.G00.91.306/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_307_CCH_11, "S89.G00.91.307/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_308_CCH_11, "S89.G00.91.308/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_309_CCH_11, "S89.G00.91.309/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_310_CCH_11, "S89.G00.91.310/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_311_CCH_11, "S89.G00.91.311/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_312_CCH_11, "S89.G00.91.312/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_313_CCH_11, "S89.G00.91.313/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_92_001_CCH_12, "S89.G00.92.001/CCH-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_92_001_CCH_13, "S89.G00.92.001/CCH-13", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_92_001_CCH_15, "S89.G00.92.001/CCH-15", blockRuleCtxt, inputReportlogger);
    }

    iterator = msgBlockList.get("S89_G00_92").iterator();
    while(iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();

      execRule(this.ruleS89_G00_92_001_CCH_11, "S89.G00.92.001/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_94_001_CCH_11, "S89.G00.94.001/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_94_001_CCH_12, "S89.G00.94.001/CCH-12", blockRuleCtxt, inputReportlogger);
    }
  }

  /**
   * Empty on purpose, like the other signal types without rules.
   */
  private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(final IReportLogger inputReportlogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    // no rule for this declaration type
  }

  /**
   * Runs a single rule, S89.G00.94.001/CCH-12, on each S89_G00_92 child. The S89_G00_91 block gets
   * no semantic check for this type.
   */
  private void executeRulesForDeclDSN_NEANT(final IReportLogger inputReportlogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    // Depends on runRules having put "S89_G00_92" first. Reading a missing key would give null and
    // fail on iterator().
    final Iterator<IMessageBlock> iterator = msgBlockList.get("S89_G00_92").iterator();
    while(iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();
      execRule(this.ruleS89_G00_94_001_CCH_12, "S89.G00.94.001/CCH-12", blockRuleCtxt, inputReportlogger);
    }

  }

  /**
   * Used when the declaration type is null. It runs the same set as
   * executeRulesForDeclDSN_Mensuelle, so every rule built in the constructor runs exactly once per
   * matching context.
   */
  private void executeAllRules(final IReportLogger inputReportlogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    Iterator<IMessageBlock> iterator = msgBlockList.get("S89_G00_91").iterator();
    while(iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();

      execRule(this.ruleS89_G00_91_001_CCH_11, "S89.G00.91.001/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_001_CCH_12, "S89.G00.91.001/CCH-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_001_CCH_15, "S89.G00.91.001/CCH-15", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_002_CSL_11, "S89.G00.91.002/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_003_CSL_11, "S89.G00.91.003/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_004_CSL_11, "S89.G00.91.004/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_006_CCH_11, "S89.G00.91.006/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_006_CCH_12, "S89.G00.91.006/CCH-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_006_CSL_11, "S89.G00.91.006/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_008_CSL_11, "S89.G00.91.008/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_009_CCH_11, "S89.G00.91.009/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_009_CRE_11, "S89.G00.91.009/CRE-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_010_CCH_11, "S89.G00.91.010/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_010_CSL_11, "S89.G00.91.010/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_011_CRE_11, "S89.G00.91.011/CRE-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_012_CSL_11, "S89.G00.91.012/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_013_CSL_11, "S89.G00.91.013/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_014_CSL_11, "S89.G00.91.014/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_015_CSL_11, "S89.G00.91.015/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_018_CCH_11, "S89.G00.91.018/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_018_SIG_12, "S89.G00.91.018/SIG-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_019_CCH_11, "S89.G00.91.019/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_020_CRE_11, "S89.G00.91.020/CRE-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_021_CCH_12, "S89.G00.91.021/CCH-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_021_CSL_11, "S89.G00.91.021/CSL-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_021_CSL_15, "S89.G00.91.021/CSL-15", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_300_CCH_11, "S89.G00.91.300/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_301_CCH_11, "S89.G00.91.301/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_302_CCH_11, "S89.G00.91.302/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_303_CCH_11, "S89.G00.91.303/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_304_CCH_11, "S89.G00.91.304/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_305_CCH_11, "S89.G00.91.305/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_306_CCH_11, "S89.G00.91.306/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_307_CCH_11, "S89.G00.91.307/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_308_CCH_11, "S89.G00.91.308/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_309_CCH_11, "S89.G00.91.309/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_310_CCH_11, "S89.G00.91.310/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_311_CCH_11, "S89.G00.91.311/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_312_CCH_11, "S89.G00.91.312/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_91_313_CCH_11, "S89.G00.91.313/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_92_001_CCH_12, "S89.G00.92.001/CCH-12", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_92_001_CCH_13, "S89.G00.92.001/CCH-13", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_92_001_CCH_15, "S89.G00.92.001/CCH-15", blockRuleCtxt, inputReportlogger);
    }

    iterator = msgBlockList.get("S89_G00_92").iterator();
    while(iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();

      execRule(this.ruleS89_G00_92_001_CCH_11, "S89.G00.92.001/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_94_001_CCH_11, "S89.G00.94.001/CCH-11", blockRuleCtxt, inputReportlogger);
      execRule(this.ruleS89_G00_94_001_CCH_12, "S89.G00.94.001/CCH-12", blockRuleCtxt, inputReportlogger);
    }
  }

  /**
   * Used to execute a given rule and gives the result to reportLogger
   * @param rule
   * @param messageBlock
   * @param reportLogger
   * @throws TreeProcessingException
   */
  private void checkRule(final IRule rule, final IMessageBlock messageBlock, 
          final IReportLogger reportLogger) throws TreeProcessingException {

    // Stays null when the rule throws. reportResult then does nothing, so a crashing rule adds no
    // anomaly to the report.
    IRuleResult result = null;
    try {
      // Every exception from the rule is caught here, including a TreeProcessingException, so one
      // bad rule does not stop the rules after it.
      result = rule.run(messageBlock);
    } catch (Exception e) {
      // The first error line gives the rule class and exception type. The second, just below,
      // gives the cause, if any.
      LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName())
              .append(" - ").append(e.getClass().getName())
              .append(", message = ").append(e.getMessage()).toString());
      // Logs the cause only when it exists and is not the exception itself, which avoids a
      // duplicate line for self-referencing causes.
      if ((e.getCause() != null) && (e.getCause() != e)) {
        LOGGER.error(new StringBuilder(e.getCause().getClass().getName())
                .append(", message = ").append(e.getCause().getMessage()).toString());
      }
      // The warning carries the rule code and the full stack trace. The doubled apostrophes appear
      // literally in the message because StringBuilder does no quote escaping.
      LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode())
              .append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e
      );
    }

    // Runs for both the normal and the failed path. The anomaly-limit exception raised by
    // reportResult is the only error that leaves checkRule.
    reportResult(result, reportLogger);
  }

  /**
   * Log the result in a {@link IReportLogger}
   * @param result
   * @param reportLogger
   * @throws TreeProcessingException
   */
  private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
    // A null result, as after a thrown rule, is silently ignored.
    if (result != null) {
      // Assumes every rule returns a Boolean: true means the check passed. A non-Boolean result
      // raises ClassCastException here.
      final Boolean resultSuccess = (Boolean) result.getResult();
      // Only failures reach the report logger. A passing rule leaves no trace in the report.
      if (!resultSuccess) {
        try {
          // The report logger can refuse more anomalies by throwing TooManyAnomaliesException.
          reportLogger.logResult(result);
        } catch (final TooManyAnomaliesException e) {
          // Wraps the overflow so it leaves runRules. No further rule runs, and none of the later
          // cleaning steps run either.
          throw new TreeProcessingException(e);
        }
      }
    }
  }

  /**
   * A semantic rule runs unless the inhibition properties map its full id to the INACTIVE literal.
   * Example: a property whose key is "S89.G00.92.001/CCH-11" and whose value is the INACTIVE
   * literal in any letter case skips that rule; any other value runs it.
   */
  private void execRule(final IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException {
    // The checks are short-circuited in order: no properties at all, then no entry for this id,
    // then a case-insensitive comparison with the INACTIVE literal. Hashtable.get ignores the
    // defaults of a Properties object, so an id found only in its defaults is not inhibited.
    if (this.ruleInhibitionProperties == null
            || this.ruleInhibitionProperties.get(ruleFullId) == null
            || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
      // An enabled rule goes through the same error handling and reporting as a syntactic rule.
      checkRule(rule, blockRuleCtxt, theReportLogger);
    }
  }

  /**
   * Erases the same field index on every block of the list. An empty list is a no-op, and a null
   * list fails on iterator().
   */
  private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
    final Iterator<IMessageBlock> iterator = blockIt.iterator();
    while(iterator.hasNext()) {
      final IMessageBlock blockParent = iterator.next();
      // The blocks are modified in place, so each erasure is visible through inputBlock and every
      // list that holds the same block.
      blockParent.eraseField(fieldToClean);
    }
  }
}
