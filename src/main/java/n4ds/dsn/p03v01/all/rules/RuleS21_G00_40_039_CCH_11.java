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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Blocking check on block S21.G00.40. When S21.G00.40.039 equals "300", S21.G00.40.040 must start
 * with "RA" or equal "999ZZ". Any other value of 039 passes.
 */
public class RuleS21_G00_40_039_CCH_11 implements IRuleWithId, StructureConstants {
	
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	public static final int ID = 247;
	
	public static final String MESSAGE = "Vous avez renseigné un code régime de base risque accident du travail du régime agricole, le code risque accident du travail doit donc être renseigné avec une valeur dont les deux premiers caractères sont « RA » ou avec la valeur « 999ZZ ».";
	
	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	/**
	 * The standard constructor for a <code>RuleS21_G00_40_039_CCH_11</code>.
	 * 
	 * @param modelAccessor
	 *            The <code>modelAccessor</code> representing the used model
	 */
	public RuleS21_G00_40_039_CCH_11(StandardAccessor modelAccessor) {
		// Context is block S21.G00.40. Failures are reported against field S21.G00.40.039, not
		// against the 040 value that is tested.
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.039");
		
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;

		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		
		// Criticity is fixed. Every failure of this rule is blocking.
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
	 * Gets the targeted (first) <code>IMessageFieldAlphanum</code> matching the pattern
	 * <code>S21.G00.40[?].039</code>.
	 * 
	 * @param context
	 *            The message, or a block of the message, to explore
	 * @return The first found <code>IMessageFieldAlphanum</code> in the provided context which match the
	 *         specified pattern, <code>null</code> if no <code>IMessageFieldAlphanum</code> is present
	 *         or none are matching
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageFieldAlphanum s21_G00_40_039 = null;
	
		final Stream<IMessageBlock> ctxtStream;
		// A null context gives an empty stream, so the lookup returns null instead of throwing.
		ctxtStream = context == null ? Stream.empty() : Stream.of(context);
		
		final Stream<IMessageFieldAlphanum> s21_G00_40_039Stream;
		// Must read the same position as run() does for S21.G00.40.039, or a failure would point
		// at a different field. isInstance drops null and fields of another type.
		s21_G00_40_039Stream = ctxtStream.map(b -> b.getField(35))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		
		s21_G00_40_039 = s21_G00_40_039Stream.findFirst().orElse(null);
		
		return s21_G00_40_039;
	}
	
	/**
	 * Gets the best representative line number for the subject message block found in the specified context, depending on
	 * what data are accessed to give the rule result.
	 * 
	 * @param context
	 *            A representative line number of this context will be returned
	 * @return the best representative line number of the specified context (might be absolute or relative depending on what
	 *         is provided in input)
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		// Only used to place the empty field built when S21.G00.40.039 is absent.
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock context) {
		final IMessageBlock root = context;
		
		final Stream<IMessageBlock> ctxtStream;
		ctxtStream = context == null ? Stream.empty() : Stream.of(context);
		
		/** All 'IMessageFieldAlphanum' 'S21.G00.40.039' existing in the dataset. */
		final Stream<IMessageFieldAlphanum> s21_G00_40_039Stream;
		s21_G00_40_039Stream = ctxtStream.map(b -> b.getField(35))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		
		/**
		 * The first 'IMessageFieldAlphanum' 'S21.G00.40.039' existing in the dataset.
		 * May be <code>null</code>.
		 */
		final IMessageFieldAlphanum s21_G00_40_039;
		s21_G00_40_039 = s21_G00_40_039Stream.findFirst().orElse(null);
		
		final Stream<IMessageBlock> ctxtStream2;
		ctxtStream2 = context == null ? Stream.empty() : Stream.of(context);
		
		/** All 'IMessageFieldAlphanum' 'S21.G00.40.040' existing in the dataset. */
		final Stream<IMessageFieldAlphanum> s21_G00_40_040Stream;
		// Same lookup as above, for S21.G00.40.040 at position 36. The stream holds at most one
		// block, so findFirst sees at most one field.
		s21_G00_40_040Stream = ctxtStream2.map(b -> b.getField(36))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		
		/**
		 * The first 'IMessageFieldAlphanum' 'S21.G00.40.040' existing in the dataset.
		 * May be <code>null</code>.
		 */
		final IMessageFieldAlphanum s21_G00_40_040;
		s21_G00_40_040 = s21_G00_40_040Stream.findFirst().orElse(null);
		
		// Worked cases with 039="300": 040 "RA123" passes, "999ZZ" passes, "AB123" fails. With
		// 039="200", any 040 passes.
		IRuleResult ruleResult = null;
		
		/** Logical result of the rule. */
		boolean result = false;
		
		/* Rule 'REGLE S21.G00.40.039/CCH-11'. */
		result = Operators.eq((IMessageField) s21_G00_40_039, "300") ? BuiltinFunctions.startsWith(s21_G00_40_040 == null ? null : s21_G00_40_040, "RA") || Operators.eq((IMessageField) s21_G00_40_040, "999ZZ") : true;
		
		/* Depending on the rule 'REGLE S21.G00.40.039/CCH-11' result, a corresponding 'RuleFailure' is generated. */
		if(result) {
			ruleResult = IRule.SUCCESS;
		} else if(getSubject(context) == null) {
			// Builds an empty S21.G00.40.039 field at the block's first line so a failure without
			// that field is still located.
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// The failure is attached to the 039 field, even though the rejected value is in 040.
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws. This rule does not list the fields it reads through this method.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

	@Override
	public String getCode() {
		return "S21.G00.40.039/CCH-11";
	}

}
