/*
 * Checks one S21.G00.40 block for a blocking rule: when the alphanumeric field at index 10 equals
 * "31", the alphanumeric field at index 3 must be one of the two spellings listed. For any other
 * value at index 10, the block passes without a look at index 3. The constructor resolves
 * descriptions once. run reads both fields, evaluates the condition and returns either
 * IRule.SUCCESS or a RuleFailure carrying MESSAGE. That failure is tied to the index-10 field, or
 * to a placeholder built from the subject description.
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

/**
 * <li>- Vous avez déclaré rémunérer votre salarié à la pige alors qu'il n'est pas journaliste (code PCS-ESE différent de 352a). Ceci n'est pas admis.</li>
 */
public class RuleS21_G00_40_011_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 212;
	public static final String MESSAGE = "Vous avez déclaré rémunérer votre salarié à la pige alors qu'il n'est pas journaliste (code PCS-ESE différent de 352a). Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	/**
	 * Resolves the context block and subject field descriptions by qualified id once per instance;
	 * the accessor also backs the factory used to build placeholder fields on failure.
	 */
	public RuleS21_G00_40_011_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.011");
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
	 * Gives the block's field at index 10 only when it is alphanumeric, and null when the block is
	 * null, the field is missing or of another type; used by run only to pick the field a failure
	 * is attached to.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageFieldAlphanum s21_G00_40_011 = null;

		final IMessageBlock s21_G00_40_011_ctxt_0 = context;
		Stream<IMessageBlock> s21_G00_40_011Stream_0 = s21_G00_40_011_ctxt_0 == null? Stream.empty(): Stream.of(s21_G00_40_011_ctxt_0);
		Stream<IMessageFieldAlphanum> s21_G00_40_011Stream_00 = s21_G00_40_011Stream_0.map(b -> b.getField(10))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		s21_G00_40_011 = s21_G00_40_011Stream_00.findFirst().orElse(null);
		return s21_G00_40_011;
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
		// Field at index 10, the trigger value compared with "31".
		final IMessageFieldAlphanum s21_G00_40_011;
		{
			final IMessageBlock s21_G00_40_011_ctxt_0 = context;
			Stream<IMessageBlock> s21_G00_40_011Stream_0 = s21_G00_40_011_ctxt_0 == null? Stream.empty(): Stream.of(s21_G00_40_011_ctxt_0);
			Stream<IMessageFieldAlphanum> s21_G00_40_011Stream_00 = s21_G00_40_011Stream_0.map(b -> b.getField(10))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);

			s21_G00_40_011 = s21_G00_40_011Stream_00.findFirst().orElse(null);
		}
		// Field at index 3; it is read every time, though its value is only consulted when the
		// trigger matches.
		final IMessageFieldAlphanum s21_G00_40_004;
		{
			final IMessageBlock s21_G00_40_004_ctxt_0 = context;
			Stream<IMessageBlock> s21_G00_40_004Stream_0 = s21_G00_40_004_ctxt_0 == null? Stream.empty(): Stream.of(s21_G00_40_004_ctxt_0);
			Stream<IMessageFieldAlphanum> s21_G00_40_004Stream_00 = s21_G00_40_004Stream_0.map(b -> b.getField(3))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);

			s21_G00_40_004 = s21_G00_40_004Stream_00.findFirst().orElse(null);
		}
		
		IRuleResult ruleResult = null;
		
		Boolean result = false;
		{
			// Trace: "31" at index 10 with "352b" at index 3 makes Operators.in false and yields a
			// failure, while "352a" or "352A" passes. The list holds both lower- and upper-case
			// spellings, so either is accepted.
			result = Operators.eq (s21_G00_40_011, "31")
			? ( Operators.in (s21_G00_40_004, Arrays.asList("352a","352A")))
			: true
			;
		}
		if (result) {
    		ruleResult = IRule.SUCCESS;
    	} else {
    		// When the subject field is absent, a field is made from the subject description's
    		// full id, a null value and a localizer at the block's first line, so the failure
    		// still has a field and a position.
    		if (getSubject(context) == null) {
    			final IMessageField<?> s21_G00_40_011_ae;
    			{
    			
    					final String s21_G00_40_011_v_id = getSubject().getFullQualifiedId();
					final String s21_G00_40_011_v_value = null;
    				s21_G00_40_011_ae = messageElementFactory.createMessageField(s21_G00_40_011_v_id, s21_G00_40_011_v_value, new SequentialLocalizer(getSubjectBestLineNumber(context)));	 
				}
    			ruleResult = new RuleFailure(this, s21_G00_40_011_ae, context, MESSAGE);
    		} else {
				// The failure is attached to the index-10 field found in the block.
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
		// Fixed code combining the subject field id and the check label.
		return "S21.G00.40.011/CCH-11";
	}
	
	/**
	 * Not supported : shouldn't be used.
	 *
	 * @return throws {@link UnsupportedOperationException}.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so the engine must not call getUsedData on this rule.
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
