/*
 * Checks that an S21.G00.52 block's original-payment date, read at field index 5, is no later than
 * the last day of the month of a date found five parent levels up, at field index 4 of that
 * ancestor. run builds both operands through streams that empty out when the block or any ancestor
 * on the way is null, leaving that operand null. The comparison goes through
 * BuiltinFunctions.lastDayOfMonth and Operators.le. A false result yields a non-blocking
 * RuleFailure placed on the subject field, or on the block's first line if that field is absent.
 * Configuration is fixed in the constructor and exposed through getters.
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
  Date de versement d'origine - S21.G00.52.007 =< dernier jour du mois de S20.G00.05.005
**/
public class RuleS21_G00_52_007_SIG_11 implements IRuleWithId, StructureConstants {

	
	// Rule constants
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	/**
	 * Builds an empty field element for failures where the block holds no subject field.
	 */
	private final MessageElementFactory messageElementFactory;

	public final static int ID = 354; 
	public final static String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";
	
	public RuleS21_G00_52_007_SIG_11(final StandardAccessor modelAccessor){
		// Rule initialisation
		this.context = modelAccessor.getBlockDescription("S21.G00.52");
		this.subject = modelAccessor.getFieldDescription("S21.G00.52.007");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Points at S20.G00.05, the ancestor that run climbs to for its second operand.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		// A failure here is reported as not blocking.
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
	 * Reads index 5, the same slot as operand1. It returns null for a null block or a non-date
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
	 * Fallback line for the generated element. context must be non-null.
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
	  Date de versement d'origine - S21.G00.52.007 =< dernier jour du mois de S20.G00.05.005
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
		// Calculate S20.G00.05.005
		Stream<IMessageBlock> subject2 = (block==null) ? Stream.empty() : Stream.of(block);
		// Five getParent hops climb from the S21.G00.52 block toward the S20.G00.05 ancestor. Each
		// hop drops a null parent, so a shorter chain leaves the stream empty and operand2 null.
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
		// Index 4 of that ancestor is read as S20.G00.05.005.
		Stream<IMessageFieldDate>operand2Stream = block1
		.map(b -> b.getField(4))
		.filter(IMessageFieldDate.class::isInstance)
		.map(IMessageFieldDate.class::cast)
		.filter(Objects::nonNull);
	IMessageFieldDate operand2 = operand2Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
	// The rule passes when either date is not reported present. Otherwise the payment date is
	// compared with the last day of the month of the .005 date. If the .005 date is the 10th of a
	// 30-day month, the bound becomes the 30th: a payment on the 28th passes, and one on the 1st
	// of the next month fails.
	result = ((!(BuiltinFunctions.isPresent(operand1) && BuiltinFunctions.isPresent(operand2))) || (Operators.le((IMessageField)operand1, BuiltinFunctions.lastDayOfMonth(((operand2 == null) ? null : operand2)))));
		if (result){
			ruleResult = IRule.SUCCESS;
		} else {
			// getSubject is evaluated again on each call. A null result means the failure is
			// placed on a generated element at the block's first line.
			if(getSubject(context)==null){
				// Not found : Create a standard message element : the subject is used to localize (here, a data may be associated) 
				IMessageField<?> messageElement = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null,	new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this,messageElement,context, MESSAGE);
			} else {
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
		return "S21.G00.52.007/SIG-11";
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
