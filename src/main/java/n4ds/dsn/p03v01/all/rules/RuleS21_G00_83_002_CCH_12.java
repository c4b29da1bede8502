/*
 * Checks that the date in field index 1 of a S21.G00.83 block falls strictly before the first day
 * of the month of a date held five levels up the block tree. run climbs parents five times from
 * the context and reads field index 4 of the block it reaches as a date. It passes that date
 * through BuiltinFunctions.firstDayOfMonth and compares the result with Operators.lt. A pass
 * returns IRule.SUCCESS. A failure carries field index 1 as its subject, or a null-valued
 * placeholder at the context's first line. The rule reports as BLOCKING with ID 533.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;

/**
 * Rule for S21.G00.83.002 - CCH-12
 */
public class RuleS21_G00_83_002_CCH_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 533;
    /**
     * Failure text, in French: the date is on or after the first day of the declaration's main
     * month.
     */
    public static final String MESSAGE = "La date renseignée est supérieure ou égale au premier jour du mois principal déclaré de la DSN. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_83_002_CCH_12(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.83");
        subject = modelAccessor.getFieldDescription("S21.G00.83.002");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Refers to the S20.G00.05 description, the ancestor whose date this rule reads, rather
        // than to the context block itself.
        deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
     * Returns field index 1 of the context when it is a date field, else null; a null context also
     * gives null.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {

        IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_83_002 = null;

        java.util.stream.Stream<IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        java.util.stream.Stream<IMessageFieldDate> s21_G00_83_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_83_002 = s21_G00_83_002Stream.findFirst().orElse(null);
        return s21_G00_83_002;
    }

    /**
     * First line of the context, used to place a placeholder subject; the context must be non-null
     * because getFirstLine is called directly.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {

        IMessageBlock ctxt = context;
        int lineNumber = ctxt.getFirstLine();

        return lineNumber;
    }

    @Override
    public IRuleResult run(IMessageBlock context) {

        IMessageBlock ctxt = context;
        IMessageBlock rootBlock = ctxt;

        java.util.stream.Stream<IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        // The date under test; an absent field or a field of another type gives null.
        java.util.stream.Stream<IMessageFieldDate> s21_G00_83_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_83_002 = s21_G00_83_002Stream.findFirst().orElse(null);
        java.util.stream.Stream<IMessageBlock> contextStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        // Five getParent steps, each dropping a null parent. If the tree has fewer than five
        // levels above the context, the stream ends empty and the reference date below is null.
        java.util.stream.Stream<IMessageBlock> _s21_G00_50Stream = contextStream.map(b -> b.getParent()).filter(Objects::nonNull);
        java.util.stream.Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        java.util.stream.Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        java.util.stream.Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        java.util.stream.Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        // Field index 4 of the fifth ancestor, kept only when it is a date field.
        java.util.stream.Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // The comparison is strict, so a date equal to the first day of the reference month fails.
        // Example: with a reference date in the middle of a month, firstDayOfMonth gives day 1 of
        // that month; any date in an earlier month passes and any date from day 1 onward fails.
        // Unlike the check against S21.G00.83.001, there is no presence guard, so absent dates go
        // straight into firstDayOfMonth and lt.
        result = Operators.lt(s21_G00_83_002, BuiltinFunctions.firstDayOfMonth(s20_G00_05_005 == null ? null : s20_G00_05_005));
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {

            // Placeholder subject with a null value, described by S21.G00.83.002 and placed at the
            // context's first line.
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));

            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {

            // Calls getSubject again rather than reusing the value read above; both read the same
            // field index 1.
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.83.002/CCH-12";
    }

    /**
     * Not supported by this rule; every call throws UnsupportedOperationException.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
