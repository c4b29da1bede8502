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
 * Cette classe a pour vocation de lancer les règles relatives au bloc "S21.G00.86".
 * <br><br>Cette classe porte aussi la responsabilité de nettoyer automatiquement certains champs du bloc.
 * <br>Le cas échéant, à la fin de l'exécution des règles du bloc "S21.G00.86", cette classe supprime les champs dont elle a la charge.
 * <br><br>Cette fonctionnalité est activée si le boolean unloadingActivated est à true.
 */
public class ExecutorAndCleanerS21_G00_86 implements IExecutorAndCleaner, StructureConstants {
  
  private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_86.class);
  
  /** Accesseur aux données entreposées. */
  private final StandardAccessor modelAccessor;
  
  /** "RuleRegistry" contenant toutes les règles syntaxiques accessibles. */
  private final IRuleRegistry syntacticRuleRegistry;
  
  /** Préférences de criticité des règles. */
  private final Properties ruleInhibitionProperties;
  
  /** Règle de vérification "S21.G00.86.003/CCH-11". */
  final RuleS21_G00_86_003_CCH_11 ruleS21_G00_86_003_CCH_11;
  
  /** Règle de vérification "S21.G00.86.003/CCH-12". */
  final RuleS21_G00_86_003_CCH_12 ruleS21_G00_86_003_CCH_12;
  
  /** Règle de vérification "S21.G00.86.005/CSL-11". */
  final RuleS21_G00_86_005_CSL_11 ruleS21_G00_86_005_CSL_11;
  
  /**
   * Constructeur "By default".
   * <br>La "RuleRegistry" devra être fourni ainsi qu'un accesseur aux données entreposées.
   * <br><br>Les règles du bloc "S21.G00.86" sont instanciées par le constructeur.
   * 
   * @param theModelAccessor L'accesseur aux données entreposées à utiliser
   * @param theSyntacticRuleRegistry Le "RuleRegistry" contenant toutes les règles syntaxiques accessibles.
   * @param theRuleInhibitionProperties  Préférences de criticité des règles.
   */
  public ExecutorAndCleanerS21_G00_86(final StandardAccessor theModelAccessor, final IRuleRegistry theSyntacticRuleRegistry, final Properties theRuleInhibitionProperties) {
    modelAccessor                   = theModelAccessor;
    syntacticRuleRegistry           = theSyntacticRuleRegistry;
    ruleInhibitionProperties        = theRuleInhibitionProperties;
    
    
    /** Instanciation de la règle de vérification "S21.G00.86.003/CCH-11". */
    ruleS21_G00_86_003_CCH_11 = new RuleS21_G00_86_003_CCH_11(theModelAccessor);
    
    /** Instanciation de la règle de vérification "S21.G00.86.003/CCH-12". */
    ruleS21_G00_86_003_CCH_12 = new RuleS21_G00_86_003_CCH_12(theModelAccessor);
    
    /** Instanciation de la règle de vérification "S21.G00.86.005/CSL-11". */
    ruleS21_G00_86_005_CSL_11 = new RuleS21_G00_86_005_CSL_11(theModelAccessor);
    
  }
  
  /**
   * Lance la vérification syntaxique si le flag de validation syntaxique "validateSyntactic" est à "true".
   * <br><br>Lance la vérification sémantique si le flag de validation sémantique "validateSemantic" est à "true".
   * <br><br>Nettoie ensuite certains champs du bloc si "unloadingActivated" est à "true".
   * <br>La vérification syntaxique est effectuée avant la vérification sémantique.
   * 
   * @param block "IMessageBlock" du bloc S21.G00.86.
   * @param declaration La déclaration associé au bloc
   * @param declType Le type de déclaration associé au bloc.
   * @param theReportLogger En charge de l'écriture des erreurs.
   * @param validateSyntactic true si on valide syntaxiquement le fichier, false si non.
   * @param validateSemantic true si on valide sémantiquement le fichier ( le déchargement n'est fait qu'après la validation sémantique ), false si non.
   * @param unloadingActivated true si l'on veut effacer automatiquement certains champs, false si non.
   * @throws TreeProcessingException Levée si {@link #reportResult(IRuleResult, IReportLogger) reportResult} lève une {@link TooManyAnomaliesException}
   */
  @Override
  public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType,  final IReportLogger theReportLogger, final boolean validateSyntactic,
      final boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {
    
  

    // The single block is wrapped in a one-element list stored under the key "S21_G00_86", so
    // every executor method and the cleanup iterate the same structure. The key must match the
    // lookups in those methods, or get returns null.
    Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
    Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
    msgBlockList.put("S21_G00_86", ctxt );
    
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
    
    if(validateSemantic) {
      // A null declaration type runs the full rule set, which is the same three rules used for the
      // monthly declaration. Any enum value not listed below throws IllegalArgumentException, so
      // each new declaration type needs its own case here.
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
          default:
            throw new IllegalArgumentException();
        }
      }
      else {
        executeAllRules( theReportLogger, msgBlockList);
      }
      
      // Cleanup is inside the semantic branch, so fields 1 and 2 are erased only after the
      // semantic rules have read them. When validateSemantic is false, nothing is erased even if
      // unloadingActivated is true.
      if (unloadingActivated) {
        removeField(msgBlockList.get("S21_G00_86"), 1);
        removeField(msgBlockList.get("S21_G00_86"), 2);
      }
    }
  }  
  
  /**
   * Méthode permettant de lancer les règles du bloc S21.G00.86 pour le type de déclaration DSN_Mensuelle.
   * @param theReportLogger
   * @param msgBlockList
   * @throws TreeProcessingException
   */
  private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    
    Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_86").iterator();
    
    // The three rules run in a fixed order, (1) then (2) then (3), so their anomalies are reported
    // in that order. A TreeProcessingException from any of them skips the rest and the cleanup.
    while (iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();
      
      /** Exécution de la règle "S21_G00_86_003_CCH_11" (1) */
      execRule(ruleS21_G00_86_003_CCH_11, "S21.G00.86.003/CCH-11", blockRuleCtxt, theReportLogger);
      
      /** Exécution de la règle "S21_G00_86_003_CCH_12" (2) */
      execRule(ruleS21_G00_86_003_CCH_12, "S21.G00.86.003/CCH-12", blockRuleCtxt, theReportLogger);
      
      /** Exécution de la règle "S21_G00_86_005_CSL_11" (3) */
      execRule(ruleS21_G00_86_005_CSL_11, "S21.G00.86.005/CSL-11", blockRuleCtxt, theReportLogger);
      
      
    }
  }
  
  /**
   * Méthode permettant de lancer les règles du bloc S21.G00.86 pour le type de déclaration DSN_SIGNAL_REPRISE_TRAVAIL (aucune règle).
   * @param theReportLogger
   * @param msgBlockList
   * @throws TreeProcessingException
   */
  private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    
  }
  
  /**
   * Méthode permettant de lancer les règles du bloc S21.G00.86 pour le type de déclaration DSN_SIGNAL_ARRET_TRAVAIL (aucune règle).
   * @param theReportLogger
   * @param msgBlockList
   * @throws TreeProcessingException
   */
  private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    
  }
  
  /**
   * Méthode permettant de lancer les règles du bloc S21.G00.86 pour le type de déclaration DSN_SIGNAL_FIN_CONTRAT_UNIQUE.
   * @param theReportLogger
   * @param msgBlockList
   * @throws TreeProcessingException
   */
  private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    
    Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_86").iterator();
    
    // Same three rules, in the same order, as the monthly declaration.
    while (iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();
      
      /** Exécution de la règle "S21_G00_86_003_CCH_11" (1) */
      execRule(ruleS21_G00_86_003_CCH_11, "S21.G00.86.003/CCH-11", blockRuleCtxt, theReportLogger);
      
      /** Exécution de la règle "S21_G00_86_003_CCH_12" (2) */
      execRule(ruleS21_G00_86_003_CCH_12, "S21.G00.86.003/CCH-12", blockRuleCtxt, theReportLogger);
      
      /** Exécution de la règle "S21_G00_86_005_CSL_11" (3) */
      execRule(ruleS21_G00_86_005_CSL_11, "S21.G00.86.005/CSL-11", blockRuleCtxt, theReportLogger);
      
      
    }
  }
  
  /**
   * Méthode permettant de lancer les règles du bloc S21.G00.86 pour le type de déclaration DSN_SIGNAL_AMORCAGE.
   * @param theReportLogger
   * @param msgBlockList
   * @throws TreeProcessingException
   */
  private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    
    Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_86").iterator();
    
    // Same three rules, in the same order, as the monthly declaration.
    while (iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();
      
      /** Exécution de la règle "S21_G00_86_003_CCH_11" (1) */
      execRule(ruleS21_G00_86_003_CCH_11, "S21.G00.86.003/CCH-11", blockRuleCtxt, theReportLogger);
      
      /** Exécution de la règle "S21_G00_86_003_CCH_12" (2) */
      execRule(ruleS21_G00_86_003_CCH_12, "S21.G00.86.003/CCH-12", blockRuleCtxt, theReportLogger);
      
      /** Exécution de la règle "S21_G00_86_005_CSL_11" (3) */
      execRule(ruleS21_G00_86_005_CSL_11, "S21.G00.86.005/CSL-11", blockRuleCtxt, theReportLogger);
      
      
    }
  }
  
  /**
   * Méthode permettant de lancer les règles du bloc S21.G00.86 pour le type de déclaration DSN_SUBSTITUTION (aucune règle).
   * @param theReportLogger
   * @param msgBlockList
   * @throws TreeProcessingException
   */
  private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    
  }
  
  /**
   * Méthode permettant de lancer les règles du bloc S21.G00.86 pour le type de déclaration DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE (aucune règle).
   * @param theReportLogger
   * @param msgBlockList
   * @throws TreeProcessingException
   */
  private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    
  }
  
  /**
   * Méthode permettant de lancer les règles du bloc S21.G00.86 pour le type de déclaration DSN_NEANT (aucune règle).
   * @param theReportLogger
   * @param msgBlockList
   * @throws TreeProcessingException
   */
  private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    
  }
  
  /**
   * Méthode permettant de lancer les règles du bloc S21.G00.86 pour tous les types de déclaration.
   * @param theReportLogger
   * @param msgBlockList
   * @throws TreeProcessingException
   */
  private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
     
    Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_86").iterator();
    
    // Used when no declaration type is given. The rule set and order match the monthly
    // declaration.
    while (iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();
      
      /** Exécution de la règle "S21_G00_86_003_CCH_11" (1) */
      execRule(ruleS21_G00_86_003_CCH_11, "S21.G00.86.003/CCH-11", blockRuleCtxt, theReportLogger);
      
      /** Exécution de la règle "S21_G00_86_003_CCH_12" (2) */
      execRule(ruleS21_G00_86_003_CCH_12, "S21.G00.86.003/CCH-12", blockRuleCtxt, theReportLogger);
      
      /** Exécution de la règle "S21_G00_86_005_CSL_11" (3) */
      execRule(ruleS21_G00_86_005_CSL_11, "S21.G00.86.005/CSL-11", blockRuleCtxt, theReportLogger);
      
      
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
      // Any exception from a rule is logged and swallowed, so the remaining rules of the block
      // still run. Only a TooManyAnomaliesException raised later, while reporting, aborts
      // processing.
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
          // runRules and stops the remaining rules and the field cleanup.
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
    // A rule is skipped only when its full id, for example "S21.G00.86.003/CCH-11", has a value
    // equal to the INACTIVE literal, compared ignoring case. No properties, no entry, or any other
    // value means the rule runs.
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
      // Fields are erased by index on every block of the list. Here the list holds only the block
      // passed to runRules.
      blockParent.eraseField(fieldToClean);
    }
  }
  
}
