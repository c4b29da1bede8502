package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;
import java.util.Iterator;
import java.util.Map;

/**
 * Applies a fixed set of rule instances to the message blocks handed in, grouped by structure
 * code. The loop a rule is placed in, rather than its name, decides which blocks it checks.
 */
public class ExecutorAndCleanerS20_G00_05 implements IExecutorAndCleaner, StructureConstants {
    /**
     * Each field is final, so one rule instance is assigned once. The same instance is passed for
     * every block it is run on.
     */
    final RuleS20_G00_05_001_CCH_11 ruleS20_G00_05_001_CCH_11;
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
    final RuleS20_G00_05_010_SIG_11 ruleS20_G00_05_010_SIG_11;
    final RuleS20_G00_05_011_CCH_11 ruleS20_G00_05_011_CCH_11;
    final RuleS20_G00_05_011_CCH_12 ruleS20_G00_05_011_CCH_12;
    final RuleS20_G00_05_011_CCH_13 ruleS20_G00_05_011_CCH_13;
    final RuleS20_G00_05_011_CCH_14 ruleS20_G00_05_011_CCH_14;
    final RuleS20_G00_05_012_CCH_11 ruleS20_G00_05_012_CCH_11;
    final RuleS20_G00_05_012_CSL_12 ruleS20_G00_05_012_CSL_12;
    final RuleS20_G00_07_004_CCH_11 ruleS20_G00_07_004_CCH_11;
    final RuleS21_G00_11_024_CCH_11 ruleS21_G00_11_024_CCH_11;
    final RuleS21_G00_12_001_CCH_11 ruleS21_G00_12_001_CCH_11;
    final RuleS21_G00_12_001_CCH_12 ruleS21_G00_12_001_CCH_12;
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
    final RuleS21_G00_40_031_SIG_13 ruleS21_G00_40_031_SIG_13;
    final RuleS21_G00_40_046_CCH_13 ruleS21_G00_40_046_CCH_13;
    final RuleS21_G00_41_001_CCH_15 ruleS21_G00_41_001_CCH_15;
    final RuleS21_G00_41_001_SIG_11 ruleS21_G00_41_001_SIG_11;
    final RuleS21_G00_41_021_SIG_11 ruleS21_G00_41_021_SIG_11;
    final RuleS21_G00_44_003_CCH_11 ruleS21_G00_44_003_CCH_11;
    final RuleS21_G00_50_001_CCH_13 ruleS21_G00_50_001_CCH_13;
    final RuleS21_G00_50_001_CCH_14 ruleS21_G00_50_001_CCH_14;

    // Runs each rule over the message blocks grouped under its structure code.
    private void executeAllRules(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
        // Every structure code looked up below must be a key of msgBlockList, even when the
        // message holds no block of that kind. Map.get returns null for an absent key, and the
        // enhanced for loop then throws a NullPointerException. An empty Iterable just skips that
        // group. Nothing here catches exceptions, so a TreeProcessingException or runtime error
        // from one call stops all later rules and blocks in this pass. Groups run one structure
        // code at a time, so all blocks of one code are checked before any block of the next,
        // whatever their position in the message. Inside a loop, every listed rule runs on one
        // block before the next block is taken.
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_16")) {
            // The second argument is the rule's code in dotted form with its check suffix, while
            // the map key uses underscores. For example, field ruleS21_G00_16_001_SIG_11 goes with
            // label "S21.G00.16.001/SIG-11" under key "S21_G00_16". Field and label must change
            // together in the same call.
            execRule(ruleS21_G00_16_001_SIG_11, "S21.G00.16.001/SIG-11", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_98")) {
            execRule(ruleS21_G00_98_004_CCH_11, "S21.G00.98.004/CCH-11", blockRuleCtxt, theReportLogger);
        }
        // These rules carry S20.G00.05 codes but take each S21_G00_11 block as their context, and
        // run once per such block. The loop key, not the code in the rule's name, decides which
        // blocks a rule sees and how often it runs. Moving a rule into the loop that matches its
        // code would change both.
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_11")) {
            execRule(ruleS20_G00_05_001_CCH_11, "S20.G00.05.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_05_001_CCH_13, "S20.G00.05.001/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_11_024_CCH_11, "S21.G00.11.024/CCH-11", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_12")) {
            execRule(ruleS21_G00_12_001_CCH_11, "S21.G00.12.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_12_001_CCH_12, "S21.G00.12.001/CCH-12", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_13")) {
            execRule(ruleS21_G00_13_004_CCH_11, "S21.G00.13.004/CCH-11", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S89_G00_67")) {
            execRule(ruleS89_G00_67_001_CCH_11, "S89.G00.67.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_67_001_CCH_13, "S89.G00.67.001/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_67_002_CCH_11, "S89.G00.67.002/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_67_002_CCH_12, "S89.G00.67.002/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_67_005_CCH_11, "S89.G00.67.005/CCH-11", blockRuleCtxt, theReportLogger);

        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_20")) {
            execRule(ruleS21_G00_20_007_CCH_13, "S21.G00.20.007/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_013_CCH_11, "S21.G00.20.013/CCH-11", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_22")) {
            execRule(ruleS21_G00_22_004_CCH_12, "S21.G00.22.004/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_22_005_CCH_11, "S21.G00.22.005/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_22_006_CCH_11, "S21.G00.22.006/CCH-11", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_23")) {
            execRule(ruleS21_G00_23_007_CCH_11, "S21.G00.23.007/CCH-11", blockRuleCtxt, theReportLogger);
        }
        // Besides its own S20.G00.05 checks, this loop runs rules coded under S20.G00.07,
        // S21.G00.30, S21.G00.51 and S89.G00.91, all with an S20_G00_05 block as context.
        // S20.G00.05.001/CCH-11 and CCH-13 are absent here because they run in the S21_G00_11
        // loop.
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S20_G00_05")) {
            execRule(ruleS20_G00_05_001_CCH_12, "S20.G00.05.001/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_05_002_CCH_13, "S20.G00.05.002/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_05_002_CCH_14, "S20.G00.05.002/CCH-14", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_05_002_CCH_15, "S20.G00.05.002/CCH-15", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_05_002_CCH_16, "S20.G00.05.002/CCH-16", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_05_003_CCH_11, "S20.G00.05.003/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_05_006_CCH_12, "S20.G00.05.006/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_05_006_CID_11, "S20.G00.05.006/CID-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_05_009_CCH_11, "S20.G00.05.009/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_05_010_SIG_11, "S20.G00.05.010/SIG-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_05_011_CCH_11, "S20.G00.05.011/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_05_011_CCH_12, "S20.G00.05.011/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_05_011_CCH_13, "S20.G00.05.011/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_05_011_CCH_14, "S20.G00.05.011/CCH-14", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_05_012_CCH_11, "S20.G00.05.012/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_05_012_CSL_12, "S20.G00.05.012/CSL-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS20_G00_07_004_CCH_11, "S20.G00.07.004/CCH-11", blockRuleCtxt, theReportLogger);

            // S21.G00.30.020/CCH-14 runs on S20_G00_05 blocks, while CCH-15 of the same element
            // runs in the S21_G00_30 loop. The two checks of one element are split by context.
            execRule(ruleS21_G00_30_020_CCH_14, "S21.G00.30.020/CCH-14", blockRuleCtxt, theReportLogger);
            // S21.G00.51.011/CCH-11 runs per S20_G00_05 block, apart from the other S21.G00.51.011
            // variants.
            execRule(ruleS21_G00_51_011_CCH_11, "S21.G00.51.011/CCH-11", blockRuleCtxt, theReportLogger);

            // These two S89.G00.91 checks run once per S20_G00_05 block. The other S89.G00.91
            // checks run per S89_G00_91 block in their own loop further down.
            execRule(ruleS89_G00_91_001_CCH_13, "S89.G00.91.001/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_91_021_CCH_14, "S89.G00.91.021/CCH-14", blockRuleCtxt, theReportLogger);

        }
        // Most rules in this loop carry codes of other structures (S21.G00.40, .50, .51, .52, .65,
        // .70, .78, .86). They are evaluated once per S21_G00_30 block rather than once per block
        // of their own code. Two S21_G00_30 blocks mean two runs of each.
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_30")) {
            execRule(ruleS21_G00_30_001_CCH_15, "S21.G00.30.001/CCH-15", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CCH_15, "S21.G00.30.020/CCH-15", blockRuleCtxt, theReportLogger);
            // S21.G00.40.011/CCH-15 runs per S21_G00_30 block, apart from the other S21.G00.40
            // checks in the S21_G00_40 loop.
            execRule(ruleS21_G00_40_011_CCH_15, "S21.G00.40.011/CCH-15", blockRuleCtxt, theReportLogger);

            // S21.G00.50.001 is checked from two contexts. CCH-14 runs here per S21_G00_30 block,
            // and CCH-13 and CCH-15 run in the S21_G00_50 loop.
            execRule(ruleS21_G00_50_001_CCH_14, "S21.G00.50.001/CCH-14", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_51_010_CCH_11, "S21.G00.51.010/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_51_010_CCH_12, "S21.G00.51.010/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_51_011_CCH_12, "S21.G00.51.011/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_51_011_CCH_13, "S21.G00.51.011/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_52_006_CCH_11, "S21.G00.52.006/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_52_006_CCH_12, "S21.G00.52.006/CCH-12", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_65_001_SIG_11, "S21.G00.65.001/SIG-11", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_70_012_CCH_11, "S21.G00.70.012/CCH-11", blockRuleCtxt, theReportLogger);

            // S21.G00.78.001 is checked from four contexts. CCH-25 runs here, CCH-13 under
            // S21_G00_40, SIG-19 under S21_G00_50 and CCH-14 under S21_G00_78. Each variant must
            // stay in the loop whose block it reads.
            execRule(ruleS21_G00_78_001_CCH_25, "S21.G00.78.001/CCH-25", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_86_001_CCH_12, "S21.G00.86.001/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_86_001_CCH_14, "S21.G00.86.001/CCH-14", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_31")) {
            execRule(ruleS21_G00_31_001_SIG_11, "S21.G00.31.001/SIG-11", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S89_G00_87")) {
            execRule(ruleS89_G00_87_005_SIG_12, "S89.G00.87.005/SIG-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_87_006_SIG_12, "S89.G00.87.006/SIG-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_87_007_CCH_11, "S89.G00.87.007/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_87_007_CCH_13, "S89.G00.87.007/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_87_008_CCH_12, "S89.G00.87.008/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_87_008_CCH_13, "S89.G00.87.008/CCH-13", blockRuleCtxt, theReportLogger);

        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S89_G00_88")) {
            execRule(ruleS89_G00_88_006_SIG_12, "S89.G00.88.006/SIG-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_88_007_SIG_12, "S89.G00.88.007/SIG-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_88_008_CCH_11, "S89.G00.88.008/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_88_008_CCH_13, "S89.G00.88.008/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_88_009_CCH_12, "S89.G00.88.009/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_88_009_CCH_13, "S89.G00.88.009/CCH-13", blockRuleCtxt, theReportLogger);

        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S89_G00_89")) {
            execRule(ruleS89_G00_89_005_SIG_11, "S89.G00.89.005/SIG-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_89_007_CCH_11, "S89.G00.89.007/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_89_007_CCH_13, "S89.G00.89.007/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_89_008_CCH_12, "S89.G00.89.008/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_89_008_CCH_13, "S89.G00.89.008/CCH-13", blockRuleCtxt, theReportLogger);

        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S89_G00_91")) {
            execRule(ruleS89_G00_91_001_CCH_14, "S89.G00.91.001/CCH-14", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_91_021_CCH_13, "S89.G00.91.021/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_91_021_CCH_15, "S89.G00.91.021/CCH-15", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S89_G00_92")) {
            execRule(ruleS89_G00_92_005_SIG_12, "S89.G00.92.005/SIG-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_92_011_CCH_12, "S89.G00.92.011/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_92_015_CCH_11, "S89.G00.92.015/CCH-11", blockRuleCtxt, theReportLogger);
        }
        // Blocks of this code get their own S21.G00.40 checks plus one S21.G00.78.001 variant.
        // S21.G00.40.011/CCH-15 runs in the S21_G00_30 loop instead.
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_40")) {
            execRule(ruleS21_G00_40_001_SIG_14, "S21.G00.40.001/SIG-14", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_40_007_CCH_11, "S21.G00.40.007/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_40_008_CCH_17, "S21.G00.40.008/CCH-17", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_40_019_CCH_11, "S21.G00.40.019/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_40_030_SIG_12, "S21.G00.40.030/SIG-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_40_031_SIG_13, "S21.G00.40.031/SIG-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_40_046_CCH_13, "S21.G00.40.046/CCH-13", blockRuleCtxt, theReportLogger);
            // This S21.G00.78.001 variant takes an S21_G00_40 block as context, not an S21_G00_78
            // block.
            execRule(ruleS21_G00_78_001_CCH_13, "S21.G00.78.001/CCH-13", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S89_G00_93")) {
            execRule(ruleS89_G00_93_001_CCH_12, "S89.G00.93.001/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_93_002_CCH_16, "S89.G00.93.002/CCH-16", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_93_002_CCH_17, "S89.G00.93.002/CCH-17", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_41")) {
            execRule(ruleS21_G00_41_001_CCH_15, "S21.G00.41.001/CCH-15", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_41_001_SIG_11, "S21.G00.41.001/SIG-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_41_021_SIG_11, "S21.G00.41.021/SIG-11", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_44")) {
            execRule(ruleS21_G00_44_003_CCH_11, "S21.G00.44.003/CCH-11", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_50")) {
            execRule(ruleS21_G00_50_001_CCH_13, "S21.G00.50.001/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_50_001_CCH_15, "S21.G00.50.001/CCH-15", blockRuleCtxt, theReportLogger);
            // S21.G00.51.011 is spread over three contexts. CCH-11 runs under S20_G00_05, CCH-12
            // and CCH-13 under S21_G00_30, and CCH-15 and CCH-16 here under S21_G00_50. None of
            // them runs in the S21_G00_51 loop.
            execRule(ruleS21_G00_51_011_CCH_15, "S21.G00.51.011/CCH-15", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_51_011_CCH_16, "S21.G00.51.011/CCH-16", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_78_001_SIG_19, "S21.G00.78.001/SIG-19", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_51")) {
            execRule(ruleS21_G00_51_001_CCH_11, "S21.G00.51.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_51_002_CCH_13, "S21.G00.51.002/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_51_002_SIG_14, "S21.G00.51.002/SIG-14", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_52")) {
            execRule(ruleS21_G00_52_007_SIG_11, "S21.G00.52.007/SIG-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_52_007_SIG_12, "S21.G00.52.007/SIG-12", blockRuleCtxt, theReportLogger);

        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_54")) {
            execRule(ruleS21_G00_54_004_SIG_12, "S21.G00.54.004/SIG-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_54_005_CCH_11, "S21.G00.54.005/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_54_005_CCH_12, "S21.G00.54.005/CCH-12", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_55")) {
            execRule(ruleS21_G00_55_004_CCH_11, "S21.G00.55.004/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_55_005_CCH_11, "S21.G00.55.005/CCH-11", blockRuleCtxt, theReportLogger);

        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_56")) {
            execRule(ruleS21_G00_56_001_CCH_11, "S21.G00.56.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_16, "S21.G00.56.002/CCH-16", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_17, "S21.G00.56.002/CCH-17", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_58")) {
            execRule(ruleS21_G00_58_002_CCH_12, "S21.G00.58.002/CCH-12", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_59")) {
            execRule(ruleS21_G00_59_005_SIG_12, "S21.G00.59.005/SIG-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_59_006_CCH_11, "S21.G00.59.006/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_59_006_CCH_12, "S21.G00.59.006/CCH-12", blockRuleCtxt, theReportLogger);

        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_60")) {

            execRule(ruleS21_G00_60_001_CCH_12, "S21.G00.60.001/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_60_001_CCH_14, "S21.G00.60.001/CCH-14", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_60_002_CCH_13, "S21.G00.60.002/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_60_002_CCH_16, "S21.G00.60.002/CCH-16", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_60_002_CCH_18, "S21.G00.60.002/CCH-18", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_60_002_SIG_14, "S21.G00.60.002/SIG-14", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_60_005_SIG_12, "S21.G00.60.005/SIG-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_60_010_SIG_12, "S21.G00.60.010/SIG-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_60_010_SIG_13, "S21.G00.60.010/SIG-13", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_60_011_CCH_12, "S21.G00.60.011/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_60_012_SIG_13, "S21.G00.60.012/SIG-13", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_62")) {
            execRule(ruleS21_G00_62_001_SIG_13, "S21.G00.62.001/SIG-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_62_002_CCH_12, "S21.G00.62.002/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_62_002_CCH_13, "S21.G00.62.002/CCH-13", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_65")) {
            execRule(ruleS21_G00_65_001_CCH_12, "S21.G00.65.001/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_65_002_SIG_12, "S21.G00.65.002/SIG-12", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_70")) {
            execRule(ruleS21_G00_70_014_SIG_11, "S21.G00.70.014/SIG-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_70_015_SIG_12, "S21.G00.70.015/SIG-12", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_73")) {
            execRule(ruleS21_G00_73_004_SIG_11, "S21.G00.73.004/SIG-11", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_75")) {
            execRule(ruleS21_G00_75_002_SIG_13, "S21.G00.75.002/SIG-13", blockRuleCtxt, theReportLogger);
        }
        // This loop runs the S21.G00.78.001/CCH-14 variant and one S21.G00.81 check against
        // S21_G00_78 blocks.
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_78")) {
            execRule(ruleS21_G00_78_001_CCH_14, "S21.G00.78.001/CCH-14", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_78_003_CCH_15, "S21.G00.78.003/CCH-15", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_78_003_SIG_17, "S21.G00.78.003/SIG-17", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_78_007_CCH_11, "S21.G00.78.007/CCH-11", blockRuleCtxt, theReportLogger);
            // S21.G00.81.001/SIG-18 runs per S21_G00_78 block. The S21_G00_81 loop below only runs
            // S21.G00.81.006/CCH-11.
            execRule(ruleS21_G00_81_001_SIG_18, "S21.G00.81.001/SIG-18", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_79")) {
            execRule(ruleS21_G00_79_005_CCH_11, "S21.G00.79.005/CCH-11", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_81")) {
            execRule(ruleS21_G00_81_006_CCH_11, "S21.G00.81.006/CCH-11", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_82")) {
            execRule(ruleS21_G00_82_003_CCH_11, "S21.G00.82.003/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_82_003_CCH_12, "S21.G00.82.003/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_82_006_CCH_11, "S21.G00.82.006/CCH-11", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_83")) {
            execRule(ruleS21_G00_83_002_CCH_12, "S21.G00.83.002/CCH-12", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_84")) {
            execRule(ruleS21_G00_84_003_CCH_12, "S21.G00.84.003/CCH-12", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S89_G00_32")) {
            execRule(ruleS89_G00_32_017_CCH_11, "S89.G00.32.017/CCH-11", blockRuleCtxt, theReportLogger);
        }
    }
}
