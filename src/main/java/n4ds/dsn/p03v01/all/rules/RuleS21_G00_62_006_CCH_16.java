/*
 * Checks one S21.G00.62 block against the blocking rule S21.G00.62.006/CCH-16. When the
 * termination code is present and differs from "099", and the parent block's recourse code equals
 * "05", the last-day date must be present. run reads the three fields into local variables,
 * evaluates that condition once, and returns IRule.SUCCESS or a RuleFailure with MESSAGE. The
 * constructor fixes the descriptions, criticity and message factory, and run keeps nothing between
 * calls.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Si l'on renseigne un motif de rupture (S21.G00.62.002) autre que Annulation
 * (099) et que le motif de recours (S21.G00.40.021) vaut 05, il faut renseigner
 * le dernier jour travaillé et payé (S21.G00.62.006).
 * 
 * @code S21.G00.62.006/CCH-16
 */
public class RuleS21_G00_62_006_CCH_16 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    /**
     * Description of the last-day field; its full qualified id is used for the placeholder subject
     * when the block has no such date.
     */
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 434;

    public static final String MESSAGE = "Vous n'avez pas renseigné le dernier jour travaillé et payé au salaire habituel alors que le motif de rupture de contrat est différent de \"099 - Annulation\" ou que le motif de recours est différent de \"05 - contrat d'usage\". Ceci n'est pas admis.";

    /**
     * Taken from the "S21.G00.40" id, the enclosing level from which run reads the recourse code.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_62_006_CCH_16(final StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.62");
        subject = modelAccessor.getFieldDescription("S21.G00.62.006");
        messageElementFactory = new MessageElementFactory(modelAccessor);

        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return 434;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns the index-5 field if it is a date field, otherwise null, including for a null block;
     * used only when building a failure.
     */
    private IMessageFieldDate getSubject(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_62_006 = null;
        final Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        final Stream<IMessageFieldDate> s21_G00_62_006Stream = ctxtStream.map(b -> b.getField(5))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_62_006 = s21_G00_62_006Stream.findFirst().orElse(null);
        return s21_G00_62_006;
    }

    /**
     * The block's first line, used to place a placeholder subject; requires a non-null context.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // Each lookup rebuilds the one-element stream because a stream cannot be traversed twice;
        // a null block makes every local null.
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // Index 1, kept only if it is an alphanumeric field, read as the termination code
        // S21.G00.62.002.
        final Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = ctxtStream.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
        ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // Goes to the enclosing block and reads its index-19 alphanumeric field as the recourse
        // code S21.G00.40.021.
        final Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageFieldAlphanum> s21_G00_40_021Stream = _s21_G00_40Stream.map(b -> b.getField(19))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_40_021 = s21_G00_40_021Stream.findFirst().orElse(null);
        ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // Index 5 date, the last day whose presence the rule demands.
        final Stream<IMessageFieldDate> s21_G00_62_006Stream = ctxtStream.map(b -> b.getField(5))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        final IMessageFieldDate s21_G00_62_006 = s21_G00_62_006Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Works as an implication: when all three conditions hold, the result is whether the last
        // day is present, and in every other case it is true. The && short-circuits, so the
        // recourse code is compared only when the termination code is present and not "099".
        // Example: code other than "099", recourse "05" and no last day fails. The same block with
        // code "099", or with recourse other than "05", passes.
        result = BuiltinFunctions.isPresent(s21_G00_62_002) && Operators.neq(s21_G00_62_002, "099")
                && Operators.eq(s21_G00_40_021, "05") ? BuiltinFunctions.isPresent(s21_G00_62_006) : true;
        // The boxed result comes from Boolean.valueOf, which yields the Boolean.TRUE constant for
        // true, so comparing by identity is enough.
        if (Boolean.TRUE == result)
            ruleResult = IRule.SUCCESS;
        else {
            // If no date field sits at index 5, a null-valued placeholder for S21.G00.62.006 is
            // placed at the block's first line so the failure can still point at it.
            if (getSubject(context) == null) {
                final IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                        new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.62.006/CCH-16";
    }

    /**
     * Always throws; this rule offers no list of the data it uses.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * The parent level description passed in at construction, returned unchanged.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
