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
 * Runs the checks for one S21_G00_71 block. Syntactic rules run on the block itself. The CCH-11
 * rule runs on each of its S21_G00_72 sub-blocks, depending on the declaration type. Field 0 of
 * those sub-blocks can then be erased.
 */
public class ExecutorAndCleanerS21_G00_71 implements IExecutorAndCleaner, StructureConstants
{
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_71.class);

	private final StandardAccessor modelAccessor;
	private final IRuleRegistry syntacticRuleRegistry;
	private final Properties ruleInhibitionProperties;

	/**
	 * One rule instance is built per executor and reused for every S21_G00_72 block it checks.
	 */
	final RuleS21_G00_72_001_CCH_11 ruleS21_G00_72_001_CCH_11;

	public ExecutorAndCleanerS21_G00_71(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry, final Properties ruleInhibitionProperties)
	{
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		this.ruleS21_G00_72_001_CCH_11 = new RuleS21_G00_72_001_CCH_11(modelAccessor);
	}

	/**
	 * Méthode de validation et de nettoyage de l'arbre principal
	 *
	 * @param block le noeud à partir duquel sera appliqué la règle
	 * @param declaration la description de la déclaration
	 * @param declType défini le type de déclaration du fichier au lancement de la méthode
	 * @param theReportLogger compte rendu
	 * @param validateSyntactic est-on en cours de validation syntaxique ou non
	 * @param validateSemantic est-on en cours de validation sémantique ou non
	 * @param unloadingActivated active le nettoyage des champs des blocs S21_G00_72
	 * @throws TreeProcessingException exception
	 */
	@Override
	public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger, final boolean validateSyntactic, final boolean validateSemantic, final boolean unloadingActivated)
		throws TreeProcessingException 
	{
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		// The single block is wrapped in a list so that every map entry is an Iterable, whatever
		// the number of blocks.
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S21_G00_71", ctxt);

	    if (validateSyntactic) {
	    	// Syntactic rules go straight through checkRule, so the inhibition properties never
	    	// apply to them. The cast assumes the block description is a BlockDescription.
	    	Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
	    	for(Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
				IRule rule = iterator.next();
				checkRule(rule, block, theReportLogger);
			}
		}

		if(validateSemantic) {

			// Sub-blocks are gathered once here and reused by both the rules and the field cleanup
			// below.
			msgBlockList.put("S21_G00_72", getMessageBlockS21_G00_72(ctxt));

			/* On exécute les règles S21_G00_72 */
	    	if (declType != null) {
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
						// Any declaration type not listed above is rejected, so a new type needs
						// its own case here.
						throw new IllegalArgumentException();
				}
			} else {
				// Sans type de déclaration, toutes les règles sont exécutées
				executeAllRules(theReportLogger, msgBlockList);
			}
			if (unloadingActivated) {
				// Erasing runs only after the rules, so the rules still see field 0 before it is
				// cleared.
				removeField(msgBlockList.get("S21_G00_72"), 0);
			}
		} else if (unloadingActivated) {
			// Without semantic validation the sub-block list was never built, so it is built here
			// only for the cleanup.
			msgBlockList.put("S21_G00_72", getMessageBlockS21_G00_72(ctxt));
			removeField(msgBlockList.get("S21_G00_72"), 0);
		}
	}

	/**
	 * Collects the S21_G00_72 sub-blocks of every given block into a list, so the result can be
	 * iterated more than once. A null input gives an empty list, and null entries in a sub-block
	 * collection are dropped.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_72(final Iterable<IMessageBlock> ctxt) {
		// Source des blocs S21_G00_71
		final Stream<IMessageBlock> ctxtStream;
		if (ctxt == null) {
			ctxtStream = Stream.empty();
		} else {
			ctxtStream = StreamSupport.stream(ctxt.spliterator(), false);
		}
		// Sous-blocs S21_G00_72 de chaque bloc S21_G00_71
		final Stream<IMessageBlock> s21_G00_72Stream = ctxtStream.map(b -> b.getBlock(0))
			.flatMap(Collection::stream)
			.filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_72 = s21_G00_72Stream.collect(Collectors.toList());
		return s21_G00_72;
	}

	/**
	 * Méthode de validation et de nettoyage de la déclaration DSN mensuelle
	 *
	 * @param theReportLogger compte rendu
	 * @param msgBlockList liste des blocs
	 * @throws TreeProcessingException exception
	 */
	private void executeRulesForDeclDSN_Mensuelle(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		// One check runs per S21_G00_72 block. With no sub-blocks, no rule runs and nothing is
		// reported.
		for(Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_72").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_72_001_CCH_11, "S21.G00.72.001/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Méthode de validation et de nettoyage de la déclaration DSN signal de reprise de travail
	 *
	 * @param theReportLogger compte rendu
	 * @param msgBlockList liste des blocs
	 * @throws TreeProcessingException exception
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		// Aucune règle à ce niveau pour le fichier de la DSN Signal de reprise de travail
	}

	/**
	 * Méthode de validation et de nettoyage de la déclaration DSN signal d'arrêt de travail
	 *
	 * @param theReportLogger compte rendu
	 * @param msgBlockList liste des blocs
	 * @throws TreeProcessingException exception
	 */
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		// Aucune règle à ce niveau pour le fichier de la DSN Signal d'arrêt de travail
	}

	/**
	 * Méthode de validation et de nettoyage de la déclaration DSN signal de fin de contrat unique
	 *
	 * @param theReportLogger compte rendu
	 * @param msgBlockList liste des blocs
	 * @throws TreeProcessingException exception
	 */
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		// Aucune règle à ce niveau pour le fichier de la DSN Signal de fin de contrat unique
	}

	/**
	 * Méthode de validation et de nettoyage de la déclaration DSN signal amorçage
	 *
	 * @param theReportLogger compte rendu
	 * @param msgBlockList liste des blocs
	 * @throws TreeProcessingException exception
	 */
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		// Aucune règle à ce niveau pour le fichier de la DSN Signal amorçage
	}

	/**
	 * Méthode de validation et de nettoyage de la déclaration DSN de substitution
	 *
	 * @param theReportLogger compte rendu
	 * @param msgBlockList liste des blocs
	 * @throws TreeProcessingException exception
	 */
	private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		for(Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_72").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_72_001_CCH_11, "S21.G00.72.001/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Méthode de validation et de nettoyage de la déclaration DSN signal de déclaration préalable à l'embauche
	 *
	 * @param theReportLogger compte rendu
	 * @param msgBlockList liste des blocs
	 * @throws TreeProcessingException exception
	 */
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		// Aucune règle à ce niveau pour le fichier de la DSN Signal de déclaration préalable à l'embauche
	}

	private void executeRulesForDeclDSN_NEANT(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		// Aucune règle à ce niveau pour le fichier de la DSN néant
	}

	/**
	 * Exécute toutes les règles, sans tenir compte du type de déclaration
	 * @param theReportLogger compte rendu
	 * @param msgBlockList liste des blocs
	 * @throws TreeProcessingException exception
	 */
	private void executeAllRules(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		// This is the same single rule as for the monthly and substitution declarations.
		for(Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_72").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_72_001_CCH_11, "S21.G00.72.001/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

   private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;
		try {
			// An exception from a rule is logged and swallowed. The result stays null, nothing is
			// reported, and the remaining rules still run.
			result = rule.run(messageBlock);
		} catch (Exception e)	{
			LOGGER.error(new StringBuilder("Problem with the executed rule ") //$NON-NLS-1$
				.append(rule.getClass().getSimpleName())
				.append(" - ") //$NON-NLS-1$
				.append(e.getClass().getName())
				.append(", message = ") //$NON-NLS-1$
				.append(e.getMessage()).toString());
			// The cause is logged only when it is a distinct exception, so a self-referencing
			// cause does not produce a duplicate line.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName())
					.append(", message = ") //$NON-NLS-1$
					.append(e.getCause().getMessage()).toString());
			}
			LOGGER.warn(new StringBuilder("EXC-3 : The rule ''") //$NON-NLS-1$
				.append(rule.getCode()).append("'' cause an unexpected exception : ") //$NON-NLS-1$
				.append(e.getMessage()).toString(), e);
		}
		// From here, only a TooManyAnomaliesException raised while reporting can stop the
		// processing.
		reportResult(result, reportLogger);
	}

	private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
	if (result != null) {
		// The result must be a Boolean, otherwise the cast fails. Only a false result is reported;
		// a true one is ignored.
		Boolean resultSuccess = (Boolean) result.getResult();
		if (resultSuccess == false) {
			try {
				reportLogger.logResult(result);
			} catch (TooManyAnomaliesException e) {
				// Wrapping lets the anomaly limit abort the whole tree walk through the declared
				// exception.
				throw new TreeProcessingException(e);
			}
		}
	}
	}

	/**
	 * Exécution d'une règle métier en tenant compte de sa criticité
	 * @param ruleFullId identifiant de la règle (ex : "S21.G00.72.001/CCH-11")
	 * @param blockRuleCtxt contexte d'exécution de la règle (ex : bloc S21.G00.72)
	 * @throws TreeProcessingException exception
	 */
	private void execRule(final IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException {
        // The rule runs unless its full id is mapped to the inactive criticity literal, compared
        // case-insensitively. No properties, or no entry for the id, means it runs. For example,
        // "S21.G00.72.001/CCH-11" mapped to that literal in upper case is skipped.
        if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
            checkRule(rule, blockRuleCtxt, theReportLogger);
        }
	}

	/**
	 * Permet de nettoyer un champ
	 * @param blockIt blocs à nettoyer
	 * @param fieldToClean index du champ à effacer
	 */
	private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
		// The same field index is erased in every block; an empty Iterable erases nothing.
		for(Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
			final IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}
}
