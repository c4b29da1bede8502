/*
 * Validates one S21.G00.79 message block and can then erase one of its fields. runRules wraps the
 * block in a one-entry map keyed "S21_G00_79" and, if asked, runs the syntactic rules from the
 * registry. It then runs the semantic rule chosen by the declaration type, and last erases field 1
 * when unloading is on. Syntactic rules go straight to checkRule, while semantic rules pass
 * through execRule, which first checks the inhibition properties. Both paths end in reportResult,
 * which logs only failed results.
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

/** Réalise l'appel des règles + déchargement (nettoyage) des variables référentiels sur le bloc S21.G00.79.
 */
public class ExecutorAndCleanerS21_G00_79 implements IExecutorAndCleaner, StructureConstants
{
	/** Logger. */
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_79.class);

	/** Accesseur du modèle */
	private final StandardAccessor modelAccessor;

	/** Registre des règles syntaxiques */
	private final IRuleRegistry syntacticRuleRegistry;

	/** Map ruleId => criticité */
	private final Properties ruleInhibitionProperties;

	
		/**
		 * Built once in the constructor from the model accessor and reused for every block and
		 * every call to runRules.
		 */
		final RuleS21_G00_79_001_SIG_19 ruleS21_G00_79_001_SIG_19;
	
	
	/**
	 * Constructeur
	 * @param modelAccessor Accesseur du modèle
	 * @param syntacticRuleRegistry Registre des règles syntaxiques
	 * @param ruleInhibitionProperties Map ruleId => criticité
     */
	public ExecutorAndCleanerS21_G00_79(StandardAccessor modelAccessor,
								        IRuleRegistry syntacticRuleRegistry,
								        Properties ruleInhibitionProperties)
	{
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		
		// Created here and not per call, so each semantic run for this block type uses the same
		// rule object.
		ruleS21_G00_79_001_SIG_19     = new RuleS21_G00_79_001_SIG_19(modelAccessor);
	}

	/* (non-Javadoc)
	 * @see n4ds.dsn.p03v01.all.rules.IExecutorAndCleaner#runRules(fr.brisalor.saturne.validator.message.api.IMessageBlock, fr.brisalor.saturne.api.model.access.DeclarationDescription, n4ds.dsn.p03v01.all.rules.RuleRegistryHelper.NormDeclarationType, fr.brisalor.saturne.validator.report.IReportLogger, boolean, boolean, boolean)
	 */
	@Override
	public void runRules(IMessageBlock						   block,
				         final DeclarationDescription          declaration,
					     final RuleRegistryHelper.NormDeclarationType declType, 
					     final IReportLogger                   theReportLogger,
					     final boolean                         validateSyntactic,
					     final boolean                         validateSemantic,
				         final boolean                         unloadingActivated) throws TreeProcessingException
	{
		// Maps each block key to the blocks the semantic rules iterate over; the key put here must
		// match the one each executeRulesFor method reads, or get returns null and iterating it
		// fails.
		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();

		// Wraps the single incoming block in a one-element list, so each semantic loop below runs
		// its rule exactly once per call.
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S21_G00_79", ctxt);
		
		if (validateSyntactic)
		{
			// Asks the registry for the rules matching this block's standard description and the
			// declaration; the cast requires that description to be a BlockDescription.
			Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
			
			Iterator<? extends IRule> iterator = ruleSet.iterator();

			while (iterator.hasNext())
			{
				IRule rule = iterator.next();
				// Uses checkRule directly rather than execRule, so the inhibition properties never
				// disable a syntactic rule.
				checkRule(rule, block, theReportLogger);
			}
		}

		if (validateSemantic)
		{
			if (declType != null)
			{
            	// Picks the semantic rule set by declaration type; of the listed types, only
            	// DSN_Mensuelle and DSN_SUBSTITUTION reach a method that runs the SIG-19 rule.
            	switch (declType)
            	{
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
                		 // Any enum constant not listed above stops semantic validation with an
                		 // exception instead of silently running no rules.
                		 throw new IllegalArgumentException();
            	}
			}
			else
			{
				 // A null declaration type runs every rule of the block, here the same SIG-19 rule
				 // that the monthly and substitution paths run.
				 executeAllRules(theReportLogger, msgBlockList);
			}
			
			if (unloadingActivated)
			{
				// Field erasing is nested under validateSemantic, so with semantic validation off
				// nothing is erased even if unloadingActivated is true; it runs only after the
				// semantic rules have read the block.
				removeField(msgBlockList.get("S21_G00_79"), 1);
			}
		}
	}

	private void executeRulesForDeclDSN_Mensuelle(final IReportLogger theReportLogger,
												  final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		// Each block in the list gets the SIG-19 rule under the id "S21.G00.79.001/SIG-19", the
		// key execRule looks up in the inhibition properties.
		final Iterator<IMessageBlock> iterator0 = msgBlockList.get("S21_G00_79").iterator();
        while (iterator0.hasNext()) {
			IMessageBlock blockRuleCtxt = iterator0.next();
			execRule(ruleS21_G00_79_001_SIG_19, "S21.G00.79.001/SIG-19", blockRuleCtxt, theReportLogger);
        }
      		
	}

	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(final IReportLogger theReportLogger,
			                                                   final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		
	}

	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(final IReportLogger theReportLogger,
			                                                 final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		
	}

	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(final IReportLogger theReportLogger,
			                                                      final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{	
		
	}

	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger theReportLogger,
			                                            final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		
	}

	private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger theReportLogger,
			                                         final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		// Same loop and rule id as the monthly path, so substitution declarations are checked
		// identically.
		final Iterator<IMessageBlock> iterator0 = msgBlockList.get("S21_G00_79").iterator();
        while (iterator0.hasNext()) {
			IMessageBlock blockRuleCtxt = iterator0.next();
			execRule(ruleS21_G00_79_001_SIG_19, "S21.G00.79.001/SIG-19", blockRuleCtxt, theReportLogger);
        }
      		
	}

	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(final IReportLogger theReportLogger,
			                                                                  final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		
	}

	private void executeRulesForDeclDSN_NEANT(final IReportLogger theReportLogger,
			                                  final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		
	}

	/**
	 * Exécute toutes les règles du bloc, sans distinction de type de déclaration.
	 */
	private void executeAllRules(final IReportLogger theReportLogger,
			                     final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		// Runs the same single rule as the typed paths, but it is reached only when no declaration
		// type is given.
		final Iterator<IMessageBlock> iterator0 = msgBlockList.get("S21_G00_79").iterator();
        while (iterator0.hasNext()) {
			IMessageBlock blockRuleCtxt = iterator0.next();
			execRule(ruleS21_G00_79_001_SIG_19, "S21.G00.79.001/SIG-19", blockRuleCtxt, theReportLogger);
        }
      		
	}

	/**
	 * MAJ état de la règle.
	 *
	 * @param rule la règle syntactique/sémantique à vérifier
	 * @param messageBlock bloc à valider
	 * @param reportLogger rapport d'anomalies
	 */
	private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException
	{
		// Exécuter la règle
		IRuleResult result = null;

		try
		{
			// If run throws, result stays null and reportResult then reports nothing, so a
			// crashing rule shows up only in the application log, never in the anomaly report.
			result = rule.run(messageBlock);
		}
		// cas exception inattendue
		catch (Exception e)
		{
			LOGGER.error(new StringBuilder().append("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());

			// Logs the cause separately when there is one, skipping a cause that is the exception
			// itself to avoid repeating the same line.
			if (e.getCause() != null && e.getCause() != e)
			{
				LOGGER.error(new StringBuilder().append(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
			}

			// Ajout d'un message de log de niveau warn qui contient l'anomalie EXC-3
			LOGGER.warn(new StringBuilder().append("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
		}

		// Reporter le résultat
		reportResult(result, reportLogger);
	}

	/**
	 * Logger le résultat de l'exécution de la règle si le résultat n'est pas OK.
	 *
	 * @param result résultat de l'application de la règle
	 * @param reportLogger rapport d'anomalies
	 * @throws TreeProcessingException si le seuil de tolérance des Anomalies est atteint
	 */
	private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException
	{
		// A null result, such as after a rule threw in checkRule, is ignored.
		if (result != null)
		{
			// The rule result must hold a Boolean, where false means the block broke the rule;
			// only false results reach the report logger.
			Boolean resultSuccess = (Boolean) result.getResult();

			if (!resultSuccess)
			{
				// Logger le résultat
				try
				{
					// Each failed result counts toward the report's anomaly limit, and logResult
					// signals when that limit is reached.
					reportLogger.logResult(result);
				}
				catch (TooManyAnomaliesException e)
				{
					// Wraps the limit exception in the checked TreeProcessingException, which
					// propagates out of checkRule and runRules to the caller.
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	/**
	 * Appel l'exécution d'une règle sur un bloc si la règle n'est pas inhibée.
	 *
	 * @param rule règle à exécuter
	 * @param ruleFullId = doc/CodeRègle
	 * @param blockRuleCtxt contexte d'exécution de la règle
	 * @param theReportLogger rapport
	 * @throws TreeProcessingException 
	 */
	private void execRule(final IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException
	{
		// si la règle n'est pas inhibée par les fichiers comportementaux
		if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null || !(RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())))
		{
			// Runs the rule unless the properties exist and map ruleFullId to a value equal,
			// ignoring case, to the literal of RuleCriticity.INACTIVE. For example, with no
			// properties or no entry for "S21.G00.79.001/SIG-19", the rule runs; with that entry
			// set to the INACTIVE literal in any letter case, it is skipped.
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}


	/**
	 * Suppression des champs Metier applicatif
	 *
	 * @param blockIt blocs à nettoyer
	 * @param fieldToClean numéro du champ à effacer
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean)
	{
		final Iterator<IMessageBlock> iterator = blockIt.iterator();
		while (iterator.hasNext())
		{
			final IMessageBlock blockParent = iterator.next();
			// Erases the field with the given number in every block of the iterable; runRules
			// passes 1 for the single S21.G00.79 block.
			blockParent.eraseField(fieldToClean);
		}
	}
}
