/*
 * Checks that the affiliation end date in an S21.G00.70 block is not after the last calendar day
 * of the declared main month, and reports a non-blocking failure otherwise. run reads the end date
 * from the block and the month date from the block five parents up. It then compares the end date
 * with lastDayOfMonth of that month date. If either value is missing, the rule passes. Failures
 * point at the end-date field, or at a value-less placeholder on the block's first line when the
 * block has none.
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

public class RuleS21_G00_70_015_SIG_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 467;
    public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    public RuleS21_G00_70_015_SIG_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.70");
        this.subject = modelAccessor.getFieldDescription("S21.G00.70.015");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Taken from "S20.G00.05", the block holding the month date that run reaches by climbing
        // five levels.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        // A failure of this rule is flagged as not blocking.
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
     * Same lookup as in run: field index 10 of the block, or null when the block is null, lacks
     * the field or holds a non-date value.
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

        // Each getParent step drops a null parent. If the block sits fewer than five levels deep,
        // the stream empties and the month date becomes null, which turns the check into a pass.
        // The block reached last must hold a date at field index 4, or the result is null as well.
        var 
        s20_G00_05_005 = (IMessageFieldDate) (rootBlock==null?Stream.<IMessageBlock>empty():Stream.of(rootBlock))
				// rootBlock.owner.S21.G00.40.owner.S21.G00.30.owner.S21.G00.11.owner.S21.G00.06.owner.S20.G00.05
				
					.map(b->b.getParent()).filter(Objects::nonNull)
				
					.map(b->b.getParent()).filter(Objects::nonNull)
				
					.map(b->b.getParent()).filter(Objects::nonNull)
				
					.map(b->b.getParent()).filter(Objects::nonNull)
				
					.map(b->b.getParent()).filter(Objects::nonNull)
				
					.map(b-> (IMessageField<?>) b.getField(4))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull)
				.findFirst().orElse(null)
;


        IRuleResult ruleResult = null ;
        // Set below by Operators.le against the last day of the month date's month. With a month
        // date in March the bound is 31 March: an end date of 31 March passes and 1 April fails.
        Boolean result = false;

        // Format is (LHS) OP (RHS)
        result = BuiltinFunctions.isPresent( s21_G00_70_015) && BuiltinFunctions.isPresent( s20_G00_05_005) ? Operators.le(   s21_G00_70_015  ,     BuiltinFunctions.lastDayOfMonth(  s20_G00_05_005  )) : true;

        if (result) ruleResult = IRule.SUCCESS;
        else if (getSubject(context)==null) {  
            // No readable end-date field exists, so a placeholder with the subject's full id and a
            // null value is built at the block's first line.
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
        return "S21.G00.70.015/SIG-12";
    }


    /**
     * Throws UnsupportedOperationException on every call; no list of used fields is provided.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {return deepestAncestor;}

}
