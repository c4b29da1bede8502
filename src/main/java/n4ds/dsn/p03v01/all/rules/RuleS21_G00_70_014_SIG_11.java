/*
 * Flags a date field (index 9, labelled S21.G00.70.014) that Operators.le does not accept against
 * the last day of the month of a date five parent levels up (field index 4, labelled
 * S20.G00.05.005). run reads both dates and checks them only when both are present. On failure it
 * builds a non-blocking RuleFailure with MESSAGE, attached to the checked field or to a
 * placeholder at the context block's first line.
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
import java.util.stream.Stream;

public class RuleS21_G00_70_014_SIG_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 465;

    /**
     * Failure text, in French, pointing readers to the introduction's section on dating in a
     * monthly declaration.
     */
    public static final String MESSAGE = 
"Se reporter au paragraphe 4.4.12 de l’introduction traitant de la datation dans une DSN mensuelle";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * The context is block S21.G00.70 and the subject is its 014 field; deepestAncestor names
     * S20.G00.05, the block that run climbs to.
     */
    public RuleS21_G00_70_014_SIG_11(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.70");
        subject = modelAccessor.getFieldDescription("S21.G00.70.014");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
     * Date field at index 9, or null when the block is null, the field is missing or it is not an
     * IMessageFieldDate; run reads it again here to pick the failure location.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageBlock scope = context;
        IMessageFieldDate s21_G00_70_014 = null;
        Stream<IMessageBlock> scopeStream = scope == null ? Stream.empty() : Stream.of(scope);
        Stream<IMessageFieldDate> s21_G00_70_014Stream = scopeStream.map((IMessageBlock b) -> b.getField(9)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_70_014 = s21_G00_70_014Stream.findFirst().orElse(null);
        return s21_G00_70_014;
    }

    /**
     * Requires a non-null context; the placeholder field is placed on the block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock scope = context;
        IMessageBlock rootBlock = scope;
        Stream<IMessageBlock> scopeStream = scope == null ? Stream.empty() : Stream.of(scope);
        Stream<IMessageFieldDate> s21_G00_70_014Stream = scopeStream.map((IMessageBlock b) -> b.getField(9)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_70_014 = s21_G00_70_014Stream.findFirst().orElse(null);
        Stream<IMessageBlock> scopeStream1 = scope == null ? Stream.empty() : Stream.of(scope);
        // Climbs five getParent levels, labelled S21.G00.40, S21.G00.30, S21.G00.11, S21.G00.06
        // and S20.G00.05; a missing parent at any level empties the stream, so s20_G00_05_005 ends
        // up null.
        Stream<IMessageBlock> s21_G00_40Stream = scopeStream1.map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_30Stream = s21_G00_40Stream.map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_11Stream = s21_G00_30Stream.map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_06Stream = s21_G00_11Stream.map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> s20_G00_05Stream = s21_G00_06Stream.map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageFieldDate> s20_G00_05_005Stream = s20_G00_05Stream.map((IMessageBlock b) -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Passes outright unless isPresent accepts both dates. Example: with a 005 date in March,
        // the 014 date is compared with the last day of March, so only the month of 005 sets the
        // limit, not its day.
        result = BuiltinFunctions.isPresent(s21_G00_70_014) && BuiltinFunctions.isPresent(s20_G00_05_005) ? Operators.le((IMessageField) s21_G00_70_014, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005 == null ? null : s20_G00_05_005)) : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            // The 014 field could not be read, so a null-valued field is created under the subject
            // id at the context's first line to give the failure a location.
            IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
        } else {
            ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.70.014/SIG-11";
    }

    public List<FieldDescription> getUsedData() {
        // Callers must not use this; it always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
