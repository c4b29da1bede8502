/*
 * Checks on one S21.G00.83 block that the date in field index 1 is not earlier than the date in
 * field index 0. run reads both fields as IMessageFieldDate and passes whenever either one is
 * absent; otherwise it compares them with Operators.ge. A failure carries the index-1 field as its
 * subject. When that field cannot be read as a date, the subject is a placeholder field located at
 * the block's first line. The rule reports as BLOCKING with ID 532.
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
 * Rule for S21.G00.83.002 - CCH-11
 */
public class RuleS21_G00_83_002_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 532;
    /**
     * Failure text, in French: the date given is earlier than the S21.G00.83.001 start date.
     */
    public static final String MESSAGE = "La date renseignée est inférieure à la \"Date de début de période déclarée à tort - S21.G00.83.001\". Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_83_002_CCH_11(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.83");
        subject = modelAccessor.getFieldDescription("S21.G00.83.002");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.83");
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
     * Returns field index 1 of the context when it is a date field, else null; a null context and
     * a field of another type both give null. findFirst sees at most one element because the
     * stream starts from a single block.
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
     * First line of the context, used to locate a placeholder subject; the context must be
     * non-null because getFirstLine is called directly.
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
        // Field index 1 is the date under check. A value that is not a date field is filtered out
        // and then treated as absent.
        java.util.stream.Stream<IMessageFieldDate> s21_G00_83_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_83_002 = s21_G00_83_002Stream.findFirst().orElse(null);
        java.util.stream.Stream<IMessageBlock> contextStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
        // Field index 0 is the reference date, read the same way from the same block.
        java.util.stream.Stream<IMessageFieldDate> s21_G00_83_001Stream = contextStream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_83_001 = s21_G00_83_001Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // Compares only when both dates exist; otherwise the rule passes. Equal dates pass because
        // ge is inclusive, while a value one day before the reference fails.
        result = (BuiltinFunctions.isPresent(s21_G00_83_002)) && (BuiltinFunctions.isPresent(s21_G00_83_001)) ? Operators.ge(s21_G00_83_002, s21_G00_83_001) : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {

            // Placeholder subject with a null value, described by S21.G00.83.002 and placed at the
            // block's first line.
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
        return "S21.G00.83.002/CCH-11";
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
