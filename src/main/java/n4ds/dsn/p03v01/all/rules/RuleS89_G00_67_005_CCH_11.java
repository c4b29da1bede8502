/*
 * Checks, as a blocking rule run on S89.G00.67 blocks, that the numeric field at index 4 of the
 * block is not greater than the year of the date at index 4 of the block's parent. run reads the
 * number from the block and the date from its parent, each through a one-element stream. That
 * stream yields null when the block, the parent or a field of the expected type is missing. An
 * absent numeric field passes outright; otherwise the number is compared with le against the year
 * taken from the date. Failures report the numeric field, read again by the private getSubject, or
 * a placeholder at the block's first line when it cannot be read.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * All fields are final and set in the constructor, and run keeps everything else in local
 * variables, so no state carries over between evaluated blocks.
 */
public  class  RuleS89_G00_67_005_CCH_11        implements IRuleWithId, StructureConstants {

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
    public static final int ID = 584;

    // Message of the current rule
    public static final String MESSAGE = "Vous avez déclaré une année de rattachement qui est supérieure aux quatre derniers caractères (Année) du mois principal déclaré au sein de la rubrique \"Date du mois principal déclaré - S20.G00.05.005\". Ceci n'est pas admis.";

    /**
     * Element describing the deepest common ancestor of all data used by the rule.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Constructor.
     */
    public RuleS89_G00_67_005_CCH_11(StandardAccessor accessor) {

        this.context = accessor.getBlockDescription("S89.G00.67");
        this.subject = accessor.getFieldDescription("S89.G00.67.005");
        this.messageElementFactory = new MessageElementFactory(accessor);
        this.modelAccessor = accessor;

        // Points at S20.G00.05 rather than the context block, because the rule reads data from
        // both the context and its parent.
        this.deepestAncestor = accessor.getFieldDescription("S20.G00.05");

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
     * Repeats run's lookup of index 4 as a numeric field, so a failure is attached to the value
     * that was compared; a null block or a field of another type gives null.
     */
    private IMessageFieldNum getSubject(IMessageBlock context) {

        IMessageFieldNum s89_G00_67_005 = null;
        Stream<IMessageBlock> ctxtStream;

        IMessageBlock ctxt = context;

        ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s89_G00_67_005Stream = ctxtStream
            .map(b -> b.getField(4))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
        s89_G00_67_005 = s89_G00_67_005Stream.findFirst().orElse(null);

        return s89_G00_67_005;
    }

    /**
     * Expects a non-null context, since it reads the block's first line; that line positions the
     * placeholder field used when the subject is missing.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Evaluates one context block against its parent: reads both values, compares them, and maps
     * the outcome to SUCCESS or to a RuleFailure.
     */
    @Override
    public IRuleResult run(IMessageBlock context) {

        // Initialization of the rule result
        IRuleResult ruleResult = null;
        Boolean result = false;

        // Variables used by the current rule, read from the context block and its parent.
        Stream<IMessageBlock> ctxtStream ;
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;

        // A null context yields an empty stream, so both values below end up null instead of the
        // lookups throwing.
        ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s89_G00_67_005Stream = ctxtStream
            .map(b -> b.getField(4))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldNum s89_G00_67_005 = s89_G00_67_005Stream.findFirst().orElse(null);
        // The first stream was consumed by findFirst, and a stream can be traversed only once, so
        // a fresh one is built before stepping up to the parent. A block with no parent is
        // filtered out, which leaves the date null.
        ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream
            .map(b -> b.getParent())
            .filter(Objects::nonNull);
        Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream
            .map(b -> b.getField(4))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);

        // Rule implementation
        result = BuiltinFunctions.isPresent(s89_G00_67_005)?Operators.le((IMessageField) s89_G00_67_005, BuiltinFunctions.yearFromDate(s20_G00_05_005==null?null:(IMessageFieldDate) s20_G00_05_005)):true;
        // result is true when the numeric field is absent, and otherwise it is the outcome of
        // le(value, year of the parent date). With a date whose year is Y, a value of Y passes and
        // a value of Y + 1 fails.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // If the numeric field cannot be read, a null-valued field carrying the subject's
            // qualified id and the block's first line is reported instead, so the failure still
            // has a name and a position.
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
        return "S89.G00.67.005/CCH-11";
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
