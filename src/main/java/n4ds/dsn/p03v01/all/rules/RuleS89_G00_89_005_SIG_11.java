/*
 * Checks that a date in an S89.G00.89 block is no later than the last day of the month of a
 * reference date read from the block's parent. Otherwise it reports a NOT_BLOCKING failure with
 * MESSAGE. run takes the block's field at position 4 as the subject and the parent's field at
 * position 4 as the reference, each kept only if it is an IMessageFieldDate. The comparison runs
 * only when both are present, and a missing one makes the rule pass. A failure attaches the
 * subject field, or a placeholder built from its description, as in the rules above.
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

public class RuleS89_G00_89_005_SIG_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Must equal the literal 616 in getUniqueId.
     */
    public static final int ID = 616;
    public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS89_G00_89_005_SIG_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.89");
        this.subject = modelAccessor.getFieldDescription("S89.G00.89.005");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Here the deepest ancestor is the S20.G00.05 description rather than the rule's own
        // block, since the check also reads a value one level up.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        // Failures of this rule are reported as NOT_BLOCKING, unlike the constraint checks above.
        ruleCriticity = RuleCriticity.NOT_BLOCKING;
    }

    public int getUniqueId() {
        return 616;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Reads only the block itself. A null block, or a non-date value at position 4, gives null.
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
     * Places a placeholder field at the block's first line, so the block must be non-null.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageFieldDate s89_G00_89_005;
        // Unlike the subject, this date comes from the parent block, not from context.
        IMessageFieldDate s20_G00_05_005;
        {
            IMessageBlock root = context;
            Stream<IMessageBlock> blockStream = (context==null ? Stream.empty() : Stream.of(context));
            Stream<IMessageFieldDate> s89_G00_89_005Stream = blockStream
                .map(b -> b.getField(4))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull)
            ;
            s89_G00_89_005 = s89_G00_89_005Stream.findFirst().orElse(null);
        }
        {
            // A null block, or a block whose getParent returns null, leaves the stream empty. The
            // reference date then becomes null and the comparison below is skipped.
            Stream<IMessageBlock> blockStream = (context==null ? Stream.empty() : Stream.of(context));
            Stream<IMessageBlock> parentStream = blockStream
                .map(b -> b.getParent())
                .filter(Objects::nonNull)
            ;
            Stream<IMessageFieldDate> s20_G00_05_005Stream = parentStream
                .map(b -> b.getField(4))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull)
            ;
            s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
        }

        IRuleResult result0 = null;
        Boolean temp0 = false;
        // Suppose the reference falls on the 10th of a 30-day month. lastDayOfMonth gives the
        // 30th, so a subject date up to the 30th passes even though it is after the 10th, while
        // the 1st of the next month fails. If either date is absent the ternary yields true.
        temp0 = ((BuiltinFunctions.isPresent(s89_G00_89_005)) && (BuiltinFunctions.isPresent(s20_G00_05_005))) ? ((Operators.le(
            (s89_G00_89_005), (BuiltinFunctions.lastDayOfMonth(((s20_G00_05_005==null?null:s20_G00_05_005)))))))
            : (true);
        if (temp0) {
            result0 = IRule.SUCCESS;
        } else {
            // With no subject field in the block, the failure points at a null-valued field built
            // from the subject's full id at the block's first line. Otherwise it points at the
            // real field.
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
        return "S89.G00.89.005/SIG-11";
    }

    /**
     * Any call throws UnsupportedOperationException, so used data cannot be listed for this rule.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
