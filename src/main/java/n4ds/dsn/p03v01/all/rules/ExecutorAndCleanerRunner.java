/*
 * Runs the validation rules for one message block by handing it to a handler picked by the block's
 * standard identifier. The constructor builds a fixed lookup table that maps each supported block
 * identifier to its own handler. Every handler is built from the same model accessor, syntactic
 * rule registry and inhibition properties. runRules resolves the declaration's norm type through
 * RuleRegistryHelper, finds the handler for the block, and forwards every argument plus that type
 * to it. The table is filled once during construction and cannot change after that, so each block
 * identifier always reaches the same handler instance.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.api.model.access.DeclarationDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.engine.IExecutorAndCleanerRunner;
import fr.brisalor.saturne.validator.engine.IRuleRegistry;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Holds no mutable state beyond the handler table, so repeated runRules calls for blocks with the
 * same identifier reuse one handler object rather than building a new one per block.
 */
public class ExecutorAndCleanerRunner implements IExecutorAndCleanerRunner {

    /**
     * Keys are the exact strings returned by getStandardBlockDescription().getId(), in the form
     * "S21.G00.30". The map is wrapped as unmodifiable, so calling put or remove on it throws
     * UnsupportedOperationException. To support a new block, add an entry in the constructor.
     */
    final Map<String, IExecutorAndCleaner> blockIExecutorMap;

    /**
     * Builds all 66 handlers eagerly, one per identifier, whether or not a given declaration ever
     * contains that block. Every handler receives the same three constructor arguments, so a
     * change to the accessor, the registry or the inhibition properties affects all handlers
     * alike.
     */
    public ExecutorAndCleanerRunner(
            StandardAccessor modelAccessor,
            IRuleRegistry syntacticRuleRegistry,
            Properties ruleInhibitionProperties) {
        // Double-brace initialization creates an anonymous HashMap subclass whose instance
        // initializer runs the puts below. That anonymous class keeps a reference to the runner
        // being constructed and captures the constructor parameters, which must therefore stay
        // effectively final. Collections.unmodifiableMap then wraps the filled map, so it is
        // read-only from here on.
        blockIExecutorMap = Collections.unmodifiableMap(new HashMap<String, IExecutorAndCleaner>() {
            {
                // Each key must be unique. A repeated key would make put silently replace the
                // earlier handler, leaving it unreachable. Insertion order is irrelevant, because
                // HashMap ignores it and lookups go by key only.
                put("S10.G00.00", new ExecutorAndCleanerS10_G00_00(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S10.G00.01", new ExecutorAndCleanerS10_G00_01(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S10.G00.02", new ExecutorAndCleanerS10_G00_02(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S10.G00.95", new ExecutorAndCleanerS10_G00_95(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S20.G00.05", new ExecutorAndCleanerS20_G00_05(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S20.G00.07", new ExecutorAndCleanerS20_G00_07(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S20.G00.08", new ExecutorAndCleanerS20_G00_08(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S20.G00.96", new ExecutorAndCleanerS20_G00_96(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.06", new ExecutorAndCleanerS21_G00_06(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.13", new ExecutorAndCleanerS21_G00_13(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.11", new ExecutorAndCleanerS21_G00_11(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.12", new ExecutorAndCleanerS21_G00_12(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.15", new ExecutorAndCleanerS21_G00_15(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.16", new ExecutorAndCleanerS21_G00_16(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.82", new ExecutorAndCleanerS21_G00_82(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.20", new ExecutorAndCleanerS21_G00_20(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.55", new ExecutorAndCleanerS21_G00_55(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.22", new ExecutorAndCleanerS21_G00_22(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.23", new ExecutorAndCleanerS21_G00_23(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.44", new ExecutorAndCleanerS21_G00_44(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.30", new ExecutorAndCleanerS21_G00_30(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.31", new ExecutorAndCleanerS21_G00_31(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.34", new ExecutorAndCleanerS21_G00_34(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.40", new ExecutorAndCleanerS21_G00_40(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.41", new ExecutorAndCleanerS21_G00_41(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.45", new ExecutorAndCleanerS21_G00_45(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.60", new ExecutorAndCleanerS21_G00_60(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.66", new ExecutorAndCleanerS21_G00_66(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.62", new ExecutorAndCleanerS21_G00_62(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.63", new ExecutorAndCleanerS21_G00_63(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.65", new ExecutorAndCleanerS21_G00_65(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.75", new ExecutorAndCleanerS21_G00_75(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.70", new ExecutorAndCleanerS21_G00_70(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.73", new ExecutorAndCleanerS21_G00_73(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.71", new ExecutorAndCleanerS21_G00_71(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.72", new ExecutorAndCleanerS21_G00_72(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.50", new ExecutorAndCleanerS21_G00_50(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.51", new ExecutorAndCleanerS21_G00_51(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.53", new ExecutorAndCleanerS21_G00_53(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.52", new ExecutorAndCleanerS21_G00_52(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.59", new ExecutorAndCleanerS21_G00_59(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.54", new ExecutorAndCleanerS21_G00_54(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.56", new ExecutorAndCleanerS21_G00_56(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.58", new ExecutorAndCleanerS21_G00_58(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.78", new ExecutorAndCleanerS21_G00_78(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.79", new ExecutorAndCleanerS21_G00_79(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.81", new ExecutorAndCleanerS21_G00_81(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.83", new ExecutorAndCleanerS21_G00_83(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.84", new ExecutorAndCleanerS21_G00_84(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.95", new ExecutorAndCleanerS21_G00_95(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.86", new ExecutorAndCleanerS21_G00_86(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.98", new ExecutorAndCleanerS21_G00_98(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S21.G00.85", new ExecutorAndCleanerS21_G00_85(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S89.G00.32", new ExecutorAndCleanerS89_G00_32(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S89.G00.33", new ExecutorAndCleanerS89_G00_33(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S89.G00.35", new ExecutorAndCleanerS89_G00_35(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S89.G00.43", new ExecutorAndCleanerS89_G00_43(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S89.G00.67", new ExecutorAndCleanerS89_G00_67(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S89.G00.87", new ExecutorAndCleanerS89_G00_87(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S89.G00.88", new ExecutorAndCleanerS89_G00_88(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S89.G00.89", new ExecutorAndCleanerS89_G00_89(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S89.G00.91", new ExecutorAndCleanerS89_G00_91(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S89.G00.92", new ExecutorAndCleanerS89_G00_92(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S89.G00.93", new ExecutorAndCleanerS89_G00_93(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S89.G00.94", new ExecutorAndCleanerS89_G00_94(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
                put("S90.G00.90", new ExecutorAndCleanerS90_G00_90(modelAccessor, syntacticRuleRegistry, ruleInhibitionProperties));
            }
        });

    }

    /**
     * Selects the handler through the block's standard description and delegates the whole job to
     * it. This class itself neither checks the syntactic or semantic flags nor logs anything; it
     * passes both flags, unloadingActivated and reportLogger through unchanged. A
     * TreeProcessingException thrown by the handler propagates to the caller as is.
     */
    @Override
    public void runRules(
            IMessageBlock block,
            DeclarationDescription declaration,
            IReportLogger reportLogger,
            boolean validateSyntactic,
            boolean validateSemantic,
            boolean unloadingActivated) throws TreeProcessingException {
        // Stays null when no declaration is supplied. The handler then receives a null declaration
        // and a null declaration type together, so handlers must accept both being absent.
        RuleRegistryHelper.NormDeclarationType declType = null;
        if (declaration != null) {
            // Looks up the norm declaration type by the declaration's name in
            // RuleRegistryHelper.DECLARATION_TYPES. This gives each handler the type already
            // resolved, so none of them has to repeat the lookup.
            declType = RuleRegistryHelper.DECLARATION_TYPES.get(declaration.getName());
        }
        // A block whose identifier is "S21.G00.30" is dispatched to the
        // ExecutorAndCleanerS21_G00_30 instance. An identifier missing from the table makes get
        // return null, and the chained runRules call then throws a NullPointerException rather
        // than a TreeProcessingException.
        blockIExecutorMap.get(block.getStandardBlockDescription().getId())
                .runRules(block, declaration, declType, reportLogger, validateSyntactic, validateSemantic, unloadingActivated);
    }
}
