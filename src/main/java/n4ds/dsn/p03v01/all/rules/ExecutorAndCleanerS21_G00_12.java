/*
 * Validates one S21_G00_12 message block by running syntactic rules from a registry and two fixed
 * business rules, then reports failed results to a report logger. runRules wraps the block in a
 * one-element list keyed "S21_G00_12", and each semantic dispatch method reads that list back by
 * the same key. Every rule call goes through checkRule, which catches rule exceptions and passes
 * any result to reportResult. Business rules also pass first through execRule, which skips a rule
 * when the inhibition properties mark its identifier inactive. Only a report logger saying there
 * are too many anomalies stops processing, as a TreeProcessingException.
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

public class ExecutorAndCleanerS21_G00_12 implements IExecutorAndCleaner, StructureConstants {

	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_12.class);
	private final StandardAccessor modelAccessor;
	private final IRuleRegistry syntacticRuleRegistry;
	private final Properties ruleInhibitionProperties;
	/**
	 * Built once in the constructor with the shared model accessor and reused for every block this
	 * executor checks.
	 */
	final RuleS21_G00_12_003_CSL_11 ruleS21_G00_12_003_CSL_11;
	final RuleS21_G00_12_003_CSL_12 ruleS21_G00_12_003_CSL_12;
	public ExecutorAndCleanerS21_G00_12(final StandardAccessor modelAccessor,  IRuleRegistry syntacticRuleRegistry, Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
		this.ruleS21_G00_12_003_CSL_11 = new RuleS21_G00_12_003_CSL_11(modelAccessor);
		this.ruleS21_G00_12_003_CSL_12 = new RuleS21_G00_12_003_CSL_12(modelAccessor);
	}
	@Override
	public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger, final boolean validateSyntactic, final boolean validateSemantic, final boolean unloadingActivated) throws TreeProcessingException {
		// The map lets the dispatch methods fetch their blocks by context name; it always holds
		// the single key "S21_G00_12".
		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();
		 // A one-element list, so the dispatch loops below run their rules exactly once per
		 // runRules call.
		 final Iterable<IMessageBlock>ctxt = Stream.of(block).collect(Collectors.toList());

		msgBlockList.put("S21_G00_12",ctxt);
		 
		if (validateSyntactic) {

			// The registry picks the rules from the block's own description plus the declaration,
			// so which syntactic rules run can change with the declaration.
			final Set<? extends IRule> ruleSet = this.syntacticRuleRegistry.getRulesForContext(
					(BlockDescription) block.getStandardBlockDescription(), declaration);

			final Iterator<? extends IRule> iterator = ruleSet.iterator();
			while (iterator.hasNext()) {
				final IRule rule = iterator.next();

				this.checkRule(rule, block, theReportLogger);
			}
		}

		// Business rules are executed within a try catch
		if (validateSemantic) {
			if (declType != null) {
				// Mensuelle and AMORCAGE run both CSL rules; the other six listed types reach
				// methods with empty bodies, so no business rule runs for them. An enum value not
				// listed here throws IllegalArgumentException.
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
			}
			else {
				// With no declaration type known, both CSL rules run, exactly as for Mensuelle.
				executeAllRules(theReportLogger, msgBlockList);
				
			}
		}
	}
	
	 private void executeRulesForDeclDSN_Mensuelle(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException{
		{
			final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_12").iterator();
			
			while (iterator.hasNext()) {
				final IMessageBlock blockRuleCtxt = iterator.next();
				
				// CSL-11 runs before CSL-12 on the same block; if CSL-11's report overflows the
				// logger, the TreeProcessingException stops CSL-12 from running.
				execRule(ruleS21_G00_12_003_CSL_11,"S21.G00.12.003/CSL-11",blockRuleCtxt,theReportLogger);
				
				execRule(ruleS21_G00_12_003_CSL_12,"S21.G00.12.003/CSL-12",blockRuleCtxt,theReportLogger);
				
			}
		}
	 }
	
	
	 private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException{

	 }
	
	 private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException{

	 }
	
	 private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException{

	 }
	
	 private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException{
		{
			final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_12").iterator();
			
			while (iterator.hasNext()) {
				final IMessageBlock blockRuleCtxt = iterator.next();
				
				execRule(ruleS21_G00_12_003_CSL_11,"S21.G00.12.003/CSL-11",blockRuleCtxt,theReportLogger);
				
				execRule(ruleS21_G00_12_003_CSL_12,"S21.G00.12.003/CSL-12",blockRuleCtxt,theReportLogger);
				
			}
		}
	 }
	
	 private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException{

	 }
	
	 private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException{

	 }
	
	 private void executeRulesForDeclDSN_NEANT(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException{

	 }
	
	private void executeAllRules(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList)  throws TreeProcessingException{

	  {
		  // Same lookup key as in runRules; a different key would return null and fail on
		  // iterator().
		  final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_12").iterator();
			
			while (iterator.hasNext()) {
				final IMessageBlock blockRuleCtxt = iterator.next();
				
				execRule(ruleS21_G00_12_003_CSL_11,"S21.G00.12.003/CSL-11",blockRuleCtxt,theReportLogger);
				
				execRule(ruleS21_G00_12_003_CSL_12,"S21.G00.12.003/CSL-12",blockRuleCtxt,theReportLogger);
				
			}	
	  }

	}

	/**
	 * Runs one rule and hands its result to reportResult; a failing rule leaves result null, so
	 * nothing is reported for it.
	 */
	private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;
		try {
			result = rule.run(messageBlock);

		}
		catch (Exception e) {

			LOGGER.error(new StringBuilder("Problem with the executed rule ")
					.append(rule.getClass().getSimpleName())
					.append(" - ").append(e.getClass().getName())
					.append(", message = ").append(e.getMessage()).toString());
			
			// The cause is logged separately only when present and distinct from the exception
			// itself, which avoids logging the same exception twice.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName())
						.append(", message = ").append(e.getCause().getMessage()).toString());
			}

			// The warning passes the exception object as well, so the stack trace appears in the
			// log along with the rule code.
			this.LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode())
					.append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
			
		}
		this.reportResult(result, reportLogger);
	}

	/**
	 * A null result, as left by a crashed rule, is ignored.
	 */
	private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			// The rule result is expected to be a Boolean; only false counts as an anomaly and is
			// sent to the logger.
			final Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// Wrapping the overflow into TreeProcessingException is what lets it escape
					// checkRule, whose catch block never sees reportResult.
					throw new TreeProcessingException(e);
				}
			}
		}
	}
	
	/**
	 * ruleFullId is the key looked up in the inhibition properties, written with dots and a slash,
	 * for example "S21.G00.12.003/CSL-11".
	 */
	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
		
		// The rule runs when there are no properties, when the key is absent, or when its value
		// differs from RuleCriticity.INACTIVE's literal after both are lower-cased. For example, a
		// value equal to that literal in upper or lower case skips the rule, while any other value
		// lets it run.
		if (this.ruleInhibitionProperties == null || this.ruleInhibitionProperties.get(ruleFullId) == null 
			|| !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))	{
			checkRule(rule,blockRuleCtxt,theReportLogger);
		}
								
	}

	
	/**
	 * Erases the field with index fieldToClean from every block in the iterable, changing those
	 * blocks in place.
	 */
	private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
		final Iterator<IMessageBlock> iterator = blockIt.iterator();
		while (iterator.hasNext()) {
			final IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);

		}
	}
}
