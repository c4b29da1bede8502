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
 * Runs the syntactic rules on one S89_G00_94 block. Semantic validation applies no rule at this
 * level and only checks the declaration type: the S89.G00.94.001 rules take S89.G00.92 as their
 * context and are run by the S89.G00.91 executor.
 */
public class ExecutorAndCleanerS89_G00_94 implements IExecutorAndCleaner, StructureConstants
{
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS89_G00_94.class);

	private final StandardAccessor modelAccessor;
	private final IRuleRegistry syntacticRuleRegistry;

	private final Properties ruleInhibitionProperties;

	public ExecutorAndCleanerS89_G00_94(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry, final Properties ruleInhibitionProperties)
	{
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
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
	 * @param unloadingActivated active le nettoyage des champs
	 * @throws TreeProcessingException exception
	 */
	@Override
	public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger, final boolean validateSyntactic, final boolean validateSemantic, final boolean unloadingActivated)
		throws TreeProcessingException 
	{
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S89_G00_94", ctxt);

	    if (validateSyntactic) {
	    	// Syntactic rules bypass execRule, so the inhibition properties never apply to them.
	    	// The cast assumes the description is a BlockDescription.
	    	Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
	    	for(Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
				IRule rule = iterator.next();
				checkRule(rule, block, theReportLogger);
			}
		}
		// DSN S89_G00_94 : pas de validation métier à ce niveau
		if(validateSemantic) {
	    	// A null declaration type skips the type check entirely.
	    	if (declType != null) {
				// Every known declaration type has an empty case. The switch only rejects a type
				// not listed here, so a new type must be added to it.
				switch(declType) {
					case DSN_Mensuelle :
						// TODO modify if necessary
						break;
					case DSN_SIGNAL_REPRISE_TRAVAIL :
						// TODO modify if necessary
						break;
					case DSN_SIGNAL_ARRET_TRAVAIL :
						// TODO modify if necessary
						break;
					case DSN_SIGNAL_FIN_CONTRAT_UNIQUE :
						// TODO modify if necessary
						break;
					case DSN_SIGNAL_AMORCAGE :
						// TODO modify if necessary
						break;
					case DSN_SUBSTITUTION :
						// TODO modify if necessary
						break;
					case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE :
						// TODO modify if necessary
						break;
					case DSN_NEANT :
						// TODO modify if necessary
						break;
					default :
						throw new IllegalArgumentException();
				}
			}
		}
	}

   private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;
		try {
			// A failing rule is logged and swallowed. The result stays null, so nothing is
			// reported and later rules still run.
			result = rule.run(messageBlock);
		} catch (Exception e)	{
			LOGGER.error(new StringBuilder("Problem with the executed rule ") //$NON-NLS-1$
				.append(rule.getClass().getSimpleName())
				.append(" - ") //$NON-NLS-1$
				.append(e.getClass().getName())
				.append(", message = ") //$NON-NLS-1$
				.append(e.getMessage()).toString());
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
		Boolean resultSuccess = (Boolean) result.getResult();
		// Only a false result is reported, and the result must be a Boolean.
		if (resultSuccess == false) {
			try {
				reportLogger.logResult(result);
			} catch (TooManyAnomaliesException e) {
				// Wrapping lets the anomaly limit abort the whole tree walk.
				throw new TreeProcessingException(e);
			}
		}
	}
	}

	/**
	 * Exécution d'une règle métier en tenant compte de sa criticité
	 * @param ruleFullId identifiant de la règle
	 * @param blockRuleCtxt contexte d'exécution de la règle
	 * @throws TreeProcessingException exception
	 */
	private void execRule(final IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException {
        // The rule runs unless its id maps to the inactive criticity literal, ignoring case. Null
        // properties or a missing key means it runs.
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
