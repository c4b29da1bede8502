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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_91_011_CRE_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identifier reported by getUniqueId.
     */
    public static final int ID = 636;
    public static final String MESSAGE = "valeurs autorisées";
    private final MessageElementDescription deepestAncestor;
    /**
     * Kept after construction because run hands it to isInExternalRef for the reference lookup.
     */
    private final StandardAccessor modelAccessor;

    public RuleS89_G00_91_011_CRE_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.91");
        this.subject = modelAccessor.getFieldDescription("S89.G00.91.011");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Resolved once here and returned unchanged by getDeepestAncestor.
        deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Reads field .011 at index 10, one below its field number; returns null for a null block, a
     * missing field or a non-alphanumeric field.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        final IMessageBlock ctxt = context;

        IMessageFieldAlphanum S_89_G00_91_011_Temp = null;
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> S_89_G00_91_011Stream = ctxtStream.map(b -> b.getField(10))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        return S_89_G00_91_011_Temp = S_89_G00_91_011Stream.findFirst().orElse(null);

    }

    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {

        final IMessageBlock ctxt = context;
        @SuppressWarnings("unused")
        final IMessageBlock root = ctxt;
        // Wrapping the block in a zero-or-one-element stream turns a null block into a null field
        // rather than an exception.
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> S_89_G00_91_011Stream = ctxtStream.map(b -> b.getField(10))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        final IMessageFieldAlphanum S_89_G00_91_011 = S_89_G00_91_011Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;

        Boolean result = false;
        // A missing .011 short-circuits to true, so the reference is consulted only for a present
        // field. Example: .011 present but not in the reference gives isInExternalRef false, so
        // the block fails.
        result = BuiltinFunctions.isPresent(S_89_G00_91_011) ? BuiltinFunctions.isInExternalRef(
                modelAccessor,
                "csv://NEODESP27-PAY-P27V01#1",
                S_89_G00_91_011 == null ? null : S_89_G00_91_011)
                : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {

            // Picks the field the failure points at. When the block yields none, an empty field is
            // built with the .011 qualified id and a SequentialLocalizer on the block's first
            // line.
            if (getSubject(context) == null) {
                final IMessageField<?> S_89_G00_91_011Temp = (IMessageField<?>) messageElementFactory
                        .createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, S_89_G00_91_011Temp, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }

        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.91.011/CRE-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
