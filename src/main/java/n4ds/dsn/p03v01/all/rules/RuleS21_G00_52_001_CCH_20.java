/*
 * Validates one S21.G00.30 block by collecting the S21.G00.52 blocks reached through its child
 * block lists at index 3 and then index 1, and comparing each ordered pair of distinct blocks. The
 * check fails when one block's field 0 equals "009", another block has the same field 4 value, and
 * that other block's field 0 equals "010". On success run returns IRule.SUCCESS. Otherwise it
 * builds a RuleFailure carrying MESSAGE, whose subject is the first S21.G00.52.001 field found or
 * a placeholder field placed at the context's first line. The private helpers supply the per-block
 * field lookups and that fallback subject.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every field is final and set in the constructor, so run only reads its argument and keeps
 * nothing between calls.
 */
public class RuleS21_G00_52_001_CCH_20 implements IRuleWithId,StructureConstants{

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric id returned by getUniqueId, separate from the textual code returned by getCode.
     */
    public static final int ID = 341;
    public static final String MESSAGE = "Vous ne pouvez pas déclarer avoir versé pour un même contrat une indemnité légale spéciale de licenciement et une indemnité légale spécifique de licenciement.";
    /**
     * Resolved with getFieldDescription on the block id S21.G00.30 rather than
     * getBlockDescription, and exposed only through getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;




    /**
     * Resolves the context block, the subject field and the ancestor by their dotted ids; the
     * factory built here is used later to make placeholder subject fields for failures.
     */
    public RuleS21_G00_52_001_CCH_20(StandardAccessor modelAccessor){
        context = modelAccessor.getBlockDescription("S21.G00.30");
        subject = modelAccessor.getFieldDescription("S21.G00.52.001");
        messageElementFactory = new MessageElementFactory(modelAccessor);

        this.modelAccessor=modelAccessor;

        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
        ruleCriticity = RuleCriticity.BLOCKING;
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
     * Lazily walks context, then its index-3 child blocks, then their index-1 child blocks, then
     * field 0, dropping null blocks and fields that are not alphanumeric; a null context gives an
     * empty sequence, and the returned iterable itself is never null.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context){
        IMessageBlock ctxt = context;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_52_001Stream =
                ctxtStream
                        .map(s21_G00_30->s21_G00_30.getBlock(3))
                        .flatMap(Collection::stream)
                        .filter(Objects::nonNull)
                        .map(s21_G00_50->s21_G00_50.getBlock(1))
                        .flatMap(Collection::stream)
                        .filter(Objects::nonNull)
                        .map(s21_G00_52->s21_G00_52.getField(0))
                        .filter(IMessageFieldAlphanum.class::isInstance)
                        .map(IMessageFieldAlphanum.class::cast)
                        .filter(Objects::nonNull)
        ;
        // a fresh iterable per call, backed by a single-use stream
        return s21_G00_52_001Stream::iterator;
    }

    /**
     * Positions a fallback subject at the first line of the context block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context){
        IMessageBlock ctxt = context;
        int lineNumber = ctxt.getFirstLine();
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        return lineNumber;
    }

    /**
     * Reads field 0 of a single S21.G00.52 block, giving null when the block is null or that field
     * is absent or not alphanumeric.
     */
    private IMessageFieldAlphanum s21_G00_52_001From(IMessageBlock ctxt){
        IMessageFieldAlphanum s21_G00_52_001;
        s21_G00_52_001 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        s21_G00_52_001 = ctxtStream
                .map(s21_G00_52->s21_G00_52.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null)
        ;
        return s21_G00_52_001;
    }

    /**
     * Same lookup as s21_G00_52_001From but for field index 4, the value the pair check compares
     * between two blocks.
     */
    private IMessageFieldAlphanum s21_G00_52_006From(IMessageBlock ctxt){
        IMessageFieldAlphanum s21_G00_52_006;
        s21_G00_52_006 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        s21_G00_52_006 = ctxtStream
                .map(s21_G00_52->s21_G00_52.getField(4))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null)
        ;
        return s21_G00_52_006;
    }



    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Collected into a list, unlike getSubject, because the nested every calls below walk it
        // again for each outer element.
        Iterable<IMessageBlock> s21_G00_52 = ctxtStream
                .map(s21_G00_30->s21_G00_30.getBlock(3))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(s21_G00_50->s21_G00_50.getBlock(1))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toList())
        ;
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Iterable<IMessageFieldAlphanum> s21_G00_52_001 = ctxtStream1
                .map(s21_G00_30->s21_G00_30.getBlock(3))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(s21_G00_50->s21_G00_50.getBlock(1))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(s21_G00_52Block->s21_G00_52Block.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
                .collect(Collectors.toList())
        ;
        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Iterable<IMessageFieldAlphanum> s21_G00_52_006 = ctxtStream2
                .map(s21_G00_30->s21_G00_30.getBlock(3))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(s21_G00_50->s21_G00_50.getBlock(1))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(s21_G00_52Block->s21_G00_52Block.getField(4))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
                .collect(Collectors.toList())
        ;

        IRuleResult ruleResult = null;
        Boolean result;

        result = false;
        // Tests every ordered pair, so n blocks cost n*n predicate calls, and both (A,B) and (B,A)
        // are examined.
        result = Operators.every(s21_G00_52, new Predicate<IMessageBlock>() {
            public boolean test(IMessageBlock first) {
                    boolean result = Operators.every(s21_G00_52, new Predicate<IMessageBlock>() {
                        public boolean test(IMessageBlock second) {
                            // Pairs of the same object are skipped. Example: A has 001 "009" and
                            // field 4 "X", B has 001 "010" and field 4 "X"; for pair (A,B) the
                            // condition holds and neq of B's 001 with "010" is false, so the rule
                            // fails. If B's field 4 were "Y", the ternary gives true. Pair (B,A)
                            // passes because B's 001 is "010", not "009".
                            boolean result =
                                            ((first == second)
                                            || ((Operators.eq(s21_G00_52_001From(first), "009") && Operators.eq(s21_G00_52_006From(second), s21_G00_52_006From(first)))
                                            ? (Operators.neq(s21_G00_52_001From(second), "010")) : true))
                            ;
                            return result;
                        }
                    });
                return result;
            }
        });

        // Only the failure path needs a located subject.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            if(getSubject(context)==null){
                IMessageField<?> subject;
                subject=(IMessageField)messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                        null, new SequentialLocalizer(
                                this.getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            }else {
                // Reports against the first S21.G00.52.001 field in document order; each
                // getSubject call builds a new stream, so hasNext and next run on separate
                // iterators over the same blocks.
                IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
                if (subject == null) {
                    // No such field exists, so a field with a null value is created under the
                    // subject's full id, so that the failure still points to a line.
                    subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                            null, new SequentialLocalizer(
                                    this.getSubjectBestLineNumber(context)));
                    ruleResult = new RuleFailure(this, subject, context, MESSAGE);
                } else {

                    ruleResult = new RuleFailure(this, subject, context, MESSAGE);
                }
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
        // Textual rule code, made of the subject field id and the rule label.
        return "S21.G00.52.001/CCH-20";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Callers asking for the used data get an UnsupportedOperationException instead of a list.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Not part of the overridden interface methods; returns the description resolved in the
     * constructor.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
