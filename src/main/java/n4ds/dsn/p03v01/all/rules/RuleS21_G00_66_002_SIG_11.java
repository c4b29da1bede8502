/*
 * Checks within one block that two date fields are in order: the date at field index 1 must not be
 * before the date at index 0. The check applies only when both dates are present. run reads both
 * dates from the block passed in, compares them with Operators.ge, and returns IRule.SUCCESS or a
 * RuleFailure with MESSAGE. Descriptions of the block, the subject field and the ancestor are
 * resolved once in the constructor and stay fixed for the instance. The private getSubject repeats
 * the index-1 lookup so that a failure is reported against that date field.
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

public class RuleS21_G00_66_002_SIG_11
        implements IRuleWithId, StructureConstants {

    public static final int ID = 461;
    public static final String MESSAGE = "Votre déclaration porte une période de temps partiel thérapeutique dont la date de fin est antérieure la date de début. Ceci n\'est pas admis.";

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_66_002_SIG_11(StandardAccessor modelAccessor) {
        this.modelAccessor = modelAccessor;
        context = modelAccessor.getBlockDescription("S21.G00.66");
        subject = modelAccessor.getFieldDescription("S21.G00.66.002");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.66");
        // getCriticity returns NOT_BLOCKING, so failures from this rule carry a different
        // criticity from rules built with BLOCKING.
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
     * Returns the date field at index 1 of the block. It returns null when the block is null, has
     * no such field, or holds a field that is not a date.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_66_002 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_66_002Stream = ctxtStream.map(block -> block.getField((short)1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_66_002 = s21_G00_66_002Stream.findFirst().orElse(null);
        return s21_G00_66_002;
    }
    /**
     * First line of the block, used as the position of a placeholder subject when the date field
     * cannot be found.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_66_002Stream = ctxtStream.map(block -> block.getField((short)1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_66_002 = s21_G00_66_002Stream.findFirst().orElse(null);
        
        // A fresh stream is needed because ctxtStream was already consumed by findFirst. This one
        // yields the index-0 date, which is the lower bound of the comparison.
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_66_001Stream = ctxtStream1.map(block -> block.getField((short)0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_66_001 = s21_G00_66_001Stream.findFirst().orElse(null);
        
        IRuleResult ruleResult = null;
        Boolean result = false;
        // If either date is absent, the rule passes. With both present, ge(index 1, index 0) is
        // true when the dates are equal or the index-1 date is later. An index-1 date one day
        // before the index-0 date gives false and so a failure.
        result = (BuiltinFunctions.isPresent(s21_G00_66_002) && BuiltinFunctions.isPresent(s21_G00_66_001))?(Operators.ge((IMessageField) s21_G00_66_002, (IMessageField) s21_G00_66_001)):(true);
        if(result) {
            ruleResult = IRule.SUCCESS;
        }else {
            // The failure report targets the index-1 date. If that field cannot be found, a
            // placeholder field is created on the block's first line.
            if (getSubject(context) == null) {
                // no subject field in the block: build a placeholder field located at the block's first line
                IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.66.002/SIG-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
