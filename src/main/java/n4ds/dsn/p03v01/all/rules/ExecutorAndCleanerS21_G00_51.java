/*
 * Checks one S21_G00_51 message block and, when unloading is on, erases some of its fields and
 * fields of its child blocks. runRules first runs the registry's syntactic rules on the block. If
 * unloading is on, it then erases fields 7 to 10. Next it runs the semantic rule instances held as
 * fields, choosing the set by declaration type. Each semantic rule passes through execRule, which
 * skips rules marked inactive, and then checkRule, which runs the rule and sends a failed result
 * to the report through reportResult.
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

public class ExecutorAndCleanerS21_G00_51 implements IExecutorAndCleaner, StructureConstants {
	
private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_51.class);

	
	/**
	 * Handed to each semantic rule in the constructor; the methods below never read it again.
	 */
	private final StandardAccessor modelAccessor;
		
	/**
	 * Supplies the syntactic rules that match the block's description and the declaration; they
	 * run in the order its set iterator returns them.
	 */
	private final IRuleRegistry syntacticRuleRegistry;
	
	/**
	 * Maps a full rule id such as "S21.G00.51.012/SIG-11" to a criticity literal; it may be null,
	 * and then every semantic rule runs.
	 */
	private final Properties ruleInhibitionProperties;

	/**
	 * Each rule instance is built once in the constructor and reused for every block this executor
	 * checks; the two S21_G00_53 rules are still run against the S21_G00_51 block itself.
	 */
	final RuleS21_G00_51_002_CCH_11 ruleS21_G00_51_002_CCH_11;
	final RuleS21_G00_51_010_CSL_11 ruleS21_G00_51_010_CSL_11;
	final RuleS21_G00_51_012_CCH_12 ruleS21_G00_51_012_CCH_12;
	final RuleS21_G00_51_012_SIG_11 ruleS21_G00_51_012_SIG_11;
	final RuleS21_G00_51_012_SIG_13 ruleS21_G00_51_012_SIG_13;
	final RuleS21_G00_53_001_CCH_11 ruleS21_G00_53_001_CCH_11;
	final RuleS21_G00_53_001_CCH_12 ruleS21_G00_53_001_CCH_12;
		

	public ExecutorAndCleanerS21_G00_51(StandardAccessor modelAccessor, 
			IRuleRegistry syntacticRuleRegistry,
			Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
		this.ruleS21_G00_51_002_CCH_11 = new RuleS21_G00_51_002_CCH_11(modelAccessor);
		this.ruleS21_G00_51_010_CSL_11 = new RuleS21_G00_51_010_CSL_11(modelAccessor);
		this.ruleS21_G00_51_012_CCH_12 = new RuleS21_G00_51_012_CCH_12(modelAccessor);
		this.ruleS21_G00_51_012_SIG_11 = new RuleS21_G00_51_012_SIG_11(modelAccessor);
		this.ruleS21_G00_51_012_SIG_13 = new RuleS21_G00_51_012_SIG_13(modelAccessor);
		this.ruleS21_G00_53_001_CCH_11 = new RuleS21_G00_53_001_CCH_11(modelAccessor);
		this.ruleS21_G00_53_001_CCH_12 = new RuleS21_G00_53_001_CCH_12(modelAccessor);
	}
		
	/** {@inheritDoc} 
	 * @throws TreeProcessingException **/
	@Override
	public void runRules(IMessageBlock block,
			DeclarationDescription declaration,
			RuleRegistryHelper.NormDeclarationType declType, 
			IReportLogger theReportLogger,
			boolean validateSyntactic, 
			boolean validateSemantic,
			boolean unloadingActivated) throws TreeProcessingException{
		// Keyed by block code; the semantic methods read only the "S21_G00_51" entry, which holds
		// just this one block.
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
				
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S21_G00_51", ctxt);	

		// Syntactic rules run before the unloading erase below, so they still see fields 7 to 10
		// as they were received.
		if(validateSyntactic){
			//Launch all syntactic checking
			Set<? extends IRule> ruleSet = this.syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
			for(Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();){
				final IRule rule = iterator.next();
				this.checkRule(rule, block, theReportLogger);
			}
		}
		
		// The erase happens before semantic validation, so semantic rules see the block without
		// fields 7 to 10.
		if(unloadingActivated){
			//Cleaning: erase fields 7 to 10 of the block
			block.eraseField(7);
			block.eraseField(8);
			block.eraseField(9);
			block.eraseField(10);
		}
		
		if(validateSemantic){
			// A null type runs the full rule set; an enum constant the switch does not list
			// reaches default and throws IllegalArgumentException.
			if(declType != null){
				//launch rules for specific decltype
				switch(declType){
				case DSN_Mensuelle:
					executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList);break;
				case DSN_SIGNAL_REPRISE_TRAVAIL:
					executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(theReportLogger, msgBlockList);break;
				case DSN_SIGNAL_ARRET_TRAVAIL:
					executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(theReportLogger, msgBlockList);break;
				case DSN_SIGNAL_FIN_CONTRAT_UNIQUE:
					executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(theReportLogger, msgBlockList);break;
				case DSN_SIGNAL_AMORCAGE:
					executeRulesForDeclDSN_SIGNAL_AMORCAGE(theReportLogger, msgBlockList);break;
				case DSN_SUBSTITUTION:
					executeRulesForDeclDSN_SUBSTITUTION(theReportLogger, msgBlockList);break;
				case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE:
					executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger, msgBlockList);break;
				case DSN_NEANT:
					executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);break;
				default:
					throw new IllegalArgumentException();	
				}
			}else{
				//launch all rules
				executeAllRules(theReportLogger, msgBlockList);
			}
			// On this path the child list is only stored in the map after the semantic rules have
			// run; none of its fields are erased here.
			if(unloadingActivated){
				msgBlockList.put("S21_G00_53", this.getMessageBlockS21_G00_53(ctxt));
			}
		}else{
			// With semantic validation off and unloading on, the children are gathered from the
			// same block and field 0 of each is erased; with both flags off nothing happens after
			// the syntactic step.
			if(unloadingActivated){
				//Collect the S21_G00_53 child blocks and erase their field 0
				msgBlockList.put("S21_G00_53", this.getMessageBlockS21_G00_53(ctxt));
				this.removeField(msgBlockList.get("S21_G00_53"),0);
			}
		}
	}
	
	/**
	 * Flattens, for each block in ctxt, the collection returned by getBlock(0) into one list and
	 * drops null entries; a null ctxt yields an empty list. For example, one parent whose
	 * getBlock(0) gives [a, null, b] produces [a, b].
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_53(Iterable<IMessageBlock> ctxt){
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		Stream<IMessageBlock> s21_G00_53Stream = ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_53 = s21_G00_53Stream.collect(Collectors.toList());
		return s21_G00_53;
	}
	
	/**
	 * Runs the seven rules in a fixed order on each S21_G00_51 block; a TreeProcessingException
	 * from any of them skips the rest, including any later blocks.
	 */
	private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		IMessageBlock blockRuleCtxt;
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_51").iterator(); iterator.hasNext();) { 
			blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_51_002_CCH_11, "S21.G00.51.002/CCH-11", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_51_010_CSL_11, "S21.G00.51.010/CSL-11", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_51_012_CCH_12, "S21.G00.51.012/CCH-12", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_51_012_SIG_11, "S21.G00.51.012/SIG-11", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_51_012_SIG_13, "S21.G00.51.012/SIG-13", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_53_001_CCH_11, "S21.G00.53.001/CCH-11", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_53_001_CCH_12, "S21.G00.53.001/CCH-12", blockRuleCtxt, theReportLogger);
		}
	}
	
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		
	}
	
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		
	}
	
	/**
	 * Uses the same seven rules, in the same order, as the monthly set.
	 */
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		IMessageBlock blockRuleCtxt;
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_51").iterator(); iterator.hasNext();) { 
			blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_51_002_CCH_11, "S21.G00.51.002/CCH-11", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_51_010_CSL_11, "S21.G00.51.010/CSL-11", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_51_012_CCH_12, "S21.G00.51.012/CCH-12", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_51_012_SIG_11, "S21.G00.51.012/SIG-11", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_51_012_SIG_13, "S21.G00.51.012/SIG-13", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_53_001_CCH_11, "S21.G00.53.001/CCH-11", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_53_001_CCH_12, "S21.G00.53.001/CCH-12", blockRuleCtxt, theReportLogger);
		}
	}
	
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		
	}
	
	/**
	 * Uses the monthly set minus the two S21.G00.53.001 checks.
	 */
	private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		IMessageBlock blockRuleCtxt;
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_51").iterator(); iterator.hasNext();) { 
			blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_51_002_CCH_11, "S21.G00.51.002/CCH-11", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_51_010_CSL_11, "S21.G00.51.010/CSL-11", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_51_012_CCH_12, "S21.G00.51.012/CCH-12", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_51_012_SIG_11, "S21.G00.51.012/SIG-11", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_51_012_SIG_13, "S21.G00.51.012/SIG-13", blockRuleCtxt, theReportLogger);
		}
	}
	
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		
	}
	
	/**
	 * Only the S21.G00.53.001/CCH-12 check runs for this declaration type.
	 */
	private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		IMessageBlock blockRuleCtxt;
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_51").iterator(); iterator.hasNext();) { 
			blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_53_001_CCH_12, "S21.G00.53.001/CCH-12", blockRuleCtxt, theReportLogger);
		}
	}
		
	/**
	 * Called when no declaration type is given; it runs the same seven rules as the monthly set.
	 */
	private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		IMessageBlock blockRuleCtxt;
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_51").iterator(); iterator.hasNext();) { 
			blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_51_002_CCH_11, "S21.G00.51.002/CCH-11", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_51_010_CSL_11, "S21.G00.51.010/CSL-11", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_51_012_CCH_12, "S21.G00.51.012/CCH-12", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_51_012_SIG_11, "S21.G00.51.012/SIG-11", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_51_012_SIG_13, "S21.G00.51.012/SIG-13", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_53_001_CCH_11, "S21.G00.53.001/CCH-11", blockRuleCtxt, theReportLogger);
	execRule(ruleS21_G00_53_001_CCH_12, "S21.G00.53.001/CCH-12", blockRuleCtxt, theReportLogger);
		}
	}
	
	/**
	 * Any exception from the rule is logged and swallowed. The result then stays null, so nothing
	 * is reported and the caller's remaining rules still run. Only a TooManyAnomaliesException
	 * raised while reporting escapes, as TreeProcessingException.
	 */
	private void checkRule(final IRule rule, final IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException{
		IRuleResult result = null;

		try {
			result = rule.run(messageBlock);
		} catch (Exception e) {
			// If a rule execution causes an unexpected problem,
			// log the exception but do not stop control
			
			LOGGER.error(new StringBuilder("Problem with the executed rule ")
						.append(rule.getClass().getSimpleName())
						.append(" - ")
						.append(e.getClass().getName())
						.append(", message = ")
						.append(e.getMessage())
						.toString());

				// The cause is logged on its own line only when it exists and differs from the
				// exception, so a self-referencing cause is not printed twice.
				if(e.getCause() != null && e.getCause() != e) {
					LOGGER.error(new StringBuilder(e.getCause().getClass().getName())
							.append(", message = ")
							.append(e.getCause().getMessage())
							.toString());
				}
				LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode())
						.append("'' cause an unexpected exception : ").append(e.getMessage())
						.toString()
						, e);
		}

		
		reportResult(result, reportLogger);
		
	}
	
	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException{
		if (result != null) {
		        // The rule result is read as a Boolean; true means the check passed and nothing is
		        // written to the report.
		        final Boolean resultSuccess = (Boolean) result.getResult();
		        if (!resultSuccess) { 
		        	// Result is in error : add it to the report
		        	try {
						// A TooManyAnomaliesException is wrapped so it leaves runRules as
						// TreeProcessingException, which ends processing of this block and skips
						// any rules not yet run.
						reportLogger.logResult(result);
					} catch (TooManyAnomaliesException e) {
						//Propagate the exception
						throw new TreeProcessingException(e);
					}
		        }	        	
		}	
	}
	
	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException{
		// A rule is skipped only when its full id maps to a value whose string form equals the
		// INACTIVE literal, ignoring case. A null property table, a missing entry or any other
		// value lets it run. For example, an entry for "S21.G00.51.002/CCH-11" set to the INACTIVE
		// literal in upper case skips that rule.
		if (this.ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null 
				|| !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())){
			this.checkRule(rule, blockRuleCtxt, theReportLogger);}	
	}
	
	/**
	 * Erases the given field index on every block of the iterable, in iteration order; an empty
	 * iterable changes nothing.
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean){
		for(Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();){
			IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);	
		}
	}
}
