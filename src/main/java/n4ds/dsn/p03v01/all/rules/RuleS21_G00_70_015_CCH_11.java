/*
 * Checks, inside an S21.G00.70 block, that the affiliation end date is not earlier than the
 * affiliation start date, and reports a blocking failure otherwise. run reads both dates from the
 * given block and compares them only when both are present; in every other case it returns
 * IRule.SUCCESS. On failure the subject is the end-date field, or, when the block yields none, a
 * value-less field placed at the block's first line.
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

public class RuleS21_G00_70_015_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 466;
    public static final String MESSAGE = "Vous avez déclaré une \" Date de fin de l’affiliation - S21.G00.70.015\" inférieure à la \"Date de début de l’affiliation - S21.G00.70.014\". Ceci n'est pas admis.";
    /**
     * Built from the id "S21.G00.70" through getFieldDescription, so it names the rule's own
     * context block.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    public RuleS21_G00_70_015_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.70");
        this.subject = modelAccessor.getFieldDescription("S21.G00.70.015");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.70");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    public  FieldDescription getSubject(){
        return subject ;
    }

    /**
     * Wraps the block in a stream of zero or one element and takes field index 10. A null block, a
     * missing field or a non-date field all give null, which run uses to choose how a failure is
     * reported.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        var  rootBlock = context ;
        IMessageFieldDate s21_G00_70_015 = null ;
        // { S21.G00.70.015}

        s21_G00_70_015 = (rootBlock==null?Stream.<IMessageBlock>empty():Stream.of(rootBlock))
				.map(b-> (IMessageField<?>) b.getField(10))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull)
				.findFirst().orElse(null)
			;

        return s21_G00_70_015;
    }

    /**
     * Used only to place a substitute subject field on the block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine() ;
    }


    @Override
    public IRuleResult run(IMessageBlock context) {
        var rootBlock = context ;

        var 
        s21_G00_70_015 = (IMessageFieldDate) (rootBlock==null?Stream.<IMessageBlock>empty():Stream.of(rootBlock))
					.map(b-> (IMessageField<?>) b.getField(10))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull)
				.findFirst().orElse(null)
;

        // Field index 9 of the same block, the start date, read with the same null-tolerant stream
        // as the end date.
        var 
        s21_G00_70_014 = (IMessageFieldDate) (rootBlock==null?Stream.<IMessageBlock>empty():Stream.of(rootBlock))
					.map(b-> (IMessageField<?>) b.getField(9))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull)
				.findFirst().orElse(null)
;


        IRuleResult ruleResult = null ;
        // Set below to true whenever either date is absent, so an incomplete block never fails.
        // With both dates present, Operators.ge decides: equal dates pass, and an end date one day
        // before the start date fails.
        Boolean result = false;

        // Format is (LHS) OP (RHS)
        result = BuiltinFunctions.isPresent( s21_G00_70_015) && BuiltinFunctions.isPresent( s21_G00_70_014) ? Operators.ge(   s21_G00_70_015  ,     s21_G00_70_014) : true;

        if (result) ruleResult = IRule.SUCCESS;
        else if (getSubject(context)==null) {  
            // When no end-date field can be read from the block, a field is created with the
            // subject's full id and a null value. This gives the failure a field and a line to
            // point at.
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context))) ;
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        }

        else ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
        return ruleResult ;	
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.70.015/CCH-11";
    }


    /**
     * Throws UnsupportedOperationException on every call, so this rule offers no list of the data
     * it reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {return deepestAncestor;}

}
