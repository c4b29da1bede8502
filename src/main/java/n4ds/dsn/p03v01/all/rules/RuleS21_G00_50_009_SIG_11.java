/*
 * Checks one S21.G00.50 block against an amount rule. When the declared amount S21.G00.50.009, the
 * rate S21.G00.50.006 and the amount subject to withholding S21.G00.50.013 are all present, the
 * declared amount plus a 0.005 tolerance must be at least S21.G00.50.013 times the rate divided by
 * 100. run reads the three numeric fields by position from the block it is given. It returns
 * IRule.SUCCESS, or a RuleFailure carrying MESSAGE and attached to the subject field. The other
 * methods return the fixed id, code, context, subject and criticity set at construction.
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

public class RuleS21_G00_50_009_SIG_11 implements IRuleWithId,StructureConstants {

      private final RuleCriticity ruleCriticity;
      private final BlockDescription context;
      private final FieldDescription subject;
      private final MessageElementFactory messageElementFactory;
      public final static int ID = 265;
      public final static String MESSAGE = "Vous avez déclaré un montant qui est inférieur au montant présent dans la rubrique « Montant soumis au PAS – S21.G00.50.013 » multiplié par le taux du prélèvement à la source en pourcentage présent dans la rubrique « Taux de prélèvement à la source – S21.G00.50.006 ». Ceci n'est pas admis.";
      private final MessageElementDescription deepestAncestor;
      private final StandardAccessor modelAccessor;
      /**
       * Resolves the block and field descriptions from their dotted ids once, so run only reads
       * positions. The subject description also supplies the qualified id used when a failure has
       * to build its own field.
       */
      public RuleS21_G00_50_009_SIG_11(final StandardAccessor modelAccessor){
          this.context = modelAccessor.getBlockDescription("S21.G00.50");
          this.subject = modelAccessor.getFieldDescription("S21.G00.50.009");
          this.messageElementFactory = new MessageElementFactory(modelAccessor);
          this.modelAccessor = modelAccessor;
          this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.50");
          // Failures of this rule are tagged NOT_BLOCKING, and getCriticity returns this value
          // unchanged.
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
       * Reads position 7 of the block, the same position run reads as S21.G00.50.009, and returns
       * null for a null block. The two indices must be changed together, or failures would point
       * at a different field than the one checked.
       */
      private  IMessageFieldNum getSubject(final IMessageBlock contextBlock0){
          IMessageBlock ctxt = contextBlock0;
          IMessageFieldNum s21_G00_50_009 =null;
          s21_G00_50_009 = ctxt==null?null:(IMessageFieldNum) ctxt.getField(7);
          return  s21_G00_50_009;
      }
        	
      /**
       * Uses the block's first line as the location; the block must not be null here, since it is
       * dereferenced directly.
       */
      private  int getSubjectBestLineNumber(final IMessageBlock contextBlock1){
          return contextBlock1.getFirstLine();
      }
      
      @Override
      public IRuleResult run(final IMessageBlock context){
          IMessageBlock ctxt = context;
          IMessageBlock root = ctxt;
          // Positions 7, 4 and 10 are read as S21.G00.50.009, .006 and .013; a null block leaves
          // all three null.
          final IMessageFieldNum s21_G00_50_009 = ((ctxt==null)?null:(IMessageFieldNum)ctxt.getField(7));
          final IMessageFieldNum s21_G00_50_006 = ((ctxt==null)?null:(IMessageFieldNum)ctxt.getField(4));
          final IMessageFieldNum s21_G00_50_013 = ((ctxt==null)?null:(IMessageFieldNum)ctxt.getField(10));
          IRuleResult ruleResult = null;
          // A missing declared amount, rate or amount subject to withholding makes the result
          // true, so only a block with all three can fail. Example: with .013 at 2000 and .006 at
          // 7.5 the bound is 2000 × 7.5 / 100 = 150, so 149.996 passes (149.996 + 0.005 = 150.001)
          // and 149.99 fails (149.995).
          Boolean result=false;
          // declared amount, with a 0.005 tolerance, must reach amount * rate / 100
          result=( BuiltinFunctions.isPresent(s21_G00_50_009) && BuiltinFunctions.isPresent(s21_G00_50_006) ) ?

              BuiltinFunctions.isPresent(s21_G00_50_013)?
            
             Operators.ge (
            s21_G00_50_009.add(

            java.math.BigDecimal.valueOf(0.5)
            .divide(

            java.math.BigDecimal.valueOf(100L)
            )
            )
             , 
            s21_G00_50_013.multiply(s21_G00_50_006)
            .divide(

            java.math.BigDecimal.valueOf(100L)
            )
            
            )
             
              : true  : true;
              
          if (result){
              ruleResult = IRule.SUCCESS;
          }
          else if (getSubject(context)==null) {
                // With no subject field in the block, a field with a null value is built from the
                // subject's qualified id and placed at the block's first line, so the failure
                // still has a field and a location.
                IMessageField subject=(IMessageField)messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null,new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult=new RuleFailure(this,subject,context,MESSAGE);
          }else{
                // Otherwise the failure is attached to the block's own S21.G00.50.009 field.
                ruleResult=new RuleFailure(this,(IMessageField)getSubject(context),context,MESSAGE);
          }

          return ruleResult;  
      }
        	
      public  RuleCriticity getCriticity(){
          return ruleCriticity;
      }
      
      @Override
      public  String getCode(){
          return "S21.G00.50.009/SIG-11";
      }

      /**
       * Always throws UnsupportedOperationException, so callers cannot get the list of read fields
       * from this rule.
       */
      public  List<FieldDescription>  getUsedData(){
          throw new UnsupportedOperationException("shouldn't be used");
      }
        
      /**
       * Holds the description looked up in the constructor under the block id S21.G00.50, fetched
       * as a field description.
       */
      public  MessageElementDescription getDeepestAncestor(){
          return this.deepestAncestor;
      }

}
