/*
 * Checks one S21.G00.40 block for a blocking rule: when the alphanumeric field at index 6 is
 * present and holds one of six listed codes, the date field at index 9 must be present as well.
 * Any other code, or no code at all, lets the block pass. The constructor resolves the block and
 * field descriptions once. run reads both fields from the block, evaluates the condition and
 * returns either IRule.SUCCESS or a RuleFailure carrying MESSAGE. That failure is tied to the
 * index-9 field, or to a placeholder field built from the subject description when the block has
 * none.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * <li>- Vous avez renseigné une nature du contrat (S21.G00.40.007) "02 - contrat de travail à durée déterminée de droit privé", "03 - contrat de mission (contrat de travail temporaire)", "10 - contrat de travail à durée déterminée de droit public", "29 - convention de stage (hors formation professionnelle)", "70 - contrat de soutien et d'aide par le travail" ou "92 - contrat d'engagement maritime à durée déterminée", sans renseigner de date de fin de contrat prévisionnelle. Ceci n'est pas admis.</li>
 */
public class RuleS21_G00_40_010_CCH_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 211;
	public static final String MESSAGE = "Vous avez renseigné une nature du contrat (S21.G00.40.007) \"02 - contrat de travail à durée déterminée de droit privé\", \"03 - contrat de mission (contrat de travail temporaire)\", \"10 - contrat de travail à durée déterminée de droit public\", \"29 - convention de stage (hors formation professionnelle)\", \"70 - contrat de soutien et d'aide par le travail\" ou \"92 - contrat d'engagement maritime à durée déterminée\", sans renseigner de date de fin de contrat prévisionnelle. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	/**
	 * Resolves the context block and subject field descriptions by qualified id once per instance;
	 * the accessor also backs the factory used for placeholder fields when a failure has no real
	 * subject.
	 */
	public RuleS21_G00_40_010_CCH_12(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.010");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor=modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		
		// Fixed for every instance and reported through getCriticity.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}
	
	@Override
	public int getUniqueId() {
		return ID;
	}
	
	@Override
	public BlockDescription getContext() {
		return context;
	}
 
	@Override
	public FieldDescription getSubject() {
		return subject;
	}
	
	/**
	 * Gives the block's field at index 9 only when it is a date field, and null when the block is
	 * null, the field is missing or of another type; run calls it only to choose where a failure
	 * points.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context) {
		IMessageFieldDate s21_G00_40_010 = null;

		final IMessageBlock s21_G00_40_010_ctxt_0 = context;
		Stream<IMessageBlock> s21_G00_40_010Stream_0 = s21_G00_40_010_ctxt_0 == null? Stream.empty(): Stream.of(s21_G00_40_010_ctxt_0);
		Stream<IMessageFieldDate> s21_G00_40_010Stream_00 = s21_G00_40_010Stream_0.map(b -> b.getField(9))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);

		s21_G00_40_010 = s21_G00_40_010Stream_00.findFirst().orElse(null);
		return s21_G00_40_010;
	}

	/**
	 * Position given to a synthesized subject field: the block's first line.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}
	
	/**
	 * Entry point to the Rule.
	 *
	 * @param context
	 * @return The rule result.
	**/
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock root = context;
		// Alphanumeric field at index 6 whose code decides whether the date is required; null when
		// the block is null or the field is absent or of another type.
		final IMessageFieldAlphanum s21_G00_40_007;
		{
			final IMessageBlock s21_G00_40_007_ctxt_0 = context;
			Stream<IMessageBlock> s21_G00_40_007Stream_0 = s21_G00_40_007_ctxt_0 == null? Stream.empty(): Stream.of(s21_G00_40_007_ctxt_0);
			Stream<IMessageFieldAlphanum> s21_G00_40_007Stream_00 = s21_G00_40_007Stream_0.map(b -> b.getField(6))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);

			s21_G00_40_007 = s21_G00_40_007Stream_00.findFirst().orElse(null);
		}
		// Date at index 9 whose presence is required for the listed codes.
		final IMessageFieldDate s21_G00_40_010;
		{
			final IMessageBlock s21_G00_40_010_ctxt_0 = context;
			Stream<IMessageBlock> s21_G00_40_010Stream_0 = s21_G00_40_010_ctxt_0 == null? Stream.empty(): Stream.of(s21_G00_40_010_ctxt_0);
			Stream<IMessageFieldDate> s21_G00_40_010Stream_00 = s21_G00_40_010Stream_0.map(b -> b.getField(9))
					.filter(IMessageFieldDate.class::isInstance)
					.map(IMessageFieldDate.class::cast)
					.filter(Objects::nonNull);

			s21_G00_40_010 = s21_G00_40_010Stream_00.findFirst().orElse(null);
		}
		
		IRuleResult ruleResult = null;
		
		Boolean result = false;
		{
			// Trace: with "03" at index 6, isPresent and Operators.in both hold, so the result
			// becomes isPresent of the index-9 date and a missing date yields false. With no code
			// at index 6, or a code outside the list, the result is true and the date is not
			// examined.
			result = BuiltinFunctions.isPresent ( s21_G00_40_007 ) && Operators.in ( s21_G00_40_007 , Arrays.asList("02", "03", "10", "29", "70", "92") )
			? (BuiltinFunctions.isPresent ( s21_G00_40_010 ))
			: true
			;
		}
		if (result) {
    		ruleResult = IRule.SUCCESS;
    	} else {
    		// Runs only on failure, and here the subject is usually absent. A field is then made
    		// from the subject description's full id, a null value and a localizer at the block's
    		// first line, so the failure still names a field and a position.
    		if (getSubject(context) == null) {
    			final IMessageField<?> s21_G00_40_010_ae;
    			{
    			
    					final String s21_G00_40_010_v_id = getSubject().getFullQualifiedId();
					final String s21_G00_40_010_v_value = null;
    				s21_G00_40_010_ae = messageElementFactory.createMessageField(s21_G00_40_010_v_id, s21_G00_40_010_v_value, new SequentialLocalizer(getSubjectBestLineNumber(context)));	 
				}
    			ruleResult = new RuleFailure(this, s21_G00_40_010_ae, context, MESSAGE);
    		} else {
				// The failure is attached to the date field that exists in the block.
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
    	}
		
		return ruleResult;
	}
	
	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	
	@Override
	public String getCode() {
		// Fixed code combining the subject field id and the check label; it differs from the other
		// check on the same field only by its suffix.
		return "S21.G00.40.010/CCH-12";
	}
	
	/**
	 * Not supported : shouldn't be used.
	 *
	 * @return throws {@link UnsupportedOperationException}.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		// Any caller asking this rule for its used data gets an exception, so the engine must not
		// rely on it for this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	/**
	 * This method returns the deepest Field between first variable or return value in the rule
	 * @return
	 * the deepest Field
	 */
	public MessageElementDescription getDeepestAncestor() {
		// Returns the description resolved in the constructor by calling getFieldDescription with
		// the block id.
		return deepestAncestor;
	}

}
