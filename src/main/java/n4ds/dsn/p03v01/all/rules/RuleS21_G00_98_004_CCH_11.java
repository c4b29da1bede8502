/*
 * Checks that the error month declared in a block comes before the main month of the declaration.
 * run reads the alphanumeric month field at index 3 of the context block. It then climbs four
 * parent links to the ancestor block and reads that block's date field at index 4. The two are
 * compared only when both are present and the error month has the MMYYYY form; otherwise the block
 * passes. A failure is reported against the error month field, or against a field built on the
 * block's first line when that field cannot be read.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_98_004_CCH_11 implements IRuleWithId, StructureConstants {
	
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
	
	public static final int ID = 558;
	
	/**
	 * Failure text: the declared error month is later than or equal to the main declared month,
	 * which is not allowed.
	 */
	public static final String MESSAGE = "Vous avez déclaré un « Mois de l’erreur - S21.G00.98.004 » postérieur ou égal au mois principal déclaré (S20.G00.05.005). Ceci n’est pas admis.";
	
	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_98_004_CCH_11(final StandardAccessor modelAccessor) {
		
		this.context = modelAccessor.getBlockDescription("S21.G00.98");
		this.subject = modelAccessor.getFieldDescription("S21.G00.98.004");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Description of the ancestor block that holds the main date the condition compares with.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		
		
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
 * Repeats the lookup that run does for the error month, used only on the failure path. It yields
 * null when the block is null or when the field at index 3 is not alphanumeric.
 */
private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		
		IMessageBlock currentBlock = context;
		IMessageFieldAlphanum s21_G00_98_004 = null;
		
		
		Stream<IMessageBlock> currentStream = 
					(null == currentBlock) ? Stream.empty() : Stream.of(currentBlock);
		
			
		final Stream<IMessageFieldAlphanum> s21_G00_98_004Stream = 
				
				// Get the field
				
				currentStream.map(block -> block.getField(3))	
				
				// Use right type
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				
				// Filter non existent S21.G00.98.004
				.filter(Objects::nonNull);
				
				s21_G00_98_004 = s21_G00_98_004Stream.findFirst().orElse(null);
						
		return s21_G00_98_004;
		
	}

private int getSubjectBestLineNumber(final IMessageBlock context) {
	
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
		final Stream<IMessageFieldAlphanum> s21_G00_98_004Stream = 
				
				// Get the field
				
				currentStream.map(block -> block.getField(3))	
				
				// Use right type
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				
				// Filter non existent S21.G00.98.004
				.filter(Objects::nonNull);
				
		final IMessageFieldAlphanum s21_G00_98_004 = s21_G00_98_004Stream.findFirst().orElse(null);		
		
		
			// Each step moves to the parent and drops nulls. If any of the four ancestors is
			// missing, the chain ends empty, the main date becomes null and the rule passes. The
			// chain only reaches the right block when the context sits exactly four levels below
			// it.
			final Stream<IMessageBlock> _s21_G00_30Stream = 	(null == currentBlock) ? Stream.<IMessageBlock>empty() : Stream.of(currentBlock).map(block -> block.getParent()).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s21_G00_11Stream = 	_s21_G00_30Stream.map(_s21_G00_30 -> _s21_G00_30.getParent()).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s21_G00_06Stream = 	_s21_G00_11Stream.map(_s21_G00_11 -> _s21_G00_11.getParent()).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s20_G00_05Stream = 	_s21_G00_06Stream.map(_s21_G00_06 -> _s21_G00_06.getParent()).filter(Objects::nonNull);
			// Only a date-typed field at index 4 is kept; a field of any other type is dropped
			// like an absent one.
			final Stream<IMessageFieldDate> s20_G00_05_005Stream = 	_s20_G00_05Stream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);

		

			final IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
		
		
		
		/*
		 * Check the condition of the rule
		 */
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The conditional operator binds more loosely than &&, so all three checks together guard
		// the comparison. If any of them is false, for instance an error month not in MMYYYY form,
		// the result is true. When all hold, the main date is cut down to month and year and
		// passed with the error month to ExternalFunctions.isDateMMAAAALaterOrEqual, whose outcome
		// is the rule result.
		result =
		(BuiltinFunctions.isPresent(s21_G00_98_004)
				&& ExternalFunctions.isDateMMYYYY(s21_G00_98_004 == null ? null : s21_G00_98_004)
				&& BuiltinFunctions.isPresent(s20_G00_05_005)
				? ExternalFunctions.isDateMMAAAALaterOrEqual(BuiltinFunctions.monthAndYear(s20_G00_05_005 == null ? null : s20_G00_05_005), s21_G00_98_004 == null ? null : s21_G00_98_004)
				: true);
		
		if (result) {
	       
			ruleResult = IRule.SUCCESS;
		}
		else {
			
			// A failure needs a field to point at. When the error month cannot be read, one is
			// built with a null value at the block's first line.
			if( this.getSubject(context) == null) {
				
				// Failure but the field is absent.
				
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
																											  null,
																											  new SequentialLocalizer(getSubjectBestLineNumber(context)));
			 ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_98_004_CCH_11.MESSAGE);
				
			}
			else {
				
				ruleResult = new RuleFailure(this, this.getSubject(context), context, RuleS21_G00_98_004_CCH_11.MESSAGE);
				
			}
			
		}
		
		
		return ruleResult;
	}
		

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}
	
	@Override
	public String getCode() {
		return "S21.G00.98.004/CCH-11";
	}
	
	
	public List<FieldDescription> getUsedData() {
		
		// Any call ends in this exception, so the rule's inputs cannot be listed through this
		// method.
		throw new UnsupportedOperationException("shouldn't be used");
		
	}
	
	
	public MessageElementDescription getDeepestAncestor() {
		
		return this.deepestAncestor;
	}
	
	

	
	

}
