/*
 * Validates one message block for this context in two phases, then optionally clears some of its
 * fields. The syntactic phase asks the registry for the rules that fit the block and declaration.
 * The semantic phase runs eight rule objects, built once in the constructor, in a fixed order,
 * each unless the inhibition properties switch it off. A failing result goes to the report logger;
 * a rule that throws is logged and yields no report. With unloading on, fields 1 to 3 are erased
 * between the phases and field 4 after the semantic phase, so the order of steps in runRules
 * decides which fields each phase sees.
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

public class ExecutorAndCleanerS89_G00_88 implements IExecutorAndCleaner, StructureConstants
{
  /**
   * Instance logger used only by checkRule for rules that throw.
   */
  private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS89_G00_88.class);

  /**
   * Handed to every semantic rule at construction time.
   */
  private final StandardAccessor modelAccessor;

  private final IRuleRegistry    syntacticRuleRegistry;

  /**
   * Maps a full rule id such as "S89.G00.88.005/CCH-11" to a criticity literal; may be null, in
   * which case every rule runs.
   */
  private final Properties       ruleInhibitionProperties;

  public ExecutorAndCleanerS89_G00_88(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry,
                                      Properties ruleInhibitionProperties)
  {
    this.modelAccessor = modelAccessor;
    this.syntacticRuleRegistry = syntacticRuleRegistry;
    this.ruleInhibitionProperties = ruleInhibitionProperties;
    // Rule objects are created once here and reused for every block this executor validates.
    ruleS89_G00_88_005_CCH_11 = new RuleS89_G00_88_005_CCH_11(modelAccessor) ;
    ruleS89_G00_88_006_CCH_11 = new RuleS89_G00_88_006_CCH_11(modelAccessor) ;
    ruleS89_G00_88_007_CCH_11 = new RuleS89_G00_88_007_CCH_11(modelAccessor) ;
    ruleS89_G00_88_008_CCH_12 = new RuleS89_G00_88_008_CCH_12(modelAccessor) ;
    ruleS89_G00_88_008_CCH_14 = new RuleS89_G00_88_008_CCH_14(modelAccessor) ;
    ruleS89_G00_88_008_CCH_15 = new RuleS89_G00_88_008_CCH_15(modelAccessor) ;
    ruleS89_G00_88_009_CSL_11 = new RuleS89_G00_88_009_CSL_11(modelAccessor) ;
    ruleS89_G00_88_009_CSL_12 = new RuleS89_G00_88_009_CSL_12(modelAccessor) ;
  }

  final RuleS89_G00_88_005_CCH_11 ruleS89_G00_88_005_CCH_11 ;
  final RuleS89_G00_88_006_CCH_11 ruleS89_G00_88_006_CCH_11 ;
  final RuleS89_G00_88_007_CCH_11 ruleS89_G00_88_007_CCH_11 ;
  final RuleS89_G00_88_008_CCH_12 ruleS89_G00_88_008_CCH_12 ;
  final RuleS89_G00_88_008_CCH_14 ruleS89_G00_88_008_CCH_14 ;
  final RuleS89_G00_88_008_CCH_15 ruleS89_G00_88_008_CCH_15 ;
  final RuleS89_G00_88_009_CSL_11 ruleS89_G00_88_009_CSL_11 ;
  final RuleS89_G00_88_009_CSL_12 ruleS89_G00_88_009_CSL_12 ;

  /** {@inheritDoc} */
  @Override
  public void runRules(IMessageBlock block, DeclarationDescription declaration,
    RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic,
    boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException
  {
    // Après optimisation de la recherche des blocs de contexte, il n'y a qu'un seul bloc( = le bloc passé en paramètre)
    Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();
    // A one-element list holding the given block; it is stored under the context key so the
    // semantic methods can iterate a block list.
    Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
    msgBlockList.put("S89_G00_88", ctxt);
    if (validateSyntactic)
    {
      // The rule set depends on both the block's standard description and the declaration, so it
      // may differ between calls.
      final Set<? extends IRule> ruleSet =
              this.syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
      final Iterator<? extends IRule> iterator = ruleSet.iterator();
      while (iterator.hasNext())
      {
          final IRule rule = iterator.next();
          // Rules run in the set's iteration order; a TreeProcessingException from checkRule ends
          // the loop and skips the remaining rules.
          checkRule(rule, block, theReportLogger);
      }
    }

    if(unloadingActivated){
    	// Runs whether or not the syntactic phase ran, and before the semantic phase, so semantic
    	// rules see the block without fields 1 to 3.
    	block.eraseField(1);
		block.eraseField(2);
		block.eraseField(3);
    }

    if (validateSemantic)
    {
      // Without a declaration type, executeAllRules runs the full rule list instead of a per-type
      // selection.
      if (declType != null)
      {
        switch (declType) {
        case DSN_Mensuelle :
          executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList);
          break;
        case DSN_SIGNAL_REPRISE_TRAVAIL :
          executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(theReportLogger, msgBlockList);
          break;
        case DSN_SIGNAL_ARRET_TRAVAIL :
          executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(theReportLogger, msgBlockList);
          break;
        case DSN_SIGNAL_FIN_CONTRAT_UNIQUE :
          executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(theReportLogger, msgBlockList);
          break;
        case DSN_SIGNAL_AMORCAGE :
          executeRulesForDeclDSN_SIGNAL_AMORCAGE(theReportLogger, msgBlockList);
          break;
        case DSN_SUBSTITUTION :
          executeRulesForDeclDSN_SUBSTITUTION(theReportLogger, msgBlockList);
          break;
        case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE :
          executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger, msgBlockList);
          break;
        case DSN_NEANT :
          executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);
          break;
        default :
          // Reached only for an enum constant not listed above.
          throw new IllegalArgumentException();
        }
      }
      else
      {
    	executeAllRules(theReportLogger, msgBlockList);
      }

			if(unloadingActivated){
			  // Only inside the semantic branch, so field 4 survives when semantic validation is
			  // off even with unloading on.
			  removeField(msgBlockList.get("S89_G00_88"), 4);
			}
  	}
  }

  /**
   * Runs the eight rules on each block of the context list (one block here), in this fixed order;
   * each id string must match the key used in the inhibition properties.
   */
  private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger,
          Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    	Iterator<IMessageBlock> iterator = msgBlockList.get("S89_G00_88").iterator();
      while (iterator.hasNext())
      {
      	IMessageBlock blockRuleCtxt = iterator.next();
        execRule(ruleS89_G00_88_005_CCH_11, "S89.G00.88.005/CCH-11", blockRuleCtxt, theReportLogger);
        execRule(ruleS89_G00_88_006_CCH_11, "S89.G00.88.006/CCH-11", blockRuleCtxt, theReportLogger);
        execRule(ruleS89_G00_88_007_CCH_11, "S89.G00.88.007/CCH-11", blockRuleCtxt, theReportLogger);
        execRule(ruleS89_G00_88_008_CCH_12, "S89.G00.88.008/CCH-12", blockRuleCtxt, theReportLogger);
        execRule(ruleS89_G00_88_008_CCH_14, "S89.G00.88.008/CCH-14", blockRuleCtxt, theReportLogger);
        execRule(ruleS89_G00_88_008_CCH_15, "S89.G00.88.008/CCH-15", blockRuleCtxt, theReportLogger);
        execRule(ruleS89_G00_88_009_CSL_11, "S89.G00.88.009/CSL-11", blockRuleCtxt, theReportLogger);
        execRule(ruleS89_G00_88_009_CSL_12, "S89.G00.88.009/CSL-12", blockRuleCtxt, theReportLogger);
    	}
  }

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

  private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger,
          Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

  }

  /**
   * Same eight rules and order as the monthly declaration, applied when no declaration type is
   * given.
   */
  private void executeAllRules(IReportLogger theReportLogger,
          Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    	Iterator<IMessageBlock> iterator = msgBlockList.get("S89_G00_88").iterator();
        while (iterator.hasNext())
        {
        	IMessageBlock blockRuleCtxt = iterator.next();
        	execRule(ruleS89_G00_88_005_CCH_11, "S89.G00.88.005/CCH-11", blockRuleCtxt, theReportLogger);
        	execRule(ruleS89_G00_88_006_CCH_11, "S89.G00.88.006/CCH-11", blockRuleCtxt, theReportLogger);
        	execRule(ruleS89_G00_88_007_CCH_11, "S89.G00.88.007/CCH-11", blockRuleCtxt, theReportLogger);
        	execRule(ruleS89_G00_88_008_CCH_12, "S89.G00.88.008/CCH-12", blockRuleCtxt, theReportLogger);
        	execRule(ruleS89_G00_88_008_CCH_14, "S89.G00.88.008/CCH-14", blockRuleCtxt, theReportLogger);
        	execRule(ruleS89_G00_88_008_CCH_15, "S89.G00.88.008/CCH-15", blockRuleCtxt, theReportLogger);
        	execRule(ruleS89_G00_88_009_CSL_11, "S89.G00.88.009/CSL-11", blockRuleCtxt, theReportLogger);
        	execRule(ruleS89_G00_88_009_CSL_12, "S89.G00.88.009/CSL-12", blockRuleCtxt, theReportLogger);
        	}

  }

  //
  // Private methods
  //

  private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger)
                                                                                                         throws TreeProcessingException
  {
    // Stays null when the rule throws, which makes reportResult report nothing for that rule.
    IRuleResult result = null;
    try
    {
      result = rule.run(messageBlock);
    }
    catch (Exception e)
    {
      // any exception raised by the rule is logged, then the (null) result is reported
      LOGGER.error(
              new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ")
                      .append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
      // The cause is logged separately only when it exists and differs from the exception itself.
      if ((e.getCause() != null) && (e.getCause() != e)) {
        LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ")
                .append(e.getCause().getMessage()).toString());
      }
      // The doubled quotes are appended literally, since this is plain string building rather than
      // a message format; the exception is passed so the stack trace is logged.
      LOGGER.warn(
              new StringBuilder("EXC-3 : The rule ''").append(rule.getCode())
                      .append("'' cause an unexpected exception : ").append(e.getMessage()).toString(),
              e);
    }

    // Called on both paths, whether or not the rule threw.
    reportResult(result, reportLogger);

  }

  private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException
  {
    if (result != null)
    {
      // The result payload is read as a Boolean; only false produces a report entry, and true is
      // dropped silently.
      final Boolean resultSuccess = (Boolean) result.getResult();
      if ( !resultSuccess)
      {
        try
        {
          reportLogger.logResult(result);
        }
        catch (final TooManyAnomaliesException e)
        {
          // Wrapping turns the anomaly limit into a processing failure, which stops the caller's
          // rule loop and the rest of runRules.
          throw new TreeProcessingException(e);
        }
      }
    }
  }

  private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
        // Skips the rule only when properties exist, hold an entry for this id, and that entry
        // equals the INACTIVE literal ignoring case; for example, a key "S89.G00.88.009/CSL-12"
        // mapped to that literal in upper or lower case suppresses it, while a missing key or any
        // other value lets it run.
        if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null
                || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))
        {
          // Exécutions des règles
          checkRule(rule, blockRuleCtxt, theReportLogger);
        }
  }

  /**
   * Erases the same field index in every block of the iterable; an empty iterable changes nothing.
   */
  private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean){
   	Iterator<IMessageBlock> iterator = blockIt.iterator();
    while (iterator.hasNext())
    {
    	IMessageBlock blockParent = iterator.next();
		  blockParent.eraseField(fieldToClean);
    	}
  }
}
