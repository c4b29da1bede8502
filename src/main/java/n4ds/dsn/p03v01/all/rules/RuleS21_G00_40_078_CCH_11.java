/*
 * Checks a context block by pairing each of its S21.G00.40 children with the S21.G00.51 blocks
 * found under its S21.G00.50 children. run first gathers those blocks into lists. It then tests
 * every S21.G00.40 block against all of the S21.G00.51 blocks, using the small ...From helpers
 * that each read one field by position. A passing check returns IRule.SUCCESS. A failing one
 * returns a blocking RuleFailure with MESSAGE, attached to a subject field that locates the error,
 * or to a placeholder field built through the MessageElementFactory.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * S21.G00.40.078 - CCH-11 : pour chaque bloc S21.G00.40 où S21.G00.40.078 est présent, il doit exister au moins un
 * bloc S21.G00.51 dont S21.G00.51.010 est égal à S21.G00.40.009, dont S21.G00.51.011 = [019] et dont
 * S21.G00.51.012 > 0.
 */
@SuppressWarnings("unused")
public class RuleS21_G00_40_078_CCH_11 implements IRuleWithId , StructureConstants {

    private final RuleCriticity ruleCriticity;

    /**
     * Block type the engine passes to run, set to S21.G00.30. Its children at block position 2 are
     * read as S21.G00.40 blocks and those at position 3 as S21.G00.50 blocks.
     */
    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identity returned by getUniqueId. The text rule code is returned separately by
     * getCode.
     */
    public static final int ID = 284;

    /**
     * Each failure branch of run reports this same text, whatever subject it attaches.
     */
    public static final String MESSAGE = "Vous avez déclaré une forme d'aménagement du temps de travail dans le cadre de l'activité partielle sans renseigner au moins un bloc \"Rémunération - S21.G00.51\" dont le type est \"019 - Heures d'activité partielle\" et dont le nombre d'heures est positif . Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    @Override
	public int getUniqueId() {
        return ID;
	}

    public RuleS21_G00_40_078_CCH_11(final StandardAccessor modelAccessor) {

		super();
        // definition du contexte
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        // définition du sujet
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.078");
        // Used only when run fails and needs a placeholder field in place of a real S21.G00.40.078
        // value.
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // définition de l'ancêtre le plus profond
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
        // définition de la criticité
        this.ruleCriticity = RuleCriticity.BLOCKING;
	}

    /** {@inheritDoc} */
    @Override
    public BlockDescription getContext() {
        return this.context;
    }

    /** {@inheritDoc} */
    @Override
    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Lazily lists the position-73 field of each S21.G00.40 child of the context, keeping only
     * alphanumeric, non-null fields. A null context yields an empty sequence.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        Iterable<IMessageFieldAlphanum> s21_G00_40_078 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_40Stream = (ctxtStream == null ? Stream.<IMessageBlock> empty()
                : ctxtStream.flatMap((IMessageBlock b) -> (Stream<IMessageBlock>) b.getBlock(2).stream()).filter((IMessageBlock b) -> b != null));
        Stream<IMessageFieldAlphanum> s21_G00_40_078Stream = _s21_G00_40Stream.map((IMessageBlock b) -> b.getField(73))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter((IMessageFieldAlphanum f) -> f != null);
        // The Iterable wraps one stream, so only one iterator can be taken from it. That is why
        // run calls getSubject(context) again each time it needs a fresh iterator.
        s21_G00_40_078 = s21_G00_40_078Stream::iterator;
        return s21_G00_40_078;
    }

    /**
     * Uses the context block's first line as the location for a placeholder subject, so the error
     * points at the context block when no real field can be attached.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        int lineNumber = ctxt.getFirstLine();
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt);
        return lineNumber;
    }

    /**
     * Each ...From helper works the same way. It wraps the block in a stream of zero or one
     * element, reads one field by position and keeps it only if it has the expected field type. It
     * returns that field or null. A null block, a missing field and a field of the other type all
     * give null.
     */
    private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_40_009 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map((IMessageBlock b) -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter((IMessageFieldAlphanum f) -> f != null);
        s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
        return s21_G00_40_009;
    }

    /**
     * Reads the same position 73 as getSubject, but from a single S21.G00.40 block; run uses it to
     * decide whether that block is concerned.
     */
    private IMessageFieldAlphanum s21_G00_40_078From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_40_078 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_078Stream = ctxtStream.map((IMessageBlock b) -> b.getField(73)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter((IMessageFieldAlphanum f) -> f != null);
        s21_G00_40_078 = s21_G00_40_078Stream.findFirst().orElse(null);
        return s21_G00_40_078;
    }

    /**
     * Position 2 of an S21.G00.51 block, compared with the S21.G00.40.009 value of the candidate.
     */
    private IMessageFieldAlphanum s21_G00_51_010From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_51_010 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = ctxtStream.map((IMessageBlock b) -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter((IMessageFieldAlphanum f) -> f != null);
        s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
        return s21_G00_51_010;
    }

    /**
     * Position 3 of an S21.G00.51 block, which must equal the literal "019".
     */
    private IMessageFieldAlphanum s21_G00_51_011From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_51_011 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = ctxtStream.map((IMessageBlock b) -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter((IMessageFieldAlphanum f) -> f != null);
        s21_G00_51_011 = s21_G00_51_011Stream.findFirst().orElse(null);
        return s21_G00_51_011;
    }

    /**
     * This helper filters on IMessageFieldNum rather than the alphanumeric type, so a non-numeric
     * field at position 4 reads as absent and the greater-than test is never reached.
     */
    private IMessageFieldNum s21_G00_51_012From(final IMessageBlock ctxt) {
        IMessageFieldNum s21_G00_51_012 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s21_G00_51_012Stream = ctxtStream.map((IMessageBlock b) -> b.getField(4)).filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast).filter((IMessageFieldNum f) -> f != null);
        s21_G00_51_012 = s21_G00_51_012Stream.findFirst().orElse(null);
        return s21_G00_51_012;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        // instantiation des variables globales
        final IMessageBlock rootBlock = ctxt;
        // A null context becomes an empty stream, so every list derived from it is empty instead
        // of throwing.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt);
        Stream<IMessageBlock> s21_G00_40Stream = (ctxtStream == null ? Stream.<IMessageBlock> empty()
                : ctxtStream.flatMap((IMessageBlock b) -> (Stream<IMessageBlock>) b.getBlock(2).stream()).filter((IMessageBlock b) -> b != null));
        // The blocks are collected into a list because the stream can be walked only once, and
        // this list feeds Operators.every.
        Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_40Stream = (ctxtStream1 == null ? Stream.<IMessageBlock> empty()
                : ctxtStream1.flatMap((IMessageBlock b) -> (Stream<IMessageBlock>) b.getBlock(2).stream()).filter((IMessageBlock b) -> b != null));
        Stream<IMessageFieldAlphanum> s21_G00_40_078Stream = _s21_G00_40Stream.map((IMessageBlock b) -> b.getField(73))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter((IMessageFieldAlphanum f) -> f != null);
        Iterable<IMessageFieldAlphanum> s21_G00_40_078 = s21_G00_40_078Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_50Stream = (ctxtStream2 == null ? Stream.<IMessageBlock> empty()
                : ctxtStream2.flatMap((IMessageBlock b) -> (Stream<IMessageBlock>) b.getBlock(3).stream()).filter((IMessageBlock b) -> b != null));
        // Every S21.G00.51 block under every S21.G00.50 child is flattened into one pool. A
        // S21.G00.40 block is linked to a remuneration block only by value equality (009 against
        // 010), never by where it sits in the tree.
        Stream<IMessageBlock> s21_G00_51Stream = _s21_G00_50Stream.flatMap((IMessageBlock b) -> (Stream<IMessageBlock>) b.getBlock(0).stream())
            .filter((IMessageBlock b) -> b != null);
        // Materialised for the same reason as the S21.G00.40 list: the inner some test walks the
        // whole pool again for each candidate block.
        Iterable<IMessageBlock> s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_40Stream1 = (ctxtStream3 == null ? Stream.<IMessageBlock> empty()
                : ctxtStream3.flatMap((IMessageBlock b) -> (Stream<IMessageBlock>) b.getBlock(2).stream()).filter((IMessageBlock b) -> b != null));
        Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream1.map((IMessageBlock b) -> b.getField(8))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter((IMessageFieldAlphanum f) -> f != null);
        Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_50Stream1 = (ctxtStream4 == null ? Stream.<IMessageBlock> empty()
                : ctxtStream4.flatMap((IMessageBlock b) -> (Stream<IMessageBlock>) b.getBlock(3).stream()).filter((IMessageBlock b) -> b != null));
        Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream1.flatMap((IMessageBlock b) -> (Stream<IMessageBlock>) b.getBlock(0).stream())
            .filter((IMessageBlock b) -> b != null);
        Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = _s21_G00_51Stream.map((IMessageBlock b) -> b.getField(2))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter((IMessageFieldAlphanum f) -> f != null);
        Iterable<IMessageFieldAlphanum> s21_G00_51_010 = s21_G00_51_010Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream5 = ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_50Stream2 = (ctxtStream5 == null ? Stream.<IMessageBlock> empty()
                : ctxtStream5.flatMap((IMessageBlock b) -> (Stream<IMessageBlock>) b.getBlock(3).stream()).filter((IMessageBlock b) -> b != null));
        Stream<IMessageBlock> _s21_G00_51Stream1 = _s21_G00_50Stream2.flatMap((IMessageBlock b) -> (Stream<IMessageBlock>) b.getBlock(0).stream())
            .filter((IMessageBlock b) -> b != null);
        Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = _s21_G00_51Stream1.map((IMessageBlock b) -> b.getField(3))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter((IMessageFieldAlphanum f) -> f != null);
        Iterable<IMessageFieldAlphanum> s21_G00_51_011 = s21_G00_51_011Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream6 = ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_50Stream3 = (ctxtStream6 == null ? Stream.<IMessageBlock> empty()
                : ctxtStream6.flatMap((IMessageBlock b) -> (Stream<IMessageBlock>) b.getBlock(3).stream()).filter((IMessageBlock b) -> b != null));
        Stream<IMessageBlock> _s21_G00_51Stream2 = _s21_G00_50Stream3.flatMap((IMessageBlock b) -> (Stream<IMessageBlock>) b.getBlock(0).stream())
            .filter((IMessageBlock b) -> b != null);
        Stream<IMessageFieldNum> s21_G00_51_012Stream = _s21_G00_51Stream2.map((IMessageBlock b) -> b.getField(4))
            .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter((IMessageFieldNum f) -> f != null);
        Iterable<IMessageFieldNum> s21_G00_51_012 = s21_G00_51_012Stream.collect(Collectors.toList());
        IRuleResult ruleResult = null;
        // A false value means at least one concerned S21.G00.40 block has no matching S21.G00.51
        // block.
        Boolean result = false;
        result = Operators.every(s21_G00_40, new Predicate<IMessageBlock>() {
            @Override
            public boolean test(final IMessageBlock candidate) {
                boolean result;
                // When position 73 is absent, the candidate counts as true without any search, so
                // only blocks that carry this field can make the rule fail.
                result = (BuiltinFunctions.isPresent(s21_G00_40_078From(candidate)) ? Operators.some(s21_G00_51, new Predicate<IMessageBlock>() {
                    @Override
                    public boolean test(final IMessageBlock relatedBlock) {
                        boolean result;
                        // One S21.G00.51 block must meet all three conditions at once. Example: a
                        // candidate with 009 "A1" and two blocks with 010 "A1" and 011 "019": the
                        // first has 012 = 0 and fails the strict test, the second has 012 = 7.5
                        // and passes, so some is true for that candidate.
                        result = Operators.eq((IMessageField) s21_G00_40_009From(candidate), (IMessageField) s21_G00_51_010From(relatedBlock))
                                && (BuiltinFunctions.isPresent(s21_G00_51_011From(relatedBlock))
                                        && Operators.eq((IMessageField) s21_G00_51_011From(relatedBlock), "019"))
                                && (BuiltinFunctions.isPresent(s21_G00_51_012From(relatedBlock))
                                        && Operators.gt((IMessageField) s21_G00_51_012From(relatedBlock), BigDecimal.valueOf(0l)));
                        return result;
                    }

                }) : true);
                return result;
            }

        });
        // Only the every result decides success; the branches below differ only in which field the
        // failure is attached to.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
            // The subject is the first position-73 field in block order across the whole context,
            // not necessarily the one on the S21.G00.40 block that failed the test.
            IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
            if (subject == null) {
                // Placeholder path: the field gets the subject's qualified id and a null value,
                // and is placed at the context block's first line.
                subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                        new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            }
        }
        return ruleResult;
    }

    /** {@inheritDoc} */
    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    /** {@inheritDoc} */
    @Override
    public String getCode() {
        // Text code of the rule, built from the field reference and check code; it stands apart
        // from the numeric ID.
        return "S21.G00.40.078/CCH-11";
    }

    /** {@inheritDoc} */
    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /** {@inheritDoc} */
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

}
