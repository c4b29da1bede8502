/*
 * Blocking rule on an S89.G00.91 block that checks its first field only when that value is exactly
 * 13 characters long. In that case, the substring taken with arguments 8 and 6 must not equal
 * "999999". Values of any other length, or a missing first field, pass. A failure points at the
 * real first field or, when that field is missing or not alphanumeric, at a placeholder field
 * located at the block's first line.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_91_001_CCH_15 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	public final static int ID = 629;
	
	public final static String MESSAGE = "Pour cet individu, vous avez renseigné un NIR avec plus de cinq caractères '9' à la suite en fin de chaîne. Ceci n'est pas admis.";
	
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;
	
	
	public RuleS89_G00_91_001_CCH_15(StandardAccessor modelAccessor) {
		super();
		this.context  = modelAccessor.getBlockDescription("S89.G00.91");
		this.subject  = modelAccessor.getFieldDescription("S89.G00.91.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Looked up through getFieldDescription with the same S89.G00.91 identifier that the
		// constructor uses for the context block.
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public 	int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Yields field index 0 only if it is alphanumeric, otherwise null; a null context also gives
	 * null.
	 */
	@SuppressWarnings("null")
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageFieldAlphanum s89_G00_91_001 = null;


			
		Stream<IMessageFieldAlphanum> s89_G00_91_001Stream = null;
		s89_G00_91_001Stream = Stream.ofNullable(context)
				.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
		;
		
		s89_G00_91_001 = s89_G00_91_001Stream.findFirst().orElse(null);
		
			
			
		
		return s89_G00_91_001;
	}

	/**
	 * Uses the block's first line as the location; requires a non-null block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
	// Fallback sur la ligne de contexte
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock context) {
	
		IRuleResult ruleResult = null;
		final RuleS89_G00_91_001_CCH_15 ruleInstance = this;  
		
	
 

	IMessageFieldAlphanum s89_G00_91_001;
	Boolean result = false;


			
			

		Stream<IMessageFieldAlphanum> s89_G00_91_001Stream = null;
		// Same extraction as getSubject, done inline so run has the value for the test.
		s89_G00_91_001Stream = Stream.ofNullable(context)
				.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
		;
		
		s89_G00_91_001 = s89_G00_91_001Stream.findFirst().orElse(null);
		
			
		
		
	// The ternary is applied last, so this reads (present && length eq 13) ? neq(substring,
	// "999999") : true. Example: a 13-character value whose substring for arguments 8 and 6 is
	// "999999" gives false, hence a failure. A 12-character value gives true, and the substring is
	// never taken.
	result = BuiltinFunctions.isPresent(s89_G00_91_001) && Operators.eq(BuiltinFunctions.stringLength((s89_G00_91_001 == null) ? null : s89_G00_91_001),  BigDecimal.valueOf(13) ) ? Operators.neq(BuiltinFunctions.substring((s89_G00_91_001 == null) ? null : s89_G00_91_001,  BigDecimal.valueOf(8),  BigDecimal.valueOf(6)), "999999") :  true;


	
	if(result)
			ruleResult = SUCCESS;
	else if(getSubject(context) == null) {
		IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
				new SequentialLocalizer(getSubjectBestLineNumber(context)));
		
		ruleResult = new RuleFailure(this, (IMessageField<?>) subject,
			context, MESSAGE);
	}
	else {
		ruleResult = new RuleFailure(ruleInstance, (IMessageField<?>) getSubject(context),
				context, MESSAGE);
	}


		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S89.G00.91.001/CCH-15";
	}

	/**
	 * Throws on every call; this rule offers no used-data list.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
