/*
 * Blocking rule on the S20.G00.05 block. When the block's field at index 0 is "01" or "09" and the
 * parent block's field at index 6 equals "02", the block's field at index 7 must differ from "03".
 * run collects the three values from the block and its parent and evaluates this guard-then-check
 * condition. It returns SUCCESS, or a RuleFailure with MESSAGE attached to the index-7 field or,
 * if that field is absent, to an empty placeholder at the block's first line.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

@SuppressWarnings("unused")
public class RuleS20_G00_05_008_CCH_12 implements IRuleWithId, StructureConstants {
	private final RuleCriticity		ruleCriticity	;
	private final BlockDescription	context			;
	private final FieldDescription	subject			;
	private final MessageElementFactory messageElementFactory;
		
	public static final int 				ID			= 32;
	public static final String 				MESSAGE		= "Votre envoi à déposer sur msa.fr (point de dépôt défini en S10.G00.00.007) ne peut inclure une déclaration partielle régime général à déposer sur net-entreprises.fr.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	public RuleS20_G00_05_008_CCH_12(StandardAccessor modelAccessor){	
		this.context				= modelAccessor.getBlockDescription("S20.G00.05");
		this.subject				= modelAccessor.getFieldDescription("S20.G00.05.008");
		// Builds the placeholder field used when the index-7 subject is missing from the block.
		this.messageElementFactory	= new MessageElementFactory(modelAccessor);
		this.modelAccessor			= modelAccessor;
		// Returned by getDeepestAncestor; it refers to S10.G00.00, the parent level that run reads
		// index 6 from.
		this.deepestAncestor		= modelAccessor.getFieldDescription("S10.G00.00");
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
	 * Reads the index-7 subject again for the report. A null block, a missing field or a
	 * non-alphanumeric field each give null, which routes run to the placeholder branch.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
	IMessageBlock ctxt = context;
	IMessageFieldAlphanum s20_G00_05_008 = null;

	Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	Stream<IMessageFieldAlphanum> s20_G00_05_008Stream = 
		ctxtStream
			.map(b -> b.getField(7))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
	s20_G00_05_008 = s20_G00_05_008Stream.findFirst().orElse(null);

	return s20_G00_05_008;
}
	
	/**
	 * Expects a non-null block, because getFirstLine is called on it directly.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
IMessageBlock ctxt = context;
IMessageBlock root = ctxt;


// Each value is read through a fresh stream because a Java stream can be consumed only once; a
// null block yields an empty stream instead of an exception.
Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = 
	ctxtStream
		.map(b -> b.getField(0))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);
IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
// Moves one level up to the parent block. A null parent is filtered out, leaving s10_G00_00_007
// null.
Stream<IMessageBlock> _s10_G00_00Stream = 
	ctxtStream1
		.map(b -> b.getParent())
		.filter(Objects::nonNull);
Stream<IMessageFieldAlphanum> s10_G00_00_007Stream = _s10_G00_00Stream
 		.map(b -> b.getField(6))
 			.filter(IMessageFieldAlphanum.class::isInstance)
 			.map(IMessageFieldAlphanum.class::cast)
 			.filter(Objects::nonNull);
IMessageFieldAlphanum s10_G00_00_007 = s10_G00_00_007Stream.findFirst().orElse(null);

// Unlike the guard values, this field has no isPresent test, so when it is absent the null from
// orElse is passed straight to Operators.neq.
Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

Stream<IMessageFieldAlphanum> s20_G00_05_008Stream = 
	ctxtStream2
		.map(b -> b.getField(7))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);
IMessageFieldAlphanum s20_G00_05_008 = s20_G00_05_008Stream.findFirst().orElse(null);

IRuleResult ruleResult=null;
Boolean result=false;
// Example: index-0 field "01", parent field "02" and subject "03" give a true guard and a false
// neq, so the rule fails. A subject of "01" passes, and an index-0 field of "02" makes the guard
// false, so result is true without the subject being compared.
result = ((Operators.in(s20_G00_05_001, Arrays.asList(new String[]{"01","09"})) 
	&& Operators.eq(s10_G00_00_007, "02") )
	? Operators.neq(s20_G00_05_008, "03") 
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
	
	// The failure carries the placeholder as subject and the block as context, so it is reported
	// at the block's first line.
	ruleResult = new RuleFailure(this, subject, context, MESSAGE);
}else{
	// The subject exists on this path, so it is fetched again and attached to the failure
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
		return "S20.G00.05.008/CCH-12";
	}
	
	/**
	 * Any call throws, so callers must not rely on this rule to list the fields it reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor(){
		return this.deepestAncestor;
	}
};
