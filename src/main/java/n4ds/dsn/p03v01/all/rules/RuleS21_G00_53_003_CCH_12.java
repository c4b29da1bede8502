/*
 * Checks a block for one condition and reports a blocking failure when it fails. The condition
 * applies only when the block's alphanumeric field at index 2 equals "31". In that case the block
 * three parent steps up must hold, among its child blocks at index 2, one whose field 8 equals
 * field 2 of the block's direct parent and whose field 3 is "352a" or "352A". The constructor
 * resolves the model descriptions once. `run` then walks up and down the message tree from the
 * block it is given and returns either `IRule.SUCCESS` or a `RuleFailure` carrying `MESSAGE`.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * All fields are final and set in the constructor, and `run` writes none of them, so each call
 * depends only on the block passed in.
 */
public class RuleS21_G00_53_003_CCH_12 implements IRuleWithId,StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 360;
    /**
     * Text attached to every `RuleFailure` this rule returns.
     */
    public static final String MESSAGE = "Vous avez déclaré rémunérer votre salarié à la pige alors qu'il n'est pas journaliste (code PCS-ESE différent de 352a). Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Descriptions are looked up by id through the accessor once, here, rather than on each `run`;
     * criticity is fixed to `BLOCKING`.
     */
    public  RuleS21_G00_53_003_CCH_12 (StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.53");
        this.subject = modelAccessor.getFieldDescription("S21.G00.53.003");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");;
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
     * Returns the block's field at index 2 only when it is an `IMessageFieldAlphanum`, and null
     * when the block is null or the field is absent or of another type; `run` uses the null case
     * to choose how to build its failure.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        final IMessageBlock block = context;
        IMessageFieldAlphanum s21_G00_53_003 = null;
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_53_003Stream = blockStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_53_003 = s21_G00_53_003Stream.findFirst().orElse(null);
        return s21_G00_53_003;
    }

    /**
     * Used to place a synthetic subject field on the block's first line; needs a non-null block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Reads field 3 of one candidate child block, with the same null-to-null handling as
     * `getSubject`; called from the predicate in `run`.
     */
    private IMessageFieldAlphanum s21_G00_40_004From(IMessageBlock block) {
        IMessageFieldAlphanum s21_G00_40_004 = null;
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_40_004Stream = blockStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_40_004 = s21_G00_40_004Stream.findFirst().orElse(null);
        return s21_G00_40_004;
    }

    /**
     * Reads field 8 of one candidate child block, to be compared with field 2 of the checked
     * block's parent.
     */
    private IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock block) {
        IMessageFieldAlphanum s21_G00_40_009 = null;
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = blockStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
        return s21_G00_40_009;
    }


    @Override
    public IRuleResult run(IMessageBlock context) {
        final IMessageBlock block = context;
        final IMessageBlock root = block;
        // A Java `Stream` can be consumed only once, so each lookup below starts a fresh stream
        // from the same block rather than reusing one.
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_53_003Stream = blockStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_53_003 = s21_G00_53_003Stream.findFirst().orElse(null);
        Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
        // Three `getParent` steps climb the tree; a null parent at any step is filtered out and
        // leaves the stream empty, so the child list gathered next is then empty too.
        Stream<IMessageBlock> _s21_G00_51Stream = blockStream1.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_51Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        // `getBlock(2)` returns a collection per ancestor, flattened here into the candidate child
        // blocks.
        Stream<IMessageBlock> s21_G00_40Stream = _s21_G00_30Stream == null ? Stream.empty() : _s21_G00_30Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        // Collected into a list so the predicate below can iterate the candidates.
        Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
        Stream<IMessageBlock> blockStream2 = block == null ? Stream.empty() : Stream.of(block);
        // Only one parent step here: this compared value is field 2 of the direct parent, not of
        // the top ancestor.
        Stream<IMessageBlock> _s21_G00_51Stream1 = blockStream2.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = _s21_G00_51Stream1.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
        Stream<IMessageBlock> blockStream3 = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageBlock> _s21_G00_51Stream2 = blockStream3.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_50Stream1 = _s21_G00_51Stream2.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream1 = _s21_G00_50Stream1.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream1 == null ? Stream.empty() : _s21_G00_30Stream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
        Stream<IMessageBlock> blockStream4 = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageBlock> _s21_G00_51Stream3 = blockStream4.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_50Stream2 = _s21_G00_51Stream3.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream2 = _s21_G00_50Stream2.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_40Stream1 = _s21_G00_30Stream2 == null ? Stream.empty() : _s21_G00_30Stream2.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_40_004Stream = _s21_G00_40Stream1.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_40_004 = s21_G00_40_004Stream.collect(Collectors.toList());
        IRuleResult ruleResult = null;
        Boolean result = false;
        // When field 2 is not "31" the rule passes at once. Otherwise it passes only if some
        // candidate matches, for example parent field 2 "A1" and a candidate with field 8 "A1" and
        // field 3 "352A"; with field 3 "352b" on every candidate the result is false and a failure
        // is built.
        result = ((Operators.eq(s21_G00_53_003, "31")) ? Operators.some(s21_G00_40, new Predicate<IMessageBlock>() {
            @Override
            public boolean test(IMessageBlock candidate) {
                boolean result = Operators.eq(s21_G00_51_010, s21_G00_40_009From(candidate)) && Operators.in(s21_G00_40_004From(candidate), Arrays.asList("352a", "352A"));
                return result;
            }
        }) : true);
        // `result` is false only on the "31" branch with no matching candidate.
        if (result) {
            ruleResult = IRule.SUCCESS;
        }
        else if (getSubject(context) == null) {
            IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        }
        else {
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.53.003/CCH-12";
    }

    /**
     * Throws on every call, so callers must not rely on this rule to list the data it reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Returns the description looked up in the constructor.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
