/*
 * Runs validation rules against a single message block and can then erase two of its fields.
 * runRules asks the registry for the syntactic rules that match the block's description and the
 * declaration, and hands each rule to checkRule. checkRule catches any exception a rule throws and
 * passes the result to reportResult, so only failed results reach the report logger. When
 * unloading is on, fields 1 and 2 are erased after every rule has run, and the declaration type is
 * then checked against a fixed list. execRule runs checkRule only when the inhibition properties
 * allow it, and removeField erases one field across several blocks.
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

public class ExecutorAndCleanerS21_G00_98 implements IExecutorAndCleaner, StructureConstants {
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_98.class);
	
	private final StandardAccessor modelAccessor;
	/**
	 * Source of the rules that runRules executes, looked up by block description and declaration.
	 */
	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * Maps a rule id to a criticity text that execRule compares with INACTIVE; a null reference
	 * lets every rule run.
	 */
	private final Properties ruleInhibitionProperties;

	public ExecutorAndCleanerS21_G00_98(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry,
			Properties ruleInhibitionProperties) {
		super();
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
	}

	/* (non-Javadoc)
	 * @see n4ds.dsn.p03v01.all.rules.IExecutorAndCleaner#runRules(fr.brisalor.saturne.validator.message.api.IMessageBlock, fr.brisalor.saturne.api.model.access.DeclarationDescription, n4ds.dsn.p03v01.all.rules.RuleRegistryHelper.NormDeclarationType, fr.brisalor.saturne.validator.report.IReportLogger, boolean, boolean, boolean)
	 */
	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration,
			RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic,
			boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {

		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();

		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S21_G00_98", ctxt);

		/**********************************************************/
		// SYNTACTIC REGISTERED RULES : LOOP ON THE GROUP'S RULES
		/**********************************************************/
		if (validateSyntactic) {
			// The returned set may be empty, in which case no rule runs; rules run in the set's
			// own iteration order.
			Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(),
					declaration);
			for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
				IRule rule = iterator.next();
				// Every rule sees the same block; a TreeProcessingException from reporting leaves
				// this loop and skips the unloading and semantic steps.
				checkRule(rule, block, theReportLogger);
			}
		}

		/**********************************************************/
		// FIELDS UNLOADING
		/**********************************************************/
		if (unloadingActivated) {
			// Erasure comes after the rule loop so syntactic rules still read fields 1 and 2;
			// moving it earlier would change what they validate.
			block.eraseField(1);
			block.eraseField(2);
		}

		/**********************************************************/
		// SEMANTIC RULES : BY DECLARATION TYPE
		/**********************************************************/

		if (validateSemantic == true && declType != null) {
			// TODO
			switch (declType) {
			case DSN_Mensuelle:
				break;
			case DSN_SIGNAL_REPRISE_TRAVAIL:
				break;
			case DSN_SIGNAL_ARRET_TRAVAIL:
				break;
			case DSN_SIGNAL_FIN_CONTRAT_UNIQUE:
				break;
			case DSN_SIGNAL_AMORCAGE:
				break;
			case DSN_SUBSTITUTION:
				break;
			case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE:
				break;
			case DSN_NEANT:
				break;
			default:
				// The listed types end the method with no further work; any other value throws,
				// while a null type or validateSemantic false skips the switch entirely.
				throw new IllegalArgumentException();
			}
		}
	}
	
	 /**
	 * Check a rule.
	 * @param rule
	 * @param messageBlock
	 * @param reportLogger
	 * @throws TreeProcessingException 
	 */
	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger)
			throws TreeProcessingException {

		IRuleResult result = null;

		try {
			// Any Exception thrown here is logged and swallowed, leaving result null so the loop
			// in runRules moves on to the next rule.
			result = rule.run(messageBlock);
		} catch (Exception e) {
			LOGGER.error(
					"Problem with the executed rule " + rule.getClass().getSimpleName() + " - " + e.getClass().getName()
							+ ", message = " + e.getMessage());
			// The cause gets its own line only when present and distinct from the exception, so a
			// self-referencing cause is not printed twice.
			if (e.getCause() != null && e.getCause() != e) { // soit exception
																// non null, soit
																// autre que
																// l'exception
																// elle meme
				LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
			}

			LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(),
					e);
		}
		// Called even after a failure; a null result makes reportResult do nothing.
		reportResult(result, reportLogger);
	}

	/**
	 * Retrieve the result of a rule execution and log it.
	 * @param result
	 * @param reportLogger the report Logger
	 * @throws TreeProcessingException 
	 */
	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {

		if (result != null) {
			// The payload is read as a Boolean: true means the rule passed and nothing is logged.
			Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// Wrapping the reporting limit as a TreeProcessingException propagates it
					// through checkRule to the caller of runRules.
					throw new TreeProcessingException(
					        e);
				}
			}
		}
	}
	
	/**
	 * Check the rule if it is not within the inhibition list.<br/>
	 * 
	 *  */
	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
		
		// Vérification que l'id de la règle est bien actif
		if ((ruleInhibitionProperties == null)
				|| (ruleInhibitionProperties.get(ruleFullId) == null)
				|| !(RuleCriticity.INACTIVE.getLiteral().toLowerCase()
						.equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))) {

			// Runs unless the properties hold an entry for ruleFullId whose text equals INACTIVE's
			// literal ignoring case; null properties or a missing id both let the rule run.
			checkRule(rule, blockRuleCtxt, theReportLogger);
		} 
	}
	
	/**
	 * Erase the field fieldToClean in each of the blocks that compose blockIt.
	 * @param blockIt the blocks collection.
	 * @param fieldToClean ID of the field to clean.
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		// Each block in the iterable loses the same field; an empty iterable changes nothing.
		for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
			IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}	
}
