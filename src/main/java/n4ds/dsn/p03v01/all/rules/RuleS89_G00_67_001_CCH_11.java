/*
 * Checks, as a blocking rule (id 575, code S89.G00.67.001/CCH-11), that the NIR in an S89.G00.67
 * block carries a department code that fits the birth year held by any matching block found
 * elsewhere in the message. run reads field 0 of the block as the NIR. It collects candidate
 * blocks by walking from the block's parent through child-block indexes 3, 1 and 6. For each
 * candidate whose field 0 equals the NIR, it compares two characters taken from the NIR with a
 * four-digit year read from the candidate's field 5. The private *From helpers each pull one
 * alphanumeric field out of a single block and return null when the block is null or the field is
 * missing or of another type. A false outcome becomes a RuleFailure carrying MESSAGE.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every field is final and set in the constructor, and run changes none of them, so one instance
 * can evaluate any number of blocks in turn.
 */
public class RuleS89_G00_67_001_CCH_11 implements IRuleWithId , StructureConstants {
    /* Constant fields */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /* Public API fields */
    public static final int ID = 575;
    /**
     * Attached unchanged to every failure this rule returns, whichever of the three department
     * cases caused it.
     */
    public static final String MESSAGE = "Vous avez déclaré un département de naissance dans le NIR de l'individu qui n'existait pas au moment où l'individu est né. Ceci n'est pas admis. Vous pouvez vous reporter au cahier technique, rubrique \"NIR - S21.G00.30.001\" pour plus de précisions.";
    private final MessageElementDescription deepestAncestor;

    /* Data accesses */
    private final StandardAccessor modelAccessor;

    /**
     * Resolves the context block, the subject field and the ancestor description from the accessor
     * once, by qualified id, and fixes the criticity to BLOCKING.
     */
    public RuleS89_G00_67_001_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.67");
        this.subject = modelAccessor.getFieldDescription("S89.G00.67.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return RuleS89_G00_67_001_CCH_11.ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns field index 0 of the block when it is alphanumeric, else null; a null block also
     * yields null because the stream is then empty. run uses this to decide where a failure is
     * attached.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageFieldAlphanum S89_G00_67_001 = null;
        definitions: {
            {
                Stream<IMessageBlock> ctxtStream = context == null ? Stream.empty() : Stream.of(context);
                Stream<IMessageFieldAlphanum> S89_G00_67_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                S89_G00_67_001 = S89_G00_67_001Stream.findFirst().orElse(null);
            }
        }
        return S89_G00_67_001;
    }

    /**
     * Expects a non-null block; it is called only when a failure needs a location for a subject
     * field the block lacks.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Reads field index 0 of a candidate block, the value compared against the NIR; it is
     * re-evaluated on every call from the predicates, nothing is cached.
     */
    private IMessageFieldAlphanum S21_G00_30_001From(IMessageBlock ctxt) {
        IMessageFieldAlphanum S21_G00_30_001 = null;
        definitions: {
            {
                Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
                Stream<IMessageFieldAlphanum> S21_G00_30_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                S21_G00_30_001 = S21_G00_30_001Stream.findFirst().orElse(null);
            }
        }
        return S21_G00_30_001;
    }

    /**
     * Reads field index 5 of a candidate block, the text the birth year is taken from; null when
     * that field is absent or not alphanumeric.
     */
    private IMessageFieldAlphanum S21_G00_30_006From(IMessageBlock ctxt) {
        IMessageFieldAlphanum S21_G00_30_006 = null;
        definitions: {
            {
                Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
                Stream<IMessageFieldAlphanum> S21_G00_30_006Stream = ctxtStream.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                S21_G00_30_006 = S21_G00_30_006Stream.findFirst().orElse(null);
            }
        }
        return S21_G00_30_006;
    }

    /**
     * Same extraction as getSubject, applied inside the predicates to the block under test.
     */
    private IMessageFieldAlphanum S89_G00_67_001From(IMessageBlock ctxt) {
        IMessageFieldAlphanum S89_G00_67_001 = null;
        definitions: {
            {
                Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
                Stream<IMessageFieldAlphanum> S89_G00_67_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                S89_G00_67_001 = S89_G00_67_001Stream.findFirst().orElse(null);
            }
        }
        return S89_G00_67_001;
    }

    @Override public IRuleResult run(IMessageBlock context) {
        IRuleResult ruleResult = null;
        Boolean result = false;
        {
            IMessageBlock ctxt = context;
            IMessageBlock root = ctxt;
            IMessageBlock S89_G00_67 = ctxt;
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> S89_G00_67_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            IMessageFieldAlphanum S89_G00_67_001 = S89_G00_67_001Stream.findFirst().orElse(null);
            Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            // Walks from the block's parent into child-block list 3, then list 1 of each result,
            // then list 6, dropping nulls at every level; with two entries at index 3, each
            // holding three at index 1 and one at index 6, six candidates come out.
            Stream<IMessageBlock> S20_G00_05_S21_G00_06_S21_G00_11_S21_G00_30Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull).map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull).map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull).map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
            // Collected into a list because the inner predicate iterates the candidates once per
            // tested block, and a Stream can be consumed only once.
            Iterable<IMessageBlock> S21_G00_30 = S20_G00_05_S21_G00_06_S21_G00_11_S21_G00_30Stream.collect(Collectors.toList());
            Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageBlock> S20_G00_05_S21_G00_06_S21_G00_11_S21_G00_30Stream1 = ctxtStream2.map(b -> b.getParent()).filter(Objects::nonNull).map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull).map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull).map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
            Stream<IMessageFieldAlphanum> S20_G00_05_S21_G00_06_S21_G00_11_S21_G00_30_001Stream = S20_G00_05_S21_G00_06_S21_G00_11_S21_G00_30Stream1.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            Iterable<IMessageFieldAlphanum> S21_G00_30_001 = S20_G00_05_S21_G00_06_S21_G00_11_S21_G00_30_001Stream.collect(Collectors.toList());
            Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageBlock> S20_G00_05_S21_G00_06_S21_G00_11_S21_G00_30Stream2 = ctxtStream3.map(b -> b.getParent()).filter(Objects::nonNull).map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull).map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull).map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
            Stream<IMessageFieldAlphanum> S20_G00_05_S21_G00_06_S21_G00_11_S21_G00_30_006Stream = S20_G00_05_S21_G00_06_S21_G00_11_S21_G00_30Stream2.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            Iterable<IMessageFieldAlphanum> S21_G00_30_006 = S20_G00_05_S21_G00_06_S21_G00_11_S21_G00_30_006Stream.collect(Collectors.toList());
            // The outer predicate is applied to the block itself, and the rule passes only if it
            // holds.
            result = Operators.every(S89_G00_67, new Predicate<IMessageBlock>() {
                @Override
                public boolean test(IMessageBlock block) {
                    // A block whose NIR BuiltinFunctions.isPresent reports as absent passes
                    // outright; otherwise each collected candidate must satisfy the inner
                    // predicate.
                    boolean result = BuiltinFunctions.isPresent(S89_G00_67_001From(block)) ?Operators.every(S21_G00_30, new Predicate<IMessageBlock>() {
                        @Override
                        public boolean test(IMessageBlock element) {
                            boolean result = false;
                            // Candidates whose field 0 differs from the NIR yield true and so
                            // never cause a failure. For a match, two characters are taken from
                            // the NIR starting at position 6, as BuiltinFunctions.substring counts
                            // positions, and bound as the department.
                            result = Operators.eq((IMessageField) S89_G00_67_001From(block), (IMessageField) S21_G00_30_001From(element))?((Boolean) Operators.let(BuiltinFunctions.substring(S89_G00_67_001From(block) == null ? null : S89_G00_67_001From(block), BigDecimal.valueOf(6l), BigDecimal.valueOf(2l)), new Function<String, Boolean> () {
                                @Override
                                public Boolean apply(String department) {
                                    // Four digits starting at position 5 of the candidate's field
                                    // 5, as digitStr reads them, are bound as a number named the
                                    // birth year.
                                    return ((Boolean) Operators.let(BuiltinFunctions.digitStr(S21_G00_30_006From(element) == null ? null : S21_G00_30_006From(element), BigDecimal.valueOf(5l), BigDecimal.valueOf(4l)), new Function<BigDecimal, Boolean> () {
                                        @Override
                                        public Boolean apply(BigDecimal birthYear) {
                                            // Since && binds tighter than ||, three separate cases
                                            // fail: department 2A or 2B with a year below 1976,
                                            // department 20 with a year of 1976 or later, and
                                            // department 96 with a year of 1968 or later. For
                                            // example, department 20 with 1980 gives !lt(1980,
                                            // 1976) true and returns false, while 2A with 1980
                                            // passes because ge holds.
                                            if(Operators.in(department, Arrays.asList("2A", "2B")) && !Operators.ge(birthYear, BigDecimal.valueOf(1976l)) || Operators.eq(department, "20") && !Operators.lt(birthYear, BigDecimal.valueOf(1976l)) || Operators.eq(department, "96") && !Operators.lt(birthYear, BigDecimal.valueOf(1968l))) return false;
                                            return true;
                                        }
                                    }));
                                }
                            })):true;
                            return result;
                        }
                    }):true;
                    return result;
                }
            });
            // Success returns the shared IRule.SUCCESS. A failure is pinned to field 001 when the
            // block has one; otherwise a valueless field of that id is created at the block's
            // first line, so the report still has a location.
            if(result) {
                ruleResult = IRule.SUCCESS;
            } else if(getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override public String getCode() {
        return "S89.G00.67.001/CCH-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() { return deepestAncestor; }
}
