/*
 * Validates one S21_G00_06 message block and the blocks nested under it against a fixed set of
 * rules, then optionally erases fields from those blocks. runRules first runs the registry's
 * syntactic rules on the block itself. For semantic checks it gathers nested blocks by child index
 * into a map keyed by block name and passes that map to one of nine executors, chosen by
 * declaration type. Each semantic rule call goes through execRule, which skips inhibited rules,
 * then checkRule, which contains rule exceptions, then reportResult, which forwards failures to
 * the report logger. Field erasure runs only after the rules have read the blocks, and a report
 * logger overflow aborts the whole call before any erasure.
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

public class ExecutorAndCleanerS21_G00_06 implements IExecutorAndCleaner,
		StructureConstants {

	/**
	 * Instance-level logger, used only by checkRule to record exceptions thrown by rules.
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_06.class);

	/**
	 * Handed to every rule constructor; the executor itself does not read it after construction.
	 */
	private final StandardAccessor modelAccessor;
	/**
	 * Supplies the syntactic rules, queried per block description and declaration in runRules;
	 * those rules bypass the inhibition check in execRule and go straight to checkRule.
	 */
	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * Maps a rule id such as S21.G00.06.001/CSL-11 to a criticity literal; an entry matching,
	 * ignoring case, the inactive literal disables that rule in execRule. It may be null, in which
	 * case every semantic rule runs.
	 */
	private final Properties ruleInhibitionProperties;

	// Rules instance hold by this executor
	final RuleS21_G00_06_001_CME_11 ruleS21_G00_06_001_CME_11;
	final RuleS21_G00_06_001_CSL_11 ruleS21_G00_06_001_CSL_11;
	final RuleS21_G00_06_002_CSL_11 ruleS21_G00_06_002_CSL_11;
	final RuleS21_G00_06_004_CSL_11 ruleS21_G00_06_004_CSL_11;
	final RuleS21_G00_06_005_CCH_11 ruleS21_G00_06_005_CCH_11;
	final RuleS21_G00_06_005_CRE_11 ruleS21_G00_06_005_CRE_11;
	final RuleS21_G00_06_005_CSL_11 ruleS21_G00_06_005_CSL_11;
	final RuleS21_G00_06_006_CCH_11 ruleS21_G00_06_006_CCH_11;
	final RuleS21_G00_06_006_CSL_11 ruleS21_G00_06_006_CSL_11;
	final RuleS21_G00_06_007_CSL_11 ruleS21_G00_06_007_CSL_11;
	final RuleS21_G00_06_008_CSL_11 ruleS21_G00_06_008_CSL_11;
	final RuleS21_G00_06_010_CRE_11 ruleS21_G00_06_010_CRE_11;
	final RuleS21_G00_06_011_CSL_11 ruleS21_G00_06_011_CSL_11;
	final RuleS21_G00_06_012_SIG_11 ruleS21_G00_06_012_SIG_11;
	final RuleS21_G00_06_015_CRE_11 ruleS21_G00_06_015_CRE_11;
	final RuleS21_G00_06_903_CCH_11 ruleS21_G00_06_903_CCH_11;
	final RuleS21_G00_06_910_CCH_11 ruleS21_G00_06_910_CCH_11;
	/**
	 * Rules from here down do not run on the starting block itself but on the nested blocks that
	 * runRules collects under the keys S21_G00_11, S21_G00_20, S21_G00_30 and S21_G00_40, matching
	 * the first number groups of each field name.
	 */
	final RuleS21_G00_11_001_CSL_12 ruleS21_G00_11_001_CSL_12;
	final RuleS21_G00_20_001_CCH_12 ruleS21_G00_20_001_CCH_12;
	final RuleS21_G00_20_003_CCH_12 ruleS21_G00_20_003_CCH_12;
	final RuleS21_G00_20_004_CCH_12 ruleS21_G00_20_004_CCH_12;
	final RuleS21_G00_20_010_SIG_14 ruleS21_G00_20_010_SIG_14;
	final RuleS21_G00_20_012_CCH_11 ruleS21_G00_20_012_CCH_11;
	final RuleS21_G00_20_012_CCH_12 ruleS21_G00_20_012_CCH_12;
	final RuleS21_G00_20_012_CCH_14 ruleS21_G00_20_012_CCH_14;
	final RuleS21_G00_30_020_CCH_13 ruleS21_G00_30_020_CCH_13;
	final RuleS21_G00_40_019_CCH_12 ruleS21_G00_40_019_CCH_12;
	final RuleS21_G00_40_074_CCH_11 ruleS21_G00_40_074_CCH_11;

	// Initialisation de l'executor
	public ExecutorAndCleanerS21_G00_06(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry,
	        Properties ruleInhibitionProperties) {

		// All 28 rules are built eagerly and kept for the executor's lifetime, so every runRules
		// call reuses the same instances, all sharing this one accessor.
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		// Instantiation des rules
		ruleS21_G00_06_001_CME_11 = new RuleS21_G00_06_001_CME_11(
				this.modelAccessor);
		ruleS21_G00_06_001_CSL_11 = new RuleS21_G00_06_001_CSL_11(
				this.modelAccessor);
		ruleS21_G00_06_002_CSL_11 = new RuleS21_G00_06_002_CSL_11(
				this.modelAccessor);
		ruleS21_G00_06_004_CSL_11 = new RuleS21_G00_06_004_CSL_11(
				this.modelAccessor);
		ruleS21_G00_06_005_CCH_11 = new RuleS21_G00_06_005_CCH_11(
				this.modelAccessor);
		ruleS21_G00_06_005_CRE_11 = new RuleS21_G00_06_005_CRE_11(
				this.modelAccessor);
		ruleS21_G00_06_005_CSL_11 = new RuleS21_G00_06_005_CSL_11(
				this.modelAccessor);
		ruleS21_G00_06_006_CCH_11 = new RuleS21_G00_06_006_CCH_11(
				this.modelAccessor);
		ruleS21_G00_06_006_CSL_11 = new RuleS21_G00_06_006_CSL_11(
				this.modelAccessor);
		ruleS21_G00_06_007_CSL_11 = new RuleS21_G00_06_007_CSL_11(
				this.modelAccessor);
		ruleS21_G00_06_008_CSL_11 = new RuleS21_G00_06_008_CSL_11(
				this.modelAccessor);
		ruleS21_G00_06_010_CRE_11 = new RuleS21_G00_06_010_CRE_11(
				this.modelAccessor);
		ruleS21_G00_06_011_CSL_11 = new RuleS21_G00_06_011_CSL_11(
				this.modelAccessor);
		ruleS21_G00_06_012_SIG_11 = new RuleS21_G00_06_012_SIG_11(
				this.modelAccessor);
		ruleS21_G00_06_015_CRE_11 = new RuleS21_G00_06_015_CRE_11(
				this.modelAccessor);
		ruleS21_G00_06_903_CCH_11 = new RuleS21_G00_06_903_CCH_11(
				this.modelAccessor);
		ruleS21_G00_06_910_CCH_11 = new RuleS21_G00_06_910_CCH_11(
				this.modelAccessor);
		ruleS21_G00_11_001_CSL_12 = new RuleS21_G00_11_001_CSL_12(
				this.modelAccessor);
		ruleS21_G00_20_001_CCH_12 = new RuleS21_G00_20_001_CCH_12(
				this.modelAccessor);
		ruleS21_G00_20_003_CCH_12 = new RuleS21_G00_20_003_CCH_12(
				this.modelAccessor);
		ruleS21_G00_20_004_CCH_12 = new RuleS21_G00_20_004_CCH_12(
				this.modelAccessor);
		ruleS21_G00_20_010_SIG_14 = new RuleS21_G00_20_010_SIG_14(
				this.modelAccessor);
		ruleS21_G00_20_012_CCH_11 = new RuleS21_G00_20_012_CCH_11(
				this.modelAccessor);
		ruleS21_G00_20_012_CCH_12 = new RuleS21_G00_20_012_CCH_12(
				this.modelAccessor);
		ruleS21_G00_20_012_CCH_14 = new RuleS21_G00_20_012_CCH_14(
				this.modelAccessor);
		ruleS21_G00_30_020_CCH_13 = new RuleS21_G00_30_020_CCH_13(
				this.modelAccessor);
		ruleS21_G00_40_019_CCH_12 = new RuleS21_G00_40_019_CCH_12(
				this.modelAccessor);
		ruleS21_G00_40_074_CCH_11 = new RuleS21_G00_40_074_CCH_11(
				this.modelAccessor);

	}

	// Methode qui execute l'ensemble des rules associees au controles syntaxique et semantique
	// Cette methode va ranger les rules par niveau de regle dependant du niveau bloc
	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration,
	        RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic,
	        boolean validateSemantic, boolean unloadingActivated)
	        throws TreeProcessingException {

		// Ensemble des messages blocs du model_S21
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();

		// Contexte de depart envoye
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		// The starting block is wrapped in a one-element list so it can be iterated like the
		// derived collections and serve as the root for every child lookup. The map holds each
		// block level by name and is shared by the executors and the erasure step below.
		msgBlockList.put("S21_G00_06", ctxt);

		// Syntactic checks use only the registry's rule set for this block's description and the
		// declaration; declType plays no part here.
		if (validateSyntactic) {

			// Execution des rules
			Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(
			        (BlockDescription) block.getStandardBlockDescription(), declaration);
			// Each registry rule runs on the starting block via checkRule with no inhibition
			// lookup, so the properties cannot disable these rules. A TreeProcessingException
			// raised by a full report ends this loop and skips the semantic phase.
			for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
				IRule rule = (IRule) iterator.next();
				checkRule(rule, block, theReportLogger);
			}
		}

		// Execution des messages blocs S21_G00_11, S21_G00_20, S21_G00_30 et S21_G00_40 si et seulement si on verifie la
		// semantique
		if (validateSemantic) {

			// Child lists are built only when semantic checks run. Each is a fully collected list,
			// so the erasure step later walks the same block objects the rules examined.
			msgBlockList.put("S21_G00_11", getMessageBlockS21_G00_11(ctxt));
			msgBlockList.put("S21_G00_20", getMessageBlockS21_G00_20(ctxt));
			msgBlockList.put("S21_G00_30", getMessageBlockS21_G00_30(ctxt));
			// S21_G00_40 blocks sit under S21_G00_30 blocks, which sit under S21_G00_11 blocks. If
			// the starting block has no children at index 1, all four derived lists are empty and
			// their loops do nothing.
			msgBlockList.put("S21_G00_40", getMessageBlockS21_G00_40(ctxt));

			// Verification du type de la declaration
			if (declType != null) {
				// The declaration type picks which subset of the 28 rules runs and in what block
				// order. A constant with no case here throws IllegalArgumentException with no
				// message, before any semantic rule has run.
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
				// With no declaration type, executeAllRules runs every semantic rule, in the same
				// set and order as a monthly declaration.
				executeAllRules(theReportLogger, msgBlockList);
			}

			// Unloading du model_S21 si le parametre unloadingActivated est a
			// vrai
			if (unloadingActivated) {

				// Erasure follows the rules because the rules read these fields, and erasing
				// earlier would change what they see. The S21_G00_13 list, the children at index 0
				// of the starting block, is collected only now because no rule checks it.
				msgBlockList.put("S21_G00_13", getMessageBlockS21_G00_13(ctxt));

				// The starting block loses fields 1, 2 and 4 through 12, while indexes 0 and 3 are
				// kept. The list holds one element, so each call erases one field on that block.
				removeField(msgBlockList.get("S21_G00_06"), 1);
				removeField(msgBlockList.get("S21_G00_06"), 2);
				removeField(msgBlockList.get("S21_G00_06"), 4);
				removeField(msgBlockList.get("S21_G00_06"), 5);
				removeField(msgBlockList.get("S21_G00_06"), 6);
				removeField(msgBlockList.get("S21_G00_06"), 7);
				removeField(msgBlockList.get("S21_G00_06"), 8);
				removeField(msgBlockList.get("S21_G00_06"), 9);
				removeField(msgBlockList.get("S21_G00_06"), 10);
				removeField(msgBlockList.get("S21_G00_06"), 11);
				removeField(msgBlockList.get("S21_G00_06"), 12);

				// Every S21_G00_20 block found under every S21_G00_11 child loses fields 0, 2, 3,
				// 4, 8 and 10. If the list is empty, these calls change nothing.
				removeField(msgBlockList.get("S21_G00_20"), 0);
				removeField(msgBlockList.get("S21_G00_20"), 2);
				removeField(msgBlockList.get("S21_G00_20"), 3);
				removeField(msgBlockList.get("S21_G00_20"), 4);
				removeField(msgBlockList.get("S21_G00_20"), 8);
				removeField(msgBlockList.get("S21_G00_20"), 10);

				// Only field 69 is erased on each S21_G00_40 block. The S21_G00_11 and S21_G00_30
				// lists are left untouched in this branch.
				removeField(msgBlockList.get("S21_G00_40"), 69);

				// Each S21_G00_13 child of the starting block loses field 0.
				removeField(msgBlockList.get("S21_G00_13"), 0);

			}
		} else {
			// Si on ne verifie pas la semantique mais que l'unloadingActivated
			// est a vrai
			if (unloadingActivated) {

				// Without semantic checks the child lists do not exist yet, so the two needed here
				// are built on demand. Only field 0 of each S21_G00_13 and S21_G00_11 child is
				// erased, a much narrower erasure than in the semantic branch.
				msgBlockList.put("S21_G00_13", getMessageBlockS21_G00_13(ctxt));

				msgBlockList.put("S21_G00_11", getMessageBlockS21_G00_11(ctxt));
				removeField(msgBlockList.get("S21_G00_11"), 0);
				removeField(msgBlockList.get("S21_G00_13"), 0);

			}
		}

	}

	// Traitement de la rules du bloc S21_G00_11
	private Iterable<IMessageBlock> getMessageBlockS21_G00_11(
	                                                          Iterable<IMessageBlock> ctxt) {

		// A null context yields an empty stream and so an empty list. Otherwise the child
		// collection at index 1 of each context block is flattened and null entries are dropped.
		// For example, one starting block holding three children at index 1 gives a three-element
		// result.
		Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty()
		        : StreamSupport.stream(ctxt.spliterator(), false));
		Stream<IMessageBlock> s21_G00_11Stream = ctxtStream
		        .map(b -> b.getBlock(1)).flatMap(Collection::stream)
		        .filter(Objects::nonNull);

		// The stream is collected into a list because a Stream can be consumed only once, while
		// the map value is iterated by an executor and again by the erasure step.
		Iterable<IMessageBlock> s21_G00_11 = s21_G00_11Stream
		        .collect(Collectors.toList());

		return s21_G00_11;
	}

	// Traitement de la rules du bloc S21_G00_20
	private Iterable<IMessageBlock> getMessageBlockS21_G00_20(
	                                                          Iterable<IMessageBlock> ctxt) {

		Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty()
		        : StreamSupport.stream(ctxt.spliterator(), false));
		// The S21_G00_11 level is rebuilt from the context rather than taken from the map, so this
		// helper does not depend on call order in runRules.
		Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream
		        .map(b -> b.getBlock(1)).flatMap(Collection::stream)
		        .filter(Objects::nonNull);
		// The second hop flattens children at index 3. For example, two S21_G00_11 blocks holding
		// 2 and 1 children there give a three-element list.
		Stream<IMessageBlock> s21_G00_20Stream = _s21_G00_11Stream
		        .map(b -> b.getBlock(3)).flatMap(Collection::stream)
		        .filter(Objects::nonNull);

		Iterable<IMessageBlock> s21_G00_20 = s21_G00_20Stream
		        .collect(Collectors.toList());

		return s21_G00_20;
	}

	// Traitement de la rules du bloc S21_G00_30
	private Iterable<IMessageBlock> getMessageBlockS21_G00_30(
	                                                          Iterable<IMessageBlock> ctxt) {

		Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty()
		        : StreamSupport.stream(ctxt.spliterator(), false));
		// The first hop is the same as for S21_G00_20, but the second hop takes children at index
		// 6.
		Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream
		        .map(b -> b.getBlock(1)).flatMap(Collection::stream)
		        .filter(Objects::nonNull);
		Stream<IMessageBlock> s21_G00_30Stream = _s21_G00_11Stream
		        .map(b -> b.getBlock(6)).flatMap(Collection::stream)
		        .filter(Objects::nonNull);

		Iterable<IMessageBlock> s21_G00_30 = s21_G00_30Stream
		        .collect(Collectors.toList());

		return s21_G00_30;
	}

	// Traitement de la rules du bloc S21_G00_40
	private Iterable<IMessageBlock> getMessageBlockS21_G00_40(
	                                                          Iterable<IMessageBlock> ctxt) {

		Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty()
		        : StreamSupport.stream(ctxt.spliterator(), false));
		Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream
		        .map(b -> b.getBlock(1)).flatMap(Collection::stream)
		        .filter(Objects::nonNull);
		// There are three hops: index 1 from the context, index 6 from each S21_G00_11 block, then
		// index 2 from each S21_G00_30 block. Null entries are filtered after each hop so they
		// never reach the next getBlock call.
		Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream
		        .map(b -> b.getBlock(6)).flatMap(Collection::stream)
		        .filter(Objects::nonNull);
		Stream<IMessageBlock> s21_G00_40Stream = _s21_G00_30Stream
		        .map(b -> b.getBlock(2)).flatMap(Collection::stream)
		        .filter(Objects::nonNull);

		Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream
		        .collect(Collectors.toList());

		return s21_G00_40;
	}

	// Traitement de la rules du bloc S21_G00_13
	private Iterable<IMessageBlock> getMessageBlockS21_G00_13(
	                                                          Iterable<IMessageBlock> ctxt) {

		Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty()
		        : StreamSupport.stream(ctxt.spliterator(), false));
		// Unlike the other helpers, this makes a single hop to children at index 0 of the context.
		// runRules calls it only when unloading is on.
		Stream<IMessageBlock> s21_G00_13Stream = ctxtStream
		        .map(b -> b.getBlock(0)).flatMap(Collection::stream)
		        .filter(Objects::nonNull);

		Iterable<IMessageBlock> s21_G00_13 = s21_G00_13Stream
		        .collect(Collectors.toList());

		return s21_G00_13;
	}

	// Execution de Rules pour une Dsn Mensuelle
	private void executeRulesForDeclDSN_Mensuelle(IReportLogger theReportLogger,
	        Map<String, Iterable<IMessageBlock>> msgBlockList)
	        throws TreeProcessingException {
		// Rules are driven by block level. Every S21_G00_30 block is checked first, then the
		// S21_G00_11 and S21_G00_40 blocks, then the starting block and the S21_G00_20 blocks.
		// Every key read here was put by runRules before the switch, so get never returns null.
		// The rule set matches executeAllRules.
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_30")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			// Execution des rules de niveau 7
			execRule(ruleS21_G00_30_020_CCH_13, "S21.G00.30.020/CCH-13",
			        blockRuleCtxt, theReportLogger);

		}
		// Execution des rules de niveau 6
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_11")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_11_001_CSL_12, "S21.G00.11.001/CSL-12",
			        blockRuleCtxt, theReportLogger);

		}
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_40")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			// Both S21_G00_40 rules run on one block before the loop moves on, so their anomalies
			// are logged block by block rather than rule by rule.
			execRule(ruleS21_G00_40_019_CCH_12, "S21.G00.40.019/CCH-12",
					blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_074_CCH_11, "S21.G00.40.074/CCH-11",
					blockRuleCtxt, theReportLogger);

		}

		// Execution des rules de niveau 5
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_06")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			// The id string passed with each rule is its inhibition key; execRule looks up the
			// properties by this string alone, so it must name the rule it accompanies.
			execRule(ruleS21_G00_06_001_CME_11, "S21.G00.06.001/CME-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_001_CSL_11, "S21.G00.06.001/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_002_CSL_11, "S21.G00.06.002/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_004_CSL_11, "S21.G00.06.004/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_005_CCH_11, "S21.G00.06.005/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_005_CRE_11, "S21.G00.06.005/CRE-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_005_CSL_11, "S21.G00.06.005/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_006_CCH_11, "S21.G00.06.006/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_006_CSL_11, "S21.G00.06.006/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_007_CSL_11, "S21.G00.06.007/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_008_CSL_11, "S21.G00.06.008/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_010_CRE_11, "S21.G00.06.010/CRE-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_011_CSL_11, "S21.G00.06.011/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_012_SIG_11, "S21.G00.06.012/SIG-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_015_CRE_11, "S21.G00.06.015/CRE-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_903_CCH_11, "S21.G00.06.903/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_910_CCH_11, "S21.G00.06.910/CCH-11",
			        blockRuleCtxt, theReportLogger);

		}
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_20")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			// The seven S21_G00_20 rules run only in this executor, the NEANT executor and
			// executeAllRules.
			execRule(ruleS21_G00_20_001_CCH_12, "S21.G00.20.001/CCH-12",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_003_CCH_12, "S21.G00.20.003/CCH-12",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_004_CCH_12, "S21.G00.20.004/CCH-12",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_010_SIG_14, "S21.G00.20.010/SIG-14",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_012_CCH_11, "S21.G00.20.012/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_012_CCH_12, "S21.G00.20.012/CCH-12",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_012_CCH_14, "S21.G00.20.012/CCH-14",
			        blockRuleCtxt, theReportLogger);

		}
	}

	// Execution de Rules pour une Dsn Signal Reprise Travail
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(
	                                                           IReportLogger theReportLogger,
	                                                           Map<String, Iterable<IMessageBlock>> msgBlockList)
	        throws TreeProcessingException {
		// Runs a reduced set: the S21_G00_30 and S21_G00_11 rules, then four rules on the starting
		// block. No S21_G00_40 or S21_G00_20 block is checked.
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_30")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			// Execution des rules de niveau 7
			execRule(ruleS21_G00_30_020_CCH_13, "S21.G00.30.020/CCH-13",
			        blockRuleCtxt, theReportLogger);

		}
		// Execution des rules de niveau 6
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_11")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_11_001_CSL_12, "S21.G00.11.001/CSL-12",
			        blockRuleCtxt, theReportLogger);

		}

		// Execution des rules de niveau 5
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_06")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			// Four of the seventeen starting-block rules apply here: both 001 variants, 002 and
			// 903.
			execRule(ruleS21_G00_06_001_CME_11, "S21.G00.06.001/CME-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_001_CSL_11, "S21.G00.06.001/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_002_CSL_11, "S21.G00.06.002/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_903_CCH_11, "S21.G00.06.903/CCH-11",
			        blockRuleCtxt, theReportLogger);

		}
	}

	// Execution de Rules pour une Dsn Signal Arret Travail
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(
	                                                         IReportLogger theReportLogger,
	                                                         Map<String, Iterable<IMessageBlock>> msgBlockList)
	        throws TreeProcessingException {
		// Same rules in the same order as the REPRISE_TRAVAIL executor, so changing one without
		// the other makes the two types diverge.
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_30")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			// Execution des rules de niveau 7
			execRule(ruleS21_G00_30_020_CCH_13, "S21.G00.30.020/CCH-13",
			        blockRuleCtxt, theReportLogger);

		}
		// Execution des rules de niveau 6
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_11")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_11_001_CSL_12, "S21.G00.11.001/CSL-12",
			        blockRuleCtxt, theReportLogger);

		}

		// Execution des rules de niveau 5
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_06")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_06_001_CME_11, "S21.G00.06.001/CME-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_001_CSL_11, "S21.G00.06.001/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_002_CSL_11, "S21.G00.06.002/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_903_CCH_11, "S21.G00.06.903/CCH-11",
			        blockRuleCtxt, theReportLogger);

		}
	}

	// Execution de Rules pour une Dsn Signal Fin Contrat Unique
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(
	                                                              IReportLogger theReportLogger,
	                                                              Map<String, Iterable<IMessageBlock>> msgBlockList)
	        throws TreeProcessingException {
		// Differs from the monthly set in three places: S21.G00.40.074/CCH-11 does not run,
		// S21.G00.06.015/CRE-11 does not run, and no S21_G00_20 block is checked.
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_30")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			// Execution des rules de niveau 7
			execRule(ruleS21_G00_30_020_CCH_13, "S21.G00.30.020/CCH-13",
			        blockRuleCtxt, theReportLogger);

		}
		// Execution des rules de niveau 6
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_11")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_11_001_CSL_12, "S21.G00.11.001/CSL-12",
			        blockRuleCtxt, theReportLogger);

		}
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_40")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			// Only the 019 rule runs on S21_G00_40 blocks for this type.
			execRule(ruleS21_G00_40_019_CCH_12, "S21.G00.40.019/CCH-12",
					blockRuleCtxt, theReportLogger);

		}

		// Execution des rules de niveau 5
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_06")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_06_001_CME_11, "S21.G00.06.001/CME-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_001_CSL_11, "S21.G00.06.001/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_002_CSL_11, "S21.G00.06.002/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_004_CSL_11, "S21.G00.06.004/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_005_CCH_11, "S21.G00.06.005/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_005_CRE_11, "S21.G00.06.005/CRE-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_005_CSL_11, "S21.G00.06.005/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_006_CCH_11, "S21.G00.06.006/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_006_CSL_11, "S21.G00.06.006/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_007_CSL_11, "S21.G00.06.007/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_008_CSL_11, "S21.G00.06.008/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_010_CRE_11, "S21.G00.06.010/CRE-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_011_CSL_11, "S21.G00.06.011/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_012_SIG_11, "S21.G00.06.012/SIG-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_903_CCH_11, "S21.G00.06.903/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_910_CCH_11, "S21.G00.06.910/CCH-11",
			        blockRuleCtxt, theReportLogger);

		}
	}

	// Execution de Rules pour une Dsn Signal Amorcage
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(
	                                                    IReportLogger theReportLogger,
	                                                    Map<String, Iterable<IMessageBlock>> msgBlockList)
	        throws TreeProcessingException {
		// Checks the S21_G00_30 and S21_G00_11 blocks and runs both S21_G00_40 rules as in the
		// monthly set, but runs only four rules on the starting block and none on S21_G00_20
		// blocks.
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_30")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			// Execution des rules de niveau 7
			execRule(ruleS21_G00_30_020_CCH_13, "S21.G00.30.020/CCH-13",
			        blockRuleCtxt, theReportLogger);

		}
		// Execution des rules de niveau 6
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_11")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_11_001_CSL_12, "S21.G00.11.001/CSL-12",
			        blockRuleCtxt, theReportLogger);

		}
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_40")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_40_019_CCH_12, "S21.G00.40.019/CCH-12",
					blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_074_CCH_11, "S21.G00.40.074/CCH-11",
					blockRuleCtxt, theReportLogger);

		}

		// Execution des rules de niveau 5
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_06")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_06_001_CME_11, "S21.G00.06.001/CME-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_001_CSL_11, "S21.G00.06.001/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_002_CSL_11, "S21.G00.06.002/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_903_CCH_11, "S21.G00.06.903/CCH-11",
			        blockRuleCtxt, theReportLogger);

		}
	}

	// Execution de Rules pour une Dsn Substitution
	private void executeRulesForDeclDSN_SUBSTITUTION(
	                                                 IReportLogger theReportLogger,
	                                                 Map<String, Iterable<IMessageBlock>> msgBlockList)
	        throws TreeProcessingException {
		// Same as the monthly set except that no S21_G00_20 block is checked; all seventeen
		// starting-block rules still run.
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_30")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			// Execution des rules de niveau 7
			execRule(ruleS21_G00_30_020_CCH_13, "S21.G00.30.020/CCH-13",
			        blockRuleCtxt, theReportLogger);

		}
		// Execution des rules de niveau 6
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_11")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_11_001_CSL_12, "S21.G00.11.001/CSL-12",
			        blockRuleCtxt, theReportLogger);

		}
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_40")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_40_019_CCH_12, "S21.G00.40.019/CCH-12",
					blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_074_CCH_11, "S21.G00.40.074/CCH-11",
					blockRuleCtxt, theReportLogger);

		}

		// Execution des rules de niveau 5
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_06")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_06_001_CME_11, "S21.G00.06.001/CME-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_001_CSL_11, "S21.G00.06.001/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_002_CSL_11, "S21.G00.06.002/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_004_CSL_11, "S21.G00.06.004/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_005_CCH_11, "S21.G00.06.005/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_005_CRE_11, "S21.G00.06.005/CRE-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_005_CSL_11, "S21.G00.06.005/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_006_CCH_11, "S21.G00.06.006/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_006_CSL_11, "S21.G00.06.006/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_007_CSL_11, "S21.G00.06.007/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_008_CSL_11, "S21.G00.06.008/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_010_CRE_11, "S21.G00.06.010/CRE-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_011_CSL_11, "S21.G00.06.011/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_012_SIG_11, "S21.G00.06.012/SIG-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_015_CRE_11, "S21.G00.06.015/CRE-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_903_CCH_11, "S21.G00.06.903/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_910_CCH_11, "S21.G00.06.910/CCH-11",
			        blockRuleCtxt, theReportLogger);

		}
	}

	// Execution de Rules pour une Dsn Signal Declaration Prealable Embauche
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(
	                                                                          IReportLogger theReportLogger,
	                                                                          Map<String, Iterable<IMessageBlock>> msgBlockList)
	        throws TreeProcessingException {
		// Matches AMORCAGE for the nested levels, but runs six rules on the starting block: the
		// four shared by the short sets plus both 006 rules.
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_30")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			// Execution des rules de niveau 7
			execRule(ruleS21_G00_30_020_CCH_13, "S21.G00.30.020/CCH-13",
			        blockRuleCtxt, theReportLogger);

		}
		// Execution des rules de niveau 6
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_11")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_11_001_CSL_12, "S21.G00.11.001/CSL-12",
			        blockRuleCtxt, theReportLogger);

		}
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_40")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_40_019_CCH_12, "S21.G00.40.019/CCH-12",
					blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_074_CCH_11, "S21.G00.40.074/CCH-11",
					blockRuleCtxt, theReportLogger);

		}

		// Execution des rules de niveau 5
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_06")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_06_001_CME_11, "S21.G00.06.001/CME-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_001_CSL_11, "S21.G00.06.001/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_002_CSL_11, "S21.G00.06.002/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_006_CCH_11, "S21.G00.06.006/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_006_CSL_11, "S21.G00.06.006/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_903_CCH_11, "S21.G00.06.903/CCH-11",
			        blockRuleCtxt, theReportLogger);

		}
	}

	// Execution de Rules pour une Dsn Neant
	private void executeRulesForDeclDSN_NEANT(IReportLogger theReportLogger,
	        Map<String, Iterable<IMessageBlock>> msgBlockList)
	        throws TreeProcessingException {
		// No S21_G00_30 or S21_G00_40 block is checked, so those lists go unused here even though
		// runRules built them. The S21_G00_11 rule runs first, then all seventeen starting-block
		// rules, then all seven S21_G00_20 rules.
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_11")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			// Execution des rules de niveau 6
			execRule(ruleS21_G00_11_001_CSL_12, "S21.G00.11.001/CSL-12",
			        blockRuleCtxt, theReportLogger);

		}

		// Execution des rules de niveau 5
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_06")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_06_001_CME_11, "S21.G00.06.001/CME-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_001_CSL_11, "S21.G00.06.001/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_002_CSL_11, "S21.G00.06.002/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_004_CSL_11, "S21.G00.06.004/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_005_CCH_11, "S21.G00.06.005/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_005_CRE_11, "S21.G00.06.005/CRE-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_005_CSL_11, "S21.G00.06.005/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_006_CCH_11, "S21.G00.06.006/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_006_CSL_11, "S21.G00.06.006/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_007_CSL_11, "S21.G00.06.007/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_008_CSL_11, "S21.G00.06.008/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_010_CRE_11, "S21.G00.06.010/CRE-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_011_CSL_11, "S21.G00.06.011/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_012_SIG_11, "S21.G00.06.012/SIG-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_015_CRE_11, "S21.G00.06.015/CRE-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_903_CCH_11, "S21.G00.06.903/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_910_CCH_11, "S21.G00.06.910/CCH-11",
			        blockRuleCtxt, theReportLogger);

		}
		// S21_G00_20 blocks are reached only through S21_G00_11 children, so with none this loop
		// does nothing even though the starting-block rules above ran.
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_20")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_20_001_CCH_12, "S21.G00.20.001/CCH-12",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_003_CCH_12, "S21.G00.20.003/CCH-12",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_004_CCH_12, "S21.G00.20.004/CCH-12",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_010_SIG_14, "S21.G00.20.010/SIG-14",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_012_CCH_11, "S21.G00.20.012/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_012_CCH_12, "S21.G00.20.012/CCH-12",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_012_CCH_14, "S21.G00.20.012/CCH-14",
			        blockRuleCtxt, theReportLogger);

		}
	}

	// Execution de l'ensemble des Rules dans le cas ou le declType n'est pas
	// renseigne
	private void executeAllRules(IReportLogger theReportLogger,
	        Map<String, Iterable<IMessageBlock>> msgBlockList)
	        throws TreeProcessingException {

		// Fallback for a null declaration type. It runs all 28 rules in the same order as the
		// monthly executor, so a rule added to the class runs for an unknown type only if it is
		// also added here.
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_30")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			// Execution des rules de niveau 7
			execRule(ruleS21_G00_30_020_CCH_13, "S21.G00.30.020/CCH-13",
			        blockRuleCtxt, theReportLogger);

		}
		// Execution des rules de niveau 6
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_11")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_11_001_CSL_12, "S21.G00.11.001/CSL-12",
			        blockRuleCtxt, theReportLogger);

		}
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_40")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_40_019_CCH_12, "S21.G00.40.019/CCH-12",
					blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_074_CCH_11, "S21.G00.40.074/CCH-11",
					blockRuleCtxt, theReportLogger);

		}

		// Execution des rules de niveau 5
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_06")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_06_001_CME_11, "S21.G00.06.001/CME-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_001_CSL_11, "S21.G00.06.001/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_002_CSL_11, "S21.G00.06.002/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_004_CSL_11, "S21.G00.06.004/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_005_CCH_11, "S21.G00.06.005/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_005_CRE_11, "S21.G00.06.005/CRE-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_005_CSL_11, "S21.G00.06.005/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_006_CCH_11, "S21.G00.06.006/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_006_CSL_11, "S21.G00.06.006/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_007_CSL_11, "S21.G00.06.007/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_008_CSL_11, "S21.G00.06.008/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_010_CRE_11, "S21.G00.06.010/CRE-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_011_CSL_11, "S21.G00.06.011/CSL-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_012_SIG_11, "S21.G00.06.012/SIG-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_015_CRE_11, "S21.G00.06.015/CRE-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_903_CCH_11, "S21.G00.06.903/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_06_910_CCH_11, "S21.G00.06.910/CCH-11",
			        blockRuleCtxt, theReportLogger);

		}
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_20")
		        .iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = (IMessageBlock) iterator.next();

			execRule(ruleS21_G00_20_001_CCH_12, "S21.G00.20.001/CCH-12",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_003_CCH_12, "S21.G00.20.003/CCH-12",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_004_CCH_12, "S21.G00.20.004/CCH-12",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_010_SIG_14, "S21.G00.20.010/SIG-14",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_012_CCH_11, "S21.G00.20.012/CCH-11",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_012_CCH_12, "S21.G00.20.012/CCH-12",
			        blockRuleCtxt, theReportLogger);

			execRule(ruleS21_G00_20_012_CCH_14, "S21.G00.20.012/CCH-14",
			        blockRuleCtxt, theReportLogger);

		}
	}

	/**
	 * Runs one rule on one block and reports the outcome, for both syntactic and semantic rules.
	 * Any Exception from run is caught and logged, leaving result null, so a crashing rule reports
	 * no anomaly and the following rules still run.
	 */
	private void checkRule(IRule rule, IMessageBlock messageBlock,
	        IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;
		try {
			result = rule.run(messageBlock);

		} catch (Exception e) { // Just to be sure the whole execution won't be
		              // corrupted

			LOGGER.error(new StringBuilder("Problem with the executed rule ")
					.append(rule.getClass().getSimpleName()).append(" - ")
					.append(e.getClass().getName()).append(", message = ")
					.append(e.getMessage()).toString());
			// When the exception wraps a cause, a second error line gives the cause's class and
			// message.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName())
						.append(", message = ").append(e.getCause().getMessage())
						.toString());
			}

			// Log a warning for the rule that failed
			LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode())
			        .append("'' cause an unexpected exception : ")
			        .append(e.getMessage()).toString(), e);
		}
		// reportResult sits outside the try so the TreeProcessingException it throws on a full
		// report reaches the caller instead of being caught and logged as a rule failure.
		reportResult(result, reportLogger);
	}

	private void reportResult(IRuleResult result, IReportLogger reportLogger)
	        throws TreeProcessingException {
		// A null result, left by a rule that threw, is skipped. Otherwise getResult is read as a
		// Boolean and only false is reported; true means the rule passed and nothing is logged.
		if (result != null) {
			Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) { // Check the rule success ?
				try { // Update the report log
					// The report logger signals its anomaly limit with TooManyAnomaliesException.
					// Wrapped in TreeProcessingException, it propagates out of runRules, ending
					// the remaining rules and any pending field erasure.
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) { // Pass the exception
		                                // up to the caller
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	/**
	 * Gate for every semantic rule call. The rule runs when there are no properties, when its id
	 * has no entry, or when the entry's text differs, ignoring case, from the inactive literal of
	 * RuleCriticity. For example, an entry for S21.G00.06.903/CCH-11 holding that literal in upper
	 * case skips only that rule, and any other value leaves it active.
	 */
	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt,
	        IReportLogger theReportLogger) throws TreeProcessingException {
		// Execution of the rule but only if this one is not inhibited
		if (ruleInhibitionProperties == null
		        || (ruleInhibitionProperties.get(ruleFullId) == null || !RuleCriticity.INACTIVE.getLiteral()
		                .toLowerCase()
		                .equals(ruleInhibitionProperties.get(ruleFullId).toString()
		                        .toLowerCase()))) {

			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Erases one field index on every block in the iterable; an empty iterable erases nothing.
	 * runRules calls it only with lists it has just put in the map.
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
			IMessageBlock blockParent = (IMessageBlock) iterator.next();
			// eraseField acts on the block object itself, so the same objects the rules examined
			// lose the field.
			blockParent.eraseField(fieldToClean);
		}
	}

}
