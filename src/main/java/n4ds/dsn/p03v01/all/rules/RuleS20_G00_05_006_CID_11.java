/*
 * Checks one condition on the S20.G00.05 block, using its field at index 5, and reports a blocking
 * failure carrying MESSAGE when the condition is false. The constructor resolves the block and
 * field descriptions once from the model accessor. run reads the field from the block it is given
 * and evaluates the condition. It then returns either IRule.SUCCESS or a RuleFailure tied to that
 * field, or to an empty placeholder field when the block has no such field.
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

@SuppressWarnings("unused")
public class RuleS20_G00_05_006_CID_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity		ruleCriticity	;
	private final BlockDescription	context			;
	private final FieldDescription	subject			;
	/**
	 * Builds the placeholder field used when a failure must point at a subject that the block does
	 * not contain.
	 */
	private final MessageElementFactory messageElementFactory;
		
	public static final int 				ID			= 30;
	public static final String 				MESSAGE		= "Une déclaration de type \"03 - déclaration annule et remplace intégral\", \"04 - déclaration annule\" ou \"05 - annule et remplace sans individu\" devra annuler une déclaration ayant fait l'objet d'un certificat de déclaration.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	public RuleS20_G00_05_006_CID_11(StandardAccessor modelAccessor){	
		this.context				= modelAccessor.getBlockDescription("S20.G00.05");
		this.subject				= modelAccessor.getFieldDescription("S20.G00.05.006");
		this.messageElementFactory	= new MessageElementFactory(modelAccessor);
		this.modelAccessor			= modelAccessor;
		this.deepestAncestor		= modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity			= RuleCriticity.BLOCKING;
	}
	
	public int getUniqueId() {
		return this.ID;
	}

	public BlockDescription getContext() {
		return this.context;
	}

	public FieldDescription getSubject() {
		return this.subject;
	}
	
	/**
	 * Re-reads the subject for the failure report. A null block gives an empty stream, and a
	 * missing or non-alphanumeric field is dropped by the isInstance filter, so each of these
	 * cases returns null and sends run to the placeholder branch.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
	IMessageBlock ctxt = context;
	IMessageFieldAlphanum s20_G00_05_006 = null;

	Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	Stream<IMessageFieldAlphanum> s20_G00_05_006Stream = 
		ctxtStream
			.map(b -> b.getField(5))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
	s20_G00_05_006 = s20_G00_05_006Stream.findFirst().orElse(null);

	return s20_G00_05_006;
}
	
	/**
	 * Expects a non-null block, because it calls getFirstLine on it directly.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
IMessageBlock ctxt = context;
IMessageBlock root = ctxt;


// Wrapping the block in a stream of zero or one element lets a null block end in a null field
// instead of throwing.
Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

Stream<IMessageFieldAlphanum> s20_G00_05_006Stream = 
	ctxtStream
		.map(b -> b.getField(5))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);
IMessageFieldAlphanum s20_G00_05_006 = s20_G00_05_006Stream.findFirst().orElse(null);

IRuleResult ruleResult=null;
Boolean result=false;
// When isPresent reports the field present, the conditional yields that same true value; when it
// does not, it yields the literal true. So result is true whether the field is present or absent,
// and run returns SUCCESS.
result = (BuiltinFunctions.isPresent(s20_G00_05_006) 
	? BuiltinFunctions.isPresent(s20_G00_05_006) 
	: true );
if(result){
	ruleResult= IRule.SUCCESS;
}else if(getSubject(context)==null){
		// subject field absent from the message: report on an empty field at the block's line
		IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
			this.getSubject().getFullQualifiedId(),
			null,
			new SequentialLocalizer(getSubjectBestLineNumber(context))
		);	
	
	// The failure carries the placeholder as its subject and the whole block as its context, so
	// the report can still be located at the block's first line.
	ruleResult = new RuleFailure(this, subject, context, MESSAGE);
}else{
	// Here the field exists, so it is fetched again through getSubject and attached to the failure
	// directly.
	ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S20.G00.05.006/CID-11";
	}
	
	/**
	 * Any call throws, so callers cannot use this rule to list the data it reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor(){
		return this.deepestAncestor;
	}
};
