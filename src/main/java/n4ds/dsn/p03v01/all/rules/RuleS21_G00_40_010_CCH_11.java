/*
 * Checks one S21.G00.40 block for a blocking rule: when the date field at index 9 is present and
 * both it and the date field at index 0 pass notEmptyDate, Operators.ge must hold between them.
 * The constructor resolves the block and field descriptions once from the model accessor. run then
 * reads both dates from the given block and returns either the shared IRule.SUCCESS or a
 * RuleFailure carrying MESSAGE. That failure points at the index-9 field, or at a placeholder
 * field built from the subject description when the block lacks it.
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

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * <li>- La fin du contrat ne peut être prévue avant le début de ce même contrat.</li>
 */
public class RuleS21_G00_40_010_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 210;
	public static final String MESSAGE = "La fin du contrat ne peut être prévue avant le début de ce même contrat.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	/**
	 * Resolves the context block and subject field descriptions by qualified id once per instance,
	 * so run never queries the model; the accessor also backs the factory that builds placeholder
	 * fields on failure.
	 */
	public RuleS21_G00_40_010_CCH_11(StandardAccessor modelAccessor) {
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
	 * null, the field is absent or of another type; run uses it only to choose the field a failure
	 * is attached to.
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
	 * Position given to a synthesized subject field: the block's own first line.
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
		// Date at index 9, the left operand of the comparison; stays null when the block is null
		// or holds no date field there.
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
		// Date at index 0, the right operand of Operators.ge.
		final IMessageFieldDate s21_G00_40_001;
		{
			final IMessageBlock s21_G00_40_001_ctxt_0 = context;
			Stream<IMessageBlock> s21_G00_40_001Stream_0 = s21_G00_40_001_ctxt_0 == null? Stream.empty(): Stream.of(s21_G00_40_001_ctxt_0);
			Stream<IMessageFieldDate> s21_G00_40_001Stream_00 = s21_G00_40_001Stream_0.map(b -> b.getField(0))
					.filter(IMessageFieldDate.class::isInstance)
					.map(IMessageFieldDate.class::cast)
					.filter(Objects::nonNull);

			s21_G00_40_001 = s21_G00_40_001Stream_00.findFirst().orElse(null);
		}
		
		IRuleResult ruleResult = null;
		
		Boolean result = false;
		{
			// Nested conditions: an index-9 date for which isPresent is false passes, and so does
			// a case where either date fails notEmptyDate; only when both are filled does
			// Operators.ge decide, so an index-9 date one day before the index-0 date gives false
			// and a failure.
			result = BuiltinFunctions.isPresent ( s21_G00_40_010 )
			? ((ExternalFunctions.notEmptyDate (s21_G00_40_010==null ? null: s21_G00_40_010)) && (ExternalFunctions.notEmptyDate (s21_G00_40_001==null ? null: s21_G00_40_001)))
			? Operators.ge( s21_G00_40_010 , s21_G00_40_001 )
			: true
			: true
			;
		}
		if (result) {
    		ruleResult = IRule.SUCCESS;
    	} else {
    		// The subject is read again here; when it is null, a field is made from the subject
    		// description's full id, a null value and a localizer at the block's first line, so
    		// the failure still names a field and a position.
    		if (getSubject(context) == null) {
    			final IMessageField<?> s21_G00_40_010_ae;
    			{
    			
    					final String s21_G00_40_010_v_id = getSubject().getFullQualifiedId();
					final String s21_G00_40_010_v_value = null;
    				s21_G00_40_010_ae = messageElementFactory.createMessageField(s21_G00_40_010_v_id, s21_G00_40_010_v_value, new SequentialLocalizer(getSubjectBestLineNumber(context)));	 
				}
    			ruleResult = new RuleFailure(this, s21_G00_40_010_ae, context, MESSAGE);
    		} else {
				// The failure is attached to the date field found in the block.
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
		return "S21.G00.40.010/CCH-11";
	}
	
	/**
	 * Not supported : shouldn't be used.
	 *
	 * @return throws {@link UnsupportedOperationException}.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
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
