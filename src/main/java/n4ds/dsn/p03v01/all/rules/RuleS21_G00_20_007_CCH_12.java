/*
 * Checks one block: it reads a code from field 0 and two dates from fields 5 and 6. The block
 * passes unless ExternalFunctions.isInExternalRefConcat matches the code with "AAR" appended
 * against two external references and Operators.eq also finds the years of the two dates unequal.
 * Each field is read through a stream of zero or one elements, so a null block or a field of the
 * wrong type gives null rather than an exception. Both failure branches carry MESSAGE. They point
 * at the field-6 date, or at a newly built null-valued field when that date is missing.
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

public class RuleS21_G00_20_007_CCH_12 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 107;
    /**
     * Attached unchanged to every RuleFailure that run builds, whichever field the failure points
     * at.
     */
    public static final String MESSAGE = "Les dates de début et de fin de période de rattachement que vous avez renseignées ne font pas partie du même exercice civil. Ceci n'est pas permis pour les versement aux organismes de retraite complémentaire AGIRC-ARRCO.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Looks up the block and field descriptions once, so every call to run reuses them; criticity
     * is fixed to BLOCKING for every instance.
     */
    public RuleS21_G00_20_007_CCH_12(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.20");
        this.subject = modelAccessor.getFieldDescription("S21.G00.20.007");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");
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
     * Returns the date at field index 6, the same value run checks as the end date. It returns
     * null when the block is null, the slot is empty or the field is not a date. run uses it to
     * decide which kind of failure to build.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldDate found = null;
        // Wrapping the possibly null block in an empty or one-element stream lets the
        // cast-and-filter chain below run with no explicit null checks.
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> foundStream = ctxtStream.map(b -> b.getField(6)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        found = foundStream.findFirst().orElse(null);
        return found;
    }

    /**
     * Only reached when the subject field is missing, so the field built in its place is still
     * reported at the block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> codeContextStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // Field 0 is kept only if it is alphanumeric; any other type leaves typeCode null, just as
        // an absent field does.
        Stream<IMessageFieldAlphanum> codeStream = codeContextStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum typeCode = codeStream.findFirst().orElse(null);
        // A fresh stream is opened for each lookup because a Java stream can be consumed only
        // once.
        Stream<IMessageBlock> endContextStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> endDateStream = endContextStream.map(b -> b.getField(6)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate endDate = endDateStream.findFirst().orElse(null);
        Stream<IMessageBlock> startContextStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> startDateStream = startContextStream.map(b -> b.getField(5)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate startDate = startDateStream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // If the external lookup on typeCode plus "AAR" is false, the rule passes at once.
        // Otherwise it passes only if the years from BuiltinFunctions.yearFromDate are equal under
        // Operators.eq. For example, with a matching code, a start date in one year and an end
        // date in the next give unequal years, so the rule fails.
        result = !(ExternalFunctions.isInExternalRefConcat("csv://NEODESP27-IVO-P27V01#1", "csv://NEODESP27-IVO-P27V01#3", BuiltinFunctions.concat((typeCode == null) ? null : typeCode, "AAR"))) || Operators.eq(BuiltinFunctions.yearFromDate((endDate == null) ? null : endDate), BuiltinFunctions.yearFromDate((startDate == null) ? null : startDate));
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (this.getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
            // The existing end date becomes the reported field, so the failure points at the value
            // the user entered.
            ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.20.007/CCH-12";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
