/*
 * Checks that a block declares at least one positive amount across three kinds of child blocks.
 * run gathers the children under the context at child indexes 0, 1 and 2. It takes the numeric
 * field at index 1 of each child and collects the three sets of amounts into lists. The rule
 * passes when some amount in any list is strictly greater than zero. Otherwise it raises a
 * blocking failure against the alphanumeric field at index 0 of the context block, or against a
 * field built on the block's first line when that field is missing.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS89_G00_32_001_CCH_12 implements IRuleWithId, StructureConstants {
	
	private final RuleCriticity ruleCriticity;
	
	private final BlockDescription context;
	
	private final FieldDescription subject;
	
	/*
	 * Useful factories to implements the rule. 
	 */
	private final MessageElementFactory messageElementFactory;
	
	/*
	 * Specific data structure from rule-engine
	 */
	
	public static final int ID = 559;
	
	/**
	 * Failure text: for a fee beneficiary, no benefit in kind, covered allowance or remuneration
	 * with an amount above zero was declared.
	 */
	public static final String MESSAGE = "Pour un bénéficiaire des honoraires, vous n'avez déclaré aucun avantage en nature, prise en charge des indémnités ou rémunération avec un montant supérieur à zéro. Ceci n'est pas admis.";
	
	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	public RuleS89_G00_32_001_CCH_12(final StandardAccessor modelAccessor) {
		
		this.context = modelAccessor.getBlockDescription("S89.G00.32");
		this.subject = modelAccessor.getFieldDescription("S89.G00.32.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.32");
		
		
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
 * Reads the alphanumeric field at index 0 of the context block. It only anchors the failure and
 * plays no part in the condition.
 */
private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		
		IMessageBlock currentBlock = context;
		IMessageFieldAlphanum s89_G00_32_001 = null;
		
		
		Stream<IMessageBlock> currentStream = 
					(null == currentBlock) ? Stream.empty() : Stream.of(currentBlock);
		
			
		final Stream<IMessageFieldAlphanum> s89_G00_32_001Stream = 
				
				// Get the field
				
				currentStream.map(block -> block.getField(0))	
				
				// Use right type
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				
				// Filter non existent S89.G00.32.001
				.filter(Objects::nonNull);
				
				s89_G00_32_001 = s89_G00_32_001Stream.findFirst().orElse(null);
						
		return s89_G00_32_001;
		
	}

private int getSubjectBestLineNumber(final IMessageBlock context) {
	
	// Line used for the field built when the anchor field is absent; a null block here throws.
	return context.getFirstLine();
	
}
	
	
	
	
@Override
@SuppressWarnings("null")
public IRuleResult run(final IMessageBlock context) {

		
		
		
		IMessageBlock currentBlock = context;
		
		IMessageBlock root = currentBlock;
		
		Stream<IMessageBlock> currentStream = 
					(null == currentBlock) ? Stream.empty() : Stream.of(currentBlock);
		
			
						
		// For each context test the rule's condition				
			final Stream<IMessageBlock> _s89_G00_33Stream = 	(null == currentStream) ? Stream.<IMessageBlock> empty() : currentStream.map(block -> block.getBlock(0)).flatMap(Collection :: stream).filter(Objects :: nonNull);
			// getBlock returns a collection that is flattened, so the stream above holds every
			// child of the first kind. From each child only a numeric field at index 1 is kept; a
			// field of another type is dropped like an absent one.
			final Stream<IMessageFieldNum> s89_G00_33_002Stream = 	_s89_G00_33Stream.map(_s89_G00_33 -> _s89_G00_33.getField(1)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);

		

			// Collecting drains currentStream, and a Java stream can be consumed only once. That
			// is why fresh streams are built from currentBlock for the second and third kinds
			// below.
			final Iterable<IMessageFieldNum> s89_G00_33_002 = s89_G00_33_002Stream.collect(Collectors.toList());
		
			
				// Second kind of child block, read the same way as the first.
				final Stream<IMessageBlock> currentStream1 = 
				(null == currentBlock) ? Stream.empty() : Stream.of(currentBlock);
						
			final Stream<IMessageBlock> _s89_G00_35Stream = 	(null == currentStream1) ? Stream.<IMessageBlock> empty() : currentStream1.map(block -> block.getBlock(1)).flatMap(Collection :: stream).filter(Objects :: nonNull);
			final Stream<IMessageFieldNum> s89_G00_35_002Stream = 	_s89_G00_35Stream.map(_s89_G00_35 -> _s89_G00_35.getField(1)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);

		

			final Iterable<IMessageFieldNum> s89_G00_35_002 = s89_G00_35_002Stream.collect(Collectors.toList());
		
			
				// Third kind of child block, read the same way again.
				final Stream<IMessageBlock> currentStream2 = 
				(null == currentBlock) ? Stream.empty() : Stream.of(currentBlock);
						
			final Stream<IMessageBlock> _s89_G00_43Stream = 	(null == currentStream2) ? Stream.<IMessageBlock> empty() : currentStream2.map(block -> block.getBlock(2)).flatMap(Collection :: stream).filter(Objects :: nonNull);
			final Stream<IMessageFieldNum> s89_G00_43_002Stream = 	_s89_G00_43Stream.map(_s89_G00_43 -> _s89_G00_43.getField(1)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);

		

			final Iterable<IMessageFieldNum> s89_G00_43_002 = s89_G00_43_002Stream.collect(Collectors.toList());
		
		
		
		/*
		 * Check the condition of the rule
		 */
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The || stops at the first list where Operators.some reports a positive amount. With
		// amounts 0 and 0 under the first kind and none under the others, the rule fails. A single
		// 150 under the second kind is enough to pass.
		result =
		(
	Operators.some(s89_G00_33_002,
	new Predicate<IMessageFieldNum>() {
	@Override
	public boolean test(IMessageFieldNum field) {
	// The comparison is strict, so an amount of exactly zero does not count; the raw IMessageField
	// cast matches what Operators.gt takes.
	boolean result = Operators.gt((IMessageField) field, BigDecimal.valueOf(0L));
	return result;
	}
	}) ||
	Operators.some(s89_G00_35_002,
	new Predicate<IMessageFieldNum>() {
	@Override
	public boolean test(IMessageFieldNum field) {
	boolean result = Operators.gt((IMessageField) field, BigDecimal.valueOf(0L));
	return result;
	}
	})
	|| 
	Operators.some(s89_G00_43_002,
	new Predicate<IMessageFieldNum>() {
	@Override
	public boolean test(IMessageFieldNum field) {
	boolean result = Operators.gt((IMessageField) field, BigDecimal.valueOf(0L));
	return result;
	}
	})
	);
		
		if (result) {
	       
			ruleResult = IRule.SUCCESS;
		}
		else {
			
			// The failure must point at a field. When the anchor field cannot be read, one is
			// built with a null value at the block's first line.
			if( this.getSubject(context) == null) {
				
				// Failure but the field is absent.
				
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
																											  null,
																											  new SequentialLocalizer(getSubjectBestLineNumber(context)));
			 ruleResult = new RuleFailure(this, subject, context, RuleS89_G00_32_001_CCH_12.MESSAGE);
				
			}
			else {
				
				ruleResult = new RuleFailure(this, this.getSubject(context), context, RuleS89_G00_32_001_CCH_12.MESSAGE);
				
			}
			
		}
		
		
		return ruleResult;
	}
		

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}
	
	@Override
	public String getCode() {
		// Textual code made of the anchor field id and the check name, separate from the numeric
		// ID.
		return "S89.G00.32.001/CCH-12";
	}
	
	
	public List<FieldDescription> getUsedData() {
		
		// Any call ends in this exception, so the three amount fields read above cannot be listed
		// through this method.
		throw new UnsupportedOperationException("shouldn't be used");
		
	}
	
	
	public MessageElementDescription getDeepestAncestor() {
		
		return this.deepestAncestor;
	}
	
	

	
	

}
