package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs the rule groups for each message block type, by declaration kind.
 */
public class ExecutorAndCleanerS20_G00_05 implements IExecutorAndCleaner, StructureConstants {

	// rules
	final RuleS20_G00_05_001_CCH_12 ruleS20_G00_05_001_CCH_12;
	/**
	 * One field per rule. The same instance serves every block and every method that lists it, so
	 * a rule run for several declaration kinds is the same object each time.
	 */
	final RuleS20_G00_05_001_CCH_13 ruleS20_G00_05_001_CCH_13;
	final RuleS20_G00_05_002_CCH_13 ruleS20_G00_05_002_CCH_13;
	final RuleS20_G00_05_002_CCH_14 ruleS20_G00_05_002_CCH_14;
	final RuleS20_G00_05_002_CCH_15 ruleS20_G00_05_002_CCH_15;
	final RuleS20_G00_05_003_CCH_11 ruleS20_G00_05_003_CCH_11;
	final RuleS20_G00_05_006_CCH_12 ruleS20_G00_05_006_CCH_12;
	final RuleS20_G00_05_006_CID_11 ruleS20_G00_05_006_CID_11;
	final RuleS20_G00_05_009_CCH_11 ruleS20_G00_05_009_CCH_11;
	final RuleS20_G00_05_010_SIG_11 ruleS20_G00_05_010_SIG_11;
	final RuleS21_G00_30_020_CCH_14 ruleS21_G00_30_020_CCH_14;
	final RuleS21_G00_40_007_CCH_11 ruleS21_G00_40_007_CCH_11;
	final RuleS21_G00_40_008_CCH_17 ruleS21_G00_40_008_CCH_17;
	final RuleS21_G00_40_019_CCH_11 ruleS21_G00_40_019_CCH_11;
	final RuleS21_G00_40_031_SIG_13 ruleS21_G00_40_031_SIG_13;
	final RuleS21_G00_40_046_CCH_13 ruleS21_G00_40_046_CCH_13;
	final RuleS21_G00_51_010_CCH_11 ruleS21_G00_51_010_CCH_11;
	final RuleS21_G00_51_010_CCH_12 ruleS21_G00_51_010_CCH_12;
	final RuleS21_G00_51_011_CCH_11 ruleS21_G00_51_011_CCH_11;
	final RuleS21_G00_51_011_CCH_15 ruleS21_G00_51_011_CCH_15;
	final RuleS21_G00_52_006_CCH_11 ruleS21_G00_52_006_CCH_11;
	final RuleS21_G00_52_006_CCH_12 ruleS21_G00_52_006_CCH_12;
	final RuleS21_G00_52_007_SIG_12 ruleS21_G00_52_007_SIG_12;
	final RuleS21_G00_54_005_CCH_11 ruleS21_G00_54_005_CCH_11;
	final RuleS21_G00_54_005_CCH_12 ruleS21_G00_54_005_CCH_12;
	final RuleS21_G00_59_006_CCH_11 ruleS21_G00_59_006_CCH_11;
	final RuleS21_G00_59_006_CCH_12 ruleS21_G00_59_006_CCH_12;
	final RuleS21_G00_60_001_CCH_12 ruleS21_G00_60_001_CCH_12;
	final RuleS21_G00_60_001_CCH_14 ruleS21_G00_60_001_CCH_14;
	final RuleS21_G00_60_002_CCH_13 ruleS21_G00_60_002_CCH_13;
	final RuleS21_G00_60_002_CCH_18 ruleS21_G00_60_002_CCH_18;
	final RuleS21_G00_60_002_SIG_14 ruleS21_G00_60_002_SIG_14;
	final RuleS21_G00_60_005_SIG_12 ruleS21_G00_60_005_SIG_12;
	final RuleS21_G00_60_010_SIG_13 ruleS21_G00_60_010_SIG_13;
	final RuleS21_G00_60_011_CCH_12 ruleS21_G00_60_011_CCH_12;
	final RuleS21_G00_60_012_SIG_13 ruleS21_G00_60_012_SIG_13;
	final RuleS21_G00_62_002_CCH_12 ruleS21_G00_62_002_CCH_12;
	final RuleS21_G00_62_002_CCH_13 ruleS21_G00_62_002_CCH_13;
	final RuleS21_G00_65_001_CCH_12 ruleS21_G00_65_001_CCH_12;
	final RuleS21_G00_65_001_SIG_11 ruleS21_G00_65_001_SIG_11;
	final RuleS21_G00_70_012_CCH_11 ruleS21_G00_70_012_CCH_11;
	final RuleS21_G00_78_001_CCH_14 ruleS21_G00_78_001_CCH_14;
	final RuleS21_G00_78_001_CCH_25 ruleS21_G00_78_001_CCH_25;
	final RuleS21_G00_86_001_CCH_12 ruleS21_G00_86_001_CCH_12;
	final RuleS21_G00_86_001_CCH_14 ruleS21_G00_86_001_CCH_14;

	/**
	 * Rules for DSN_SIGNAL_REPRISE_TRAVAIL declarations. Block types are scanned one after
	 * another. Every listed rule runs on one block before the next block is taken, so checks
	 * follow block order, then call order.
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> theMessageBlocks)
			throws TreeProcessingException {

		// block S20_G00_05
		final Iterator<IMessageBlock> s20G00_05Iterator = theMessageBlocks.get("S20_G00_05").iterator();
		// The map needs an entry for every key read here, even one with no blocks. get returns
		// null for a missing key and the iterator call then throws NullPointerException. An empty
		// iterable just skips the loop and runs no rule.
		while (s20G00_05Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s20G00_05Iterator.next();
			// The string goes to execRule together with the rule and must match the field beside
			// it, since nothing here checks the pair. It uses dots and a slash, while the map key
			// uses underscores.
			execRule(ruleS20_G00_05_002_CCH_13, "S20.G00.05.002/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_002_CCH_14, "S20.G00.05.002/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_002_CCH_15, "S20.G00.05.002/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_003_CCH_11, "S20.G00.05.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_006_CCH_12, "S20.G00.05.006/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_006_CID_11, "S20.G00.05.006/CID-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_009_CCH_11, "S20.G00.05.009/CCH-11", blockRuleCtxt, theReportLogger);
			// Runs on each S20_G00_05 block even though its name points at S21.G00.30. The block
			// handed in decides where the rule starts, not the prefix of its name.
			execRule(ruleS21_G00_30_020_CCH_14, "S21.G00.30.020/CCH-14", blockRuleCtxt, theReportLogger);
		}

		// block S21_G00_60
		final Iterator<IMessageBlock> s21G00_60Iterator = theMessageBlocks.get("S21_G00_60").iterator();
		while (s21G00_60Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s21G00_60Iterator.next();
			execRule(ruleS21_G00_60_001_CCH_12, "S21.G00.60.001/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_001_CCH_14, "S21.G00.60.001/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_002_CCH_18, "S21.G00.60.002/CCH-18", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_002_SIG_14, "S21.G00.60.002/SIG-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_010_SIG_13, "S21.G00.60.010/SIG-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_011_CCH_12, "S21.G00.60.011/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_012_SIG_13, "S21.G00.60.012/SIG-13", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Same layout as the DSN_SIGNAL_REPRISE_TRAVAIL method, except that the S21_G00_60 loop also
	 * runs S21.G00.60.005/SIG-12. Keep the lists separate, since they differ by declaration kind.
	 */
	private void executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> theMessageBlocks)
			throws TreeProcessingException {

		// block S20_G00_05
		final Iterator<IMessageBlock> s20G00_05Iterator = theMessageBlocks.get("S20_G00_05").iterator();
		while (s20G00_05Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s20G00_05Iterator.next();
			execRule(ruleS20_G00_05_002_CCH_13, "S20.G00.05.002/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_002_CCH_14, "S20.G00.05.002/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_002_CCH_15, "S20.G00.05.002/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_003_CCH_11, "S20.G00.05.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_006_CCH_12, "S20.G00.05.006/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_006_CID_11, "S20.G00.05.006/CID-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_009_CCH_11, "S20.G00.05.009/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_30_020_CCH_14, "S21.G00.30.020/CCH-14", blockRuleCtxt, theReportLogger);
		}

		// block S21_G00_60
		final Iterator<IMessageBlock> s21G00_60Iterator = theMessageBlocks.get("S21_G00_60").iterator();
		while (s21G00_60Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s21G00_60Iterator.next();
			execRule(ruleS21_G00_60_001_CCH_12, "S21.G00.60.001/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_001_CCH_14, "S21.G00.60.001/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_002_CCH_18, "S21.G00.60.002/CCH-18", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_002_SIG_14, "S21.G00.60.002/SIG-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_005_SIG_12, "S21.G00.60.005/SIG-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_010_SIG_13, "S21.G00.60.010/SIG-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_011_CCH_12, "S21.G00.60.011/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_012_SIG_13, "S21.G00.60.012/SIG-13", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Covers far more block types than the two signal methods. The S21_G00_11 loop runs first, so
	 * its rule is checked before any S20_G00_05 rule. If a rule call throws
	 * TreeProcessingException, the rest of that block and every later loop are skipped for this
	 * call.
	 */
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> theMessageBlocks)
			throws TreeProcessingException {

		// block S21_G00_11
		final Iterator<IMessageBlock> s21G00_11Iterator = theMessageBlocks.get("S21_G00_11").iterator();
		while (s21G00_11Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s21G00_11Iterator.next();
			// This rule is named after S20.G00.05.001 but runs once per S21_G00_11 block. The
			// block passed in is its context, not the item in its name, so keep it in this loop
			// when reordering.
			execRule(ruleS20_G00_05_001_CCH_13, "S20.G00.05.001/CCH-13", blockRuleCtxt, theReportLogger);
		}

		// block S20_G00_05
		final Iterator<IMessageBlock> s20G00_05Iterator = theMessageBlocks.get("S20_G00_05").iterator();
		// Rules in one loop see the same block one after another. A new rule added here runs on
		// every S20_G00_05 block of this kind.
		while (s20G00_05Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s20G00_05Iterator.next();
			execRule(ruleS20_G00_05_001_CCH_12, "S20.G00.05.001/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_002_CCH_13, "S20.G00.05.002/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_002_CCH_14, "S20.G00.05.002/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_002_CCH_15, "S20.G00.05.002/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_003_CCH_11, "S20.G00.05.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_006_CCH_12, "S20.G00.05.006/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_006_CID_11, "S20.G00.05.006/CID-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_009_CCH_11, "S20.G00.05.009/CCH-11", blockRuleCtxt, theReportLogger);
			// S20.G00.05.001/CCH-12, S20.G00.05.010/SIG-11 and S21.G00.51.011/CCH-11 run on
			// S20_G00_05 blocks only for this declaration kind.
			execRule(ruleS20_G00_05_010_SIG_11, "S20.G00.05.010/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_30_020_CCH_14, "S21.G00.30.020/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_51_011_CCH_11, "S21.G00.51.011/CCH-11", blockRuleCtxt, theReportLogger);
		}

		// block S21_G00_30
		final Iterator<IMessageBlock> s21G00_30Iterator = theMessageBlocks.get("S21_G00_30").iterator();
		while (s21G00_30Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s21G00_30Iterator.next();
			// The S21.G00.51, S21.G00.52 and later rules here take an S21_G00_30 block as context.
			// Moving them to the loops their names suggest would change the block they start from.
			execRule(ruleS21_G00_51_010_CCH_11, "S21.G00.51.010/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_51_010_CCH_12, "S21.G00.51.010/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_006_CCH_11, "S21.G00.52.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_52_006_CCH_12, "S21.G00.52.006/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_65_001_SIG_11, "S21.G00.65.001/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_70_012_CCH_11, "S21.G00.70.012/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_78_001_CCH_25, "S21.G00.78.001/CCH-25", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_86_001_CCH_12, "S21.G00.86.001/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_86_001_CCH_14, "S21.G00.86.001/CCH-14", blockRuleCtxt, theReportLogger);
		}

		// block S21_G00_40
		final Iterator<IMessageBlock> s21G00_40Iterator = theMessageBlocks.get("S21_G00_40").iterator();
		while (s21G00_40Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s21G00_40Iterator.next();
			execRule(ruleS21_G00_40_007_CCH_11, "S21.G00.40.007/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_008_CCH_17, "S21.G00.40.008/CCH-17", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_019_CCH_11, "S21.G00.40.019/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_031_SIG_13, "S21.G00.40.031/SIG-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_40_046_CCH_13, "S21.G00.40.046/CCH-13", blockRuleCtxt, theReportLogger);
		}

		// block S21_G00_50
		final Iterator<IMessageBlock> s21G00_50Iterator = theMessageBlocks.get("S21_G00_50").iterator();
		// Holds a single rule. A block type that only feeds one rule still needs its own key in
		// the map.
		while (s21G00_50Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s21G00_50Iterator.next();
			// This rule is also run on a block other than the one in its name: once per S21_G00_50
			// block. Its sibling S21.G00.51.011/CCH-11 runs per S20_G00_05 block above.
			execRule(ruleS21_G00_51_011_CCH_15, "S21.G00.51.011/CCH-15", blockRuleCtxt, theReportLogger);
		}

		// block S21_G00_52
		final Iterator<IMessageBlock> s21G00_52Iterator = theMessageBlocks.get("S21_G00_52").iterator();
		while (s21G00_52Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s21G00_52Iterator.next();
			execRule(ruleS21_G00_52_007_SIG_12, "S21.G00.52.007/SIG-12", blockRuleCtxt, theReportLogger);
		}

		// block S21_G00_54
		final Iterator<IMessageBlock> s21G00_54Iterator = theMessageBlocks.get("S21_G00_54").iterator();
		while (s21G00_54Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s21G00_54Iterator.next();
			execRule(ruleS21_G00_54_005_CCH_11, "S21.G00.54.005/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_54_005_CCH_12, "S21.G00.54.005/CCH-12", blockRuleCtxt, theReportLogger);
		}

		// block S21_G00_59
		final Iterator<IMessageBlock> s21G00_59Iterator = theMessageBlocks.get("S21_G00_59").iterator();
		while (s21G00_59Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s21G00_59Iterator.next();
			execRule(ruleS21_G00_59_006_CCH_11, "S21.G00.59.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_59_006_CCH_12, "S21.G00.59.006/CCH-12", blockRuleCtxt, theReportLogger);
		}

		// block S21_G00_60
		final Iterator<IMessageBlock> s21G00_60Iterator = theMessageBlocks.get("S21_G00_60").iterator();
		while (s21G00_60Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s21G00_60Iterator.next();
			execRule(ruleS21_G00_60_001_CCH_12, "S21.G00.60.001/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_001_CCH_14, "S21.G00.60.001/CCH-14", blockRuleCtxt, theReportLogger);
			// S21.G00.60.002/CCH-13 runs only for this declaration kind. S21.G00.60.005/SIG-12 and
			// S21.G00.60.012/SIG-13 are not run here, unlike in the signal methods.
			execRule(ruleS21_G00_60_002_CCH_13, "S21.G00.60.002/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_002_CCH_18, "S21.G00.60.002/CCH-18", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_002_SIG_14, "S21.G00.60.002/SIG-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_010_SIG_13, "S21.G00.60.010/SIG-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_60_011_CCH_12, "S21.G00.60.011/CCH-12", blockRuleCtxt, theReportLogger);
		}

		// block S21_G00_62
		final Iterator<IMessageBlock> s21G00_62Iterator = theMessageBlocks.get("S21_G00_62").iterator();
		while (s21G00_62Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s21G00_62Iterator.next();
			execRule(ruleS21_G00_62_002_CCH_12, "S21.G00.62.002/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_002_CCH_13, "S21.G00.62.002/CCH-13", blockRuleCtxt, theReportLogger);
		}

		// block S21_G00_65
		final Iterator<IMessageBlock> s21G00_65Iterator = theMessageBlocks.get("S21_G00_65").iterator();
		while (s21G00_65Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s21G00_65Iterator.next();
			execRule(ruleS21_G00_65_001_CCH_12, "S21.G00.65.001/CCH-12", blockRuleCtxt, theReportLogger);
		}

		// block S21_G00_78
		final Iterator<IMessageBlock> s21G00_78Iterator = theMessageBlocks.get("S21_G00_78").iterator();
		while (s21G00_78Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s21G00_78Iterator.next();
			execRule(ruleS21_G00_78_001_CCH_14, "S21.G00.78.001/CCH-14", blockRuleCtxt, theReportLogger);
		}
	}
}
