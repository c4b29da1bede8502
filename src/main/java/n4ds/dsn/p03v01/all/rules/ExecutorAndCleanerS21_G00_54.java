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
public class ExecutorAndCleanerS21_G00_54 implements IExecutorAndCleaner, StructureConstants {

	/** LOGGER */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_54.class); 

	private final StandardAccessor modelAccessor;

	private final IRuleRegistry syntacticRuleRegistry;

	private final Properties ruleInhibitionProperties;

	/* Les règles de gestion à exécuter  */

	final RuleS21_G00_54_004_CCH_11 ruleS21_G00_54_004_CCH_11;

	final RuleS21_G00_54_005_CSL_14 ruleS21_G00_54_005_CSL_14;


	/**
	 * Constructeur
	 * @param modelAccessor accesseur pour le modele dsn
	 * @param syntacticRuleRegistry Registre des règles syntaxiques
	 * @param ruleInhibitionProperties point sur la file de désactivation des règles
	 */ 
	public ExecutorAndCleanerS21_G00_54(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry, Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		/* Règles de gestion */

		this.ruleS21_G00_54_004_CCH_11 = new RuleS21_G00_54_004_CCH_11(modelAccessor);
		// Rule instances are built once and reused for every block passed to runRules.
		this.ruleS21_G00_54_005_CSL_14 = new RuleS21_G00_54_005_CSL_14(modelAccessor);

	}

	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic, boolean validateSemantic , boolean unloadingActivated) throws TreeProcessingException {
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();
		// This is a single-element list under the key "S21_G00_54". Every execute method reads
		// that exact key; with any other key, get would return null and their loops would fail.
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());

		msgBlockList.put("S21_G00_54", ctxt);

		if(validateSyntactic) {
			// Execution des validateurs syntaxiques
			Set<? extends IRule> ruleSet = syntacticRuleRegistry
					.getRulesForContext((BlockDescription) block.getStandardBlockDescription(),declaration);
			Iterator<? extends IRule> iterator = ruleSet.iterator();
			while(iterator.hasNext()) {
				IRule rule = iterator.next();
				checkRule(rule, block, theReportLogger);
			}
		}

		// Nettoyage de la trame après validation syntaxique
		if(unloadingActivated) {
			// The semantic rules below run after this erase, so they see the block without field
			// 1.
			block.eraseField(1);
		}


		// Field 2 is erased only inside this branch. With semantic validation off it stays, even
		// when unloading is on.
		if(validateSemantic) {
			// Exécution des règles sémantiques selon la déclaration détectée
			if(declType != null) {
				// A null declType runs every semantic rule. A constant without a case here throws
				// IllegalArgumentException.
				switch (declType) {
				case DSN_Mensuelle : 
					executeRulesForDeclDSN_Mensuelle( theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_REPRISE_TRAVAIL : 
					executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL( theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_ARRET_TRAVAIL : 
					executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL( theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_FIN_CONTRAT_UNIQUE : 
					executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE( theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_AMORCAGE : 
					executeRulesForDeclDSN_SIGNAL_AMORCAGE( theReportLogger, msgBlockList);
					break;
				case DSN_SUBSTITUTION : 
					executeRulesForDeclDSN_SUBSTITUTION( theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE : 
					executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE( theReportLogger, msgBlockList);
					break;
				case DSN_NEANT : 
					executeRulesForDeclDSN_NEANT( theReportLogger, msgBlockList);
					break;
				default:
					throw new IllegalArgumentException();
				}
			}else {
				/* Exécution de toutes les règles sémantiques*/
				executeAllRules(theReportLogger, msgBlockList);
			}


			// Nettoyage du champs désigné pour supprimer les imbrications
			if(unloadingActivated) {
				// Pour les blocs correspondant au bloc courant, suppression du champ (2)
				removeField(msgBlockList.get("S21_G00_54"), 2);
			}
		}
	}



	/* Méthodes privées d'exécution des règles, déclenchées dans la méthode runRules() */

	private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// CCH-11 runs before CSL-14 on each block. A TreeProcessingException from the first
		// prevents the second.
		for(IMessageBlock blockRuleCtxt : msgBlockList .get("S21_G00_54")) {
			// Exécution de la règle ruleS21_G00_54_004_CCH_11
			execRule(ruleS21_G00_54_004_CCH_11, "S21.G00.54.004/CCH-11", blockRuleCtxt, theReportLogger);
			// Exécution de la règle ruleS21_G00_54_005_CSL_14
			execRule(ruleS21_G00_54_005_CSL_14, "S21.G00.54.005/CSL-14", blockRuleCtxt, theReportLogger);
		}
	}
	/**
	 * This declaration type runs no semantic rule for this block.
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	}
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	}
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for(IMessageBlock blockRuleCtxt : msgBlockList .get("S21_G00_54")) {
			// Exécution de la règle ruleS21_G00_54_004_CCH_11
			execRule(ruleS21_G00_54_004_CCH_11, "S21.G00.54.004/CCH-11", blockRuleCtxt, theReportLogger);
			// Exécution de la règle ruleS21_G00_54_005_CSL_14
			execRule(ruleS21_G00_54_005_CSL_14, "S21.G00.54.005/CSL-14", blockRuleCtxt, theReportLogger);
		}
	}
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	}
	private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	}
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	}
	/**
	 * Neant declarations run only CSL-14, never CCH-11.
	 */
	private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Exécution de la règle ruleS21_G00_54_005_CSL_14
		for(IMessageBlock blockRuleCtxt : msgBlockList .get("S21_G00_54")) {
			execRule(ruleS21_G00_54_005_CSL_14, "S21.G00.54.005/CSL-14", blockRuleCtxt, theReportLogger);
		}
	}
	private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for(IMessageBlock blockRuleCtxt : msgBlockList .get("S21_G00_54")) {
			// Exécution de la règle ruleS21_G00_54_004_CCH_11
			execRule(ruleS21_G00_54_004_CCH_11, "S21.G00.54.004/CCH-11", blockRuleCtxt, theReportLogger);
			// Exécution de la règle ruleS21_G00_54_005_CSL_14
			execRule(ruleS21_G00_54_005_CSL_14, "S21.G00.54.005/CSL-14", blockRuleCtxt, theReportLogger);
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
		// This stays null when the rule throws. A crashing rule is then logged but reports no
		// anomaly, and the remaining rules still run.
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
			// The rule result must be a Boolean, or this cast fails. Only false results reach the
			// report logger.
			boolean resultSuccess = ((Boolean) resultObject).booleanValue();
			if(!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// Going over the anomaly limit becomes a TreeProcessingException that leaves
					// runRules, so any rules still pending for this block are not run.
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger ) throws TreeProcessingException {
		// A rule is skipped only when the inhibition properties exist, hold an entry for
		// ruleFullId, and that entry equals the INACTIVE literal ignoring case. A missing file, a
		// missing key or any other value lets the rule run. Keys use the dotted id, e.g.
		// "S21.G00.54.005/CSL-14".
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
