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
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe permettant d'executer les règles syntaxiques et "fonctionnelles" (i.e. sémantiques) du bloc S10.G00.02.
 */
public class ExecutorAndCleanerS10_G00_02 implements IExecutorAndCleaner, StructureConstants {

	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS10_G00_02.class);

	/**
	 * Accesseur du modèle résultant de la structuration du tampon d'origine
	 */
	private final StandardAccessor modelAccessor;

	/**
	 * Registre permettant d'obtenir les règles syntaxiques.
	 */
	private final IRuleRegistry syntacticRuleRegistry;

	/**
	 * Propriétés d'inhibition des règles, indexées par identifiant de règle.
	 */
	private final Properties ruleInhibitionProperties;


	/**
	 *  Rule n°002 for S10.G00.02.
	 *  Id de règle calculé: S10.G00.02.002/CSL-11
	 */
	final RuleS10_G00_02_002_CSL_11 ruleS10_G00_02_002_CSL_11;

	/**
	 *  Rule n°004 for S10.G00.02.
	 *  Id de règle calculé: S10.G00.02.004/CSL-11
	 */
	final RuleS10_G00_02_004_CSL_11 ruleS10_G00_02_004_CSL_11;


	/**
	 * Constructeur standard.
	 */
	public ExecutorAndCleanerS10_G00_02(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry, final Properties ruleInhibitionProperties) {
		// The inhibition properties may be null. In that case execRule runs every semantic rule.
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
		
		// Each rule is built once per executor and shares the same model accessor. The same
		// instances are then reused for every block passed to runRules.
		this.ruleS10_G00_02_002_CSL_11 = new RuleS10_G00_02_002_CSL_11(modelAccessor);
		this.ruleS10_G00_02_004_CSL_11 = new RuleS10_G00_02_004_CSL_11(modelAccessor);
	}

	

	/**
	 * Exécute les règles syntaxiques et fonctionnelles pour un bloc de message,
	 * puis efface les champs du bloc si le déchargement est activé.
	 */
	@Override
	public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger, final boolean validateSyntactic, final boolean validateSemantic, final boolean unloadingActivated) throws TreeProcessingException {

		// Every executeRulesFor... method and the erasing step read the blocks back under the key
		// "S10_G00_02". A different key here would make get return null, and the loops would then
		// fail.
		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();
		
		@SuppressWarnings("unchecked")
		final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S10_G00_02", ctxt);

		// Lancement des critères syntactiques.
		if (validateSyntactic) {
			// Syntactic rules go straight to checkRule rather than execRule, so the inhibition
			// properties never switch them off.
			final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
			for (final IRule rule : ruleSet) {
				checkRule(rule, block, theReportLogger);
			}
		}

		// Lancement des critères fonctionnels.
		if (validateSemantic) {
			// The null test must come before the switch, because switching on a null enum throws a
			// NullPointerException. With no declaration type, every rule of the block is run.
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

					// A declaration type with no case here fails the whole call before any
					// semantic rule runs or any field is erased.
					default:
						throw new IllegalArgumentException();
				}
			} else {
				executeAllRules(theReportLogger, msgBlockList);
			}
			
			// Erasing happens only inside the semantic branch, after every semantic rule has read
			// the block. With validateSemantic false, the fields are kept even when
			// unloadingActivated is true. Fields 1 to 4 are erased in turn, each one across every
			// block under the key. Field 0 is left to the S10.G00.00 executor, which erases it.
			if(unloadingActivated) {
				
				removeField (msgBlockList.get("S10_G00_02"), 1);
				removeField (msgBlockList.get("S10_G00_02"), 2);
				removeField (msgBlockList.get("S10_G00_02"), 3);
				removeField (msgBlockList.get("S10_G00_02"), 4);
			}
		}
	}
	
	/**
	 * Execution des règles pour une déclaration de type DSN_Mensuelle
	 */
	private void executeRulesForDeclDSN_Mensuelle(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// Each id string must be the id of the rule instance passed beside it. The inhibition
		// lookup in execRule uses only the string, so a mismatch would switch off the wrong rule.
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_02")) {
			// Rules run in this fixed order, and each one is reported as soon as it fails. The
			// anomaly that hits the limit in the report logger therefore decides which later rules
			// never run.
			this.execRule(this.ruleS10_G00_02_002_CSL_11, "S10.G00.02.002/CSL-11", blockRuleCtxt, theReportLogger);
			this.execRule(this.ruleS10_G00_02_004_CSL_11, "S10.G00.02.004/CSL-11", blockRuleCtxt, theReportLogger);
		}
	}
	
	
	
	/**
	 * Execution des règles pour une déclaration de type DSN_SIGNAL_REPRISE_TRAVAIL
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// This is the same rule set and order as for DSN_Mensuelle.
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_02")) {
			this.execRule(this.ruleS10_G00_02_002_CSL_11, "S10.G00.02.002/CSL-11", blockRuleCtxt, theReportLogger);
			this.execRule(this.ruleS10_G00_02_004_CSL_11, "S10.G00.02.004/CSL-11", blockRuleCtxt, theReportLogger);
		}
	}
	
	
	
	/**
	 * Execution des règles pour une déclaration de type DSN_SIGNAL_ARRET_TRAVAIL
	 */
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// This is the same rule set and order as for DSN_Mensuelle.
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_02")) {
			this.execRule(this.ruleS10_G00_02_002_CSL_11, "S10.G00.02.002/CSL-11", blockRuleCtxt, theReportLogger);
			this.execRule(this.ruleS10_G00_02_004_CSL_11, "S10.G00.02.004/CSL-11", blockRuleCtxt, theReportLogger);
		}
	}
	
	
	
	/**
	 * Execution des règles pour une déclaration de type DSN_SIGNAL_FIN_CONTRAT_UNIQUE
	 */
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// This is the same rule set and order as for DSN_Mensuelle.
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_02")) {
			this.execRule(this.ruleS10_G00_02_002_CSL_11, "S10.G00.02.002/CSL-11", blockRuleCtxt, theReportLogger);
			this.execRule(this.ruleS10_G00_02_004_CSL_11, "S10.G00.02.004/CSL-11", blockRuleCtxt, theReportLogger);
		}
	}
	
	
	
	/**
	 * Execution des règles pour une déclaration de type DSN_SIGNAL_AMORCAGE
	 */
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// This is the same rule set and order as for DSN_Mensuelle.
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_02")) {
			this.execRule(this.ruleS10_G00_02_002_CSL_11, "S10.G00.02.002/CSL-11", blockRuleCtxt, theReportLogger);
			this.execRule(this.ruleS10_G00_02_004_CSL_11, "S10.G00.02.004/CSL-11", blockRuleCtxt, theReportLogger);
		}
	}
	
	
	
	/**
	 * Execution des règles pour une déclaration de type DSN_SUBSTITUTION
	 */
	private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// This is the same rule set and order as for DSN_Mensuelle.
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_02")) {
			this.execRule(this.ruleS10_G00_02_002_CSL_11, "S10.G00.02.002/CSL-11", blockRuleCtxt, theReportLogger);
			this.execRule(this.ruleS10_G00_02_004_CSL_11, "S10.G00.02.004/CSL-11", blockRuleCtxt, theReportLogger);
		}
	}
	
	
	
	/**
	 * Execution des règles pour une déclaration de type DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE
	 */
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// This is the same rule set and order as for DSN_Mensuelle.
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_02")) {
			this.execRule(this.ruleS10_G00_02_002_CSL_11, "S10.G00.02.002/CSL-11", blockRuleCtxt, theReportLogger);
			this.execRule(this.ruleS10_G00_02_004_CSL_11, "S10.G00.02.004/CSL-11", blockRuleCtxt, theReportLogger);
		}
	}
	
	
	
	/**
	 * Execution des règles pour une déclaration de type DSN_NEANT
	 */
	private void executeRulesForDeclDSN_NEANT(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// This is the same rule set and order as for DSN_Mensuelle.
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_02")) {
			this.execRule(this.ruleS10_G00_02_002_CSL_11, "S10.G00.02.002/CSL-11", blockRuleCtxt, theReportLogger);
			this.execRule(this.ruleS10_G00_02_004_CSL_11, "S10.G00.02.004/CSL-11", blockRuleCtxt, theReportLogger);
		}
	}
	
	
	
	/**
	 * Execution de toutes les règles. Utilisé quand aucune information n est fournie sur le type de la déclaration.
	 */
	private void executeAllRules(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// With no declaration type, this runs the same two rules in the same order as every typed
		// case.
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_02")) {
			this.execRule(this.ruleS10_G00_02_002_CSL_11, "S10.G00.02.002/CSL-11", blockRuleCtxt, theReportLogger);
			this.execRule(this.ruleS10_G00_02_004_CSL_11, "S10.G00.02.004/CSL-11", blockRuleCtxt, theReportLogger);
		}
	}
	
	/**
	 * Execute une règle et rapporte son résultat s'il est négatif.
	 * @param  rule: l'instance de la règle utilisée pour le bloc courant.
	 * @param  messageBlock: contexte de la règle (ie le bloc ou le Message concernée par la vérification)
	 * @param  reportLogger: Le support permettant le rapport et la factorisation des erreurs. 
	 * @throws TreeProcessingException
	 */
	private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {

		// The result stays null when the rule throws, and reportResult ignores a null result. A
		// failing rule is therefore logged but adds no anomaly to the report, and the remaining
		// rules still run.
		IRuleResult result = null;

		// This catches every Exception, including a TreeProcessingException raised by the rule
		// itself. The only exception that leaves this method is the one thrown from reportResult.
		try {
			result = rule.run(messageBlock);
		} catch (final Exception e) {
			final String msgError = new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName())
					.append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString();
			LOGGER.error(msgError);

			// The cause is logged on its own line only when it exists and is a different object
			// from the exception, so a self-referencing cause is not logged twice.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(
					new StringBuilder(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
			}
			// The full stack trace is written at warn level. The two error lines above carry only
			// class names and messages.
			LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode())
					.append("'' cause an unexpected exception : ").append(e.getMessage())
					.toString(), e);
		}

		// This runs whether or not the rule threw. It reports only a non-null result whose value
		// is false.
		reportResult(result, reportLogger);
	}

	/**
	 * Rapporte le résultat au logger s'il est négatif.
	 * 
	 * @param result
	 * @param reportLogger
	 * @throws TreeProcessingException
	 */
	private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			// getResult() must return a Boolean. A null value would fail on unboxing in the next
			// line, and any other type fails on this cast. Neither failure is caught here, because
			// the catch in checkRule covers only rule.run.
			final Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (final TooManyAnomaliesException e) {
					// Wrapping the exception makes it propagate out of runRules. That stops the
					// remaining rules for this block and also skips the field erasing that follows
					// them.
					throw new TreeProcessingException(e);
				}
			}
		}
	}
	
	/**
	 * Exécute la règle, sauf si elle est déclarée inactive dans les propriétés d'inhibition.
	 * @param rule La règle à exécuter.
	 * @param ruleFullId L'identifiant de la règle.
	 * @param blockRuleCtxt l'élément au niveau duquel la règle est appliquée.
	 * @param theReportLogger Objet permettant le reporting.
	 * @throws TreeProcessingException
	 */
	private void execRule(final IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException {

		// The rule is skipped only when the properties exist and hold an entry for this exact id
		// whose value equals the INACTIVE literal, ignoring case. For example,
		// "S10.G00.02.002/CSL-11=inactive" or "=INACTIVE" skips rule 002, while a missing key or
		// any other value runs it. Properties.get reads only the table itself, so entries held
		// only in the defaults of the Properties object are not seen.
		if(ruleInhibitionProperties == null  || ruleInhibitionProperties.get(ruleFullId) == null || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}
	
	/**
	 * Efface le champ donné dans chacun des blocs.
	 */
	private void removeField (Iterable<IMessageBlock> blockIt, int fieldToClean)
	{
		// An empty iterable erases nothing. Fields are erased in place on the blocks given to
		// runRules, so the caller sees the change.
		for (final IMessageBlock blockParent : blockIt) {
			blockParent.eraseField(fieldToClean);
			}
	}

}
