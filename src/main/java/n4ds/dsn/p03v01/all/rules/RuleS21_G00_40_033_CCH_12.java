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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Blocking check on block S21.G00.40. When both the agreement number (S21.G00.40.033) and its
 * effective date (S21.G00.40.032) are present and the date is before 01/01/2010, the number must
 * match "C" followed by three letters or digits.
 */
public class RuleS21_G00_40_033_CCH_12 implements IRuleWithId, StructureConstants {
	
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	public static final int ID = 246;
	
	public static final String MESSAGE = "Vous avez déclaré une convention de gestion dont la date d'effet est antérieure au 01/01/2010 (Unédic) et dont le numéro n'est pas de type \"Cxxx\". Ceci n'est pas admis.";
	
	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	/**
	 * The standard constructor for a <code>RuleS21_G00_40_033_CCH_12</code>.
	 * 
	 * @param modelAccessor
	 *            The <code>modelAccessor</code> representing the used model
	 */
	public RuleS21_G00_40_033_CCH_12(StandardAccessor modelAccessor) {
		// Context is block S21.G00.40. Failures are reported against field S21.G00.40.033.
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.033");
		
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
	 * <code>S21.G00.40[?].033</code>.
	 * 
	 * @param context
	 *            The message, or a block of the message, to explore
	 * @return The first found <code>IMessageFieldAlphanum</code> in the provided context which match the
	 *         specified pattern, <code>null</code> if no <code>IMessageFieldAlphanum</code> is present
	 *         or none are matching
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageFieldAlphanum s21_G00_40_033 = null;
	
		final Stream<IMessageBlock> ctxtStream;
		// A null context gives an empty stream, so the lookup returns null instead of throwing.
		ctxtStream = context == null ? Stream.empty() : Stream.of(context);
		
		final Stream<IMessageFieldAlphanum> s21_G00_40_033Stream;
		// Must read the same position as run() does for S21.G00.40.033, or a failure would point
		// at a field other than the one tested. isInstance drops null and fields of another type.
		s21_G00_40_033Stream = ctxtStream.map(b -> b.getField(31))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		
		s21_G00_40_033 = s21_G00_40_033Stream.findFirst().orElse(null);
		
		return s21_G00_40_033;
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
		// Only used to place the empty field built when S21.G00.40.033 is absent.
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock context) {
		final IMessageBlock root = context;
		
		final Stream<IMessageBlock> ctxtStream;
		ctxtStream = context == null ? Stream.empty() : Stream.of(context);
		
		/** All 'IMessageFieldAlphanum' 'S21.G00.40.033' existing in the dataset. */
		final Stream<IMessageFieldAlphanum> s21_G00_40_033Stream;
		s21_G00_40_033Stream = ctxtStream.map(b -> b.getField(31))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		
		/**
		 * The first 'IMessageFieldAlphanum' 'S21.G00.40.033' existing in the dataset.
		 * May be <code>null</code>.
		 */
		final IMessageFieldAlphanum s21_G00_40_033;
		s21_G00_40_033 = s21_G00_40_033Stream.findFirst().orElse(null);
		
		final Stream<IMessageBlock> ctxtStream2;
		ctxtStream2 = context == null ? Stream.empty() : Stream.of(context);
		
		/** All 'IMessageFieldDate' 'S21.G00.40.032' existing in the dataset. */
		final Stream<IMessageFieldDate> s21_G00_40_032Stream;
		// Position 30 is read as a date field. A null or a non-date field there gives null, and
		// the rule then passes.
		s21_G00_40_032Stream = ctxtStream2.map(b -> b.getField(30))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		
		/**
		 * The first 'IMessageFieldDate' 'S21.G00.40.032' existing in the dataset.
		 * May be <code>null</code>.
		 */
		final IMessageFieldDate s21_G00_40_032;
		s21_G00_40_032 = s21_G00_40_032Stream.findFirst().orElse(null);
		
		// Worked cases: date 15/06/2009 with "C12A" passes, and with "D123" fails. A date of
		// 01/01/2010 is not before the limit, so any number passes. If either field is absent the
		// rule passes without testing the pattern.
		IRuleResult ruleResult = null;
		
		/** Logical result of the rule. */
		boolean result = false;
		
		/* Rule 'REGLE S21.G00.40.033/CCH-12'. */
		result = BuiltinFunctions.isPresent(s21_G00_40_033) && BuiltinFunctions.isPresent(s21_G00_40_032) ? (Operators.lt((IMessageField) s21_G00_40_032, BuiltinFunctions.dateFromString("01012010")) ? BuiltinFunctions.matchesString(s21_G00_40_033 == null ? null : s21_G00_40_033, "C[A-Za-z0-9]{3}") : true) : true;
		
		/* Depending on the rule 'REGLE S21.G00.40.033/CCH-12' result, a corresponding 'RuleFailure' is generated. */
		if(result) {
			ruleResult = IRule.SUCCESS;
		} else if(getSubject(context) == null) {
			// Reached only if the rule fails with no S21.G00.40.033 in the block. An empty field
			// is built at the block's first line so the failure is located.
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// The field that exists is reported, so the failure points at the value that broke the
			// pattern.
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
		return "S21.G00.40.033/CCH-12";
	}

}
