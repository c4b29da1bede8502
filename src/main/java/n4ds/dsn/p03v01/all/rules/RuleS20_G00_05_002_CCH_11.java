/*
 * Checks, as a blocking rule, that no two blocks under a context block form a declaration and its
 * cancellation within the same sending. run collects the child blocks at index 3 of the context
 * and tests every ordered pair of them with two nested Operators.every calls. The private *From
 * helpers pull one field from a block, or from its nested blocks, and return null when the block
 * is null or the field has another type. If a pair fails, the failure is attached to the first
 * field-1 value found under the context, or else to a new null-valued field placed at the
 * context's first line. The constructor resolves all block and field descriptions once from the
 * accessor, and the public getters only return them.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * Every field is final and set in the constructor, and run writes to none of them, so one instance
 * can evaluate any number of context blocks.
 */
public class RuleS20_G00_05_002_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identity of the rule, returned by getUniqueId.
     */
    public static final int ID = 23;
    /**
     * French text saying that at least one declaration in the sending cancels another declaration
     * of the same sending, which is not allowed; it is passed unchanged into every RuleFailure
     * that run builds.
     */
    public static final String MESSAGE =  "Parmi les déclarations de votre envoi, au moins une déclaration annule une autre déclaration de ce même envoi. Il n'est pas autorisé au sein d'un même envoi de transmettre une déclaration et son annulation." ;
    /**
     * Looked up as a field description under the same id as the context block description, and
     * returned by getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Resolves the context block and subject field descriptions by their dotted ids, builds the
     * factory used for placeholder subject fields, and fixes the criticity to BLOCKING.
     */
    public RuleS20_G00_05_002_CCH_11(final StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S10.G00.00");
        subject = modelAccessor.getFieldDescription("S20.G00.05.002");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S10.G00.00");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {return ID;}

    public BlockDescription getContext() {
        return context;
    }

    /**
     * Description of the field this rule reports on; the private overload that takes a block
     * returns that field's actual values.
     */
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Lazily yields, in order, the alphanumeric field 1 of each non-null child block at index 3 of
     * the given block; a null block yields nothing.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        Iterable<IMessageFieldAlphanum> s20_G00_05_002 = null;

        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageBlock> _s20_G00_05Stream = (ctxtStream == null) ? Stream.empty() : ctxtStream
            .map(b -> b.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s20_G00_05_002Stream = _s20_G00_05Stream
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        // The Iterable wraps a single stream, so iterator() may be called on it only once, and a
        // second call on the same Iterable throws IllegalStateException; run therefore calls
        // getSubject again for each iterator it needs.
        s20_G00_05_002 = s20_G00_05_002Stream::iterator;
        return s20_G00_05_002;
    }

    /**
     * Gives the first line of the context block, which is where placeholder subject fields are
     * located when no real field-1 value exists.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {

        IMessageBlock ctxt = context;
        int lineNumber = ctxt.getFirstLine();

        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        return lineNumber;
    }

    /**
     * Helper pattern used by all the s20 helpers: the field index is the last part of the name
     * minus one (001 reads getField(0), 005 reads getField(4)), and the result is null for a null
     * block or a field of another type.
     */
    private IMessageFieldAlphanum s20_G00_05_001From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s20_G00_05_001 = null;

        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = ctxtStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
        return s20_G00_05_001;
    }

    private IMessageFieldAlphanum s20_G00_05_002From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s20_G00_05_002 = null;

        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageFieldAlphanum> s20_G00_05_002Stream = ctxtStream
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s20_G00_05_002 = s20_G00_05_002Stream.findFirst().orElse(null);
        return s20_G00_05_002;
    }

    /**
     * Field 2 must be numeric here; a non-numeric field at that index yields null, which
     * Operators.eq then compares like any other value.
     */
    private IMessageFieldNum s20_G00_05_003From(final IMessageBlock ctxt) {
        IMessageFieldNum s20_G00_05_003 = null;

        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageFieldNum> s20_G00_05_003Stream = ctxtStream
            .map(b -> b.getField(2))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
        s20_G00_05_003 = s20_G00_05_003Stream.findFirst().orElse(null);
        return s20_G00_05_003;
    }

    private IMessageFieldNum s20_G00_05_004From(final IMessageBlock ctxt) {
        IMessageFieldNum s20_G00_05_004 = null;

        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageFieldNum> s20_G00_05_004Stream = ctxtStream
            .map(b -> b.getField(3))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
        s20_G00_05_004 = s20_G00_05_004Stream.findFirst().orElse(null);
        return s20_G00_05_004;
    }

    /**
     * Field 4 must be a date field; any other type at index 4 yields null.
     */
    private IMessageFieldDate s20_G00_05_005From(final IMessageBlock ctxt) {
        IMessageFieldDate s20_G00_05_005 = null;

        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageFieldDate> s20_G00_05_005Stream = ctxtStream
            .map(b -> b.getField(4))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);
        s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
        return s20_G00_05_005;
    }

    private IMessageFieldAlphanum s20_G00_05_006From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s20_G00_05_006 = null;

        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageFieldAlphanum> s20_G00_05_006Stream = ctxtStream
            .map(b -> b.getField(5))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s20_G00_05_006 = s20_G00_05_006Stream.findFirst().orElse(null);
        return s20_G00_05_006;
    }

    /**
     * Descends into the child blocks at index 3 of the given block and takes field 0 of the first
     * child that has an alphanumeric one; later children are ignored.
     */
    private IMessageFieldAlphanum s21_G00_06_001From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_06_001 = null;

        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream
            .map(b -> b.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = _s21_G00_06Stream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null);
        return s21_G00_06_001;
    }

    /**
     * Descends two levels, first through the index-3 children and then through their index-1
     * children, and returns field 0 of the first grandchild that has an alphanumeric one.
     */
    private IMessageFieldAlphanum s21_G00_11_001From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_11_001 = null;

        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream
            .map(b -> b.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream
            .map(b -> b.getBlock(1))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_11_001Stream = _s21_G00_11Stream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_11_001 = s21_G00_11_001Stream.findFirst().orElse(null);
        return s21_G00_11_001;
    }

    /**
     * Builds the lists it needs from the context, evaluates the pairwise rule over the index-3
     * child blocks, and turns the boolean into SUCCESS or a RuleFailure carrying MESSAGE.
     */
    @Override
    public IRuleResult run(final IMessageBlock context) {
        
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;

        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        // Materialised as a list because both the outer and the inner every iterate it; a stream
        // could be consumed only once.
        Stream<IMessageBlock> s20_G00_05Stream = (ctxtStream == null) ? Stream.empty() : ctxtStream
            .map(b -> b.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Iterable<IMessageBlock> s20_G00_05 = s20_G00_05Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageBlock> _s20_G00_05Stream = (ctxtStream1 == null) ? Stream.empty() : ctxtStream1
            .map(b -> b.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s20_G00_05_001 = s20_G00_05_001Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageBlock> _s20_G00_05Stream1 = (ctxtStream2 == null) ? Stream.empty() : ctxtStream2
            .map(b -> b.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s20_G00_05_002Stream = _s20_G00_05Stream1
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s20_G00_05_002 = s20_G00_05_002Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream3 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageBlock> _s20_G00_05Stream2 = (ctxtStream3 == null) ? Stream.empty() : ctxtStream3
            .map(b -> b.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s20_G00_05Stream2
            .map(b -> b.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = _s21_G00_06Stream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_06_001 = s21_G00_06_001Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream4 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageBlock> _s20_G00_05Stream3 = (ctxtStream4 == null) ? Stream.empty() : ctxtStream4
            .map(b -> b.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream1 = _s20_G00_05Stream3
            .map(b -> b.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream1
            .map(b -> b.getBlock(1))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_11_001Stream = _s21_G00_11Stream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_11_001 = s21_G00_11_001Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream5 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageBlock> _s20_G00_05Stream4 = (ctxtStream5 == null) ? Stream.empty() : ctxtStream5
            .map(b -> b.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Stream<IMessageFieldNum> s20_G00_05_003Stream = _s20_G00_05Stream4
            .map(b -> b.getField(2))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
        Iterable<IMessageFieldNum> s20_G00_05_003 = s20_G00_05_003Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream6 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageBlock> _s20_G00_05Stream5 = (ctxtStream6 == null) ? Stream.empty() : ctxtStream6
            .map(b -> b.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream5
            .map(b -> b.getField(4))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);
        Iterable<IMessageFieldDate> s20_G00_05_005 = s20_G00_05_005Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream7 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageBlock> _s20_G00_05Stream6 = (ctxtStream7 == null) ? Stream.empty() : ctxtStream7
            .map(b -> b.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s20_G00_05_006Stream = _s20_G00_05Stream6
            .map(b -> b.getField(5))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        // Field 5 gathered across all index-3 blocks; this whole list, not a per-block value, is
        // what the third group of the pair test passes to isAbsent.
        Iterable<IMessageFieldAlphanum> s20_G00_05_006 = s20_G00_05_006Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream8 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);

        Stream<IMessageBlock> _s20_G00_05Stream7 = (ctxtStream8 == null) ? Stream.empty() : ctxtStream8
            .map(b -> b.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Stream<IMessageFieldNum> s20_G00_05_004Stream = _s20_G00_05Stream7
            .map(b -> b.getField(3))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
        Iterable<IMessageFieldNum> s20_G00_05_004 = s20_G00_05_004Stream.collect(Collectors.toList());
        IRuleResult ruleResult = null;
          

        Boolean result = false;

        // The outer and inner loops run over the same list, so n blocks give n×n pair tests,
        // including each block against itself; for example, 3 blocks give 9 tests.
        result = Operators.every(s20_G00_05, new Predicate<IMessageBlock>() {
            @Override
            public boolean test(IMessageBlock first) {
                // A pair is only examined when first and second are distinct objects, have equal
                // field 0, equal nested values at both s21 depths, and first's field 1 is neither
                // "01" nor "02". Every other pair takes the ternary's true branch, so a block
                // compared with itself always passes.
                boolean result = Operators.every(s20_G00_05, new Predicate<IMessageBlock>() {
                    @Override
                    public boolean test(IMessageBlock second) {
                        // An examined pair fails if any of three groups is false. First group:
                        // when first's field 0 is "01", field 2 or field 4 must differ between the
                        // two blocks. Second group: when first's field 0 is not "01" and its field
                        // 5 is present, second's field 3 must differ from digitStr of that field 5
                        // with 9 and its length minus 8 (a 14-character value gives 6). Third
                        // group: when isAbsent holds for the field-5 list, annuleRemplace(first,
                        // second) must be false. For example, two blocks with field 0 "01", field
                        // 1 "03" and equal fields 2 and 4 fail.
                        boolean result = (first != second)&&Operators.eq(s20_G00_05_001From(first),s20_G00_05_001From(second))&&!Operators.in(s20_G00_05_002From(first), Arrays.asList("01","02"))&&Operators.eq(s21_G00_06_001From(first),s21_G00_06_001From(second))&&Operators.eq(s21_G00_11_001From(first),s21_G00_11_001From(second))?
                    (!Operators.eq(s20_G00_05_001From(first), "01")||!Operators.eq(s20_G00_05_003From(first),s20_G00_05_003From(second))||!Operators.eq(s20_G00_05_005From(first),s20_G00_05_005From(second)))&&(!Operators.neq(s20_G00_05_001From(first), "01")||!BuiltinFunctions.isPresent(s20_G00_05_006From(first))||Operators.neq(s20_G00_05_004From(second),BuiltinFunctions.digitStr(((s20_G00_05_006From(first)) == null ? null : s20_G00_05_006From(first)), BigDecimal.valueOf(9), BuiltinFunctions.stringLength(((s20_G00_05_006From(first)) == null ? null : s20_G00_05_006From(first))).subtract(BigDecimal.valueOf(8)))))&&(!BuiltinFunctions.isAbsent(s20_G00_05_006)||!ExternalFunctions.annuleRemplace(first, second))
                    :
                    true;
                        return result;
                    }
                });
                return result;
            }
        });

        // result is true only when every pair test returned true.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            if (getSubject(context) == null) {
                IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context))
                );
                ruleResult = new RuleFailure(this,
                    subject,
                    context,
                    MESSAGE);
            } else {
                // Each getSubject call builds a fresh stream, so hasNext and next do not share
                // one. The subject is the first field-1 value under the context, which need not
                // belong to the pair that failed.
                IMessageField<?> subject = getSubject(context).iterator().hasNext()?getSubject(context).iterator().next():null;
                // When no index-3 block has an alphanumeric field 1, a field is created from the
                // subject description with a null value at the context's first line, so the
                // failure still has a location.
                if (subject == null) {
                    subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                        null,
                        new SequentialLocalizer(getSubjectBestLineNumber(context))
                    );
                    ruleResult = new RuleFailure(this,
                        subject,
                        context,
                        MESSAGE);
                } else {
                    ruleResult = new RuleFailure(this,
                        subject,
                        context,
                        MESSAGE);
                }
            }
        }
        return ruleResult;

    }

    /**
     * Always BLOCKING, as set in the constructor.
     */
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // Combines the subject field id with the rule label. This is the code reported for this
        // rule, while ID is its numeric identity.
        return "S20.G00.05.002/CCH-11";
    }

    /**
     * This rule does not report the data it uses, and any call to this method throws
     * UnsupportedOperationException.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Returns the description resolved in the constructor from the context block's id.
     */
    public MessageElementDescription getDeepestAncestor() {
        return  deepestAncestor;
    }
}
