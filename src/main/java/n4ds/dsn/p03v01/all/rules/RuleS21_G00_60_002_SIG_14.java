/*
 * Checks that the date at field index 1 of an S21.G00.60 block is not later than the date at field
 * index 6 of the block five parent levels above it. When either date is absent or
 * ExternalFunctions.notEmptyDate rejects either one, the rule succeeds. run gathers both dates
 * through single-element streams that tolerate null and evaluates the condition. It then returns
 * IRule.SUCCESS or a RuleFailure marked NOT_BLOCKING.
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

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_60_002_SIG_14 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 406;

    public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale à la date de constitution du fichier (S20.G00.05.007). Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Resolves descriptions once; criticity is fixed at NOT_BLOCKING, so failures of this rule are
     * reported at that level.
     */
    public RuleS21_G00_60_002_SIG_14(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.60");
        subject = modelAccessor.getFieldDescription("S21.G00.60.002");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Ancestor description named S20.G00.05, returned unchanged by getDeepestAncestor.
        deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        ruleCriticity = RuleCriticity.NOT_BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return RuleS21_G00_60_002_SIG_14.ID;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Yields field index 1 if it is a date, and null otherwise or for a null block; it is used
     * only when a failure has to be located.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_60_002 = null;
        //	#/S21.G00.60.002/
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_60_002Stream = ctxtStream.map(b -> b.getField(1))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_60_002 = s21_G00_60_002Stream.findFirst().orElse(null);
        return s21_G00_60_002;
    }

    /**
     * Position for a placeholder subject; dereferences the block, so it needs a non-null argument.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        //	#/S21.G00.60.002/
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Subject date, filtered to null when field index 1 is not a date.
        Stream<IMessageFieldDate> s21_G00_60_002Stream = ctxtStream.map(b -> b.getField(1))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_60_002 = s21_G00_60_002Stream.findFirst().orElse(null);

        //	#/S20.G00.05.007/
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Five getParent hops. A block with fewer ancestors empties the stream, leaving the
        // reference date null and the rule successful.
        Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_40Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        // getField(6) is the seventh field of the fifth ancestor, and it is kept only if it is a
        // date.
        Stream<IMessageFieldDate> s20_G00_05_007Stream = _s20_G00_05Stream.map(b -> b.getField(6))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s20_G00_05_007 = s20_G00_05_007Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;

        // S21.G00.60.002 must not be after S20.G00.05.007 when both dates are filled
        result = BuiltinFunctions.isPresent(s21_G00_60_002) && BuiltinFunctions.isPresent(s20_G00_05_007)
                ? ExternalFunctions.notEmptyDate(s21_G00_60_002 == null ? null : s21_G00_60_002)
                        && ExternalFunctions.notEmptyDate(s20_G00_05_007 == null ? null : s20_G00_05_007)
                                ? Operators.le(s21_G00_60_002, s20_G00_05_007)
                                : true
                : true;
        // Worked case: subject 2024-01-31, reference date 2024-01-15. Both are present and pass
        // notEmptyDate, but Operators.le(2024-01-31, 2024-01-15) is false, so a failure is
        // returned. With a subject of 2024-01-10 the result is true.
        if (result)
            ruleResult = IRule.SUCCESS;
        else if (getSubject(context) == null) {
            // The subject field is missing, so a null-valued field carrying the subject's full id
            // is created at the block's first line to anchor the failure.
            IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.60.002/SIG-14";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException; no caller may depend on it for this rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
