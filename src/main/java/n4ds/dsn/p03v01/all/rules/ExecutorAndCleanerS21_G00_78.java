/*
 * Runs validation rules on one S21_G00_78 message block and on the child blocks it holds, then
 * optionally erases fields from those blocks. runRules puts the given block, as a one-element
 * list, into a map under "S21_G00_78". When syntactic validation is requested, it runs the
 * registry's rules for that block. When semantic validation is requested, it first collects the
 * children at index 0 and 1 under "S21_G00_79" and "S21_G00_81". It then picks, from the
 * declaration type, a method that runs fixed rule instances through execRule, checkRule and
 * reportResult. The map is the state those steps share, so the child lists must exist before the
 * dispatch and before any field is erased.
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

public class ExecutorAndCleanerS21_G00_78 implements IExecutorAndCleaner, StructureConstants {

	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_78.class);

	/**
	 * Shared model accessor, handed to every rule instance built in the constructor.
	 */
	private final StandardAccessor modelAccessor;
	
	/**
	 * Consulted only when syntactic validation is requested; it supplies the rule set matching the
	 * block's description and the declaration.
	 */
	private final IRuleRegistry syntacticRuleRegistry;
	
	/**
	 * Maps a full rule id such as "S21.G00.78.003/CCH-12" to a criticity literal; execRule reads
	 * it to skip rules marked inactive. It may be null, in which case every rule runs.
	 */
	private final Properties ruleInhibitionProperties;

	/**
	 * Rule instances are built once per executor and reused for every block it validates; only the
	 * declaration-type methods below run them.
	 */
	final RuleS21_G00_78_003_CCH_12 ruleS21_G00_78_003_CCH_12;
	final RuleS21_G00_78_003_CCH_16 ruleS21_G00_78_003_CCH_16;
	final RuleS21_G00_78_003_SIG_11 ruleS21_G00_78_003_SIG_11;
	final RuleS21_G00_78_004_CCH_11 ruleS21_G00_78_004_CCH_11;
	final RuleS21_G00_79_001_CCH_11 ruleS21_G00_79_001_CCH_11;
	final RuleS21_G00_79_001_CCH_12 ruleS21_G00_79_001_CCH_12;
	final RuleS21_G00_79_001_CCH_13 ruleS21_G00_79_001_CCH_13;
	final RuleS21_G00_79_001_CCH_14 ruleS21_G00_79_001_CCH_14;
	final RuleS21_G00_79_001_CCH_16 ruleS21_G00_79_001_CCH_16;
	final RuleS21_G00_79_001_CCH_17 ruleS21_G00_79_001_CCH_17;
	final RuleS21_G00_79_001_SIG_18 ruleS21_G00_79_001_SIG_18;
	final RuleS21_G00_81_001_CCH_11 ruleS21_G00_81_001_CCH_11;
	final RuleS21_G00_81_001_CCH_13 ruleS21_G00_81_001_CCH_13;
	final RuleS21_G00_81_001_CCH_15 ruleS21_G00_81_001_CCH_15;
	final RuleS21_G00_81_001_CCH_17 ruleS21_G00_81_001_CCH_17;

	/**
	 * Stores the three collaborators and builds each semantic rule with the same model accessor,
	 * so no rule is created during validation.
	 */
	public ExecutorAndCleanerS21_G00_78(
			final StandardAccessor theModelAccessor,
			final IRuleRegistry theSyntacticRuleRegistry,
			final Properties ruleInhibitionProperties) {
		this.modelAccessor = theModelAccessor;
		this.syntacticRuleRegistry = theSyntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		this.ruleS21_G00_78_003_CCH_12 = new RuleS21_G00_78_003_CCH_12(this.modelAccessor);
		this.ruleS21_G00_78_003_CCH_16 = new RuleS21_G00_78_003_CCH_16(this.modelAccessor);
		this.ruleS21_G00_78_003_SIG_11 = new RuleS21_G00_78_003_SIG_11(this.modelAccessor);
		this.ruleS21_G00_78_004_CCH_11 = new RuleS21_G00_78_004_CCH_11(this.modelAccessor);
		this.ruleS21_G00_79_001_CCH_11 = new RuleS21_G00_79_001_CCH_11(this.modelAccessor);
		this.ruleS21_G00_79_001_CCH_12 = new RuleS21_G00_79_001_CCH_12(this.modelAccessor);
		this.ruleS21_G00_79_001_CCH_13 = new RuleS21_G00_79_001_CCH_13(this.modelAccessor);
		this.ruleS21_G00_79_001_CCH_14 = new RuleS21_G00_79_001_CCH_14(this.modelAccessor);
		this.ruleS21_G00_79_001_CCH_16 = new RuleS21_G00_79_001_CCH_16(this.modelAccessor);
		this.ruleS21_G00_79_001_CCH_17 = new RuleS21_G00_79_001_CCH_17(this.modelAccessor);
		this.ruleS21_G00_79_001_SIG_18 = new RuleS21_G00_79_001_SIG_18(this.modelAccessor);
		this.ruleS21_G00_81_001_CCH_11 = new RuleS21_G00_81_001_CCH_11(this.modelAccessor);
		this.ruleS21_G00_81_001_CCH_13 = new RuleS21_G00_81_001_CCH_13(this.modelAccessor);
		this.ruleS21_G00_81_001_CCH_15 = new RuleS21_G00_81_001_CCH_15(this.modelAccessor);
		this.ruleS21_G00_81_001_CCH_17 = new RuleS21_G00_81_001_CCH_17(this.modelAccessor);
	}

	/**
	 * Steps run in a fixed order: syntactic rules on the 78 block, then semantic rules, then field
	 * erasure. Erasing last means the rules always see the block's full content. A
	 * TreeProcessingException from reportResult stops everything that follows, including erasure.
	 */
	@Override	
	public void runRules(
			final IMessageBlock theBlock,
			final DeclarationDescription theDeclaration,
			final RuleRegistryHelper.NormDeclarationType theDeclType,
			final IReportLogger theReportLogger,
			final boolean theValidateSyntactic,
			final boolean theValidateSemantic,
			final boolean theUnloadingActivated) throws TreeProcessingException {

		// Pre-calculation of block bag (on the one hand S21_G00_78 and, if semantic 
    // validation or unloading is required, S21_G00_79 and S21_G00_81)
		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();

		// S21_G00_78
		final Iterable<IMessageBlock> ctxt = 
				Stream.of(theBlock).collect(Collectors.toList());
		// The list always holds exactly theBlock; the executor methods still loop over it, so they
		// read every level the same way.
		msgBlockList.put("S21_G00_78", ctxt);

		// Syntactic rules go straight to checkRule, so the inhibition properties that execRule
		// applies are not consulted for them.
		if(theValidateSyntactic) {
			// Syntactic validation for 78 level
			final Set<? extends IRule> ruleSet = this.syntacticRuleRegistry.getRulesForContext((BlockDescription) theBlock.getStandardBlockDescription(), theDeclaration);
			// An empty rule set leaves this loop without running anything.
			for (final Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
				final IRule rule = iterator.next();

				checkRule(rule, theBlock, theReportLogger);
			}
		}
		
		// Child lists are built only on this path or on the unloading-only path below. The
		// executor methods read "S21_G00_79" and "S21_G00_81" from the map, so those keys must be
		// filled before the switch.
		if (theValidateSemantic) {
		  // Block 79 & 81
  		msgBlockList.put("S21_G00_79", getMessageBlockS21_G00_79(ctxt));
  		msgBlockList.put("S21_G00_81", getMessageBlockS21_G00_81(ctxt));

  		// A null declaration type falls back to executeAllRules instead of failing.
  		if (theDeclType != null) {
  			switch (theDeclType) {
  			case DSN_Mensuelle: 
  				executeRulesForDeclDSN_Mensuelle(theReportLogger,
  						msgBlockList);
  				break;

  			case DSN_SIGNAL_REPRISE_TRAVAIL: 
  				executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(theReportLogger,
  						msgBlockList);
  				break;

  			case DSN_SIGNAL_ARRET_TRAVAIL: 
  				executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(theReportLogger,
  						msgBlockList);
  				break;

  			case DSN_SIGNAL_FIN_CONTRAT_UNIQUE:
  				executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(theReportLogger,
  						msgBlockList);
  				break;

  			case DSN_SIGNAL_AMORCAGE:
  				executeRulesForDeclDSN_SIGNAL_AMORCAGE(theReportLogger,
  						msgBlockList);
  				break;

  			case DSN_SUBSTITUTION: 
  				executeRulesForDeclDSN_SUBSTITUTION(theReportLogger,
  						msgBlockList);
  				break;

  			case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE: 
  				executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger,
  						msgBlockList);
  				break;

  			case DSN_NEANT: 
  				executeRulesForDeclDSN_NEANT(theReportLogger,
  						msgBlockList);
  				break;
  			default:
  				// Reached only by a declaration type with no case above; the exception carries no
  				// message.
  				throw new IllegalArgumentException();
  			}
  		} else {
  			executeAllRules(theReportLogger,
  					msgBlockList);
  		}

  		// Invalid bloc unloading
  		if (theUnloadingActivated) {
  			// After semantic validation, unloading erases field 3 of the 78 block and field 0 of
  			// each block stored under "S21_G00_79"; the 81 children are left untouched on this
  			// path.
  			removeField(msgBlockList.get("S21_G00_78"), 3);
  			removeField(msgBlockList.get("S21_G00_79"), 0);
  		}
		} else if (theUnloadingActivated) {
			// Get S21G00.79 and S21G00.81 blocks only for unloading
			// Block 79 & 81
			msgBlockList.put("S21_G00_79", getMessageBlockS21_G00_79(ctxt));
			// No semantic step built the child lists on this path, so they are built here just for
			// erasure. Field 0 is erased in both the 79 and 81 child lists, and the 78 block
			// itself is left as it is.
			msgBlockList.put("S21_G00_81", getMessageBlockS21_G00_81(ctxt));
			// Cleaning the anomalies
			removeField(msgBlockList.get("S21_G00_79"), 0);
			// Because no rule ran, erasure here cannot hide anything from validation.
			removeField(msgBlockList.get("S21_G00_81"), 0);
		}
	}

	/**
	 * Streams the context blocks, replaces each one by the collection from getBlock(0), flattens
	 * the collections and drops null entries. A null context gives an empty list. For example, one
	 * context block whose index-0 collection holds [a, null, b] yields [a, b].
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_79(final Iterable<IMessageBlock> ctxt) {
		// Récupération des blocs 79
		final Stream <IMessageBlock> ctxtStream = (ctxt == null)? Stream.empty(): StreamSupport.stream(ctxt.spliterator(), false);
		final Stream <IMessageBlock> S21_G00_79Stream = ctxtStream
				.map(b -> b.getBlock(0))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		// Collected into a list instead of returning the stream, because runRules iterates the
		// result twice: once for rules and once in removeField.
		final Iterable<IMessageBlock> S21_G00_79 = S21_G00_79Stream.collect(Collectors.toList());
		return S21_G00_79;
	}

	/**
	 * Same steps as getMessageBlockS21_G00_79 but with getBlock(1); the result is stored under
	 * "S21_G00_81".
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_81(final Iterable<IMessageBlock> ctxt) {
		// Récupération des blocs 81
		final Stream <IMessageBlock> ctxtStream = (ctxt == null)? Stream.empty(): StreamSupport.stream(ctxt.spliterator(), false);
		final Stream <IMessageBlock> S21_G00_81Stream = ctxtStream
				.map(b -> b.getBlock(1))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);

		final Iterable<IMessageBlock> S21_G00_81 = S21_G00_81Stream.collect(Collectors.toList());
		return S21_G00_81;
	}

	/**
	 * Runs nine rules with the 78 block as context, then four rules on each "S21_G00_79" child and
	 * two on each "S21_G00_81" child. Several rules whose ids name 79 or 81 take the 78 block as
	 * context rather than a child block.
	 */
	private void executeRulesForDeclDSN_Mensuelle(
			final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		// Block 78
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_78")) {
			execRule(this.ruleS21_G00_78_003_CCH_12, "S21.G00.78.003/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_CCH_16, "S21.G00.78.003/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_SIG_11, "S21.G00.78.003/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_004_CCH_11, "S21.G00.78.004/CCH-11", blockRuleCtxt, theReportLogger);
			// These 79-level and 81-level rules are given the 78 block, not a child, as their
			// context.
			execRule(this.ruleS21_G00_79_001_CCH_11, "S21.G00.79.001/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_CCH_16, "S21.G00.79.001/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_SIG_18, "S21.G00.79.001/SIG-18", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_81_001_CCH_11, "S21.G00.81.001/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_81_001_CCH_15, "S21.G00.81.001/CCH-15", blockRuleCtxt, theReportLogger);
		}

		// Block 79
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_79")) {
			execRule(this.ruleS21_G00_79_001_CCH_12, "S21.G00.79.001/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_CCH_13, "S21.G00.79.001/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_CCH_14, "S21.G00.79.001/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_CCH_17, "S21.G00.79.001/CCH-17", blockRuleCtxt, theReportLogger);
		}

		// Block 81
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_81")) {
			execRule(this.ruleS21_G00_81_001_CCH_13, "S21.G00.81.001/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_81_001_CCH_17, "S21.G00.81.001/CCH-17", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Runs no rule for this declaration type. Erasure in runRules still applies afterwards when
	 * unloading is on.
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(
			final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// No rules for detailed block
	}

	/**
	 * Runs no rule for this declaration type; erasure in runRules is unaffected.
	 */
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(
			final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// No rules for detailed block		
	}

	/**
	 * Runs six rules on the 78 block and only CCH-13 on each "S21_G00_81" child; no rule runs on
	 * the 79 children.
	 */
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(
			final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Block 78
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_78")) {
			execRule(this.ruleS21_G00_78_003_CCH_12, "S21.G00.78.003/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_CCH_16, "S21.G00.78.003/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_SIG_11, "S21.G00.78.003/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_004_CCH_11, "S21.G00.78.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_81_001_CCH_11, "S21.G00.81.001/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_81_001_CCH_15, "S21.G00.81.001/CCH-15", blockRuleCtxt, theReportLogger);
		}

		// Block 81
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_81")) {
			execRule(this.ruleS21_G00_81_001_CCH_13, "S21.G00.81.001/CCH-13", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Runs no rule for this declaration type.
	 */
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(
			final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// No rules for detailed block

	}

	/**
	 * Runs the same rule set, in the same order, as executeRulesForDeclDSN_Mensuelle.
	 */
	private void executeRulesForDeclDSN_SUBSTITUTION(
			final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Block 78
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_78")) {
			execRule(this.ruleS21_G00_78_003_CCH_12, "S21.G00.78.003/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_CCH_16, "S21.G00.78.003/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_SIG_11, "S21.G00.78.003/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_004_CCH_11, "S21.G00.78.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_CCH_11, "S21.G00.79.001/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_CCH_16, "S21.G00.79.001/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_SIG_18, "S21.G00.79.001/SIG-18", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_81_001_CCH_11, "S21.G00.81.001/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_81_001_CCH_15, "S21.G00.81.001/CCH-15", blockRuleCtxt, theReportLogger);
		}

		// Block 79
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_79")) {
			execRule(this.ruleS21_G00_79_001_CCH_12, "S21.G00.79.001/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_CCH_13, "S21.G00.79.001/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_CCH_14, "S21.G00.79.001/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_CCH_17, "S21.G00.79.001/CCH-17", blockRuleCtxt, theReportLogger);
		}

		// Block 81
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_81")) {
			execRule(this.ruleS21_G00_81_001_CCH_13, "S21.G00.81.001/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_81_001_CCH_17, "S21.G00.81.001/CCH-17", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Runs no rule for this declaration type, even on the 78 block.
	 */
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(
			final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Block 78
		// No rules for detailed block
	}

	/**
	 * Only S21.G00.78.003/CCH-16 runs, once for the single 78 block; the child lists built in
	 * runRules go unused here.
	 */
	private void executeRulesForDeclDSN_NEANT(
			final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Block 78
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_78")) {
			execRule(this.ruleS21_G00_78_003_CCH_16, "S21.G00.78.003/CCH-16", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Used when no declaration type is given. It runs the same fifteen rules as the monthly case:
	 * nine on the 78 block, four per 79 child and two per 81 child.
	 */
	private void executeAllRules(
			final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Block 78
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_78")) {
			execRule(this.ruleS21_G00_78_003_CCH_12, "S21.G00.78.003/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_CCH_16, "S21.G00.78.003/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_SIG_11, "S21.G00.78.003/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_004_CCH_11, "S21.G00.78.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_CCH_11, "S21.G00.79.001/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_CCH_16, "S21.G00.79.001/CCH-16", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_SIG_18, "S21.G00.79.001/SIG-18", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_81_001_CCH_11, "S21.G00.81.001/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_81_001_CCH_15, "S21.G00.81.001/CCH-15", blockRuleCtxt, theReportLogger);
		}

		// Block 79
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_79")) {
			execRule(this.ruleS21_G00_79_001_CCH_12, "S21.G00.79.001/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_CCH_13, "S21.G00.79.001/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_CCH_14, "S21.G00.79.001/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_79_001_CCH_17, "S21.G00.79.001/CCH-17", blockRuleCtxt, theReportLogger);
		}

		// Block 81
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_81")) {
			execRule(this.ruleS21_G00_81_001_CCH_13, "S21.G00.81.001/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_81_001_CCH_17, "S21.G00.81.001/CCH-17", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Any Exception thrown by the rule is logged, together with its cause when that is a distinct
	 * object, and then swallowed. The result stays null, so reportResult logs nothing, and one
	 * failing rule does not stop the rules after it. Throwables that are not Exceptions pass
	 * through.
	 */
	private void checkRule(
			final IRule rule,
			final IMessageBlock messageBlock,
			final IReportLogger reportLogger) throws TreeProcessingException{
		IRuleResult result = null;

		try {
			result = rule.run(messageBlock);

		} catch (Exception e) {
			// Exception traitée en interne
			LOGGER.error("Problem with the executed rule "+rule.getClass().getSimpleName()+" - "+e.getClass().getName()+", message = "+e.getMessage());

			// The check against e itself avoids logging the same exception twice when an exception
			// names itself as its cause.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(e.getCause().getClass().getName() +", message = "+e.getCause().getMessage());
			}

			LOGGER.warn("EXC-3 : The rule ''"+rule.getCode()+"'' cause an unexpected exception : "+e.getMessage(), e);
		}

		reportResult(result, reportLogger);
	}

	/**
	 * Unboxes getResult() to a boolean and logs only failed results. A null result, which comes
	 * from a rule that threw, is ignored.
	 */
	private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			boolean resultSuccess = (boolean) result.getResult();
			if(!resultSuccess){
				try {
					// When the logger reports too many anomalies, the exception is wrapped as
					// TreeProcessingException. It leaves runRules, so the remaining rules and any
					// erasure are skipped.
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	private void execRule(
			final IRule rule,
			final String ruleFullId,
			final IMessageBlock blockRuleCtxt, 
			final IReportLogger theReportLogger) throws TreeProcessingException {
		// A rule runs unless the properties hold its id with a value equal to the INACTIVE
		// literal, with case ignored on both sides. Missing properties, a missing id or any other
		// value let the rule run. For example, if the map holds "S21.G00.78.003/CCH-16" with a
		// value that differs from the INACTIVE literal only in letter case, that rule is skipped
		// everywhere it is listed.
		if (this.ruleInhibitionProperties == null
				|| this.ruleInhibitionProperties.get(ruleFullId) == null
				|| (!RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))) {

			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Calls eraseField with the same index on every block in the iterable; an empty iterable
	 * changes nothing. runRules always puts the key into the map before it passes that list here.
	 */
	private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean)
	{
		for (final Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
			final IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}
}
