/*
 * Checks that, inside one context block, child blocks with code 066 and code 067 come in pairs
 * with the same period, and returns either success or a blocking failure tied to a code field. run
 * collects the children returned by getBlock(2) into a list. For each child it uses the
 * s21_..._From helpers to read field 1 (the code) and fields 2 and 3 (the dates), then searches
 * the same list for a different block with the partner code and equal dates. On failure,
 * getSubject and getSubjectBestLineNumber choose the field to report. When no real code field
 * exists, a placeholder field located at the context's first line is built instead. The instance
 * keeps no per-run state; it only holds the descriptions fetched once in its constructor.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Validation rule identified by ID and by the code string from getCode, applied to one context
 * block per call of run.
 */
public class RuleS21_G00_82_002_CCH_23 implements IRuleWithId, StructureConstants {

    /**
     * Set once to BLOCKING in the constructor and exposed through getCriticity.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 484;

    /**
     * The three failure branches of run write out this same text literally instead of using this
     * constant, so a wording change has to be made in all four places.
     */
    public static final String MESSAGE = "Vous n'avez pas déclaré un autre bloc \"Cotisation établissement - S21.G00.82\" avec la même période (S21.G00.82.003 et S21.G00.82.004) avec la valeur \"067 - Contribution OETH nette après écrêtement\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\" alors que vous avez déclaré un bloc \"Cotisation établissement - S21.G00.82\" avec la valeur \"066 - Contribution OETH nette avant écrêtement\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\".\nOu inversement, vous n'avez pas déclaré un autre bloc \"Cotisation établissement - S21.G00.82\" avec la même période (S21.G00.82.003 et S21.G00.82.004) avec la valeur \"066 - Contribution OETH nette avant écrêtement\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\" alors que vous avez déclaré un bloc \"Cotisation établissement - S21.G00.82\" avec la valeur \"067 - Contribution OETH nette après écrêtement\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\".\nCeci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Resolves the context block description, the reported field description and the ancestor
     * description from the accessor once, so each run only walks message data.
     */
    public RuleS21_G00_82_002_CCH_23(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.11");
        this.subject = modelAccessor.getFieldDescription("S21.G00.82.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return this.context;
    }

    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Returns a lazy Iterable over field 1 of every child block. Because it wraps a Stream's
     * iterator method, it can be iterated only once, and a second call to iterator() on the same
     * Iterable throws IllegalStateException; run therefore calls this method again each time it
     * needs a fresh iterator.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context) {
        final IMessageBlock block = context;
        Iterable<IMessageFieldAlphanum> s21_G00_82_002 = null;
        // A null context gives an empty stream, so the result is an empty Iterable rather than an
        // exception.
        final Stream<IMessageBlock> contextStream = (block == null) ? Stream.empty() : Stream.of(block);
        final Stream<IMessageBlock> blockStream = (contextStream == null) ? Stream.empty()
                : contextStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        // Children whose field 1 is missing or is not alphanumeric are dropped by the type filter,
        // so they never appear as candidate subjects.
        final Stream<IMessageFieldAlphanum> s21_G00_82_002Stream = blockStream.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_82_002 = s21_G00_82_002Stream::iterator;
        return s21_G00_82_002;
    }

    /**
     * Gives the context block's first line, which locates the placeholder fields built in run when
     * no real code field can be reported.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        final IMessageBlock block = context;
        final int lineNumber = block.getFirstLine();
        final Stream<IMessageBlock> contextStream = (block == null) ? Stream.empty() : Stream.of(block);
        return lineNumber;
    }

    /**
     * Reads field 1 (the code) of a single block as an alphanumeric field; yields null when the
     * block is null, the field is absent or it has another type.
     */
    private IMessageFieldAlphanum s21_G00_82_002From(final IMessageBlock block) {
        IMessageFieldAlphanum s21_G00_82_002 = null;
        final Stream<IMessageBlock> contextStream = (block == null) ? Stream.empty() : Stream.of(block);
        final Stream<IMessageFieldAlphanum> s21_G00_82_002Stream = contextStream.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        // The stream holds at most one element, so findFirst either returns that field or falls
        // back to null.
        s21_G00_82_002 = s21_G00_82_002Stream.findFirst().orElse(null);
        return s21_G00_82_002;
    }

    /**
     * Reads field 2 (period start) of a block as a date field, with the same null fallback as the
     * code reader.
     */
    private IMessageFieldDate s21_G00_82_003From(final IMessageBlock block) {
        IMessageFieldDate s21_G00_82_003 = null;
        final Stream<IMessageBlock> contextStream = (block == null) ? Stream.empty() : Stream.of(block);
        final Stream<IMessageFieldDate> s21_G00_82_003Stream = contextStream.map(b -> b.getField(2))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_82_003 = s21_G00_82_003Stream.findFirst().orElse(null);
        return s21_G00_82_003;
    }

    /**
     * Reads field 3 (period end) of a block as a date field, null when the block is null, the
     * field is absent or it is not a date.
     */
    private IMessageFieldDate s21_G00_82_004From(final IMessageBlock block) {
        IMessageFieldDate s21_G00_82_004 = null;
        final Stream<IMessageBlock> contextStream = (block == null) ? Stream.empty() : Stream.of(block);
        final Stream<IMessageFieldDate> s21_G00_82_004Stream = contextStream.map(b -> b.getField(3))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_82_004 = s21_G00_82_004Stream.findFirst().orElse(null);
        return s21_G00_82_004;
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock block = context;
        final IMessageBlock root = block;
        final Stream<IMessageBlock> contextStream = (block == null) ? Stream.empty() : Stream.of(block);
        // Flattens the context's child collection from getBlock(2) and drops null entries, so the
        // pairing check only sees real blocks.
        final Stream<IMessageBlock> s21_G00_82Stream = (contextStream == null) ? Stream.empty()
                : contextStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        // Collected into a list because the nested every and some calls traverse it once per outer
        // block, and a stream would already be consumed after the first pass.
        final Iterable<IMessageBlock> s21_G00_82 = s21_G00_82Stream.collect(Collectors.toList());
        // The code and date collections below are each built from a fresh stream over the same
        // children, since a stream cannot be reused.
        final Stream<IMessageBlock> contextStream1 = (block == null) ? Stream.empty() : Stream.of(block);
        final Stream<IMessageBlock> blockStream = (contextStream1 == null) ? Stream.empty()
                : contextStream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        final Stream<IMessageFieldAlphanum> s21_G00_82_002Stream = blockStream.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        final Iterable<IMessageFieldAlphanum> s21_G00_82_002 = s21_G00_82_002Stream.collect(Collectors.toList());
        final Stream<IMessageBlock> contextStream2 = (block == null) ? Stream.empty() : Stream.of(block);
        final Stream<IMessageBlock> blockStream1 = (contextStream2 == null) ? Stream.empty()
                : contextStream2.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        final Stream<IMessageFieldDate> s21_G00_82_003Stream = blockStream1.map(b -> b.getField(2))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        final Iterable<IMessageFieldDate> s21_G00_82_003 = s21_G00_82_003Stream.collect(Collectors.toList());
        final Stream<IMessageBlock> contextStream3 = (block == null) ? Stream.empty() : Stream.of(block);
        final Stream<IMessageBlock> blockStream2 = (contextStream3 == null) ? Stream.empty()
                : contextStream3.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        final Stream<IMessageFieldDate> s21_G00_82_004Stream = blockStream2.map(b -> b.getField(3))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        final Iterable<IMessageFieldDate> s21_G00_82_004 = s21_G00_82_004Stream.collect(Collectors.toList());
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Every "066" block needs another "067" block with the same period, and vice versa.
        result = Operators.every(s21_G00_82, new Predicate<IMessageBlock>() {

            @Override
            public boolean test(final IMessageBlock block) {
                // A block passes when it has neither partner code, or when a partner exists.
                // Example: A (066, period P) and B (067, period P) gives A finding B and B finding
                // A, so the rule succeeds. With A alone, A finds no 067, so every is false. A
                // third block C (066, period P) would also pair with B, because one partner may
                // serve several blocks.
                final boolean result = (!Operators.eq(s21_G00_82_002From(block), "066") || Operators.some(s21_G00_82,
                        new Predicate<IMessageBlock>() {

                            @Override
                            public boolean test(final IMessageBlock candidate) {
                                // Needs a different block instance (reference comparison) carrying
                                // 067 whose start and end dates both equal this block's dates. A
                                // match on only one of the two dates is not enough.
                                final boolean result = block != candidate
                                        && Operators.eq(s21_G00_82_002From(candidate), "067")
                                        && Operators.eq(s21_G00_82_003From(block), s21_G00_82_003From(candidate))
                                        && Operators.eq(s21_G00_82_004From(block), s21_G00_82_004From(candidate));
                                return result;
                            }
                        })) && (!Operators.eq(s21_G00_82_002From(block), "067") || Operators.some(s21_G00_82,
                                new Predicate<IMessageBlock>() {

                                    @Override
                                    public boolean test(final IMessageBlock candidate) {
                                        // Mirror of the 066 search: a 067 block needs a distinct
                                        // 066 block with equal start and end dates.
                                        final boolean result = block != candidate
                                                && Operators.eq(s21_G00_82_002From(candidate), "066")
                                                && Operators.eq(s21_G00_82_003From(block), s21_G00_82_003From(candidate))
                                                && Operators.eq(s21_G00_82_004From(block),
                                                        s21_G00_82_004From(candidate));
                                        return result;
                                    }
                                }));
                return result;
            }
        });
        // Only a fully satisfied pairing gives IRule.SUCCESS; every other outcome builds a
        // RuleFailure, and the branches below differ only in which field it points to.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject((IMessageBlock) context) == null) {
            // Builds a placeholder field from the subject's qualified id with a null value,
            // positioned at the context's first line, so the failure still has a location.
            @SuppressWarnings({ "rawtypes" })
            IMessageField<?> subject = (IMessageField) this.messageElementFactory.createMessageField(
                    getSubject().getFullQualifiedId(), null,
                    new SequentialLocalizer(this.getSubjectBestLineNumber((IMessageBlock) context)));
            ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, (IMessageBlock) context,
                    "Vous n'avez pas déclaré un autre bloc \"Cotisation établissement - S21.G00.82\" avec la même période (S21.G00.82.003 et S21.G00.82.004) avec la valeur \"067 - Contribution OETH nette après écrêtement\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\" alors que vous avez déclaré un bloc \"Cotisation établissement - S21.G00.82\" avec la valeur \"066 - Contribution OETH nette avant écrêtement\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\".\nOu inversement, vous n'avez pas déclaré un autre bloc \"Cotisation établissement - S21.G00.82\" avec la même période (S21.G00.82.003 et S21.G00.82.004) avec la valeur \"066 - Contribution OETH nette avant écrêtement\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\" alors que vous avez déclaré un bloc \"Cotisation établissement - S21.G00.82\" avec la valeur \"067 - Contribution OETH nette après écrêtement\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\".\nCeci n'est pas admis.");
        } else {
            // Reports the first alphanumeric code field among all children in list order, which is
            // not necessarily the block that lacks a partner. Each getSubject call builds a new
            // single-use Iterable, one for hasNext and one for next.
            @SuppressWarnings({ "rawtypes" })
            IMessageField<?> subject = (IMessageField) ((getSubject((IMessageBlock) context).iterator().hasNext())
                    ? getSubject((IMessageBlock) context).iterator().next()
                    : null);
            // No child carries an alphanumeric code field, so a located placeholder replaces the
            // missing field, as in the branch above.
            if (subject == null) {
                subject = (IMessageField) this.messageElementFactory.createMessageField(
                        getSubject().getFullQualifiedId(), null,
                        new SequentialLocalizer(this.getSubjectBestLineNumber((IMessageBlock) context)));
                ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, (IMessageBlock) context,
                        "Vous n'avez pas déclaré un autre bloc \"Cotisation établissement - S21.G00.82\" avec la même période (S21.G00.82.003 et S21.G00.82.004) avec la valeur \"067 - Contribution OETH nette après écrêtement\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\" alors que vous avez déclaré un bloc \"Cotisation établissement - S21.G00.82\" avec la valeur \"066 - Contribution OETH nette avant écrêtement\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\".\nOu inversement, vous n'avez pas déclaré un autre bloc \"Cotisation établissement - S21.G00.82\" avec la même période (S21.G00.82.003 et S21.G00.82.004) avec la valeur \"066 - Contribution OETH nette avant écrêtement\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\" alors que vous avez déclaré un bloc \"Cotisation établissement - S21.G00.82\" avec la valeur \"067 - Contribution OETH nette après écrêtement\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\".\nCeci n'est pas admis.");
            } else {
                ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, (IMessageBlock) context,
                        "Vous n'avez pas déclaré un autre bloc \"Cotisation établissement - S21.G00.82\" avec la même période (S21.G00.82.003 et S21.G00.82.004) avec la valeur \"067 - Contribution OETH nette après écrêtement\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\" alors que vous avez déclaré un bloc \"Cotisation établissement - S21.G00.82\" avec la valeur \"066 - Contribution OETH nette avant écrêtement\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\".\nOu inversement, vous n'avez pas déclaré un autre bloc \"Cotisation établissement - S21.G00.82\" avec la même période (S21.G00.82.003 et S21.G00.82.004) avec la valeur \"066 - Contribution OETH nette avant écrêtement\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\" alors que vous avez déclaré un bloc \"Cotisation établissement - S21.G00.82\" avec la valeur \"067 - Contribution OETH nette après écrêtement\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\".\nCeci n'est pas admis.");
            }
        }
        // Either SUCCESS or a RuleFailure built with this rule, the chosen field, the context
        // block and the fixed message.
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.82.002/CCH-23";
    }

    /**
     * Always throws, so callers must not rely on this rule to list the data it reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * The ancestor description is looked up with the context block's identifier through
     * getFieldDescription in the constructor.
     */
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
