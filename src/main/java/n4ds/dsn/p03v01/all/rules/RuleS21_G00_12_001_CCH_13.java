/*
 * Checks, within one S21.G00.11 block, that its child blocks do not carry conflicting bank details
 * for the same S21.G00.12.001 value. run collects the child blocks from the context's first block
 * group. It then compares every ordered pair of distinct blocks, using the three field helpers to
 * read fields 0, 1 and 2 of each block. A passing check returns the shared success result. A
 * failing one builds a RuleFailure carrying MESSAGE, attached to the first alphanumeric field 0
 * found among the children, or to a new empty field located at the context's first line.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_12_001_CCH_13 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    /**
     * Describes the S21.G00.11 block that run receives, while subject names a field that lives in
     * its child blocks.
     */
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identity returned by getUniqueId; the textual code returned by getCode is separate.
     */
    public static final int ID = 74;

    /**
     * Shown on every failure, whichever pair of blocks triggered it; the failure does not say
     * which pair conflicted.
     */
    public static final String MESSAGE = "Vous avez renseigné deux coordonnées bancaires différentes (\"BIC - S21.G00.12.002\" et \"IBAN - S21.G00.12.003\") pour un même type d'usage. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_12_001_CCH_13(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.11");
        subject = modelAccessor.getFieldDescription("S21.G00.12.001");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
        // Failures of this rule are always reported with blocking criticity.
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
     * Lazily yields the alphanumeric field 0 of each non-null child block. The returned Iterable
     * wraps one single stream, so only its first iterator can be consumed. A second iterator()
     * call on the same object throws IllegalStateException, which is why callers ask for a fresh
     * Iterable each time.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
        Stream<IMessageFieldAlphanum> stream = (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getBlock(0))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        return stream::iterator;
    }

    /**
     * Dereferences the block, so it needs a non-null context; its first line is where a newly
     * built subject is located.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Each of the three helpers reads one field by position: index 0 here, then 1 and 2. A null
     * block, a missing field or a non-alphanumeric field all yield null.
     */
    private IMessageFieldAlphanum s21_G00_12_001From(IMessageBlock context) {
        return (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
    }

    private IMessageFieldAlphanum s21_G00_12_002From(IMessageBlock context) {
        return (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
    }

    private IMessageFieldAlphanum s21_G00_12_003From(IMessageBlock context) {
        return (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        // Collected into a list because the nested every calls traverse it once per outer element,
        // and a lazy stream could not be traversed again. Null entries in the block group are
        // dropped.
        Iterable<IMessageBlock> s21_G00_12 = (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getBlock(0))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        Iterable<IMessageFieldAlphanum> s21_G00_12_001 = (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getBlock(0))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        Iterable<IMessageFieldAlphanum> s21_G00_12_002 = (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getBlock(0))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        Iterable<IMessageFieldAlphanum> s21_G00_12_003 = (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getBlock(0))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(b -> b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Tests all ordered pairs, so each unordered pair is examined twice and the work grows
        // with the square of the child count. With three blocks A, B and C, the inner predicate
        // runs nine times, three of them on a block paired with itself.
        result = Operators.every(s21_G00_12, new Predicate<IMessageBlock>() {
            @Override
            public boolean test(IMessageBlock firstBlock) {
                boolean result = Operators.every(s21_G00_12, new Predicate<IMessageBlock>() {
                    @Override
                    public boolean test(IMessageBlock secondBlock) {
                        // Reference identity, not equality, skips a block paired with itself, and
                        // pairs whose field 0 values differ pass at once. For matching field 0,
                        // the first clause holds when at least one block lacks a present field 1,
                        // or both field 1 and field 2 match. The second clause holds when at least
                        // one block has field 1 not absent, or field 2 matches. Example: A and B
                        // share field 0 and have equal field 1 but different field 2, so the first
                        // clause fails and so does the pair.
                        boolean result = firstBlock != secondBlock
                                ? Operators.eq((IMessageField) s21_G00_12_001From(firstBlock),
                                        (IMessageField) s21_G00_12_001From(secondBlock))
                                ? (!BuiltinFunctions.isPresent(s21_G00_12_002From(firstBlock))
                                        || !BuiltinFunctions.isPresent(s21_G00_12_002From(secondBlock))
                                        || Operators.eq((IMessageField) s21_G00_12_002From(firstBlock),
                                                (IMessageField) s21_G00_12_002From(secondBlock))
                                                && Operators.eq((IMessageField) s21_G00_12_003From(firstBlock),
                                                        (IMessageField) s21_G00_12_003From(secondBlock)))
                                        && (!BuiltinFunctions.isAbsent(s21_G00_12_002From(firstBlock))
                                                || !BuiltinFunctions.isAbsent(s21_G00_12_002From(secondBlock))
                                                || Operators.eq((IMessageField) s21_G00_12_003From(firstBlock),
                                                        (IMessageField) s21_G00_12_003From(secondBlock)))
                                : true
                                : true;
                        return result;
                    }
                });
                return result;
            }
        });
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            if (getSubject(context) == null) {
                IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                        null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                // Blames the first field 0 found among the child blocks, which need not belong to
                // the conflicting pair. getSubject is called twice so that hasNext and next each
                // run on their own stream.
                IMessageField subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
                if (subject == null) {
                    // No child block had an alphanumeric field 0, so a value-less field with the
                    // subject's qualified id is built. It is placed at the context's first line so
                    // the failure still points somewhere.
                    subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                            null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                    ruleResult = new RuleFailure(this, subject, context, MESSAGE);
                } else {
                    ruleResult = new RuleFailure(this, subject, context, MESSAGE);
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
        return "S21.G00.12.001/CCH-13";
    }

    /**
     * Always throws UnsupportedOperationException, so nothing may call this method on this rule.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
