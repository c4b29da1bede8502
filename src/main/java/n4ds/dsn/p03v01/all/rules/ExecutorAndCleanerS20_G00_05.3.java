package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.api.model.access.DeclarationDescription;
import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleRegistry;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

// Runs the validation rules for a declaration and prepares the message blocks they read,
// then removes the fields that are not needed.
public class ExecutorAndCleanerS20_G00_05 implements IExecutorAndCleaner, StructureConstants {
    /**
     * Supplies the syntactic rules for a block, chosen from both the block's standard description
     * and the declaration.
     */
    private final IRuleRegistry syntacticRuleRegistry;

    /**
     * Steps run in a fixed order: syntactic rules, erasing fields 12 and 13, collecting descendant
     * blocks, semantic rules, then cleaning. The unloading flag changes what is cleaned depending
     * on whether semantic validation ran.
     */
    @Override
    public void runRules(IMessageBlock block, DeclarationDescription declaration,
            RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic,
            boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {
        // Maps a block name to every block of that name found under the incoming block. The rule
        // sets and the cleaning steps look blocks up by these names.
        Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();

        // Wraps the single incoming block in a list so it can serve as the root of every
        // navigation path. It is stored in the map like the other entries, which may hold many
        // blocks.
        Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());

        msgBlockList.put("S20_G00_05", ctxt);

        // Syntactic rules run against the incoming block alone, before any of its fields are
        // erased.
        if (validateSyntactic) {
            /****** Syntactic rules ******/
            final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
            for (final Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
                final IRule rule = iterator.next();
                checkRule(rule, block, theReportLogger);
            }
        }

        // Fields 12 and 13 of the incoming block are erased after the syntactic rules and before
        // any semantic rule. Syntactic checks therefore still see them and semantic rules never
        // do. The erase runs whether or not semantic validation is on.
        if (unloadingActivated) {
            block.eraseField(12);
            block.eraseField(13);
        }

        if (validateSemantic) {
        // Every semantic rule set receives this same map, so all entries must be filled before the
        // dispatch below. Each getter walks the tree again from ctxt.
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
        // A null type runs every rule through executeAllRules instead of the set for one
        // declaration type.
        if (declType != null) {
            switch (declType) {
                case MENSUELLE:
                    this.executeRulesForDeclDSN_Mensuelle(theReportLogger, msgBlockList);
                    break;
                case SIGNAL_REPRISE_TRAVAIL:
                    this.executeRulesForDeclDSN_SIGNAL_REPRISE_TRAVAIL(theReportLogger, msgBlockList);
                    break;
                case SIGNAL_ARRET_TRAVAIL:
                    this.executeRulesForDeclDSN_SIGNAL_ARRET_TRAVAIL(theReportLogger, msgBlockList);
                    break;
                case SIGNAL_FIN_CONTRAT_UNIQUE:
                    this.executeRulesForDeclDSN_SIGNAL_FIN_CONTRAT_UNIQUE(theReportLogger, msgBlockList);
                    break;
                case SIGNAL_AMORCAGE:
                    this.executeRulesForDeclDSN_SIGNAL_AMORCAGE(theReportLogger, msgBlockList);
                    break;
                case SUBSTITUTION:
                    this.executeRulesForDeclDSN_SUBSTITUTION(theReportLogger, msgBlockList);
                    break;
                case SIGNAL_DECLARATION_PREALABLE_EMBAUCHE:
                    this.executeRulesForDeclDSN_SIGNAL_DECLARATION_PREALABLE_EMBAUCHE(theReportLogger, msgBlockList);
                    break;
                case NEANT:
                    this.executeRulesForDeclDSN_NEANT(theReportLogger, msgBlockList);
                    break;
                // Any type not listed above ends validation with an IllegalArgumentException
                // rather than falling back to a rule set.
                default:
                    throw new IllegalArgumentException();
            }

        }else {
            this.executeAllRules(theReportLogger, msgBlockList);
        }

            // Cleaning starts only after the declaration-type rules have returned, so every rule
            // reads these fields before removeField changes the same blocks. Moving this step
            // above the dispatch would run the rules on cleaned blocks.
            if (unloadingActivated) {
            // These blocks are put into the map only after the rules have run, so the rules never
            // found these keys. They are fetched here only so their fields can be removed.
            msgBlockList.put("S20_G00_07", getMessageBlockS20_G00_07(ctxt));
            msgBlockList.put("S20_G00_08", getMessageBlockS20_G00_08(ctxt));
            msgBlockList.put("S20_G00_96", getMessageBlockS20_G00_96(ctxt));
            msgBlockList.put("S21_G00_06", getMessageBlockS21_G00_06(ctxt));
            msgBlockList.put("S21_G00_15", getMessageBlockS21_G00_15(ctxt));
            msgBlockList.put("S21_G00_45", getMessageBlockS21_G00_45(ctxt));
            msgBlockList.put("S21_G00_53", getMessageBlockS21_G00_53(ctxt));
            msgBlockList.put("S21_G00_85", getMessageBlockS21_G00_85(ctxt));
            msgBlockList.put("S21_G00_86", getMessageBlockS21_G00_86(ctxt));
            // The "S20_G00_05" key holds the one-element list built at the start, so these calls
            // act on the incoming block itself.
            removeField(msgBlockList.get("S20_G00_05"), 6);
            removeField(msgBlockList.get("S20_G00_05"), 8);
            removeField(msgBlockList.get("S20_G00_05"), 9);
            removeField(msgBlockList.get("S20_G00_05"), 10);
            removeField(msgBlockList.get("S20_G00_05"), 11);
            removeField(msgBlockList.get("S20_G00_07"), 3);
            removeField(msgBlockList.get("S21_G00_06"), 3);
            removeField(msgBlockList.get("S21_G00_11"), 2);
            removeField(msgBlockList.get("S21_G00_11"), 14);
            removeField(msgBlockList.get("S21_G00_11"), 15);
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
            removeField(msgBlockList.get("S21_G00_30"), 0);
            removeField(msgBlockList.get("S21_G00_30"), 5);
            removeField(msgBlockList.get("S21_G00_30"), 19);
            removeField(msgBlockList.get("S21_G00_30"), 25);
            removeField(msgBlockList.get("S21_G00_31"), 0);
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
            removeField(msgBlockList.get("S89_G00_91"), 0);
            removeField(msgBlockList.get("S89_G00_91"), 20);
            removeField(msgBlockList.get("S89_G00_92"), 3);
            removeField(msgBlockList.get("S89_G00_92"), 4);
            removeField(msgBlockList.get("S89_G00_92"), 10);
            removeField(msgBlockList.get("S89_G00_92"), 14);
            removeField(msgBlockList.get("S89_G00_93"), 0);
            removeField(msgBlockList.get("S89_G00_93"), 1);
            removeField(msgBlockList.get("S20_G00_07"), 0);
            removeField(msgBlockList.get("S20_G00_08"), 0);
            removeField(msgBlockList.get("S20_G00_96"), 0);
            removeField(msgBlockList.get("S89_G00_32"), 0);
            removeField(msgBlockList.get("S89_G00_87"), 0);
            removeField(msgBlockList.get("S89_G00_88"), 0);
            removeField(msgBlockList.get("S89_G00_89"), 0);
        }}


        else if (unloadingActivated) {
            // This branch pairs with the validateSemantic test, not with the inner unloading test.
            // Without semantic validation, only these eleven blocks are fetched and only their
            // field 0 is removed. Fields 6 and 8 to 11 of the incoming block stay in place on this
            // path.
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
     * Collects the blocks two levels below the context: child group 3 of each context block, then
     * child group 1 of each of those. A null context yields an empty list. Example: one context
     * block whose two index-3 children hold 2 and 3 index-1 children gives a list of five.
     */
    private Iterable<IMessageBlock> getMessageBlockS21_G00_11(final Iterable<IMessageBlock> ctxt) {
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        // getBlock(3) must return a non-null collection, because Collection::stream on a null
        // result throws NullPointerException. The filter only drops null entries inside the
        // returned collections.
        Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
        // Collected eagerly into a new list so callers can iterate the result more than once,
        // which a Stream would not allow.
        Iterable<IMessageBlock> s21_G00_11 = s21_G00_11Stream.collect(Collectors.toList());
        return s21_G00_11;
    }

    /**
     * Follows child groups 3, 1, then 0. It rebuilds the path from the context rather than reusing
     * the S21_G00_11 result, so each call is a full walk.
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
     * Follows child group 3, then 0. These blocks sit beside the S21_G00_11 blocks under the same
     * index-3 parents.
     */
    private Iterable<IMessageBlock> getMessageBlockS21_G00_13(final Iterable<IMessageBlock> ctxt) {
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_13Stream = _s21_G00_06Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_13 = s21_G00_13Stream.collect(Collectors.toList());
        return s21_G00_13;
    }

    /**
     * Deepest path here: child groups 3, 1, 1, then 0. An empty group at any level yields an empty
     * list, not an error.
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

}
