/*
 * Validates one S21.G00.52 block: when its type field equals "902" and both its original-payment
 * date and its end-of-attachment-period date are present and non-empty, the payment date must not
 * come after the period end. run reads three fields of the block by position, folds the condition
 * into a single boolean, and returns IRule.SUCCESS or a RuleFailure carrying MESSAGE. On failure
 * the subject field is looked up through the private getSubject overload; if it is absent, an
 * empty field element is built at the block's first line so the failure still has a position. The
 * constructor resolves the descriptions once from the accessor, and the getters hand them to the
 * engine.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
If
  Type - S21.G00.52.001 = 902
Then
  Date de versement d'origine - S21.G00.52.007 =< Date de fin de la période de rattachement - S21.G00.52.004
**/
public class RuleS21_G00_52_007_CCH_13 implements IRuleWithId, StructureConstants {

	
	// Rule constants
	private final RuleCriticity ruleCriticity;
	/**
	 * Description of the S21.G00.52 block this rule is evaluated against, resolved once in the
	 * constructor.
	 */
	private final BlockDescription context;
	private final FieldDescription subject;
	/**
	 * Builds an empty field element when a failure must be reported but the subject field is
	 * absent from the block.
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * Identifier returned by getUniqueId.
	 */
	public final static int ID = 353; 
	public final static String MESSAGE = "Vous avez déclaré la rubrique « Type - S21.G00.52.001 » avec la valeur « 902 - Potentiel nouveau type de prime exceptionnelle de pouvoir d'achat (PEPA) » et une « Date de versement d'origine - S21.G00.52.007 » supérieure à la « Date de fin de la période de rattachement - S21.G00.52.004 ». Ceci n'est pas admis.";
	
	public RuleS21_G00_52_007_CCH_13(final StandardAccessor modelAccessor){
		// Rule initialisation
		this.context = modelAccessor.getBlockDescription("S21.G00.52");
		this.subject = modelAccessor.getFieldDescription("S21.G00.52.007");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Returned as is by getDeepestAncestor.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.52");
		// A failure of this rule is blocking, unlike the two SIG rules, which use NOT_BLOCKING.
		this.ruleCriticity = RuleCriticity.BLOCKING; 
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
	 * Reads field index 5, the same slot run treats as S21.G00.52.007. It yields null when the
	 * block is null or that slot is not a date field.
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
	 * Line used to place a generated element when the subject field is missing. context is
	 * dereferenced here, so it must be non-null.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context){
		return context.getFirstLine();
	}
	
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	/**
	If
	  Type - S21.G00.52.001 = 902
	Then
	  Date de versement d'origine - S21.G00.52.007 =< Date de fin de la période de rattachement - S21.G00.52.004
	**/
	@Override
	@SuppressWarnings("unused")
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock block = context;
		IMessageBlock root = block;
		// Calculate type - S21.G00.52.001
		Stream<IMessageBlock> subject1 = (block==null) ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldAlphanum>operand1Stream = subject1
		.map(b -> b.getField(0))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);
	// Index 0 is read as the type field. A null block or a non-alphanumeric slot leaves operand1
	// null.
	IMessageFieldAlphanum operand1 = operand1Stream.findFirst().orElse(null);
		// Calculate date de fin de la période de rattachement - S21.G00.52.004
		Stream<IMessageBlock> subject2 = (block==null) ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldDate>operand2Stream = subject2
		.map(b -> b.getField(3))
		.filter(IMessageFieldDate.class::isInstance)
		.map(IMessageFieldDate.class::cast)
		.filter(Objects::nonNull);
	// Index 3 is read as the end of the attachment period (.004).
	IMessageFieldDate operand2 = operand2Stream.findFirst().orElse(null);
		// Calculate date de versement d'origine - S21.G00.52.007
		Stream<IMessageBlock> subject3 = (block==null) ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldDate>operand3Stream = subject3
		.map(b -> b.getField(5))
		.filter(IMessageFieldDate.class::isInstance)
		.map(IMessageFieldDate.class::cast)
		.filter(Objects::nonNull);
	// Index 5 is read as the original payment date (.007), the same slot getSubject reads.
	IMessageFieldDate operand3 = operand3Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
	// Any of three cases makes the rule pass. The guard fails (type not present or not "902", or
	// either date not present). ExternalFunctions.notEmptyDate rejects either date. Or the payment
	// date is less than or equal to the period end. A failure needs all three cases to be false,
	// for example type "902" with a payment on the 20th and a period ending on the 15th.
	result = (!(BuiltinFunctions.isPresent(operand1) && Operators.eq((IMessageField)operand1, "902") && BuiltinFunctions.isPresent(operand2) && BuiltinFunctions.isPresent(operand3)) || !((ExternalFunctions.notEmptyDate(((operand2 == null) ? null : operand2))) && (ExternalFunctions.notEmptyDate(((operand3 == null) ? null : operand3)))) || (Operators.le((IMessageField)operand3, (IMessageField)operand2)));
		if (result){
			ruleResult = IRule.SUCCESS;
		} else {
			// Each call to getSubject rebuilds the lookup. When it finds nothing, the failure
			// cannot point at the field itself.
			if(getSubject(context)==null){
				// Not found : Create a standard message element : the subject is used to localize (here, a data may be associated) 
				IMessageField<?> messageElement = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null,	new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this,messageElement,context, MESSAGE);
			} else {
				// The found .007 field is reported, so the failure is placed on that element.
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
		return "S21.G00.52.007/CCH-13";
	}
	
	// Not used data
	public List<FieldDescription> getUsedData(){
		// Always throws UnsupportedOperationException. Nothing in this class calls it.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor(){
		return this.deepestAncestor;
	}
}
