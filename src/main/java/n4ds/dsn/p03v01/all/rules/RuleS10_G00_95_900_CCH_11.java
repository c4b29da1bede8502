/*
 * Checks that a block of type S10.G00.95 does not carry the field at position 8 of that block, and
 * reports a blocking failure with the message "Rubrique interdite" when it does. The constructor
 * resolves the block and field descriptions once from the model accessor. The engine then calls
 * run with each block. run reads the field, passes it to BuiltinFunctions.isAbsent, and either
 * returns IRule.SUCCESS or builds a RuleFailure that points at the field.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS10_G00_95_900_CCH_11 implements IRuleWithId, StructureConstants{

   //rule internal data
   private final RuleCriticity ruleCriticity;
   /**
    * Context and subject descriptions are looked up by id once, in the constructor. getContext and
    * getSubject hand back these same objects for every run.
    */
   private final BlockDescription context;
   private final FieldDescription subject;
   private final MessageElementFactory messageElementFactory;

   // rule constant
   public static final int ID = 17;
   /**
    * Shared by both failure branches of run, so every failure from this rule carries the same
    * text.
    */
   public static final String MESSAGE = "Rubrique interdite";

   //rule data
   private final MessageElementDescription deepestAncestor;
   private final StandardAccessor modelAccessor;

   public RuleS10_G00_95_900_CCH_11(StandardAccessor modelAccessor){
      this.context = modelAccessor.getBlockDescription("S10.G00.95");
      this.subject = modelAccessor.getFieldDescription("S10.G00.95.900");
      this.messageElementFactory = new MessageElementFactory(modelAccessor);
      this.modelAccessor = modelAccessor;


      deepestAncestor = modelAccessor.getFieldDescription("S10.G00.95");

      // Fixed severity: getCriticity always reports a blocking rule.
      this.ruleCriticity = RuleCriticity.BLOCKING;

   }

   @Override
   public int getUniqueId(){
       return ID;
   }

   @Override
   public BlockDescription getContext() {
      return this.context;
   }

   @Override
   public FieldDescription getSubject() {
      return this.subject;
   }

   /**
    * Reads field 8 of the block and keeps it only if it is alphanumeric. It returns null when the
    * block is null, the field is missing, or the field has another type. For example, a null block
    * gives an empty stream, so findFirst is empty and orElse yields null.
    */
   private IMessageFieldAlphanum getSubject(IMessageBlock context ) {
	   IMessageBlock ctxt = (IMessageBlock) context;
	   IMessageFieldAlphanum s10_G00_95_900 = null;
	   Stream< IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() :  Stream.of( ctxt ) );
	   Stream<IMessageFieldAlphanum> s10_G00_95_900Stream = ctxtStream.map( b -> b.getField( 8 ) )
	      .filter(  IMessageFieldAlphanum.class::isInstance )
	      .map( IMessageFieldAlphanum.class::cast )
	      .filter( Objects::nonNull );
	   s10_G00_95_900 = s10_G00_95_900Stream.findFirst().orElse(null);
	   return s10_G00_95_900;
   }

   /**
    * Used only to place the synthesized field in run at the block's first line.
    */
   private int getSubjectBestLineNumber( IMessageBlock context ){
	   return context.getFirstLine();
   }

   @Override
   public IRuleResult run(IMessageBlock context) {
   		final IMessageBlock root = (IMessageBlock) context;
   		IMessageBlock ctxt = (IMessageBlock) context;
   		Stream< IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() :  Stream.of( ctxt ) );
   		// Same extraction as the private getSubject overload, so both must keep reading index 8 or
   		// the branches of run would disagree.
   		Stream< IMessageFieldAlphanum > s10_G00_95_900Stream = ctxtStream.map( b -> b.getField( 8 ) )
   		   .filter(  IMessageFieldAlphanum.class::isInstance )
   		   .map( IMessageFieldAlphanum.class::cast )
   		   .filter( Objects::nonNull );
   		IMessageFieldAlphanum s10_G00_95_900 = s10_G00_95_900Stream.findFirst().orElse(null);
      final IRuleResult ruleResult;
      Boolean result = false;

	  // The outcome depends only on this check: when isAbsent reports the field absent, the rule
	  // passes.
	  result = BuiltinFunctions.isAbsent(s10_G00_95_900);

   	  if(result) {
   	   ruleResult = IRule.SUCCESS;
   	   }
       else if(getSubject(context)==null){
         // There is no field object to attach the failure to. The factory creates one from the
         // subject's full id, with a null value, located at the block's first line, so the failure
         // still has a position.
         IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField( this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)) );
		 ruleResult = new RuleFailure((IRule) this,subject, context, MESSAGE);
	   }
      else{
         // Here the failure points at the field actually found in the block.
         ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
       }
      return ruleResult;
   }

   @Override
   public RuleCriticity getCriticity() {
      return this.ruleCriticity;
   }

   @Override
   public String getCode() {
      return "S10.G00.95.900/CCH-11";
   }

   @Override
   public List<FieldDescription> getUsedData() {
      // Every call throws UnsupportedOperationException, so callers must not ask this rule for its
      // used data.
      throw new UnsupportedOperationException("shouldn't be used");
   }

   @Override
   public MessageElementDescription getDeepestAncestor() {
      return deepestAncestor;
   }

}
