/*
 * Validates one S21_G00_83 message block and the S21_G00_84 blocks found under it, then can erase
 * fields from those child blocks. runRules places the block and its children in a map keyed by
 * block name. Syntactic rules come from the registry for the block's description. Semantic rules
 * are the three rule objects built in the constructor, chosen by declaration type. Every rule
 * result passes through checkRule and reportResult, which log rule crashes and send failing
 * results to the report logger, and field erasure runs only after any semantic rules have gone
 * over the same child blocks.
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

public class ExecutorAndCleanerS21_G00_83 implements IExecutorAndCleaner, StructureConstants{

    private final Logger                LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_83.class);
	private final StandardAccessor modelAccessor;

	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * Maps a full rule id such as "S21.G00.84.002/CCH-11" to a criticity literal; execRule treats
	 * a null map or a missing key as "run the rule".
	 */
	private final Properties   ruleInhibitionProperties;

	/**
	 * Built once per executor in the constructor and reused for every block this executor
	 * validates.
	 */
	final RuleS21_G00_83_002_CCH_11 ruleS21_G00_83_002_CCH_11;
	final RuleS21_G00_84_002_CCH_11 ruleS21_G00_84_002_CCH_11;
	final RuleS21_G00_84_003_CCH_13 ruleS21_G00_84_003_CCH_13;

	public ExecutorAndCleanerS21_G00_83(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry, Properties ruleInhibitionProperties) {
        this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		ruleS21_G00_83_002_CCH_11 = new RuleS21_G00_83_002_CCH_11(modelAccessor);
		ruleS21_G00_84_002_CCH_11 = new RuleS21_G00_84_002_CCH_11(modelAccessor);
		ruleS21_G00_84_003_CCH_13 = new RuleS21_G00_84_003_CCH_13(modelAccessor);

	}

	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {

			// Key "S21_G00_83" holds a one-element list with the input block; the "S21_G00_84"
			// entry is put before any semantic method runs, because those methods call iterator()
			// on it without a null check.
			Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
			// Ajout du contexte de la regle dans une collection pour gérer une Map<String, Iterable<IMessageBlock>>
			Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
			msgBlockList.put("S21_G00_83", ctxt);

			if (validateSyntactic) {
				// Syntactic rules are passed straight to checkRule, so the inhibition properties
				// are never consulted for them.
				Set<? extends IRule> ruleSet = syntacticRuleRegistry
						.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
				for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
					IRule rule = iterator.next();
					checkRule(rule, block, theReportLogger);
				}
			}

			// Décomposition des contextes nécessaires à l'exécution des
		 	// règles sémantiques.
			if (validateSemantic) {

				msgBlockList.put("S21_G00_84", getMessageBlockS21_G00_84(ctxt));
				// A null declaration type runs every semantic rule; an enum value missing from the
				// switch throws IllegalArgumentException before any semantic rule runs.
				if( declType != null) {
					switch(declType ) {
						case DSN_Mensuelle: executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList); break;
						case DSN_SIGNAL_REPRISE_TRAVAIL: executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(theReportLogger, msgBlockList); break;
						case DSN_SIGNAL_ARRET_TRAVAIL: executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(theReportLogger, msgBlockList); break;
						case DSN_SIGNAL_FIN_CONTRAT_UNIQUE: executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(theReportLogger, msgBlockList); break;
						case DSN_SIGNAL_AMORCAGE: executeRulesForDeclDSN_SIGNAL_AMORCAGE(theReportLogger, msgBlockList); break;
						case DSN_SUBSTITUTION: executeRulesForDeclDSN_SUBSTITUTION(theReportLogger, msgBlockList); break;
						case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE: executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger, msgBlockList); break;
						case DSN_NEANT: executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList); break;
						default: throw new IllegalArgumentException();
					}

				} else {
					executeAllRules(theReportLogger, msgBlockList);
				}

				// With semantic validation, fields 1 and then 0 are erased on each child block
				// once all semantic rules are done.
				if(unloadingActivated){
					removeField(msgBlockList.get("S21_G00_84"), 1);
					removeField(msgBlockList.get("S21_G00_84"), 0);
				}

			} else if(unloadingActivated){

				// Without semantic validation, the children are gathered only so that their field
				// 0 can be erased.
				msgBlockList.put("S21_G00_84", getMessageBlockS21_G00_84(ctxt));
				removeField(msgBlockList.get("S21_G00_84"), 0);

			}

	}

	private Iterable<IMessageBlock> getMessageBlockS21_G00_84(Iterable<IMessageBlock> ctxt){

		// A null context gives an empty list; otherwise the collection from getBlock(0) of each
		// context block is flattened and its null entries dropped, so a context block whose
		// getBlock(0) holds [a, null, b] yields [a, b].
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		Stream<IMessageBlock> s21_G00_84Stream = ctxtStream
				.map(b -> b.getBlock(0))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_84 = s21_G00_84Stream.collect(Collectors.toList());

		return s21_G00_84;

	}


	/**
	 * Runs the S21_G00_83 rule on each context block first, then both S21_G00_84 rules on each
	 * child in turn; the substitution method and executeAllRules run this same set in the same
	 * order.
	 */
	private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for(Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_83").iterator(); iterator.hasNext();) {

			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_83_002_CCH_11, "S21.G00.83.002/CCH-11", blockRuleCtxt, theReportLogger);

		}

		for(Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_84").iterator(); iterator.hasNext();) {

			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_84_002_CCH_11, "S21.G00.84.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_84_003_CCH_13, "S21.G00.84.003/CCH-13", blockRuleCtxt, theReportLogger);

		}

	}
	
	
	/**
	 * Runs no semantic rule for this block; the same holds for the other empty per-type methods
	 * below.
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}
	
	
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}
	
	
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}
	
	
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}
	
	
	private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		for(Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_83").iterator(); iterator.hasNext();) {

			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_83_002_CCH_11, "S21.G00.83.002/CCH-11", blockRuleCtxt, theReportLogger);

		}

		for(Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_84").iterator(); iterator.hasNext();) {

			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_84_002_CCH_11, "S21.G00.84.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_84_003_CCH_13, "S21.G00.84.003/CCH-13", blockRuleCtxt, theReportLogger);

		}

	}
	
	
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}
	
	
	private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}


	private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for(Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_83").iterator(); iterator.hasNext();) {

			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_83_002_CCH_11, "S21.G00.83.002/CCH-11", blockRuleCtxt, theReportLogger);

		}

		for(Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_84").iterator(); iterator.hasNext();) {

			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_84_002_CCH_11, "S21.G00.84.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_84_003_CCH_13, "S21.G00.84.003/CCH-13", blockRuleCtxt, theReportLogger);

		}
	}

	/**
	 * Check the given rule
	 *
	 * @param rule
	 *            the rule
	 * @param messageBlock
	 *            the messageBlock
	 * @param reportLogger
	 *            the reportLogger
	 * @throws TreeProcessingException
	 *             : EXC-2, thrown when the technical anomaly limit was exceeded.
	 */
	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
		// Stays null when the rule throws, so reportResult then does nothing: a crashing rule
		// leaves log lines but no report entry, and the caller moves on to the next rule.
		IRuleResult result = null;
		try {
			result = rule.run(messageBlock);
		}

		// EXC-3 : exception says something is broken in the rule code. Can happen if
		// f.i. there's a bug in the rule code.
		catch (Exception e) {
			LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName())
					.append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage())
					.toString());
			// The cause is logged separately only when present and distinct from the exception
			// itself.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ")
						.append(e.getCause().getMessage()).toString());
			}

			LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode())
					.append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
		}
		reportResult(result, reportLogger);

	}

	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			// Only a false result is sent to the report logger; a true result is dropped.
			final Boolean resultSuccess = (Boolean) result.getResult();
			if (resultSuccess == false) {
				try {
					// Wrapping TooManyAnomaliesException in TreeProcessingException makes it leave
					// runRules, so the remaining rules and the field erasure for this block are
					// skipped.
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// EXC-2 : the technical anomaly limit was exceeded, abort the validation
					// immediately
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	// Helper private methods

	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
		// The rule is skipped only when its id maps to a value equal, ignoring case, to the
		// INACTIVE literal. For example, "S21.G00.84.003/CCH-13" set to that literal in any casing
		// skips the rule, while an absent key or any other value runs it.
		if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null
				|| !RuleCriticity.INACTIVE.getLiteral().toLowerCase()
						.equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))
			checkRule(rule, blockRuleCtxt, theReportLogger);
	}

	/**
	 * Erases the same field index on every block in the iterable; an empty iterable changes
	 * nothing.
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
			IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}

}
