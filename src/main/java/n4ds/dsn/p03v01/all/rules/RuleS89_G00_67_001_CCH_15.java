/*
 * Checks the S89.G00.67.001 value, which is field 0 of an S89.G00.67 block. When that value is
 * present and exactly 13 characters long, the substring taken with arguments 8 and 6 must not
 * equal "999999", and otherwise a blocking failure is reported. run computes the verdict with
 * BuiltinFunctions and Operators. getSubject(context) and getSubjectBestLineNumber choose the
 * field the RuleFailure points at, and the getters return values fixed in the constructor.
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

public class RuleS89_G00_67_001_CCH_15 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 579;
	public static final String MESSAGE = "Pour cet individu, vous avez renseigné un NIR  avec plus de cinq caractères '9' à la suite en fin de chaîne. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	public RuleS89_G00_67_001_CCH_15(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.67");
		this.subject = modelAccessor.getFieldDescription("S89.G00.67.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// As in the previous rule, the deepest ancestor is the S89.G00.67 element.
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.67");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}
	
	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return this.context;
	}

	public FieldDescription getSubject() {
		return this.subject;
	}
	
	/**
	 * Returns field 0 as an alphanumeric field, or null for a null block or a field of another
	 * type. run rebuilds the failure's field when this is null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		    
		IMessageFieldAlphanum s89_G00_67_001 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s89_G00_67_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s89_G00_67_001 = s89_G00_67_001Stream.findFirst().orElse(null);
		
	    return s89_G00_67_001;	}
	
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		
		IMessageBlock ctxt = context;
		    IMessageBlock root = ctxt;
		    
		    // A null context yields an empty stream, so the value reads as null and the rule
		    // passes.
		    Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		
		    Stream<IMessageFieldAlphanum> s89_G00_67_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		    IMessageFieldAlphanum s89_G00_67_001 = s89_G00_67_001Stream.findFirst().orElse(null);
		
		    IRuleResult ruleResult = null;
		Boolean result = false;
				// Absent values and values whose length is not exactly 13 pass without the
				// substring test; for example, a 15-character value succeeds. For a 13-character
				// value the rule fails only when BuiltinFunctions.substring(value, 8, 6) equals
				// "999999". The short-circuit && keeps stringLength from being called on an absent
				// field.
				result = (BuiltinFunctions.isPresent(s89_G00_67_001) && Operators.eq(BuiltinFunctions.stringLength(s89_G00_67_001), BigDecimal.valueOf(13)) ? Operators.neq(BuiltinFunctions.substring(s89_G00_67_001, BigDecimal.valueOf(8), BigDecimal.valueOf(6)), "999999") : true);
		
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject(context) == null) {
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}
	
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S89.G00.67.001/CCH-15";
	}

	/**
	 * Always throws UnsupportedOperationException, so callers cannot list this rule's inputs.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
