/*
 * Requires, as a blocking rule run on S89.G00.87 blocks, the numeric field at index 3 of the block
 * whenever the alphanumeric field at index 0 equals "02". Any other code value makes the rule
 * pass. run reads both fields from the block through one-element streams, rebuilding the stream
 * for the second read. The outcome is either the shared SUCCESS result or a RuleFailure with the
 * fixed message. That failure reports the index 3 field, looked up again by the private
 * getSubject, or a placeholder at the block's first line when it cannot be read.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * All fields are final and set in the constructor, and run keeps everything else in local
 * variables, so no state carries over between evaluated blocks.
 */
public  class  RuleS89_G00_87_004_CCH_11        implements IRuleWithId, StructureConstants {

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
    public static final int ID = 585;

    // Message of the current rule
    public static final String MESSAGE = "Dans un contexte d'acquisition, vous devez obligatoirement renseigner une rubrique \"Fraction du gain d'acquisition de source française - S89.G00.87.004\".";

    /**
     * Element describing the deepest common ancestor of all data used by the rule.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Constructor.
     */
    public RuleS89_G00_87_004_CCH_11(StandardAccessor accessor) {

        this.context = accessor.getBlockDescription("S89.G00.87");
        this.subject = accessor.getFieldDescription("S89.G00.87.004");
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
     * Repeats run's lookup of index 3 as a numeric field, so a failure is attached to the required
     * field; a null block or a field of another type gives null.
     */
    private IMessageFieldNum getSubject(IMessageBlock context) {

        IMessageFieldNum s89_G00_87_004 = null;
        Stream<IMessageBlock> ctxtStream;

        IMessageBlock ctxt = context;

        ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s89_G00_87_004Stream = ctxtStream
            .map(b -> b.getField(3))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
        s89_G00_87_004 = s89_G00_87_004Stream.findFirst().orElse(null);

        return s89_G00_87_004;
    }

    /**
     * Expects a non-null context, since it reads the block's first line; that line positions the
     * placeholder field when the required field is missing.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Evaluates one context block: reads the code field and the conditional field, then maps the
     * outcome to SUCCESS or to a RuleFailure.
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
        // one-element stream is built for the second field.
        ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s89_G00_87_004Stream = ctxtStream
            .map(b -> b.getField(3))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldNum s89_G00_87_004 = s89_G00_87_004Stream.findFirst().orElse(null);

        // Rule implementation
        result = Operators.eq((IMessageField) s89_G00_87_001, "02")?BuiltinFunctions.isPresent(s89_G00_87_004):true;
        // result reflects the conditional check. A code of "02" with the index 3 field present
        // passes, and "02" without it fails. Any other code passes without isPresent being called.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When the index 3 field cannot be read, a null-valued field carrying the subject's
            // qualified id and the block's first line is created so the failure still has a name
            // and a position.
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
        return "S89.G00.87.004/CCH-11";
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
