/*
 * Checks one S21.G00.60 block: when its field S21.G00.60.001 equals "08", its S21.G00.66 child
 * blocks must supply fields S21.G00.66.001, .002 and .003. run gathers each of those child fields
 * into its own lazily filtered Guava view over the children returned by getBlock(0). It then
 * applies BuiltinFunctions.isPresent to each view. It returns IRule.SUCCESS, or a RuleFailure
 * carrying MESSAGE and attached to the S21.G00.60.001 field. The remaining methods return the
 * fixed id, code, context, subject and criticity set at construction.
 */
package n4ds.dsn.p03v01.all.rules;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.Collections;
import java.util.List;

public class RuleS21_G00_60_001_SIG_11 implements IRuleWithId,StructureConstants {

      private final RuleCriticity ruleCriticity;
      private final BlockDescription context;
      private final FieldDescription subject;
      private final MessageElementFactory messageElementFactory;
      public final static int ID = 324;
      public final static String MESSAGE = "Vous avez déclaré un arrêt de travail de type \"Temps Partiel Thérapeutique\" sans avoir renseigné l'ensemble des rubriques du bloc Temps partiel Thérapeutique (S21.G00.66) correspondant. Ceci n'est pas admis.";
      private final MessageElementDescription deepestAncestor;
      private final StandardAccessor modelAccessor;
      /**
       * Resolves the block and field descriptions from their dotted ids once; the subject
       * description also gives the qualified id used when a failure must build its own field.
       */
      public RuleS21_G00_60_001_SIG_11(final StandardAccessor modelAccessor){
          this.context = modelAccessor.getBlockDescription("S21.G00.60");
          this.subject = modelAccessor.getFieldDescription("S21.G00.60.001");
          this.messageElementFactory = new MessageElementFactory(modelAccessor);
          this.modelAccessor = modelAccessor;
          this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.60");
          // Failures of this rule are tagged NOT_BLOCKING, which getCriticity returns.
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
       * Reads position 0 of the block, the same position run reads as S21.G00.60.001, and returns
       * null for a null block; both indices must stay in step.
       */
      private  IMessageFieldAlphanum getSubject(final IMessageBlock contextBlock0){
          IMessageBlock ctxt = contextBlock0;
          IMessageFieldAlphanum s21_G00_60_001 =null;
          s21_G00_60_001 = ctxt==null?null:(IMessageFieldAlphanum) ctxt.getField(0);
          return  s21_G00_60_001;
      }
        	
      /**
       * The block must not be null here, as its first line is read directly.
       */
      private  int getSubjectBestLineNumber(final IMessageBlock contextBlock1){
          return contextBlock1.getFirstLine();
      }
      
      @Override
      public IRuleResult run(final IMessageBlock context){
          IMessageBlock ctxt = context;
          IMessageBlock root = ctxt;
          // Position 0 is the stoppage type compared with "08" below; a null block leaves it null.
          final IMessageFieldAlphanum s21_G00_60_001 = ((ctxt==null)?null:(IMessageFieldAlphanum)ctxt.getField(0));
          // getBlock(0) supplies the child blocks; null children are skipped, each child is mapped
          // to its field at position 0 (S21.G00.66.001), and children lacking that field are
          // dropped. With a null block the view is empty. Guava's filter and transform are lazy,
          // so the fields are read only when isPresent iterates the view.
          final Iterable<IMessageFieldDate>s21_G00_66_001=Iterables.filter(Iterables.concat(Iterables.transform( ctxt==null?Collections.<IMessageBlock>emptyList():Iterables.filter(Iterables.concat(ctxt.getBlock(0)),Predicates.<IMessageBlock>notNull()),  new Function<IMessageBlock,IMessageFieldDate>() {
				@Override public IMessageFieldDate apply(final IMessageBlock arg0) {
					 return ((IMessageFieldDate)arg0.getField(0));
				}})),Predicates.<IMessageFieldDate>notNull());
          // Same pipeline over the same children, taking position 1 as S21.G00.66.002; a child
          // without it contributes nothing.
          final Iterable<IMessageFieldDate>s21_G00_66_002=Iterables.filter(Iterables.concat(Iterables.transform( ctxt==null?Collections.<IMessageBlock>emptyList():Iterables.filter(Iterables.concat(ctxt.getBlock(0)),Predicates.<IMessageBlock>notNull()),  new Function<IMessageBlock,IMessageFieldDate>() {
				@Override public IMessageFieldDate apply(final IMessageBlock arg0) {
					 return ((IMessageFieldDate)arg0.getField(1));
				}})),Predicates.<IMessageFieldDate>notNull());
          // Same pipeline again, taking numeric position 2 as S21.G00.66.003.
          final Iterable<IMessageFieldNum>s21_G00_66_003=Iterables.filter(Iterables.concat(Iterables.transform( ctxt==null?Collections.<IMessageBlock>emptyList():Iterables.filter(Iterables.concat(ctxt.getBlock(0)),Predicates.<IMessageBlock>notNull()),  new Function<IMessageBlock,IMessageFieldNum>() {
				@Override public IMessageFieldNum apply(final IMessageBlock arg0) {
					 return ((IMessageFieldNum)arg0.getField(2));
				}})),Predicates.<IMessageFieldNum>notNull());
          // The three views are checked separately below, so the fields are not required to come
          // from the same child block.
          IRuleResult ruleResult = null;
          // Any type other than "08" makes the result true without looking at the children; only
          // type "08" with one of the views failing isPresent produces a failure.
          Boolean result=false;
          // stoppage type "08" requires every field of block S21.G00.66
          result=Operators.eq((IMessageField)s21_G00_60_001,"08")?( BuiltinFunctions.isPresent(s21_G00_66_001) && BuiltinFunctions.isPresent(s21_G00_66_002) && BuiltinFunctions.isPresent(s21_G00_66_003) ) : true ;
              
          if (result){
              ruleResult = IRule.SUCCESS;
          }
          else if (getSubject(context)==null) {
                // With no S21.G00.60.001 field in the block, a field with a null value is built
                // from the subject's qualified id and placed at the block's first line, so the
                // failure still has a field and a location.
                IMessageField subject=(IMessageField)messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null,new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult=new RuleFailure(this,subject,context,MESSAGE);
          }else{
                // Otherwise the failure is attached to the block's own S21.G00.60.001 field.
                ruleResult=new RuleFailure(this,(IMessageField)getSubject(context),context,MESSAGE);
          }

          return ruleResult;  
      }
        	
      public  RuleCriticity getCriticity(){
          return ruleCriticity;
      }
      
      @Override
      public  String getCode(){
          return "S21.G00.60.001/SIG-11";
      }

      public  List<FieldDescription>  getUsedData(){
          // Always throws UnsupportedOperationException, so this rule cannot report the fields it
          // reads.
          throw new UnsupportedOperationException("shouldn't be used");
      }
        
      /**
       * Holds the description looked up under the block id S21.G00.60 as a field description.
       */
      public  MessageElementDescription getDeepestAncestor(){
          return this.deepestAncestor;
      }

}
