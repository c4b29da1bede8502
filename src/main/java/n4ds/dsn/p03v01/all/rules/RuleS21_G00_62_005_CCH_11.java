/*
 * Checks, for one S21.G00.62 block, that the date at field position 4 (S21.G00.62.005) is not
 * later than the date at position 0 (S21.G00.62.001). The constructor resolves the block and field
 * descriptions once from the accessor. Then run is called per block and returns either
 * IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE. The rule passes whenever either date
 * is missing or empty, so only two filled dates can make it fail.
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

/* It provides a rule
S21.G00.62.005/CCH-11
Vous ne pouvez déclarer avoir engagé la procédure de licenciement à une date ultérieure à la date de fin de contrat.
*/
public class RuleS21_G00_62_005_CCH_11 implements IRuleWithId, StructureConstants {
    /**
     * Always BLOCKING, because the constructor assigns it unconditionally; getCriticity returns
     * it.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Returned by getUniqueId and paired with the code string returned by getCode.
     */
    public static final int ID = 429;

    public static final String MESSAGE = "Vous ne pouvez déclarer avoir engagé la procédure de licenciement à une date ultérieure à la date de fin de contrat.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_62_005_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.62");
        this.subject = modelAccessor.getFieldDescription("S21.G00.62.005");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.62");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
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
     * Returns the field at position 4 only when it is a date field; it yields null for a null
     * block, an absent field or a non-date field, using the same lookup as run.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_62_005 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldDate> s21_G00_62_005Stream = ctxtStream.map(b -> b.getField((int) 4L)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_62_005 = s21_G00_62_005Stream.findFirst().orElse(null);
        return s21_G00_62_005;
    }

    /**
     * Assumes a non-null block; it is reached only from the failure branch of run, where the block
     * was already read.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // A new single-element stream is built for each field read, because a Java Stream can be
        // consumed only once; that is why ctxtStream1 exists below.
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldDate> s21_G00_62_005Stream = ctxtStream.map(b -> b.getField((int) 4L)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_62_005 = s21_G00_62_005Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldDate> s21_G00_62_001Stream = ctxtStream1.map(b -> b.getField((int) 0L)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_62_001 = s21_G00_62_001Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Nested ternaries: if both fields are present and both hold a non-empty date, the result
        // is Operators.le(005, 001), otherwise true. Example: 005 one day after 001 gives false
        // and a failure; equal dates pass.
        result = BuiltinFunctions.isPresent(s21_G00_62_005) && BuiltinFunctions.isPresent(s21_G00_62_001) ? ExternalFunctions.notEmptyDate(s21_G00_62_005 == null ? null : s21_G00_62_005) && ExternalFunctions.notEmptyDate(s21_G00_62_001 == null ? null : s21_G00_62_001) ? Operators.le(s21_G00_62_005, s21_G00_62_001) : true : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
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
        return "S21.G00.62.005/CCH-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException, so callers must not rely on this method to
        // list the rule's inputs.
        throw(new UnsupportedOperationException("shouldn't be used"));
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        // Returns the description resolved in the constructor from the id "S21.G00.62".
        return this.deepestAncestor;
    }
}
