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
 * 
 * Une classe intermédiaire (adaptateur/décorateur) entre le processeur de messages et les règles syntaxiques et sémantiques. <br>
 * <br>
 * <i>Processeur de messages</i> <=> <i>Executor/Cleaner</i> => <i>Règles</i><br>
 * 
 * Cette classe est chargée : <br>
 * <ul>
 * <li>d'exécuter les règles syntaxiques et sémantiques sur les blocs message,</li>
 * <li>d'éliminer les informations inutiles qu'aura générées le processeur de messages, </li>
 * <li>d'informer le gestionnaire d'erreur des erreurs qui sont survenues,</li>
 * <li>et de vérifier qu'on ne dépasse pas le nombre maximal d'erreurs avant de renvoyer le rapport.</li>
 * </ul>
 * 
 */

public class ExecutorAndCleanerS21_G00_52
implements IExecutorAndCleaner, StructureConstants {

	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_52.class);

	private final StandardAccessor modelAccessor;
	private final IRuleRegistry syntacticRuleRegistry;
	private final Properties ruleInhibitionProperties;

	final RuleS21_G00_52_001_CCH_34 ruleS21_G00_52_001_CCH_34;
	final RuleS21_G00_52_003_CCH_12 ruleS21_G00_52_003_CCH_12;
	final RuleS21_G00_52_004_CCH_11 ruleS21_G00_52_004_CCH_11;
	final RuleS21_G00_52_004_CCH_13 ruleS21_G00_52_004_CCH_13;
	final RuleS21_G00_52_004_CCH_14 ruleS21_G00_52_004_CCH_14;
	final RuleS21_G00_52_006_CSL_11 ruleS21_G00_52_006_CSL_11;
	final RuleS21_G00_52_007_CCH_13 ruleS21_G00_52_007_CCH_13;

	/**
	 * Constructeur de la classe.
	 * @param modelAccessor accesseur de modèle de message
	 * @param syntacticRuleRegistry les règles syntaxiques à exécuter
	 * @param ruleInhibitionProperties un objet Properties contenant les clefs et les valeurs
	 * des inhibitions de règles
	 */
	public ExecutorAndCleanerS21_G00_52(StandardAccessor modelAccessor,
			IRuleRegistry syntacticRuleRegistry,
			Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		// Each rule is built once per executor and reused for every block passed to runRules. All
		// of them share the constructor's modelAccessor.
		ruleS21_G00_52_001_CCH_34 = new RuleS21_G00_52_001_CCH_34(modelAccessor);
		ruleS21_G00_52_003_CCH_12 = new RuleS21_G00_52_003_CCH_12(modelAccessor);
		ruleS21_G00_52_004_CCH_11 = new RuleS21_G00_52_004_CCH_11(modelAccessor);
		ruleS21_G00_52_004_CCH_13 = new RuleS21_G00_52_004_CCH_13(modelAccessor);
		ruleS21_G00_52_004_CCH_14 = new RuleS21_G00_52_004_CCH_14(modelAccessor);
		ruleS21_G00_52_006_CSL_11 = new RuleS21_G00_52_006_CSL_11(modelAccessor);
		ruleS21_G00_52_007_CCH_13 = new RuleS21_G00_52_007_CCH_13(modelAccessor);
	}

	/**
	 * Cette méthode contrôle l'exécution des règles syntaxiques et sémantiques.<br>
	 *
	 * Elle efface aussi, si le déchargement est activé, des champs du bloc message une fois les règles exécutées.<br><br>
	 * 
	 * Enfin, la classe administre la gestion des inhibitions de règles.<br><br>
	 * 
	 * @param block le bloc message qui va être analysé
	 * @param declaration l'identifiant de la déclaration en cours
	 * @param declType le type de déclaration nécessaire à l'exécution des règles
	 * @param theReportLogger le gestionnaire d'erreurs de validation
	 * @param validateSyntactic si true alors la validation syntaxique est activée, false sinon
	 * @param validateSemantic si true alors la validation sémantique est activée, false sinon
	 * @param unloadingActivated si true, les astuces de déchargement mémoire sont activées
	 * @throws TreeProcessingException si une exception de tout genre menace l'exécution correcte du controleur d'erreurs
	 */
	@Override
	public void runRules(final IMessageBlock block,
			final DeclarationDescription declaration,
			RuleRegistryHelper.NormDeclarationType declType,
			final IReportLogger theReportLogger,
			final boolean validateSyntactic,
			final boolean validateSemantic,
			final boolean unloadingActivated)
	throws TreeProcessingException {

		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();

		// The single block is wrapped in a one-element list under the key "S21_G00_52". The
		// per-declaration methods can then iterate in the same way. Their get calls must use the
		// same key, or they receive null.
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S21_G00_52", ctxt);

		// Exécution des règles syntaxiques si la propriété validateSyntactic est à true
		if (validateSyntactic) {
			// Syntactic rules come from the registry for this block's description and the
			// declaration. They go straight to checkRule, so the inhibition properties never apply
			// to them.
			Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);

			final Iterator<? extends IRule> iterator = ruleSet.iterator();
			while (iterator.hasNext()) {
				final IRule rule = iterator.next();
				checkRule(rule, block, theReportLogger);
			}
		}

		// Réduire le support mémoire nécessaire
		if (unloadingActivated) {
			// Field 1 is erased after the syntactic rules but before the semantic rules. With
			// unloading on, every semantic rule below sees the block without field 1.
			block.eraseField(1);
		}

		if (validateSemantic) {
			// A null declType means the declaration has no norm versioning, and every semantic
			// rule of this block runs.
			if (declType == null) {
				// Declaration non soumise à version de norme. 
				// On execute toutes les regles
				executeAllRules(theReportLogger, msgBlockList);
			} else {
				// Versioning des regles. 
				// On execute que les regles appartenant au type de la déclaration en cours.
				switch(declType) {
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
					// Any declType not listed above is rejected. A new declaration type needs its
					// own case here.
					throw new IllegalArgumentException();
				}
			}

			// Réduire le support mémoire nécessaire
			if (unloadingActivated) {
				// Une fois les regles sémantiques executées on efface les champs devenus inutiles
				removeField(msgBlockList.get("S21_G00_52"), 2);
				// Fields 2 and 3 are erased only when semantic validation ran. With
				// validateSemantic false they stay in the block even when unloading is on.
				removeField(msgBlockList.get("S21_G00_52"), 3);
			}
		}
	}

	/**
	 * Séquence d'appels aux regles propres à la déclaration DSN_Mensuelle
	 * @param theReportLogger le gestionnaire d'erreurs de validation
	 * @param msgBlockList la liste des blocs message
	 * @throws TreeProcessingException si une exception de tout genre menace l'exécution correcte du controleur d'erreurs
	 */
	private void executeRulesForDeclDSN_Mensuelle(
			final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList)
	throws TreeProcessingException {

		// The map must hold an entry under "S21_G00_52"; runRules always puts one before calling
		// here.
		final Iterator<IMessageBlock> iterator_S21_G00_52 = msgBlockList.get("S21_G00_52").iterator();
		while (iterator_S21_G00_52.hasNext()) {
			final IMessageBlock blockRuleCtxt = iterator_S21_G00_52.next();
			// Rules run in this fixed order on each block, and each one is checked for inhibition
			// separately. Mensuelle, FIN_CONTRAT_UNIQUE and executeAllRules run the same seven
			// rules. A change to the rule list has to be made in all three.
			execRule(ruleS21_G00_52_001_CCH_34, "S21.G00.52.001/CCH-34", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_003_CCH_12, "S21.G00.52.003/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_004_CCH_11, "S21.G00.52.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_004_CCH_13, "S21.G00.52.004/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_004_CCH_14, "S21.G00.52.004/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_006_CSL_11, "S21.G00.52.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_007_CCH_13, "S21.G00.52.007/CCH-13", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Séquence d'appels aux regles propres à la déclaration DSN_SIGNAL_REPRISE_TRAVAIL
	 * @param theReportLogger le gestionnaire d'erreurs de validation
	 * @param msgBlockList la liste des blocs message
	 * @throws TreeProcessingException si une exception de tout genre menace l'exécution correcte du controleur d'erreurs
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(
			final IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) 
	throws TreeProcessingException {
	}

	/**
	 * Séquence d'appels aux regles propres à la déclaration DSN_SIGNAL_ARRET_TRAVAIL
	 * @param theReportLogger le gestionnaire d'erreurs de validation
	 * @param msgBlockList la liste des blocs message
	 * @throws TreeProcessingException si une exception de tout genre menace l'exécution correcte du controleur d'erreurs
	 */
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(
			final IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) 
	throws TreeProcessingException {
	}

	/**
	 * Séquence d'appels aux regles propres à la déclaration DSN_SIGNAL_FIN_CONTRAT_UNIQUE
	 * @param theReportLogger le gestionnaire d'erreurs de validation
	 * @param msgBlockList la liste des blocs message
	 * @throws TreeProcessingException si une exception de tout genre menace l'exécution correcte du controleur d'erreurs
	 */
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(
			final IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) 
	throws TreeProcessingException {

		final Iterator<IMessageBlock> iterator_S21_G00_52 = msgBlockList.get("S21_G00_52").iterator();
		while (iterator_S21_G00_52.hasNext()) {
			final IMessageBlock blockRuleCtxt = iterator_S21_G00_52.next();
			execRule(ruleS21_G00_52_001_CCH_34, "S21.G00.52.001/CCH-34", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_003_CCH_12, "S21.G00.52.003/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_004_CCH_11, "S21.G00.52.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_004_CCH_13, "S21.G00.52.004/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_004_CCH_14, "S21.G00.52.004/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_006_CSL_11, "S21.G00.52.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_007_CCH_13, "S21.G00.52.007/CCH-13", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Séquence d'appels aux regles propres à la déclaration DSN_SIGNAL_AMORCAGE
	 * @param theReportLogger le gestionnaire d'erreurs de validation
	 * @param msgBlockList la liste des blocs message
	 * @throws TreeProcessingException si une exception de tout genre menace l'exécution correcte du controleur d'erreurs
	 */
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(
			final IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) 
	throws TreeProcessingException {
	}

	/**
	 * Séquence d'appels aux regles propres à la déclaration DSN_SUBSTITUTION
	 * @param theReportLogger le gestionnaire d'erreurs de validation
	 * @param msgBlockList la liste des blocs message
	 * @throws TreeProcessingException si une exception de tout genre menace l'exécution correcte du controleur d'erreurs
	 */
	private void executeRulesForDeclDSN_SUBSTITUTION(
			final IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) 
	throws TreeProcessingException {
	}

	/**
	 * Séquence d'appels aux regles propres à la déclaration DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE
	 * @param theReportLogger le gestionnaire d'erreurs de validation
	 * @param msgBlockList la liste des blocs message
	 * @throws TreeProcessingException si une exception de tout genre menace l'exécution correcte du controleur d'erreurs
	 */
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(
			final IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) 
	throws TreeProcessingException {
	}

	/**
	 * Séquence d'appels aux regles propres à la déclaration DSN_NEANT
	 * @param theReportLogger le gestionnaire d'erreurs de validation
	 * @param msgBlockList la liste des blocs message
	 * @throws TreeProcessingException si une exception de tout genre menace l'exécution correcte du controleur d'erreurs
	 */
	private void executeRulesForDeclDSN_NEANT(
			final IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) 
	throws TreeProcessingException {
	}

	/**
	 * Séquence d'appels à toutes les regles
	 * @param theReportLogger le gestionnaire d'erreurs de validation
	 * @param msgBlockList la liste des blocs message
	 * @throws TreeProcessingException si une exception de tout genre menace l'exécution correcte du controleur d'erreurs
	 */
	private void executeAllRules(
			final IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) 
	throws TreeProcessingException {

		final Iterator<IMessageBlock> iterator_S21_G00_52 = msgBlockList.get("S21_G00_52").iterator();
		while (iterator_S21_G00_52.hasNext()) {
			final IMessageBlock blockRuleCtxt = iterator_S21_G00_52.next();
			execRule(ruleS21_G00_52_001_CCH_34, "S21.G00.52.001/CCH-34", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_003_CCH_12, "S21.G00.52.003/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_004_CCH_11, "S21.G00.52.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_004_CCH_13, "S21.G00.52.004/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_004_CCH_14, "S21.G00.52.004/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_006_CSL_11, "S21.G00.52.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_007_CCH_13, "S21.G00.52.007/CCH-13", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Appelle la méthode run(IMessageBlock) de l'IRule passé en argument, et envoie le résultat
	 * au rapport IReportLogger via la méthode reportResult(IRuleResult).
	 * @param rule La règle à lancer
	 * @param messageBlock Un bloc-message passé en argument à la méthode run de la règle
	 */
	private void checkRule(final IRule rule, final IMessageBlock messageBlock, IReportLogger reportLogger)
	throws TreeProcessingException {
		IRuleResult result = null;
		// Any exception from the rule is logged and swallowed, so result stays null and
		// reportResult records nothing. A rule that fails this way produces no anomaly, and the
		// rules after it still run on the same block.
		try {
			result = rule.run(messageBlock);
		}

		catch (final Exception e) {
			// The rule's simple class name identifies it in the log even when getCode would not be
			// reached.
			LOGGER.error(new StringBuilder("Problem with the executed rule ")
			.append(rule.getClass().getSimpleName())
			.append(" - ")
			.append(e.getClass().getName())
			.append(", message = ")
			.append(e.getMessage()).toString());
			// The cause is logged separately only when it is a different object from the exception
			// itself, which avoids printing the same exception twice.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName())
				.append(", message = ")
				.append(e.getCause().getMessage()).toString());
			}
			// The warning carries the rule code and the full stack trace. The error lines above
			// give only class names and messages.
			LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode())
					.append("'' cause an unexpected exception : ")
					.append(e.getMessage()).toString(),
					e);
		}
		// This is reached even after a caught exception. A TreeProcessingException thrown here is
		// outside the try block, so it is not caught and ends the whole run.
		reportResult(result, reportLogger);
	}

	/**
	 * Cette méthode vérifie que le résultat est à true.<br>
	 * Si le résultat est à true, il n'y a pas d'erreur et rien n'est ajouté au rapport logger du gestionnaire d'erreurs.<br>
	 * Si le résultat est à false, alors il existe une erreur et il est ajouté au rapport logger du gestionnaire d'erreurs qui le stocke.
	 * @param result Le résultat de la règle de type IRuleResult
	 * @param reportLogger Le gestionnaire d'erreurs de validation
	 */
	private void reportResult(final IRuleResult result, final IReportLogger reportLogger)
	throws TreeProcessingException {
		if (result != null) {
			// The rule result is expected to hold a Boolean.
			final Boolean resultSuccess = (Boolean) result.getResult();
			if(!resultSuccess) {
				try {
					// Only a false result is sent to the report; a true result leaves the report
					// unchanged.
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// Exceeding the anomaly limit is rethrown as TreeProcessingException. It
					// leaves runRules at once, so the remaining rules and the field erasing after
					// them are not reached.
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	/**
	 * Cette méthode exécute la règle rule si elle n'est pas inhibée.<br>
	 * @param rule Règle passé en argument à la méthode run de la règle.
	 * @param ruleFullId Identifiant de la règle, au format S21.G00.52.NNN/CCC-NN
	 * @param blockRuleCtxt Bloc sur lequel la règle est exécutée
	 * @param theReportLogger le gestionnaire d'erreurs pour la validation des règles
	 * @throws TreeProcessingException si une exception de tout genre menace l'exécution correcte du controleur d'erreurs
	 */
	private void execRule(final IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger)
	throws TreeProcessingException {
		// A rule is skipped only when the inhibition properties hold an entry under its full id
		// whose text equals the RuleCriticity.INACTIVE literal, ignoring letter case. With no
		// properties object, no entry for the id, or any other value, the rule runs. The key must
		// match ruleFullId exactly, for example "S21.G00.52.004/CCH-13".
		if (ruleInhibitionProperties == null
				|| ruleInhibitionProperties.get(ruleFullId) == null
				|| !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Cette méthode efface un champ de chacun des blocs.<br>
	 * @param blockIt Iterable du bloc qui sert à supprimer les données mémoires
	 * @param fieldToClean L'identifiant du champ que l'on souhaite effacer
	 */
	private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
		// The same field index is erased in every block of the iterable; an empty iterable erases
		// nothing.
		final Iterator<IMessageBlock> iterator = blockIt.iterator();
		while(iterator.hasNext()) {
			IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}
}
