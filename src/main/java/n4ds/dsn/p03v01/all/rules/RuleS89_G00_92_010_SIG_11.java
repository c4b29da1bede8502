/*
 * Checks one S89.G00.92 block: when the withheld amount S89.G00.92.010, the rate S89.G00.92.007
 * and the amount subject to withholding S89.G00.92.013 are present, the withheld amount plus 0.005
 * must reach S89.G00.92.013 times the rate divided by 100. run reads the three numeric fields by
 * position. It returns IRule.SUCCESS, or a RuleFailure carrying MESSAGE and attached to the
 * S89.G00.92.010 field. The other methods return the fixed id, code, context, subject and
 * criticity set at construction.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.List;

public class RuleS89_G00_92_010_SIG_11 implements IRuleWithId,StructureConstants {

      private final RuleCriticity ruleCriticity;
      private final BlockDescription context;
      private final FieldDescription subject;
      private final MessageElementFactory messageElementFactory;
      public final static int ID = 550;
      public final static String MESSAGE = "Vous avez déclaré un montant de prélèvement à la source qui est inférieur au montant présent dans la rubrique Montant soumis au PAS – S89.G00.92.013 », multiplié par le taux du prélèvement à la source en pourcentage présent dans la rubrique « Taux de prélèvement à la source – S89.G00.92.007 ». Ceci n'est pas admis.";
      private final MessageElementDescription deepestAncestor;
      private final StandardAccessor modelAccessor;
      /**
       * Resolves descriptions by dotted id once; the subject description gives the qualified id
       * for a failure that must build its own field.
       */
      public RuleS89_G00_92_010_SIG_11(final StandardAccessor modelAccessor){
          this.context = modelAccessor.getBlockDescription("S89.G00.92");
          this.subject = modelAccessor.getFieldDescription("S89.G00.92.010");
          this.messageElementFactory = new MessageElementFactory(modelAccessor);
          this.modelAccessor = modelAccessor;
          this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.92");
          // Failures of this rule are tagged NOT_BLOCKING, returned by getCriticity.
          this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
      }
      
      public int getUniqueId(){
          return ID;
      }
    	
      public BlockDescription getContext(){
          return this.context;
      }
        	
      public FieldDescription getSubject(){
          return this.subject;
      }
    	
      /**
       * Reads position 9, the position run reads as S89.G00.92.010, and returns null for a null
       * block; the two indices must stay in step.
       */
      private  IMessageFieldNum getSubject(final IMessageBlock contextBlock0){
          IMessageBlock ctxt = contextBlock0;
          IMessageFieldNum s89_G00_92_010 =null;
          s89_G00_92_010 = ctxt==null?null:(IMessageFieldNum) ctxt.getField(9);
          return  s89_G00_92_010;
      }
        	
      /**
       * The block must not be null here, since its first line is read directly.
       */
      private  int getSubjectBestLineNumber(final IMessageBlock contextBlock1){
          return contextBlock1.getFirstLine();
      }
      
      @Override
      public IRuleResult run(final IMessageBlock context){
          IMessageBlock ctxt = context;
          IMessageBlock root = ctxt;
          // Positions 9, 6 and 12 are read as S89.G00.92.010, .007 and .013; a null block leaves
          // all three null.
          final IMessageFieldNum s89_G00_92_010 = ((ctxt==null)?null:(IMessageFieldNum)ctxt.getField(9));
          final IMessageFieldNum s89_G00_92_007 = ((ctxt==null)?null:(IMessageFieldNum)ctxt.getField(6));
          final IMessageFieldNum s89_G00_92_013 = ((ctxt==null)?null:(IMessageFieldNum)ctxt.getField(12));
          IRuleResult ruleResult = null;
          // A missing withheld amount, rate or amount subject to withholding makes the result
          // true. Unlike the S21.G00.50 rule, the rate is divided by 100 before the
          // multiplication: with .013 at 2000 and .007 at 7.5, 7.5 / 100 = 0.075 and 2000 × 0.075
          // = 150. A withheld amount of 149.996 passes (150.001), while 149.99 fails (149.995).
          Boolean result=false;
          // withheld amount, with a 0.005 tolerance, must reach amount * (rate / 100)
          result=( BuiltinFunctions.isPresent(s89_G00_92_010) && BuiltinFunctions.isPresent(s89_G00_92_007) ) ?

              BuiltinFunctions.isPresent(s89_G00_92_013)?
            
             Operators.ge (
            s89_G00_92_010.add(

            java.math.BigDecimal.valueOf(0.5)
            .divide(

            java.math.BigDecimal.valueOf(100L)
            )
            )
             , 
            s89_G00_92_013.multiply(
            s89_G00_92_007.divide(

            java.math.BigDecimal.valueOf(100L)
            )
            )
            
            )
             
              : true  : true;
              
          if (result){
              ruleResult = IRule.SUCCESS;
          }
          else if (getSubject(context)==null) {
                // With no S89.G00.92.010 field in the block, a field with a null value is built
                // from the subject's qualified id and placed at the block's first line.
                IMessageField subject=(IMessageField)messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null,new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult=new RuleFailure(this,subject,context,MESSAGE);
          }else{
                // Otherwise the failure is attached to the block's own S89.G00.92.010 field.
                ruleResult=new RuleFailure(this,(IMessageField)getSubject(context),context,MESSAGE);
          }

          return ruleResult;  
      }
        	
      public  RuleCriticity getCriticity(){
          return ruleCriticity;
      }
      
      @Override
      public  String getCode(){
          return "S89.G00.92.010/SIG-11";
      }

      public  List<FieldDescription>  getUsedData(){
          // Always throws UnsupportedOperationException, so this rule cannot report the fields it
          // reads.
          throw new UnsupportedOperationException("shouldn't be used");
      }
        
      public  MessageElementDescription getDeepestAncestor(){
          // Holds the description looked up under the block id S89.G00.92 as a field description.
          return this.deepestAncestor;
      }

}
