/*
 * Checks each S21.G00.84 block it is run on: the date at field index 2 must not come after the
 * date at field index 1 of the block's parent, and a blocking failure is reported otherwise. The
 * constructor looks up the context and subject descriptions once through the accessor. run pulls
 * both dates out through one-element streams, compares them, and on failure attaches the real
 * subject field or a new empty placeholder, so every failure has a field to point at. The getters
 * give the validation engine the identifiers and descriptions it uses to select and label the
 * rule.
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

public class RuleS21_G00_84_003_CCH_13 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier returned by getUniqueId; the string returned by getCode is a separate,
     * readable key for the same rule.
     */
    public static final int ID = 537;
    /**
     * Text attached to every RuleFailure this rule creates, whatever made the comparison fail.
     */
    public static final String MESSAGE = "La date renseignée est supérieure à la \"Date de fin de période déclarée à tort - S21.G00.83.002\". Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_84_003_CCH_13(StandardAccessor modelAccessor) {

        context = modelAccessor.getBlockDescription("S21.G00.84");
        subject = modelAccessor.getFieldDescription("S21.G00.84.003");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.83");

        // Always BLOCKING; getCriticity just returns it.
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
     * Reads the subject date the same way run does: index 2 of the block, kept only if it is a
     * date field. A null block, or a missing or non-date field, gives null, which run uses to
     * decide whether a placeholder is needed.
     */
    private IMessageFieldDate getSubject(final IMessageBlock context) {
        // takes the subject field from the context block
        IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_84_003 = null;

                Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
                Stream<IMessageFieldDate> s21_G00_84_003Stream = ctxtStream
                    .map(b -> b.getField(2))
                    .filter(IMessageFieldDate.class::isInstance)
                    .map(IMessageFieldDate.class::cast)
                    .filter(Objects::nonNull);
                s21_G00_84_003 = s21_G00_84_003Stream.findFirst().orElse(null);

        return s21_G00_84_003;
    }

    /**
     * Requires a non-null context. On the failure path this holds, because a null context gives
     * two absent dates and so a success.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        // this returns a rough estimate: the first line of the context block
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {

        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;


                // Wrapping the block in a stream of zero or one element turns a null context into
                // an absent value instead of an exception. The index is the field number minus
                // one, so field 003 is read at index 2.
                Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
                Stream<IMessageFieldDate> s21_G00_84_003Stream = ctxtStream
                    .map(b -> b.getField(2))
                    .filter(IMessageFieldDate.class::isInstance)
                    .map(IMessageFieldDate.class::cast)
                    .filter(Objects::nonNull);
                IMessageFieldDate s21_G00_84_003 = s21_G00_84_003Stream.findFirst().orElse(null);

                // The upper bound comes from the parent block at index 1. A block with no parent
                // gives null here, and the rule then passes.
                Stream<IMessageBlock> ctxtStream1 = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
                Stream<IMessageBlock> _s21_G00_83Stream = ctxtStream1
                    .map(b -> b.getParent())
                    .filter(Objects::nonNull);
                Stream<IMessageFieldDate> s21_G00_83_002Stream = _s21_G00_83Stream
                    .map(b -> b.getField(1))
                    .filter(IMessageFieldDate.class::isInstance)
                    .map(IMessageFieldDate.class::cast)
                    .filter(Objects::nonNull);
                IMessageFieldDate s21_G00_83_002 = s21_G00_83_002Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;

        Boolean result = false;


        // The comparison runs only when both dates are present; if either is missing the rule
        // passes. Otherwise the outcome is whatever Operators.le returns for the subject date
        // against the parent's date, so a subject date later than that bound fails.
        result = (BuiltinFunctions.isPresent(s21_G00_84_003) && BuiltinFunctions.isPresent(s21_G00_83_002)
                  ? Operators.le(s21_G00_84_003, s21_G00_83_002)
                  : true);

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // failure
            if (this.getSubject(context) == null) {
                // actually, we should maybe avoid recalling the selection logic
                // when it's already done here
                final IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory
                    .createMessageField(this.getSubject().getFullQualifiedId(),
                                        null,
                                        new SequentialLocalizer(getSubjectBestLineNumber(context)));

                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
            }
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.84.003/CCH-13";
    }

    /**
     * Throws UnsupportedOperationException on every call, so callers cannot use it to find out
     * which fields the rule reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
