/*
 * Declares a BLOCKING check on a date field of an S89.G00.89 block, reported with MESSAGE. run
 * reads the field at position 4 and keeps it only if it is an IMessageFieldDate. It then evaluates
 * a ternary whose condition and true branch are the same BuiltinFunctions.isPresent call, and
 * whose false branch is true. A false outcome yields a RuleFailure attached to the field, or to a
 * placeholder built from its description. Any other outcome yields IRule.SUCCESS.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_89_005_CSL_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Must match the literal 615 returned by getUniqueId.
     */
    public static final int ID = 615;
    public static final String MESSAGE = "La date d'acquisition des titres que vous avez renseignée ne respecte pas les contraintes calendaires.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS89_G00_89_005_CSL_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.89");
        this.subject = modelAccessor.getFieldDescription("S89.G00.89.005");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Names the rule's own S89.G00.89 block as the deepest ancestor through
        // getFieldDescription.
        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.89");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return 615;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns null when the block is null, has no field at position 4, or holds a field there that
     * is not an IMessageFieldDate.
     */
    private IMessageFieldDate getSubject(final IMessageBlock context) {
        IMessageFieldDate s89_G00_89_005;
        {
            Stream<IMessageBlock> blockStream = (context==null ? Stream.empty() : Stream.of(context));
            Stream<IMessageFieldDate> s89_G00_89_005Stream = blockStream
                .map(b -> b.getField(4))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull)
            ;
            s89_G00_89_005 = s89_G00_89_005Stream.findFirst().orElse(null);
        }

        return s89_G00_89_005;
    }


    /**
     * Uses the block's first line for placing a placeholder field, so it needs a non-null block.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageFieldDate s89_G00_89_005;
        {
            IMessageBlock root = context;
            Stream<IMessageBlock> blockStream = (context==null ? Stream.empty() : Stream.of(context));
            // The type filter runs before the cast, so a non-date value at position 4 becomes null
            // rather than throwing ClassCastException.
            Stream<IMessageFieldDate> s89_G00_89_005Stream = blockStream
                .map(b -> b.getField(4))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull)
            ;
            s89_G00_89_005 = s89_G00_89_005Stream.findFirst().orElse(null);
        }

        IRuleResult result0 = null;
        Boolean temp0 = false;
        temp0 = ((BuiltinFunctions.isPresent(s89_G00_89_005))) ? ((BuiltinFunctions.isPresent(s89_G00_89_005)))
            : (true);
        if (temp0) {
            result0 = IRule.SUCCESS;
        } else {
            // When no date field exists, createMessageField makes one from the subject
            // description's full id with a null value at the block's first line. Otherwise the
            // found field is attached.
            if (getSubject(context) == null) {
                IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                result0 = new RuleFailure(this, subject,context, MESSAGE);
            } else {
                result0 = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        return result0;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.89.005/CSL-11";
    }

    /**
     * Throws UnsupportedOperationException for every call.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
