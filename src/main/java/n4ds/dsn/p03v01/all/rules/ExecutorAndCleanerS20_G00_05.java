package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.engine.IRuleRegistry;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds this executor's rule instances as final fields. Besides block S20.G00.05, the set includes
 * rules for S20.G00.07 and many S21 and S89 blocks, so the class name does not limit which rules
 * live here. Implementing StructureConstants makes its constants usable here without
 * qualification. Fields are sorted by block, then element number, then check code alphabetically
 * (CCH, CID, CSL, SIG), then index. Each block comment names the prefix shared by the types below
 * it, and a new rule keeps that order.
 */
public class ExecutorAndCleanerS20_G00_05 implements IExecutorAndCleaner, StructureConstants {

  /**
   * This is an instance field, so each executor fetches its logger when it is constructed.
   * getLogger with the same class always yields a logger of the same name, so output stays grouped
   * under this class.
   */
  private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS20_G00_05.class);

  /**
   * Like every field here it is final. Java rejects a constructor that leaves any of these fields
   * unassigned or assigns one twice, so every new field must be set in each constructor.
   */
  private final StandardAccessor modelAccessor;

  private final IRuleRegistry syntacticRuleRegistry;

  /**
   * Properties stores string keys and values. getProperty returns null for an absent key unless a
   * default is passed, so a lookup here must handle a missing entry.
   */
  private final Properties ruleInhibitionProperties;

  // S20.G00.05
  final RuleS20_G00_05_001_CCH_11 ruleS20_G00_05_001_CCH_11;
  /**
   * The rule fields have no access modifier, so they are package-private. Any class in
   * n4ds.dsn.p03v01.all.rules can read them directly, but being final, none can be reassigned from
   * there.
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
  final RuleS20_G00_05_010_SIG_11 ruleS20_G00_05_010_SIG_11;
  final RuleS20_G00_05_011_CCH_11 ruleS20_G00_05_011_CCH_11;
  final RuleS20_G00_05_011_CCH_12 ruleS20_G00_05_011_CCH_12;
  final RuleS20_G00_05_011_CCH_13 ruleS20_G00_05_011_CCH_13;
  final RuleS20_G00_05_011_CCH_14 ruleS20_G00_05_011_CCH_14;
  final RuleS20_G00_05_012_CCH_11 ruleS20_G00_05_012_CCH_11;
  final RuleS20_G00_05_012_CSL_12 ruleS20_G00_05_012_CSL_12;

  // S20.G00.07
  final RuleS20_G00_07_004_CCH_11 ruleS20_G00_07_004_CCH_11;

  // S21.G00.11
  final RuleS21_G00_11_024_CCH_11 ruleS21_G00_11_024_CCH_11;

  // S21.G00.12
  final RuleS21_G00_12_001_CCH_11 ruleS21_G00_12_001_CCH_11;
  final RuleS21_G00_12_001_CCH_12 ruleS21_G00_12_001_CCH_12;

  // S21.G00.13
  final RuleS21_G00_13_004_CCH_11 ruleS21_G00_13_004_CCH_11;

  // S21.G00.16
  final RuleS21_G00_16_001_SIG_11 ruleS21_G00_16_001_SIG_11;

  // S21.G00.20
  final RuleS21_G00_20_007_CCH_13 ruleS21_G00_20_007_CCH_13;
  final RuleS21_G00_20_013_CCH_11 ruleS21_G00_20_013_CCH_11;

  // S21.G00.22
  final RuleS21_G00_22_004_CCH_12 ruleS21_G00_22_004_CCH_12;
  final RuleS21_G00_22_005_CCH_11 ruleS21_G00_22_005_CCH_11;
  final RuleS21_G00_22_006_CCH_11 ruleS21_G00_22_006_CCH_11;

  // S21.G00.23
  final RuleS21_G00_23_007_CCH_11 ruleS21_G00_23_007_CCH_11;

  // S21.G00.30
  final RuleS21_G00_30_001_CCH_15 ruleS21_G00_30_001_CCH_15;
  final RuleS21_G00_30_020_CCH_14 ruleS21_G00_30_020_CCH_14;
  final RuleS21_G00_30_020_CCH_15 ruleS21_G00_30_020_CCH_15;

  // S21.G00.31
  final RuleS21_G00_31_001_SIG_11 ruleS21_G00_31_001_SIG_11;

  // S21.G00.40
  final RuleS21_G00_40_001_SIG_14 ruleS21_G00_40_001_SIG_14;
  final RuleS21_G00_40_007_CCH_11 ruleS21_G00_40_007_CCH_11;
  final RuleS21_G00_40_008_CCH_17 ruleS21_G00_40_008_CCH_17;
  final RuleS21_G00_40_011_CCH_15 ruleS21_G00_40_011_CCH_15;
  final RuleS21_G00_40_019_CCH_11 ruleS21_G00_40_019_CCH_11;
  final RuleS21_G00_40_030_SIG_12 ruleS21_G00_40_030_SIG_12;
  final RuleS21_G00_40_031_SIG_13 ruleS21_G00_40_031_SIG_13;
  final RuleS21_G00_40_046_CCH_13 ruleS21_G00_40_046_CCH_13;

  // S21.G00.41
  final RuleS21_G00_41_001_CCH_15 ruleS21_G00_41_001_CCH_15;
  /**
   * One element can carry several rules with different check codes, as 001 does here with CCH_15
   * and SIG_11. Each rule has its own type and field, so adding a rule means adding a field, not
   * reusing one.
   */
  final RuleS21_G00_41_001_SIG_11 ruleS21_G00_41_001_SIG_11;
  final RuleS21_G00_41_021_SIG_11 ruleS21_G00_41_021_SIG_11;

  // S21.G00.44
  final RuleS21_G00_44_003_CCH_11 ruleS21_G00_44_003_CCH_11;

  // S21.G00.50
  final RuleS21_G00_50_001_CCH_13 ruleS21_G00_50_001_CCH_13;
  final RuleS21_G00_50_001_CCH_14 ruleS21_G00_50_001_CCH_14;
  final RuleS21_G00_50_001_CCH_15 ruleS21_G00_50_001_CCH_15;

  // S21.G00.51
  final RuleS21_G00_51_001_CCH_11 ruleS21_G00_51_001_CCH_11;
  final RuleS21_G00_51_002_CCH_13 ruleS21_G00_51_002_CCH_13;
  final RuleS21_G00_51_002_SIG_14 ruleS21_G00_51_002_SIG_14;
  final RuleS21_G00_51_010_CCH_11 ruleS21_G00_51_010_CCH_11;
  final RuleS21_G00_51_010_CCH_12 ruleS21_G00_51_010_CCH_12;
  final RuleS21_G00_51_011_CCH_11 ruleS21_G00_51_011_CCH_11;
  final RuleS21_G00_51_011_CCH_12 ruleS21_G00_51_011_CCH_12;
  final RuleS21_G00_51_011_CCH_13 ruleS21_G00_51_011_CCH_13;
  final RuleS21_G00_51_011_CCH_15 ruleS21_G00_51_011_CCH_15;
  final RuleS21_G00_51_011_CCH_16 ruleS21_G00_51_011_CCH_16;

  // S21.G00.52
  final RuleS21_G00_52_006_CCH_11 ruleS21_G00_52_006_CCH_11;
  final RuleS21_G00_52_006_CCH_12 ruleS21_G00_52_006_CCH_12;
  final RuleS21_G00_52_007_SIG_11 ruleS21_G00_52_007_SIG_11;
  final RuleS21_G00_52_007_SIG_12 ruleS21_G00_52_007_SIG_12;

  // S21.G00.54
  final RuleS21_G00_54_004_SIG_12 ruleS21_G00_54_004_SIG_12;
  final RuleS21_G00_54_005_CCH_11 ruleS21_G00_54_005_CCH_11;
  final RuleS21_G00_54_005_CCH_12 ruleS21_G00_54_005_CCH_12;

  // S21.G00.55
  final RuleS21_G00_55_004_CCH_11 ruleS21_G00_55_004_CCH_11;
  final RuleS21_G00_55_005_CCH_11 ruleS21_G00_55_005_CCH_11;

  // S21.G00.56
  final RuleS21_G00_56_001_CCH_11 ruleS21_G00_56_001_CCH_11;
  final RuleS21_G00_56_002_CCH_16 ruleS21_G00_56_002_CCH_16;
  final RuleS21_G00_56_002_CCH_17 ruleS21_G00_56_002_CCH_17;

  // S21.G00.58
  final RuleS21_G00_58_002_CCH_12 ruleS21_G00_58_002_CCH_12;

  // S21.G00.59
  final RuleS21_G00_59_005_SIG_12 ruleS21_G00_59_005_SIG_12;
  final RuleS21_G00_59_006_CCH_11 ruleS21_G00_59_006_CCH_11;
  final RuleS21_G00_59_006_CCH_12 ruleS21_G00_59_006_CCH_12;

  // S21.G00.60
  final RuleS21_G00_60_001_CCH_12 ruleS21_G00_60_001_CCH_12;
  final RuleS21_G00_60_001_CCH_14 ruleS21_G00_60_001_CCH_14;
  final RuleS21_G00_60_002_CCH_13 ruleS21_G00_60_002_CCH_13;
  final RuleS21_G00_60_002_CCH_16 ruleS21_G00_60_002_CCH_16;
  final RuleS21_G00_60_002_CCH_18 ruleS21_G00_60_002_CCH_18;
  final RuleS21_G00_60_002_SIG_14 ruleS21_G00_60_002_SIG_14;
  final RuleS21_G00_60_005_SIG_12 ruleS21_G00_60_005_SIG_12;
  final RuleS21_G00_60_010_SIG_12 ruleS21_G00_60_010_SIG_12;
  final RuleS21_G00_60_010_SIG_13 ruleS21_G00_60_010_SIG_13;
  final RuleS21_G00_60_011_CCH_12 ruleS21_G00_60_011_CCH_12;
  final RuleS21_G00_60_012_SIG_13 ruleS21_G00_60_012_SIG_13;

  // S21.G00.62
  final RuleS21_G00_62_001_SIG_13 ruleS21_G00_62_001_SIG_13;
  final RuleS21_G00_62_002_CCH_12 ruleS21_G00_62_002_CCH_12;
  final RuleS21_G00_62_002_CCH_13 ruleS21_G00_62_002_CCH_13;

  // S21.G00.65
  final RuleS21_G00_65_001_CCH_12 ruleS21_G00_65_001_CCH_12;
  final RuleS21_G00_65_001_SIG_11 ruleS21_G00_65_001_SIG_11;
  final RuleS21_G00_65_002_SIG_12 ruleS21_G00_65_002_SIG_12;

  // S21.G00.70
  final RuleS21_G00_70_012_CCH_11 ruleS21_G00_70_012_CCH_11;
  final RuleS21_G00_70_014_SIG_11 ruleS21_G00_70_014_SIG_11;
  final RuleS21_G00_70_015_SIG_12 ruleS21_G00_70_015_SIG_12;

  // S21.G00.73
  final RuleS21_G00_73_004_SIG_11 ruleS21_G00_73_004_SIG_11;

  // S21.G00.75
  final RuleS21_G00_75_002_SIG_13 ruleS21_G00_75_002_SIG_13;

  // S21.G00.78
  final RuleS21_G00_78_001_CCH_13 ruleS21_G00_78_001_CCH_13;
  final RuleS21_G00_78_001_CCH_14 ruleS21_G00_78_001_CCH_14;
  final RuleS21_G00_78_001_CCH_25 ruleS21_G00_78_001_CCH_25;
  final RuleS21_G00_78_001_SIG_19 ruleS21_G00_78_001_SIG_19;
  final RuleS21_G00_78_003_CCH_15 ruleS21_G00_78_003_CCH_15;
  final RuleS21_G00_78_003_SIG_17 ruleS21_G00_78_003_SIG_17;
  final RuleS21_G00_78_007_CCH_11 ruleS21_G00_78_007_CCH_11;

  // S21.G00.79
  final RuleS21_G00_79_005_CCH_11 ruleS21_G00_79_005_CCH_11;

  // S21.G00.81
  final RuleS21_G00_81_001_SIG_18 ruleS21_G00_81_001_SIG_18;
  final RuleS21_G00_81_006_CCH_11 ruleS21_G00_81_006_CCH_11;

  // S21.G00.82
  final RuleS21_G00_82_003_CCH_11 ruleS21_G00_82_003_CCH_11;
  final RuleS21_G00_82_003_CCH_12 ruleS21_G00_82_003_CCH_12;
  final RuleS21_G00_82_006_CCH_11 ruleS21_G00_82_006_CCH_11;

  // S21.G00.83
  final RuleS21_G00_83_002_CCH_12 ruleS21_G00_83_002_CCH_12;

  // S21.G00.84
  final RuleS21_G00_84_003_CCH_12 ruleS21_G00_84_003_CCH_12;

  // S21.G00.86
  final RuleS21_G00_86_001_CCH_12 ruleS21_G00_86_001_CCH_12;
  final RuleS21_G00_86_001_CCH_14 ruleS21_G00_86_001_CCH_14;

  // S21.G00.98
  final RuleS21_G00_98_004_CCH_11 ruleS21_G00_98_004_CCH_11;

  // S89.G00.32
  final RuleS89_G00_32_017_CCH_11 ruleS89_G00_32_017_CCH_11;

  // S89.G00.67
  final RuleS89_G00_67_001_CCH_11 ruleS89_G00_67_001_CCH_11;
  final RuleS89_G00_67_001_CCH_13 ruleS89_G00_67_001_CCH_13;
  final RuleS89_G00_67_002_CCH_11 ruleS89_G00_67_002_CCH_11;
  final RuleS89_G00_67_002_CCH_12 ruleS89_G00_67_002_CCH_12;
  final RuleS89_G00_67_005_CCH_11 ruleS89_G00_67_005_CCH_11;

  // S89.G00.87
  final RuleS89_G00_87_005_SIG_12 ruleS89_G00_87_005_SIG_12;
  final RuleS89_G00_87_006_SIG_12 ruleS89_G00_87_006_SIG_12;
  final RuleS89_G00_87_007_CCH_11 ruleS89_G00_87_007_CCH_11;
  final RuleS89_G00_87_007_CCH_13 ruleS89_G00_87_007_CCH_13;
  final RuleS89_G00_87_008_CCH_12 ruleS89_G00_87_008_CCH_12;
  final RuleS89_G00_87_008_CCH_13 ruleS89_G00_87_008_CCH_13;

  // S89.G00.88
  final RuleS89_G00_88_006_SIG_12 ruleS89_G00_88_006_SIG_12;
  final RuleS89_G00_88_007_SIG_12 ruleS89_G00_88_007_SIG_12;
  final RuleS89_G00_88_008_CCH_11 ruleS89_G00_88_008_CCH_11;
  final RuleS89_G00_88_008_CCH_13 ruleS89_G00_88_008_CCH_13;
  final RuleS89_G00_88_009_CCH_12 ruleS89_G00_88_009_CCH_12;
  final RuleS89_G00_88_009_CCH_13 ruleS89_G00_88_009_CCH_13;

  // S89.G00.89
  final RuleS89_G00_89_005_SIG_11 ruleS89_G00_89_005_SIG_11;
  final RuleS89_G00_89_007_CCH_11 ruleS89_G00_89_007_CCH_11;
  final RuleS89_G00_89_007_CCH_13 ruleS89_G00_89_007_CCH_13;
  final RuleS89_G00_89_008_CCH_12 ruleS89_G00_89_008_CCH_12;
  final RuleS89_G00_89_008_CCH_13 ruleS89_G00_89_008_CCH_13;

  // S89.G00.91
  final RuleS89_G00_91_001_CCH_13 ruleS89_G00_91_001_CCH_13;
  final RuleS89_G00_91_001_CCH_14 ruleS89_G00_91_001_CCH_14;
  final RuleS89_G00_91_021_CCH_13 ruleS89_G00_91_021_CCH_13;
  final RuleS89_G00_91_021_CCH_14 ruleS89_G00_91_021_CCH_14;
  final RuleS89_G00_91_021_CCH_15 ruleS89_G00_91_021_CCH_15;

  // S89.G00.92
  final RuleS89_G00_92_005_SIG_12 ruleS89_G00_92_005_SIG_12;
  final RuleS89_G00_92_011_CCH_12 ruleS89_G00_92_011_CCH_12;
  final RuleS89_G00_92_015_CCH_11 ruleS89_G00_92_015_CCH_11;

  // S89.G00.93
  final RuleS89_G00_93_001_CCH_12 ruleS89_G00_93_001_CCH_12;
  final RuleS89_G00_93_002_CCH_16 ruleS89_G00_93_002_CCH_16;
  final RuleS89_G00_93_002_CCH_17 ruleS89_G00_93_002_CCH_17;

}
