/*
 * Validates one message block and, when unloading is on, erases some of its field values
 * afterwards. runRules first runs the registry's syntactic rules on the block, then erases field
 * 11, then runs the semantic rules picked by the declaration type, then erases fields of the block
 * and of its children. Each semantic rule goes through execRule, which skips rules marked inactive
 * in the inhibition properties, and then through checkRule and reportResult. The eight rule
 * objects are built once in the constructor and reused for every call. A rule that throws is
 * logged and skipped, but too many anomalies stops the whole run.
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
Custom rule executor and cleaner for S21.G00.60*/

public class ExecutorAndCleanerS21_G00_60 implements IExecutorAndCleaner , StructureConstants {

	/** Logger */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_60.class);

	/** The access to the model */
	private final StandardAccessor modelAccessor;

	/** The registry of syntactical rules */
	private final IRuleRegistry syntacticRuleRegistry;

	/**
	 * the properties used to inhibit rule
	 */
	private final Properties ruleInhibitionProperties;

	/** Semantic rules of S21.G00.60 */
	final  RuleS21_G00_60_001_SIG_13 ruleS21_G00_60_001_SIG_13;
	final  RuleS21_G00_60_002_CCH_12 ruleS21_G00_60_002_CCH_12;
	final  RuleS21_G00_60_005_CCH_11 ruleS21_G00_60_005_CCH_11;
	final  RuleS21_G00_60_006_CCH_11 ruleS21_G00_60_006_CCH_11;
	final  RuleS21_G00_60_006_CCH_12 ruleS21_G00_60_006_CCH_12;
	final  RuleS21_G00_60_007_CCH_11 ruleS21_G00_60_007_CCH_11;
	final  RuleS21_G00_60_008_CCH_11 ruleS21_G00_60_008_CCH_11;
	final  RuleS21_G00_60_012_CCH_11 ruleS21_G00_60_012_CCH_11;

	/**
	 * Constructor
	 * @param modelAccessor The access to the model
	 * @param syntacticRuleRegistry The registry of syntactical rules
	 * @param ruleInhibitionProperties The properties used to inhibit rules
	 */
	public ExecutorAndCleanerS21_G00_60(
			final StandardAccessor modelAccessor,
			final IRuleRegistry syntacticRuleRegistry,
			final Properties ruleInhibitionProperties) {
		// The inhibition properties may be null; execRule then runs every semantic rule.
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		// Every rule gets the same model accessor and is reused for each block passed to runRules.
		this.ruleS21_G00_60_001_SIG_13 = new RuleS21_G00_60_001_SIG_13(modelAccessor);
		this.ruleS21_G00_60_002_CCH_12 = new RuleS21_G00_60_002_CCH_12(modelAccessor);
		this.ruleS21_G00_60_005_CCH_11 = new RuleS21_G00_60_005_CCH_11(modelAccessor);
		this.ruleS21_G00_60_006_CCH_11 = new RuleS21_G00_60_006_CCH_11(modelAccessor);
		this.ruleS21_G00_60_006_CCH_12 = new RuleS21_G00_60_006_CCH_12(modelAccessor);
		this.ruleS21_G00_60_007_CCH_11 = new RuleS21_G00_60_007_CCH_11(modelAccessor);
		this.ruleS21_G00_60_008_CCH_11 = new RuleS21_G00_60_008_CCH_11(modelAccessor);
		this.ruleS21_G00_60_012_CCH_11 = new RuleS21_G00_60_012_CCH_11(modelAccessor);
	}

	/**
	 * Steps run in a fixed order: syntactic rules, erasing field 11, semantic rules, then erasing
	 * more fields. Each later step sees the block as the earlier steps left it.
	 */
	@Override
	public void runRules(
			final IMessageBlock block, 
			final DeclarationDescription declaration, 
			final RuleRegistryHelper.NormDeclarationType declType,
			final IReportLogger theReportLogger, 
			final boolean validateSyntactic, 
			final boolean validateSemantic,
			final boolean unloadingActivated) throws TreeProcessingException {
			// Maps a group key to the blocks in that group. It starts with only the incoming block
			// under "S21_G00_60". The child blocks are added under "S21_G00_66" only when
			// unloading.
			Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();
			
			// Wraps the single block in a one-element list, so the per-type methods can loop over
			// a group without a special case.
			Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
			msgBlockList.put("S21_G00_60", ctxt);
			
			// Step 1 : execute syntactical rules
			if (validateSyntactic) {
				// The registry picks rules from this block's description and the declaration. They
				// run through checkRule directly, so the inhibition properties never skip a
				// syntactic rule.
				final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
				final Iterator<? extends IRule> iterator = ruleSet.iterator();
				while (iterator.hasNext()) {
					final IRule rule = iterator.next();
					this.checkRule(rule, block, theReportLogger);
				}
			}

			// Field 11 is unloaded before the semantic validation
			if (unloadingActivated) {
				// Field 11 is erased after the syntactic rules have read it but before any
				// semantic rule runs. This also happens when semantic validation is off.
				block.eraseField(11);
			}
			
			// Step 2 : execute semantical rules
			if (validateSemantic) {
				
				// A null type runs all eight rules. A non-null type not listed below throws
				// IllegalArgumentException, so a new declaration type needs its own case here.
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
					default:
						throw new IllegalArgumentException();
					}
				} else {
					executeAllRules(theReportLogger, msgBlockList);
				}

				if (unloadingActivated) {
					// The children are gathered only after the semantic rules ran, so those rules
					// saw them unchanged.
					msgBlockList.put("S21_G00_66", this.getMessageBlockS21_G00_66(ctxt));
					
					// These erasures must stay after the switch; moving them earlier would hide
					// the values from the semantic rules.
					this.removeField( msgBlockList.get("S21_G00_60") , 2);
					this.removeField( msgBlockList.get("S21_G00_60") , 3);
					this.removeField( msgBlockList.get("S21_G00_60") , 5);
					this.removeField( msgBlockList.get("S21_G00_60") , 6);
					this.removeField( msgBlockList.get("S21_G00_60") , 7);
					this.removeField( msgBlockList.get("S21_G00_66") , 0);					
				}
			}
			
			else { // no semantic validation
				
				if (unloadingActivated) {
					// Without semantic validation, only field 0 of each child is erased. Fields 2,
					// 3, 5, 6 and 7 of the block are kept.
					msgBlockList.put("S21_G00_66", this.getMessageBlockS21_G00_66(ctxt));
					this.removeField( msgBlockList.get("S21_G00_66") , 0);					
				}
			}
	}

	/**
	 * Takes sub-block list 0 of each block, flattens those lists and drops null entries. A null
	 * input gives an empty list. For example, one block whose list 0 holds [a, null, b] gives [a,
	 * b].
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_66(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> ctxtStream = (ctxt == null) 
				? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		
		// S21.G00.66 is extracted from S21.G00.60
		Stream<IMessageBlock> s21_G00_66Stream = ctxtStream
				.map(b -> b.getBlock(0)) // s21_G00_66
				.flatMap(Collection::stream)  
				.filter(Objects::nonNull);
		// Collected into a list because a stream can be read only once, while the result may be
		// iterated again by removeField.
		Iterable<IMessageBlock> s21_G00_66 = s21_G00_66Stream.collect(Collectors.toList());
		return s21_G00_66;
	}

	/**
	 * For this type, every rule except 012/CCH-11 runs. They run in the listed order, which is
	 * also the order in which anomalies reach the report.
	 */
	private void executeRulesForDeclDSN_Mensuelle(
			IReportLogger theReportLogger, 
			 Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_60").iterator();

		while (iterator.hasNext()) {
				final  IMessageBlock blockRuleCtxt = iterator.next();

				execRule( ruleS21_G00_60_001_SIG_13,  "S21.G00.60.001/SIG-13" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_002_CCH_12,  "S21.G00.60.002/CCH-12" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_005_CCH_11,  "S21.G00.60.005/CCH-11" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_006_CCH_11,  "S21.G00.60.006/CCH-11" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_006_CCH_12,  "S21.G00.60.006/CCH-12" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_007_CCH_11,  "S21.G00.60.007/CCH-11" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_008_CCH_11,  "S21.G00.60.008/CCH-11" ,  blockRuleCtxt,   theReportLogger);
		}
	}

	/**
	 * For this type, only 002/CCH-12 and 012/CCH-11 run on each block.
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger,
			 Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_60").iterator();

		while (iterator.hasNext()) {
				final  IMessageBlock blockRuleCtxt = iterator.next();

				execRule( ruleS21_G00_60_002_CCH_12,  "S21.G00.60.002/CCH-12" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_012_CCH_11,  "S21.G00.60.012/CCH-11" ,  blockRuleCtxt,   theReportLogger);
		}
	}

	/**
	 * For this type, every rule except 001/SIG-13 runs.
	 */
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger,
			 Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_60").iterator();

		while (iterator.hasNext()) {
				final  IMessageBlock blockRuleCtxt = iterator.next();

				execRule( ruleS21_G00_60_002_CCH_12,  "S21.G00.60.002/CCH-12" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_005_CCH_11,  "S21.G00.60.005/CCH-11" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_006_CCH_11,  "S21.G00.60.006/CCH-11" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_006_CCH_12,  "S21.G00.60.006/CCH-12" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_007_CCH_11,  "S21.G00.60.007/CCH-11" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_008_CCH_11,  "S21.G00.60.008/CCH-11" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_012_CCH_11,  "S21.G00.60.012/CCH-11" ,  blockRuleCtxt,   theReportLogger);
		}
	}

	/**
	 * For this type, only 002/CCH-12 runs.
	 */
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger,
			 Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_60").iterator();

		while (iterator.hasNext()) {
				final  IMessageBlock blockRuleCtxt = iterator.next();

				execRule( ruleS21_G00_60_002_CCH_12,  "S21.G00.60.002/CCH-12" ,  blockRuleCtxt,   theReportLogger);
		}
	}

	/**
	 * No rule runs here, but runRules still erases fields afterwards if unloading is on.
	 */
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger,
			 Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// No S21.G00.60 rule for this declaration type
		
	}

	private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger,
			 Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// No S21.G00.60 rule for this declaration type
		
	}

	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger,
			 Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// No S21.G00.60 rule for this declaration type
		
	}

	private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger,
			 Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		// No S21.G00.60 rule for this declaration type
		
	}

	/**
	 * Used when the declaration type is null. All eight rules run in field order, 001 through 012.
	 */
	private void executeAllRules(IReportLogger theReportLogger,
			 Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
		final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_60").iterator();

		while (iterator.hasNext()) {
				final  IMessageBlock blockRuleCtxt = iterator.next();

				execRule( ruleS21_G00_60_001_SIG_13,  "S21.G00.60.001/SIG-13" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_002_CCH_12,  "S21.G00.60.002/CCH-12" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_005_CCH_11,  "S21.G00.60.005/CCH-11" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_006_CCH_11,  "S21.G00.60.006/CCH-11" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_006_CCH_12,  "S21.G00.60.006/CCH-12" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_007_CCH_11,  "S21.G00.60.007/CCH-11" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_008_CCH_11,  "S21.G00.60.008/CCH-11" ,  blockRuleCtxt,   theReportLogger);
				execRule( ruleS21_G00_60_012_CCH_11,  "S21.G00.60.012/CCH-11" ,  blockRuleCtxt,   theReportLogger);
		}
	}

	/**
	 * Run a rule
	 * @param rule The rule to run
	 * @param messageBlock The message block context to run the rule with
	 * @param reportLogger the report logger
	 * @throws TreeProcessingException
	 */
	private void checkRule(
			final IRule rule, 
			final IMessageBlock messageBlock,
			final IReportLogger reportLogger) throws  TreeProcessingException {

		// Stays null when the rule throws, and reportResult then reports nothing for that rule.
		IRuleResult result = null;

		try {
			// Run the rule
			result = rule.run( messageBlock );
		} catch (final Exception e) {
			// The exception is logged and swallowed, so the next rule still runs. The error logs
			// name the rule class and the exception, and the warning also includes the rule code
			// and the stack trace.
			LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - " + e.getClass().getName() +
					", message = " + e.getMessage());
			// The cause is logged as well, unless it is missing or is the exception itself.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
			}
			LOGGER.warn("EXC-3 : The rule ''"+rule.getCode()+"'' cause an unexpected exception : " +e.getMessage(), e);
		}

		// Report the result
		reportResult(result,reportLogger);
	}

	/**
	 * Notify the report logger of the rule result
	 * @param result The rule result
	 * @param reportLogger The report logger
	 * @throws TreeProcessingException
	 */
	private void reportResult(
			final IRuleResult result, 
			final IReportLogger reportLogger) throws  TreeProcessingException {

		// No report if the result is empty ...
		if (result != null) {			
			// No report too if the rule result value is a success status
			final Boolean resultSuccess = (Boolean)result.getResult();
			// The result value is read as a Boolean. Only false is sent to the report logger; true
			// means success and is not logged.
			if (!resultSuccess) {
				try {
					reportLogger.logResult( result );
				} catch (final TooManyAnomaliesException e) {
					// Wrapped into the declared exception type. This call is outside checkRule's
					// try block, so it ends the whole runRules call instead of being swallowed
					// like a rule failure.
					throw new TreeProcessingException(e);
				}
			}

		}
	}

	/** Run the rule unless it is set inactive in the inhibition properties */
	private void execRule(
			final IRule rule, 
			final String ruleFullId, 
			final IMessageBlock blockRuleCtxt,
			final IReportLogger theReportLogger) throws  TreeProcessingException {

		// A rule is skipped only when a property exists for its full id and, compared in lower
		// case, equals the INACTIVE literal. For example, the key "S21.G00.60.002/CCH-12" set to
		// that literal in any letter case skips the rule; a missing key or any other value lets it
		// run.
		if (this.ruleInhibitionProperties == null 
				|| this.ruleInhibitionProperties.get(ruleFullId) == null 
				|| ! RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())
				) {
						
			this.checkRule(rule , blockRuleCtxt, theReportLogger);
		}
	}
	
	// Clean field value
	private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
		
		// Erases the field on each block of the group; an empty group changes nothing.
		Iterator<IMessageBlock> iterator = blockIt.iterator();
		while (iterator.hasNext()) {
			IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}
}
