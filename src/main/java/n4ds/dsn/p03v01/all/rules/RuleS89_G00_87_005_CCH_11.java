/*
 * Ties together two fields of an S89.G00.87 block, as a blocking rule: the date at index 4 must be
 * present exactly when the alphanumeric field at index 0 equals "02". run reads both fields from
 * the block through one-element streams, rebuilding the stream for the second read. It compares
 * the two booleans for equality, so a mismatch in either direction fails. A failure reports the
 * date field, looked up again by the private getSubject, or a placeholder at the block's first
 * line when it cannot be read.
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
 * All fields are final and set in the constructor, and run keeps everything else in local
 * variables, so no state carries over between evaluated blocks.
 */
public  class  RuleS89_G00_87_005_CCH_11        implements IRuleWithId, StructureConstants {

    // A rule is designed to test a subject (a field or block of the message)
    // within a context (a block of the message).

    // Criticity processed by this rule.
    private final RuleCriticity ruleCriticity;

    // Context of the rule, i.e., block within which the subject to be tested is located.
    private final BlockDescription context;

    // Subject of the rule, i.e., field or block which value or presence is tested.
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    // Numeric identifier of the current rule
    public static final int ID = 586;

    // Message of the current rule
    public static final String MESSAGE = "Dans un contexte d'acquisition, vous devez obligatoirement renseigner une date d'attribution. De même, si vous renseignez une date d'attribution vous devez obligatoirement renseigner un code contexte de type \"02 - non\".";

    /**
     * Element describing the deepest common ancestor of all data used by the rule.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Constructor.
     */
    public RuleS89_G00_87_005_CCH_11(StandardAccessor accessor) {

        this.context = accessor.getBlockDescription("S89.G00.87");
        this.subject = accessor.getFieldDescription("S89.G00.87.005");
        this.messageElementFactory = new MessageElementFactory(accessor);
        this.modelAccessor = accessor;

        // Same identifier as the context, because both fields this rule reads sit in that one
        // block.
        this.deepestAncestor = accessor.getFieldDescription("S89.G00.87");

        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return this.context;
    }

    @Override
    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Repeats run's lookup of index 4 as a date field, so a failure is attached to the date; a
     * null block or a field of another type gives null.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {

        IMessageFieldDate s89_G00_87_005 = null;
        Stream<IMessageBlock> ctxtStream;

        IMessageBlock ctxt = context;

        ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s89_G00_87_005Stream = ctxtStream
            .map(b -> b.getField(4))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);
        s89_G00_87_005 = s89_G00_87_005Stream.findFirst().orElse(null);

        return s89_G00_87_005;
    }

    /**
     * Expects a non-null context, since it reads the block's first line; that line positions the
     * placeholder field when the date is missing.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Evaluates one context block: reads the code and the date, checks that they agree, and maps
     * the outcome to SUCCESS or to a RuleFailure.
     */
    @Override
    public IRuleResult run(IMessageBlock context) {

        // Initialization of the rule result
        IRuleResult ruleResult = null;
        Boolean result = false;

        // Variables used by the current rule, read from the context block.
        Stream<IMessageBlock> ctxtStream ;
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;

        // A null context yields an empty stream, so both fields below end up null instead of the
        // lookups throwing.
        ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s89_G00_87_001Stream = ctxtStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s89_G00_87_001 = s89_G00_87_001Stream.findFirst().orElse(null);
        // The previous stream was consumed by findFirst and cannot be traversed again, so a new
        // one-element stream is built for the date lookup.
        ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s89_G00_87_005Stream = ctxtStream
            .map(b -> b.getField(4))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldDate s89_G00_87_005 = s89_G00_87_005Stream.findFirst().orElse(null);

        // Rule implementation
        result = (Operators.eq((IMessageField) s89_G00_87_001, "02") == BuiltinFunctions.isPresent(s89_G00_87_005));
        // result compares "code equals 02" with "date present". A code of "02" with a date passes,
        // and "02" without a date fails. Another code with a date fails, and another code without
        // a date passes.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // With the date unreadable, the failure gets a null-valued field carrying the
            // subject's qualified id and the block's first line, so it still has a name and a
            // position.
            if (this.getSubject(context) == null) {
                IMessageField<?> subject = messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
            }
        }

        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.87.005/CCH-11";
    }

    /**
     * Always throws UnsupportedOperationException, so this rule offers no list of the fields it
     * reads.
     */
    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
