/*
 * Checks one S21.G00.62 block against the blocking rule S21.G00.62.006/CCH-15. The last-day date
 * must not be before the parent block's contract start date. Unless the termination code is "099",
 * it also must not be after the block's own end date. run reads each field into a local variable
 * by position through a one-element stream, then combines them in a single boolean expression. It
 * returns IRule.SUCCESS, or a RuleFailure carrying MESSAGE. The constructor sets the fields once,
 * and run only reads them, so nothing carries over from one call to the next.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * Le dernier jour travaillé et payé (S21.G00.62.006) ne doit pas être antérieur
 * à la date de début du contrat (S21.G00.40.001) ni, hors motif de rupture 099,
 * postérieur à la date de fin du contrat (S21.G00.62.001).
 * 
 * @code S21.G00.62.006/CCH-15
 */
public class RuleS21_G00_62_006_CCH_15 implements IRuleWithId, StructureConstants {

    /**
     * Set to BLOCKING in the constructor and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    /**
     * Description of the checked date; its full qualified id names the placeholder field built
     * when a failing block lacks that date.
     */
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 433;

    public static final String MESSAGE = "Vous avez déclaré un dernier jour travaillé et payé au salaire habituel inférieur à la date de début du contrat et/ou supérieur à la date de fin du contrat. Ceci n'est pas admis.";

    /**
     * Returned by getDeepestAncestor; built from the "S21.G00.40" id, the enclosing level whose
     * start date run reads.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_62_006_CCH_15(final StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.62");
        subject = modelAccessor.getFieldDescription("S21.G00.62.006");
        messageElementFactory = new MessageElementFactory(modelAccessor);

        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return 433;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns the field at index 5 when it is a date field, and null when the block is null, the
     * field is absent or of another type. run calls it only to decide how a failure is anchored.
     */
    private IMessageFieldDate getSubject(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_62_006 = null;
        final Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        final Stream<IMessageFieldDate> s21_G00_62_006Stream = ctxtStream.map(b -> b.getField(5))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_62_006 = s21_G00_62_006Stream.findFirst().orElse(null);
        return s21_G00_62_006;
    }

    /**
     * Line reported for a placeholder subject: the block's first line, so context must be non-null
     * when a failure is built.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // A stream can be consumed only once, so a fresh one-element stream is built before each
        // lookup; a null block gives empty streams and leaves every local null.
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        final Stream<IMessageFieldDate> s21_G00_62_006Stream = ctxtStream.map(b -> b.getField(5))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        final IMessageFieldDate s21_G00_62_006 = s21_G00_62_006Stream.findFirst().orElse(null);
        ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // Moves up to the enclosing block and reads its index-0 date as the contract start
        // S21.G00.40.001.
        final Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageFieldDate> s21_G00_40_001Stream = _s21_G00_40Stream.map(b -> b.getField(0))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        final IMessageFieldDate s21_G00_40_001 = s21_G00_40_001Stream.findFirst().orElse(null);
        ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        final Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = ctxtStream.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
        ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // The block's own index-0 date, read as the contract end S21.G00.62.001.
        final Stream<IMessageFieldDate> s21_G00_62_001Stream = ctxtStream.map(b -> b.getField(0))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        final IMessageFieldDate s21_G00_62_001 = s21_G00_62_001Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // If the last day or the start date is absent or not a non-empty date, the result is true.
        // Otherwise the last day must be on or after the start date. The end-date bound is waived
        // when the code or end date is missing, the end date is empty, or the code equals "099".
        // Example: start 2021-02-01 with last day 2021-01-20 fails. Last day 2021-06-30 with end
        // 2021-06-15 fails for a code other than "099" but passes for "099".
        result = BuiltinFunctions.isPresent(s21_G00_62_006) && BuiltinFunctions.isPresent(s21_G00_40_001)
                ? ExternalFunctions
                        .notEmptyDate(s21_G00_62_006 == null ? null : s21_G00_62_006)
                        && ExternalFunctions.notEmptyDate(s21_G00_40_001 == null ? null : s21_G00_40_001)
                                ? Operators.ge(s21_G00_62_006, s21_G00_40_001) && (!BuiltinFunctions.isPresent(s21_G00_62_002)
                                        || !BuiltinFunctions.isPresent(s21_G00_62_001)
                                        || !ExternalFunctions
                                                .notEmptyDate(s21_G00_62_001 == null ? null : s21_G00_62_001)
                                        || !Operators.neq(s21_G00_62_002, "099")
                                        || Operators.le(s21_G00_62_006, s21_G00_62_001))
                                : true
                : true;
        // Autoboxing a boolean goes through Boolean.valueOf, which returns the shared Boolean.TRUE
        // constant, so this identity test matches every true result.
        if (Boolean.TRUE == result)
            ruleResult = IRule.SUCCESS;
        else {
            // When the block holds no date at index 5, a null-valued placeholder field for
            // S21.G00.62.006 is created at the block's first line, so the failure still has a
            // field and a location to report.
            if (getSubject(context) == null) {
                final IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                        new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.62.006/CCH-15";
    }

    /**
     * Callers cannot use this method to list the fields the rule reads; it always throws.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
