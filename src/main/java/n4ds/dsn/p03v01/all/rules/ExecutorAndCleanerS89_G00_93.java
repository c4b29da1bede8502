/*
 * Validates one S89_G00_93 message block and can then erase its fields 2 to 10. runRules wraps the
 * block in a one-element list stored under the key "S89_G00_93". It runs the registry's syntactic
 * rules when asked. For semantic checks it picks a rule list by declaration type, or every rule
 * when the type is null. Each semantic rule passes through execRule, which honours the inhibition
 * properties, then checkRule, which runs it, and reportResult, which logs failed results. A rule's
 * own exception is logged and skipped; only a TooManyAnomaliesException from the report logger
 * stops processing, rethrown as TreeProcessingException.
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

public class ExecutorAndCleanerS89_G00_93 implements IExecutorAndCleaner, StructureConstants {

   /**
    * Per-instance logger, used only by checkRule to record exceptions thrown by a rule.
    */
   private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS89_G00_93.class);

   /**
    * Shared by all ten semantic rules, which each receive this same accessor in the constructor.
    */
   private final StandardAccessor modelAccessor;
   private final IRuleRegistry syntacticRuleRegistry;
   /**
    * Maps a full rule id such as "S89.G00.93.002/CCH-11" to a criticity literal; may be null, in
    * which case no semantic rule is skipped.
    */
   private final Properties ruleInhibitionProperties;

   /**
    * Semantic rule instances are built once in the constructor and reused for every block this
    * executor validates; each executeRulesFor method runs a fixed subset of them.
    */
   final RuleS89_G00_93_002_CCH_11 ruleS89_G00_93_002_CCH_11;
   final RuleS89_G00_93_002_CCH_12 ruleS89_G00_93_002_CCH_12;
   final RuleS89_G00_93_002_CCH_13 ruleS89_G00_93_002_CCH_13;
   final RuleS89_G00_93_002_CCH_14 ruleS89_G00_93_002_CCH_14;
   final RuleS89_G00_93_002_CCH_18 ruleS89_G00_93_002_CCH_18;
   final RuleS89_G00_93_002_CCH_19 ruleS89_G00_93_002_CCH_19;
   final RuleS89_G00_93_002_CCH_20 ruleS89_G00_93_002_CCH_20;
   final RuleS89_G00_93_002_CCH_21 ruleS89_G00_93_002_CCH_21;
   final RuleS89_G00_93_008_CCH_11 ruleS89_G00_93_008_CCH_11;
   final RuleS89_G00_93_009_CCH_11 ruleS89_G00_93_009_CCH_11;


   public ExecutorAndCleanerS89_G00_93(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry,
         final Properties ruleInhibitionProperties) {
      super();
      this.modelAccessor = modelAccessor;
      this.syntacticRuleRegistry = syntacticRuleRegistry;
      this.ruleInhibitionProperties = ruleInhibitionProperties;

      // Every rule gets the same accessor, so they all read the same model data.
      this.ruleS89_G00_93_002_CCH_11 = new RuleS89_G00_93_002_CCH_11(this.modelAccessor);
      this.ruleS89_G00_93_002_CCH_12 = new RuleS89_G00_93_002_CCH_12(this.modelAccessor);
      this.ruleS89_G00_93_002_CCH_13 = new RuleS89_G00_93_002_CCH_13(this.modelAccessor);
      this.ruleS89_G00_93_002_CCH_14 = new RuleS89_G00_93_002_CCH_14(this.modelAccessor);
      this.ruleS89_G00_93_002_CCH_18 = new RuleS89_G00_93_002_CCH_18(this.modelAccessor);
      this.ruleS89_G00_93_002_CCH_19 = new RuleS89_G00_93_002_CCH_19(this.modelAccessor);
      this.ruleS89_G00_93_002_CCH_20 = new RuleS89_G00_93_002_CCH_20(this.modelAccessor);
      this.ruleS89_G00_93_002_CCH_21 = new RuleS89_G00_93_002_CCH_21(this.modelAccessor);
      this.ruleS89_G00_93_008_CCH_11 = new RuleS89_G00_93_008_CCH_11(this.modelAccessor);
      this.ruleS89_G00_93_009_CCH_11 = new RuleS89_G00_93_009_CCH_11(this.modelAccessor);
   }


   @Override
   public void runRules(final IMessageBlock block, final DeclarationDescription declaration,
         final RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger,
         final boolean validateSyntactic, final boolean validateSemantic, final boolean unloadingActivated)
         throws TreeProcessingException {
      // Every execute method and the erasure step look the block list up by the literal key
      // "S89_G00_93", so the key used here must match theirs exactly or get returns null.
      final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();

      // A one-element list, so each rule loop below runs exactly once, for this block.
      Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
      msgBlockList.put("S89_G00_93", ctxt);
      if (validateSyntactic) {
         // run syntactic rules
         final Set<? extends IRule> ruleSet =
               this.syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
         for (final Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
            final IRule rule = iterator.next();
            this.checkRule(rule, block, theReportLogger);
         }
      }

      // The syntactic and semantic flags are independent; either, both or neither may run.
      if (validateSemantic) {
         if (declType != null) {
            // DSN_Mensuelle runs all ten rules and DSN_NEANT only 002/CCH-20 and 002/CCH-21; the
            // other six listed types call methods with no statements, so they run no semantic
            // rule.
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
               default:
                  // Reached only for an enum constant not listed above; a null type never gets
                  // here because it is handled by the else branch.
                  throw new IllegalArgumentException();
            }
         } else {
            // A null declaration type runs the same ten rules, in the same order, as
            // DSN_Mensuelle.
            this.executeAllRules(theReportLogger, msgBlockList);
         }

         // Erasure sits inside the semantic branch, so it needs validateSemantic as well as
         // unloadingActivated, and it runs after every rule so that the rules still see the
         // original field values.
         if (unloadingActivated)   {
            // Suppression des champs 002 a 010 du bloc S89
            removeField(msgBlockList.get("S89_G00_93"), 2);
            // Nine calls in ascending order erase fields 2 to 10; each call walks the same
            // one-element list again.
            removeField(msgBlockList.get("S89_G00_93"), 3);
            removeField(msgBlockList.get("S89_G00_93"), 4);
            removeField(msgBlockList.get("S89_G00_93"), 5);
            removeField(msgBlockList.get("S89_G00_93"), 6);
            removeField(msgBlockList.get("S89_G00_93"), 7);
            removeField(msgBlockList.get("S89_G00_93"), 8);
            removeField(msgBlockList.get("S89_G00_93"),9);
            removeField(msgBlockList.get("S89_G00_93"),10);
         }
      }
   }

   /**
    * Runs the rules in a fixed order, field 002 checks first, then 008 and 009; a
    * TreeProcessingException from any of them stops the remaining ones.
    */
   private void executeRulesForDeclDSN_Mensuelle(final IReportLogger theReportLogger,
         final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
      for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S89_G00_93").iterator(); iterator.hasNext();) {
         final IMessageBlock blockRuleCtxt = iterator.next();
         this.execRule(this.ruleS89_G00_93_002_CCH_11, "S89.G00.93.002/CCH-11", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_002_CCH_12, "S89.G00.93.002/CCH-12", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_002_CCH_13, "S89.G00.93.002/CCH-13", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_002_CCH_14, "S89.G00.93.002/CCH-14", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_002_CCH_18, "S89.G00.93.002/CCH-18", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_002_CCH_19, "S89.G00.93.002/CCH-19", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_002_CCH_20, "S89.G00.93.002/CCH-20", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_002_CCH_21, "S89.G00.93.002/CCH-21", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_008_CCH_11, "S89.G00.93.008/CCH-11", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_009_CCH_11, "S89.G00.93.009/CCH-11", blockRuleCtxt, theReportLogger);
      }
   }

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
   }

   private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(final IReportLogger theReportLogger,
         final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
   }

   /**
    * Only the two rules 002/CCH-20 and 002/CCH-21 apply to this declaration type.
    */
   private void executeRulesForDeclDSN_NEANT(final IReportLogger theReportLogger,
         final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

      for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S89_G00_93").iterator(); iterator.hasNext();) {
         final IMessageBlock blockRuleCtxt = iterator.next();
         this.execRule(this.ruleS89_G00_93_002_CCH_20, "S89.G00.93.002/CCH-20", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_002_CCH_21, "S89.G00.93.002/CCH-21", blockRuleCtxt, theReportLogger);
      }
   }

   /**
    * Used when no declaration type is given; identical in list and order to the DSN_Mensuelle
    * method.
    */
   private void executeAllRules(final IReportLogger theReportLogger,
         final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
      for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S89_G00_93").iterator(); iterator.hasNext();) {
         final IMessageBlock blockRuleCtxt = iterator.next();
         this.execRule(this.ruleS89_G00_93_002_CCH_11, "S89.G00.93.002/CCH-11", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_002_CCH_12, "S89.G00.93.002/CCH-12", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_002_CCH_13, "S89.G00.93.002/CCH-13", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_002_CCH_14, "S89.G00.93.002/CCH-14", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_002_CCH_18, "S89.G00.93.002/CCH-18", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_002_CCH_19, "S89.G00.93.002/CCH-19", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_002_CCH_20, "S89.G00.93.002/CCH-20", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_002_CCH_21, "S89.G00.93.002/CCH-21", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_008_CCH_11, "S89.G00.93.008/CCH-11", blockRuleCtxt, theReportLogger);
         this.execRule(this.ruleS89_G00_93_009_CCH_11, "S89.G00.93.009/CCH-11", blockRuleCtxt, theReportLogger);
      }
   }

   // ************************************** //
   // ****** methodes privees standards **** //
   // ************************************** //

   private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger)
         throws TreeProcessingException {
      // Stays null when the rule throws, which makes reportResult do nothing, so a failing rule
      // produces no anomaly.
      IRuleResult result = null;
      try {
         result = rule.run(messageBlock);
      } catch (final Exception e) {
         // L'exception est journalisee et le controle continue.
         this.LOGGER
               .error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName())
                     .append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage())
                     .toString());
         // Logs the cause's type and message as well, unless there is none or the exception is its
         // own cause.
         if (e.getCause() != null && e.getCause() != e) {
            this.LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ")
                  .append(e.getCause().getMessage()).toString());
         }

         // The exception is passed as the last argument so that the warning also carries its stack
         // trace.
         this.LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode())
               .append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
      }
      // Called on both paths, after success and after a caught exception.
      this.reportResult(result, reportLogger);
   }


   private void reportResult(final IRuleResult result, final IReportLogger reportLogger)
         throws TreeProcessingException {
      if (result != null) {
         // A true result means the rule passed and nothing is logged; only false is reported.
         final Boolean resultSuccess = (Boolean) result.getResult();
         if (!resultSuccess) {
            try {
               // The report logger may refuse further anomalies; wrapping that in
               // TreeProcessingException makes it leave runRules and stops all remaining rules for
               // the block.
               reportLogger.logResult(result);
            } catch (final TooManyAnomaliesException e) {
               throw new TreeProcessingException(e);
            }
         }
      }
   }

   /**
    * (methode helper) Execute une regle, sauf si elle est desactivee dans les proprietes d'inhibition.
    *
    * @param rule
    *            A rule to execute
    * @param ruleFullId
    *            Rule full id ( report format ) Ex: S89.G00.93.002/CCH-11
    * @param blockRuleCtxt
    *            Block context
    * @param theReportLogger
    *            Active report logger
    * @throws TreeProcessingException
    */
   private void execRule(final IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt,
         final IReportLogger theReportLogger) throws TreeProcessingException {
      // The property value and the INACTIVE literal are both lower-cased before comparing, so any
      // letter case matches; a missing key or any other value lets the rule run.
      if (this.ruleInhibitionProperties != null && this.ruleInhibitionProperties.get(ruleFullId) != null
            && RuleCriticity.INACTIVE.getLiteral().toLowerCase()
                  .equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
         return;
      }
      this.checkRule(rule, blockRuleCtxt, theReportLogger);// si pas specifiquement inhibée
   }

   /**
    * Suppression des champs
    *
    * @param blockIt
    * @param fieldToClean
    */
   private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
      // Erases the field on every block in the iterable; here that is the single block given to
      // runRules.
      for (final Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
         final IMessageBlock blockParent = iterator.next();
         // The field is given by its number within the block, 2 to 10 in runRules.
         blockParent.eraseField(fieldToClean);
      }
   }

}
