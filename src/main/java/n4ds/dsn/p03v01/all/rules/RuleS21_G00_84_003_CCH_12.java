/*
 * Checks one S21.G00.84 block by comparing its date at field index 2 against a value that
 * BuiltinFunctions.firstDayOfMonth derives from a date read six block levels up. That date sits at
 * field index 4 of the ancestor reached through six getParent calls. The outcome is Operators.lt
 * between the two, with no presence guard, unlike the checks that compare with S21.G00.84.002. The
 * constructor resolves the descriptions once, and run walks up from the block it receives. A
 * failure points at the index-2 field, or at a null-valued placeholder on the block's first line
 * when that field is absent.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Règle bloquante "S21.G00.84.003/CCH-12" : la date doit être inférieure au premier jour du mois
 * principal déclaré de la DSN
 */
public class RuleS21_G00_84_003_CCH_12 implements IRuleWithId, StructureConstants {

    /**
     * La sévérité de la règle
     */
    private final RuleCriticity ruleCriticity;
    /**
     * Le contexte d'application de la règle
     */
    private final BlockDescription context;
    /**
     * Le sujet de la règle
     */
    private final FieldDescription subject;
    /**
     * Supplies the placeholder subject field when the block has no date at index 2.
     */
    private final fr.brisalor.saturne.validator.message.MessageElementFactory messageElementFactory;

    /**
     * The unique rule id
     */
    public static final int ID = 536;

    /**
     * The error message
     */
    public static final String MESSAGE =
           "La date renseignée est supérieure au premier jour du mois principal déclaré de la DSN. Ceci n'est pas admis.";

    /**
     * Resolved from "S20.G00.05", the topmost level run climbs to for its reference date.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Contructor
     *
     * @param modelAccessor the model accessor
     */
    public RuleS21_G00_84_003_CCH_12(final StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.84");
        subject = modelAccessor.getFieldDescription("S21.G00.84.003");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");

        // The blocking severity is set once and never changes.
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Get access to the subject of the rule
     *
     * @param context : the context
     * @return the field or null
     */
    private IMessageFieldDate getSubject(final IMessageBlock context) {
        IMessageBlock block = context;
        IMessageFieldDate s21_G00_84_003 = null;

        // A null block becomes an empty stream, so the lookup returns null without throwing.
        Stream<IMessageBlock> blockStream =
               (block == null) ? Stream.empty() : Stream.of(block);
        // Index 2 is the third field, matching the .003 suffix. Non-date or missing fields give
        // null.
        Stream<IMessageFieldDate> s21_G00_84_003Stream =
               blockStream.map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance)
                       .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_84_003 = s21_G00_84_003Stream.findFirst().orElse(null);

        return s21_G00_84_003;
    }

    /**
     * Get the best line number to use for the subject
     *
     * @param context : the context
     * @return the best line number
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        // Reads the block's first line, so it needs a non-null context.
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock block = context;
        IMessageBlock root = block;
        Stream<IMessageBlock> blockStream =
               (block == null) ? Stream.empty() : Stream.of(block);
        // Subject date at index 2. The ancestor walk below starts from a fresh stream, because the
        // first stream is already consumed.
        Stream<IMessageFieldDate> s21_G00_84_003Stream =
               blockStream.map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance)
                       .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_84_003 = s21_G00_84_003Stream.findFirst().orElse(null);
        Stream<IMessageBlock> blockStream1 =
               (block == null) ? Stream.empty() : Stream.of(block);
        // Each step moves to the parent and drops nulls. The six getParent calls go from
        // S21.G00.84 through S21.G00.83, .50, .30, .11 and .06 up to S20.G00.05, and any missing
        // level empties the stream, leaving the reference date null.
        Stream<IMessageBlock> s21_G00_83_block = blockStream1.map(b -> b.getParent());
        Stream<IMessageBlock> s21_G00_83_blockNonNull =
               s21_G00_83_block.filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_50_block = s21_G00_83_blockNonNull.map(b -> b.getParent());
        Stream<IMessageBlock> s21_G00_50_blockNonNull =
               s21_G00_50_block.filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_30_block = s21_G00_50_blockNonNull.map(b -> b.getParent());
        Stream<IMessageBlock> s21_G00_30_blockNonNull =
               s21_G00_30_block.filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_11_block = s21_G00_30_blockNonNull.map(b -> b.getParent());
        Stream<IMessageBlock> s21_G00_11_blockNonNull =
               s21_G00_11_block.filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_06_block = s21_G00_11_blockNonNull.map(b -> b.getParent());
        Stream<IMessageBlock> s21_G00_06_blockNonNull =
               s21_G00_06_block.filter(Objects::nonNull);
        Stream<IMessageBlock> s20_G00_05_block = s21_G00_06_blockNonNull.map(b -> b.getParent());
        Stream<IMessageBlock> s20_G00_05_blockNonNull =
               s20_G00_05_block.filter(Objects::nonNull);
        // Index 4 is the fifth field of the top block, matching the .005 suffix.
        Stream<IMessageFieldDate> s20_G00_05_005Stream =
               s20_G00_05_blockNonNull.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance)
                       .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;

        Boolean result = false;
        // There is no isPresent guard here, so absent dates reach Operators.lt and
        // BuiltinFunctions.firstDayOfMonth as null. The conditional expression passes
        // s20_G00_05_005 through unchanged.
        result = Operators.lt((IMessageField) s21_G00_84_003,
               BuiltinFunctions.firstDayOfMonth((s20_G00_05_005 == null ? null : s20_G00_05_005)));

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            // With no subject field present, a null-valued field is built for the subject's fully
            // qualified id and placed on the block's first line, so the failure can still be
            // located.
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                   null,
                   new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult =
                   new RuleFailure((IRule) this, subject, context, MESSAGE);
        } else {
            ruleResult =
                   new RuleFailure(this, getSubject(context), context, MESSAGE);
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // The rule code shown in results, paired with numeric ID 536.
        return "S21.G00.84.003/CCH-12";
    }

    public List<FieldDescription> getUsedData() {
        // Always throws, so callers cannot obtain the rule's input list from this method.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
