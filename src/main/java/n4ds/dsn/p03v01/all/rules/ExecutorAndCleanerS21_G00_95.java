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
 * Cette classe a pour vocation de lancer les règles relatives au bloc "S21.G00.95".
 * <br><br>Cette classe porte aussi la responsabilité de nettoyer automatiquement certains champs du bloc.
 * <br>Le cas échéant, après la vérification syntaxique du bloc "S21.G00.95", cette classe supprime les champs dont elle a la charge.
 * <br><br>Cette fonctionnalité est activée si le boolean unloadingActivated est à true.
 */
public class ExecutorAndCleanerS21_G00_95 implements IExecutorAndCleaner, StructureConstants {
  
  private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_95.class);
  
  /** Accesseur aux données entreposées. */
  private final StandardAccessor modelAccessor;
  
  /** "RuleRegistry" contenant toutes les règles syntaxiques accessibles. */
  private final IRuleRegistry syntacticRuleRegistry;
  
  /** Préférences de criticité des règles. */
  private final Properties ruleInhibitionProperties;
  
  
  /**
   * Constructeur "By default".
   * <br>La "RuleRegistry" devra être fourni ainsi qu'un accesseur aux données entreposées.
   * 
   * @param theModelAccessor L'accesseur aux données entreposées à utiliser
   * @param theSyntacticRuleRegistry Le "RuleRegistry" contenant toutes les règles syntaxiques accessibles.
   * @param theRuleInhibitionProperties  Préférences de criticité des règles.
   */
  public ExecutorAndCleanerS21_G00_95(final StandardAccessor theModelAccessor, final IRuleRegistry theSyntacticRuleRegistry, final Properties theRuleInhibitionProperties) {
    modelAccessor                   = theModelAccessor;
    syntacticRuleRegistry           = theSyntacticRuleRegistry;
    ruleInhibitionProperties        = theRuleInhibitionProperties;
  }
  
  /**
   * Lance la vérification syntaxique si le flag de validation syntaxique "validateSyntactic" est à "true".
   * <br><br>Nettoie ensuite certains champs du bloc si "unloadingActivated" est à "true".
   * <br><br>Contrôle enfin le type de déclaration si le flag de validation sémantique "validateSemantic" est à "true" (aucune règle sémantique pour ce bloc).
   * 
   * @param block "IMessageBlock" du bloc S21.G00.95.
   * @param declaration La déclaration associé au bloc
   * @param declType Le type de déclaration associé au bloc.
   * @param theReportLogger En charge de l'écriture des erreurs.
   * @param validateSyntactic true si on valide syntaxiquement le fichier, false si non.
   * @param validateSemantic true si on valide sémantiquement le fichier, false si non.
   * @param unloadingActivated true si l'on veut effacer automatiquement certains champs, false si non.
   * @throws TreeProcessingException Levée si {@link #reportResult(IRuleResult, IReportLogger) reportResult} lève une {@link TooManyAnomaliesException}
   */
  @Override
  public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType,  final IReportLogger theReportLogger, final boolean validateSyntactic,
      final boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {
    
    Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
    Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
    msgBlockList.put("S21_G00_95", ctxt );
    
    // Syntactic rules go through checkRule directly, not execRule, so the inhibition properties
    // never disable them. Every rule the registry returns for this block description and
    // declaration runs.
    if (validateSyntactic) {
      final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription)block.getStandardBlockDescription(), declaration);
      
      final Iterator<? extends IRule> iterator = ruleSet.iterator();
      
      while (iterator.hasNext()) {
        final IRule rule = iterator.next();
        checkRule(rule, block ,theReportLogger);
      }
    }
    
    // Fields 1 to 4 are erased right after the syntactic checks, whatever the value of
    // validateSemantic. Any semantic rule added to the switch below would see these fields already
    // erased.
    if (unloadingActivated) {
      block.eraseField(1);
      block.eraseField(2);
      block.eraseField(3);
      block.eraseField(4);
    }
    
    // This block has no semantic rules, so the switch only checks the declaration type. An
    // unlisted enum value throws IllegalArgumentException, while a null type passes without any
    // check.
    if(validateSemantic) {
      if (declType != null) {
        switch (declType) {
          case DSN_Mensuelle:
            break;
          case DSN_SIGNAL_REPRISE_TRAVAIL:
            break;
          case DSN_SIGNAL_ARRET_TRAVAIL:
            break;
          case DSN_SIGNAL_FIN_CONTRAT_UNIQUE:
            break;
          case DSN_SIGNAL_AMORCAGE:
            break;
          case DSN_SUBSTITUTION:
            break;
          case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE:
            break;
          case DSN_NEANT:
            break;
          default:
            throw new IllegalArgumentException();
        }
      }
      
    }
  }  
  
  
  /**
   * Surcouche permettant d'appliquer le comportement de la règle et de recueillir un rapport d'anomalies le cas échéant.
   * @param rule  Règle SATURNE à appliquer
   * @param messageBlock contrôle attachant les données du contrôle au parseur et contient toues les infos pour l'algo
   * @param reportLogger reporter d'anomalies pour ce chaînage.
   * @throws TreeProcessingException
   */
  private void checkRule(IRule rule, IMessageBlock messageBlock,IReportLogger reportLogger) throws TreeProcessingException {
    // Stays null when the rule throws, and reportResult treats null as nothing to report.
    IRuleResult result = null;
    try {
      // Any exception from a rule is logged and swallowed, so the other syntactic rules still run.
      result = rule.run(messageBlock);
    } catch (Exception e) { // Trap toutes les exceptions réelles
      LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - " + e.getClass().getName() + ", message = " + e.getMessage());
      // The identity check avoids logging the same exception twice when it names itself as its
      // cause.
      if ( (e.getCause() != null) && (e.getCause() != e) ) {
        LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
        
      }
      LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
      
    }
    reportResult(result, reportLogger);
           
  }
  
  
  /**
   * Relit le résultat de la règle exécutée et appelle le reportLogger pour tracer l'anomalie le cas échéant.
   * 
   * @throws TreeProcessingException Levée si {@link IReportLogger#logResult(IRuleResult) logResult} lève une {@link TooManyAnomaliesException}
   */
  private void reportResult(final IRuleResult result,final IReportLogger reportLogger) throws TreeProcessingException {
    if (result != null) { // null = la regle a levée une exception non métier.
      // The rule result is read as a Boolean, and only false leads to an anomaly being logged.
      final Boolean resultSuccess = (Boolean) result.getResult();
      if (!resultSuccess) {
        try {
          reportLogger.logResult(result);
        } catch (TooManyAnomaliesException e) {
          // Reaching the anomaly limit becomes a TreeProcessingException. It propagates out of
          // runRules before the field cleanup runs.
          throw new TreeProcessingException(e);
        }
      }
    }
   
  }
  
  /**
   * Exécution de la règle si elle n'est pas déclarée inactive dans les préférences de criticité.
   * @param rule
   * @param ruleFullId
   * @param blockRuleCtxt
   * @param theReportLogger
   * @throws TreeProcessingException
   */
  private void execRule(IRule rule,  String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
    // A rule is skipped only when its full id has a value equal to the INACTIVE literal, compared
    // ignoring case. No properties, no entry, or any other value means the rule runs.
    if ((ruleInhibitionProperties == null) || (ruleInhibitionProperties.get(ruleFullId) == null )
         || ( !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))) {        
       checkRule(rule, blockRuleCtxt, theReportLogger);
    }
  }
  
  
  /**
   * Appel de la méthode qui supprime le champs présent dans {@code blockIt}
   * @param blockIt Iterable<IMessageBlock> le block itérable pour cette déclaration.
   * @param fieldToClean Champs à nettoyer.
   */
  
  private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
    
    Iterator<IMessageBlock> iterator = blockIt.iterator();
    while (iterator.hasNext()) {
      IMessageBlock blockParent = iterator.next();
      blockParent.eraseField(fieldToClean);
    }
  }
  
}
