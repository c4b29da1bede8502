/*
 * Validates one S21_G00_73 message block in three ordered phases. First, syntactic rules are
 * fetched from the registry. Second, fields 1, 2, 5, 7, 8 and 9 are erased when unloading is on.
 * Third, semantic rules chosen by declaration type run, and fields 4, 6 and 10 are erased
 * afterwards. Semantic rules go through execRule, which skips inhibited rules, then checkRule,
 * which logs and swallows rule exceptions, then reportResult, which logs only failures. An anomaly
 * overflow in the report logger aborts processing as a TreeProcessingException.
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

/**
 * The four semantic rule objects are built once per executor and reused for every block passed to
 * runRules, so they all share the same model accessor.
 */
public class ExecutorAndCleanerS21_G00_73 implements IExecutorAndCleaner, StructureConstants {

	/**
	 * Used only by checkRule to record rules that throw during execution.
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_73.class);

	/**
	 * mappings to message blocks model.
	 */
	private final StandardAccessor modelAccessor;
	
	
	/**
	 * implémentation des règles syntaxiques.
	 */
	private final IRuleRegistry syntacticRuleRegistry;
	
	
	/** propriétés d'inhibition des règles */
	private final Properties ruleInhibitionProperties;

	
	/**
	 * Each rule is paired in execRule with an identifier such as "S21.G00.73.005/CCH-11", which is
	 * the key looked up in the inhibition properties.
	 */
	final RuleS21_G00_73_005_CCH_11 ruleS21_G00_73_005_CCH_11;
	final RuleS21_G00_73_007_CCH_11 ruleS21_G00_73_007_CCH_11;
	final RuleS21_G00_73_007_CCH_12 ruleS21_G00_73_007_CCH_12;
	final RuleS21_G00_73_011_CCH_11 ruleS21_G00_73_011_CCH_11;
	
	/**
	 * Constructeur.
	 * 
	 * @param modelAccessor
	 * @param syntacticRuleRegistry
	 * @param ruleInhibitionProperties
	 */
	public ExecutorAndCleanerS21_G00_73(final StandardAccessor modelAccessor,
			final IRuleRegistry syntacticRuleRegistry,final Properties ruleInhibitionProperties ) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		// May be null; execRule then runs every semantic rule without checking inhibition.
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		// instancier ici chacune des regles de la norme -----------------------
		ruleS21_G00_73_005_CCH_11 = new RuleS21_G00_73_005_CCH_11(modelAccessor); 
		ruleS21_G00_73_007_CCH_11 = new RuleS21_G00_73_007_CCH_11(modelAccessor); 
		ruleS21_G00_73_007_CCH_12 = new RuleS21_G00_73_007_CCH_12(modelAccessor); 
		ruleS21_G00_73_011_CCH_11 = new RuleS21_G00_73_011_CCH_11(modelAccessor); 
		
	}

	

	@Override
	public void runRules(IMessageBlock block,DeclarationDescription declaration,RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger,
			final boolean validateSyntactic, final boolean validateSemantic, final boolean unloadingActivated) throws TreeProcessingException {


		// Wraps the single block in a one-element list keyed "S21_G00_73", so the per-type methods
		// and removeField can iterate uniformly. Every lookup uses this exact key, and a mismatch
		// would make get return null and the loop throw NullPointerException.
		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();

		final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S21_G00_73", ctxt);


		// 1. validation syntaxe ---------------------------------------------------------------
		if (validateSyntactic){
			// Syntactic rules are chosen from the block's standard description, cast to
			// BlockDescription, together with the declaration.
			final Set<? extends IRule> ruleSet =  syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(),declaration);
			// Syntactic rules go straight to checkRule and bypass execRule, so the inhibition
			// properties cannot disable them.
			for(final Iterator<? extends IRule> iterator=ruleSet.iterator();iterator.hasNext();){
				final IRule rule = iterator.next();
				checkRule(rule,block,theReportLogger);		
			}
		}


		// 2. effacement des rubriques à ignorer -----------------------------------------------
		if ( unloadingActivated ){

			// Runs after syntactic checks, so those rules still see these fields, and before
			// semantic rules, which therefore never see them.
			block.eraseField(1);
			block.eraseField(2);
			block.eraseField(5);
			block.eraseField(7);
			block.eraseField(8);
			block.eraseField(9);

		}


		// 3. validation semantique ---------------------------------------------------------------

		if( validateSemantic ){

			// A null declaration type runs every semantic rule rather than a type-specific subset.
			if ( declType != null ){


				// REPRISE_TRAVAIL, ARRET_TRAVAIL, SUBSTITUTION and DECLARATION_PREALABLE_EMBAUCHE
				// map to empty methods and run no semantic rule. NEANT runs only 007/CCH-12, and
				// the remaining listed types run all four. Any enum constant not listed here
				// reaches default and throws IllegalArgumentException.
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

			}else{
				// sans type de déclaration, toutes les règles sont jouées
				executeAllRules(theReportLogger, msgBlockList);

			}

			// Fields 4, 6 and 10 are erased only after semantic rules have read them. Because this
			// sits inside the semantic branch, with unloading on but validateSemantic false these
			// three fields stay in the block.
			if ( unloadingActivated ){	


				removeField(msgBlockList.get("S21_G00_73"),4);
				removeField(msgBlockList.get("S21_G00_73"),6);
				removeField(msgBlockList.get("S21_G00_73"),10);

			}


		}

	}



	/**
	 * Runs all four rules in a fixed order on each block; each can be skipped individually through
	 * its identifier.
	 */
	private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger,final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		// 1. validation des régles pour les rubriques de la méme structure
		// --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		for(final Iterator<IMessageBlock> iterator=msgBlockList.get("S21_G00_73").iterator();iterator.hasNext();){

			final IMessageBlock blockRuleCtxt= iterator.next();
			execRule(ruleS21_G00_73_005_CCH_11,"S21.G00.73.005/CCH-11",blockRuleCtxt,theReportLogger);
			execRule(ruleS21_G00_73_007_CCH_11,"S21.G00.73.007/CCH-11",blockRuleCtxt,theReportLogger);
			execRule(ruleS21_G00_73_007_CCH_12,"S21.G00.73.007/CCH-12",blockRuleCtxt,theReportLogger);
			execRule(ruleS21_G00_73_011_CCH_11,"S21.G00.73.011/CCH-11",blockRuleCtxt,theReportLogger);
		}

	}



	/**
	 * Runs no semantic rule for this declaration type.
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger,final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	}


	/**
	 * Runs no semantic rule for this declaration type.
	 */
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger,final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}


	/**
	 * Same four rules and order as the monthly declaration.
	 */
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger,final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {


		// 1. validation des régles pour les rubriques de la méme structure
		// --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		for(final Iterator<IMessageBlock> iterator=msgBlockList.get("S21_G00_73").iterator();iterator.hasNext();){

			final IMessageBlock blockRuleCtxt= iterator.next();
			execRule(ruleS21_G00_73_005_CCH_11,"S21.G00.73.005/CCH-11",blockRuleCtxt,theReportLogger);
			execRule(ruleS21_G00_73_007_CCH_11,"S21.G00.73.007/CCH-11",blockRuleCtxt,theReportLogger);
			execRule(ruleS21_G00_73_007_CCH_12,"S21.G00.73.007/CCH-12",blockRuleCtxt,theReportLogger);
			execRule(ruleS21_G00_73_011_CCH_11,"S21.G00.73.011/CCH-11",blockRuleCtxt,theReportLogger);
		}

	}


	/**
	 * Same four rules and order as the monthly declaration.
	 */
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger,final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		// 1. validation des régles pour les rubriques de la méme structure
		// --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		for(final Iterator<IMessageBlock> iterator=msgBlockList.get("S21_G00_73").iterator();iterator.hasNext();){

			final IMessageBlock blockRuleCtxt= iterator.next();
			execRule(ruleS21_G00_73_005_CCH_11,"S21.G00.73.005/CCH-11",blockRuleCtxt,theReportLogger);
			execRule(ruleS21_G00_73_007_CCH_11,"S21.G00.73.007/CCH-11",blockRuleCtxt,theReportLogger);
			execRule(ruleS21_G00_73_007_CCH_12,"S21.G00.73.007/CCH-12",blockRuleCtxt,theReportLogger);
			execRule(ruleS21_G00_73_011_CCH_11,"S21.G00.73.011/CCH-11",blockRuleCtxt,theReportLogger);
		}

	}


	/**
	 * Runs no semantic rule for this declaration type.
	 */
	private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger,final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	}


	/**
	 * Runs no semantic rule for this declaration type.
	 */
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger,final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException  {
	}


	/**
	 * Only rule 007/CCH-12 applies to this declaration type.
	 */
	private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger,final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {


		// 1. validation des régles pour les rubriques de la méme structure
		// --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		for(final Iterator<IMessageBlock> iterator=msgBlockList.get("S21_G00_73").iterator();iterator.hasNext();){

			final IMessageBlock blockRuleCtxt= iterator.next();
			execRule(ruleS21_G00_73_007_CCH_12,"S21.G00.73.007/CCH-12",blockRuleCtxt,theReportLogger);
		}

	}



	/**
	 * Fallback when no declaration type is given: all four rules, in the same order as the monthly
	 * declaration.
	 */
	private void executeAllRules(IReportLogger theReportLogger,final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {


		// 1. validation des régles pour les rubriques de la méme structure
		// --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		for(final Iterator<IMessageBlock> iterator=msgBlockList.get("S21_G00_73").iterator();iterator.hasNext();){

			final IMessageBlock blockRuleCtxt= iterator.next();
			execRule(ruleS21_G00_73_005_CCH_11,"S21.G00.73.005/CCH-11",blockRuleCtxt,theReportLogger);
			execRule(ruleS21_G00_73_007_CCH_11,"S21.G00.73.007/CCH-11",blockRuleCtxt,theReportLogger);
			execRule(ruleS21_G00_73_007_CCH_12,"S21.G00.73.007/CCH-12",blockRuleCtxt,theReportLogger);
			execRule(ruleS21_G00_73_011_CCH_11,"S21.G00.73.011/CCH-11",blockRuleCtxt,theReportLogger);
		}

	}



	/**
	 * Runs one rule and forwards its result to reportResult. Any exception from the rule is caught
	 * and logged, which leaves result null, so a failing rule produces no anomaly and the
	 * remaining rules still run. Only an anomaly overflow from reportResult propagates.
	 */
	private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {

		IRuleResult result = null;
		try{
			result = rule.run(messageBlock);
		} catch (Exception e) {
			LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - "
					+ e.getClass().getName() + ", message = " + e.getMessage());
			// Logs the cause separately only when it exists and is not the exception itself, which
			// avoids a duplicate line for self-referencing causes.
			if ((e.getCause() != null) && (e.getCause() != e)) {
				LOGGER.error(e.getCause().getClass().getName() + ", message = "+ e.getCause().getMessage());
			}
			// Logged at warn level with the rule code and full stack trace, under the EXC-3 label.
			LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(),e);
		}
		reportResult(result, reportLogger);		
	}


	/**
	 * A null result, meaning the rule threw, is ignored.
	 */
	private void reportResult(final IRuleResult result,final IReportLogger reportLogger) throws TreeProcessingException {		
		if( result != null ){
			// getResult must return a non-null Boolean here. True means the rule passed and
			// nothing is logged; false hands the whole result to the report logger.
			final Boolean resultSuccess = (Boolean)result.getResult();
			if( resultSuccess == false ){
				try {
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// Wrapping the overflow in a TreeProcessingException stops the remaining rules
					// for this block and propagates out of runRules.
					throw new TreeProcessingException(e);
				}
			}
		}
	}


	private void execRule(final IRule rule,final String ruleFullId,final IMessageBlock blockRuleCtxt,final IReportLogger theReportLogger) throws TreeProcessingException{

		// A rule runs unless the properties contain an entry for its identifier whose value equals
		// the INACTIVE criticity literal, ignoring case. For example, "S21.G00.73.007/CCH-12"
		// mapped to that literal in any letter case skips the rule, while a missing entry or any
		// other value lets it run. The lookup uses get, so only entries stored directly in this
		// Properties table count, not its defaults.
		if ((ruleInhibitionProperties == null) || ((ruleInhibitionProperties != null) && (ruleInhibitionProperties.get(ruleFullId) == null)) || ((ruleInhibitionProperties != null) && (!RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()) ))){
			checkRule(rule,blockRuleCtxt,theReportLogger);
		}

	}


	/**
	 * Erases the same field index in every block of the iterable. runRules passes the one-element
	 * list built for S21_G00_73.
	 */
	private void removeField(final Iterable<IMessageBlock> blockIt,final int fieldToClean){

		for(final Iterator<IMessageBlock> iterator=blockIt.iterator();iterator.hasNext();){
			final IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}

	}



}
