/*
 * Runs validation rules on one S21_G00_75 message block and then erases fields of that block when
 * unloading is on. runRules is the entry point: it runs registry syntactic rules through
 * checkRule, erases field 3, then picks a semantic rule set from the declaration type and erases
 * field 2. Semantic rule runs go through execRule, which consults the inhibition properties before
 * delegating to checkRule. checkRule and reportResult share the report logger, and every failed
 * result goes to it.
 */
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
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe chargée de l'exécution des règles sur le bloc S21_G00_75 du message
 */
public class ExecutorAndCleanerS21_G00_75 implements IExecutorAndCleaner, StructureConstants{

	/**
	 * Used by checkRule to log a rule that threw, so the failure does not stop the rules that
	 * follow.
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_75.class);

	private final StandardAccessor modelAccessor;
	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * Maps a full rule id such as "S21.G00.75.003/CCH-11" to a criticity literal; may be null, in
	 * which case no rule is inhibited.
	 */
	private final Properties ruleInhibitionProperties;

	//Declaration des objets de chaque rule
	final RuleS21_G00_75_003_CCH_11 ruleS21_G00_75_003_CCH_11;

	/**
	 * Constructor.
	 * @param modelAccessor the modelAccessor
	 * @param syntacticRuleRegistry syntactic rule registry
	 * @param ruleInhibitionProperties Rule inhibition properties
	 */
	public ExecutorAndCleanerS21_G00_75(StandardAccessor modelAccessor,
			IRuleRegistry syntacticRuleRegistry,
			final Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		//Initialisation des rules
		ruleS21_G00_75_003_CCH_11 = new RuleS21_G00_75_003_CCH_11(modelAccessor);
	}

	@SuppressWarnings({ "static-access" })
	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {
		// Keyed by block name so the per-declaration methods can look up their context; here it
		// only ever holds the one block passed in, so each loop below runs exactly once.
		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S21_G00_75", ctxt);

		//Execution des regles syntaxiques
		if(validateSyntactic) {
			// The registry picks syntactic rules from the block's standard description and the
			// declaration; these bypass the inhibition properties because checkRule is called
			// directly.
			Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
			for (final Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
				final IRule rule = iterator.next();
				checkRule(rule, block, theReportLogger);
			}
		}

		//Nettoyage du champ 3 du bloc
		if(unloadingActivated) {
			// Field 3 is erased after syntactic checks but before semantic rules run, so semantic
			// rules see the block without field 3.
			block.eraseField(3);
		}

		//Execution des regles semantiques
		if(validateSemantic) {
			//Execution selon le type de declaration
			if(declType!=null) {
				// Declaration types whose methods have empty bodies run no semantic rule, so
				// nothing is reported for them.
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
					// Any declaration type without a case here aborts the run instead of silently
					// skipping semantic checks.
					default:
						throw new IllegalArgumentException();
					}
			}
			else {
				// With no declaration type known, the full rule set for this block is applied.
				executeAllRules(theReportLogger, msgBlockList);
			}

			//Nettoyage du champ 2 des blocs associes
			if(unloadingActivated) {
				// Field 2 is erased only after the semantic rules, so they can still read it; it
				// stays in place when semantic validation is off.
				removeField(msgBlockList.get("S21_G00_75"), 2);
			}
		}
	}

	@SuppressWarnings({"java:S1854"})
	private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException  {
		// Same body as the SIGNAL_FIN_CONTRAT_UNIQUE, SIGNAL_AMORCAGE, NEANT and executeAllRules
		// methods: each block in the context gets rule CCH-11 under its full id.
		for(final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_75").iterator(); iterator.hasNext();){
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_75_003_CCH_11, "S21.G00.75.003/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	}

	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	}

	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for(final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_75").iterator(); iterator.hasNext();){
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_75_003_CCH_11, "S21.G00.75.003/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for(final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_75").iterator(); iterator.hasNext();){
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_75_003_CCH_11, "S21.G00.75.003/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}


	private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	}

	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	}

	private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for(final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_75").iterator(); iterator.hasNext();){
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_75_003_CCH_11, "S21.G00.75.003/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	@SuppressWarnings({"unused", "java:S1854"})
	private void executeAllRules(IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Execution
		for(final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_75").iterator(); iterator.hasNext();){
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_75_003_CCH_11, "S21.G00.75.003/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Runs one rule and passes any result to reportResult; an exception from the rule is logged
	 * and turned into a null result, so it is never reported as an anomaly and never stops later
	 * rules.
	 */
	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException{
		IRuleResult result = null;
		try{
			result = rule.run(messageBlock);
		} catch (Exception e) {
			LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
			// The self-cause check avoids logging the same exception twice.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
			}
			// The doubled single quotes are written as-is into the message.
			LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
		}

		reportResult(result, reportLogger);
	}

	/**
	 * A null result is ignored; a result is logged only when its value, cast to Boolean, is false.
	 */
	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException{
		if (result != null) {
			final Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess.booleanValue()) {
				try {
					// When the logger refuses more anomalies, the wrapped TreeProcessingException
					// propagates out of the rule loops and runRules, ending validation of the
					// block.
					reportLogger.logResult(result);
				} catch (final TooManyAnomaliesException e) {
					//Interruption de l'execution
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	/**
	 * Checks the inhibition setting for ruleFullId before delegating to checkRule.
	 */
	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException{
		// The rule runs unless its property value equals the INACTIVE literal ignoring case; a
		// missing property file, a missing key or any other value lets it run.
		if(ruleInhibitionProperties == null || ((ruleInhibitionProperties.get(ruleFullId)) == null
				|| !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))) {
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Erases the given field index on each block of the iterable, used on the context list built
	 * in runRules.
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		for(final Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();){
			final IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}

}
