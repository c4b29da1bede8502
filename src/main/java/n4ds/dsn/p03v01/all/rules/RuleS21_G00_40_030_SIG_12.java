/*
 * Checks that the date at index 28 of an S21.G00.40 block (S21.G00.40.030) is no later than the
 * last day of the month given by a date field four levels up (S20.G00.05.005). run reads the
 * block's own date and climbs four parents with null-tolerant streams to read the other. It
 * compares the two only when both are present and not empty, and otherwise passes. A failure is
 * NOT_BLOCKING and reports the block's date field, or a synthesized one located at the block's
 * first line.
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

public class RuleS21_G00_40_030_SIG_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    
    private final BlockDescription context;
    
    private final FieldDescription subject;
    
    private final MessageElementFactory messageElementFactory;
    
    public static final int ID = 241;
    
    /**
     * run passes its own literal copy of this text, so changing MESSAGE alone leaves reported
     * failures unchanged.
     */
    public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";
    
    private final MessageElementDescription deepestAncestor;
    
    private final StandardAccessor modelAccessor;
    
    /**
     * deepestAncestor points at S20.G00.05, the highest level run reads. Criticity is fixed as
     * NOT_BLOCKING.
     */
    public RuleS21_G00_40_030_SIG_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.030");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
     * Repeats the index-28 date lookup for the failure branches. A null result leads run to build
     * a field for the report.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageFieldDate s21_G00_40_030 = null;
        Stream<IMessageBlock> ctxtStream = context == null ? Stream.empty() : Stream.of(context);
        s21_G00_40_030 = ctxtStream.map(b -> b.getField(28))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
        return s21_G00_40_030;
    }
    
    /**
     * A synthesized subject has no line of its own, so the block's first line positions the
     * failure.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }
    
    @Override
    public fr.brisalor.saturne.validator.engine.IRuleResult run(IMessageBlock context) {
        IMessageBlock root = context;
        IMessageFieldDate s21_G00_40_030 = null;
        Stream<IMessageBlock> ctxtStream = context == null ? Stream.empty() : Stream.of(context);
        s21_G00_40_030 = ctxtStream.map(b -> b.getField(28))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
        IMessageFieldDate s20_G00_05_005 = null;
        // Walk up S21.G00.40 -> S21.G00.30 -> S21.G00.11 -> S21.G00.06 -> S20.G00.05
        Stream<IMessageBlock> ctxtStream1 = context == null ? Stream.empty() : Stream.of(context);
        // Every getParent is followed by a nonNull filter, so a chain shorter than four levels
        // gives an empty stream and a null date instead of an exception. A non-date field at index
        // 4 is dropped the same way.
        s20_G00_05_005 = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull)
                .map(b -> b.getParent()).filter(Objects::nonNull)
                .map(b -> b.getParent()).filter(Objects::nonNull)
                .map(b -> b.getParent()).filter(Objects::nonNull)
                .map(b -> b.getField(4))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
        fr.brisalor.saturne.validator.engine.IRuleResult ruleResult = null;
        
        Boolean result = false;
        
        // The comparison applies only when both dates are present and notEmptyDate holds for each,
        // and every other case passes. If 005 falls in a 30-day month, a 030 on day 30 of that
        // month passes, while any 030 in the following month is greater than lastDayOfMonth and
        // fails.
        result = 
            (BuiltinFunctions.isPresent(s21_G00_40_030) &&
            BuiltinFunctions.isPresent(s20_G00_05_005) ? 
            (ExternalFunctions.notEmptyDate(s21_G00_40_030) &&
            ExternalFunctions.notEmptyDate(s20_G00_05_005) ? Operators.le(s21_G00_40_030, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005)) : true) : true);
        
        if(result) ruleResult = IRule.SUCCESS;
        else if(getSubject(context) == null) {
           IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField( 
                this.getSubject().getFullQualifiedId(), 
                null, 
                new SequentialLocalizer(getSubjectBestLineNumber(context))
            );
            ruleResult = new RuleFailure(
                this,
                subject,
                context,
                "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis."
            );
        }
        else {
            // Reports the block's own late date as the subject, which is the case the comparison
            // above rejects.
            ruleResult = new RuleFailure(
                this,
                getSubject(context),
                context,
                "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis."
            );
        }
        return ruleResult;
    }
    
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }
    
    @Override
    public String getCode() {
        return "S21.G00.40.030/SIG-12";
    }
    
    /**
     * Always throws UnsupportedOperationException, so the used data cannot be listed through this
     * rule.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }
    
    /**
     * Returns the S20.G00.05 description, matching the four-level climb in run.
     */
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
