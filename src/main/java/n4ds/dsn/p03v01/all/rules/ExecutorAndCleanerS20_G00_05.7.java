package n4ds.dsn.p03v01.all.rules;
import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds one instance of each rule and runs them against the message blocks of a declaration, one
 * block group at a time.
 */
public class ExecutorAndCleanerS20_G00_05 implements IExecutorAndCleaner, StructureConstants {
	
    /**
     * Each rule field is final, so it must be assigned exactly once during construction. The same
     * instance then serves every block of every call, so any state a rule keeps between calls
     * carries from one block to the next.
     */
    final RuleS20_G00_05_001_CCH_11 ruleS20_G00_05_001_CCH_11;
    final RuleS20_G00_05_001_CCH_12 ruleS20_G00_05_001_CCH_12;
    final RuleS20_G00_05_001_CCH_13 ruleS20_G00_05_001_CCH_13;
    final RuleS20_G00_05_002_CCH_13 ruleS20_G00_05_002_CCH_13;
    final RuleS20_G00_05_002_CCH_14 ruleS20_G00_05_002_CCH_14;
    final RuleS20_G00_05_002_CCH_15 ruleS20_G00_05_002_CCH_15;
    final RuleS20_G00_05_002_CCH_16 ruleS20_G00_05_002_CCH_16;
    final RuleS20_G00_05_003_CCH_11 ruleS20_G00_05_003_CCH_11;
    final RuleS20_G00_05_009_CCH_11 ruleS20_G00_05_009_CCH_11;
    final RuleS20_G00_05_010_SIG_11 ruleS20_G00_05_010_SIG_11;
    final RuleS20_G00_07_004_CCH_11 ruleS20_G00_07_004_CCH_11;
    final RuleS21_G00_11_024_CCH_11 ruleS21_G00_11_024_CCH_11;
    final RuleS21_G00_12_001_CCH_11 ruleS21_G00_12_001_CCH_11;
    final RuleS21_G00_13_004_CCH_11 ruleS21_G00_13_004_CCH_11;
    final RuleS21_G00_16_001_SIG_11 ruleS21_G00_16_001_SIG_11;
    final RuleS21_G00_20_007_CCH_13 ruleS21_G00_20_007_CCH_13;
    final RuleS21_G00_20_013_CCH_11 ruleS21_G00_20_013_CCH_11;
    final RuleS21_G00_22_004_CCH_12 ruleS21_G00_22_004_CCH_12;
    final RuleS21_G00_22_005_CCH_11 ruleS21_G00_22_005_CCH_11;
    final RuleS21_G00_22_006_CCH_11 ruleS21_G00_22_006_CCH_11;
    final RuleS21_G00_23_007_CCH_11 ruleS21_G00_23_007_CCH_11;
    final RuleS21_G00_30_001_CCH_15 ruleS21_G00_30_001_CCH_15;
    final RuleS21_G00_30_020_CCH_14 ruleS21_G00_30_020_CCH_14;
    final RuleS21_G00_30_020_CCH_15 ruleS21_G00_30_020_CCH_15;
    final RuleS21_G00_31_001_SIG_11 ruleS21_G00_31_001_SIG_11;
    final RuleS21_G00_40_001_SIG_14 ruleS21_G00_40_001_SIG_14;
    final RuleS21_G00_40_007_CCH_11 ruleS21_G00_40_007_CCH_11;
    final RuleS21_G00_40_008_CCH_17 ruleS21_G00_40_008_CCH_17;
    final RuleS21_G00_40_011_CCH_15 ruleS21_G00_40_011_CCH_15;
    final RuleS21_G00_40_019_CCH_11 ruleS21_G00_40_019_CCH_11;
    final RuleS21_G00_40_030_SIG_12 ruleS21_G00_40_030_SIG_12;
    final RuleS21_G00_40_046_CCH_13 ruleS21_G00_40_046_CCH_13;
    final RuleS21_G00_41_001_CCH_15 ruleS21_G00_41_001_CCH_15;
    final RuleS21_G00_41_001_SIG_11 ruleS21_G00_41_001_SIG_11;
    final RuleS21_G00_41_021_SIG_11 ruleS21_G00_41_021_SIG_11;
    final RuleS21_G00_44_003_CCH_11 ruleS21_G00_44_003_CCH_11;
    final RuleS21_G00_50_001_CCH_13 ruleS21_G00_50_001_CCH_13;
    final RuleS21_G00_50_001_CCH_14 ruleS21_G00_50_001_CCH_14;
    final RuleS21_G00_50_001_CCH_15 ruleS21_G00_50_001_CCH_15;
    final RuleS21_G00_51_001_CCH_11 ruleS21_G00_51_001_CCH_11;
    final RuleS21_G00_51_002_CCH_13 ruleS21_G00_51_002_CCH_13;
    final RuleS21_G00_51_002_SIG_14 ruleS21_G00_51_002_SIG_14;
    final RuleS21_G00_51_010_CCH_11 ruleS21_G00_51_010_CCH_11;
    final RuleS21_G00_51_011_CCH_11 ruleS21_G00_51_011_CCH_11;
    final RuleS21_G00_51_011_CCH_12 ruleS21_G00_51_011_CCH_12;
    final RuleS21_G00_51_011_CCH_13 ruleS21_G00_51_011_CCH_13;
    final RuleS21_G00_51_011_CCH_15 ruleS21_G00_51_011_CCH_15;
    final RuleS21_G00_51_011_CCH_16 ruleS21_G00_51_011_CCH_16;

	
    /**
 * Runs the rules of the monthly declaration on every message block of each block group, group by group.
    */
    private void executeRulesForDeclDSN_Mensuelle( IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList ) throws TreeProcessingException {
	// Map.get returns null for a key with no entry, and iterator() then throws
	// NullPointerException. The map must therefore hold every group key read below, with an empty
	// Iterable for a group that has no blocks. An empty group only skips its loop. Groups are
	// visited in the order written here, not in the map's own iteration order.
	final Iterator<IMessageBlock> iteratorS21G00_16 = msgBlockList.get("S21_G00_16").iterator();
	// Within a group, each block gets all of its rules, in the listed order, before the next block
	// is taken. A block that appears twice in a group is checked twice, because nothing here
	// removes repeats.
	while (iteratorS21G00_16.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_16.next();
	    // The label is the field name rewritten. For example, ruleS21_G00_16_001_SIG_11 gives
	    // "S21.G00.16.001/SIG-11": the three underscores between the number parts become dots, the
	    // one before the category becomes a slash, and the one inside the category becomes a
	    // hyphen. Nothing here checks that a label matches the rule passed with it. There is no
	    // catch in this method, so an exception out of any execRule call ends it and skips the
	    // remaining rules, blocks and groups.
	    execRule(ruleS21_G00_16_001_SIG_11, "S21.G00.16.001/SIG-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_98 = msgBlockList.get("S21_G00_98").iterator();
	while (iteratorS21G00_98.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_98.next();
	    execRule(ruleS21_G00_98_004_CCH_11, "S21.G00.98.004/CCH-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_11 = msgBlockList.get("S21_G00_11").iterator();
	while (iteratorS21G00_11.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_11.next();
	    // Rules do not always run on the group their name starts with. These two S20.G00.05 checks
	    // run once per S21.G00.11 block, while S20.G00.05.001/CCH-12 runs on S20.G00.05 blocks
	    // further down. Moving a rule into the loop of the group in its name would change which
	    // blocks it sees and how often it runs.
	    execRule(ruleS20_G00_05_001_CCH_11, "S20.G00.05.001/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS20_G00_05_001_CCH_13, "S20.G00.05.001/CCH-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_11_024_CCH_11, "S21.G00.11.024/CCH-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_12 = msgBlockList.get("S21_G00_12").iterator();
	while (iteratorS21G00_12.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_12.next();
	    execRule(ruleS21_G00_12_001_CCH_11, "S21.G00.12.001/CCH-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_13 = msgBlockList.get("S21_G00_13").iterator();
	while (iteratorS21G00_13.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_13.next();
	    execRule(ruleS21_G00_13_004_CCH_11, "S21.G00.13.004/CCH-11", blockRuleCtxt, theReportLogger);
	}
	// The loops are not in name order: S89.G00.67 comes between S21.G00.13 and S21.G00.20, and
	// other S89 groups come before S21.G00.40. Where a new loop goes changes only the order in
	// which rules run.
	final Iterator<IMessageBlock> iteratorS89G00_67 = msgBlockList.get("S89_G00_67").iterator();
	while (iteratorS89G00_67.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS89G00_67.next();
	    execRule(ruleS89_G00_67_001_CCH_11, "S89.G00.67.001/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_67_001_CCH_13, "S89.G00.67.001/CCH-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_67_002_CCH_11, "S89.G00.67.002/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_67_002_CCH_12, "S89.G00.67.002/CCH-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_67_005_CCH_11, "S89.G00.67.005/CCH-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_20 = msgBlockList.get("S21_G00_20").iterator();
	while (iteratorS21G00_20.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_20.next();
	    execRule(ruleS21_G00_20_007_CCH_13, "S21.G00.20.007/CCH-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_20_013_CCH_11, "S21.G00.20.013/CCH-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_22 = msgBlockList.get("S21_G00_22").iterator();
	while (iteratorS21G00_22.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_22.next();
	    execRule(ruleS21_G00_22_004_CCH_12, "S21.G00.22.004/CCH-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_22_005_CCH_11, "S21.G00.22.005/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_22_006_CCH_11, "S21.G00.22.006/CCH-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_23 = msgBlockList.get("S21_G00_23").iterator();
	while (iteratorS21G00_23.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_23.next();
	    execRule(ruleS21_G00_23_007_CCH_11, "S21.G00.23.007/CCH-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS20G00_05 = msgBlockList.get("S20_G00_05").iterator();
	while (iteratorS20G00_05.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS20G00_05.next();
	    execRule(ruleS20_G00_05_001_CCH_12, "S20.G00.05.001/CCH-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS20_G00_05_002_CCH_13, "S20.G00.05.002/CCH-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS20_G00_05_002_CCH_14, "S20.G00.05.002/CCH-14", blockRuleCtxt, theReportLogger);
	    execRule(ruleS20_G00_05_002_CCH_15, "S20.G00.05.002/CCH-15", blockRuleCtxt, theReportLogger);
	    execRule(ruleS20_G00_05_002_CCH_16, "S20.G00.05.002/CCH-16", blockRuleCtxt, theReportLogger);
	    execRule(ruleS20_G00_05_003_CCH_11, "S20.G00.05.003/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS20_G00_05_009_CCH_11, "S20.G00.05.009/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS20_G00_05_010_SIG_11, "S20.G00.05.010/SIG-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS20_G00_07_004_CCH_11, "S20.G00.07.004/CCH-11", blockRuleCtxt, theReportLogger);
	    // S21.G00.30.020/CCH-14 runs per S20.G00.05 block, while CCH-15 of the same item runs per
	    // S21.G00.30 block.
	    execRule(ruleS21_G00_30_020_CCH_14, "S21.G00.30.020/CCH-14", blockRuleCtxt, theReportLogger);
	    // The variants of S21.G00.51.011 are spread over three loops: CCH-11 here, CCH-12 and
	    // CCH-13 in the S21.G00.30 loop, and CCH-15 and CCH-16 in the S21.G00.50 loop. A new
	    // variant belongs in the loop of the block it must be checked against, not next to its
	    // siblings.
	    execRule(ruleS21_G00_51_011_CCH_11, "S21.G00.51.011/CCH-11", blockRuleCtxt, theReportLogger);
	    // S89.G00.91.001/CCH-13 and S89.G00.91.021/CCH-14 run per S20.G00.05 block. The other
	    // variants of the same items, 001/CCH-14, 021/CCH-13 and 021/CCH-15, run per S89.G00.91
	    // block below.
	    execRule(ruleS89_G00_91_001_CCH_13, "S89.G00.91.001/CCH-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_91_021_CCH_14, "S89.G00.91.021/CCH-14", blockRuleCtxt, theReportLogger);
	}
	// This loop carries rules named after groups 40, 50, 51, 52, 65, 70, 78 and 86. Each of them
	// runs once per S21.G00.30 block, not once per block of the group in its name.
	final Iterator<IMessageBlock> iteratorS21G00_30 = msgBlockList.get("S21_G00_30").iterator();
	while (iteratorS21G00_30.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_30.next();
	    execRule(ruleS21_G00_30_001_CCH_15, "S21.G00.30.001/CCH-15", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_30_020_CCH_15, "S21.G00.30.020/CCH-15", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_40_011_CCH_15, "S21.G00.40.011/CCH-15", blockRuleCtxt, theReportLogger);
	    // S21.G00.50.001/CCH-14 runs per S21.G00.30 block, while CCH-13 and CCH-15 of the same
	    // item run per S21.G00.50 block.
	    execRule(ruleS21_G00_50_001_CCH_14, "S21.G00.50.001/CCH-14", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_51_010_CCH_11, "S21.G00.51.010/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_51_011_CCH_12, "S21.G00.51.011/CCH-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_51_011_CCH_13, "S21.G00.51.011/CCH-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_52_006_CCH_11, "S21.G00.52.006/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_65_001_SIG_11, "S21.G00.65.001/SIG-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_70_012_CCH_11, "S21.G00.70.012/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_78_001_CCH_25, "S21.G00.78.001/CCH-25", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_86_001_CCH_12, "S21.G00.86.001/CCH-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_86_001_CCH_14, "S21.G00.86.001/CCH-14", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_31 = msgBlockList.get("S21_G00_31").iterator();
	while (iteratorS21G00_31.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_31.next();
	    execRule(ruleS21_G00_31_001_SIG_11, "S21.G00.31.001/SIG-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS89G00_87 = msgBlockList.get("S89_G00_87").iterator();
	while (iteratorS89G00_87.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS89G00_87.next();
	    execRule(ruleS89_G00_87_005_SIG_12, "S89.G00.87.005/SIG-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_87_006_SIG_12, "S89.G00.87.006/SIG-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_87_007_CCH_11, "S89.G00.87.007/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_87_007_CCH_13, "S89.G00.87.007/CCH-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_87_008_CCH_12, "S89.G00.87.008/CCH-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_87_008_CCH_13, "S89.G00.87.008/CCH-13", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS89G00_88 = msgBlockList.get("S89_G00_88").iterator();
	while (iteratorS89G00_88.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS89G00_88.next();
	    execRule(ruleS89_G00_88_006_SIG_12, "S89.G00.88.006/SIG-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_88_007_SIG_12, "S89.G00.88.007/SIG-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_88_008_CCH_11, "S89.G00.88.008/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_88_008_CCH_13, "S89.G00.88.008/CCH-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_88_009_CCH_12, "S89.G00.88.009/CCH-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_88_009_CCH_13, "S89.G00.88.009/CCH-13", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS89G00_89 = msgBlockList.get("S89_G00_89").iterator();
	while (iteratorS89G00_89.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS89G00_89.next();
	    execRule(ruleS89_G00_89_005_SIG_11, "S89.G00.89.005/SIG-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_89_007_CCH_11, "S89.G00.89.007/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_89_007_CCH_13, "S89.G00.89.007/CCH-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_89_008_CCH_12, "S89.G00.89.008/CCH-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_89_008_CCH_13, "S89.G00.89.008/CCH-13", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS89G00_91 = msgBlockList.get("S89_G00_91").iterator();
	while (iteratorS89G00_91.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS89G00_91.next();
	    // These S89.G00.91 variants run per S89.G00.91 block. The S20.G00.05 loop above runs
	    // 001/CCH-13 and 021/CCH-14, so changing one of these two items can touch rules in both
	    // loops.
	    execRule(ruleS89_G00_91_001_CCH_14, "S89.G00.91.001/CCH-14", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_91_021_CCH_13, "S89.G00.91.021/CCH-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_91_021_CCH_15, "S89.G00.91.021/CCH-15", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS89G00_92 = msgBlockList.get("S89_G00_92").iterator();
	while (iteratorS89G00_92.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS89G00_92.next();
	    execRule(ruleS89_G00_92_005_SIG_12, "S89.G00.92.005/SIG-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_92_011_CCH_12, "S89.G00.92.011/CCH-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_92_015_CCH_11, "S89.G00.92.015/CCH-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_40 = msgBlockList.get("S21_G00_40").iterator();
	while (iteratorS21G00_40.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_40.next();
	    execRule(ruleS21_G00_40_001_SIG_14, "S21.G00.40.001/SIG-14", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_40_007_CCH_11, "S21.G00.40.007/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_40_008_CCH_17, "S21.G00.40.008/CCH-17", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_40_019_CCH_11, "S21.G00.40.019/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_40_030_SIG_12, "S21.G00.40.030/SIG-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_40_046_CCH_13, "S21.G00.40.046/CCH-13", blockRuleCtxt, theReportLogger);
	    // Checks on S21.G00.78.001 run in four loops: CCH-25 per S21.G00.30 block, CCH-13 here per
	    // S21.G00.40 block, SIG-19 per S21.G00.50 block and CCH-14 per S21.G00.78 block.
	    execRule(ruleS21_G00_78_001_CCH_13, "S21.G00.78.001/CCH-13", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS89G00_93 = msgBlockList.get("S89_G00_93").iterator();
	while (iteratorS89G00_93.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS89G00_93.next();
	    execRule(ruleS89_G00_93_001_CCH_12, "S89.G00.93.001/CCH-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_93_002_CCH_16, "S89.G00.93.002/CCH-16", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_93_002_CCH_17, "S89.G00.93.002/CCH-17", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_41 = msgBlockList.get("S21_G00_41").iterator();
	while (iteratorS21G00_41.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_41.next();
	    execRule(ruleS21_G00_41_001_CCH_15, "S21.G00.41.001/CCH-15", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_41_001_SIG_11, "S21.G00.41.001/SIG-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_41_021_SIG_11, "S21.G00.41.021/SIG-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_44 = msgBlockList.get("S21_G00_44").iterator();
	while (iteratorS21G00_44.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_44.next();
	    execRule(ruleS21_G00_44_003_CCH_11, "S21.G00.44.003/CCH-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_50 = msgBlockList.get("S21_G00_50").iterator();
	while (iteratorS21G00_50.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_50.next();
	    execRule(ruleS21_G00_50_001_CCH_13, "S21.G00.50.001/CCH-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_50_001_CCH_15, "S21.G00.50.001/CCH-15", blockRuleCtxt, theReportLogger);
	    // These two S21.G00.51.011 variants run per S21.G00.50 block, not in the S21.G00.51 loop
	    // that follows.
	    execRule(ruleS21_G00_51_011_CCH_15, "S21.G00.51.011/CCH-15", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_51_011_CCH_16, "S21.G00.51.011/CCH-16", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_78_001_SIG_19, "S21.G00.78.001/SIG-19", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_51 = msgBlockList.get("S21_G00_51").iterator();
	while (iteratorS21G00_51.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_51.next();
	    execRule(ruleS21_G00_51_001_CCH_11, "S21.G00.51.001/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_51_002_CCH_13, "S21.G00.51.002/CCH-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_51_002_SIG_14, "S21.G00.51.002/SIG-14", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_52 = msgBlockList.get("S21_G00_52").iterator();
	while (iteratorS21G00_52.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_52.next();
	    execRule(ruleS21_G00_52_007_SIG_11, "S21.G00.52.007/SIG-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_54 = msgBlockList.get("S21_G00_54").iterator();
	while (iteratorS21G00_54.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_54.next();
	    execRule(ruleS21_G00_54_004_SIG_12, "S21.G00.54.004/SIG-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_54_005_CCH_11, "S21.G00.54.005/CCH-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_55 = msgBlockList.get("S21_G00_55").iterator();
	while (iteratorS21G00_55.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_55.next();
	    execRule(ruleS21_G00_55_004_CCH_11, "S21.G00.55.004/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_55_005_CCH_11, "S21.G00.55.005/CCH-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_56 = msgBlockList.get("S21_G00_56").iterator();
	while (iteratorS21G00_56.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_56.next();
	    execRule(ruleS21_G00_56_001_CCH_11, "S21.G00.56.001/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_56_002_CCH_16, "S21.G00.56.002/CCH-16", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_56_002_CCH_17, "S21.G00.56.002/CCH-17", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_58 = msgBlockList.get("S21_G00_58").iterator();
	while (iteratorS21G00_58.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_58.next();
	    execRule(ruleS21_G00_58_002_CCH_12, "S21.G00.58.002/CCH-12", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_59 = msgBlockList.get("S21_G00_59").iterator();
	while (iteratorS21G00_59.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_59.next();
	    execRule(ruleS21_G00_59_005_SIG_12, "S21.G00.59.005/SIG-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_59_006_CCH_11, "S21.G00.59.006/CCH-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_60 = msgBlockList.get("S21_G00_60").iterator();
	while (iteratorS21G00_60.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_60.next();
	    execRule(ruleS21_G00_60_001_CCH_12, "S21.G00.60.001/CCH-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_60_001_CCH_14, "S21.G00.60.001/CCH-14", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_60_002_CCH_13, "S21.G00.60.002/CCH-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_60_002_CCH_16, "S21.G00.60.002/CCH-16", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_60_002_CCH_18, "S21.G00.60.002/CCH-18", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_60_005_SIG_12, "S21.G00.60.005/SIG-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_60_010_SIG_12, "S21.G00.60.010/SIG-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_60_010_SIG_13, "S21.G00.60.010/SIG-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_60_011_CCH_12, "S21.G00.60.011/CCH-12", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_62 = msgBlockList.get("S21_G00_62").iterator();
	while (iteratorS21G00_62.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_62.next();
	    execRule(ruleS21_G00_62_001_SIG_13, "S21.G00.62.001/SIG-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_62_002_CCH_12, "S21.G00.62.002/CCH-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_62_002_CCH_13, "S21.G00.62.002/CCH-13", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_65 = msgBlockList.get("S21_G00_65").iterator();
	while (iteratorS21G00_65.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_65.next();
	    execRule(ruleS21_G00_65_001_CCH_12, "S21.G00.65.001/CCH-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_65_002_SIG_12, "S21.G00.65.002/SIG-12", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_70 = msgBlockList.get("S21_G00_70").iterator();
	while (iteratorS21G00_70.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_70.next();
	    execRule(ruleS21_G00_70_014_SIG_11, "S21.G00.70.014/SIG-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_70_015_SIG_12, "S21.G00.70.015/SIG-12", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_73 = msgBlockList.get("S21_G00_73").iterator();
	while (iteratorS21G00_73.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_73.next();
	    execRule(ruleS21_G00_73_004_SIG_11, "S21.G00.73.004/SIG-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_75 = msgBlockList.get("S21_G00_75").iterator();
	while (iteratorS21G00_75.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_75.next();
	    execRule(ruleS21_G00_75_002_SIG_13, "S21.G00.75.002/SIG-13", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_78 = msgBlockList.get("S21_G00_78").iterator();
	while (iteratorS21G00_78.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_78.next();
	    execRule(ruleS21_G00_78_001_CCH_14, "S21.G00.78.001/CCH-14", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_78_003_CCH_15, "S21.G00.78.003/CCH-15", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_78_003_SIG_17, "S21.G00.78.003/SIG-17", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_78_007_CCH_11, "S21.G00.78.007/CCH-11", blockRuleCtxt, theReportLogger);
	    // S21.G00.81.001/SIG-18 runs per S21.G00.78 block. The S21.G00.81 loop below runs only
	    // 81.006/CCH-11.
	    execRule(ruleS21_G00_81_001_SIG_18, "S21.G00.81.001/SIG-18", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_79 = msgBlockList.get("S21_G00_79").iterator();
	while (iteratorS21G00_79.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_79.next();
	    execRule(ruleS21_G00_79_005_CCH_11, "S21.G00.79.005/CCH-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_81 = msgBlockList.get("S21_G00_81").iterator();
	while (iteratorS21G00_81.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_81.next();
	    execRule(ruleS21_G00_81_006_CCH_11, "S21.G00.81.006/CCH-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_82 = msgBlockList.get("S21_G00_82").iterator();
	while (iteratorS21G00_82.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_82.next();
	    execRule(ruleS21_G00_82_003_CCH_11, "S21.G00.82.003/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_82_003_CCH_12, "S21.G00.82.003/CCH-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_82_006_CCH_11, "S21.G00.82.006/CCH-11", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_83 = msgBlockList.get("S21_G00_83").iterator();
	while (iteratorS21G00_83.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_83.next();
	    execRule(ruleS21_G00_83_002_CCH_12, "S21.G00.83.002/CCH-12", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS21G00_84 = msgBlockList.get("S21_G00_84").iterator();
	while (iteratorS21G00_84.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_84.next();
	    execRule(ruleS21_G00_84_003_CCH_12, "S21.G00.84.003/CCH-12", blockRuleCtxt, theReportLogger);
	}
	final Iterator<IMessageBlock> iteratorS89G00_32 = msgBlockList.get("S89_G00_32").iterator();
	while (iteratorS89G00_32.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS89G00_32.next();
	    execRule(ruleS89_G00_32_017_CCH_11, "S89.G00.32.017/CCH-11", blockRuleCtxt, theReportLogger);
	}
    }
}
