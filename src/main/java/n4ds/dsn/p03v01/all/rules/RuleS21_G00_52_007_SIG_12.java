/*
 * Checks that an S21.G00.52 block's original-payment date, read at field index 5, is no later than
 * the date at field index 6 of an ancestor five parent levels up, labelled S20.G00.05.007. run
 * extracts both operands through streams that empty out on a null block or a missing ancestor, so
 * a missing operand stays null. It then compares the dates with Operators.le. A false result gives
 * a non-blocking RuleFailure placed on the subject field or, when that field is absent, on the
 * block's first line. The constructor fixes context, subject, ancestor and criticity once.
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

/**
If
  true
Then
  Date de versement d'origine - S21.G00.52.007 =< S20.G00.05.007
**/
public class RuleS21_G00_52_007_SIG_12 implements IRuleWithId, StructureConstants {

	
	// Rule constants
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	/**
	 * Builds an empty field element when a failure must be reported without a subject field.
	 */
	private final MessageElementFactory messageElementFactory;

	public final static int ID = 355; 
	public final static String MESSAGE = "La date renseignée n'est pas inférieure ou égale à la date de constitution du fichier (S20.G00.05.007). Ceci n'est pas admis.";
	
	public RuleS21_G00_52_007_SIG_12(final StandardAccessor modelAccessor){
		// Rule initialisation
		this.context = modelAccessor.getBlockDescription("S21.G00.52");
		this.subject = modelAccessor.getFieldDescription("S21.G00.52.007");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Points at S20.G00.05, the ancestor that run reaches by climbing parents.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		// Failures of this rule are not blocking.
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING; 
	}

	// Getters
	public int getUniqueId(){
		return ID;
	}
	
	@Override 
	public BlockDescription getContext(){
		return this.context;
	}
	
	@Override 
	public FieldDescription getSubject(){
		return this.subject;
	}
	
	/**
	 * Reads index 5, the same slot as operand1, and returns null for a null block or a non-date
	 * slot.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context){
		IMessageBlock block = context; 
		IMessageFieldDate subjectField = null;
		// Calculate the topic
    	Stream<IMessageBlock> subject = (block==null) ? Stream.empty() : Stream.of(block);
    	Stream<IMessageFieldDate> complyStream = subject
		.map(b -> b.getField(5))
		.filter(IMessageFieldDate.class::isInstance)
		.map(IMessageFieldDate.class::cast)
		.filter(Objects::nonNull);
    	subjectField = complyStream.findFirst().orElse(null);
		return subjectField;
	}
		
	/**
	 * Fallback line for the generated element. It dereferences context, so context must be
	 * non-null.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context){
		return context.getFirstLine();
	}
	
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	/**
	If
	  true
	Then
	  Date de versement d'origine - S21.G00.52.007 =< S20.G00.05.007
	**/
	@Override
	@SuppressWarnings("unused")
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock block = context;
		IMessageBlock root = block;
		// Calculate date de versement d'origine - S21.G00.52.007
		Stream<IMessageBlock> subject1 = (block==null) ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldDate>operand1Stream = subject1
		.map(b -> b.getField(5))
		.filter(IMessageFieldDate.class::isInstance)
		.map(IMessageFieldDate.class::cast)
		.filter(Objects::nonNull);
	IMessageFieldDate operand1 = operand1Stream.findFirst().orElse(null);
		// Calculate S20.G00.05.007
		Stream<IMessageBlock> subject2 = (block==null) ? Stream.empty() : Stream.of(block);
		// Five getParent hops, each dropping nulls, so a chain shorter than five levels yields an
		// empty stream and a null operand2.
		Stream<IMessageBlock>block1 = subject2
		.map(b -> b.getParent())
		.filter(Objects::nonNull);
	  block1 = block1
		.map(b -> b.getParent())
		.filter(Objects::nonNull);
	  block1 = block1
		.map(b -> b.getParent())
		.filter(Objects::nonNull);
	  block1 = block1
		.map(b -> b.getParent())
		.filter(Objects::nonNull);
	  block1 = block1
		.map(b -> b.getParent())
		.filter(Objects::nonNull);
		// Index 6 of the ancestor is read as S20.G00.05.007.
		Stream<IMessageFieldDate>operand2Stream = block1
		.map(b -> b.getField(6))
		.filter(IMessageFieldDate.class::isInstance)
		.map(IMessageFieldDate.class::cast)
		.filter(Objects::nonNull);
	IMessageFieldDate operand2 = operand2Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
	// Unlike the month-end rule, the bound is the ancestor date itself. Equal dates pass because
	// the comparison is less-than-or-equal, while a payment one day after the .007 date fails. If
	// either date is not reported present, the rule passes.
	result = ((!(BuiltinFunctions.isPresent(operand1) && BuiltinFunctions.isPresent(operand2))) || (Operators.le((IMessageField)operand1, (IMessageField)operand2)));
		if (result){
			ruleResult = IRule.SUCCESS;
		} else {
			// getSubject is recomputed here. When it finds nothing, the failure is placed at the
			// block's first line.
			if(getSubject(context)==null){
				// Not found : Create a standard message element : the subject is used to localize (here, a data may be associated) 
				IMessageField<?> messageElement = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null,	new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this,messageElement,context, MESSAGE);
			} else {
				// The existing .007 field is reported, so the failure is placed on it.
				ruleResult = new RuleFailure(this,getSubject(context),context, MESSAGE);
			}
		}
		return ruleResult;
	}
	
	public RuleCriticity getCriticity(){
		return this.ruleCriticity;
	}
	
	@Override
	public String getCode(){
		return "S21.G00.52.007/SIG-12";
	}
	
	// Not used data
	public List<FieldDescription> getUsedData(){
		// Always throws UnsupportedOperationException.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor(){
		return this.deepestAncestor;
	}
}
