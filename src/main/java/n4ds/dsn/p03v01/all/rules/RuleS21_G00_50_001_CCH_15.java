/*
 * Checks that a block whose date at field 0 falls after the last day of a reference month has at
 * least one child of code "03". run goes up two parents from the context to read a field 2 code
 * whose "98" substring exempts the block. It goes up four parents to read the reference date at
 * field 4, and takes the block's own date from field 0. When none of the exemptions apply, it
 * scans the children in child list 5 through s21_G00_58_003From. A failure points at the block's
 * date field, or at a field built by messageElementFactory at the block's first line when that
 * date is missing.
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

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * Descriptions are resolved once in the constructor; run reads only the message block it is given
 * and its ancestors and children.
 */
public class RuleS21_G00_50_001_CCH_15 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    /**
     * Used only on failure, to build a subject field that carries a line position when the block
     * has no date at field 0.
     */
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identity returned by getUniqueId, separate from the textual code returned by
     * getCode.
     */
    public static final int ID = 318;
    /**
     * run passes the same text as a literal rather than this constant, so the two must be edited
     * together.
     */
    public static final String MESSAGE = "Vous avez déclaré une date de versement supérieure au dernier jour du mois principal déclaré sans avoir renseigné un bloc enfant « Elément de revenu calculé en net - S21.G00.58 » de type « 03 - Montant net social ». Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Each description is looked up once here from its string identifier, so later calls to run do
     * no model lookups.
     */
    public RuleS21_G00_50_001_CCH_15(final StandardAccessor modelAccessor) {
        super();
        this.context = modelAccessor.getBlockDescription("S21.G00.50");
        this.subject = modelAccessor.getFieldDescription("S21.G00.50.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return RuleS21_G00_50_001_CCH_15.ID;
    }

    public BlockDescription getContext() {
        return this.context;
    }

    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Returns field 0 only when it is a date field; a null block, a missing field or a field of
     * another type all yield null, which run uses to choose the built-subject failure branch.
     */
    private IMessageFieldDate getSubject(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_50_001 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_50_001Stream = ctxtStream.map((b) -> {
            return b.getField(0);
        }).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_50_001 = s21_G00_50_001Stream.findFirst().orElse(null);
        return s21_G00_50_001;
    }

    /**
     * The block must be non-null; its first line positions the subject field built on failure.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Reads field 2 of a child block as an alphanumeric field, returning null for a null block or
     * a field of another type; the predicate in run calls it twice per child.
     */
    private IMessageFieldAlphanum s21_G00_58_003From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_58_003 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_58_003Stream = ctxtStream.map((b) -> {
            return b.getField(2);
        }).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_58_003 = s21_G00_58_003Stream.findFirst().orElse(null);
        return s21_G00_58_003;
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        final IMessageBlock rootBlock = ctxt;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // Two getParent steps lead to the block whose field 2 holds the exemption code; a null
        // parent at either level empties the stream and leaves the code null.
        Stream<IMessageBlock> s21_G00_30Stream = ctxtStream.map((b) -> {
            return b.getParent();
        }).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_11Stream = s21_G00_30Stream.map((b) -> {
            return b.getParent();
        }).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_11_004Stream = s21_G00_11Stream.map((b) -> {
            return b.getField(2);
        }).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_11_004 = s21_G00_11_004Stream.findFirst().orElse(null);
        // Java streams can be consumed only once, so ctxtStream is rebuilt from the context before
        // each new navigation.
        ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldDate> s21_G00_50_001Stream = ctxtStream.map((b) -> {
            return b.getField(0);
        }).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_50_001 = s21_G00_50_001Stream.findFirst().orElse(null);
        ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
        s21_G00_30Stream = ctxtStream.map((b) -> {
            return b.getParent();
        }).filter(Objects::nonNull);
        s21_G00_11Stream = s21_G00_30Stream.map((b) -> {
            return b.getParent();
        }).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_06Stream = s21_G00_11Stream.map((b) -> {
            return b.getParent();
        }).filter(Objects::nonNull);
        // The fourth parent above the context holds the reference date at field 4; findFirst keeps
        // at most one value, and a missing ancestor leaves it null.
        Stream<IMessageBlock> s20_G00_05Stream = s21_G00_06Stream.map((b) -> {
            return b.getParent();
        }).filter(Objects::nonNull);
        Stream<IMessageFieldDate> s20_G00_05_005Stream = s20_G00_05Stream.map((b) -> {
            return b.getField(4);
        }).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
        ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
        // getBlock(5) yields a collection of children; flatMap merges it into one stream of child
        // blocks and drops null entries before collecting.
        Stream<IMessageBlock> s21_G00_58Stream = (ctxtStream == null) ? Stream.empty() : ctxtStream.map((b) -> {
            return b.getBlock(5);
        }).flatMap(Collection::stream).filter(Objects::nonNull);
        final Iterable<IMessageBlock> s21_G00_58 = s21_G00_58Stream.collect(Collectors.toList());
        ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
        s21_G00_58Stream = (ctxtStream == null) ? Stream.empty() : ctxtStream.map((b) -> {
            return b.getBlock(5);
        }).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_58_003Stream = s21_G00_58Stream.map((b) -> {
            return b.getField(2);
        }).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        final Iterable<IMessageFieldAlphanum> s21_G00_58_003 = s21_G00_58_003Stream.collect(Collectors.toList());
        IRuleResult ruleResult = null;
        // The condition below groups as (code present and substring(1, 2) equal to "98") or either
        // date empty or the block date not after lastDayOfMonth of the reference date; any of
        // these makes the block pass at once. Only a strictly later date, such as one day past the
        // month's last day, makes the result depend on the children.
        Boolean result = false;
        // The rule only applies when every precondition holds; otherwise it succeeds
        result = !BuiltinFunctions.isAbsent(s21_G00_11_004)
                && !Operators.neq(BuiltinFunctions.substring(s21_G00_11_004 == null ? null : s21_G00_11_004,
                        BigDecimal.valueOf(1L), BigDecimal.valueOf(2L)), "98")
                || !ExternalFunctions.notEmptyDate(s21_G00_50_001 == null ? null : s21_G00_50_001)
                || !ExternalFunctions.notEmptyDate(s20_G00_05_005 == null ? null : s20_G00_05_005)
                || !Operators.gt((IMessageField) s21_G00_50_001,
                        BuiltinFunctions.lastDayOfMonth(s20_G00_05_005 == null ? null : s20_G00_05_005))
                ? true
                : Operators.some(s21_G00_58, new Predicate<IMessageBlock>() {
            @Override
            public boolean test(final IMessageBlock block) {
                boolean result = true;
                // A child counts when its field 2 is present and equals "03"; Operators.some needs
                // one such child, so an empty child list fails the rule once this test is reached.
                result = BuiltinFunctions.isPresent(RuleS21_G00_50_001_CCH_15.this.s21_G00_58_003From(block)) && Operators.eq((IMessageField) RuleS21_G00_50_001_CCH_15.this.s21_G00_58_003From(block), "03");
                return result;
            }
        });
        // Success returns the shared IRule.SUCCESS; both failure branches carry the same text and
        // the context block.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (this.getSubject(context) == null) {
            // With no date at field 0, a field of the subject's description with a null value is
            // built at the block's first line, so the failure can still be located.
            final IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure((IRule)this, subject, context, "Vous avez déclaré une date de versement supérieure au dernier jour du mois principal déclaré sans avoir renseigné un bloc enfant « Elément de revenu calculé en net - S21.G00.58 » de type « 03 - Montant net social ». Ceci n'est pas admis.");
        }
        else {
            // Otherwise the failure is attached to the actual date field read from the context.
            ruleResult = new RuleFailure((IRule)this, (IMessageField)this.getSubject(context), context, "Vous avez déclaré une date de versement supérieure au dernier jour du mois principal déclaré sans avoir renseigné un bloc enfant « Elément de revenu calculé en net - S21.G00.58 » de type « 03 - Montant net social ». Ceci n'est pas admis.");
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        // Textual code of the rule, distinct from the numeric ID 318.
        return "S21.G00.50.001/CCH-15";
    }

    /**
     * Always throws, so no caller can obtain the rule's inputs from it.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Returns the description resolved in the constructor from the "S20.G00.05" identifier.
     */
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
