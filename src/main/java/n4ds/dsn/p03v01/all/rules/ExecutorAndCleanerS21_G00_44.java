/*
 * Validates one S21_G00_44 message block and can then clear two of its fields. Syntactic rules
 * from the registry run first when requested, then the semantic rules chosen by declaration type,
 * each skipped if the inhibition properties mark it inactive. Failed results go to the report
 * logger, and a TooManyAnomaliesException there becomes a TreeProcessingException that ends the
 * run. When semantic validation and unloading are both enabled, fields 1 and 3 are erased only
 * after every rule has run.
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
 * Top elements Executor And Cleaner
 */
public class ExecutorAndCleanerS21_G00_44 implements IExecutorAndCleaner,StructureConstants {

	/**
	 * Used only by checkRule to record a rule that threw; the exception is logged and not
	 * rethrown.
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_44.class); 

	/**
	 * Handed to each semantic rule in the constructor; this class makes no other use of it.
	 */
	private final StandardAccessor modelAccessor;
	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * Maps a rule id such as "S21.G00.44.001/CCH-11" to a criticity literal; may be null, in which
	 * case no rule is inhibited.
	 */
	private final Properties ruleInhibitionProperties;



	/**
	 * Semantic rule instances built once in the constructor and reused by every runRules call and
	 * by every declaration type that runs them.
	 */
	final RuleS21_G00_44_001_CCH_11 ruleS21_G00_44_001_CCH_11;
	final RuleS21_G00_44_001_CCH_12 ruleS21_G00_44_001_CCH_12;
	final RuleS21_G00_44_004_CCH_11 ruleS21_G00_44_004_CCH_11;
	final RuleS21_G00_44_004_CRE_11 ruleS21_G00_44_004_CRE_11;

	/**
	 * Constructor
	 * @param modelAccessor : model accessor given to the semantic rules
	 * @param syntacticRuleRegistry : registry of the syntactic rules
	 * @param ruleInhibitionProperties : rule inhibition properties
	 */
	public ExecutorAndCleanerS21_G00_44(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry, Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		this.ruleS21_G00_44_001_CCH_11 = new RuleS21_G00_44_001_CCH_11(modelAccessor);
		this.ruleS21_G00_44_001_CCH_12 = new RuleS21_G00_44_001_CCH_12(modelAccessor);
		this.ruleS21_G00_44_004_CCH_11 = new RuleS21_G00_44_004_CCH_11(modelAccessor);
		this.ruleS21_G00_44_004_CRE_11 = new RuleS21_G00_44_004_CRE_11(modelAccessor);
	}
	/**
	 * Rule Executor and Field Cleaner 
	 * @param block : message block
	 * @param declaration : declaration description
	 * @param declType : declaration type
	 * @param theReportLogger : report logger
	 * @param validateSyntactic : boolean
	 * @param validateSemantic : boolean
	 * @param unloadingActivated : boolean
	 */
	@Override
	public void runRules(final IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType,
			final IReportLogger theReportLogger, final boolean validateSyntactic,
			final boolean validateSemantic, final boolean unloadingActivated) throws TreeProcessingException {

		// Keyed by the block name; the semantic methods and the erasure look up "S21_G00_44", so a
		// different key here would give them null and a NullPointerException in their loops.
		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		// A one-element list holding the given block, so the semantic loops run exactly once per
		// call.
		final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S21_G00_44", ctxt);

		if (validateSyntactic) {
			// Syntactic rules are selected from the block's own description and the declaration;
			// the cast throws ClassCastException if that description is not a BlockDescription.
			final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
			for (final IRule rule : ruleSet) {
				checkRule(rule, block, theReportLogger);
			}
		}

		// Erasure is nested inside this branch, so with validateSemantic false fields are never
		// erased, whatever unloadingActivated says.
		if (validateSemantic) {
			if (declType != null) {
				switch (declType) {
				case DSN_Mensuelle:
					executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList);
					break;
				// For this type and the next ones up to DSN_NEANT the called methods run no rule,
				// so such blocks get only the syntactic checks and, if enabled, the erasure.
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
				// Any enum constant not listed above throws instead of being silently skipped.
				default:
					throw new IllegalArgumentException();
				}
			} else {
				// Without a declaration type all four semantic rules run, the same set as for
				// DSN_Mensuelle and DSN_NEANT.
				executeAllRules(theReportLogger, msgBlockList);
			}

			// Erasure comes after every rule has run on the block, so moving it earlier would hand
			// the rules a block without those fields.
			if (unloadingActivated) {
				removeField(msgBlockList.get("S21_G00_44"),1);
				removeField(msgBlockList.get("S21_G00_44"),3);
			} 
		}

	}
	private void executeRulesForDeclDSN_Mensuelle(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for(final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_44")) {

			// Rules run in this fixed order, each checked against the inhibition properties on its
			// own; a TreeProcessingException from reporting skips the remaining rules and the
			// erasure.
			this.execRule(ruleS21_G00_44_001_CCH_11, "S21.G00.44.001/CCH-11", blockRuleCtxt, theReportLogger);
			this.execRule(ruleS21_G00_44_001_CCH_12, "S21.G00.44.001/CCH-12", blockRuleCtxt, theReportLogger);
			this.execRule(ruleS21_G00_44_004_CCH_11, "S21.G00.44.004/CCH-11", blockRuleCtxt, theReportLogger);
			this.execRule(ruleS21_G00_44_004_CRE_11, "S21.G00.44.004/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}

	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}

	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}

	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}

	private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}

	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(
			final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList)
					throws TreeProcessingException {

	}

	private void executeRulesForDeclDSN_NEANT(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		// Same four rules in the same order as for DSN_Mensuelle.
		for(final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_44")) {


			this.execRule(ruleS21_G00_44_001_CCH_11, "S21.G00.44.001/CCH-11", blockRuleCtxt, theReportLogger);
			this.execRule(ruleS21_G00_44_001_CCH_12, "S21.G00.44.001/CCH-12", blockRuleCtxt, theReportLogger);
			this.execRule(ruleS21_G00_44_004_CCH_11, "S21.G00.44.004/CCH-11", blockRuleCtxt, theReportLogger);
			this.execRule(ruleS21_G00_44_004_CRE_11, "S21.G00.44.004/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeAllRules(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for(final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_44")) {

			this.execRule(ruleS21_G00_44_001_CCH_11, "S21.G00.44.001/CCH-11", blockRuleCtxt, theReportLogger);
			this.execRule(ruleS21_G00_44_001_CCH_12, "S21.G00.44.001/CCH-12", blockRuleCtxt, theReportLogger);
			this.execRule(ruleS21_G00_44_004_CCH_11, "S21.G00.44.004/CCH-11", blockRuleCtxt, theReportLogger);
			this.execRule(ruleS21_G00_44_004_CRE_11, "S21.G00.44.004/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}



	/**
	 * Runs the rule on the block, logs any exception and reports the result
	 */
	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
		// Stays null when the rule throws, which makes reportResult do nothing, so one broken rule
		// does not stop the rules after it.
		IRuleResult result = null;
		try {
			result = rule.run(messageBlock);
		} catch (Exception e) {
			LOGGER.error("Problem with the executed rule "+rule.getClass().getSimpleName()+" - "+e.getClass().getName()+", message = "+e.getMessage());
			// The cause is logged only when it exists and differs from the exception itself,
			// avoiding a repeated line for self-caused exceptions.
			if( e.getCause() != null && e.getCause() != e ) {
				LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
			}
			// The stack trace is kept at warn level with the rule code, while the error lines
			// above give the class names.
			LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
		}
		reportResult(result, reportLogger);
	}
	/**
	 * Logs a failed result to the report logger
	 */
	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
		if ( result != null) {
			// getResult must return a non-null Boolean here; true means the rule passed and
			// nothing is reported.
			Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// Wrapping turns the logger's anomaly limit into the checked exception
					// runRules declares, which ends validation of this block and propagates to the
					// caller.
					throw new TreeProcessingException(e);
				} 
			}
		}
	}
	/**
	 * Checks the rule identified by ruleFullId unless it is inhibited
	 * @param rule : rule to run
	 * @param ruleFullId : rule identifier in the inhibition properties
	 * @param blockRuleCtxt : message block
	 * @param theReportLogger : report logger
	 */
	private void execRule(final IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException {
		//Evaluate: check the rule unless it is inhibited by a property
		if (ruleInhibitionProperties==null || ruleInhibitionProperties.get(ruleFullId) == null || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}
	/**
	 * Erases the given field number in every block of the iterable; here that iterable holds the
	 * single block passed to runRules.
	 */
	private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
		Iterator<IMessageBlock> iterator = blockIt.iterator();
		while(iterator.hasNext()) {
			IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}

}
