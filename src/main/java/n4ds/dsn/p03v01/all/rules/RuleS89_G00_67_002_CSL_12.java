/*
 * Checks, as a blocking rule run on each S89.G00.67 block, that the alphanumeric field at index 1
 * of the block contains no whitespace. run pulls that field out of the block through a one-element
 * stream and applies the pattern only when the field is present. It then returns the shared
 * SUCCESS result or a RuleFailure carrying the fixed message. On failure the private getSubject
 * reads the same field again so the failure points at it, and a placeholder located at the block's
 * first line stands in when that read finds nothing.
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

/**
 * All fields are final and set in the constructor, and run works only on local variables, so no
 * state carries over from one evaluated block to the next.
 */
public  class  RuleS89_G00_67_002_CSL_12        implements IRuleWithId, StructureConstants {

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
    public static final int ID = 583;

    // Message of the current rule
    public static final String MESSAGE = "Vous avez déclaré un individu avec un NTT contenant une \"espace\". Ceci n'est pas admis.";

    /**
     * Element describing the deepest common ancestor of all data used by the rule.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Constructor.
     */
    public RuleS89_G00_67_002_CSL_12(StandardAccessor accessor) {

        // Descriptions are resolved once here by their dotted identifiers; run reads values by
        // field index instead and uses the subject description only to name a placeholder field.
        this.context = accessor.getBlockDescription("S89.G00.67");
        this.subject = accessor.getFieldDescription("S89.G00.67.002");
        this.messageElementFactory = new MessageElementFactory(accessor);
        this.modelAccessor = accessor;

        // Same identifier as the context, because every value this rule reads sits in that one
        // block.
        this.deepestAncestor = accessor.getFieldDescription("S89.G00.67");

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
     * Repeats the index 1 lookup that run performs, so a failure is attached to the very field
     * that was tested; a null block, a null field or a field of another type all give null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {

        IMessageFieldAlphanum s89_G00_67_002 = null;
        Stream<IMessageBlock> ctxtStream;

        IMessageBlock ctxt = context;

        ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s89_G00_67_002Stream = ctxtStream
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s89_G00_67_002 = s89_G00_67_002Stream.findFirst().orElse(null);

        return s89_G00_67_002;
    }

    /**
     * Expects a non-null context, since it reads the block's first line; that line positions the
     * placeholder field built when the subject is missing.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Evaluates one context block: reads the field, tests it, and maps the boolean outcome to
     * SUCCESS or to a RuleFailure.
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

        // A null context yields an empty stream, so the field below ends up null instead of the
        // lookup throwing.
        ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // The isInstance filter drops a null or non-alphanumeric result of getField, which then
        // leaves null after findFirst.
        Stream<IMessageFieldAlphanum> s89_G00_67_002Stream = ctxtStream
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s89_G00_67_002 = s89_G00_67_002Stream.findFirst().orElse(null);

        // Rule implementation
        result = BuiltinFunctions.isPresent(s89_G00_67_002)?BuiltinFunctions.matchesString(s89_G00_67_002==null?null:(IMessageFieldAlphanum) s89_G00_67_002, "[^\\s]*"):true;
        // result is true when the field is absent, and otherwise only when its value matches
        // [^\s]*, a run of non-whitespace characters; a value such as "A B" cannot match that
        // pattern as a whole, so it fails.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When the subject cannot be read, a field with a null value, the subject's qualified
            // id and the block's first line is created so the failure still has a name and a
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
        return "S89.G00.67.002/CSL-12";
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
