/*
 * Validates one block of the declaration by reading the alphanumeric field at index 3 of the block
 * and failing the block when that value, if present, does not fit a fixed character pattern. The
 * constructor resolves the block, field and ancestor descriptions once from the model accessor.
 * run then pulls the field out of the block handed in by the rule engine. On failure the private
 * getSubject reads the same field again, so the failure can point at it, or at a field built on
 * the block's first line when it is missing.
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

public class RuleS21_G00_86_005_CSL_11 implements IRuleWithId, StructureConstants {
	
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
	
	public static final int ID = 557;
	
	/**
	 * Text reported with each failure; it sends the declarant to the editorial section on contract
	 * numbers.
	 */
	public static final String MESSAGE = "Se reporter au paragraphe de l'éditorial traitant des numéros de contrat.";
	
	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_86_005_CSL_11(final StandardAccessor modelAccessor) {
		
		this.context = modelAccessor.getBlockDescription("S21.G00.86");
		this.subject = modelAccessor.getFieldDescription("S21.G00.86.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.86");
		
		
		// Every failure of this rule is reported as blocking.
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
 * Returns the field at index 3 when it is alphanumeric, else null; a null block gives an empty
 * stream and so null too. run calls it only on the failure path.
 */
private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		
		IMessageBlock currentBlock = context;
		IMessageFieldAlphanum s21_G00_86_005 = null;
		
		
		Stream<IMessageBlock> currentStream = 
					(null == currentBlock) ? Stream.empty() : Stream.of(currentBlock);
		
			
		final Stream<IMessageFieldAlphanum> s21_G00_86_005Stream = 
				
				// Get the field
				
				currentStream.map(block -> block.getField(3))	
				
				// Use right type
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				
				// Filter non existent S21.G00.86.005
				.filter(Objects::nonNull);
				
				s21_G00_86_005 = s21_G00_86_005Stream.findFirst().orElse(null);
						
		return s21_G00_86_005;
		
	}

/**
 * Gives the line where a field built for an absent subject is placed; it reads the block directly,
 * so a null block here throws.
 */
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
		final Stream<IMessageFieldAlphanum> s21_G00_86_005Stream = 
				
				// Get the field
				
				currentStream.map(block -> block.getField(3))	
				
				// Use right type
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				
				// Filter non existent S21.G00.86.005
				.filter(Objects::nonNull);
				
		final IMessageFieldAlphanum s21_G00_86_005 = s21_G00_86_005Stream.findFirst().orElse(null);		
		
		
		
		/*
		 * Check the condition of the rule
		 */
		IRuleResult ruleResult = null;
		Boolean result = false;
		// An absent field passes outright. A present one is checked against a class of hyphen,
		// letters, digits, '.', '@', '/', '_', some accented letters and whitespace, and '*' also
		// admits an empty value. For example 'AB-12/3' uses only allowed characters, while '#' is
		// outside the class.
		result =
		(BuiltinFunctions.isPresent(s21_G00_86_005)
				? BuiltinFunctions.matchesString(s21_G00_86_005 == null ? null : s21_G00_86_005, "[-a-zA-Z0-9.@/_àéèêëïôç\\s]*")
				: true);
		
		if (result) {
	       
			ruleResult = IRule.SUCCESS;
		}
		else {
			
			// A failure is tied to a field: the real one when it can be read, else one built with
			// a null value, so the failure still carries the qualified id and a line number.
			if( this.getSubject(context) == null) {
				
				// Failure but the field is absent.
				
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
																											  null,
																											  new SequentialLocalizer(getSubjectBestLineNumber(context)));
			 ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_86_005_CSL_11.MESSAGE);
				
			}
			else {
				
				ruleResult = new RuleFailure(this, this.getSubject(context), context, RuleS21_G00_86_005_CSL_11.MESSAGE);
				
			}
			
		}
		
		
		return ruleResult;
	}
		

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}
	
	@Override
	public String getCode() {
		// Textual code made of the checked field id and the check name, separate from the numeric
		// ID.
		return "S21.G00.86.005/CSL-11";
	}
	
	
	public List<FieldDescription> getUsedData() {
		
		// Any call ends in this exception, so callers cannot use this method to learn the rule's
		// inputs.
		throw new UnsupportedOperationException("shouldn't be used");
		
	}
	
	
	public MessageElementDescription getDeepestAncestor() {
		
		return this.deepestAncestor;
	}
	
	

	
	

}
