/*
 * Validates one S20.G00.05 message block and the blocks below it, then can erase chosen fields.
 * runRules first runs the registry's syntactic rules on the block itself through checkRule. When
 * semantic checks are on, it walks fixed child-index paths from the block, gathers each descendant
 * group into a map keyed by structure code, and hands the map to one execute method picked by
 * declaration type. Every semantic rule goes through execRule, which may skip it according to the
 * inhibition properties, and every failed result reaches the report logger.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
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
 * Implements IExecutorAndCleaner and StructureConstants, and runRules is its only public method
 * besides the constructor. State kept between calls is limited to the final fields set by the
 * constructor: the accessor, the registry, the inhibition properties and one instance of each
 * rule. Each runRules call builds its own map of block groups, so nothing gathered from one call's
 * blocks carries over into the next call.
 */
public class ExecutorAndCleanerS20_G00_05 implements IExecutorAndCleaner, StructureConstants {

  /**
   * Only checkRule writes here, and only when a rule's run method throws. Two error lines carry
   * the rule's simple class name and the exception class and message, plus the cause when it
   * differs. A warn line then carries the rule code together with the stack trace. Rules that fail
   * normally log nothing here; their results go to the report logger instead.
   */
  private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS20_G00_05.class);

  /**
   * Modèle de données à valider
   *
   * Like every field here it is final. Java rejects a constructor that leaves any of these fields
   * unassigned or assigns one twice, so every new field must be set in each constructor.
   */
  private final StandardAccessor modelAccessor;

  /**
   * Référentiel de vérification
   *
   * Supplies the syntactic rules for a block, chosen from both the block's standard description
   * and the declaration.
   */
  private final IRuleRegistry syntacticRuleRegistry;

  /**
   * Chargement des propriétés du fichier de propriétés afin de savoir quelles sont les règles qui seront
   * désactivées.
   *
   * Properties stores string keys and values. getProperty returns null for an absent key unless a
   * default is passed, so a lookup here must handle a missing entry.
   */
  private final Properties ruleInhibitionProperties;

  // S20.G00.05
  final RuleS20_G00_05_001_CCH_11 ruleS20_G00_05_001_CCH_11;
  /**
   * Rules are grouped here by the structure code in their names, but the execute methods choose
   * the block group each rule runs on, and the two can differ. The CCH-11 and CCH-13 rules of item
   * 001 run on every S21_G00_11 block. This CCH-12 rule runs on the S20_G00_05 block itself, under
   * DSN_Mensuelle, DSN_SIGNAL_FIN_CONTRAT_UNIQUE, DSN_SIGNAL_AMORCAGE, DSN_NEANT and
   * executeAllRules.
   */
  final RuleS20_G00_05_001_CCH_12 ruleS20_G00_05_001_CCH_12;
  final RuleS20_G00_05_001_CCH_13 ruleS20_G00_05_001_CCH_13;
  /**
   * Item 002 CCH-13 to CCH-15, together with 003/CCH-11 and 009/CCH-11, are the S20.G00.05 rules
   * that all eight declaration-type methods run, each time on the S20_G00_05 block. That group is
   * the one-element list built in runRules, so each of these rules executes exactly once per call
   * unless the inhibition properties switch it off.
   */
  final RuleS20_G00_05_002_CCH_13 ruleS20_G00_05_002_CCH_13;
  final RuleS20_G00_05_002_CCH_14 ruleS20_G00_05_002_CCH_14;
  final RuleS20_G00_05_002_CCH_15 ruleS20_G00_05_002_CCH_15;
  /**
   * Item 002 CCH-16 runs on fewer types than CCH-13 to CCH-15. Only DSN_Mensuelle,
   * DSN_SIGNAL_AMORCAGE, DSN_SUBSTITUTION and executeAllRules run it, so it never checks an
   * S20_G00_05 block declared under any other type.
   */
  final RuleS20_G00_05_002_CCH_16 ruleS20_G00_05_002_CCH_16;
  final RuleS20_G00_05_003_CCH_11 ruleS20_G00_05_003_CCH_11;
  /**
   * The two item-006 rules run on the S20_G00_05 block under DSN_SIGNAL_REPRISE_TRAVAIL,
   * DSN_SIGNAL_ARRET_TRAVAIL, DSN_SIGNAL_FIN_CONTRAT_UNIQUE, DSN_SIGNAL_AMORCAGE,
   * DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE and executeAllRules. They do not run under
   * DSN_Mensuelle, DSN_SUBSTITUTION or DSN_NEANT. CID-11 is the only rule field in this class
   * whose name carries CID.
   */
  final RuleS20_G00_05_006_CCH_12 ruleS20_G00_05_006_CCH_12;
  final RuleS20_G00_05_006_CID_11 ruleS20_G00_05_006_CID_11;
  final RuleS20_G00_05_009_CCH_11 ruleS20_G00_05_009_CCH_11;
  /**
   * Runs on the S20_G00_05 block under DSN_Mensuelle, DSN_SIGNAL_FIN_CONTRAT_UNIQUE,
   * DSN_SUBSTITUTION, DSN_NEANT and executeAllRules. DSN_SIGNAL_REPRISE_TRAVAIL,
   * DSN_SIGNAL_ARRET_TRAVAIL, DSN_SIGNAL_AMORCAGE and DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE
   * never call it.
   */
  final RuleS20_G00_05_010_SIG_11 ruleS20_G00_05_010_SIG_11;
  /**
   * Only executeRulesForDeclDSN_SIGNAL_AMORCAGE and executeAllRules run the four item-011 rules
   * and the two item-012 rules below. Any other declaration type leaves these items of the
   * S20_G00_05 block unchecked.
   */
  final RuleS20_G00_05_011_CCH_11 ruleS20_G00_05_011_CCH_11;
  final RuleS20_G00_05_011_CCH_12 ruleS20_G00_05_011_CCH_12;
  final RuleS20_G00_05_011_CCH_13 ruleS20_G00_05_011_CCH_13;
  final RuleS20_G00_05_011_CCH_14 ruleS20_G00_05_011_CCH_14;
  final RuleS20_G00_05_012_CCH_11 ruleS20_G00_05_012_CCH_11;
  /**
   * CSL-12 is the only rule field here whose name carries CSL. Like CCH-11 of the same item, it
   * runs on the S20_G00_05 block straight after the four item-011 rules, in both methods that call
   * it.
   */
  final RuleS20_G00_05_012_CSL_12 ruleS20_G00_05_012_CSL_12;

  // S20.G00.07
  final RuleS20_G00_07_004_CCH_11 ruleS20_G00_07_004_CCH_11;

  // S21.G00.11
  final RuleS21_G00_11_024_CCH_11 ruleS21_G00_11_024_CCH_11;

  // S21.G00.12
  final RuleS21_G00_12_001_CCH_11 ruleS21_G00_12_001_CCH_11;
  /**
   * CCH-12 of S21.G00.12.001 runs only under DSN_SIGNAL_AMORCAGE and executeAllRules. CCH-11 also
   * runs under DSN_Mensuelle. Both receive each S21_G00_12 block, reached from the block through
   * child indices 3, 1 and 0.
   */
  final RuleS21_G00_12_001_CCH_12 ruleS21_G00_12_001_CCH_12;

  // S21.G00.13
  final RuleS21_G00_13_004_CCH_11 ruleS21_G00_13_004_CCH_11;

  // S21.G00.16
  final RuleS21_G00_16_001_SIG_11 ruleS21_G00_16_001_SIG_11;

  // S21.G00.20
  final RuleS21_G00_20_007_CCH_13 ruleS21_G00_20_007_CCH_13;
  /**
   * Both S21.G00.20 rules run on the S21_G00_20 blocks. Only DSN_Mensuelle, DSN_NEANT and
   * executeAllRules read that group; the other declaration types gather it in runRules but never
   * iterate it.
   */
  final RuleS21_G00_20_013_CCH_11 ruleS21_G00_20_013_CCH_11;

  // S21.G00.22
  final RuleS21_G00_22_004_CCH_12 ruleS21_G00_22_004_CCH_12;
  /**
   * DSN_NEANT runs the item-004 and item-006 rules of S21.G00.22 but not this item-005 rule. Only
   * DSN_Mensuelle, DSN_SUBSTITUTION and executeAllRules run it.
   */
  final RuleS21_G00_22_005_CCH_11 ruleS21_G00_22_005_CCH_11;
  final RuleS21_G00_22_006_CCH_11 ruleS21_G00_22_006_CCH_11;

  // S21.G00.23
  final RuleS21_G00_23_007_CCH_11 ruleS21_G00_23_007_CCH_11;

  // S21.G00.30
  final RuleS21_G00_30_001_CCH_15 ruleS21_G00_30_001_CCH_15;
  /**
   * Although named after S21.G00.30, this rule receives the S20_G00_05 block, not the S21_G00_30
   * blocks. Every declaration type except DSN_NEANT runs it, so in those paths it executes once
   * per call.
   */
  final RuleS21_G00_30_020_CCH_14 ruleS21_G00_30_020_CCH_14;
  /**
   * Unlike CCH-14 above, CCH-15 receives each S21_G00_30 block, reached through child indices 3, 1
   * and 6. DSN_Mensuelle, DSN_SIGNAL_AMORCAGE, DSN_SUBSTITUTION and executeAllRules run it.
   */
  final RuleS21_G00_30_020_CCH_15 ruleS21_G00_30_020_CCH_15;

  // S21.G00.31
  final RuleS21_G00_31_001_SIG_11 ruleS21_G00_31_001_SIG_11;

  // S21.G00.40
  final RuleS21_G00_40_001_SIG_14 ruleS21_G00_40_001_SIG_14;
  final RuleS21_G00_40_007_CCH_11 ruleS21_G00_40_007_CCH_11;
  final RuleS21_G00_40_008_CCH_17 ruleS21_G00_40_008_CCH_17;
  /**
   * The S21.G00.40.011 rule receives each S21_G00_30 block rather than an S21_G00_40 block. Only
   * DSN_Mensuelle and executeAllRules run it.
   */
  final RuleS21_G00_40_011_CCH_15 ruleS21_G00_40_011_CCH_15;
  final RuleS21_G00_40_019_CCH_11 ruleS21_G00_40_019_CCH_11;
  final RuleS21_G00_40_030_SIG_12 ruleS21_G00_40_030_SIG_12;
  /**
   * Item 031 runs only under DSN_SIGNAL_FIN_CONTRAT_UNIQUE and executeAllRules. Item 030 runs only
   * under DSN_Mensuelle, DSN_SUBSTITUTION and executeAllRules. Both receive the S21_G00_40 blocks.
   */
  final RuleS21_G00_40_031_SIG_13 ruleS21_G00_40_031_SIG_13;
  final RuleS21_G00_40_046_CCH_13 ruleS21_G00_40_046_CCH_13;

  // S21.G00.41
  final RuleS21_G00_41_001_CCH_15 ruleS21_G00_41_001_CCH_15;
  final RuleS21_G00_41_001_SIG_11 ruleS21_G00_41_001_SIG_11;
  final RuleS21_G00_41_021_SIG_11 ruleS21_G00_41_021_SIG_11;

  // S21.G00.44
  final RuleS21_G00_44_003_CCH_11 ruleS21_G00_44_003_CCH_11;

  // S21.G00.50
  final RuleS21_G00_50_001_CCH_13 ruleS21_G00_50_001_CCH_13;
  /**
   * CCH-14 of S21.G00.50.001 receives each S21_G00_30 block, while CCH-13 and CCH-15 receive the
   * S21_G00_50 blocks. CCH-15 runs only under DSN_Mensuelle and executeAllRules; CCH-13 also runs
   * under DSN_SUBSTITUTION.
   */
  final RuleS21_G00_50_001_CCH_14 ruleS21_G00_50_001_CCH_14;
  final RuleS21_G00_50_001_CCH_15 ruleS21_G00_50_001_CCH_15;

  // S21.G00.51
  final RuleS21_G00_51_001_CCH_11 ruleS21_G00_51_001_CCH_11;
  final RuleS21_G00_51_002_CCH_13 ruleS21_G00_51_002_CCH_13;
  final RuleS21_G00_51_002_SIG_14 ruleS21_G00_51_002_SIG_14;
  final RuleS21_G00_51_010_CCH_11 ruleS21_G00_51_010_CCH_11;
  /**
   * CCH-12 of item 010 runs on the S21_G00_30 blocks only under DSN_SIGNAL_FIN_CONTRAT_UNIQUE and
   * executeAllRules. CCH-11 of the same item also runs under DSN_Mensuelle and DSN_SUBSTITUTION.
   */
  final RuleS21_G00_51_010_CCH_12 ruleS21_G00_51_010_CCH_12;
  /**
   * The S21.G00.51.011 rules are spread over three groups. CCH-11 receives the S20_G00_05 block,
   * CCH-12 and CCH-13 receive the S21_G00_30 blocks, and CCH-15 and CCH-16 receive the S21_G00_50
   * blocks. None of them receives an S21_G00_51 block.
   */
  final RuleS21_G00_51_011_CCH_11 ruleS21_G00_51_011_CCH_11;
  final RuleS21_G00_51_011_CCH_12 ruleS21_G00_51_011_CCH_12;
  final RuleS21_G00_51_011_CCH_13 ruleS21_G00_51_011_CCH_13;
  final RuleS21_G00_51_011_CCH_15 ruleS21_G00_51_011_CCH_15;
  final RuleS21_G00_51_011_CCH_16 ruleS21_G00_51_011_CCH_16;

  // S21.G00.52
  final RuleS21_G00_52_006_CCH_11 ruleS21_G00_52_006_CCH_11;
  /**
   * Both item-006 rules of S21.G00.52 receive the S21_G00_30 blocks. CCH-12 runs only under
   * DSN_SIGNAL_FIN_CONTRAT_UNIQUE and executeAllRules; CCH-11 also runs under DSN_Mensuelle.
   */
  final RuleS21_G00_52_006_CCH_12 ruleS21_G00_52_006_CCH_12;
  final RuleS21_G00_52_007_SIG_11 ruleS21_G00_52_007_SIG_11;
  /**
   * Two item-007 rules run on the S21_G00_52 blocks. SIG-11 runs under DSN_Mensuelle and SIG-12
   * under DSN_SIGNAL_FIN_CONTRAT_UNIQUE. executeAllRules runs both, SIG-11 first.
   */
  final RuleS21_G00_52_007_SIG_12 ruleS21_G00_52_007_SIG_12;

  // S21.G00.54
  final RuleS21_G00_54_004_SIG_12 ruleS21_G00_54_004_SIG_12;
  final RuleS21_G00_54_005_CCH_11 ruleS21_G00_54_005_CCH_11;
  /**
   * CCH-12 of S21.G00.54.005 runs under DSN_SIGNAL_FIN_CONTRAT_UNIQUE, DSN_NEANT and
   * executeAllRules. It does not run under DSN_Mensuelle, which runs only item 004 and CCH-11 of
   * item 005 on that group.
   */
  final RuleS21_G00_54_005_CCH_12 ruleS21_G00_54_005_CCH_12;

  // S21.G00.55
  final RuleS21_G00_55_004_CCH_11 ruleS21_G00_55_004_CCH_11;
  final RuleS21_G00_55_005_CCH_11 ruleS21_G00_55_005_CCH_11;

  // S21.G00.56
  final RuleS21_G00_56_001_CCH_11 ruleS21_G00_56_001_CCH_11;
  final RuleS21_G00_56_002_CCH_16 ruleS21_G00_56_002_CCH_16;
  /**
   * The two item-002 rules of S21.G00.56 run only under DSN_Mensuelle and executeAllRules.
   * DSN_NEANT runs item 001 alone on the S21_G00_56 blocks.
   */
  final RuleS21_G00_56_002_CCH_17 ruleS21_G00_56_002_CCH_17;

  // S21.G00.58
  final RuleS21_G00_58_002_CCH_12 ruleS21_G00_58_002_CCH_12;

  // S21.G00.59
  final RuleS21_G00_59_005_SIG_12 ruleS21_G00_59_005_SIG_12;
  final RuleS21_G00_59_006_CCH_11 ruleS21_G00_59_006_CCH_11;
  /**
   * CCH-12 of S21.G00.59.006 is selected like S21.G00.54.005 CCH-12:
   * DSN_SIGNAL_FIN_CONTRAT_UNIQUE, DSN_NEANT and executeAllRules run it, and DSN_Mensuelle does
   * not.
   */
  final RuleS21_G00_59_006_CCH_12 ruleS21_G00_59_006_CCH_12;

  // S21.G00.60
  final RuleS21_G00_60_001_CCH_12 ruleS21_G00_60_001_CCH_12;
  final RuleS21_G00_60_001_CCH_14 ruleS21_G00_60_001_CCH_14;
  final RuleS21_G00_60_002_CCH_13 ruleS21_G00_60_002_CCH_13;
  final RuleS21_G00_60_002_CCH_16 ruleS21_G00_60_002_CCH_16;
  final RuleS21_G00_60_002_CCH_18 ruleS21_G00_60_002_CCH_18;
  /**
   * SIG-14 of item 002 runs on the S21_G00_60 blocks under DSN_SIGNAL_REPRISE_TRAVAIL,
   * DSN_SIGNAL_ARRET_TRAVAIL, DSN_SIGNAL_FIN_CONTRAT_UNIQUE, DSN_NEANT and executeAllRules.
   * DSN_Mensuelle does not run it; that method runs CCH-13, CCH-16 and CCH-18 of item 002 instead.
   */
  final RuleS21_G00_60_002_SIG_14 ruleS21_G00_60_002_SIG_14;
  /**
   * Item 005 SIG-12 is the one rule that DSN_SIGNAL_ARRET_TRAVAIL runs and
   * DSN_SIGNAL_REPRISE_TRAVAIL does not. Apart from it, those two methods run the same rules on
   * the same groups in the same order. DSN_Mensuelle and executeAllRules also run it.
   */
  final RuleS21_G00_60_005_SIG_12 ruleS21_G00_60_005_SIG_12;
  final RuleS21_G00_60_010_SIG_12 ruleS21_G00_60_010_SIG_12;
  final RuleS21_G00_60_010_SIG_13 ruleS21_G00_60_010_SIG_13;
  final RuleS21_G00_60_011_CCH_12 ruleS21_G00_60_011_CCH_12;
  /**
   * Item 012 SIG-13 runs only under DSN_SIGNAL_REPRISE_TRAVAIL, DSN_SIGNAL_ARRET_TRAVAIL and
   * executeAllRules. In all three it is the last rule run on each S21_G00_60 block.
   */
  final RuleS21_G00_60_012_SIG_13 ruleS21_G00_60_012_SIG_13;

  // S21.G00.62
  final RuleS21_G00_62_001_SIG_13 ruleS21_G00_62_001_SIG_13;
  final RuleS21_G00_62_002_CCH_12 ruleS21_G00_62_002_CCH_12;
  final RuleS21_G00_62_002_CCH_13 ruleS21_G00_62_002_CCH_13;

  // S21.G00.65
  final RuleS21_G00_65_001_CCH_12 ruleS21_G00_65_001_CCH_12;
  /**
   * SIG-11 of S21.G00.65.001 receives each S21_G00_30 block. Its CCH-12 and the item-002 rule
   * receive the S21_G00_65 blocks, found through child indices 3, 1, 6, 2 and 4.
   */
  final RuleS21_G00_65_001_SIG_11 ruleS21_G00_65_001_SIG_11;
  final RuleS21_G00_65_002_SIG_12 ruleS21_G00_65_002_SIG_12;

  // S21.G00.70
  final RuleS21_G00_70_012_CCH_11 ruleS21_G00_70_012_CCH_11;
  /**
   * S21.G00.70.012 receives each S21_G00_30 block. The item-014 and item-015 rules receive the
   * S21_G00_70 blocks and run only under DSN_Mensuelle and executeAllRules.
   */
  final RuleS21_G00_70_014_SIG_11 ruleS21_G00_70_014_SIG_11;
  final RuleS21_G00_70_015_SIG_12 ruleS21_G00_70_015_SIG_12;

  // S21.G00.73
  final RuleS21_G00_73_004_SIG_11 ruleS21_G00_73_004_SIG_11;

  // S21.G00.75
  final RuleS21_G00_75_002_SIG_13 ruleS21_G00_75_002_SIG_13;

  // S21.G00.78
  final RuleS21_G00_78_001_CCH_13 ruleS21_G00_78_001_CCH_13;
  /**
   * The S21.G00.78.001 rules land on four groups: CCH-13 on S21_G00_40, CCH-14 on S21_G00_78,
   * CCH-25 on S21_G00_30 and SIG-19 on S21_G00_50. CCH-25 is the only one of them that
   * DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE runs.
   */
  final RuleS21_G00_78_001_CCH_14 ruleS21_G00_78_001_CCH_14;
  final RuleS21_G00_78_001_CCH_25 ruleS21_G00_78_001_CCH_25;
  final RuleS21_G00_78_001_SIG_19 ruleS21_G00_78_001_SIG_19;
  final RuleS21_G00_78_003_CCH_15 ruleS21_G00_78_003_CCH_15;
  /**
   * SIG-17 of item 003 runs only under DSN_Mensuelle and executeAllRules. CCH-15 of the same item
   * also runs under DSN_SUBSTITUTION.
   */
  final RuleS21_G00_78_003_SIG_17 ruleS21_G00_78_003_SIG_17;
  final RuleS21_G00_78_007_CCH_11 ruleS21_G00_78_007_CCH_11;

  // S21.G00.79
  final RuleS21_G00_79_005_CCH_11 ruleS21_G00_79_005_CCH_11;

  // S21.G00.81
  final RuleS21_G00_81_001_SIG_18 ruleS21_G00_81_001_SIG_18;
  /**
   * S21.G00.81.001 SIG-18 receives each S21_G00_78 block, not an S21_G00_81 block. Item 006 CCH-11
   * receives the S21_G00_81 blocks, reached six levels down through indices 3, 1, 6, 3, 6 and 1.
   */
  final RuleS21_G00_81_006_CCH_11 ruleS21_G00_81_006_CCH_11;

  // S21.G00.82
  final RuleS21_G00_82_003_CCH_11 ruleS21_G00_82_003_CCH_11;
  /**
   * The three S21.G00.82 rules run on the S21_G00_82 blocks under DSN_Mensuelle, DSN_NEANT and
   * executeAllRules. Each of those methods runs them in the same order: item 003 CCH-11, item 003
   * CCH-12, then item 006.
   */
  final RuleS21_G00_82_003_CCH_12 ruleS21_G00_82_003_CCH_12;
  final RuleS21_G00_82_006_CCH_11 ruleS21_G00_82_006_CCH_11;

  // S21.G00.83
  final RuleS21_G00_83_002_CCH_12 ruleS21_G00_83_002_CCH_12;

  // S21.G00.84
  final RuleS21_G00_84_003_CCH_12 ruleS21_G00_84_003_CCH_12;

  // S21.G00.86
  final RuleS21_G00_86_001_CCH_12 ruleS21_G00_86_001_CCH_12;
  /**
   * Both S21.G00.86.001 rules receive the S21_G00_30 blocks rather than a group of their own.
   * runRules gathers the S21_G00_86 group only for field erasure when unloading.
   */
  final RuleS21_G00_86_001_CCH_14 ruleS21_G00_86_001_CCH_14;

  // S21.G00.98
  final RuleS21_G00_98_004_CCH_11 ruleS21_G00_98_004_CCH_11;

  // S89.G00.32
  final RuleS89_G00_32_017_CCH_11 ruleS89_G00_32_017_CCH_11;

  // S89.G00.67
  final RuleS89_G00_67_001_CCH_11 ruleS89_G00_67_001_CCH_11;
  /**
   * The five S89.G00.67 rules run only under DSN_Mensuelle and executeAllRules. Their group is the
   * set of direct children at index 6 of the S20_G00_05 block.
   */
  final RuleS89_G00_67_001_CCH_13 ruleS89_G00_67_001_CCH_13;
  final RuleS89_G00_67_002_CCH_11 ruleS89_G00_67_002_CCH_11;
  final RuleS89_G00_67_002_CCH_12 ruleS89_G00_67_002_CCH_12;
  final RuleS89_G00_67_005_CCH_11 ruleS89_G00_67_005_CCH_11;

  // S89.G00.87
  final RuleS89_G00_87_005_SIG_12 ruleS89_G00_87_005_SIG_12;
  /**
   * The S89.G00.87, S89.G00.88 and S89.G00.89 rules also run only under DSN_Mensuelle and
   * executeAllRules. Each group is the set of direct children at index 7, 8 or 9 respectively.
   */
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
  /**
   * Item 001 CCH-13 and item 021 CCH-14 of S89.G00.91 receive the S20_G00_05 block. CCH-14 of item
   * 001 and CCH-13 and CCH-15 of item 021 receive the S89_G00_91 blocks at child index 10.
   */
  final RuleS89_G00_91_001_CCH_14 ruleS89_G00_91_001_CCH_14;
  final RuleS89_G00_91_021_CCH_13 ruleS89_G00_91_021_CCH_13;
  final RuleS89_G00_91_021_CCH_14 ruleS89_G00_91_021_CCH_14;
  final RuleS89_G00_91_021_CCH_15 ruleS89_G00_91_021_CCH_15;

  // S89.G00.92
  final RuleS89_G00_92_005_SIG_12 ruleS89_G00_92_005_SIG_12;
  /**
   * The S89.G00.92 rules run under DSN_Mensuelle, DSN_SUBSTITUTION and executeAllRules, on the
   * blocks reached through child indices 10 then 0.
   */
  final RuleS89_G00_92_011_CCH_12 ruleS89_G00_92_011_CCH_12;
  final RuleS89_G00_92_015_CCH_11 ruleS89_G00_92_015_CCH_11;

  // S89.G00.93
  final RuleS89_G00_93_001_CCH_12 ruleS89_G00_93_001_CCH_12;
  /**
   * DSN_NEANT runs item 001 alone on the S89_G00_93 blocks. The two item-002 rules run only under
   * DSN_Mensuelle and executeAllRules.
   */
  final RuleS89_G00_93_002_CCH_16 ruleS89_G00_93_002_CCH_16;
  final RuleS89_G00_93_002_CCH_17 ruleS89_G00_93_002_CCH_17;

    /**
     * Le constructeur de instanciera les règles pour lesquelles il y aura des vérifications à exécuter.
     *
     * @param modelAccessor Modèle de données de la DSN
     * @param syntacticRuleRegistry Référentiel des réforme DSN et données techniques
     * @param ruleInhibitionProperties Liste des propriétés et leurs valeurs
     */
    public ExecutorAndCleanerS20_G00_05(
            final StandardAccessor modelAccessor,
            final IRuleRegistry syntacticRuleRegistry,
            final Properties ruleInhibitionProperties) {
        // Arguments are stored as given. runRules reads the registry only when syntactic checks
        // are requested. When the inhibition properties are null, execRule treats every rule as
        // active.
        this.modelAccessor = modelAccessor;
        this.syntacticRuleRegistry = syntacticRuleRegistry;
        this.ruleInhibitionProperties = ruleInhibitionProperties;

        // Every rule is built here once, with the same model accessor, whichever declaration types
        // later use it, and is kept for the life of this executor. Each runRules call reuses these
        // instances for every block it checks. A rule only runs if some execute method passes it
        // to execRule; leaving out that call still compiles, and the rule then never runs.
        ruleS20_G00_05_001_CCH_11 = new RuleS20_G00_05_001_CCH_11(modelAccessor);
        ruleS20_G00_05_001_CCH_12 = new RuleS20_G00_05_001_CCH_12(modelAccessor);
        ruleS20_G00_05_001_CCH_13 = new RuleS20_G00_05_001_CCH_13(modelAccessor);
        ruleS20_G00_05_002_CCH_13 = new RuleS20_G00_05_002_CCH_13(modelAccessor);
        ruleS20_G00_05_002_CCH_14 = new RuleS20_G00_05_002_CCH_14(modelAccessor);
        ruleS20_G00_05_002_CCH_15 = new RuleS20_G00_05_002_CCH_15(modelAccessor);
        ruleS20_G00_05_002_CCH_16 = new RuleS20_G00_05_002_CCH_16(modelAccessor);
        ruleS20_G00_05_003_CCH_11 = new RuleS20_G00_05_003_CCH_11(modelAccessor);
        ruleS20_G00_05_006_CCH_12 = new RuleS20_G00_05_006_CCH_12(modelAccessor);
        ruleS20_G00_05_006_CID_11 = new RuleS20_G00_05_006_CID_11(modelAccessor);
        ruleS20_G00_05_009_CCH_11 = new RuleS20_G00_05_009_CCH_11(modelAccessor);
        ruleS20_G00_05_010_SIG_11 = new RuleS20_G00_05_010_SIG_11(modelAccessor);
        ruleS20_G00_05_011_CCH_11 = new RuleS20_G00_05_011_CCH_11(modelAccessor);
        ruleS20_G00_05_011_CCH_12 = new RuleS20_G00_05_011_CCH_12(modelAccessor);
        ruleS20_G00_05_011_CCH_13 = new RuleS20_G00_05_011_CCH_13(modelAccessor);
        ruleS20_G00_05_011_CCH_14 = new RuleS20_G00_05_011_CCH_14(modelAccessor);
        ruleS20_G00_05_012_CCH_11 = new RuleS20_G00_05_012_CCH_11(modelAccessor);
        ruleS20_G00_05_012_CSL_12 = new RuleS20_G00_05_012_CSL_12(modelAccessor);
        // The S20.G00.07 rule is built like the others, but the execute methods pass it the
        // S20_G00_05 block. It runs under DSN_Mensuelle, DSN_NEANT and executeAllRules.
        ruleS20_G00_07_004_CCH_11 = new RuleS20_G00_07_004_CCH_11(modelAccessor);
        ruleS21_G00_11_024_CCH_11 = new RuleS21_G00_11_024_CCH_11(modelAccessor);
        ruleS21_G00_12_001_CCH_11 = new RuleS21_G00_12_001_CCH_11(modelAccessor);
        ruleS21_G00_12_001_CCH_12 = new RuleS21_G00_12_001_CCH_12(modelAccessor);
        ruleS21_G00_13_004_CCH_11 = new RuleS21_G00_13_004_CCH_11(modelAccessor);
        ruleS21_G00_16_001_SIG_11 = new RuleS21_G00_16_001_SIG_11(modelAccessor);
        ruleS21_G00_20_007_CCH_13 = new RuleS21_G00_20_007_CCH_13(modelAccessor);
        ruleS21_G00_20_013_CCH_11 = new RuleS21_G00_20_013_CCH_11(modelAccessor);
        ruleS21_G00_22_004_CCH_12 = new RuleS21_G00_22_004_CCH_12(modelAccessor);
        ruleS21_G00_22_005_CCH_11 = new RuleS21_G00_22_005_CCH_11(modelAccessor);
        ruleS21_G00_22_006_CCH_11 = new RuleS21_G00_22_006_CCH_11(modelAccessor);
        ruleS21_G00_23_007_CCH_11 = new RuleS21_G00_23_007_CCH_11(modelAccessor);
        ruleS21_G00_30_001_CCH_15 = new RuleS21_G00_30_001_CCH_15(modelAccessor);
        ruleS21_G00_30_020_CCH_14 = new RuleS21_G00_30_020_CCH_14(modelAccessor);
        ruleS21_G00_30_020_CCH_15 = new RuleS21_G00_30_020_CCH_15(modelAccessor);
        ruleS21_G00_31_001_SIG_11 = new RuleS21_G00_31_001_SIG_11(modelAccessor);
        ruleS21_G00_40_001_SIG_14 = new RuleS21_G00_40_001_SIG_14(modelAccessor);
        ruleS21_G00_40_007_CCH_11 = new RuleS21_G00_40_007_CCH_11(modelAccessor);
        ruleS21_G00_40_008_CCH_17 = new RuleS21_G00_40_008_CCH_17(modelAccessor);
        ruleS21_G00_40_011_CCH_15 = new RuleS21_G00_40_011_CCH_15(modelAccessor);
        ruleS21_G00_40_019_CCH_11 = new RuleS21_G00_40_019_CCH_11(modelAccessor);
        ruleS21_G00_40_030_SIG_12 = new RuleS21_G00_40_030_SIG_12(modelAccessor);
        ruleS21_G00_40_031_SIG_13 = new RuleS21_G00_40_031_SIG_13(modelAccessor);
        ruleS21_G00_40_046_CCH_13 = new RuleS21_G00_40_046_CCH_13(modelAccessor);
        ruleS21_G00_41_001_CCH_15 = new RuleS21_G00_41_001_CCH_15(modelAccessor);
        ruleS21_G00_41_001_SIG_11 = new RuleS21_G00_41_001_SIG_11(modelAccessor);
        ruleS21_G00_41_021_SIG_11 = new RuleS21_G00_41_021_SIG_11(modelAccessor);
        ruleS21_G00_44_003_CCH_11 = new RuleS21_G00_44_003_CCH_11(modelAccessor);
        ruleS21_G00_50_001_CCH_13 = new RuleS21_G00_50_001_CCH_13(modelAccessor);
        ruleS21_G00_50_001_CCH_14 = new RuleS21_G00_50_001_CCH_14(modelAccessor);
        ruleS21_G00_50_001_CCH_15 = new RuleS21_G00_50_001_CCH_15(modelAccessor);
        ruleS21_G00_51_001_CCH_11 = new RuleS21_G00_51_001_CCH_11(modelAccessor);
        ruleS21_G00_51_002_CCH_13 = new RuleS21_G00_51_002_CCH_13(modelAccessor);
        ruleS21_G00_51_002_SIG_14 = new RuleS21_G00_51_002_SIG_14(modelAccessor);
        ruleS21_G00_51_010_CCH_11 = new RuleS21_G00_51_010_CCH_11(modelAccessor);
        ruleS21_G00_51_010_CCH_12 = new RuleS21_G00_51_010_CCH_12(modelAccessor);
        ruleS21_G00_51_011_CCH_11 = new RuleS21_G00_51_011_CCH_11(modelAccessor);
        ruleS21_G00_51_011_CCH_12 = new RuleS21_G00_51_011_CCH_12(modelAccessor);
        ruleS21_G00_51_011_CCH_13 = new RuleS21_G00_51_011_CCH_13(modelAccessor);
        ruleS21_G00_51_011_CCH_15 = new RuleS21_G00_51_011_CCH_15(modelAccessor);
        ruleS21_G00_51_011_CCH_16 = new RuleS21_G00_51_011_CCH_16(modelAccessor);
        ruleS21_G00_52_006_CCH_11 = new RuleS21_G00_52_006_CCH_11(modelAccessor);
        ruleS21_G00_52_006_CCH_12 = new RuleS21_G00_52_006_CCH_12(modelAccessor);
        ruleS21_G00_52_007_SIG_11 = new RuleS21_G00_52_007_SIG_11(modelAccessor);
        ruleS21_G00_52_007_SIG_12 = new RuleS21_G00_52_007_SIG_12(modelAccessor);
        ruleS21_G00_54_004_SIG_12 = new RuleS21_G00_54_004_SIG_12(modelAccessor);
        ruleS21_G00_54_005_CCH_11 = new RuleS21_G00_54_005_CCH_11(modelAccessor);
        ruleS21_G00_54_005_CCH_12 = new RuleS21_G00_54_005_CCH_12(modelAccessor);
        ruleS21_G00_55_004_CCH_11 = new RuleS21_G00_55_004_CCH_11(modelAccessor);
        ruleS21_G00_55_005_CCH_11 = new RuleS21_G00_55_005_CCH_11(modelAccessor);
        ruleS21_G00_56_001_CCH_11 = new RuleS21_G00_56_001_CCH_11(modelAccessor);
        ruleS21_G00_56_002_CCH_16 = new RuleS21_G00_56_002_CCH_16(modelAccessor);
        ruleS21_G00_56_002_CCH_17 = new RuleS21_G00_56_002_CCH_17(modelAccessor);
        ruleS21_G00_58_002_CCH_12 = new RuleS21_G00_58_002_CCH_12(modelAccessor);
        ruleS21_G00_59_005_SIG_12 = new RuleS21_G00_59_005_SIG_12(modelAccessor);
        ruleS21_G00_59_006_CCH_11 = new RuleS21_G00_59_006_CCH_11(modelAccessor);
        ruleS21_G00_59_006_CCH_12 = new RuleS21_G00_59_006_CCH_12(modelAccessor);
        ruleS21_G00_60_001_CCH_12 = new RuleS21_G00_60_001_CCH_12(modelAccessor);
        ruleS21_G00_60_001_CCH_14 = new RuleS21_G00_60_001_CCH_14(modelAccessor);
        ruleS21_G00_60_002_CCH_13 = new RuleS21_G00_60_002_CCH_13(modelAccessor);
        ruleS21_G00_60_002_CCH_16 = new RuleS21_G00_60_002_CCH_16(modelAccessor);
        ruleS21_G00_60_002_CCH_18 = new RuleS21_G00_60_002_CCH_18(modelAccessor);
        ruleS21_G00_60_002_SIG_14 = new RuleS21_G00_60_002_SIG_14(modelAccessor);
        ruleS21_G00_60_005_SIG_12 = new RuleS21_G00_60_005_SIG_12(modelAccessor);
        ruleS21_G00_60_010_SIG_12 = new RuleS21_G00_60_010_SIG_12(modelAccessor);
        ruleS21_G00_60_010_SIG_13 = new RuleS21_G00_60_010_SIG_13(modelAccessor);
        ruleS21_G00_60_011_CCH_12 = new RuleS21_G00_60_011_CCH_12(modelAccessor);
        ruleS21_G00_60_012_SIG_13 = new RuleS21_G00_60_012_SIG_13(modelAccessor);
        ruleS21_G00_62_001_SIG_13 = new RuleS21_G00_62_001_SIG_13(modelAccessor);
        ruleS21_G00_62_002_CCH_12 = new RuleS21_G00_62_002_CCH_12(modelAccessor);
        ruleS21_G00_62_002_CCH_13 = new RuleS21_G00_62_002_CCH_13(modelAccessor);
        ruleS21_G00_65_001_CCH_12 = new RuleS21_G00_65_001_CCH_12(modelAccessor);
        ruleS21_G00_65_001_SIG_11 = new RuleS21_G00_65_001_SIG_11(modelAccessor);
        ruleS21_G00_65_002_SIG_12 = new RuleS21_G00_65_002_SIG_12(modelAccessor);
        ruleS21_G00_70_012_CCH_11 = new RuleS21_G00_70_012_CCH_11(modelAccessor);
        ruleS21_G00_70_014_SIG_11 = new RuleS21_G00_70_014_SIG_11(modelAccessor);
        ruleS21_G00_70_015_SIG_12 = new RuleS21_G00_70_015_SIG_12(modelAccessor);
        ruleS21_G00_73_004_SIG_11 = new RuleS21_G00_73_004_SIG_11(modelAccessor);
        ruleS21_G00_75_002_SIG_13 = new RuleS21_G00_75_002_SIG_13(modelAccessor);
        ruleS21_G00_78_001_CCH_13 = new RuleS21_G00_78_001_CCH_13(modelAccessor);
        ruleS21_G00_78_001_CCH_14 = new RuleS21_G00_78_001_CCH_14(modelAccessor);
        ruleS21_G00_78_001_CCH_25 = new RuleS21_G00_78_001_CCH_25(modelAccessor);
        ruleS21_G00_78_001_SIG_19 = new RuleS21_G00_78_001_SIG_19(modelAccessor);
        ruleS21_G00_78_003_CCH_15 = new RuleS21_G00_78_003_CCH_15(modelAccessor);
        ruleS21_G00_78_003_SIG_17 = new RuleS21_G00_78_003_SIG_17(modelAccessor);
        ruleS21_G00_78_007_CCH_11 = new RuleS21_G00_78_007_CCH_11(modelAccessor);
        ruleS21_G00_79_005_CCH_11 = new RuleS21_G00_79_005_CCH_11(modelAccessor);
        ruleS21_G00_81_001_SIG_18 = new RuleS21_G00_81_001_SIG_18(modelAccessor);
        ruleS21_G00_81_006_CCH_11 = new RuleS21_G00_81_006_CCH_11(modelAccessor);
        ruleS21_G00_82_003_CCH_11 = new RuleS21_G00_82_003_CCH_11(modelAccessor);
        ruleS21_G00_82_003_CCH_12 = new RuleS21_G00_82_003_CCH_12(modelAccessor);
        ruleS21_G00_82_006_CCH_11 = new RuleS21_G00_82_006_CCH_11(modelAccessor);
        ruleS21_G00_83_002_CCH_12 = new RuleS21_G00_83_002_CCH_12(modelAccessor);
        ruleS21_G00_84_003_CCH_12 = new RuleS21_G00_84_003_CCH_12(modelAccessor);
        ruleS21_G00_86_001_CCH_12 = new RuleS21_G00_86_001_CCH_12(modelAccessor);
        ruleS21_G00_86_001_CCH_14 = new RuleS21_G00_86_001_CCH_14(modelAccessor);
        ruleS21_G00_98_004_CCH_11 = new RuleS21_G00_98_004_CCH_11(modelAccessor);
        ruleS89_G00_32_017_CCH_11 = new RuleS89_G00_32_017_CCH_11(modelAccessor);
        ruleS89_G00_67_001_CCH_11 = new RuleS89_G00_67_001_CCH_11(modelAccessor);
        ruleS89_G00_67_001_CCH_13 = new RuleS89_G00_67_001_CCH_13(modelAccessor);
        ruleS89_G00_67_002_CCH_11 = new RuleS89_G00_67_002_CCH_11(modelAccessor);
        ruleS89_G00_67_002_CCH_12 = new RuleS89_G00_67_002_CCH_12(modelAccessor);
        ruleS89_G00_67_005_CCH_11 = new RuleS89_G00_67_005_CCH_11(modelAccessor);
        ruleS89_G00_87_005_SIG_12 = new RuleS89_G00_87_005_SIG_12(modelAccessor);
        ruleS89_G00_87_006_SIG_12 = new RuleS89_G00_87_006_SIG_12(modelAccessor);
        ruleS89_G00_87_007_CCH_11 = new RuleS89_G00_87_007_CCH_11(modelAccessor);
        ruleS89_G00_87_007_CCH_13 = new RuleS89_G00_87_007_CCH_13(modelAccessor);
        ruleS89_G00_87_008_CCH_12 = new RuleS89_G00_87_008_CCH_12(modelAccessor);
        ruleS89_G00_87_008_CCH_13 = new RuleS89_G00_87_008_CCH_13(modelAccessor);
        ruleS89_G00_88_006_SIG_12 = new RuleS89_G00_88_006_SIG_12(modelAccessor);
        ruleS89_G00_88_007_SIG_12 = new RuleS89_G00_88_007_SIG_12(modelAccessor);
        ruleS89_G00_88_008_CCH_11 = new RuleS89_G00_88_008_CCH_11(modelAccessor);
        ruleS89_G00_88_008_CCH_13 = new RuleS89_G00_88_008_CCH_13(modelAccessor);
        ruleS89_G00_88_009_CCH_12 = new RuleS89_G00_88_009_CCH_12(modelAccessor);
        ruleS89_G00_88_009_CCH_13 = new RuleS89_G00_88_009_CCH_13(modelAccessor);
        ruleS89_G00_89_005_SIG_11 = new RuleS89_G00_89_005_SIG_11(modelAccessor);
        ruleS89_G00_89_007_CCH_11 = new RuleS89_G00_89_007_CCH_11(modelAccessor);
        ruleS89_G00_89_007_CCH_13 = new RuleS89_G00_89_007_CCH_13(modelAccessor);
        ruleS89_G00_89_008_CCH_12 = new RuleS89_G00_89_008_CCH_12(modelAccessor);
        ruleS89_G00_89_008_CCH_13 = new RuleS89_G00_89_008_CCH_13(modelAccessor);
        ruleS89_G00_91_001_CCH_13 = new RuleS89_G00_91_001_CCH_13(modelAccessor);
        ruleS89_G00_91_001_CCH_14 = new RuleS89_G00_91_001_CCH_14(modelAccessor);
        ruleS89_G00_91_021_CCH_13 = new RuleS89_G00_91_021_CCH_13(modelAccessor);
        ruleS89_G00_91_021_CCH_14 = new RuleS89_G00_91_021_CCH_14(modelAccessor);
        ruleS89_G00_91_021_CCH_15 = new RuleS89_G00_91_021_CCH_15(modelAccessor);
        ruleS89_G00_92_005_SIG_12 = new RuleS89_G00_92_005_SIG_12(modelAccessor);
        ruleS89_G00_92_011_CCH_12 = new RuleS89_G00_92_011_CCH_12(modelAccessor);
        ruleS89_G00_92_015_CCH_11 = new RuleS89_G00_92_015_CCH_11(modelAccessor);
        ruleS89_G00_93_001_CCH_12 = new RuleS89_G00_93_001_CCH_12(modelAccessor);
        ruleS89_G00_93_002_CCH_16 = new RuleS89_G00_93_002_CCH_16(modelAccessor);
        ruleS89_G00_93_002_CCH_17 = new RuleS89_G00_93_002_CCH_17(modelAccessor);
    }

    /**
     * Takes one S20_G00_05 block through up to three stages, in this order: syntactic rules on the
     * block itself, then semantic rules on groups of its descendants chosen by declaration type,
     * then erasure of listed fields when unloading is on. The flags are independent. For example,
     * with validateSyntactic false and the other two true, fields 12 and 13 are erased first, the
     * semantic rules then run on the erased block, and the remaining fields are erased after every
     * semantic rule has run.
     */
    @Override
    public void runRules(IMessageBlock block, DeclarationDescription declaration,
            RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic,
            boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {
        // Keys are structure codes written with underscores, and every execute method reads groups
        // by these exact strings. HashMap.get returns null for a missing key, and calling iterator
        // on null throws NullPointerException, so any group an execute method reads must be put
        // here before dispatch. In the semantic branch every key those methods read is present:
        // the 41 groups put below plus S20_G00_05.
        Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();

        // A one-element list rather than a stream, so the same Iterable can be walked again by
        // each getter and by the loops and removeField calls that read the S20_G00_05 entry. Every
        // path the getters follow starts from this block, so all their child indices are relative
        // to it.
        Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());

        // The S20_G00_05 entry is this one-element list. An execute-method loop over it therefore
        // runs its rules exactly once, and a removeField call on it erases the field in the block
        // passed in.
        msgBlockList.put("S20_G00_05", ctxt);

        // The registry picks the syntactic rules from the block's standard description together
        // with the declaration. They go to checkRule directly rather than through execRule, so the
        // inhibition properties never skip them, and they see the block before any field is
        // erased.
        if (validateSyntactic) {
            /****** Syntactic rules ******/
            final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
            // Rules run in the set's iteration order, each on the block itself only. A failed
            // result is logged at once. A TooManyAnomaliesException from the logger ends this loop
            // and the whole call through TreeProcessingException, so fields 12 and 13 are then not
            // erased.
            for (final Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
                final IRule rule = iterator.next();
                checkRule(rule, block, theReportLogger);
            }
        }

        // Fields 12 and 13 of the block are erased after the syntactic rules and before any group
        // is gathered or any semantic rule runs. Semantic rules therefore never see those two
        // values when unloading is on. This step does not depend on validateSemantic.
        if (unloadingActivated) {
            block.eraseField(12);
            block.eraseField(13);
        }

        // This branch gathers the groups, dispatches to one execute method, then erases fields if
        // unloading is on. When validateSemantic is false, the else-if at the end takes over and
        // only erases fields.
        if (validateSemantic) {
        // Each getter walks the tree again from the block, and all 41 groups are built whatever
        // the declaration type. DSN_SIGNAL_REPRISE_TRAVAIL, for example, then reads only
        // S20_G00_05 and S21_G00_60. The lists are filled before any rule runs, so they hold the
        // blocks present at this point.
        msgBlockList.put("S21_G00_11", getMessageBlockS21_G00_11(ctxt));
        msgBlockList.put("S21_G00_12", getMessageBlockS21_G00_12(ctxt));
        msgBlockList.put("S21_G00_13", getMessageBlockS21_G00_13(ctxt));
        msgBlockList.put("S21_G00_16", getMessageBlockS21_G00_16(ctxt));
        msgBlockList.put("S21_G00_20", getMessageBlockS21_G00_20(ctxt));
        msgBlockList.put("S21_G00_22", getMessageBlockS21_G00_22(ctxt));
        msgBlockList.put("S21_G00_23", getMessageBlockS21_G00_23(ctxt));
        msgBlockList.put("S21_G00_30", getMessageBlockS21_G00_30(ctxt));
        msgBlockList.put("S21_G00_31", getMessageBlockS21_G00_31(ctxt));
        msgBlockList.put("S21_G00_40", getMessageBlockS21_G00_40(ctxt));
        msgBlockList.put("S21_G00_41", getMessageBlockS21_G00_41(ctxt));
        msgBlockList.put("S21_G00_44", getMessageBlockS21_G00_44(ctxt));
        msgBlockList.put("S21_G00_50", getMessageBlockS21_G00_50(ctxt));
        msgBlockList.put("S21_G00_51", getMessageBlockS21_G00_51(ctxt));
        msgBlockList.put("S21_G00_52", getMessageBlockS21_G00_52(ctxt));
        msgBlockList.put("S21_G00_54", getMessageBlockS21_G00_54(ctxt));
        msgBlockList.put("S21_G00_55", getMessageBlockS21_G00_55(ctxt));
        msgBlockList.put("S21_G00_56", getMessageBlockS21_G00_56(ctxt));
        msgBlockList.put("S21_G00_58", getMessageBlockS21_G00_58(ctxt));
        msgBlockList.put("S21_G00_59", getMessageBlockS21_G00_59(ctxt));
        msgBlockList.put("S21_G00_60", getMessageBlockS21_G00_60(ctxt));
        msgBlockList.put("S21_G00_62", getMessageBlockS21_G00_62(ctxt));
        msgBlockList.put("S21_G00_65", getMessageBlockS21_G00_65(ctxt));
        msgBlockList.put("S21_G00_70", getMessageBlockS21_G00_70(ctxt));
        msgBlockList.put("S21_G00_73", getMessageBlockS21_G00_73(ctxt));
        msgBlockList.put("S21_G00_75", getMessageBlockS21_G00_75(ctxt));
        msgBlockList.put("S21_G00_78", getMessageBlockS21_G00_78(ctxt));
        msgBlockList.put("S21_G00_79", getMessageBlockS21_G00_79(ctxt));
        msgBlockList.put("S21_G00_81", getMessageBlockS21_G00_81(ctxt));
        msgBlockList.put("S21_G00_82", getMessageBlockS21_G00_82(ctxt));
        msgBlockList.put("S21_G00_83", getMessageBlockS21_G00_83(ctxt));
        msgBlockList.put("S21_G00_84", getMessageBlockS21_G00_84(ctxt));
        msgBlockList.put("S21_G00_98", getMessageBlockS21_G00_98(ctxt));
        msgBlockList.put("S89_G00_32", getMessageBlockS89_G00_32(ctxt));
        msgBlockList.put("S89_G00_67", getMessageBlockS89_G00_67(ctxt));
        msgBlockList.put("S89_G00_87", getMessageBlockS89_G00_87(ctxt));
        msgBlockList.put("S89_G00_88", getMessageBlockS89_G00_88(ctxt));
        msgBlockList.put("S89_G00_89", getMessageBlockS89_G00_89(ctxt));
        msgBlockList.put("S89_G00_91", getMessageBlockS89_G00_91(ctxt));
        msgBlockList.put("S89_G00_92", getMessageBlockS89_G00_92(ctxt));
        msgBlockList.put("S89_G00_93", getMessageBlockS89_G00_93(ctxt));
        // A switch on a null enum reference throws NullPointerException. This test sends a null
        // declaration type to executeAllRules in the else branch instead.
        if (declType != null) {
            // Each of eight constants maps to one execute method. Any other constant reaches the
            // default and throws IllegalArgumentException with no message. That exception leaves
            // runRules before any semantic rule runs and before any field below is erased, so a
            // constant added to NormDeclarationType needs its own case here.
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
                default:
                    throw new IllegalArgumentException();
            }

        }else {
            // Runs, on each group, every rule that any of the eight declaration-type methods runs
            // on that group, in the same group order as DSN_Mensuelle. For example, it runs both
            // S21.G00.52.007 rules, where DSN_Mensuelle runs only SIG-11 and
            // DSN_SIGNAL_FIN_CONTRAT_UNIQUE only SIG-12.
            this.executeAllRules(theReportLogger, msgBlockList);
        }

            // This erasure starts only after the dispatched rules have finished, so every semantic
            // rule saw the values as they were before this step. Nine more groups are gathered
            // first. No rule runs on them; they exist here only so their fields can be erased.
            if (unloadingActivated) {
            msgBlockList.put("S20_G00_07", getMessageBlockS20_G00_07(ctxt));
            msgBlockList.put("S20_G00_08", getMessageBlockS20_G00_08(ctxt));
            msgBlockList.put("S20_G00_96", getMessageBlockS20_G00_96(ctxt));
            msgBlockList.put("S21_G00_06", getMessageBlockS21_G00_06(ctxt));
            msgBlockList.put("S21_G00_15", getMessageBlockS21_G00_15(ctxt));
            msgBlockList.put("S21_G00_45", getMessageBlockS21_G00_45(ctxt));
            msgBlockList.put("S21_G00_53", getMessageBlockS21_G00_53(ctxt));
            msgBlockList.put("S21_G00_85", getMessageBlockS21_G00_85(ctxt));
            // S21_G00_86 gets its own key only here, at child indices 3, 1, 6 and 4. The
            // S21.G00.86 rules above ran on the S21_G00_30 blocks instead.
            msgBlockList.put("S21_G00_86", getMessageBlockS21_G00_86(ctxt));
            // Each call erases one field index in every block of the named group; an empty group
            // is left unchanged. Together with the earlier erasure of 12 and 13, the S20_G00_05
            // block ends without fields 6, 8, 9, 10, 11, 12 and 13 when both validateSemantic and
            // unloadingActivated are true.
            removeField(msgBlockList.get("S20_G00_05"), 6);
            removeField(msgBlockList.get("S20_G00_05"), 8);
            removeField(msgBlockList.get("S20_G00_05"), 9);
            removeField(msgBlockList.get("S20_G00_05"), 10);
            removeField(msgBlockList.get("S20_G00_05"), 11);
            removeField(msgBlockList.get("S20_G00_07"), 3);
            removeField(msgBlockList.get("S21_G00_06"), 3);
            // S21_G00_11 loses fields 2, 14 and 15 in each of its blocks. With three such blocks,
            // that is nine eraseField calls over three passes through the same list.
            removeField(msgBlockList.get("S21_G00_11"), 2);
            removeField(msgBlockList.get("S21_G00_11"), 14);
            removeField(msgBlockList.get("S21_G00_11"), 15);
            // S21_G00_12 loses field 0 of each block. removeField is called once per field index,
            // so a group with several indices is walked once per index.
            removeField(msgBlockList.get("S21_G00_12"), 0);
            removeField(msgBlockList.get("S21_G00_13"), 3);
            removeField(msgBlockList.get("S21_G00_15"), 0);
            removeField(msgBlockList.get("S21_G00_15"), 4);
            removeField(msgBlockList.get("S21_G00_16"), 0);
            removeField(msgBlockList.get("S21_G00_20"), 5);
            removeField(msgBlockList.get("S21_G00_20"), 6);
            removeField(msgBlockList.get("S21_G00_20"), 11);
            removeField(msgBlockList.get("S21_G00_22"), 0);
            removeField(msgBlockList.get("S21_G00_22"), 2);
            removeField(msgBlockList.get("S21_G00_22"), 3);
            removeField(msgBlockList.get("S21_G00_22"), 4);
            removeField(msgBlockList.get("S21_G00_22"), 5);
            removeField(msgBlockList.get("S21_G00_23"), 6);
            // S21_G00_30 loses fields 0, 5, 19 and 25 of each block, after all the rules that run
            // on those blocks have finished.
            removeField(msgBlockList.get("S21_G00_30"), 0);
            removeField(msgBlockList.get("S21_G00_30"), 5);
            removeField(msgBlockList.get("S21_G00_30"), 19);
            removeField(msgBlockList.get("S21_G00_30"), 25);
            removeField(msgBlockList.get("S21_G00_31"), 0);
            // S21_G00_40 has the longest list: fifteen field indices, from 0 up to 71, each erased
            // in every block of the group.
            removeField(msgBlockList.get("S21_G00_40"), 0);
            removeField(msgBlockList.get("S21_G00_40"), 1);
            removeField(msgBlockList.get("S21_G00_40"), 2);
            removeField(msgBlockList.get("S21_G00_40"), 3);
            removeField(msgBlockList.get("S21_G00_40"), 6);
            removeField(msgBlockList.get("S21_G00_40"), 7);
            removeField(msgBlockList.get("S21_G00_40"), 8);
            removeField(msgBlockList.get("S21_G00_40"), 10);
            removeField(msgBlockList.get("S21_G00_40"), 15);
            removeField(msgBlockList.get("S21_G00_40"), 17);
            removeField(msgBlockList.get("S21_G00_40"), 20);
            removeField(msgBlockList.get("S21_G00_40"), 28);
            removeField(msgBlockList.get("S21_G00_40"), 29);
            removeField(msgBlockList.get("S21_G00_40"), 42);
            removeField(msgBlockList.get("S21_G00_40"), 71);
            removeField(msgBlockList.get("S21_G00_41"), 0);
            removeField(msgBlockList.get("S21_G00_41"), 18);
            removeField(msgBlockList.get("S21_G00_44"), 2);
            removeField(msgBlockList.get("S21_G00_45"), 1);
            removeField(msgBlockList.get("S21_G00_50"), 0);
            // S21_G00_51 loses fields 0, 1, 2, 3 and 5; field 4 is not in the list and keeps its
            // value.
            removeField(msgBlockList.get("S21_G00_51"), 0);
            removeField(msgBlockList.get("S21_G00_51"), 1);
            removeField(msgBlockList.get("S21_G00_51"), 2);
            removeField(msgBlockList.get("S21_G00_51"), 3);
            removeField(msgBlockList.get("S21_G00_51"), 5);
            removeField(msgBlockList.get("S21_G00_52"), 4);
            removeField(msgBlockList.get("S21_G00_52"), 5);
            removeField(msgBlockList.get("S21_G00_53"), 0);
            removeField(msgBlockList.get("S21_G00_54"), 0);
            removeField(msgBlockList.get("S21_G00_54"), 3);
            removeField(msgBlockList.get("S21_G00_54"), 4);
            removeField(msgBlockList.get("S21_G00_55"), 3);
            removeField(msgBlockList.get("S21_G00_55"), 4);
            removeField(msgBlockList.get("S21_G00_56"), 0);
            removeField(msgBlockList.get("S21_G00_56"), 1);
            removeField(msgBlockList.get("S21_G00_58"), 1);
            removeField(msgBlockList.get("S21_G00_58"), 2);
            removeField(msgBlockList.get("S21_G00_59"), 4);
            removeField(msgBlockList.get("S21_G00_59"), 5);
            // Fields 0, 1, 4, 8, 9 and 10 of each S21_G00_60 block are erased here, after every
            // rule on that group has run.
            removeField(msgBlockList.get("S21_G00_60"), 0);
            removeField(msgBlockList.get("S21_G00_60"), 1);
            removeField(msgBlockList.get("S21_G00_60"), 4);
            removeField(msgBlockList.get("S21_G00_60"), 8);
            removeField(msgBlockList.get("S21_G00_60"), 9);
            removeField(msgBlockList.get("S21_G00_60"), 10);
            removeField(msgBlockList.get("S21_G00_62"), 0);
            removeField(msgBlockList.get("S21_G00_62"), 1);
            removeField(msgBlockList.get("S21_G00_65"), 0);
            removeField(msgBlockList.get("S21_G00_65"), 1);
            removeField(msgBlockList.get("S21_G00_70"), 0);
            removeField(msgBlockList.get("S21_G00_70"), 1);
            removeField(msgBlockList.get("S21_G00_70"), 7);
            removeField(msgBlockList.get("S21_G00_70"), 8);
            removeField(msgBlockList.get("S21_G00_70"), 9);
            removeField(msgBlockList.get("S21_G00_70"), 10);
            removeField(msgBlockList.get("S21_G00_70"), 11);
            removeField(msgBlockList.get("S21_G00_73"), 3);
            removeField(msgBlockList.get("S21_G00_75"), 1);
            // S21_G00_78 loses fields 0, 1, 2, 4 and 6 in each block.
            removeField(msgBlockList.get("S21_G00_78"), 0);
            removeField(msgBlockList.get("S21_G00_78"), 1);
            removeField(msgBlockList.get("S21_G00_78"), 2);
            removeField(msgBlockList.get("S21_G00_78"), 4);
            removeField(msgBlockList.get("S21_G00_78"), 6);
            removeField(msgBlockList.get("S21_G00_79"), 2);
            removeField(msgBlockList.get("S21_G00_81"), 0);
            removeField(msgBlockList.get("S21_G00_81"), 5);
            removeField(msgBlockList.get("S21_G00_82"), 1);
            removeField(msgBlockList.get("S21_G00_82"), 2);
            removeField(msgBlockList.get("S21_G00_82"), 3);
            removeField(msgBlockList.get("S21_G00_82"), 5);
            removeField(msgBlockList.get("S21_G00_83"), 1);
            removeField(msgBlockList.get("S21_G00_84"), 2);
            removeField(msgBlockList.get("S21_G00_85"), 0);
            removeField(msgBlockList.get("S21_G00_86"), 0);
            removeField(msgBlockList.get("S21_G00_86"), 3);
            removeField(msgBlockList.get("S21_G00_98"), 3);
            // S89_G00_32 loses field 16 here and field 0 at the end of the list.
            removeField(msgBlockList.get("S89_G00_32"), 16);
            removeField(msgBlockList.get("S89_G00_67"), 0);
            removeField(msgBlockList.get("S89_G00_67"), 1);
            removeField(msgBlockList.get("S89_G00_67"), 4);
            removeField(msgBlockList.get("S89_G00_87"), 4);
            removeField(msgBlockList.get("S89_G00_87"), 5);
            removeField(msgBlockList.get("S89_G00_87"), 6);
            removeField(msgBlockList.get("S89_G00_87"), 7);
            removeField(msgBlockList.get("S89_G00_88"), 5);
            removeField(msgBlockList.get("S89_G00_88"), 6);
            removeField(msgBlockList.get("S89_G00_88"), 7);
            removeField(msgBlockList.get("S89_G00_88"), 8);
            removeField(msgBlockList.get("S89_G00_89"), 4);
            removeField(msgBlockList.get("S89_G00_89"), 6);
            removeField(msgBlockList.get("S89_G00_89"), 7);
            // S89_G00_91 loses fields 0 and 20. S89_G00_92 and S89_G00_93, both reached below
            // index 10, come next.
            removeField(msgBlockList.get("S89_G00_91"), 0);
            removeField(msgBlockList.get("S89_G00_91"), 20);
            removeField(msgBlockList.get("S89_G00_92"), 3);
            removeField(msgBlockList.get("S89_G00_92"), 4);
            removeField(msgBlockList.get("S89_G00_92"), 10);
            removeField(msgBlockList.get("S89_G00_92"), 14);
            removeField(msgBlockList.get("S89_G00_93"), 0);
            removeField(msgBlockList.get("S89_G00_93"), 1);
            // These seven calls erase field 0 in S20_G00_07, S20_G00_08, S20_G00_96, S89_G00_32,
            // S89_G00_87, S89_G00_88 and S89_G00_89. S20_G00_07, S89_G00_32, S89_G00_87,
            // S89_G00_88 and S89_G00_89 also lost other fields above.
            removeField(msgBlockList.get("S20_G00_07"), 0);
            removeField(msgBlockList.get("S20_G00_08"), 0);
            removeField(msgBlockList.get("S20_G00_96"), 0);
            removeField(msgBlockList.get("S89_G00_32"), 0);
            removeField(msgBlockList.get("S89_G00_87"), 0);
            removeField(msgBlockList.get("S89_G00_88"), 0);
            removeField(msgBlockList.get("S89_G00_89"), 0);
        }}


        else if (unloadingActivated) {
            msgBlockList.put("S20_G00_07", getMessageBlockS20_G00_07(ctxt));
            msgBlockList.put("S20_G00_08", getMessageBlockS20_G00_08(ctxt));
            msgBlockList.put("S20_G00_96", getMessageBlockS20_G00_96(ctxt));
            msgBlockList.put("S21_G00_06", getMessageBlockS21_G00_06(ctxt));
            msgBlockList.put("S21_G00_85", getMessageBlockS21_G00_85(ctxt));
            msgBlockList.put("S89_G00_32", getMessageBlockS89_G00_32(ctxt));
            msgBlockList.put("S89_G00_67", getMessageBlockS89_G00_67(ctxt));
            msgBlockList.put("S89_G00_87", getMessageBlockS89_G00_87(ctxt));
            msgBlockList.put("S89_G00_88", getMessageBlockS89_G00_88(ctxt));
            msgBlockList.put("S89_G00_89", getMessageBlockS89_G00_89(ctxt));
            msgBlockList.put("S89_G00_91", getMessageBlockS89_G00_91(ctxt));
            removeField(msgBlockList.get("S20_G00_07"), 0);
            removeField(msgBlockList.get("S20_G00_08"), 0);
            removeField(msgBlockList.get("S20_G00_96"), 0);
            // S21_G00_06 is the set of children at index 3 of the block; in this branch field 0 of
            // each one is erased.
            removeField(msgBlockList.get("S21_G00_06"), 0);
            removeField(msgBlockList.get("S21_G00_85"), 0);
            removeField(msgBlockList.get("S89_G00_32"), 0);
            removeField(msgBlockList.get("S89_G00_67"), 0);
            removeField(msgBlockList.get("S89_G00_87"), 0);
            removeField(msgBlockList.get("S89_G00_88"), 0);
            removeField(msgBlockList.get("S89_G00_89"), 0);
            removeField(msgBlockList.get("S89_G00_91"), 0);
        }
    }

    /**
     * Walks child index 3 of the block, then index 1 of each block found there. For example, a
     * block with two children at index 3, each holding three children at index 1, yields a list of
     * six blocks in tree order.
     */
    private Iterable<IMessageBlock> getMessageBlockS21_G00_11(final Iterable<IMessageBlock> ctxt) {
        // A null ctxt gives an empty list rather than an exception; runRules always passes its
        // one-element list.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        // getBlock returns a collection of children that may hold null entries. flatMap joins the
        // collections into one stream and the filter drops the nulls, so later steps and the rules
        // never receive a null block.
        Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
        // Collecting into a list fixes the result once. A Stream can be consumed only once, while
        // the rule loops in the execute methods and the removeField calls may both iterate this
        // list.
        Iterable<IMessageBlock> s21_G00_11 = s21_G00_11Stream.collect(Collectors.toList());
        return s21_G00_11;
    }

    /**
     * Follows indices 3, 1 and 0, which is the S21_G00_11 path plus one more step. The path is
     * walked again from the block rather than reusing the S21_G00_11 list.
     */
    private Iterable<IMessageBlock> getMessageBlockS21_G00_12(final Iterable<IMessageBlock> ctxt) {
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_12Stream = _s21_G00_11Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_12 = s21_G00_12Stream.collect(Collectors.toList());
        return s21_G00_12;
    }

    /**
     * Follows indices 3 then 0, so these blocks sit beside the S21_G00_11 blocks, under index 0
     * instead of index 1 of each index-3 child.
     */
    private Iterable<IMessageBlock> getMessageBlockS21_G00_13(final Iterable<IMessageBlock> ctxt) {
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_13Stream = _s21_G00_06Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_13 = s21_G00_13Stream.collect(Collectors.toList());
        return s21_G00_13;
    }

    /**
     * Follows indices 3, 1, 1 and 0. The first three steps are the S21_G00_15 path, which runRules
     * gathers separately when unloading.
     */
    private Iterable<IMessageBlock> getMessageBlockS21_G00_16(final Iterable<IMessageBlock> ctxt) {
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_15Stream = _s21_G00_11Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_16Stream = _s21_G00_15Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_16 = s21_G00_16Stream.collect(Collectors.toList());
        return s21_G00_16;
    }

	/**
	 * Follows indices 3, 1 and 3. The local names spell the path digits: stream313 holds the
	 * blocks reached by 3, then 1, then 3.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_20(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream313 = stream31.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream313.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1 and 4; the S21_G00_23 getter adds a final index 0.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_22(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream314 = stream31.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream314.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1, 4 and 0. If the only S21_G00_22 block has no children at index 0, the
	 * list is empty and the S21_G00_23 loops run no rules.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_23(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream314 = stream31.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3140 = stream314.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream3140.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1 and 6. This group carries the most rules per block: thirteen under
	 * DSN_Mensuelle and fifteen under executeAllRules.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_30(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream316.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1, 6 and 0: the children at index 0 of each S21_G00_30 block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_31(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3160 = stream316.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream3160.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1, 6 and 2. This path is the start of the S21_G00_41, S21_G00_45,
	 * S21_G00_60, S21_G00_62, S21_G00_65, S21_G00_70, S21_G00_73 and S21_G00_75 paths.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_40(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3162 = stream316.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream3162.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1, 6, 2 and 0. If two S21_G00_40 blocks have one and two children at
	 * index 0, the list holds three blocks, the first block's child first.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_41(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3162 = stream316.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31620 = stream3162.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31620.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1 and 5, branching off at the S21_G00_11 level rather than below
	 * S21_G00_30.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_44(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream315 = stream31.map(b -> b.getBlock(5)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream315.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1, 6 and 3. This path is the start of the S21_G00_51, S21_G00_52,
	 * S21_G00_53, S21_G00_54, S21_G00_56, S21_G00_58, S21_G00_59, S21_G00_78, S21_G00_79,
	 * S21_G00_81, S21_G00_83 and S21_G00_84 paths.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_50(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3163 = stream316.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream3163.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1, 6, 3 and 0; the S21_G00_53 getter goes one more index-0 step down.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_51(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3163 = stream316.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31630 = stream3163.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31630.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1, 6, 3 and 1: the index-1 children of each S21_G00_50 block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_52(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3163 = stream316.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31631 = stream3163.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31631.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1, 6, 3 and 3. The last two steps both use index 3: one reaches the
	 * S21_G00_50 level and one goes below it.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_54(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3163 = stream316.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31633 = stream3163.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31633.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1, 3 and 0, so these blocks hang under the S21_G00_20 blocks rather than
	 * under the S21_G00_50 level like the neighbouring getters.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_55(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream313 = stream31.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3130 = stream313.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream3130.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1, 6, 3 and 4: the index-4 children of each S21_G00_50 block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_56(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3163 = stream316.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31634 = stream3163.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31634.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1, 6, 3 and 5: the index-5 children of each S21_G00_50 block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_58(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3163 = stream316.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31635 = stream3163.map(b -> b.getBlock(5)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31635.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1, 6, 3 and 2: the index-2 children of each S21_G00_50 block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_59(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3163 = stream316.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31632 = stream3163.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31632.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1, 6, 2 and 2: the children at index 2 of each S21_G00_40 block.
	 * DSN_SIGNAL_REPRISE_TRAVAIL and DSN_SIGNAL_ARRET_TRAVAIL read only this group and S20_G00_05.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_60(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3162 = stream316.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31622 = stream3162.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31622.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1, 6, 2 and 3: the index-3 children of each S21_G00_40 block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_62(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> stream3 = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31 = stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream316 = stream31.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream3162 = stream316.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> stream31623 = stream3162.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> blocks = stream31623.collect(Collectors.toList());
		return blocks;
	}

	/**
	 * Follows indices 3, 1, 6, 2 and 4. This getter reassigns one variable at each step instead of
	 * naming each level. Each map and flatMap only wraps the previous stream, and nothing is read
	 * from the tree until collect runs.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_65(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_65Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_65Stream = _s21_G00_65Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_65Stream = _s21_G00_65Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_65Stream = _s21_G00_65Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_65Stream = _s21_G00_65Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_65Stream = _s21_G00_65Stream.map(b -> b.getBlock(4)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_65;
		s21_G00_65 = _s21_G00_65Stream.collect(Collectors.toList());
		return s21_G00_65;
	}

	/**
	 * Follows indices 3, 1, 6, 2 and 6; the S21_G00_73 getter adds index 0.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_70(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_70Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_70Stream = _s21_G00_70Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_70Stream = _s21_G00_70Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_70Stream = _s21_G00_70Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_70Stream = _s21_G00_70Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_70Stream = _s21_G00_70Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_70;
		s21_G00_70 = _s21_G00_70Stream.collect(Collectors.toList());
		return s21_G00_70;
	}

	/**
	 * Follows six steps, indices 3, 1, 6, 2, 6 and 0: the index-0 children of each S21_G00_70
	 * block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_73(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_73Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_73Stream = _s21_G00_73Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_73Stream = _s21_G00_73Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_73Stream = _s21_G00_73Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_73Stream = _s21_G00_73Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_73Stream = _s21_G00_73Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_73Stream = _s21_G00_73Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_73;
		s21_G00_73 = _s21_G00_73Stream.collect(Collectors.toList());
		return s21_G00_73;
	}

	/**
	 * Follows indices 3, 1, 6, 2 and 5: the index-5 children of each S21_G00_40 block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_75(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_75Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_75Stream = _s21_G00_75Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_75Stream = _s21_G00_75Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_75Stream = _s21_G00_75Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_75Stream = _s21_G00_75Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_75Stream = _s21_G00_75Stream.map(b -> b.getBlock(5)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_75;
		s21_G00_75 = _s21_G00_75Stream.collect(Collectors.toList());
		return s21_G00_75;
	}

	/**
	 * Follows indices 3, 1, 6, 3 and 6. The S21.G00.81.001 SIG-18 rule also runs on these blocks.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_78(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_78Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_78Stream = _s21_G00_78Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_78Stream = _s21_G00_78Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_78Stream = _s21_G00_78Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_78Stream = _s21_G00_78Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_78Stream = _s21_G00_78Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_78;
		s21_G00_78 = _s21_G00_78Stream.collect(Collectors.toList());
		return s21_G00_78;
	}

	/**
	 * Follows indices 3, 1, 6, 3, 6 and 0: the index-0 children of each S21_G00_78 block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_79(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_79Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_79Stream = _s21_G00_79Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_79Stream = _s21_G00_79Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_79Stream = _s21_G00_79Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_79Stream = _s21_G00_79Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_79Stream = _s21_G00_79Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_79Stream = _s21_G00_79Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_79;
		s21_G00_79 = _s21_G00_79Stream.collect(Collectors.toList());
		return s21_G00_79;
	}

	/**
	 * Follows indices 3, 1, 6, 3, 6 and 1, like S21_G00_79 but taking index 1 at the last step.
	 * Two S21_G00_78 blocks with one index-1 child each give a two-block list.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_81(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_81Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_81Stream = _s21_G00_81Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_81Stream = _s21_G00_81Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_81Stream = _s21_G00_81Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_81Stream = _s21_G00_81Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_81Stream = _s21_G00_81Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_81Stream = _s21_G00_81Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_81;
		s21_G00_81 = _s21_G00_81Stream.collect(Collectors.toList());
		return s21_G00_81;
	}

	/**
	 * Follows indices 3, 1 and 2, only three levels, branching off at the S21_G00_11 level.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_82(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_82Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_82Stream = _s21_G00_82Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_82Stream = _s21_G00_82Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_82Stream = _s21_G00_82Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_82;
		s21_G00_82 = _s21_G00_82Stream.collect(Collectors.toList());
		return s21_G00_82;
	}

	/**
	 * Follows indices 3, 1, 6, 3 and 7: the index-7 children of each S21_G00_50 block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_83(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_83Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_83Stream = _s21_G00_83Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_83Stream = _s21_G00_83Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_83Stream = _s21_G00_83Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_83Stream = _s21_G00_83Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_83Stream = _s21_G00_83Stream.map(b -> b.getBlock(7)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_83;
		s21_G00_83 = _s21_G00_83Stream.collect(Collectors.toList());
		return s21_G00_83;
	}

	/**
	 * Follows indices 3, 1, 6, 3, 7 and 0: the index-0 children of each S21_G00_83 block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_84(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_84Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_84Stream = _s21_G00_84Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_84Stream = _s21_G00_84Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_84Stream = _s21_G00_84Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_84Stream = _s21_G00_84Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_84Stream = _s21_G00_84Stream.map(b -> b.getBlock(7)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_84Stream = _s21_G00_84Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_84;
		s21_G00_84 = _s21_G00_84Stream.collect(Collectors.toList());
		return s21_G00_84;
	}

	/**
	 * Follows indices 3, 1, 6 and 5. Under each S21_G00_30 block, index 0 leads to S21_G00_31, 2
	 * to S21_G00_40, 3 to S21_G00_50, 4 to S21_G00_86, and 5 to this group.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_98(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s21_G00_98Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s21_G00_98Stream = _s21_G00_98Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_98Stream = _s21_G00_98Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_98Stream = _s21_G00_98Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s21_G00_98Stream = _s21_G00_98Stream.map(b -> b.getBlock(5)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_98;
		s21_G00_98 = _s21_G00_98Stream.collect(Collectors.toList());
		return s21_G00_98;
	}

	/**
	 * Takes the children at index 5 of the block directly, in one step with no index-3 descent.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_32(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s89_G00_32Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s89_G00_32Stream = _s89_G00_32Stream.map(b -> b.getBlock(5)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_32;
		s89_G00_32 = _s89_G00_32Stream.collect(Collectors.toList());
		return s89_G00_32;
	}

	/**
	 * Takes the children at index 6 of the block directly.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_67(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s89_G00_67Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s89_G00_67Stream = _s89_G00_67Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_67;
		s89_G00_67 = _s89_G00_67Stream.collect(Collectors.toList());
		return s89_G00_67;
	}

	/**
	 * Takes the children at index 7 of the block directly.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_87(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s89_G00_87Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s89_G00_87Stream = _s89_G00_87Stream.map(b -> b.getBlock(7)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_87;
		s89_G00_87 = _s89_G00_87Stream.collect(Collectors.toList());
		return s89_G00_87;
	}

	/**
	 * Takes the children at index 8. The single-step S89 getters use consecutive indices 5 to 10
	 * for S89_G00_32, 67, 87, 88, 89 and 91.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_88(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s89_G00_88Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s89_G00_88Stream = _s89_G00_88Stream.map(b -> b.getBlock(8)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_88;
		s89_G00_88 = _s89_G00_88Stream.collect(Collectors.toList());
		return s89_G00_88;
	}

	/**
	 * Takes the children at index 9 of the block directly.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_89(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s89_G00_89Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s89_G00_89Stream = _s89_G00_89Stream.map(b -> b.getBlock(9)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_89;
		s89_G00_89 = _s89_G00_89Stream.collect(Collectors.toList());
		return s89_G00_89;
	}

	/**
	 * Takes the children at index 10 of the block. The S89_G00_92 and S89_G00_93 getters begin
	 * with the same step.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_91(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s89_G00_91Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s89_G00_91Stream = _s89_G00_91Stream.map(b -> b.getBlock(10)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_91;
		s89_G00_91 = _s89_G00_91Stream.collect(Collectors.toList());
		return s89_G00_91;
	}

	/**
	 * Follows indices 10 then 0: the index-0 children of each S89_G00_91 block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_92(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s89_G00_92Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s89_G00_92Stream = _s89_G00_92Stream.map(b -> b.getBlock(10)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s89_G00_92Stream = _s89_G00_92Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_92;
		s89_G00_92 = _s89_G00_92Stream.collect(Collectors.toList());
		return s89_G00_92;
	}

	/**
	 * Follows indices 10, 0 and 0, taking index 0 twice, so these are the index-0 children of each
	 * S89_G00_92 block. One index-10 child with two index-0 children, each having one index-0
	 * child, gives two blocks.
	 */
	private Iterable<IMessageBlock> getMessageBlockS89_G00_93(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s89_G00_93Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s89_G00_93Stream = _s89_G00_93Stream.map(b -> b.getBlock(10)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s89_G00_93Stream = _s89_G00_93Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		_s89_G00_93Stream = _s89_G00_93Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_93;
		s89_G00_93 = _s89_G00_93Stream.collect(Collectors.toList());
		return s89_G00_93;
	}

	/**
	 * Takes the children at index 0 of the block. Only the unloading branches gather this group,
	 * and no rule runs on it.
	 */
	private Iterable<IMessageBlock> getMessageBlockS20_G00_07(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s20_G00_07Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s20_G00_07Stream = _s20_G00_07Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s20_G00_07;
		s20_G00_07 = _s20_G00_07Stream.collect(Collectors.toList());
		return s20_G00_07;
	}

	/**
	 * Takes the children at index 1 of the block. Like S20_G00_07 and S20_G00_96, it is used only
	 * for field erasure.
	 */
	private Iterable<IMessageBlock> getMessageBlockS20_G00_08(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s20_G00_08Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s20_G00_08Stream = _s20_G00_08Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s20_G00_08;
		s20_G00_08 = _s20_G00_08Stream.collect(Collectors.toList());
		return s20_G00_08;
	}

	/**
	 * Takes the children at index 2 of the block, for field erasure only.
	 */
	private Iterable<IMessageBlock> getMessageBlockS20_G00_96(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> _s20_G00_96Stream = ctxt == null ? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		_s20_G00_96Stream = _s20_G00_96Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s20_G00_96;
		s20_G00_96 = _s20_G00_96Stream.collect(Collectors.toList());
		return s20_G00_96;
	}

	// Each step descends into the child blocks found at the given index and drops missing ones.
	private Iterable<IMessageBlock> getMessageBlockS21_G00_06(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null
				? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> s21_G00_06Stream = ctxtStream
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_06 = s21_G00_06Stream
				.collect(Collectors.toList());
		return s21_G00_06;
	}

	/**
	 * Follows indices 3, 1 and 1. Only the semantic unloading branch gathers this group.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_15(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null
				? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream
				.map(b -> b.getBlock(1))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_15Stream = _s21_G00_11Stream
				.map(b -> b.getBlock(1))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_15 = s21_G00_15Stream
				.collect(Collectors.toList());
		return s21_G00_15;
	}

	/**
	 * Follows indices 3, 1, 6, 2 and 1: the index-1 children of each S21_G00_40 block, gathered so
	 * that their field 1 can be erased.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_45(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null
				? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream
				.map(b -> b.getBlock(1))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream
				.map(b -> b.getBlock(6))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream
				.map(b -> b.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_45Stream = _s21_G00_40Stream
				.map(b -> b.getBlock(1))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_45 = s21_G00_45Stream
				.collect(Collectors.toList());
		return s21_G00_45;
	}

	/**
	 * Follows six steps, indices 3, 1, 6, 3, 0 and 0: the index-0 children of each S21_G00_51
	 * block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_53(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null
				? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream
				.map(b -> b.getBlock(1))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream
				.map(b -> b.getBlock(6))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_30Stream
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream
				.map(b -> b.getBlock(0))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_53Stream = _s21_G00_51Stream
				.map(b -> b.getBlock(0))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_53 = s21_G00_53Stream
				.collect(Collectors.toList());
		return s21_G00_53;
	}

	/**
	 * Takes the children at index 4 of the block; this is the only S21 group not reached through
	 * index 3.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_85(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null
				? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> s21_G00_85Stream = ctxtStream
				.map(b -> b.getBlock(4))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_85 = s21_G00_85Stream
				.collect(Collectors.toList());
		return s21_G00_85;
	}

	/**
	 * Follows indices 3, 1, 6 and 4: the index-4 children of each S21_G00_30 block.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_86(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = ctxt == null
				? Stream.empty()
				: StreamSupport.stream(ctxt.spliterator(), false);
		final Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream
				.map(b -> b.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream
				.map(b -> b.getBlock(1))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream
				.map(b -> b.getBlock(6))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_86Stream = _s21_G00_30Stream
				.map(b -> b.getBlock(4))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_86 = s21_G00_86Stream
				.collect(Collectors.toList());
		return s21_G00_86;
	}

    /**
 * Runs the rules of the monthly declaration on every message block of each block group, group by group.
    */
    private void executeRulesForDeclDSN_Mensuelle( IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList ) throws TreeProcessingException {
	// This method reads all 42 groups in the map. Within a group, all rules run on one block
	// before the next block, in the order written. The id string passed with each rule is used
	// only as the key looked up in the inhibition properties, so it must be spelled exactly as a
	// property key would name that rule.
	final Iterator<IMessageBlock> iteratorS21G00_16 = msgBlockList.get("S21_G00_16").iterator();
	while (iteratorS21G00_16.hasNext()) {
	    // The rule receives this descendant block as its context. An empty group means the rules
	    // of this loop are never called.
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_16.next();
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
	    // These two S20.G00.05.001 rules run on each S21_G00_11 block, not on the S20_G00_05
	    // block. CCH-12 of the same item runs further down, on the S20_G00_05 block.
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
	// This loop runs once, since the S20_G00_05 entry holds only the block passed to runRules. It
	// runs thirteen rules, named after five different structure groups, on that single block.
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
	    execRule(ruleS21_G00_30_020_CCH_14, "S21.G00.30.020/CCH-14", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_51_011_CCH_11, "S21.G00.51.011/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_91_001_CCH_13, "S89.G00.91.001/CCH-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS89_G00_91_021_CCH_14, "S89.G00.91.021/CCH-14", blockRuleCtxt, theReportLogger);
	}
	// Thirteen rules run on each S21_G00_30 block, drawn from eight item prefixes besides
	// S21.G00.30 itself. With four S21_G00_30 blocks, this loop makes fifty-two execRule calls.
	final Iterator<IMessageBlock> iteratorS21G00_30 = msgBlockList.get("S21_G00_30").iterator();
	while (iteratorS21G00_30.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_30.next();
	    execRule(ruleS21_G00_30_001_CCH_15, "S21.G00.30.001/CCH-15", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_30_020_CCH_15, "S21.G00.30.020/CCH-15", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_40_011_CCH_15, "S21.G00.40.011/CCH-15", blockRuleCtxt, theReportLogger);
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
	// Besides the S21.G00.40 rules, the S21.G00.78.001 CCH-13 rule runs on each S21_G00_40 block.
	final Iterator<IMessageBlock> iteratorS21G00_40 = msgBlockList.get("S21_G00_40").iterator();
	while (iteratorS21G00_40.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_40.next();
	    execRule(ruleS21_G00_40_001_SIG_14, "S21.G00.40.001/SIG-14", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_40_007_CCH_11, "S21.G00.40.007/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_40_008_CCH_17, "S21.G00.40.008/CCH-17", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_40_019_CCH_11, "S21.G00.40.019/CCH-11", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_40_030_SIG_12, "S21.G00.40.030/SIG-12", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_40_046_CCH_13, "S21.G00.40.046/CCH-13", blockRuleCtxt, theReportLogger);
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
	// Each S21_G00_50 block gets two S21.G00.50.001 rules, the S21.G00.51.011 CCH-15 and CCH-16
	// rules, and the S21.G00.78.001 SIG-19 rule.
	final Iterator<IMessageBlock> iteratorS21G00_50 = msgBlockList.get("S21_G00_50").iterator();
	while (iteratorS21G00_50.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_50.next();
	    execRule(ruleS21_G00_50_001_CCH_13, "S21.G00.50.001/CCH-13", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_50_001_CCH_15, "S21.G00.50.001/CCH-15", blockRuleCtxt, theReportLogger);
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
	// Nine rules run on each S21_G00_60 block here; item 002 SIG-14 and item 012 SIG-13 are not
	// among them.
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
	// The S21.G00.81.001 SIG-18 rule runs on each S21_G00_78 block alongside the S21.G00.78 rules.
	final Iterator<IMessageBlock> iteratorS21G00_78 = msgBlockList.get("S21_G00_78").iterator();
	while (iteratorS21G00_78.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS21G00_78.next();
	    execRule(ruleS21_G00_78_001_CCH_14, "S21.G00.78.001/CCH-14", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_78_003_CCH_15, "S21.G00.78.003/CCH-15", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_78_003_SIG_17, "S21.G00.78.003/SIG-17", blockRuleCtxt, theReportLogger);
	    execRule(ruleS21_G00_78_007_CCH_11, "S21.G00.78.007/CCH-11", blockRuleCtxt, theReportLogger);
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
	// The S89_G00_32 group is visited last, although its blocks sit directly under the block at
	// index 5. Visiting order decides the order in which failures reach the report logger.
	final Iterator<IMessageBlock> iteratorS89G00_32 = msgBlockList.get("S89_G00_32").iterator();
	while (iteratorS89G00_32.hasNext()) {
	    final IMessageBlock blockRuleCtxt = iteratorS89G00_32.next();
	    execRule(ruleS89_G00_32_017_CCH_11, "S89.G00.32.017/CCH-11", blockRuleCtxt, theReportLogger);
	}
    }

	/**
	 * Reads only the S20_G00_05 and S21_G00_60 groups; every other gathered group is ignored. The
	 * same eight rules run on the S20_G00_05 block as under DSN_SIGNAL_ARRET_TRAVAIL.
	 */
	private void executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> theMessageBlocks)
			throws TreeProcessingException {

		// block S20_G00_05
		final Iterator<IMessageBlock> s20G00_05Iterator = theMessageBlocks.get("S20_G00_05").iterator();
		// Runs once, on the block passed to runRules.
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
		// Seven rules run on each S21_G00_60 block. With no such block, this method runs only the
		// eight rules above.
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
	 * Uses the same groups and order as the DSN_SIGNAL_REPRISE_TRAVAIL method above, with item 005
	 * SIG-12 added among the S21_G00_60 rules.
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
	 * Reads twelve groups: S21_G00_11, S20_G00_05, S21_G00_30, S21_G00_40, S21_G00_50, S21_G00_52,
	 * S21_G00_54, S21_G00_59, S21_G00_60, S21_G00_62, S21_G00_65 and S21_G00_78. Each loop runs
	 * only on the blocks present, so an empty group costs no rule call.
	 */
	private void executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> theMessageBlocks)
			throws TreeProcessingException {

		// block S21_G00_11
		final Iterator<IMessageBlock> s21G00_11Iterator = theMessageBlocks.get("S21_G00_11").iterator();
		while (s21G00_11Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s21G00_11Iterator.next();
			// Only CCH-13 of S20.G00.05.001 runs on the S21_G00_11 blocks here; this method never
			// runs CCH-11 of that item.
			execRule(ruleS20_G00_05_001_CCH_13, "S20.G00.05.001/CCH-13", blockRuleCtxt, theReportLogger);
		}

		// block S20_G00_05
		final Iterator<IMessageBlock> s20G00_05Iterator = theMessageBlocks.get("S20_G00_05").iterator();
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
			execRule(ruleS20_G00_05_010_SIG_11, "S20.G00.05.010/SIG-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_30_020_CCH_14, "S21.G00.30.020/CCH-14", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_51_011_CCH_11, "S21.G00.51.011/CCH-11", blockRuleCtxt, theReportLogger);
		}

		// block S21_G00_30
		final Iterator<IMessageBlock> s21G00_30Iterator = theMessageBlocks.get("S21_G00_30").iterator();
		// Nine rules run on each S21_G00_30 block, none of them named after S21.G00.30 itself.
		while (s21G00_30Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s21G00_30Iterator.next();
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
		// Five rules run on each S21_G00_40 block, in item order 007, 008, 019, 031 and 046.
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
		while (s21G00_50Iterator.hasNext()) {
			final IMessageBlock blockRuleCtxt = s21G00_50Iterator.next();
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

	/**
	 * Reads six groups: S21_G00_11, S21_G00_12, S20_G00_05, S21_G00_30, S89_G00_91 and S21_G00_40.
	 * Its nineteen rules on the S20_G00_05 block are the most run there by any declaration-type
	 * method, and they include every item-011 and item-012 rule.
	 */
	private void executeRulesForDeclDSN_SIGNAL_AMORCAGE(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		final Iterator<IMessageBlock> iteratorS21_G00_11 = msgBlockList.get("S21_G00_11").iterator();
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

		// Runs once, on the block passed to runRules, so each of the nineteen rules below executes
		// a single time per call.
		final Iterator<IMessageBlock> iteratorS20_G00_05 = msgBlockList.get("S20_G00_05").iterator();
		while (iteratorS20_G00_05.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS20_G00_05.next();

			// => S20.G00.05.001/CCH.(12)
			execRule(ruleS20_G00_05_001_CCH_12, "S20.G00.05.001/CCH-12", blockRuleCtxt, theReportLogger);
			// => S20.G00.05.002/CCH.(13-16)
			execRule(ruleS20_G00_05_002_CCH_13, "S20.G00.05.002/CCH-13", blockRuleCtxt, theReportLogger);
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

		// Only four rules run on each S21_G00_30 block here, against thirteen under DSN_Mensuelle.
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

		final Iterator<IMessageBlock> iteratorS89_G00_91 = msgBlockList.get("S89_G00_91").iterator();
		while (iteratorS89_G00_91.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS89_G00_91.next();

			// => S89.G00.91.001/CCH-14
			execRule(ruleS89_G00_91_001_CCH_14, "S89.G00.91.001/CCH-14", blockRuleCtxt, theReportLogger);
			// => S89.G00.91.021/CCH.(13,15)
			execRule(ruleS89_G00_91_021_CCH_13, "S89.G00.91.021/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS89_G00_91_021_CCH_15, "S89.G00.91.021/CCH-15", blockRuleCtxt, theReportLogger);
		}

		// Four rules run on each S21_G00_40 block. The S21.G00.78.001 CCH-13 rule that
		// DSN_Mensuelle adds to this group is not run.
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
	 * Reads seventeen groups. S21_G00_12, S21_G00_13 and S21_G00_20 are among those it never
	 * visits, so their gathered lists go unused under this type.
	 */
	private void executeRulesForDeclDSN_SUBSTITUTION(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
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

		// Runs once, on the block passed in. Its eleven rules include item-010 SIG-11 but neither
		// item-006 rule.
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

		// The rules here on the S21_G00_40 blocks include item-001 SIG-14 and item-030 SIG-12 but
		// not item 019 or 046. DSN_SIGNAL_AMORCAGE makes the opposite choice, apart from the
		// shared items 007 and 008.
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

		// The S21.G00.81.001 SIG-18 rule runs on the S21_G00_78 blocks here, as it does under
		// DSN_Mensuelle.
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

		// The javadoc above lists only the rules run on the S20_G00_05 block. The method also runs
		// one rule on each S21_G00_30 block and two on each S21_G00_40 block, and reads no other
		// group.
		final Iterator<IMessageBlock> iteratorS20G0005   = msgBlockList.get("S20_G00_05").iterator();
		while (iteratorS20G0005.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS20G0005.next();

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

		// Only S21.G00.78.001 CCH-25 runs on the S21_G00_30 blocks under this type.
		final Iterator<IMessageBlock> iteratorS21G0030 = msgBlockList.get("S21_G00_30").iterator();
		while (iteratorS21G0030.hasNext()) {
			final IMessageBlock blockRuleCtxt = iteratorS21G0030.next();

			execRule(ruleS21_G00_78_001_CCH_25
					, "S21.G00.78.001/CCH-25"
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

	}

	/**
	 * Reads twenty-two groups. Apart from the nine rules on the S20_G00_05 block, it runs one to
	 * three rules per block, for example just item 001 on S21_G00_56.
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

		// Nine rules run on the single S20_G00_05 block. Item 002 CCH-16 and the item-006 rules
		// are left out, while S20.G00.07.004 CCH-11 is included.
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

		// Only item 001 CCH-12 runs on the S89_G00_93 blocks, found through indices 10, 0 and 0.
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

		// Under this type, the S21_G00_50 blocks get only S21.G00.51.011 CCH-16.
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

		// Three item-002 rules run on each S21_G00_60 block: CCH-16, CCH-18 and SIG-14.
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

    // Runs each rule over the message blocks grouped under its structure code.
    private void executeAllRules(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
        // Each for-each loop calls iterator on a map entry, so the same 42 keys must be present.
        // The loop order, S21_G00_16 first and S89_G00_32 last, is the order in which failures
        // reach the report logger.
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_16")) {
            execRule(ruleS21_G00_16_001_SIG_11, "S21.G00.16.001/SIG-11", blockRuleCtxt, theReportLogger);
        }
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_98")) {
            execRule(ruleS21_G00_98_004_CCH_11, "S21.G00.98.004/CCH-11", blockRuleCtxt, theReportLogger);
        }
        // S20.G00.05.001 CCH-11 and CCH-13 run on the S21_G00_11 blocks here, as in every
        // declaration-type method that runs them.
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
        // Twenty-one rules run on the single S20_G00_05 block, the most of any loop in this class.
        // They are every S20.G00.05 rule except item-001 CCH-11 and CCH-13, plus the S20.G00.07,
        // S21.G00.30, S21.G00.51 and S89.G00.91 rules that other methods also put on this block.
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

            execRule(ruleS21_G00_30_020_CCH_14, "S21.G00.30.020/CCH-14", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_51_011_CCH_11, "S21.G00.51.011/CCH-11", blockRuleCtxt, theReportLogger);

            execRule(ruleS89_G00_91_001_CCH_13, "S89.G00.91.001/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS89_G00_91_021_CCH_14, "S89.G00.91.021/CCH-14", blockRuleCtxt, theReportLogger);

        }
        // Fifteen rules run on each S21_G00_30 block, including S21.G00.51.010 CCH-12 and
        // S21.G00.52.006 CCH-12, which DSN_Mensuelle leaves out. With four S21_G00_30 blocks, this
        // loop makes sixty execRule calls.
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_30")) {
            execRule(ruleS21_G00_30_001_CCH_15, "S21.G00.30.001/CCH-15", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CCH_15, "S21.G00.30.020/CCH-15", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_40_011_CCH_15, "S21.G00.40.011/CCH-15", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_50_001_CCH_14, "S21.G00.50.001/CCH-14", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_51_010_CCH_11, "S21.G00.51.010/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_51_010_CCH_12, "S21.G00.51.010/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_51_011_CCH_12, "S21.G00.51.011/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_51_011_CCH_13, "S21.G00.51.011/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_52_006_CCH_11, "S21.G00.52.006/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_52_006_CCH_12, "S21.G00.52.006/CCH-12", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_65_001_SIG_11, "S21.G00.65.001/SIG-11", blockRuleCtxt, theReportLogger);

            execRule(ruleS21_G00_70_012_CCH_11, "S21.G00.70.012/CCH-11", blockRuleCtxt, theReportLogger);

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
        // Eight rules run on each S21_G00_40 block. They are the union of the selections made by
        // DSN_Mensuelle, DSN_SIGNAL_FIN_CONTRAT_UNIQUE, DSN_SIGNAL_AMORCAGE, DSN_SUBSTITUTION,
        // DSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE and DSN_NEANT.
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_40")) {
            execRule(ruleS21_G00_40_001_SIG_14, "S21.G00.40.001/SIG-14", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_40_007_CCH_11, "S21.G00.40.007/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_40_008_CCH_17, "S21.G00.40.008/CCH-17", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_40_019_CCH_11, "S21.G00.40.019/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_40_030_SIG_12, "S21.G00.40.030/SIG-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_40_031_SIG_13, "S21.G00.40.031/SIG-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_40_046_CCH_13, "S21.G00.40.046/CCH-13", blockRuleCtxt, theReportLogger);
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
        // Eleven rules run on each S21_G00_60 block. Compared with DSN_Mensuelle, this adds
        // item-002 SIG-14 and item-012 SIG-13.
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
        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_78")) {
            execRule(ruleS21_G00_78_001_CCH_14, "S21.G00.78.001/CCH-14", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_78_003_CCH_15, "S21.G00.78.003/CCH-15", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_78_003_SIG_17, "S21.G00.78.003/SIG-17", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_78_007_CCH_11, "S21.G00.78.007/CCH-11", blockRuleCtxt, theReportLogger);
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

    // Executes rules, logs their failed results and cleans message fields.
    /**
     * Check rule run and report result if failed.
     * 
     * @param rule The Rule to run
     * @param messageBlock The parentblock for the rule
     * @param reportLogger The logger for the result if failed
     */
    private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger)
            throws TreeProcessingException {
        // Stays null when run throws, and reportResult skips a null result. A rule that throws
        // therefore produces log lines but no report entry, and the next rule still runs.
        IRuleResult result = null;
        try {
            // Every Exception subclass thrown by run is caught below, checked or unchecked. An
            // Error is not caught and leaves runRules.
            result = rule.run(messageBlock);
        }
        catch (Exception e) {
        	LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
        	// The cause is logged on its own line only when it exists and is not the exception
        	// itself, so a self-referencing cause is not printed twice.
        	if (e.getCause() != null && e.getCause() != e) {
        		LOGGER.error(new StringBuilder().append(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
        	}
        	// Passing the exception as the last argument makes SLF4J record its stack trace. This
        	// line names the rule by getCode, while the error lines above use its simple class
        	// name.
        	LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
        }
        // Reached on both paths. After an exception it receives null and does nothing.
        reportResult(result, reportLogger);
    }

    /**
     * Send the result to the logger if result is failed(false).
     */
    private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
        // A null result, as left by a rule that threw, is skipped.
        if (result != null) {
            Boolean resultSuccess = (Boolean) result.getResult();
            // The result's value is read as a Boolean. True means the check passed and nothing is
            // logged; false sends the result object to the report logger.
            if (!resultSuccess) {
                try {
                    reportLogger.logResult(result);
                }
                catch (TooManyAnomaliesException e) {
                    // The logger signals too many anomalies by throwing. Wrapping that in
                    // TreeProcessingException lets it leave through execRule, the execute method
                    // and runRules. Every later rule and every later field erasure of the call is
                    // then skipped.
                    throw new TreeProcessingException(e);
                }
            }
        }
    }

    /**
     * Check rule activation and run rule if rule is active.
     */
    private void execRule(final IRule rule, final String ruleFullId,
            final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger)
            throws TreeProcessingException {
        // The rule is skipped only when all three hold: properties are present, they contain an
        // entry for ruleFullId, and that entry equals the INACTIVE literal, ignoring letter case.
        // For example, such an entry for S21.G00.60.012/SIG-13 skips that rule for every
        // S21_G00_60 block; any other value, or no entry at all, lets it run. Properties.get,
        // inherited from Hashtable, sees only entries stored in this object, not a defaults list
        // given to the Properties constructor.
        if (ruleInhibitionProperties == null
                || ruleInhibitionProperties.get(ruleFullId) == null
                || !RuleCriticity.INACTIVE.getLiteral().toLowerCase()
                        .equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
            // The same entry is looked up again for each block. An inhibition therefore applies to
            // every block of the group and to every declaration type that runs the rule.
            checkRule(rule, blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Clean a Field.
     * 
     * @param blockIt List of block to search.
     * @param fieldToClean field to erase the content.
     */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		// Erases the same field index in each block, in iteration order. An empty group leaves
		// everything unchanged. blockIt must not be null; runRules puts every group before it
		// names it here.
		Iterator<IMessageBlock> iterator = blockIt.iterator();
		while (iterator.hasNext()) {
			final IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}

	}
}
