/*
 * Checks one S21.G00.11 block and fails, blocking, when two of the child blocks returned by
 * getBlock(1) carry equal values in their field at index 4. run collects the children into a list
 * and compares the field of every ordered pair of distinct children, reading each field through
 * s21_G00_15_005From. On failure the report points at the first alphanumeric index 4 field found
 * among the children. If there is no such field, it points at a placeholder on the parent block's
 * first line.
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

public class RuleS21_G00_15_005_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 89;
    /**
     * French failure text attached unchanged to each RuleFailure.
     */
    public static final String MESSAGE="Vous avez déclaré plusieurs adhésions Prévoyance (S21.G00.15) avec le même identifiant technique adhésion. Ceci n'est pas permis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_15_005_CCH_11(StandardAccessor modelAccessor) {
        // The rule runs on the parent block rather than on each child because uniqueness can only
        // be judged across all children together. The subject descriptor still names the child
        // field.
        this.context = modelAccessor.getBlockDescription("S21.G00.11");
        this.subject = modelAccessor.getFieldDescription("S21.G00.15.005");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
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
     * Returns a lazy Iterable over the alphanumeric index 4 fields of all children; it is never
     * null and is empty for a null block. It is backed by a single stream, so only its first
     * iterator() call can succeed. Callers therefore call this method again each time they need to
     * iterate.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock _context) {
        IMessageBlock block = _context;
        Iterable<IMessageFieldAlphanum> s21_G00_15_005=null;
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        // getBlock(1) yields a collection of children, flattened here into one stream with null
        // entries dropped.
        Stream<IMessageBlock> _s21_G00_15Stream = blockStream == null ? Stream.empty() : blockStream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
        var s21_G00_15_005Stream = _s21_G00_15Stream.map(b -> b.getField(4))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_15_005=s21_G00_15_005Stream::iterator;
        return s21_G00_15_005;
    }

    /**
     * The parent's first line is used as the location of a synthesized field.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        IMessageBlock block = context;
        int lineNumber = block.getFirstLine();
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        return lineNumber;
    }
    /**
     * Reads one child's field at index 4. It returns null when the block is null or the field is
     * not alphanumeric.
     */
    private IMessageFieldAlphanum s21_G00_15_005From(IMessageBlock block){
        IMessageFieldAlphanum s21_G00_15_005 = null;
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        var s21_G00_15_005Stream = blockStream.map(b -> b.getField(4))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_15_005 = s21_G00_15_005Stream.findFirst().orElse(null);
        return  s21_G00_15_005;
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock block = context;
        IMessageBlock root = block;
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        // Children are collected into a list so that both the outer and the inner pass of the
        // pairwise check can walk them. A stream could be traversed only once.
        Stream<IMessageBlock> s21_G00_15Stream = blockStream == null ? Stream.empty() : blockStream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_15 = s21_G00_15Stream.collect(Collectors.toList());
        Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageBlock> _s21_G00_15Stream = blockStream1 == null ? Stream.empty() : blockStream1.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
        var s21_G00_15_005Stream = _s21_G00_15Stream.map(b -> b.getField(4))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_15_005 = s21_G00_15_005Stream.collect(Collectors.toList());

        IRuleResult ruleResult=null;
        Boolean result = (false);
        // The nested every calls compare each child x with each child y. The x!=y test compares
        // identity, so a block is never matched with itself, while two distinct blocks with equal
        // values fail. For example, children holding A, B, A make neq return false for the
        // first/third pair, so the inner every is false for x = first and the rule fails. Each
        // pair is checked in both orders, so work grows with the square of the child count.
        result= (Operators.every(s21_G00_15, new Predicate<IMessageBlock>() {

            @Override
            public boolean test(IMessageBlock x) {
                boolean result = Operators.every(s21_G00_15, new Predicate<IMessageBlock>() {

                    @Override
                    public boolean test(IMessageBlock y) {
                        boolean result = (x!=y? Operators.neq((IMessageField) s21_G00_15_005From(x), (IMessageField) s21_G00_15_005From(y)) : true);
                        return result;
                    }
                });
                return result;
            }
        }));
        if(result) {

            ruleResult = IRule.SUCCESS;
        }
        else {
            if(getSubject(context)==null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject,context,MESSAGE);
            }
            else {
                // The failing pair is not kept, so the report uses the first child field the
                // stream yields. With none, a null-valued field is built from the subject
                // descriptor at the parent's first line.
                IMessageField<?> subject = getSubject(context).iterator().hasNext()? getSubject(context).iterator().next():null;
                if(subject==null){
                    subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                    ruleResult = new RuleFailure(this, subject,context,MESSAGE);
                }
                else {
                    ruleResult = new RuleFailure(this, subject,context,MESSAGE);
                }
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.15.005/CCH-11";
    }

    /**
     * Throws UnsupportedOperationException on every call, so callers must not use it to learn
     * which fields the rule reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
