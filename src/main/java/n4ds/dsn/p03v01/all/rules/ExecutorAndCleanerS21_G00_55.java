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
 * Classe permettant de sélectionner les règles adaptées et de les exécuter
 */
public class ExecutorAndCleanerS21_G00_55 implements IExecutorAndCleaner, StructureConstants {

	/** LOGGER */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_55.class); 

	private final StandardAccessor modelAccessor;

	private final IRuleRegistry syntacticRuleRegistry;

	private final Properties ruleInhibitionProperties;


	/**
	 * Constructeur
	 * @param modelAccessor accesseur pour le modele dsn
	 * @param syntacticRuleRegistry Registre des règles syntaxiques
	 * @param ruleInhibitionProperties point sur la file de désactivation des règles
	 */ 
	public ExecutorAndCleanerS21_G00_55(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry, Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

	}

	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic, boolean validateSemantic , boolean unloadingActivated) throws TreeProcessingException {
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());

		msgBlockList.put("S21_G00_55", ctxt);

		if(validateSyntactic) {
			// Execution des validateurs syntaxiques
			Set<? extends IRule> ruleSet = syntacticRuleRegistry
					.getRulesForContext((BlockDescription) block.getStandardBlockDescription(),declaration);
			Iterator<? extends IRule> iterator = ruleSet.iterator();
			// Rules run in the iteration order of the registry's set. An anomaly-limit failure
			// stops this loop early.
			while(iterator.hasNext()) {
				IRule rule = iterator.next();
				checkRule(rule, block, theReportLogger);
			}
		}

		// Nettoyage de la trame après validation syntaxique
		if(unloadingActivated) {
			// Field 1 is erased whether or not the syntactic rules ran. This class never erases
			// field 2.
			block.eraseField(1);
		}


		// This block has no semantic rule. The switch only rejects declaration types it does not
		// list, and a null declType passes silently.
		if(validateSemantic) {
			// Aucune règle sémantique pour ce bloc : seul le type de déclaration est contrôlé
			if(declType != null) {
				switch (declType) {
				case DSN_Mensuelle : 
					break;
				case DSN_SIGNAL_REPRISE_TRAVAIL : 
					break;
				case DSN_SIGNAL_ARRET_TRAVAIL : 
					break;
				case DSN_SIGNAL_FIN_CONTRAT_UNIQUE : 
					break;
				case DSN_SIGNAL_AMORCAGE : 
					break;
				case DSN_SUBSTITUTION : 
					break;
				case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE : 
					break;
				case DSN_NEANT : 
					break;
				default:
					throw new IllegalArgumentException();
				}
			}
			
			
			
		}
	}



	
	/* Autres méthodes internes */

	/**
	 * Encapsule l'appel du run d'une règle
	 * @param rule Regle à executer
	 * @param messageBlock Bloc d'entrée
	 * @param reportLogger Object de log de rapport
	 * @throws TreeProcessingException
	 */
	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
		// This remains null when the rule throws. A crashing rule is then only logged, and the
		// next syntactic rule still runs.
		IRuleResult result = null;
		try {
			result = rule.run(messageBlock);
		} catch (Exception e) {
			LOGGER.error("Problem with the executed rule "+rule.getClass().getSimpleName()+" - " +  e.getClass().getName()+", message = " + e.getMessage());
			// At most one nested cause is logged. The self-reference test avoids logging the same
			// exception twice.
			if( e.getCause() != null && e.getCause() != e) { // on remonte une jusque 1 cause supplementaire sans allez trop loin pour plantage non prévu
				LOGGER.error(e.getCause().getClass().getName()+ ", message = " + e.getCause().getMessage() );
			}
			LOGGER.warn("EXC-3 : The rule "+"''"+rule.getCode()+"''" + " cause an unexpected exception : " + e.getMessage(), e);
		}
		reportResult(result, reportLogger);
	}

	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
		if( result != null ) {
			Object resultObject = result.getResult();
			// The result must be a Boolean, or this cast fails. Only false results are logged.
			boolean resultSuccess = ((Boolean) resultObject).booleanValue();
			if(!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// Too many anomalies abort runRules through TreeProcessingException, which
					// skips the remaining syntactic rules.
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger ) throws TreeProcessingException {
		// The rule runs unless the inhibition properties map ruleFullId to the INACTIVE literal,
		// compared ignoring case. Null properties or a missing key always let it run.
		if (this.ruleInhibitionProperties == null || this.ruleInhibitionProperties.get(ruleFullId) == null || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Traite le nettoyage des imbrications de blocs
	 * Le nettoyage consiste à enlever le champ identifié par le numéro saisi, dans les blocs fournis
	 *
	 * @param blockIt (liste des blocs à traiter)
	 * @param fieldToClean (numéro du champ à enlever)
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		for(IMessageBlock blockParent : blockIt) {
			blockParent.eraseField(fieldToClean);
		}
	}

}
