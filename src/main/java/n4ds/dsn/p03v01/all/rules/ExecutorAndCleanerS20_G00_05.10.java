package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;
import java.util.Iterator;
import java.util.Map;

// Runs groups of validation rules over message blocks: each execution method picks the blocks
// for each message key and applies the matching rules to them.
public class ExecutorAndCleanerS20_G00_05 implements IExecutorAndCleaner, StructureConstants {

	/**
	 * One final instance per rule, shared by both execution methods, so a rule that appears in
	 * both runs through the same object each time.
	 */
	final RuleS20_G00_05_001_CCH_11 ruleS20_G00_05_001_CCH_11;
	final RuleS20_G00_05_001_CCH_12 ruleS20_G00_05_001_CCH_12;
	final RuleS20_G00_05_001_CCH_13 ruleS20_G00_05_001_CCH_13;
	final RuleS20_G00_05_002_CCH_13 ruleS20_G00_05_002_CCH_13;
	final RuleS20_G00_05_002_CCH_14 ruleS20_G00_05_002_CCH_14;
	final RuleS20_G00_05_002_CCH_15 ruleS20_G00_05_002_CCH_15;
	final RuleS20_G00_05_003_CCH_11 ruleS20_G00_05_003_CCH_11;
	final RuleS20_G00_05_006_CCH_12 ruleS20_G00_05_006_CCH_12;
	final RuleS20_G00_05_006_CID_11 ruleS20_G00_05_006_CID_11;
	final RuleS20_G00_05_009_CCH_11 ruleS20_G00_05_009_CCH_11;

	final RuleS20_G00_05_010_SIG_11 ruleS20_G00_05_010_SIG_11;
	final RuleS20_G00_07_004_CCH_11 ruleS20_G00_07_004_CCH_11;
	final RuleS21_G00_11_024_CCH_11 ruleS21_G00_11_024_CCH_11;
	final RuleS21_G00_13_004_CCH_11 ruleS21_G00_13_004_CCH_11;
	final RuleS21_G00_16_001_SIG_11 ruleS21_G00_16_001_SIG_11;
	final RuleS21_G00_20_007_CCH_13 ruleS21_G00_20_007_CCH_13;
	final RuleS21_G00_20_013_CCH_11 ruleS21_G00_20_013_CCH_11;
	final RuleS21_G00_22_004_CCH_12 ruleS21_G00_22_004_CCH_12;
	final RuleS21_G00_22_006_CCH_11 ruleS21_G00_22_006_CCH_11;
	final RuleS21_G00_23_007_CCH_11 ruleS21_G00_23_007_CCH_11;
	final RuleS21_G00_30_020_CCH_14 ruleS21_G00_30_020_CCH_14;
	final RuleS21_G00_40_007_CCH_11 ruleS21_G00_40_007_CCH_11;
	final RuleS21_G00_40_008_CCH_17 ruleS21_G00_40_008_CCH_17;
	final RuleS21_G00_44_003_CCH_11 ruleS21_G00_44_003_CCH_11;
	final RuleS21_G00_51_011_CCH_11 ruleS21_G00_51_011_CCH_11;
	final RuleS21_G00_51_011_CCH_16 ruleS21_G00_51_011_CCH_16;
	final RuleS21_G00_54_005_CCH_11 ruleS21_G00_54_005_CCH_11;
	final RuleS21_G00_54_005_CCH_12 ruleS21_G00_54_005_CCH_12;
	final RuleS21_G00_55_004_CCH_11 ruleS21_G00_55_004_CCH_11;
	final RuleS21_G00_55_005_CCH_11 ruleS21_G00_55_005_CCH_11;
	final RuleS21_G00_56_001_CCH_11 ruleS21_G00_56_001_CCH_11;
	final RuleS21_G00_58_002_CCH_12 ruleS21_G00_58_002_CCH_12;
	final RuleS21_G00_59_005_SIG_12 ruleS21_G00_59_005_SIG_12;
	final RuleS21_G00_59_006_CCH_11 ruleS21_G00_59_006_CCH_11;
	final RuleS21_G00_59_006_CCH_12 ruleS21_G00_59_006_CCH_12;
	final RuleS21_G00_60_002_CCH_16 ruleS21_G00_60_002_CCH_16;
	final RuleS21_G00_60_002_CCH_18 ruleS21_G00_60_002_CCH_18;
	final RuleS21_G00_60_002_SIG_14 ruleS21_G00_60_002_SIG_14;
	final RuleS21_G00_65_001_CCH_12 ruleS21_G00_65_001_CCH_12;
	final RuleS21_G00_75_002_SIG_13 ruleS21_G00_75_002_SIG_13;
	final RuleS21_G00_78_001_CCH_25 ruleS21_G00_78_001_CCH_25;
	final RuleS21_G00_82_003_CCH_11 ruleS21_G00_82_003_CCH_11;
	final RuleS21_G00_82_003_CCH_12 ruleS21_G00_82_003_CCH_12;
	final RuleS21_G00_82_006_CCH_11 ruleS21_G00_82_006_CCH_11;
	final RuleS21_G00_98_004_CCH_11 ruleS21_G00_98_004_CCH_11;
	final RuleS89_G00_32_017_CCH_11 ruleS89_G00_32_017_CCH_11;
	final RuleS89_G00_91_001_CCH_13 ruleS89_G00_91_001_CCH_13;

	final RuleS89_G00_91_021_CCH_14 ruleS89_G00_91_021_CCH_14;

	/**
	 * Module S20.G00.05 (DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE)
	 * <ul>
	 * <li>S20.G00.05.002/CCH-13</li>
	 * <li>S20.G00.05.002/CCH-14</li>
	 * <li>S20.G00.05.002/CCH-15</li>
	 * <li>S20.G00.05.003/CCH-11</li>
	 * <li>S20.G00.05.006/CCH-12</li>
	 * <li>S20.G00.05.006/CID-11</li>
	 * <li>S20.G00.05.009/CCH-11</li>
	 * <li>S21.G00.30.020/CCH-14</li>
	 * <li>S21.G00.51.011/CCH-11</li>
	 * <li>S89.G00.91.001/CCH-13</li>
	 * <li>S89.G00.91.021/CCH-14</li>
	 * </ul>
	 */
	private void executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(
			final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		// Map.get returns null for an absent key, so the map must hold "S20_G00_05", with an empty
		// iterable when there are no blocks; otherwise this call throws NullPointerException
		// before any rule runs. Every group read below in either method has the same requirement
		// for its own key.
		final Iterator<IMessageBlock> iteratorS20G0005   = msgBlockList.get("S20_G00_05").iterator();
		while (iteratorS20G0005.hasNext()) {
			// All rules below run against this one block before the iterator moves on. For blocks
			// A and B the order is every rule on A, then every rule on B. Rules named after other
			// groups, such as S21.G00.30.020 and S89.G00.91.001, still get this S20.G00.05 block
			// as their context.
			final IMessageBlock blockRuleCtxt = iteratorS20G0005.next();

			// The label passed with each rule is the field name written with dots and a slash.
			// Nothing here checks that the two match, so renaming or swapping a rule means
			// changing both together.
			execRule(ruleS20_G00_05_002_CCH_13
					, "S20.G00.05.002/CCH-13"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS20_G00_05_002_CCH_14
					, "S20.G00.05.002/CCH-14"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS20_G00_05_002_CCH_15
					, "S20.G00.05.002/CCH-15"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS20_G00_05_003_CCH_11
					, "S20.G00.05.003/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS20_G00_05_006_CCH_12
					, "S20.G00.05.006/CCH-12"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS20_G00_05_006_CID_11
					, "S20.G00.05.006/CID-11"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS20_G00_05_009_CCH_11
					, "S20.G00.05.009/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS21_G00_30_020_CCH_14
					, "S21.G00.30.020/CCH-14"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS21_G00_51_011_CCH_11
					, "S21.G00.51.011/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS89_G00_91_001_CCH_13
					, "S89.G00.91.001/CCH-13"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS89_G00_91_021_CCH_14
					, "S89.G00.91.021/CCH-14"
					, blockRuleCtxt
					, theReportLogger);

		}

		// A rule named after group S21.G00.78 is given S21_G00_30 blocks. The key chosen here, not
		// the rule's name, decides which blocks it sees.
		final Iterator<IMessageBlock> iteratorS21G0030 = msgBlockList.get("S21_G00_30").iterator();
		while (iteratorS21G0030.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0030.next();

			execRule(ruleS21_G00_78_001_CCH_25
					, "S21.G00.78.001/CCH-25"
					, blockRuleCtxt
					, theReportLogger);

		}

		// The same two S21.G00.40 rules run in the same order in the DSN_NEANT method, where this
		// group comes after S20_G00_05.
		final Iterator<IMessageBlock> iteratorS21G0040 = msgBlockList.get("S21_G00_40").iterator();
		while (iteratorS21G0040.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0040.next();

			execRule(ruleS21_G00_40_007_CCH_11
					, "S21.G00.40.007/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS21_G00_40_008_CCH_17
					, "S21.G00.40.008/CCH-17"
					, blockRuleCtxt
					, theReportLogger);

		}

	}

	/**
	 * Runs the rules for DSN_NEANT declarations over more groups than the prealable-embauche
	 * method, in a fixed order. S21_G00_16 and S21_G00_98 are visited first, S20_G00_05 comes in
	 * the middle and S89_G00_32 comes last. Each group finishes all its blocks before the next
	 * group starts. Every key read here must be present in the map, as in the method above.
	 */
	private void executeRulesForDeclDSN_NEANT(
			final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		final Iterator<IMessageBlock> iteratorS21G0016 = msgBlockList.get("S21_G00_16").iterator();
		while (iteratorS21G0016.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0016.next();

			execRule(ruleS21_G00_16_001_SIG_11
					, "S21.G00.16.001/SIG-11"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0098 = msgBlockList.get("S21_G00_98").iterator();
		while (iteratorS21G0098.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0098.next();

			execRule(ruleS21_G00_98_004_CCH_11
					, "S21.G00.98.004/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

		}

		// S21_G00_11 blocks carry two rules from the S20.G00.05.001 group as well as their own.
		// The third rule of that group, CCH-12, runs later on the S20_G00_05 blocks.
		final Iterator<IMessageBlock> iteratorS21G0011 = msgBlockList.get("S21_G00_11").iterator();
		while (iteratorS21G0011.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0011.next();

			execRule(ruleS20_G00_05_001_CCH_11
					, "S20.G00.05.001/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS20_G00_05_001_CCH_13
					, "S20.G00.05.001/CCH-13"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS21_G00_11_024_CCH_11
					, "S21.G00.11.024/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0013 = msgBlockList.get("S21_G00_13").iterator();
		while (iteratorS21G0013.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0013.next();

			execRule(ruleS21_G00_13_004_CCH_11
					, "S21.G00.13.004/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0020 = msgBlockList.get("S21_G00_20").iterator();
		while (iteratorS21G0020.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0020.next();

			execRule(ruleS21_G00_20_007_CCH_13
					, "S21.G00.20.007/CCH-13"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS21_G00_20_013_CCH_11
					, "S21.G00.20.013/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0022 = msgBlockList.get("S21_G00_22").iterator();
		while (iteratorS21G0022.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0022.next();

			execRule(ruleS21_G00_22_004_CCH_12
					, "S21.G00.22.004/CCH-12"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS21_G00_22_006_CCH_11
					, "S21.G00.22.006/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0023 = msgBlockList.get("S21_G00_23").iterator();
		while (iteratorS21G0023.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0023.next();

			execRule(ruleS21_G00_23_007_CCH_11
					, "S21.G00.23.007/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

		}

		// Compared with the prealable-embauche method, this pass over S20_G00_05 adds 001/CCH-12,
		// 010/SIG-11 and S20.G00.07.004/CCH-11. It leaves out both 006 rules,
		// S21.G00.30.020/CCH-14 and the two S89.G00.91 rules. The rules the two passes share keep
		// the same relative order.
		final Iterator<IMessageBlock> iteratorS20G0005   = msgBlockList.get("S20_G00_05").iterator();
		while (iteratorS20G0005.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS20G0005.next();

			execRule(ruleS20_G00_05_001_CCH_12
					, "S20.G00.05.001/CCH-12"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS20_G00_05_002_CCH_13
					, "S20.G00.05.002/CCH-13"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS20_G00_05_002_CCH_14
					, "S20.G00.05.002/CCH-14"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS20_G00_05_002_CCH_15
					, "S20.G00.05.002/CCH-15"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS20_G00_05_003_CCH_11
					, "S20.G00.05.003/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS20_G00_05_009_CCH_11
					, "S20.G00.05.009/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS20_G00_05_010_SIG_11
					, "S20.G00.05.010/SIG-11"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS20_G00_07_004_CCH_11
					, "S20.G00.07.004/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

			// S21.G00.51.011/CCH-11 runs on S20_G00_05 blocks in both methods, while CCH-16 of the
			// same rule group runs on a different key further down.
			execRule(ruleS21_G00_51_011_CCH_11
					, "S21.G00.51.011/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0040 = msgBlockList.get("S21_G00_40").iterator();
		while (iteratorS21G0040.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0040.next();

			execRule(ruleS21_G00_40_007_CCH_11
					, "S21.G00.40.007/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS21_G00_40_008_CCH_17
					, "S21.G00.40.008/CCH-17"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS89G0093 = msgBlockList.get("S89_G00_93").iterator();
		while (iteratorS89G0093.hasNext()) {

			final IMessageBlock blockRuleCtxt = iteratorS89G0093.next();

			execRule(ruleS89_G00_93_001_CCH_12
					, "S89.G00.93.001/CCH-12"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0044 = msgBlockList.get("S21_G00_44").iterator();
		while (iteratorS21G0044.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0044.next();

			execRule(ruleS21_G00_44_003_CCH_11
					, "S21.G00.44.003/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0050 = msgBlockList.get("S21_G00_50").iterator();
		while (iteratorS21G0050.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0050.next();

			execRule(ruleS21_G00_51_011_CCH_16
					, "S21.G00.51.011/CCH-16"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0054 = msgBlockList.get("S21_G00_54").iterator();
		while (iteratorS21G0054.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0054.next();

			execRule(ruleS21_G00_54_005_CCH_11
					, "S21.G00.54.005/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS21_G00_54_005_CCH_12
					, "S21.G00.54.005/CCH-12"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0055 = msgBlockList.get("S21_G00_55").iterator();
		while (iteratorS21G0055.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0055.next();

			execRule(ruleS21_G00_55_004_CCH_11
					, "S21.G00.55.004/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS21_G00_55_005_CCH_11
					, "S21.G00.55.005/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0056 = msgBlockList.get("S21_G00_56").iterator();
		while (iteratorS21G0056.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0056.next();

			execRule(ruleS21_G00_56_001_CCH_11
					, "S21.G00.56.001/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0058 = msgBlockList.get("S21_G00_58").iterator();
		while (iteratorS21G0058.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0058.next();

			execRule(ruleS21_G00_58_002_CCH_12
					, "S21.G00.58.002/CCH-12"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0059 = msgBlockList.get("S21_G00_59").iterator();
		while (iteratorS21G0059.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0059.next();

			execRule(ruleS21_G00_59_005_SIG_12
					, "S21.G00.59.005/SIG-12"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS21_G00_59_006_CCH_11
					, "S21.G00.59.006/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS21_G00_59_006_CCH_12
					, "S21.G00.59.006/CCH-12"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0060 = msgBlockList.get("S21_G00_60").iterator();
		while (iteratorS21G0060.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0060.next();

			execRule(ruleS21_G00_60_002_CCH_16
					, "S21.G00.60.002/CCH-16"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS21_G00_60_002_CCH_18
					, "S21.G00.60.002/CCH-18"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS21_G00_60_002_SIG_14
					, "S21.G00.60.002/SIG-14"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0065 = msgBlockList.get("S21_G00_65").iterator();
		while (iteratorS21G0065.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0065.next();

			execRule(ruleS21_G00_65_001_CCH_12
					, "S21.G00.65.001/CCH-12"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0075 = msgBlockList.get("S21_G00_75").iterator();
		while (iteratorS21G0075.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0075.next();

			execRule(ruleS21_G00_75_002_SIG_13
					, "S21.G00.75.002/SIG-13"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS21G0082 = msgBlockList.get("S21_G00_82").iterator();
		while (iteratorS21G0082.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0082.next();

			execRule(ruleS21_G00_82_003_CCH_11
					, "S21.G00.82.003/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS21_G00_82_003_CCH_12
					, "S21.G00.82.003/CCH-12"
					, blockRuleCtxt
					, theReportLogger);

			execRule(ruleS21_G00_82_006_CCH_11
					, "S21.G00.82.006/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

		}

		final Iterator<IMessageBlock> iteratorS89G0032 = msgBlockList.get("S89_G00_32").iterator();
		while (iteratorS89G0032.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS89G0032.next();

			execRule(ruleS89_G00_32_017_CCH_11
					, "S89.G00.32.017/CCH-11"
					, blockRuleCtxt
					, theReportLogger);

		}

	}
}
