/*
 * Checks that the date at field 6 of a block is not after BuiltinFunctions.lastDayOfMonth applied
 * to the date at field 4 of the block three parent levels up. run fetches each value through
 * single-use streams and climbs getParent three times for the ancestor date; any missing link or
 * mistyped field leaves that value null. The comparison is reached only when both dates are
 * present and pass ExternalFunctions.notEmptyDate. On failure, getSubject rereads field 6 to
 * choose between the two failure shapes, both carrying MESSAGE at BLOCKING criticity.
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

public class RuleS21_G00_20_007_CCH_13 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 108;
    public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_20_007_CCH_13(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.20");
        this.subject = modelAccessor.getFieldDescription("S21.G00.20.007");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
     * Returns the field-6 date, or null when the block is null or the field is absent or not a
     * date. run calls it only after the check has failed, to pick the field to report.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldDate found = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> foundStream = ctxtStream.map(b -> b.getField(6)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        found = foundStream.findFirst().orElse(null);
        return found;
    }

    /**
     * Only used when field 6 is missing, so the field built in its place is reported at the
     * block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // Only a date-typed field at index 6 is kept; run compares it as the end date.
        Stream<IMessageFieldDate> endDateStream = ctxtStream.map(b -> b.getField(6)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate endDate = endDateStream.findFirst().orElse(null);
        Stream<IMessageBlock> parentStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // Each map climbs one parent and drops nulls, so a block with fewer than three ancestors
        // ends in an empty stream.
        Stream<IMessageBlock> grandparentStream = parentStream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> greatGrandparentStream = grandparentStream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> ancestorStream = greatGrandparentStream.map(b -> b.getParent()).filter(Objects::nonNull);
        // Field index 4 of the third ancestor is read; if that ancestor is missing or the field is
        // not a date, monthDate stays null.
        Stream<IMessageFieldDate> monthDateStream = ancestorStream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate monthDate = monthDateStream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Three short-circuit guards: the rule passes when either date is not present or either
        // fails notEmptyDate. Only when both hold is endDate compared with Operators.le to the
        // month-end value. For instance, with both dates present and non-empty, an end date later
        // than that value makes every disjunct false and the rule fails.
        result = !(BuiltinFunctions.isPresent(endDate) && BuiltinFunctions.isPresent(monthDate)) || !(ExternalFunctions.notEmptyDate((endDate == null) ? null : endDate) && ExternalFunctions.notEmptyDate((monthDate == null) ? null : monthDate)) || Operators.le((IMessageField) endDate, BuiltinFunctions.lastDayOfMonth((monthDate == null) ? null : monthDate));
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (this.getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
            ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.20.007/CCH-13";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
