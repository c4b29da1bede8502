package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.engine.IRuleRegistry;
import java.util.Properties;

/**
 * Holds one instance of each rule checked by this executor, all built once in the constructor over
 * the same model accessor. The set reaches beyond block S20_G00_05: it also covers S20_G00_07 and
 * blocks of S21 and S89. Implementing StructureConstants makes that interface's constants usable
 * here without qualification.
 */
public class ExecutorAndCleanerS20_G00_05 implements IExecutorAndCleaner, StructureConstants {

    /**
     * Modèle de données à valider
     */
    private final StandardAccessor modelAccessor;
    /**
     * Référentiel de vérification
     */
    private final IRuleRegistry syntacticRuleRegistry;

    /**
     * Chargement des propriétés du fichier de propriétés afin de savoir quelles sont les règles qui seront
     * désactivées.
     */
    private final Properties ruleInhibitionProperties;

    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_001_CCH_11 ruleS20_G00_05_001_CCH_11;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_001_CCH_12 ruleS20_G00_05_001_CCH_12;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_001_CCH_13 ruleS20_G00_05_001_CCH_13;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_002_CCH_13 ruleS20_G00_05_002_CCH_13;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_002_CCH_14 ruleS20_G00_05_002_CCH_14;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_002_CCH_15 ruleS20_G00_05_002_CCH_15;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_002_CCH_16 ruleS20_G00_05_002_CCH_16;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_003_CCH_11 ruleS20_G00_05_003_CCH_11;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_006_CCH_12 ruleS20_G00_05_006_CCH_12;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_006_CID_11 ruleS20_G00_05_006_CID_11;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_009_CCH_11 ruleS20_G00_05_009_CCH_11;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_010_SIG_11 ruleS20_G00_05_010_SIG_11;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_011_CCH_11 ruleS20_G00_05_011_CCH_11;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_011_CCH_12 ruleS20_G00_05_011_CCH_12;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_011_CCH_13 ruleS20_G00_05_011_CCH_13;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_011_CCH_14 ruleS20_G00_05_011_CCH_14;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_012_CCH_11 ruleS20_G00_05_012_CCH_11;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_05_012_CSL_12 ruleS20_G00_05_012_CSL_12;
    /**
     * Instanciation de la règle
     */
    final RuleS20_G00_07_004_CCH_11 ruleS20_G00_07_004_CCH_11;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_11_024_CCH_11 ruleS21_G00_11_024_CCH_11;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_12_001_CCH_11 ruleS21_G00_12_001_CCH_11;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_12_001_CCH_12 ruleS21_G00_12_001_CCH_12;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_13_004_CCH_11 ruleS21_G00_13_004_CCH_11;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_16_001_SIG_11 ruleS21_G00_16_001_SIG_11;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_20_007_CCH_13 ruleS21_G00_20_007_CCH_13;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_20_013_CCH_11 ruleS21_G00_20_013_CCH_11;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_22_004_CCH_12 ruleS21_G00_22_004_CCH_12;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_22_005_CCH_11 ruleS21_G00_22_005_CCH_11;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_22_006_CCH_11 ruleS21_G00_22_006_CCH_11;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_23_007_CCH_11 ruleS21_G00_23_007_CCH_11;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_30_001_CCH_15 ruleS21_G00_30_001_CCH_15;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_30_020_CCH_14 ruleS21_G00_30_020_CCH_14;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_30_020_CCH_15 ruleS21_G00_30_020_CCH_15;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_31_001_SIG_11 ruleS21_G00_31_001_SIG_11;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_40_001_SIG_14 ruleS21_G00_40_001_SIG_14;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_40_007_CCH_11 ruleS21_G00_40_007_CCH_11;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_40_008_CCH_17 ruleS21_G00_40_008_CCH_17;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_40_011_CCH_15 ruleS21_G00_40_011_CCH_15;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_40_019_CCH_11 ruleS21_G00_40_019_CCH_11;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_40_030_SIG_12 ruleS21_G00_40_030_SIG_12;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_40_031_SIG_13 ruleS21_G00_40_031_SIG_13;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_40_046_CCH_13 ruleS21_G00_40_046_CCH_13;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_41_001_CCH_15 ruleS21_G00_41_001_CCH_15;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_41_001_SIG_11 ruleS21_G00_41_001_SIG_11;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_41_021_SIG_11 ruleS21_G00_41_021_SIG_11;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_44_003_CCH_11 ruleS21_G00_44_003_CCH_11;
    /**
     * Instanciation de la règle
     */
    final RuleS21_G00_50_001_CCH_13 ruleS21_G00_50_001_CCH_13;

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
        // The three references are kept exactly as passed, with no null check and no copy. A null
        // accessor is stored and also handed on to every rule below.
        this.modelAccessor = modelAccessor;
        // The registry is only stored here; nothing in this constructor reads it.
        this.syntacticRuleRegistry = syntacticRuleRegistry;
        // The inhibition properties are only stored as well. Every rule below is built
        // unconditionally, so this constructor creates an instance even for a rule the properties
        // disable.
        this.ruleInhibitionProperties = ruleInhibitionProperties;

        // Each rule receives the constructor parameter, not the field, so moving the three stores
        // above does not change what the rules get. All rule fields are final, so each must be
        // assigned exactly once on every constructor path or the class will not compile. Adding a
        // rule therefore takes a field declaration plus one statement here.
        ruleS20_G00_05_001_CCH_11 = new RuleS20_G00_05_001_CCH_11(modelAccessor);
        // Every rule gets the same accessor instance, so they all read one shared model. No rule
        // takes another rule as argument, so no rule has to be built before another.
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
        // This rule belongs to block S20_G00_07 but is built with the S20_G00_05 rules. The
        // statements follow name order: block, then field, then rule code.
        ruleS20_G00_07_004_CCH_11 = new RuleS20_G00_07_004_CCH_11(modelAccessor);
        // From here the rules target S21 blocks, still in name order. For example,
        // S21_G00_12_001_CCH_11 comes before S21_G00_12_001_CCH_12.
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
        // Several rules can check the same field; here three target S21_G00_50_001. Each is a
        // separate instance, and none replaces another.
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
        // Rule codes under one field need not be consecutive. S21_G00_56_002 has only CCH_16 and
        // CCH_17, so a gap in the numbering is not by itself a sign of an unassigned field.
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
        // From here the rules target S89 blocks, still in name order. Because the fields are
        // final, these instances cannot be swapped after construction.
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
        // Nothing in this constructor catches an exception. If any single rule constructor throws,
        // the whole executor fails to build, and none of the rules above can be used through it.
        ruleS89_G00_93_002_CCH_17 = new RuleS89_G00_93_002_CCH_17(modelAccessor);
    }

}
