/*
 * Blocking consistency check on block S89.G00.91: when field S89.G00.91.009 is present, field
 * S89.G00.91.010 must be present as well, or the block fails with MESSAGE, which objects to a
 * postal code given without its locality. The constructor resolves the block and field
 * descriptions from the accessor once. run reads both fields by position from the block it is
 * given and decides through BuiltinFunctions.isPresent. Every failure is located on the .010
 * field, so when that field is missing, run builds an empty one placed at the block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_91_010_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identifier reported by getUniqueId; getCode gives the textual rule code instead.
     */
    public static final int ID = 635;
    public static final String MESSAGE = "Vous avez renseigné un code postal pour cette adresse sans renseigner la localité correspondante. Ceci n\'est pas admis.";
    /**
     * Resolved once in the constructor and returned unchanged by getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS89_G00_91_010_CCH_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.91");
        this.subject = modelAccessor.getFieldDescription("S89.G00.91.010");
        // Used by run only on failure, to create an empty .010 field that gives the error a
        // position.
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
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
     * Reads field .010, stored at index 9, one below its field number (index 8 holds .009).
     * Returns null for a null block, a missing field, or a field that is not an
     * IMessageFieldAlphanum.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        final IMessageBlock ctxt = context;

        IMessageFieldAlphanum S_89_G00_91_010_Temp = null;
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> S_89_G00_91_010Stream = ctxtStream.map(b -> b.getField(9))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        return S_89_G00_91_010_Temp = S_89_G00_91_010Stream.findFirst().orElse(null);

    }

    /**
     * Failures on a missing field are placed on the block's first line.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {

        final IMessageBlock ctxt = context;
        @SuppressWarnings("unused")
        final IMessageBlock root = ctxt;
        // A zero-or-one-element stream lets a null block yield null fields instead of throwing.
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> S_89_G00_91_009Stream = ctxtStream.map(b -> b.getField(8))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        final IMessageFieldAlphanum S_89_G00_91_009 = S_89_G00_91_009Stream.findFirst().orElse(null);
        // A second stream is needed because the first one was already consumed by findFirst.
        final Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> S_89_G00_91_010Stream = ctxtStream2.map(b -> b.getField(9))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        final IMessageFieldAlphanum S_89_G00_91_010 = S_89_G00_91_010Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;

        Boolean result = false;
        // Implication .009 ⇒ .010: with .009 absent, the rule passes whatever .010 holds. Example:
        // .009 present and .010 missing gives isPresent true, then false, so the block fails.
        result = BuiltinFunctions.isPresent(S_89_G00_91_009) ? BuiltinFunctions.isPresent(S_89_G00_91_010) : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {

            // The failure needs a field to point at. A missing .010 is replaced by an empty field
            // carrying its fully qualified id and a SequentialLocalizer on the block's first line.
            if (getSubject(context) == null) {
                final IMessageField<?> S_89_G00_91_010Temp = (IMessageField<?>) messageElementFactory
                        .createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, S_89_G00_91_010Temp, context, MESSAGE);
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
        return "S89.G00.91.010/CCH-11";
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
