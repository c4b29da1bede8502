/*
 * Checks one S21.G00.40 block and reports a blocking failure when the field read as S21.G00.40.026
 * equals "99" while the field read as S21.G00.40.060 is present. Every other combination succeeds.
 * run pulls both fields from the block through one-element streams, evaluates the condition, and
 * on failure builds a RuleFailure that carries MESSAGE. That failure points at the block's own 060
 * field when getSubject(IMessageBlock) finds one. Otherwise it points at a null-valued field made
 * by the MessageElementFactory and placed at the block's first line.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_060_CCH_11 implements IRuleWithId, StructureConstants {

	/**
	 * Fixed to BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	/**
	 * Description of S21.G00.40.060; its full qualified id names the field created for a failure
	 * when the block holds no such field.
	 */
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * S21.G00.40.060 MUST be absent when S21.G00.40.026 is "99" because:
	 * - Vous avez déclaré une rubrique "[FP] Indice brut d’origine - S21.G00.40.060" alors que le statut d'emploi du salarié est renseigné avec la valeur "99 - Non concerné". Ceci n'est pas admis.
	 */
	public static final int ID = 267;
	/**
	 * Message reported when the rule fails.
	 */
	public static final String MESSAGE = "Vous avez déclaré une rubrique \"[FP] Indice brut d’origine - S21.G00.40.060\" alors que le statut d'emploi du salarié est renseigné avec la valeur \"99 - Non concerné\". Ceci n'est pas admis.";


	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Resolves every description once through the accessor, so each call to run only reads message
	 * data.
	 */
	public RuleS21_G00_40_060_CCH_11(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.40");
		subject = modelAccessor.getFieldDescription("S21.G00.40.060");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		ruleCriticity = RuleCriticity.BLOCKING;
	}


	/**
	 * Returns the same value as ID.
	 */
	@Override
	public int getUniqueId() {
		return 267;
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
	 * Returns field 55 of the block only when it is an IMessageFieldAlphanum; a null block or a
	 * field of another type yields null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_40_060 = null;

		// Wrapping the block in a zero- or one-element stream lets a null block pass through as
		// empty instead of throwing.
		Stream<IMessageBlock> ctxtStream = ctxt==null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_060Stream = ctxtStream
				.map(b->b.getField(55))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		s21_G00_40_060 = s21_G00_40_060Stream
				.findFirst()
				.orElse(null);

		return s21_G00_40_060;

	}

	/**
	 * Requires a non-null block, since getFirstLine is called on it directly.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * Worked cases: 026 "99" with 060 present gives a failure; 026 "99" with 060 absent, 026 "01",
	 * or 026 absent all give SUCCESS.
	 */
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;

		Stream<IMessageBlock> ctxtStream = ctxt==null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_026Stream = ctxtStream
				.map(b->b.getField(24))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		IMessageFieldAlphanum s21_G00_40_026 = s21_G00_40_026Stream
				.findFirst()
				.orElse(null);

		// A second stream is built because findFirst consumed the first one; reusing it would
		// throw IllegalStateException.
		Stream<IMessageBlock> ctxtStream1 = ctxt==null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_060Stream = ctxtStream1
				.map(b->b.getField(55))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		IMessageFieldAlphanum s21_G00_40_060 = s21_G00_40_060Stream
				.findFirst()
				.orElse(null);

		IRuleResult ruleResult = null;
		
		Boolean result = false;

		// The ternary makes the check conditional: when 026 is not present or not "99", the result
		// is true whatever 060 holds.
		result = (BuiltinFunctions.isPresent(s21_G00_40_026) && Operators.eq(s21_G00_40_026, "99")) ? BuiltinFunctions.isAbsent(s21_G00_40_060) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject(context)== null) {
			// A null-valued field is built so the failure still carries a location, the block's
			// first line.
			IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	/**
	 * Yields "S21.G00.40.060/CCH-11"; the char '/' is appended as text because the left operand is
	 * a String.
	 */
	@Override
	public String getCode() {
		return  "S21.G00.40.060" + '/' + "CCH-11";
	}

	/**
	 * Throws on every call, so callers must not ask this rule for its used data.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor(){
		return deepestAncestor;
	}

}
