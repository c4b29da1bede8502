/*
 * Validates one S21.G00.70 message block and optionally erases some of its fields. Syntactic rules
 * come from the registry for the block's description and declaration. Semantic rule CCH-11 runs
 * only for some declaration types. runRules wraps the block in a map under "S21_G00_70", which the
 * per-type methods read. Each semantic rule passes through execRule (inhibition check), then
 * checkRule (run, exceptions caught), then reportResult (failures logged). When unloading is on,
 * fields 2 to 6 of the block are erased before the semantic rules, and field 0 of each child block
 * from group 0 is erased afterwards.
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
 * Classe servant à appeler les règles S21.G00.70
 *
 */
public class ExecutorAndCleanerS21_G00_70 implements IExecutorAndCleaner, StructureConstants {

	
	/**
	 * Exceptions thrown by rules are written here and never propagate to the caller.
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_70.class);
	
	private final StandardAccessor modelAccessor;
	private final IRuleRegistry syntacticRuleRegistry;
	private final Properties ruleInhibitionProperties;
	
	/**
	 * Built once in the constructor and reused for every block and every call to runRules.
	 */
	final RuleS21_G00_70_015_CCH_11 ruleS21_G00_70_015_CCH_11;
	
	public ExecutorAndCleanerS21_G00_70(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry,
			Properties ruleInhibitionProperties) {
		
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
		
		this.ruleS21_G00_70_015_CCH_11 = new RuleS21_G00_70_015_CCH_11(modelAccessor);
	}

	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration,
			RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger,
			boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated)
			throws TreeProcessingException {
		
		// Shared with the per-type methods, which read only the "S21_G00_70" entry; the
		// "S21_G00_73" entry added later serves only for erasure.
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		
		// A one-element list, so each per-type loop below runs exactly once for this block.
		Iterable<IMessageBlock> ctxt = Stream.of(block)
				.collect(Collectors.toList());
		
		msgBlockList.put("S21_G00_70", ctxt);
		
		//----- Règles syntaxiques
		if (validateSyntactic) {
			// The cast requires the block's standard description to be a BlockDescription; any
			// other type makes runRules throw ClassCastException.
			Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
			for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
				IRule rule = iterator.next();
				// Syntactic rules bypass execRule, so the inhibition properties never disable
				// them.
				checkRule(rule, block, theReportLogger);
			}
		}
		
		//----- Le déchargement
		if(unloadingActivated) {
			// Erasure comes after the syntactic rules but before the semantic ones, so CCH-11 sees
			// the block with fields 2 to 6 already erased.
			block.eraseField(2);
			block.eraseField(3);
			block.eraseField(4);
			block.eraseField(5);
			block.eraseField(6);
		}
		
		//----- Règles sémantiques
		if (validateSemantic) {
			// A null type runs every semantic rule; an enum value missing from the cases throws
			// IllegalArgumentException with no message.
			if (declType != null) {
				switch (declType) {
					case DSN_Mensuelle:
						executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList);
						break;
					// This type, along with ARRET_TRAVAIL, SUBSTITUTION,
					// DECLARATION_PREALABLE_EMBAUCHE and NEANT, dispatches to an empty method, so
					// no semantic rule runs for it.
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
						executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger,
								msgBlockList);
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
			
			// Both this branch and the else-if below erase field 0 of the child blocks, so that
			// erasure happens whenever unloading is on, whatever validateSemantic is.
			if(unloadingActivated) {
				msgBlockList.put("S21_G00_73", getMessageBlockS21_G00_73(ctxt));
				removeField(msgBlockList.get("S21_G00_73"), 0);
			}
		
		} else if (unloadingActivated) {
			msgBlockList.put("S21_G00_73", getMessageBlockS21_G00_73(ctxt));
			removeField(msgBlockList.get("S21_G00_73"), 0);
		}
	}

	/**
	 * getBlock(0) yields a collection of child blocks that is flattened, with null entries
	 * dropped. A null ctxt gives an empty list. For example, one parent with two children in group
	 * 0 gives a two-element list.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_73(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> ctxtStream = ctxt == null
				? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
										
		Stream<IMessageBlock> s21_G00_73Stream = ctxtStream
				.map(b -> b.getBlock(0))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
				
		
		Iterable<IMessageBlock> s21_G00_73 = s21_G00_73Stream.collect(Collectors.toList());
		
		return s21_G00_73;
	}

	/**
	 * The AMORCAGE and FIN_CONTRAT_UNIQUE methods and executeAllRules use the same loop, running
	 * CCH-11 on each block stored under "S21_G00_70".
	 */
	private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException 
	{
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_70").iterator(); iterator
				.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			//S21.G00.70.015/CCH-11
			execRule(this.ruleS21_G00_70_015_CCH_11, "S21.G00.70.015/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}
	
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(
			@SuppressWarnings("unused") IReportLogger theReportLogger,
			@SuppressWarnings("unused") Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
	}

	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(
			@SuppressWarnings("unused") IReportLogger theReportLogger,
			@SuppressWarnings("unused") Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
	}

	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException 
	{
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_70").iterator(); iterator
				.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			//S21.G00.70.015/CCH-11
			execRule(this.ruleS21_G00_70_015_CCH_11, "S21.G00.70.015/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_70").iterator(); iterator
				.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			//S21.G00.70.015/CCH-11
			execRule(this.ruleS21_G00_70_015_CCH_11, "S21.G00.70.015/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclDSN_SUBSTITUTION(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
	}

	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
	}

	private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		
	}

	/**
	 * Reached when declType is null; it currently runs the same single rule as the monthly case.
	 */
	private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_70").iterator(); iterator
				.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			//S21.G00.70.015/CCH-11
			execRule(this.ruleS21_G00_70_015_CCH_11, "S21.G00.70.015/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}
	
	/**
	 * Any exception from rule.run is logged and swallowed, and result stays null. reportResult
	 * then does nothing, so a crashing rule produces no anomaly in the report.
	 */
	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;
		try {
			result = rule.run(messageBlock);
		} catch (Exception e) {
			LOGGER.error ("Problem with the executed rule " + rule.getClass().getSimpleName() + " - "
					+ e.getClass().getName() + ", message = " + e.getMessage());
			// The cause gets its own line only when one is set and it differs from the exception
			// itself.
			if (e.getCause() != null && !(e.getCause() == e)) {
				LOGGER.error (e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
			}
			LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
		}
		
		
		reportResult(result, reportLogger);
	}
	
	/**
	 * getResult must return a non-null Boolean; only false is sent to the report logger, and true
	 * or a null result is ignored.
	 */
	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null){
			Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess.booleanValue()) {
					try {
						reportLogger.logResult(result);
					} catch (TooManyAnomaliesException e) {
						// Wrapping the anomaly-limit exception turns it into
						// TreeProcessingException, which stops the whole processing instead of
						// just this rule.
						throw new TreeProcessingException(e);
					}
			}
		}
	}
	
	/**
	 * Vérifie si le controle doit etre executé ou non (selon le fichier de désactivation des controles)
	 * exécute le controle si activé.
	 * 
	 * @param rule
	 * @param ruleFullId
	 * @param blockRuleCtxt
	 * @param theReportLogger
	 * @throws TreeProcessingException
	 */
	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) 
		throws TreeProcessingException
	{
		// The rule runs unless its id maps to the INACTIVE literal, compared without case. A null
		// properties object or an absent key leaves it active. For example,
		// "S21.G00.70.015/CCH-11" set to the INACTIVE literal in any case is skipped, and any
		// other value runs it. Hashtable get ignores Properties defaults.
		if(	ruleInhibitionProperties == null ||  
			ruleInhibitionProperties.get(ruleFullId) == null || 
			!RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(
				ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))
		{
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}
	
	/**
	 * Erases the same field index on every block in the iterable; an empty iterable changes
	 * nothing.
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator
				.hasNext();) {
			IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}
}
