package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;
import java.util.Iterator;
import java.util.Map;

// Runs the validation rules over the message blocks, grouped by declaration type.
public class ExecutorAndCleanerS20_G00_05 implements IExecutorAndCleaner, StructureConstants {

	//**** RULES AS MEMBER OF THE CLASS ***************************
	final RuleS20_G00_05_001_CCH_11 ruleS20_G00_05_001_CCH_11;
	/**
	 * Every rule field is final with no initializer, so each constructor must assign all of them.
	 * One instance of each rule is reused for every block and for both declaration types.
	 */
	final RuleS20_G00_05_001_CCH_12 ruleS20_G00_05_001_CCH_12;
	final RuleS20_G00_05_001_CCH_13 ruleS20_G00_05_001_CCH_13;

	final RuleS20_G00_05_002_CCH_13 ruleS20_G00_05_002_CCH_13;
	final RuleS20_G00_05_002_CCH_14 ruleS20_G00_05_002_CCH_14;
	final RuleS20_G00_05_002_CCH_15 ruleS20_G00_05_002_CCH_15;
	final RuleS20_G00_05_002_CCH_16 ruleS20_G00_05_002_CCH_16;

	final RuleS20_G00_05_003_CCH_11 ruleS20_G00_05_003_CCH_11;

	final RuleS20_G00_05_006_CCH_12 ruleS20_G00_05_006_CCH_12;
	final RuleS20_G00_05_006_CID_11 ruleS20_G00_05_006_CID_11;

	final RuleS20_G00_05_009_CCH_11 ruleS20_G00_05_009_CCH_11;

	/**
	 * Only the substitution path runs this rule.
	 */
	final RuleS20_G00_05_010_SIG_11 ruleS20_G00_05_010_SIG_11;

	final RuleS20_G00_05_011_CCH_11 ruleS20_G00_05_011_CCH_11;
	final RuleS20_G00_05_011_CCH_12 ruleS20_G00_05_011_CCH_12;
	final RuleS20_G00_05_011_CCH_13 ruleS20_G00_05_011_CCH_13;
	final RuleS20_G00_05_011_CCH_14 ruleS20_G00_05_011_CCH_14;

	final RuleS20_G00_05_012_CCH_11 ruleS20_G00_05_012_CCH_11;
	final RuleS20_G00_05_012_CSL_12 ruleS20_G00_05_012_CSL_12;

	/**
	 * Only the signal path runs these two, and only on S21_G00_12 blocks.
	 */
	final RuleS21_G00_12_001_CCH_11 ruleS21_G00_12_001_CCH_11;
	final RuleS21_G00_12_001_CCH_12 ruleS21_G00_12_001_CCH_12;

	final RuleS21_G00_22_004_CCH_12 ruleS21_G00_22_004_CCH_12;
	final RuleS21_G00_22_005_CCH_11 ruleS21_G00_22_005_CCH_11;
	final RuleS21_G00_22_006_CCH_11 ruleS21_G00_22_006_CCH_11;

	final RuleS21_G00_23_007_CCH_11 ruleS21_G00_23_007_CCH_11;

	final RuleS21_G00_30_001_CCH_15 ruleS21_G00_30_001_CCH_15;
	final RuleS21_G00_30_020_CCH_14 ruleS21_G00_30_020_CCH_14;
	final RuleS21_G00_30_020_CCH_15 ruleS21_G00_30_020_CCH_15;

	/**
	 * Only the substitution path runs this rule and the S21.G00.40.030/SIG-12 rule.
	 */
	final RuleS21_G00_40_001_SIG_14 ruleS21_G00_40_001_SIG_14;
	final RuleS21_G00_40_007_CCH_11 ruleS21_G00_40_007_CCH_11;
	final RuleS21_G00_40_008_CCH_17 ruleS21_G00_40_008_CCH_17;
	final RuleS21_G00_40_019_CCH_11 ruleS21_G00_40_019_CCH_11;
	final RuleS21_G00_40_030_SIG_12 ruleS21_G00_40_030_SIG_12;
	final RuleS21_G00_40_046_CCH_13 ruleS21_G00_40_046_CCH_13;

	final RuleS21_G00_41_001_CCH_15 ruleS21_G00_41_001_CCH_15;
	final RuleS21_G00_41_001_SIG_11 ruleS21_G00_41_001_SIG_11;
	final RuleS21_G00_41_021_SIG_11 ruleS21_G00_41_021_SIG_11;

	final RuleS21_G00_50_001_CCH_13 ruleS21_G00_50_001_CCH_13;

	final RuleS21_G00_51_001_CCH_11 ruleS21_G00_51_001_CCH_11;
	final RuleS21_G00_51_002_CCH_13 ruleS21_G00_51_002_CCH_13;
	final RuleS21_G00_51_002_SIG_14 ruleS21_G00_51_002_SIG_14;
	final RuleS21_G00_51_011_CCH_11 ruleS21_G00_51_011_CCH_11;

	final RuleS21_G00_86_001_CCH_12 ruleS21_G00_86_001_CCH_12;
	final RuleS21_G00_86_001_CCH_14 ruleS21_G00_86_001_CCH_14;

	final RuleS89_G00_91_001_CCH_13 ruleS89_G00_91_001_CCH_13;
	final RuleS89_G00_91_001_CCH_14 ruleS89_G00_91_001_CCH_14;
	final RuleS89_G00_91_021_CCH_13 ruleS89_G00_91_021_CCH_13;
	final RuleS89_G00_91_021_CCH_14 ruleS89_G00_91_021_CCH_14;
	final RuleS89_G00_91_021_CCH_15 ruleS89_G00_91_021_CCH_15;

	/**
	 * Every group key read below must be present in msgBlockList, even when the group has no
	 * blocks. Map.get returns null for an absent key, and the iterator() call after it then throws
	 * NullPointerException. An empty Iterable is fine: its loop runs no rules. Groups run strictly
	 * in the order written, so every S21_G00_11 block is checked before any S21_G00_12 block, and
	 * anything the rules write to theReportLogger follows that order.
	 */
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// No exception is caught in this method, so a TreeProcessingException from any rule call
		// ends it, and the remaining blocks and groups for this declaration are not checked.
		final Iterator<IMessageBlock> iteratorS21_G00_11 = msgBlockList.get("S21_G00_11").iterator();
		// The loop decides which block a rule is given, not the rule's prefix. CCH-11 and CCH-13
		// of S20.G00.05.001 run on S21_G00_11 blocks, while CCH-12 of the same field runs further
		// down on S20_G00_05 blocks.
		while (iteratorS21_G00_11.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_11.next();

			// => S20.G00.05.001/CCH.(11,13)
			execRule(ruleS20_G00_05_001_CCH_11, "S20.G00.05.001/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_001_CCH_13, "S20.G00.05.001/CCH-13", blockRuleCtxt, theReportLogger);
		}

		final Iterator<IMessageBlock> iteratorS21_G00_12 = msgBlockList.get("S21_G00_12").iterator();
		while (iteratorS21_G00_12.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_12.next();

			// => S21.G00.12.001/CCH.(11-12)
			execRule(ruleS21_G00_12_001_CCH_11, "S21.G00.12.001/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_12_001_CCH_12, "S21.G00.12.001/CCH-12", blockRuleCtxt, theReportLogger);
		}

		// The rules below run on S20_G00_05 blocks even where their names start with S21 or S89.
		// Moving one into another loop changes the block it is handed.
		final Iterator<IMessageBlock> iteratorS20_G00_05 = msgBlockList.get("S20_G00_05").iterator();
		while (iteratorS20_G00_05.hasNext()) {
			// All rules in this body run on one block before the next block is taken, so any
			// report entries come grouped by block rather than by rule.
			final IMessageBlock blockRuleCtxt = iteratorS20_G00_05.next();

			// => S20.G00.05.001/CCH.(12)
			execRule(ruleS20_G00_05_001_CCH_12, "S20.G00.05.001/CCH-12", blockRuleCtxt, theReportLogger);
			// => S20.G00.05.002/CCH.(13-16)
			execRule(ruleS20_G00_05_002_CCH_13, "S20.G00.05.002/CCH-13", blockRuleCtxt, theReportLogger);
			// Each label must name the same rule as its field, in dotted form. For example, the
			// field ruleS20_G00_05_002_CCH_14 goes with "S20.G00.05.002/CCH-14". A copied line
			// with a stale label pairs one rule with another rule's name.
			execRule(ruleS20_G00_05_002_CCH_14, "S20.G00.05.002/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_002_CCH_15, "S20.G00.05.002/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_002_CCH_16, "S20.G00.05.002/CCH-16", blockRuleCtxt, theReportLogger);
			// => S20.G00.05.003/CCH.(11)
			execRule(ruleS20_G00_05_003_CCH_11, "S20.G00.05.003/CCH-11", blockRuleCtxt, theReportLogger);
			// => S20.G00.05.006/CCH.(12)
			execRule(ruleS20_G00_05_006_CCH_12, "S20.G00.05.006/CCH-12", blockRuleCtxt, theReportLogger);
			// => S20.G00.05.006/CID.(11)
			execRule(ruleS20_G00_05_006_CID_11, "S20.G00.05.006/CID-11", blockRuleCtxt, theReportLogger);
			// => S20.G00.05.009/CCH.(11)
			execRule(ruleS20_G00_05_009_CCH_11, "S20.G00.05.009/CCH-11", blockRuleCtxt, theReportLogger);
			// => S20.G00.05.011/CCH.(11-14)
			execRule(ruleS20_G00_05_011_CCH_11, "S20.G00.05.011/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_011_CCH_12, "S20.G00.05.011/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_011_CCH_13, "S20.G00.05.011/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_011_CCH_14, "S20.G00.05.011/CCH-14", blockRuleCtxt, theReportLogger);
			// => S20.G00.05.012/CCH-11, CSL-12
			execRule(ruleS20_G00_05_012_CCH_11, "S20.G00.05.012/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_012_CSL_12, "S20.G00.05.012/CSL-12", blockRuleCtxt, theReportLogger);
			// => S21.G00.30.020/CCH-14
			execRule(ruleS21_G00_30_020_CCH_14, "S21.G00.30.020/CCH-14", blockRuleCtxt, theReportLogger);
			// => S21.G00.51.011/CCH-11
			execRule(ruleS21_G00_51_011_CCH_11, "S21.G00.51.011/CCH-11", blockRuleCtxt, theReportLogger);
			// => S89.G00.91.001/CCH-13
			execRule(ruleS89_G00_91_001_CCH_13, "S89.G00.91.001/CCH-13", blockRuleCtxt, theReportLogger);
			// => S89.G00.91.021/CCH-14
			execRule(ruleS89_G00_91_021_CCH_14, "S89.G00.91.021/CCH-14", blockRuleCtxt, theReportLogger);
		}

		// S21.G00.30.020/CCH-15 runs here on S21_G00_30 blocks, while CCH-14 of the same field
		// runs on S20_G00_05 blocks above.
		final Iterator<IMessageBlock> iteratorS21_G00_30 = msgBlockList.get("S21_G00_30").iterator();
		while (iteratorS21_G00_30.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_30.next();

			// => S21.G00.30.001/CCH-15
			execRule(ruleS21_G00_30_001_CCH_15, "S21.G00.30.001/CCH-15", blockRuleCtxt, theReportLogger);
			// => S21.G00.30.020/CCH-15
			execRule(ruleS21_G00_30_020_CCH_15, "S21.G00.30.020/CCH-15", blockRuleCtxt, theReportLogger);
			// => S21.G00.86.001/CCH.(12,14)
			execRule(ruleS21_G00_86_001_CCH_12, "S21.G00.86.001/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_86_001_CCH_14, "S21.G00.86.001/CCH-14", blockRuleCtxt, theReportLogger);
		}

		// S89.G00.91.001/CCH-13 and S89.G00.91.021/CCH-14 are run in the S20_G00_05 loop. Only the
		// remaining checks of those fields run per S89_G00_91 block.
		final Iterator<IMessageBlock> iteratorS89_G00_91 = msgBlockList.get("S89_G00_91").iterator();
		while (iteratorS89_G00_91.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS89_G00_91.next();

			// => S89.G00.91.001/CCH-14
			execRule(ruleS89_G00_91_001_CCH_14, "S89.G00.91.001/CCH-14", blockRuleCtxt, theReportLogger);
			// => S89.G00.91.021/CCH.(13,15)
			execRule(ruleS89_G00_91_021_CCH_13, "S89.G00.91.021/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_91_021_CCH_15, "S89.G00.91.021/CCH-15", blockRuleCtxt, theReportLogger);
		}

		final Iterator<IMessageBlock> iteratorS21_G00_40 = msgBlockList.get("S21_G00_40").iterator();
		while (iteratorS21_G00_40.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_40.next();

			// => S21.G00.40.007/CCH-11
			execRule(ruleS21_G00_40_007_CCH_11, "S21.G00.40.007/CCH-11", blockRuleCtxt, theReportLogger);
			// => S21.G00.40.008/CCH-17
			execRule(ruleS21_G00_40_008_CCH_17, "S21.G00.40.008/CCH-17", blockRuleCtxt, theReportLogger);
			// => S21.G00.40.019/CCH-11
			execRule(ruleS21_G00_40_019_CCH_11, "S21.G00.40.019/CCH-11", blockRuleCtxt, theReportLogger);
			// => S21.G00.40.046/CCH-13
			execRule(ruleS21_G00_40_046_CCH_13, "S21.G00.40.046/CCH-13", blockRuleCtxt, theReportLogger);
		}

	}

	/**
	 * Same contract as the signal method: every key read here must map to a non-null Iterable, and
	 * groups run in the order written. This declaration type checks more groups (S21_G00_22,
	 * S21_G00_23, S89_G00_92, and S21_G00_41 through S21_G00_84) and never reads S21_G00_12. A
	 * rule added to one method is not picked up by the other.
	 */
	private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Unlike the signal path, only CCH-11 of S20.G00.05.001 runs on S21_G00_11 blocks here.
		// CCH-13 is not run.
		final Iterator<IMessageBlock> iteratorS21_G00_11 = msgBlockList.get("S21_G00_11").iterator();
		while (iteratorS21_G00_11.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_11.next();

			// => S20.G00.05.001/CCH-11
			execRule(ruleS20_G00_05_001_CCH_11, "S20.G00.05.001/CCH-11", blockRuleCtxt, theReportLogger);
		}

		final Iterator<IMessageBlock> iteratorS21_G00_22 = msgBlockList.get("S21_G00_22").iterator();
		while (iteratorS21_G00_22.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_22.next();

			// => S21.G00.22.004/CCH-12
			execRule(ruleS21_G00_22_004_CCH_12, "S21.G00.22.004/CCH-12", blockRuleCtxt, theReportLogger);
			// => S21.G00.22.005/CCH-11
			execRule(ruleS21_G00_22_005_CCH_11, "S21.G00.22.005/CCH-11", blockRuleCtxt, theReportLogger);
			// => S21.G00.22.006/CCH-11
			execRule(ruleS21_G00_22_006_CCH_11, "S21.G00.22.006/CCH-11", blockRuleCtxt, theReportLogger);
		}

		final Iterator<IMessageBlock> iteratorS21_G00_23 = msgBlockList.get("S21_G00_23").iterator();
		while (iteratorS21_G00_23.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_23.next();

			// => S21.G00.23.007/CCH-11
			execRule(ruleS21_G00_23_007_CCH_11, "S21.G00.23.007/CCH-11", blockRuleCtxt, theReportLogger);
		}

		// Compared with the signal path, this loop has no S20.G00.05.001, .006, .011 or .012
		// checks and adds S20.G00.05.010/SIG-11.
		final Iterator<IMessageBlock> iteratorS20_G00_05 = msgBlockList.get("S20_G00_05").iterator();
		while (iteratorS20_G00_05.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS20_G00_05.next();

			// => S20.G00.05.002/CCH.(13-16)
			execRule(ruleS20_G00_05_002_CCH_13, "S20.G00.05.002/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_002_CCH_14, "S20.G00.05.002/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_002_CCH_15, "S20.G00.05.002/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_05_002_CCH_16, "S20.G00.05.002/CCH-16", blockRuleCtxt, theReportLogger);
			// => S20.G00.05.003/CCH.(11)
			execRule(ruleS20_G00_05_003_CCH_11, "S20.G00.05.003/CCH-11", blockRuleCtxt, theReportLogger);
			// => S20.G00.05.009/CCH.(11)
			execRule(ruleS20_G00_05_009_CCH_11, "S20.G00.05.009/CCH-11", blockRuleCtxt, theReportLogger);
			// => S20.G00.05.010/SIG.(11)
			execRule(ruleS20_G00_05_010_SIG_11, "S20.G00.05.010/SIG-11", blockRuleCtxt, theReportLogger);
			// => S21.G00.30.020/CCH-14
			execRule(ruleS21_G00_30_020_CCH_14, "S21.G00.30.020/CCH-14", blockRuleCtxt, theReportLogger);
			// => S21.G00.51.011/CCH-11
			execRule(ruleS21_G00_51_011_CCH_11, "S21.G00.51.011/CCH-11", blockRuleCtxt, theReportLogger);
			// => S89.G00.91.001/CCH-13
			execRule(ruleS89_G00_91_001_CCH_13, "S89.G00.91.001/CCH-13", blockRuleCtxt, theReportLogger);
			// => S89.G00.91.021/CCH-14
			execRule(ruleS89_G00_91_021_CCH_14, "S89.G00.91.021/CCH-14", blockRuleCtxt, theReportLogger);
		}

		// This loop also runs rules named under S21.G00.51 and S21.G00.78 against S21_G00_30
		// blocks. The S21.G00.86.001 checks from the signal path are not run here.
		final Iterator<IMessageBlock> iteratorS21_G00_30 = msgBlockList.get("S21_G00_30").iterator();
		while (iteratorS21_G00_30.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_30.next();

			// => S21.G00.30.001/CCH-15
			execRule(ruleS21_G00_30_001_CCH_15, "S21.G00.30.001/CCH-15", blockRuleCtxt, theReportLogger);
			// => S21.G00.30.020/CCH-15
			execRule(ruleS21_G00_30_020_CCH_15, "S21.G00.30.020/CCH-15", blockRuleCtxt, theReportLogger);
			// => S21.G00.51.010/CCH-11
			execRule(ruleS21_G00_51_010_CCH_11, "S21.G00.51.010/CCH-11", blockRuleCtxt, theReportLogger);
			// => S21.G00.51.011/CCH.(12-13)
			execRule(ruleS21_G00_51_011_CCH_12, "S21.G00.51.011/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_51_011_CCH_13, "S21.G00.51.011/CCH-13", blockRuleCtxt, theReportLogger);
			// => S21.G00.78.001/CCH-25
			execRule(ruleS21_G00_78_001_CCH_25, "S21.G00.78.001/CCH-25", blockRuleCtxt, theReportLogger);
		}

		final Iterator<IMessageBlock> iteratorS89_G00_91 = msgBlockList.get("S89_G00_91").iterator();
		while (iteratorS89_G00_91.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS89_G00_91.next();

			// => S89.G00.91.001/CCH-14
			execRule(ruleS89_G00_91_001_CCH_14, "S89.G00.91.001/CCH-14", blockRuleCtxt, theReportLogger);
			// => S89.G00.91.021/CCH.(13,15)
			execRule(ruleS89_G00_91_021_CCH_13, "S89.G00.91.021/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_91_021_CCH_15, "S89.G00.91.021/CCH-15", blockRuleCtxt, theReportLogger);
		}

		final Iterator<IMessageBlock> iteratorS89_G00_92 = msgBlockList.get("S89_G00_92").iterator();
		while (iteratorS89_G00_92.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS89_G00_92.next();

			// => S89.G00.92.005/SIG-12
			execRule(ruleS89_G00_92_005_SIG_12, "S89.G00.92.005/SIG-12", blockRuleCtxt, theReportLogger);
			// => S89.G00.92.011/CCH-12
			execRule(ruleS89_G00_92_011_CCH_12, "S89.G00.92.011/CCH-12", blockRuleCtxt, theReportLogger);
			// => S89.G00.92.015/CCH-11
			execRule(ruleS89_G00_92_015_CCH_11, "S89.G00.92.015/CCH-11", blockRuleCtxt, theReportLogger);
		}

		// Compared with the signal path, this loop adds S21.G00.40.001/SIG-14 and
		// S21.G00.40.030/SIG-12 and leaves out S21.G00.40.019/CCH-11 and S21.G00.40.046/CCH-13.
		final Iterator<IMessageBlock> iteratorS21_G00_40 = msgBlockList.get("S21_G00_40").iterator();
		while (iteratorS21_G00_40.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_40.next();

			// => S21.G00.40.001/SIG-14
			execRule(ruleS21_G00_40_001_SIG_14, "S21.G00.40.001/SIG-14", blockRuleCtxt, theReportLogger);
			// => S21.G00.40.007/CCH-11
			execRule(ruleS21_G00_40_007_CCH_11, "S21.G00.40.007/CCH-11", blockRuleCtxt, theReportLogger);
			// => S21.G00.40.008/CCH-17
			execRule(ruleS21_G00_40_008_CCH_17, "S21.G00.40.008/CCH-17", blockRuleCtxt, theReportLogger);
			// => S21.G00.40.030/SIG-12
			execRule(ruleS21_G00_40_030_SIG_12, "S21.G00.40.030/SIG-12", blockRuleCtxt, theReportLogger);
		}

		final Iterator<IMessageBlock> iteratorS21_G00_41 = msgBlockList.get("S21_G00_41").iterator();
		while (iteratorS21_G00_41.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_41.next();

			// => S21.G00.41.001/CCH-15
			execRule(ruleS21_G00_41_001_CCH_15, "S21.G00.41.001/CCH-15", blockRuleCtxt, theReportLogger);
			// => S21.G00.41.001/SIG-11
			execRule(ruleS21_G00_41_001_SIG_11, "S21.G00.41.001/SIG-11", blockRuleCtxt, theReportLogger);
			// => S21.G00.41.021/SIG-11
			execRule(ruleS21_G00_41_021_SIG_11, "S21.G00.41.021/SIG-11", blockRuleCtxt, theReportLogger);
		}

		// Rules named under S21.G00.51 and S21.G00.78 run here on S21_G00_50 blocks. Likewise,
		// S21.G00.81.001/SIG-18 runs on S21_G00_78 blocks below.
		final Iterator<IMessageBlock> iteratorS21_G00_50 = msgBlockList.get("S21_G00_50").iterator();
		while (iteratorS21_G00_50.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_50.next();

			// => S21.G00.50.001/CCH-13
			execRule(ruleS21_G00_50_001_CCH_13, "S21.G00.50.001/CCH-13", blockRuleCtxt, theReportLogger);
			// => S21.G00.51.011/CCH-15
			execRule(ruleS21_G00_51_011_CCH_15, "S21.G00.51.011/CCH-15", blockRuleCtxt, theReportLogger);
			// => S21.G00.51.011/CCH-16
			execRule(ruleS21_G00_51_011_CCH_16, "S21.G00.51.011/CCH-16", blockRuleCtxt, theReportLogger);
			// => S21.G00.78.001/SIG-19
			execRule(ruleS21_G00_78_001_SIG_19, "S21.G00.78.001/SIG-19", blockRuleCtxt, theReportLogger);
		}

		final Iterator<IMessageBlock> iteratorS21_G00_51 = msgBlockList.get("S21_G00_51").iterator();
		while (iteratorS21_G00_51.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_51.next();

			// => S21.G00.51.001/CCH-11
			execRule(ruleS21_G00_51_001_CCH_11, "S21.G00.51.001/CCH-11", blockRuleCtxt, theReportLogger);
			// => S21.G00.51.002/CCH-13
			execRule(ruleS21_G00_51_002_CCH_13, "S21.G00.51.002/CCH-13", blockRuleCtxt, theReportLogger);
			// => S21.G00.51.002/SIG-14
			execRule(ruleS21_G00_51_002_SIG_14, "S21.G00.51.002/SIG-14", blockRuleCtxt, theReportLogger);
		}

		final Iterator<IMessageBlock> iteratorS21_G00_62 = msgBlockList.get("S21_G00_62").iterator();
		while (iteratorS21_G00_62.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_62.next();

			// => S21.G00.62.001/SIG-13
			execRule(ruleS21_G00_62_001_SIG_13, "S21.G00.62.001/SIG-13", blockRuleCtxt, theReportLogger);
			// => S21.G00.62.002/CCH.(12-13)
			execRule(ruleS21_G00_62_002_CCH_12, "S21.G00.62.002/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_62_002_CCH_13, "S21.G00.62.002/CCH-13", blockRuleCtxt, theReportLogger);
		}

		final Iterator<IMessageBlock> iteratorS21_G00_78 = msgBlockList.get("S21_G00_78").iterator();
		while (iteratorS21_G00_78.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_78.next();

			// => S21.G00.78.001/CCH-14
			execRule(ruleS21_G00_78_001_CCH_14, "S21.G00.78.001/CCH-14", blockRuleCtxt, theReportLogger);
			// => S21.G00.78.003/CCH-15
			execRule(ruleS21_G00_78_003_CCH_15, "S21.G00.78.003/CCH-15", blockRuleCtxt, theReportLogger);
			// => S21.G00.78.007/CCH-11
			execRule(ruleS21_G00_78_007_CCH_11, "S21.G00.78.007/CCH-11", blockRuleCtxt, theReportLogger);
			// => S21.G00.81.001/SIG-18
			execRule(ruleS21_G00_81_001_SIG_18, "S21.G00.81.001/SIG-18", blockRuleCtxt, theReportLogger);
		}

		final Iterator<IMessageBlock> iteratorS21_G00_79 = msgBlockList.get("S21_G00_79").iterator();
		while (iteratorS21_G00_79.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_79.next();

			// => S21.G00.79.005/CCH-11
			execRule(ruleS21_G00_79_005_CCH_11, "S21.G00.79.005/CCH-11", blockRuleCtxt, theReportLogger);
		}

		final Iterator<IMessageBlock> iteratorS21_G00_81 = msgBlockList.get("S21_G00_81").iterator();
		while (iteratorS21_G00_81.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_81.next();

			// => S21.G00.81.006/CCH-11
			execRule(ruleS21_G00_81_006_CCH_11, "S21.G00.81.006/CCH-11", blockRuleCtxt, theReportLogger);
		}

		final Iterator<IMessageBlock> iteratorS21_G00_83 = msgBlockList.get("S21_G00_83").iterator();
		while (iteratorS21_G00_83.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_83.next();

			// => S21.G00.83.002/CCH-12
			execRule(ruleS21_G00_83_002_CCH_12, "S21.G00.83.002/CCH-12", blockRuleCtxt, theReportLogger);
		}

		final Iterator<IMessageBlock> iteratorS21_G00_84 = msgBlockList.get("S21_G00_84").iterator();
		while (iteratorS21_G00_84.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21_G00_84.next();

			// => S21.G00.84.003/CCH-12
			execRule(ruleS21_G00_84_003_CCH_12, "S21.G00.84.003/CCH-12", blockRuleCtxt, theReportLogger);
		}

	}

}
