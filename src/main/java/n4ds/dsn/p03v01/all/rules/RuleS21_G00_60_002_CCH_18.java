/*
 * Checks that the date at field index 1 of an S21.G00.60 block is not earlier than the date at
 * field index 0 of its parent. The check is skipped, giving success, when Operators.in finds the
 * code at field 0 of the fifth ancestor among "01" and "07". It is also skipped when either date
 * is absent or ExternalFunctions.notEmptyDate rejects either one. run collects the three values
 * through single-element streams that tolerate null, evaluates the condition, and returns
 * IRule.SUCCESS or a BLOCKING RuleFailure on the subject date.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_60_002_CCH_18 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 405;

    public static final String MESSAGE = "La date du dernier jour travaillé ne peut pas être antérieure à la date de début du contrat. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Resolves all descriptions once and fixes criticity at BLOCKING; the accessor is kept in a
     * field.
     */
    public RuleS21_G00_60_002_CCH_18(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.60");
        subject = modelAccessor.getFieldDescription("S21.G00.60.002");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Ancestor description named S20.G00.05, handed back by getDeepestAncestor.
        deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return RuleS21_G00_60_002_CCH_18.ID;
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
     * Returns field index 1 when it is a date, and null otherwise or for a null block. run
     * consults it only while building a failure.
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
     * Line used to place a placeholder subject; the block must be non-null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        //	#/S20.G00.05.001/
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Climbs five parents, one getParent call at a time. A missing ancestor at any level
        // empties the stream, so the code further down ends as null.
        Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_40Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        // Code at field index 0 of the fifth ancestor, tested below against "01" and "07".
        Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

        //	#/S21.G00.40.001/
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Lower-bound date, taken from field index 0 of the immediate parent only.
        Stream<IMessageBlock> _s21_G00_40Stream1 = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageFieldDate> s21_G00_40_001Stream = _s21_G00_40Stream1.map(b -> b.getField(0))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_40_001 = s21_G00_40_001Stream.findFirst().orElse(null);

        //	#/S21.G00.60.002/
        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Subject date, read exactly as getSubject reads it.
        Stream<IMessageFieldDate> s21_G00_60_002Stream = ctxtStream2.map(b -> b.getField(1))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_60_002 = s21_G00_60_002Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;

        // Unless S20.G00.05.001 is "01" or "07", S21.G00.60.002 must not precede S21.G00.40.001
        // when both dates are filled
        result = !Operators.in(s20_G00_05_001, Arrays.asList("01", "07")) && BuiltinFunctions.isPresent(s21_G00_40_001)
                && BuiltinFunctions.isPresent(s21_G00_60_002)
                        ? ExternalFunctions.notEmptyDate(s21_G00_60_002 == null ? null : s21_G00_60_002)
                                && ExternalFunctions
                                        .notEmptyDate(s21_G00_40_001 == null ? null : s21_G00_40_001)
                                                ? Operators.ge(s21_G00_60_002, s21_G00_40_001)
                                                : true
                        : true;
        // Worked case: ancestor code "03", parent date 2023-03-01, block date 2023-02-15. The
        // guard holds and both dates pass notEmptyDate, but Operators.ge(2023-02-15, 2023-03-01)
        // is false, so the rule fails. With ancestor code "07" the first term is false and the
        // result is true.
        if (result)
            ruleResult = IRule.SUCCESS;
        else if (getSubject(context) == null) {
            // The subject cannot be found, so a null-valued field with the subject's full id is
            // made at the block's first line to carry the failure.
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
        return "S21.G00.60.002/CCH-18";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException, so callers must not ask this rule for its
        // used data.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
