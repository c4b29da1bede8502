/*
 * Checks, from a S21.G00.30 context block, that two kinds of nested blocks are declared together:
 * those reached through child lists 2, 7 and then 0, and those reached through child lists 3 and
 * then 7. run collects both sets eagerly, compares whether each is present through
 * BuiltinFunctions.isPresent, and returns IRule.SUCCESS when they agree. On a mismatch it builds a
 * RuleFailure whose subject is the first date field at index 0 of the second kind of block, found
 * through getSubject(IMessageBlock). If no such field exists, the subject is a placeholder field
 * with a null value located at the context's first line. The rule reports as BLOCKING with ID 531.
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

/**
 * Rule for S21.G00.83.001 - CCH-11
 */
public class RuleS21_G00_83_001_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 531;
    /**
     * Failure text, in French: a S21.G00.83 block was declared without a S21.G00.72 block, or the
     * reverse, which is refused.
     */
    public static final String MESSAGE = "Soit vous avez déclaré un bloc \"Période d'affiliation à tort à un régime de retraite complémentaire - S21.G00.83\" sans avoir déclaré un bloc \"Affiliation à tort à un régime de Retraite Complémentaire - S21.G00.72\", soit vous avez déclaré un bloc \"Affiliation à tort à un régime de Retraite Complémentaire - S21.G00.72\" sans avoir déclaré un bloc \"Période d'affiliation à tort à un régime de retraite complémentaire - S21.G00.83\". Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_83_001_CCH_11(StandardAccessor modelAccessor) {
        // run receives blocks of this description, while getSubject() names field S21.G00.83.001,
        // which is the field a failure points at.
        context = modelAccessor.getBlockDescription("S21.G00.30");
        subject = modelAccessor.getFieldDescription("S21.G00.83.001");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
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
     * Lazily walks from the context to the children in list 3, then to the children in list 7 of
     * each, and keeps field index 0 of each block when it is a date field. The returned Iterable
     * wraps a single stream, so only one iterator() call works on it and a second throws
     * IllegalStateException. For that reason run calls this method again instead of reusing a
     * result. It never returns null, and a null context gives an empty iteration.
     */
    private Iterable<IMessageFieldDate> getSubject(IMessageBlock context) {

        IMessageBlock ctxt = context;
        Iterable<IMessageFieldDate> s21_G00_83_001 = null;

        java.util.stream.Stream<IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        // Null children are dropped after each flattening step; the indices are fixed positions in
        // the child lists exposed by getBlock.
        java.util.stream.Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream == null ? java.util.stream.Stream.empty() : ctxtStream.map(b -> b.getBlock(3)).flatMap(java.util.Collection::stream).filter(Objects::nonNull);
        java.util.stream.Stream<IMessageBlock> _s21_G00_83Stream = _s21_G00_50Stream.map(b -> b.getBlock(7)).flatMap(java.util.Collection::stream).filter(Objects::nonNull);
        java.util.stream.Stream<IMessageFieldDate> s21_G00_83_001Stream = _s21_G00_83Stream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_83_001 = s21_G00_83_001Stream::iterator;
        return s21_G00_83_001;
    }

    /**
     * Gives the location for a placeholder subject, which is the context block's first line. The
     * context must be non-null, since getFirstLine is called before any check.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {

        IMessageBlock ctxt = context;
        int lineNumber = ctxt.getFirstLine();

        java.util.stream.Stream<IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);

        return lineNumber;
    }

    @Override
    public IRuleResult run(IMessageBlock context) {

        IMessageBlock ctxt = context;
        IMessageBlock rootBlock = ctxt;

        java.util.stream.Stream<IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        // First path: list 2, then list 7 of each, then list 0 of each. It is collected into a
        // list so the stream is consumed once before isPresent inspects it.
        java.util.stream.Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream == null ? java.util.stream.Stream.empty() : ctxtStream.map(b -> b.getBlock(2)).flatMap(java.util.Collection::stream).filter(Objects::nonNull);
        java.util.stream.Stream<IMessageBlock> _s21_G00_71Stream = _s21_G00_40Stream.map(b -> b.getBlock(7)).flatMap(java.util.Collection::stream).filter(Objects::nonNull);
        java.util.stream.Stream<IMessageBlock> s21_G00_72Stream = _s21_G00_71Stream.map(b -> b.getBlock(0)).flatMap(java.util.Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_72 = s21_G00_72Stream.collect(java.util.stream.Collectors.toList());
        java.util.stream.Stream<IMessageBlock> contextStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        // Second path: list 3, then list 7 of each. These are the same blocks whose date fields
        // getSubject reads.
        java.util.stream.Stream<IMessageBlock> _s21_G00_50Stream = contextStream == null ? java.util.stream.Stream.empty() : contextStream.map(b -> b.getBlock(3)).flatMap(java.util.Collection::stream).filter(Objects::nonNull);
        java.util.stream.Stream<IMessageBlock> s21_G00_83Stream = _s21_G00_50Stream.map(b -> b.getBlock(7)).flatMap(java.util.Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_83 = s21_G00_83Stream.collect(java.util.stream.Collectors.toList());

        IRuleResult ruleResult = null;
        Boolean result = false;
        // Passes when both sides are present or both are absent. Example: two blocks on the first
        // path and none on the second give true == false, so the rule fails; none on either path
        // gives false == false, so it passes.
        result = BuiltinFunctions.isPresent(s21_G00_72) == BuiltinFunctions.isPresent(s21_G00_83);
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {

            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));

            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
            // Each getSubject call builds a fresh stream, so hasNext and next run on two separate
            // iterators; next returns the first date field in walk order.
            IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;

            if (subject == null) {

                // When no date field is found, a field described by S21.G00.83.001 stands as the
                // subject, with a null value and located at the context's first line.
                subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));

                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {

                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.83.001/CCH-11";
    }

    /**
     * Not supported by this rule; every call throws UnsupportedOperationException.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
