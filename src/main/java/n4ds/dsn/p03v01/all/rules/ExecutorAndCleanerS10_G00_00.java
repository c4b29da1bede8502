/*
 * Runs validation rules against one parsed S10_G00_00 message block and then erases fields from it
 * and from its nested blocks. runRules is the entry point: an optional syntactic pass runs the
 * rules the registry returns for the block. An optional semantic pass runs a fixed rule list
 * chosen by declaration type, and an optional unloading pass erases fields. Semantic rules go
 * through execRule, which applies the inhibition properties, then checkRule, which runs the rule
 * and contains its exceptions, then reportResult, which logs failures. The nested block lists come
 * from stream helpers that walk numbered child lists and are kept in a map keyed by block name.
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
 * Holds one instance of each semantic rule, built once in the constructor and reused for every
 * block passed to runRules.
 */
public class ExecutorAndCleanerS10_G00_00 implements IExecutorAndCleaner, StructureConstants {

  /**
   * Instance logger used only by checkRule to record exceptions thrown by rules.
   */
  private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS10_G00_00.class);
  
  /**
   * Model accessor given to the constructor, which also hands it to every rule instance built
   * there.
   */
  private final StandardAccessor modelAccessor;
  /**
   * Registry queried during the syntactic pass, so those rules depend on the block and declaration
   * rather than on this class.
   */
  private final IRuleRegistry syntacticRuleRegistry;
  /**
   * Maps rule identifiers such as "S10.G00.00.007/CCH-11" to a criticity literal; may be null, in
   * which case every semantic rule runs.
   */
  private final Properties ruleInhibitionProperties;
  
  /**
   * Rule fields are package-visible and final; each is shared by all blocks and all declaration
   * types that list it.
   */
  final RuleS10_G00_00_007_CCH_11 ruleS10_G00_00_007_CCH_11;
  final RuleS10_G00_00_008_CCH_11 ruleS10_G00_00_008_CCH_11;
  final RuleS10_G00_01_002_CRE_11 ruleS10_G00_01_002_CRE_11;
  final RuleS20_G00_05_001_CST_11 ruleS20_G00_05_001_CST_11;
  final RuleS20_G00_05_002_CCH_11 ruleS20_G00_05_002_CCH_11;
  final RuleS20_G00_05_008_CCH_11 ruleS20_G00_05_008_CCH_11;
  final RuleS20_G00_05_008_CCH_12 ruleS20_G00_05_008_CCH_12;
  final RuleS21_G00_11_019_SIG_11 ruleS21_G00_11_019_SIG_11;
  final RuleS21_G00_40_018_CCH_14 ruleS21_G00_40_018_CCH_14;

  /**
   * Builds all nine semantic rules eagerly, each bound to the same model accessor.
   */
  public ExecutorAndCleanerS10_G00_00(
              final StandardAccessor modelAccessor,
              final IRuleRegistry syntacticRuleRegistry,
              final Properties ruleInhibitionProperties
  ) {
    
    this.modelAccessor = modelAccessor;
    this.syntacticRuleRegistry = syntacticRuleRegistry;
    this.ruleInhibitionProperties = ruleInhibitionProperties;
    
    // Every rule receives the accessor here, so a rule always reads the model that this executor
    // was created with.
    ruleS10_G00_00_007_CCH_11 = new RuleS10_G00_00_007_CCH_11(modelAccessor);
    ruleS10_G00_00_008_CCH_11 = new RuleS10_G00_00_008_CCH_11(modelAccessor);
    ruleS10_G00_01_002_CRE_11 = new RuleS10_G00_01_002_CRE_11(modelAccessor);
    ruleS20_G00_05_001_CST_11 = new RuleS20_G00_05_001_CST_11(modelAccessor);
    ruleS20_G00_05_002_CCH_11 = new RuleS20_G00_05_002_CCH_11(modelAccessor);
    ruleS20_G00_05_008_CCH_11 = new RuleS20_G00_05_008_CCH_11(modelAccessor);
    ruleS20_G00_05_008_CCH_12 = new RuleS20_G00_05_008_CCH_12(modelAccessor);
    ruleS21_G00_11_019_SIG_11 = new RuleS21_G00_11_019_SIG_11(modelAccessor);
    ruleS21_G00_40_018_CCH_14 = new RuleS21_G00_40_018_CCH_14(modelAccessor);
  }

  /**
   * Runs in a fixed order: syntactic rules, erasure of root fields 2 to 5, semantic rules, then
   * erasure in nested blocks. A TreeProcessingException from any rule report stops the method at
   * once and skips the later steps, including the cleaning.
   */
  @Override
  public void runRules(IMessageBlock block,
          DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType,
          IReportLogger theReportLogger,
          boolean validateSyntactic,
          boolean validateSemantic,
          boolean unloadingActivated
      ) throws TreeProcessingException {

    // Keys are block names; the per-declaration methods read entries from this map, so each key
    // they use must be put before dispatch.
    Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();
    // Wraps the single block in a one-element list so the same stream helpers and loops work on it
    // as on a list of nested blocks.
    Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
    msgBlockList.put("S10_G00_00", ctxt);

  	// Syntactic rules are run directly through checkRule, so the inhibition properties never
  	// disable them.
  	if (validateSyntactic) {
  		// Execute syntactic validation rules
  	  // First, identify all rules to execute
  		Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
  		// 2nd, execute all rules on parsed file block
  		for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
  			// Rules run in the iteration order of the returned set; an exception in one rule is
  			// logged and the loop goes on to the next.
  			IRule rule = iterator.next();
			  checkRule(rule, block, theReportLogger);
		  }
  	}

  	// Unloading the block structure
  	if (unloadingActivated) {
  		// Root fields 2 to 5 are erased before the semantic pass, so semantic rules run on a block
  		// where these four fields are already gone.
  		block.eraseField(2);
  		block.eraseField(3);
  		block.eraseField(4);
  		block.eraseField(5);
  	}

  	// The three lists put here, plus S10_G00_00, cover every key read by the per-declaration
  	// methods and by executeAllRules.
  	if(validateSemantic) {
  		// Sub block list creation
      msgBlockList.put("S10_G00_01", getMessageBlockS10_G00_01(ctxt));
      // Each helper builds a new list from the current child blocks, so these lists reflect the
      // tree as it stands after the root erasure above.
      msgBlockList.put("S20_G00_05", getMessageBlockS20_G00_05(ctxt));
      // Reaches S21_G00_40 blocks through five levels of child lists; see the helper for the exact
      // path.
      msgBlockList.put("S21_G00_40", getMessageBlockS21_G00_40(ctxt));
      
  		// A null declaration type selects executeAllRules, the only path that also runs
  		// S20.G00.05.002/CCH-11.
  		if (declType != null){
  			// Each declaration type runs its own subset of rules; for example
  			// DSN_SIGNAL_REPRISE_TRAVAIL and DSN_SIGNAL_ARRET_TRAVAIL skip the S21_G00_40 and
  			// S20_G00_05 loops, while DSN_NEANT skips the S21_G00_40 loop but runs the S20_G00_05
  			// loop.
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
  					// Any declaration type not listed above ends the call with an
  					// IllegalArgumentException that has no message, before any cleaning.
  					throw new IllegalArgumentException();
			  }
  		}else {
		      // Runs the widest rule list; the S10_G00_00 loop there holds five rules, against
		      // three or four in the other paths.
		      executeAllRules(theReportLogger, msgBlockList);
		  }
	    // Cleaning
      if (unloadingActivated) {
        // These four lists are gathered only now, after the rules have run, because they serve
        // only the erasure below.
        msgBlockList.put("S10_G00_02", getMessageBlockS10_G00_02(ctxt));
        msgBlockList.put("S10_G00_95", getMessageBlockS10_G00_95(ctxt));
        msgBlockList.put("S21_G00_06", getMessageBlockS21_G00_06(ctxt));
        msgBlockList.put("S21_G00_11", getMessageBlockS21_G00_11(ctxt));
		
		    // Erase on sub block S10.G00.00
        removeField(msgBlockList.get("S10_G00_00"), 1);
        // Root fields 1, 6 and 7 are erased only on this semantic path; together with fields 2 to
        // 5 erased earlier, this gives fields 1 to 7 in all.
        removeField(msgBlockList.get("S10_G00_00"), 6);
        removeField(msgBlockList.get("S10_G00_00"), 7);

        // Erase on sub block S10.G00.01
        removeField(msgBlockList.get("S10_G00_01"), 0);
        // Erasure happens after every rule has run, so the rules still saw these fields.
        removeField(msgBlockList.get("S10_G00_01"), 1);

        // Erase on sub block S20.G00.05
	    removeField(msgBlockList.get("S20_G00_05"), 0);
	    removeField(msgBlockList.get("S20_G00_05"), 1);
	    removeField(msgBlockList.get("S20_G00_05"), 2);
	    removeField(msgBlockList.get("S20_G00_05"), 3);
	    removeField(msgBlockList.get("S20_G00_05"), 4);
	    removeField(msgBlockList.get("S20_G00_05"), 5);
	    removeField(msgBlockList.get("S20_G00_05"), 7);

        // Erase on sub block S21.G00.06
        removeField(msgBlockList.get("S21_G00_06"), 0);

        // Erase on sub block S21.G00.11
        removeField(msgBlockList.get("S21_G00_11"), 0);
        // Fields 0 and 10 are erased in each S21_G00_11 block; all other fields stay.
        removeField(msgBlockList.get("S21_G00_11"), 10);

        // Erase on sub block S21.G00.40
        removeField(msgBlockList.get("S21_G00_40"), 16);

        // Erase on sub block S10.G00.02
        removeField(msgBlockList.get("S10_G00_02"), 0);

        // Erase on sub block S10.G00.95
        removeField(msgBlockList.get("S10_G00_95"), 0);
  		}

	}else if (unloadingActivated) {
		// Without the semantic pass, only field 0 of these four nested block kinds is erased; S21
		// blocks and root fields 1, 6 and 7 stay untouched on this path.
		msgBlockList.put("S10_G00_01", getMessageBlockS10_G00_01(ctxt));
		msgBlockList.put("S10_G00_02", getMessageBlockS10_G00_02(ctxt));
		msgBlockList.put("S10_G00_95", getMessageBlockS10_G00_95(ctxt));
		msgBlockList.put("S20_G00_05", getMessageBlockS20_G00_05(ctxt));

		// Erase on sub block S10.G00.01
		removeField(msgBlockList.get("S10_G00_01"), 0);

		// Erase on sub block S10.G00.02
		removeField(msgBlockList.get("S10_G00_02"), 0);

		// Erase on sub block S10.G00.95
		removeField(msgBlockList.get("S10_G00_95"), 0);

		// Erase on sub block S20.G00.05
		removeField(msgBlockList.get("S20_G00_05"), 0);
	}
  }

	/**
	 * Collects every non-null block in child list 0 of each context block; a null context gives an
	 * empty list.
	 */
	private Iterable<IMessageBlock> getMessageBlockS10_G00_01(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : StreamSupport.stream(ctxt.spliterator(), false);
		// getBlock returns a collection, which flatMap expands into one stream, so a context with
		// three entries at index 0 yields three blocks.
		Stream<IMessageBlock> s10_G00_01Stream = ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s10_G00_01 = s10_G00_01Stream.collect(Collectors.toList());
		return s10_G00_01;
	}

	/**
	 * Collects the non-null blocks of child list 3 of each context block; the same first step
	 * starts the S21 helpers below.
	 */
	private Iterable<IMessageBlock> getMessageBlockS20_G00_05(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : StreamSupport.stream(ctxt.spliterator(), false);
		Stream<IMessageBlock> s20_G00_05Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s20_G00_05 = s20_G00_05Stream.collect(Collectors.toList());
		return s20_G00_05;
	}

    /**
     * Walks child lists 3, 3, 1, 6 and 2 in turn, flattening and dropping nulls at each level.
     * Worked example: one root with 2 blocks at index 3, each with 1 block at index 3 holding 2
     * blocks at index 1, gives 4 blocks at the third level before the last two steps.
     */
    private Iterable<IMessageBlock> getMessageBlockS21_G00_40(Iterable<IMessageBlock> ctxt) {
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : StreamSupport.stream(ctxt.spliterator(), false);
      // Each stage consumes the previous stream, so the chain is lazy and runs once, during the
      // final collect.
      Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
      Stream<IMessageBlock> _s21_G00_06Stream = _s20_G00_05Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
      Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
      Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
      Stream<IMessageBlock> s21_G00_40Stream = _s21_G00_30Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
      // The result is a new list; later erasure changes the blocks it holds, not the list itself.
      Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
      return s21_G00_40;
    }

	/**
	 * Collects the non-null blocks of child list 1 of each context block; used only for cleaning.
	 */
	private Iterable<IMessageBlock> getMessageBlockS10_G00_02(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : StreamSupport.stream(ctxt.spliterator(), false);
		Stream<IMessageBlock> s10_G00_02Stream = ctxtStream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s10_G00_02 = s10_G00_02Stream.collect(Collectors.toList());
		return s10_G00_02;
	}

	/**
	 * Collects the non-null blocks of child list 2 of each context block; used only for cleaning.
	 */
	private Iterable<IMessageBlock> getMessageBlockS10_G00_95(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : StreamSupport.stream(ctxt.spliterator(), false);
		Stream<IMessageBlock> s10_G00_95Stream = ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s10_G00_95 = s10_G00_95Stream.collect(Collectors.toList());
		return s10_G00_95;
	}

    /**
     * Same first two steps as getMessageBlockS21_G00_40, stopping after child list 3 of each block
     * from the first level.
     */
    private Iterable<IMessageBlock> getMessageBlockS21_G00_06(Iterable<IMessageBlock> ctxt) {
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : StreamSupport.stream(ctxt.spliterator(), false);
      // Example: a root with 2 blocks at index 3, each holding 3 blocks at its own index 3, gives
      // a list of 6.
      Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
      Stream<IMessageBlock> s21_G00_06Stream = _s20_G00_05Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
      Iterable<IMessageBlock> s21_G00_06 = s21_G00_06Stream.collect(Collectors.toList());
      return s21_G00_06;
    }

    /**
     * Same first three steps as getMessageBlockS21_G00_40, stopping after child list 1.
     */
    private Iterable<IMessageBlock> getMessageBlockS21_G00_11(Iterable<IMessageBlock> ctxt) {
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : StreamSupport.stream(ctxt.spliterator(), false);
      Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
      Stream<IMessageBlock> _s21_G00_06Stream = _s20_G00_05Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
      Stream<IMessageBlock> s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
      Iterable<IMessageBlock> s21_G00_11 = s21_G00_11Stream.collect(Collectors.toList());
      return s21_G00_11;
    }

	/**
	 * Runs four rules on the root, then one rule per S10_G00_01 block, one per S21_G00_40 block
	 * and two per S20_G00_05 block.
	 */
	private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
		// The S10_G00_00 list always holds exactly the one root block, so this loop runs once.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_00")) {
  			// S10.G00.00.007/CCH-11
  		    execRule(ruleS10_G00_00_007_CCH_11, "S10.G00.00.007/CCH-11", blockRuleCtxt, theReportLogger);
  			// S10.G00.00.008/CCH-11
  			execRule(ruleS10_G00_00_008_CCH_11, "S10.G00.00.008/CCH-11", blockRuleCtxt, theReportLogger);
  			// S20.G00.05.001/CST-11
  			execRule(ruleS20_G00_05_001_CST_11, "S20.G00.05.001/CST-11", blockRuleCtxt, theReportLogger);
  			// S21.G00.11.019/SIG-11
  			execRule(ruleS21_G00_11_019_SIG_11, "S21.G00.11.019/SIG-11", blockRuleCtxt, theReportLogger);
		}

		// An empty list skips its rule without error, so a block with no children of this kind
		// reports nothing.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_01")) {
  			// S10.G00.01.002/CRE-11
  			execRule(ruleS10_G00_01_002_CRE_11, "S10.G00.01.002/CRE-11", blockRuleCtxt, theReportLogger);
		}
		// Runs once for each S21_G00_40 block found anywhere under the root, so one root may log
		// several anomalies for this rule.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_40")) {
            // S21.G00.40.018/CCH-14
            execRule(ruleS21_G00_40_018_CCH_14, "S21.G00.40.018/CCH-14", blockRuleCtxt, theReportLogger);
        }
		// Both S20.G00.05.008 rules run on each block before the loop moves to the next block.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S20_G00_05")) {
            // S20.G00.05.008/CCH-11
            execRule(ruleS20_G00_05_008_CCH_11, "S20.G00.05.008/CCH-11", blockRuleCtxt, theReportLogger);
            // S20.G00.05.008/CCH-12
            execRule(ruleS20_G00_05_008_CCH_12, "S20.G00.05.008/CCH-12", blockRuleCtxt, theReportLogger);
        }
	}

	/**
	 * Runs three root rules and the S10_G00_01 rule, with no S21 or S20_G00_05 loops.
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
		// Differs from the DSN_Mensuelle root loop only by leaving out S21.G00.11.019/SIG-11.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_00")) {
  			// S10.G00.00.007/CCH-11
  		    execRule(ruleS10_G00_00_007_CCH_11, "S10.G00.00.007/CCH-11", blockRuleCtxt, theReportLogger);
  			// S10.G00.00.008/CCH-11
  			execRule(ruleS10_G00_00_008_CCH_11, "S10.G00.00.008/CCH-11", blockRuleCtxt, theReportLogger);
  			// S20.G00.05.001/CST-11
  			execRule(ruleS20_G00_05_001_CST_11, "S20.G00.05.001/CST-11", blockRuleCtxt, theReportLogger);
		}

		// The S10_G00_01 rule is the only nested rule for this declaration type.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_01")) {
  			// S10.G00.01.002/CRE-11
  			execRule(ruleS10_G00_01_002_CRE_11, "S10.G00.01.002/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Same rule list as executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL.
	 */
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
		// Three root rules, in the same order as the other declaration types.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_00")) {
  			// S10.G00.00.007/CCH-11
  		    execRule(ruleS10_G00_00_007_CCH_11, "S10.G00.00.007/CCH-11", blockRuleCtxt, theReportLogger);
  			// S10.G00.00.008/CCH-11
  			execRule(ruleS10_G00_00_008_CCH_11, "S10.G00.00.008/CCH-11", blockRuleCtxt, theReportLogger);
  			// S20.G00.05.001/CST-11
  			execRule(ruleS20_G00_05_001_CST_11, "S20.G00.05.001/CST-11", blockRuleCtxt, theReportLogger);
		}

		// Runs the S10_G00_01 rule once per block in that list.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_01")) {
  			// S10.G00.01.002/CRE-11
  			execRule(ruleS10_G00_01_002_CRE_11, "S10.G00.01.002/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Adds the S21_G00_40 rule to the three root rules and the S10_G00_01 rule.
	 */
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
		// No S21.G00.11.019/SIG-11 for this declaration type.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_00")) {
  			// S10.G00.00.007/CCH-11
  		    execRule(ruleS10_G00_00_007_CCH_11, "S10.G00.00.007/CCH-11", blockRuleCtxt, theReportLogger);
  			// S10.G00.00.008/CCH-11
  			execRule(ruleS10_G00_00_008_CCH_11, "S10.G00.00.008/CCH-11", blockRuleCtxt, theReportLogger);
  			// S20.G00.05.001/CST-11
  			execRule(ruleS20_G00_05_001_CST_11, "S20.G00.05.001/CST-11", blockRuleCtxt, theReportLogger);
		}

		// Runs the S10_G00_01 rule once per block.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_01")) {
  			// S10.G00.01.002/CRE-11
  			execRule(ruleS10_G00_01_002_CRE_11, "S10.G00.01.002/CRE-11", blockRuleCtxt, theReportLogger);
		}

        // Runs after all S10_G00_01 blocks have been checked, so anomalies are logged in that
        // order.
        for (IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_40")) {
            // S21.G00.40.018/CCH-14
            execRule(ruleS21_G00_40_018_CCH_14, "S21.G00.40.018/CCH-14", blockRuleCtxt, theReportLogger);
        }
	}

  /**
   * Same rule list as executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE.
   */
  private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
          throws TreeProcessingException {
    // Root rules without S21.G00.11.019/SIG-11.
    for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_00")) {
      // S10.G00.00.007/CCH-11
      execRule(ruleS10_G00_00_007_CCH_11, "S10.G00.00.007/CCH-11", blockRuleCtxt, theReportLogger);
      // S10.G00.00.008/CCH-11
      execRule(ruleS10_G00_00_008_CCH_11, "S10.G00.00.008/CCH-11", blockRuleCtxt, theReportLogger);
      // S20.G00.05.001/CST-11
      execRule(ruleS20_G00_05_001_CST_11, "S20.G00.05.001/CST-11", blockRuleCtxt, theReportLogger);
    }

    // Runs the S10_G00_01 rule once per block.
    for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_01")) {
      // S10.G00.01.002/CRE-11
      execRule(ruleS10_G00_01_002_CRE_11, "S10.G00.01.002/CRE-11", blockRuleCtxt, theReportLogger);
    }

    // Runs the S21_G00_40 rule once per block.
    for (IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_40")) {
      // S21.G00.40.018/CCH-14
      execRule(ruleS21_G00_40_018_CCH_14, "S21.G00.40.018/CCH-14", blockRuleCtxt, theReportLogger);
    }
  }

	/**
	 * Same rule list as executeRulesForDeclDSN_Mensuelle; the steps run in the same order.
	 */
	private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
		// Includes S21.G00.11.019/SIG-11, as DSN_Mensuelle and DSN_NEANT do.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_00")) {
  			// S10.G00.00.007/CCH-11
  		    execRule(ruleS10_G00_00_007_CCH_11, "S10.G00.00.007/CCH-11", blockRuleCtxt, theReportLogger);
  			// S10.G00.00.008/CCH-11
  			execRule(ruleS10_G00_00_008_CCH_11, "S10.G00.00.008/CCH-11", blockRuleCtxt, theReportLogger);
  			// S20.G00.05.001/CST-11
  			execRule(ruleS20_G00_05_001_CST_11, "S20.G00.05.001/CST-11", blockRuleCtxt, theReportLogger);
  			// S21.G00.11.019/SIG-11
  			execRule(ruleS21_G00_11_019_SIG_11, "S21.G00.11.019/SIG-11", blockRuleCtxt, theReportLogger);
		}

		// Runs the S10_G00_01 rule once per block.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_01")) {
  			// S10.G00.01.002/CRE-11
  			execRule(ruleS10_G00_01_002_CRE_11, "S10.G00.01.002/CRE-11", blockRuleCtxt, theReportLogger);
		}
        // Runs before the S20_G00_05 loop, so its anomalies reach the logger first.
        for (IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_40")) {
            // S21.G00.40.018/CCH-14
            execRule(ruleS21_G00_40_018_CCH_14, "S21.G00.40.018/CCH-14", blockRuleCtxt, theReportLogger);
        }
		// Two rules for each S20_G00_05 block.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S20_G00_05")) {
            // S20.G00.05.008/CCH-11
            execRule(ruleS20_G00_05_008_CCH_11, "S20.G00.05.008/CCH-11", blockRuleCtxt, theReportLogger);
  			// S20.G00.05.008/CCH-12
            execRule(ruleS20_G00_05_008_CCH_12, "S20.G00.05.008/CCH-12", blockRuleCtxt, theReportLogger);
        }
	}

	/**
	 * Same rule list as executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE.
	 */
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
		// Root rules without S21.G00.11.019/SIG-11.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_00")) {
  			// S10.G00.00.007/CCH-11
  		    execRule(ruleS10_G00_00_007_CCH_11, "S10.G00.00.007/CCH-11", blockRuleCtxt, theReportLogger);
  			// S10.G00.00.008/CCH-11
  			execRule(ruleS10_G00_00_008_CCH_11, "S10.G00.00.008/CCH-11", blockRuleCtxt, theReportLogger);
  			// S20.G00.05.001/CST-11
  			execRule(ruleS20_G00_05_001_CST_11, "S20.G00.05.001/CST-11", blockRuleCtxt, theReportLogger);
		}

		// Runs the S10_G00_01 rule once per block.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_01")) {
  			// S10.G00.01.002/CRE-11
  			execRule(ruleS10_G00_01_002_CRE_11, "S10.G00.01.002/CRE-11", blockRuleCtxt, theReportLogger);
		}

        // Runs the S21_G00_40 rule once per block.
        for (IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_40")) {
            // S21.G00.40.018/CCH-14
            execRule(ruleS21_G00_40_018_CCH_14, "S21.G00.40.018/CCH-14", blockRuleCtxt, theReportLogger);
        }
	}

	/**
	 * Runs four root rules, the S10_G00_01 rule and both S20_G00_05 rules, but no S21_G00_40 rule.
	 */
	private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
		// Includes S21.G00.11.019/SIG-11.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_00")) {
  			// S10.G00.00.007/CCH-11
  		    execRule(ruleS10_G00_00_007_CCH_11, "S10.G00.00.007/CCH-11", blockRuleCtxt, theReportLogger);
  			// S10.G00.00.008/CCH-11
  			execRule(ruleS10_G00_00_008_CCH_11, "S10.G00.00.008/CCH-11", blockRuleCtxt, theReportLogger);
  			// S20.G00.05.001/CST-11
  			execRule(ruleS20_G00_05_001_CST_11, "S20.G00.05.001/CST-11", blockRuleCtxt, theReportLogger);
  			// S21.G00.11.019/SIG-11
  			execRule(ruleS21_G00_11_019_SIG_11, "S21.G00.11.019/SIG-11", blockRuleCtxt, theReportLogger);
		}

		// Runs the S10_G00_01 rule once per block.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_01")) {
  			// S10.G00.01.002/CRE-11
  			execRule(ruleS10_G00_01_002_CRE_11, "S10.G00.01.002/CRE-11", blockRuleCtxt, theReportLogger);
		}

        // Both S20.G00.05.008 rules run here even though the S21_G00_40 loop is left out.
        for (IMessageBlock blockRuleCtxt : msgBlockList.get("S20_G00_05")) {
            // S20.G00.05.008/CCH-11
            execRule(ruleS20_G00_05_008_CCH_11, "S20.G00.05.008/CCH-11", blockRuleCtxt, theReportLogger);

            // S20.G00.05.008/CCH-12
            execRule(ruleS20_G00_05_008_CCH_12, "S20.G00.05.008/CCH-12", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Used when no declaration type is given; runs all nine rule instances, each subject to the
	 * inhibition properties.
	 */
	private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException{
		// S20.G00.05.002/CCH-11 sits between the CST-11 and SIG-11 rules and is reached only
		// through this method.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_00")) {
  			// S10.G00.00.007/CCH-11
  		    execRule(ruleS10_G00_00_007_CCH_11, "S10.G00.00.007/CCH-11", blockRuleCtxt, theReportLogger);
  			// S10.G00.00.008/CCH-11
  			execRule(ruleS10_G00_00_008_CCH_11, "S10.G00.00.008/CCH-11", blockRuleCtxt, theReportLogger);
  			// S20.G00.05.001/CST-11
  			execRule(ruleS20_G00_05_001_CST_11, "S20.G00.05.001/CST-11", blockRuleCtxt, theReportLogger);
  			// S20.G00.05.002/CCH-11
  		    execRule(ruleS20_G00_05_002_CCH_11, "S20.G00.05.002/CCH-11", blockRuleCtxt, theReportLogger);
  			// S21.G00.11.019/SIG-11
  			execRule(ruleS21_G00_11_019_SIG_11, "S21.G00.11.019/SIG-11", blockRuleCtxt, theReportLogger);
		}
		// Runs the S10_G00_01 rule once per block.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_01")) {
  			// S10.G00.01.002/CRE-11
  			execRule(ruleS10_G00_01_002_CRE_11, "S10.G00.01.002/CRE-11", blockRuleCtxt, theReportLogger);
		}
		// Runs the S21_G00_40 rule once per block.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_40")) {
            // S21.G00.40.018/CCH-14
            execRule(ruleS21_G00_40_018_CCH_14, "S21.G00.40.018/CCH-14", blockRuleCtxt, theReportLogger);
        }
		// Two rules for each S20_G00_05 block.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S20_G00_05")) {
            // S20.G00.05.008/CCH-11
            execRule(ruleS20_G00_05_008_CCH_11, "S20.G00.05.008/CCH-11", blockRuleCtxt, theReportLogger);
            // S20.G00.05.008/CCH-12
            execRule(ruleS20_G00_05_008_CCH_12, "S20.G00.05.008/CCH-12", blockRuleCtxt, theReportLogger);
        }
	}

    /**
     * Execute one rule and report the result to the Report Logger
     * 
     * @param rule the rule
     * @param messageBlock the message block the rule is executed against
     * @param reportLogger the report logger tool
     */
    private void checkRule(IRule rule, IMessageBlock messageBlock,
                                  IReportLogger reportLogger) throws TreeProcessingException{
    	    // Stays null when the rule throws, which tells reportResult to log nothing for this
    	    // run.
    	    IRuleResult result = null;
            try {
              // Any exception is caught, so a single broken rule never stops the other rules or
              // the cleaning.
              result = rule.run(messageBlock);
            } catch (Exception e) {
              // Logs the rule class, the exception class and its message; the cause is logged on a
              // second line when one exists.
              LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName()
                  + " - " + e.getClass().getName() + ", message = " + e.getMessage());
              // The self-reference check keeps an exception that names itself as its cause from
              // being logged twice.
              if ((e.getCause() != null) && (e.getCause() != e)) {
                LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
              }

              // The warning carries the full exception, so the stack trace reaches the log too.
              LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
            }
            // Reporting is outside the try block, so a TreeProcessingException thrown while
            // logging is not caught here and reaches the caller.
            reportResult(result, reportLogger);
    }

  /**
   * Log a failed rule result to the report logger.
   *
   * @param result the rule result, may be null
   * @param reportLogger the report logger tool
   * @throws TreeProcessingException when the report logger reports too many anomalies
   */
  private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
    // A null result, from a rule that threw, is skipped without any report.
    if (result != null) {
      // The result value is read as a Boolean; only false leads to a logged anomaly, and true is
      // ignored.
      Boolean resultSuccess = (Boolean) result.getResult();
      if (!resultSuccess.booleanValue()) {
        // The logger signals an anomaly limit by throwing TooManyAnomaliesException; this wraps it
        // so it ends runRules through its declared exception.
        try {
          reportLogger.logResult(result);
        } catch (TooManyAnomaliesException e) {
          throw new TreeProcessingException(e);
        }
      }
    }
  }
  
  /**
   * Execute the rule unless it is marked INACTIVE in the rule inhibition properties
   * 
   * @param rule the rule
   * @param ruleFullId the rule identifier used as inhibition key
   * @param blockRuleCtxt the block the rule is executed against
   * @param theReportLogger the report logger tool
   * @throws TreeProcessingException when the report logger reports too many anomalies
   */
  private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
    // Runs the rule when no properties are set, when the identifier has no entry, or when the
    // entry differs from the INACTIVE literal after both are lower-cased. So a value equal to that
    // literal in any letter case skips the rule, while any other value, such as a different
    // criticity literal, still runs it.
    if (this.ruleInhibitionProperties == null ||
        this.ruleInhibitionProperties.get(ruleFullId) == null ||
        !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
        // Inhibited rules are skipped silently, with no log line or report.
        checkRule(rule, blockRuleCtxt, theReportLogger);
    }

  }

	/**
	 * @param blockIt the blocks to clean
	 * @param fieldToClean the index of the field to erase
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		// Erases the same field index in every block of the list; an empty list changes nothing.
		for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
			IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}
}
