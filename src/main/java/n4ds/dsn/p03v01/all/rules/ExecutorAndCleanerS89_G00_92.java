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

public class ExecutorAndCleanerS89_G00_92 implements IExecutorAndCleaner, StructureConstants {

	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS89_G00_92.class);

	private final StandardAccessor modelAccessor;
	private final IRuleRegistry syntacticRuleRegistry;
	private final Properties ruleInhibitionProperties;

	final RuleS89_G00_92_001_CCH_14 ruleS89_G00_92_001_CCH_14;
	final RuleS89_G00_92_005_CCH_11 ruleS89_G00_92_005_CCH_11;
	final RuleS89_G00_92_006_CCH_12 ruleS89_G00_92_006_CCH_12;
	final RuleS89_G00_92_007_CCH_11 ruleS89_G00_92_007_CCH_11;
	final RuleS89_G00_92_008_CCH_11 ruleS89_G00_92_008_CCH_11;
	final RuleS89_G00_92_008_CCH_12 ruleS89_G00_92_008_CCH_12;
	final RuleS89_G00_92_009_CCH_11 ruleS89_G00_92_009_CCH_11;
	final RuleS89_G00_92_010_CCH_11 ruleS89_G00_92_010_CCH_11;
	final RuleS89_G00_92_010_CCH_12 ruleS89_G00_92_010_CCH_12;
	final RuleS89_G00_92_013_CCH_11 ruleS89_G00_92_013_CCH_11;
	final RuleS89_G00_92_016_CCH_11 ruleS89_G00_92_016_CCH_11;
	final RuleS89_G00_92_017_CCH_11 ruleS89_G00_92_017_CCH_11;
	final RuleS89_G00_92_018_CCH_11 ruleS89_G00_92_018_CCH_11;

	final RuleS89_G00_93_001_CCH_11 ruleS89_G00_93_001_CCH_11;


	/**
	 * Instantiates a new rule executor and cleaner.
	 *
	 * @param modelAccessor the model accessor
	 * @param syntacticRuleRegistry the registry of all syntactic rules
	 * @param ruleInhibitionProperties the rule inhibition properties
	 */
	public ExecutorAndCleanerS89_G00_92(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry, final Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		// May be null, in which case execRule runs every semantic rule.
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		// Each rule is created once and reused for every block passed to runRules. All rules read
		// through the same model accessor.
		this.ruleS89_G00_92_001_CCH_14 = new RuleS89_G00_92_001_CCH_14(this.modelAccessor);
		this.ruleS89_G00_92_005_CCH_11 = new RuleS89_G00_92_005_CCH_11(this.modelAccessor);
		this.ruleS89_G00_92_006_CCH_12 = new RuleS89_G00_92_006_CCH_12(this.modelAccessor);
		this.ruleS89_G00_92_007_CCH_11 = new RuleS89_G00_92_007_CCH_11(this.modelAccessor);
		this.ruleS89_G00_92_008_CCH_11 = new RuleS89_G00_92_008_CCH_11(this.modelAccessor);
		this.ruleS89_G00_92_008_CCH_12 = new RuleS89_G00_92_008_CCH_12(this.modelAccessor);
		this.ruleS89_G00_92_009_CCH_11 = new RuleS89_G00_92_009_CCH_11(this.modelAccessor);
		this.ruleS89_G00_92_010_CCH_11 = new RuleS89_G00_92_010_CCH_11(this.modelAccessor);
		this.ruleS89_G00_92_010_CCH_12 = new RuleS89_G00_92_010_CCH_12(this.modelAccessor);
		this.ruleS89_G00_92_013_CCH_11 = new RuleS89_G00_92_013_CCH_11(this.modelAccessor);
		this.ruleS89_G00_92_016_CCH_11 = new RuleS89_G00_92_016_CCH_11(this.modelAccessor);
		this.ruleS89_G00_92_017_CCH_11 = new RuleS89_G00_92_017_CCH_11(this.modelAccessor);
		this.ruleS89_G00_92_018_CCH_11 = new RuleS89_G00_92_018_CCH_11(this.modelAccessor);

		this.ruleS89_G00_93_001_CCH_11 = new RuleS89_G00_93_001_CCH_11(this.modelAccessor);
	}

	/**
	 * Executes the syntactic and semantic rules for the given declaration block and cleans it when unloading.
	 *
	 * @param block The declaration block
	 * @param declaration The declaration description
	 * @param declType The norm type of the declaration, null if it is unknown
	 * @param theReportLogger The logger
	 * @param validateSyntactic False if the execution of syntactic rules must be skipped
	 * @param validateSemantic False if the execution of semantic rules must be skipped
	 * @param unloadingActivated True if the unloading processing is activated
	 * @throws TreeProcessingException In case of error occurs during the run of a rule
	 */
	@Override
	public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger, final boolean validateSyntactic, final boolean validateSemantic, final boolean unloadingActivated) throws TreeProcessingException {
		// Lists of blocks keyed by block code. The semantic rule loops only read the "S89_G00_92"
		// entry.
		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();

		// The context always holds exactly the one block given to runRules.
		final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());

		msgBlockList.put("S89_G00_92", ctxt);

		if (validateSyntactic) {
			// Launch syntactic rules
			final Set<? extends IRule> ruleSet = this.syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
			for (final Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
				final IRule rule = iterator.next();
				this.checkRule(rule, block, theReportLogger);
			}
		}

		// Si le déchargement naturel est spécifié
		if (unloadingActivated) {
			// Suppression de certaines rubriques lors du déchargement naturel
			block.eraseField(2);
			block.eraseField(11);
			block.eraseField(13);
		}

		if (validateSemantic) {
			// Si la norme de la déclaration a bien été déterminée
			if (declType != null) {
				switch (declType) {
				case DSN_Mensuelle:
					this.executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_REPRISE_TRAVAIL:
					this.executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_ARRET_TRAVAIL:
					this.executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_FIN_CONTRAT_UNIQUE:
					this.executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_AMORCAGE:
					this.executeRulesForDeclDSN_SIGNAL_AMORCAGE(theReportLogger, msgBlockList);
					break;
				case DSN_SUBSTITUTION:
					this.executeRulesForDeclDSN_SUBSTITUTION(theReportLogger, msgBlockList);
					break;
				case DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE:
					this.executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger, msgBlockList);
					break;
				case DSN_NEANT:
					this.executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);
					break;
				// A new enum constant without its own case fails here instead of silently running
				// no rules.
				default:
					// Unknown declaration type
					throw new IllegalArgumentException();
				}
			} else {
				// When the declaration norm is unknown, the full rule set runs, the same set as
				// for DSN_Mensuelle.
				this.executeAllRules(theReportLogger, msgBlockList);
			}

			if (unloadingActivated) {
				// Create unloading blocks
				msgBlockList.put("S89_G00_93", this.getMessageBlockS89_G00_93(ctxt));
				msgBlockList.put("S89_G00_94", this.getMessageBlockS89_G00_94(ctxt));

				// Suppression de certaines rubriques des blocs S89.G00.92
				this.removeField(msgBlockList.get("S89_G00_92"), 5);
				this.removeField(msgBlockList.get("S89_G00_92"), 6);
				this.removeField(msgBlockList.get("S89_G00_92"), 7);
				this.removeField(msgBlockList.get("S89_G00_92"), 8);
				this.removeField(msgBlockList.get("S89_G00_92"), 9);
				this.removeField(msgBlockList.get("S89_G00_92"), 12);
				this.removeField(msgBlockList.get("S89_G00_92"), 15);
				this.removeField(msgBlockList.get("S89_G00_92"), 16);
				this.removeField(msgBlockList.get("S89_G00_92"), 17);
			}
		} else if (unloadingActivated) {
			// Création des blocs de déchargement et suppression de leur première rubrique
			msgBlockList.put("S89_G00_93", this.getMessageBlockS89_G00_93(ctxt));
			msgBlockList.put("S89_G00_94", this.getMessageBlockS89_G00_94(ctxt));
			// Only this branch erases field 0 of the child blocks. The semantic branch above keeps
			// field 0 of the S89_G00_93 and S89_G00_94 blocks.
			this.removeField(msgBlockList.get("S89_G00_93"), 0);
			this.removeField(msgBlockList.get("S89_G00_94"), 0);
		}
	}

	/**
	 * Calculate all block S89.G00.93 of the given context.
	 *
	 * @param ctxt The given context
	 * @return The list of all block S89.G00.93
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_93(Iterable<IMessageBlock> ctxt) {
		// A null context yields an empty list. Child group 0 of each block is flattened, and null
		// entries inside it are dropped.
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> s89_G00_93Stream = ctxtStream
				.map(b -> b.getBlock(0))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull); // Simple null test
		Iterable<IMessageBlock> s89_G00_93 = s89_G00_93Stream.collect(Collectors.toList());
		return s89_G00_93;
	}

	/**
	 * Calculate all block S89.G00.94 of the given context.
	 *
	 * @param ctxt The given context
	 * @return The list of all block S89.G00.94
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_94(Iterable<IMessageBlock> ctxt) {
		// Same as for S89_G00_93, but with child group 1 of each block.
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> s89_G00_94Stream = ctxtStream
				.map(b -> b.getBlock(1))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull); // Simple null test
		Iterable<IMessageBlock> s89_G00_94 = s89_G00_94Stream.collect(Collectors.toList());
		return s89_G00_94;
	}

	/**
	 * Execution rules for declaration Mensuelle
	 */
    private void executeRulesForDeclDSN_Mensuelle(final IReportLogger reportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    	// The map entry holds the one block put there by runRules, so this loop runs once per
    	// call.
    	for (IMessageBlock blockRuleCtxt : msgBlockList.get("S89_G00_92")) {

			this.execRule(this.ruleS89_G00_92_001_CCH_14, "S89.G00.92.001/CCH-14", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_005_CCH_11, "S89.G00.92.005/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_006_CCH_12, "S89.G00.92.006/CCH-12", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_007_CCH_11, "S89.G00.92.007/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_008_CCH_11, "S89.G00.92.008/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_008_CCH_12, "S89.G00.92.008/CCH-12", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_009_CCH_11, "S89.G00.92.009/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_010_CCH_11, "S89.G00.92.010/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_010_CCH_12, "S89.G00.92.010/CCH-12", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_013_CCH_11, "S89.G00.92.013/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_016_CCH_11, "S89.G00.92.016/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_017_CCH_11, "S89.G00.92.017/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_018_CCH_11, "S89.G00.92.018/CCH-11", blockRuleCtxt, reportLogger);

			// This rule is run on the same S89.G00.92 block as the rules above, not on a child
			// block.
			this.execRule(this.ruleS89_G00_93_001_CCH_11, "S89.G00.93.001/CCH-11", blockRuleCtxt, reportLogger);
    	}
   }


    /**
     * No semantic rule is checked for this declaration type, though unloading still erases fields
     * and builds child lists in runRules.
     */
    private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(final IReportLogger reportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    	// nothing to do
    }

    private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(final IReportLogger reportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    	// nothing to do
    }

   private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(final IReportLogger reportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	   // nothing to do
   }

  private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger reportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	  // nothing to do
  }

  /**
   * Execution rules for declaration Substitution
   */
  private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger reportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	  // Same rules as DSN_Mensuelle except S89.G00.93.001/CCH-11, which is not run for this
	  // declaration type.
	  for (IMessageBlock blockRuleCtxt : msgBlockList.get("S89_G00_92")) {

			this.execRule(this.ruleS89_G00_92_001_CCH_14, "S89.G00.92.001/CCH-14", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_005_CCH_11, "S89.G00.92.005/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_006_CCH_12, "S89.G00.92.006/CCH-12", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_007_CCH_11, "S89.G00.92.007/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_008_CCH_11, "S89.G00.92.008/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_008_CCH_12, "S89.G00.92.008/CCH-12", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_009_CCH_11, "S89.G00.92.009/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_010_CCH_11, "S89.G00.92.010/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_010_CCH_12, "S89.G00.92.010/CCH-12", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_013_CCH_11, "S89.G00.92.013/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_016_CCH_11, "S89.G00.92.016/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_017_CCH_11, "S89.G00.92.017/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_018_CCH_11, "S89.G00.92.018/CCH-11", blockRuleCtxt, reportLogger);
	  }
  }

 private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(final IReportLogger reportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	 // nothing to do
 }

 /**
  * Execution rules for declaration Neant
  */
private void executeRulesForDeclDSN_NEANT(final IReportLogger reportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	// Only four of the S89.G00.92 rules apply to this declaration type.
	for (IMessageBlock blockRuleCtxt : msgBlockList.get("S89_G00_92")) {
		this.execRule(this.ruleS89_G00_92_010_CCH_11, "S89.G00.92.010/CCH-11", blockRuleCtxt, reportLogger);
		this.execRule(this.ruleS89_G00_92_016_CCH_11, "S89.G00.92.016/CCH-11", blockRuleCtxt, reportLogger);
		this.execRule(this.ruleS89_G00_92_017_CCH_11, "S89.G00.92.017/CCH-11", blockRuleCtxt, reportLogger);
		this.execRule(this.ruleS89_G00_92_018_CCH_11, "S89.G00.92.018/CCH-11", blockRuleCtxt, reportLogger);
	}
}

  /**
   * Execution of all rules, used when the declaration type is unknown
   */
   private void executeAllRules(final IReportLogger reportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Runs rule by rule in a fixed order. An anomaly overflow in one rule stops the ones after
		// it.
		for (IMessageBlock blockRuleCtxt : msgBlockList.get("S89_G00_92")) {

			this.execRule(this.ruleS89_G00_92_001_CCH_14, "S89.G00.92.001/CCH-14", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_005_CCH_11, "S89.G00.92.005/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_006_CCH_12, "S89.G00.92.006/CCH-12", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_007_CCH_11, "S89.G00.92.007/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_008_CCH_11, "S89.G00.92.008/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_008_CCH_12, "S89.G00.92.008/CCH-12", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_009_CCH_11, "S89.G00.92.009/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_010_CCH_11, "S89.G00.92.010/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_010_CCH_12, "S89.G00.92.010/CCH-12", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_013_CCH_11, "S89.G00.92.013/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_016_CCH_11, "S89.G00.92.016/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_017_CCH_11, "S89.G00.92.017/CCH-11", blockRuleCtxt, reportLogger);
			this.execRule(this.ruleS89_G00_92_018_CCH_11, "S89.G00.92.018/CCH-11", blockRuleCtxt, reportLogger);

			this.execRule(this.ruleS89_G00_93_001_CCH_11, "S89.G00.93.001/CCH-11", blockRuleCtxt, reportLogger);
		}
   }

	/**
	 * Runs the given rule on the given message block.
	 *
	 * @param rule The rule to check
	 * @param messageBlock The message block
	 * @param reportLogger The report logger
	 * @throws TreeProcessingException In case of error occurs during the run of the rule
	 */
	private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;
		try {
			// Any exception from the rule is logged and swallowed here. The result then stays
			// null, so no anomaly is reported for this rule and the caller goes on with the next
			// one.
			result = rule.run(messageBlock);
		} catch (final Exception e) {
			this.LOGGER.error(new StringBuilder()
					.append("Problem with the executed rule ")
					.append(rule.getClass().getSimpleName())
					.append(" - ")
					.append(e.getClass().getName())
					.append(", message = ")
					.append(e.getMessage())
					.toString());

			// The cause is logged separately only when it exists and is not the exception itself.
			if (e.getCause() != null && e.getCause() != e) {
				this.LOGGER.error(new StringBuilder()
						.append(e.getCause().getClass().getName())
						.append(", message = ")
						.append(e.getCause().getMessage())
						.toString());
			}

			// The warning carries the rule code and the stack trace, while the error lines above
			// carry the class names.
			this.LOGGER.warn(new StringBuilder()
					.append("EXC-3 : The rule '\'")
					.append(rule.getCode())
					.append("'\' cause an unexpected exception : ")
					.append(e.getMessage())
					.toString(), e);
		}

		this.reportResult(result, reportLogger);
	}

	/**
	 * Log a non-null failed result.
	 *
	 * @param result The result
	 * @param reportLogger The report logger
	 * @throws TreeProcessingException If too much anomalies have been recorded
	 */
	private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			final Boolean resultSuccess = (Boolean) result.getResult();
			// Only failed results are sent to the report logger; successful ones are dropped.
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (final TooManyAnomaliesException e) {
					// Wrapping lets the error leave through the declared exception type. It stops
					// the remaining rules of this block, and later unloading steps in runRules do
					// not run.
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	/**
	 * Execute rule if not inactive
	 *
	 * @param rule to be executed
	 * @param ruleFullId is the Saturne code for rule
	 * @param blockRuleCtxt is the blok concerned by the rule
	 * @param theReportLogger is the result report
	 * @throws TreeProcessingException
	 */
	private void execRule(final IRule rule, final String ruleFullId, IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException {
		// A rule is skipped only when its property value equals the literal of
		// RuleCriticity.INACTIVE, in any letter case. With no properties, no entry for the id, or
		// any other value, it runs. The key is the dotted id, for example "S89.G00.92.005/CCH-11",
		// not the underscore form used as a map key.
		if (this.ruleInhibitionProperties == null
				|| this.ruleInhibitionProperties.get(ruleFullId) == null
				|| !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			this.checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/*
	 * Remove a field from the specified blocks
	 * @param blockIt
	 * @param fieldToClean
	 */
	private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
		// Erases the same field index on every block of the list, so an empty list changes
		// nothing.
		for (final Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
			final IMessageBlock blockParent = iterator.next();

			blockParent.eraseField(fieldToClean);
		}
	}
}
