/*
 * Validation rule that fails a context block when two of its child blocks carry the same number.
 * run lists the children returned by getBlock(3) and reads field 2 of each through
 * s21_G00_50_003From. It then compares every ordered pair of distinct children where both numbers
 * are present. If no pair clashes, run returns IRule.SUCCESS. Otherwise it returns a RuleFailure
 * with MESSAGE, anchored on the first numeric field among the children or, when there is none, on
 * a value-less field built from the subject description at the context's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Apart from the final fields set in the constructor, run keeps no state between calls, so each
 * call depends only on the block passed to it.
 */
public class RuleS21_G00_50_003_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 320;

    /**
     * Failure text for every RuleFailure that run builds; in French it says several payment lines
     * for one individual share a payment number.
     */
    public static final String MESSAGE = "Vous avez déclaré plusieurs versements individu avec un même numéro de versement pour un même individu. Ceci n'est pas permis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Resolves the block and field descriptions by code once; the MessageElementFactory built here
     * is what run later uses to create a placeholder field when no child carries a number.
     */
    public RuleS21_G00_50_003_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.50.003");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
        this.ruleCriticity = RuleCriticity.BLOCKING;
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
     * Lazily gathers field 2 of each non-null child from getBlock(3), keeping only
     * IMessageFieldNum instances; a null context yields an empty sequence. The returned Iterable
     * wraps a single stream, so iterator() works only once on it and a second call throws
     * IllegalStateException.
     */
    private Iterable<IMessageFieldNum> getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        Iterable<IMessageFieldNum> s21_G00_50_003 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream == null ? Stream.empty()
            : ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(
                Objects::nonNull
            );
        Stream<IMessageFieldNum> s21_G00_50_003Stream = _s21_G00_50Stream.map(b -> b.getField(2))
            .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(
                Objects::nonNull
            );
        s21_G00_50_003 = s21_G00_50_003Stream::iterator;
        return s21_G00_50_003;
    }

    /**
     * Requires a non-null context, since getFirstLine is called before any null check; the line
     * number locates a placeholder failure field.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        IMessageBlock ctxt = context;
        int lineNumber = ctxt.getFirstLine();
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        return lineNumber;
    }

    /**
     * Returns field 2 of one block when it is an IMessageFieldNum, otherwise null; a null block
     * also gives null, and the isPresent checks in run treat that as an absent number.
     */
    private IMessageFieldNum s21_G00_50_003From(IMessageBlock ctxt) {
        IMessageFieldNum s21_G00_50_003 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s21_G00_50_003Stream = ctxtStream.map(b -> b.getField(2)).filter(
            IMessageFieldNum.class::isInstance
        ).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        s21_G00_50_003 = s21_G00_50_003Stream.findFirst().orElse(null);
        return s21_G00_50_003;
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // The children are collected into a List because the nested checks walk them once per
        // outer element, and a plain stream could be consumed only once.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> s21_G00_50Stream = ctxtStream == null ? Stream.empty()
            : ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(
                Objects::nonNull
            );
        Iterable<IMessageBlock> s21_G00_50 = s21_G00_50Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream1 == null ? Stream.empty()
            : ctxtStream1.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(
                Objects::nonNull
            );
        Stream<IMessageFieldNum> s21_G00_50_003Stream = _s21_G00_50Stream.map(b -> b.getField(2))
            .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(
                Objects::nonNull
            );
        Iterable<IMessageFieldNum> s21_G00_50_003 = s21_G00_50_003Stream.collect(
            Collectors.toList()
        );
        IRuleResult ruleResult = null;
        Boolean result = false;
        // every pair of distinct payments that both carry a number must have different numbers
        result = Operators.every(s21_G00_50, new Predicate<IMessageBlock>() {

            @Override
            public boolean test(final IMessageBlock firstBlock) {
                boolean result = Operators.every(s21_G00_50, new Predicate<IMessageBlock>() {

                    @Override
                    public boolean test(final IMessageBlock secondBlock) {
                        // Blocks are compared by identity, so a block paired with itself passes. A
                        // pair where either number is absent also passes, so missing numbers never
                        // fail this rule. For example, with children A=1, B=2, C=1, the pair (A,
                        // C) has both numbers present and neq(1, 1) is false, so both the inner
                        // and the outer checks become false.
                        boolean result = firstBlock != secondBlock && BuiltinFunctions.isPresent(
                            s21_G00_50_003From(firstBlock)
                        ) && BuiltinFunctions.isPresent(s21_G00_50_003From(secondBlock)) ? Operators.neq(
                            (IMessageField) s21_G00_50_003From(firstBlock),
                            (IMessageField) s21_G00_50_003From(secondBlock)
                        ) : true;
                        return result;
                    }
                });
                return result;
            }
        });
        // Every pair passed, so no failure location is needed.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(
                getSubject().getFullQualifiedId(), null, new SequentialLocalizer(
                    getSubjectBestLineNumber(context)
                )
            );
            ruleResult = new RuleFailure(
                (IRule) this, (IMessageField) subject, context, MESSAGE
            );
        } else {
            // getSubject is called afresh for hasNext and for next because each returned Iterable
            // gives only one iterator. The reported field is the first numeric one among the
            // children, which need not be one of the clashing pair.
            IMessageField<?> subject = getSubject(context).iterator().hasNext() ? (IMessageField) getSubject(
                context
            ).iterator().next() : null;
            // No child has a numeric field 2, so a field with a null value is created at the
            // context's first line to give the failure a location.
            if (subject == null) {
                subject = (IMessageField) messageElementFactory.createMessageField(
                    getSubject().getFullQualifiedId(), null, new SequentialLocalizer(
                        getSubjectBestLineNumber(context)
                    )
                );
                ruleResult = new RuleFailure(
                    (IRule) this, (IMessageField) subject, context, MESSAGE
                );
            } else {
                // The failure is attached to an existing field from the message rather than to a
                // placeholder.
                ruleResult = new RuleFailure(
                    (IRule) this, (IMessageField) subject, context, MESSAGE
                );
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // Rule code reported with failures; it pairs the subject field code with the check label.
        return "S21.G00.50.003/CCH-11";
    }

    public List<FieldDescription> getUsedData() {
        // Any call throws UnsupportedOperationException, so callers must not rely on this rule
        // listing its inputs.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
