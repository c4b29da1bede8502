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
 * Its aim is running and cleaning for the structure S21.G00.82.<br/>
 */
public class ExecutorAndCleanerS21_G00_82 implements IExecutorAndCleaner, StructureConstants {
	/**
	 * Logger.
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_82.class);
	
	/**
	 * Les propriétés pour inhiber un contôle.
	 */
	private final Properties ruleInhibitionProperties;
	
	/**
	 * Modèle déclaration.
	 */
	private final StandardAccessor modelAccessor;
	
	/**
	 * Liste des régles de ctrl.
	 */
	private final IRuleRegistry syntacticRuleRegistry;

	/**
	 * S21.G00.82.002
	 */
	final RuleS21_G00_82_002_CCH_21 ruleS21_G00_82_002_CCH_21;

	/**
	 * S21.G00.82.005
	 */
	final RuleS21_G00_82_005_CCH_12 ruleS21_G00_82_005_CCH_12;
	
	/**
	 * Constructor.
	 * @param accessor Accessor
	 * @param theSyntacticRuleRegistry Rule Registry
	 * @param inhibitionProperties Inhibition Properties
	 */
	public ExecutorAndCleanerS21_G00_82(final StandardAccessor accessor, final IRuleRegistry theSyntacticRuleRegistry, final Properties inhibitionProperties) {
		this.modelAccessor = accessor;
		this.syntacticRuleRegistry = theSyntacticRuleRegistry;
		this.ruleInhibitionProperties = inhibitionProperties;
		// Both rule instances are built once from the accessor and reused for every block and
		// every call.
		this.ruleS21_G00_82_002_CCH_21 = new RuleS21_G00_82_002_CCH_21(accessor);
		this.ruleS21_G00_82_005_CCH_12 = new RuleS21_G00_82_005_CCH_12(accessor);
		
	}
	
	/**
	 * Run the rules on the given declaration.
	 * @param block {@link IMessageBlock}
	 * @param declaration {@link DeclarationDescription}
	 * @param declType {@link RuleRegistryHelper.NormDeclarationType}
	 * @param theReportLogger {@link IReportLogger}
	 * @param validateSyntactic {@link Boolean}
	 * @param validateSemantic {@link Boolean}
	 * @param unloadingActivated {@link Boolean}
	 * @throws TreeProcessingException
	 */
	@Override
	public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger,
			final boolean validateSyntactic, final boolean validateSemantic, final boolean unloadingActivated) throws TreeProcessingException {
		//Collecter les éléments pour chaque structure réigstree
		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		
		//S21_G00_82
		final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		// The key "S21_G00_82" uses underscores and must match the lookups in the per-declaration
		// methods. The list holds only the given block, so each rule loop below runs once.
		msgBlockList.put("S21_G00_82", ctxt);
		
		// Syntactic checks run before semantic ones. The two flags are independent, so either,
		// both or neither set of checks may run.
		if (validateSyntactic) {
			// Regle Syntaxique de vérification des champs
			final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(),
																						  declaration);
			// The registry picks rules from the block's description together with the declaration,
			// and each rule goes through checkRule without the inhibition check.
			for (final Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
				final IRule rule = iterator.next();
				checkRule(rule, block, theReportLogger);
			}
		}
		
		if (validateSemantic) {
			// A null declType runs every semantic rule of this structure through executeAllRules.
			if (declType != null) {
				//S'il y a déjà un declType, on exécute uniquement les règle propre à cette déclaration
				switch (declType) {
					case DSN_Mensuelle:
						// Semantic rules run through execRule, so each one can be switched off by
						// the inhibition properties.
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
						// Any declaration type not listed above is rejected here.
						throw new IllegalArgumentException();
				}
			} 
			else {
				//S'il n'y a pas déjà un declType, on exécute toutes les règles
				executeAllRules(theReportLogger, msgBlockList);
			}
		}
	}
	
	/**
	* Executer les ctrl associé à la déclaration DSN_Mensuelle.
	* @param theReportLogger Report Logger
	* @param msgBlockList Block list
	* @throws TreeProcessingException
	*/
	private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//S21_G00_82 : 
		Iterator<IMessageBlock> ite = msgBlockList.get("S21_G00_82").iterator();
		 
		// For each block, 002/CCH-21 is checked before 005/CCH-12, so the anomalies of one block
		// are logged in that order.
		while(ite.hasNext()) {
			IMessageBlock blockRuleCtxt = ite.next();
			//S21.G00.82.002
			execRule(ruleS21_G00_82_002_CCH_21, "S21.G00.82.002/CCH-21", blockRuleCtxt, theReportLogger);
			//S21.G00.82.005
			execRule(ruleS21_G00_82_005_CCH_12, "S21.G00.82.005/CCH-12", blockRuleCtxt, theReportLogger);
		} 
	}
	
	/**
	* Executer les ctrl associé à la déclaration DSN_SIGNAL_REPRISE_TRAVAIL.
	* @param theReportLogger Report Logger
	* @param msgBlockList Message block list
	* @throws TreeProcessingException
	*/
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Todo - Mettre les contrôles nécéssaires pour cette déclaration.
	}
	
	/**
	* Executer les ctrl associé à la déclaration DSN_SIGNAL_ARRET_TRAVAIL.
	* @param theReportLogger Report Logger
	* @param msgBlockList Message block list
	* @throws TreeProcessingException
	*/
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Todo - Mettre les contrôles nécéssaires pour cette déclaration.
	}
	
	/**
	* Executer les ctrl associé à la déclaration DSN_SIGNAL_FIN_CONTRAT_UNIQUE.
	* @param theReportLogger Report Logger
	* @param msgBlockList Message block list
	* @throws TreeProcessingException
	*/
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Todo - Mettre les contrôles nécéssaires pour cette déclaration.
	}
		
	/**
	* Executer les ctrl associé à la déclaration DSN_SIGNAL_AMORCAGE.
	* @param theReportLogger Report Logger
	* @param msgBlockList Message block list
	* @throws TreeProcessingException
	*/
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Todo - Mettre les contrôles nécéssaires pour cette déclaration.
	}
	
	/**
	* Executer les ctrl associé à la déclaration DSN_SUBSTITUTION.
	* @param theReportLogger Report Logger
	* @param msgBlockList Message block list
	* @throws TreeProcessingException
	*/
	private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Todo - Mettre les contrôles nécéssaires pour cette déclaration.
	}
	
	/**
	* Executer les ctrl associé à la déclaration DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE.
	* @param theReportLogger Report Logger
	* @param msgBlockList Message block list
	* @throws TreeProcessingException
	*/
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Todo - Mettre les contrôles nécéssaires pour cette déclaration.
	}
	
	/**
	* Executer les ctrl associé à la déclaration DSN_NEANT.
	* @param theReportLogger Report Logger
	* @param msgBlockList Message block list
	* @throws TreeProcessingException
	*/
	private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// This declaration type runs the same two rules, in the same order, as the monthly
		// declaration.
		final Iterator<IMessageBlock> ite = msgBlockList.get("S21_G00_82").iterator();
		
		while(ite.hasNext()) {
			final IMessageBlock blockRuleCtxt = ite.next();
			//S21.G00.82.002
			execRule(ruleS21_G00_82_002_CCH_21, "S21.G00.82.002/CCH-21", blockRuleCtxt, theReportLogger);
			//S21.G00.82.005
			execRule(ruleS21_G00_82_005_CCH_12, "S21.G00.82.005/CCH-12", blockRuleCtxt, theReportLogger);
		} 	
	}
	 
	/**
	 * Executer tous les ctrl.
	 * @param theReportLogger Report Logger
	 * @param msgBlockList Message block list
	 * @throws TreeProcessingException
	 */
	private void executeAllRules(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// The rule list here is the same as for the monthly and NEANT declarations.
		final Iterator<IMessageBlock> ite = msgBlockList.get("S21_G00_82").iterator();
		
		while(ite.hasNext()) {
			final IMessageBlock blockRuleCtxt = ite.next();
			//S21.G00.82.002
			execRule(ruleS21_G00_82_002_CCH_21, "S21.G00.82.002/CCH-21", blockRuleCtxt, theReportLogger);
			//S21.G00.82.005
			execRule(ruleS21_G00_82_005_CCH_12, "S21.G00.82.005/CCH-12", blockRuleCtxt, theReportLogger);
		} 	
	}
	
	/**
	 * Run the given rule.
	 * @param rule {@link IRule}
	 * @param messageBlock {@link IMessageBlock}
	 * @param reportLogger {@link IReportLogger}
	 * @throws TreeProcessingException
	 */
	private void checkRule(final IRule rule, final IMessageBlock messageBlock,
			final IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;
		try {
			// Any exception from the rule is caught and logged, so one failing rule does not stop
			// the rules after it.
			result = rule.run(messageBlock);
		} 
		catch (final Exception e) {
			// The rule's class name and the exception type go to the error log. The warning below
			// carries the rule code and the stack trace.
			LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - " + e.getClass().getName() + ", message = " + e.getMessage());
			// The cause is logged only when it is present and is not the exception itself.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
			}
			LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
		}
		// When the rule threw, result is still null here and nothing is reported, so a failing
		// rule produces log lines but no anomaly.
		reportResult(result, reportLogger);
	}
	

	/**
	 * Enregistrer les resultats.
	 * @param result {@link IRuleResult}
	 * @param reportLogger {@link IReportLogger}
	 * @throws TreeProcessingException
	 */
	private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			// The rule result is expected to be a Boolean. Only a false result reaches the report
			// logger, and a true result is dropped.
			final Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} 
				catch (final TooManyAnomaliesException e) {
				 	// Reaching the anomaly limit is rethrown as TreeProcessingException, which
				 	// leaves runRules and skips every rule not yet run.
				 	throw new TreeProcessingException(e);
				 }
			}
		}
	}
	
	/**
	 * Executer le ctrl sauf s'il est inhibé par les propriétés d'inhibition.
	 * @param rule {@link IRule} à exécuter
	 * @param ruleFullId {@link String} le code de la ctrl à exécuter
	 * @param blockRuleCtxt {@link IMessageBlock} le block
	 * @param theReportLogger Report Logger
	 * @throws TreeProcessingException
	 */
	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException{
		// The rule runs unless the inhibition properties map its full id, for example
		// "S21.G00.82.002/CCH-21", to the INACTIVE literal, compared without regard to case.
		// Missing properties or a missing key both let the rule run.
		if(ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null ||
			!RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Effacer le champ donné dans chaque block.
	 * @param blockIt le block parent 
	 * @param fieldToClean Le champ à effacer
	 */
	 private void removeField (Iterable<IMessageBlock> blockIt, int fieldToClean) { 
		// The given field is erased in every block of the iterable. An empty iterable changes
		// nothing.
		final Iterator<IMessageBlock> ite = blockIt.iterator();
		
		while(ite.hasNext()) {
			final IMessageBlock blockParent = ite.next();
			blockParent.eraseField(fieldToClean);
		}
			
		
	}
}
