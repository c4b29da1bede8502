/*
 * Checks that a date in an S89.G00.92 block falls on or before the last calendar day of the month
 * given by a date in that block's grandparent, and reports a non-blocking failure when it does
 * not. run reads both dates through single-element streams that yield null for a null or missing
 * block or field. It passes whenever either date is absent or not a non-empty date, and otherwise
 * compares them with Operators.le against BuiltinFunctions.lastDayOfMonth. On failure it attaches
 * the subject field, or a placeholder field placed at the block's first line when the subject
 * cannot be found.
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

public class RuleS89_G00_92_005_SIG_12 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final fr.brisalor.saturne.api.model.access.BlockDescription context;
    private final fr.brisalor.saturne.api.model.access.FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Constant identifier returned by getUniqueId, kept separate from the textual code returned by
     * getCode.
     */
    public static final int ID = 666;
    public static final String MESSAGE = "La date renseignée n\'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n\'est pas admis.";
    /**
     * Description looked up under the key "S20.G00.05" and returned by getDeepestAncestor; it
     * matches the grandparent block that run climbs to for the reference date.
     */
    private final fr.brisalor.saturne.api.model.access.MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS89_G00_92_005_SIG_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.92");
        this.subject = modelAccessor.getFieldDescription("S89.G00.92.005");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        // NOT_BLOCKING makes a failure of this rule a non-blocking result rather than a rejection.
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
    }

    @Override
    public int getUniqueId(){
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
     * Repeats the subject lookup done in run and returns null when the context is null, field
     * index 4 is missing, or that field is not a date field; only the failure branch of run calls
     * it, to pick which field the failure points at.
     */
    private IMessageFieldDate getSubject(IMessageBlock context){
        var ctxt = context;
        IMessageFieldDate s89_G00_92_005 = null;

        // A null context becomes an empty stream, so findFirst yields null instead of throwing.
        var ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
        var s89_G00_92_005Stream = ctxtStream.map(b -> b.getField(4))
            .filter(IMessageFieldDate.class::isInstance)
            .<IMessageFieldDate>map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);
        s89_G00_92_005 = s89_G00_92_005Stream.findFirst().orElse(null);

        return s89_G00_92_005;
    }

    /**
     * Dereferences context, so it needs a non-null block; the line it returns locates the
     * placeholder field built when the subject is missing.
     */
    private int getSubjectBestLineNumber(IMessageBlock context){
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        var ctxt = context;
        var root = ctxt;

        var ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
        var s89_G00_92_005Stream = ctxtStream.map(b -> b.getField(4))
            .filter(IMessageFieldDate.class::isInstance)
            .<IMessageFieldDate>map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);
        var s89_G00_92_005 = s89_G00_92_005Stream.findFirst().orElse(null);

        var ctxtStream1 = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
        // Two getParent steps reach the grandparent; if either parent is null the stream empties,
        // the reference date becomes null, and the rule passes.
        var _s89_G00_91Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
        var _s20_G00_05Stream = _s89_G00_91Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        var s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4))
            .filter(IMessageFieldDate.class::isInstance)
            .<IMessageFieldDate>map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);
        var s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);

            IRuleResult ruleResult = null;
            var result = false;

            // Fails only when both dates are present and non-empty and the subject is after the
            // last day of the reference month; for a 30-day reference month, a subject on day 30
            // passes and day 1 of the following month fails.
            result = (
                BuiltinFunctions.isPresent(s89_G00_92_005) && BuiltinFunctions.isPresent(s20_G00_05_005) ?
                    (ExternalFunctions.notEmptyDate(s89_G00_92_005 == null ? null : s89_G00_92_005) && ExternalFunctions.notEmptyDate(s20_G00_05_005 == null ? null : s20_G00_05_005) ?
                        Operators.le(s89_G00_92_005, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005 == null ? null : s20_G00_05_005)) : true)
                    :
                    true
            );

            if (result){
                ruleResult = IRule.SUCCESS;
            } else {
                // With no subject field in the block, a field with a null value is created from
                // the subject description so the failure still has a field and a line to point at.
                if (getSubject(context) == null){
                    var subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                    ruleResult = new RuleFailure(
                        this,
                        subject,
                        context,
                        MESSAGE
                    );
                } else {
                    ruleResult = new RuleFailure(
                        this,
                        getSubject(context),
                        context,
                        MESSAGE
                    );
                }
            }
            return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity(){
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.92.005/SIG-12";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Throws UnsupportedOperationException on every call, so callers must not rely on it to
        // list the fields this rule reads.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
