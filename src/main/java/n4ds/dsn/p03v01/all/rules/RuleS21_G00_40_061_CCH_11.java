/*
 * Checks one S21.G00.40 block and reports a blocking failure when the field read as S21.G00.40.026
 * equals "99" and the field read as S21.G00.40.061 is present. Other combinations succeed. run
 * fetches both fields from the block through separate one-element streams, combines them in a
 * single conditional expression, and on failure returns a RuleFailure with MESSAGE. The failure
 * points at the block's 061 field when getSubject(IMessageBlock) finds it. Otherwise it points at
 * a null-valued field created from the subject description and located at the block's first line.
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

public class RuleS21_G00_40_061_CCH_11 implements IRuleWithId, StructureConstants {

	/**
	 * Set to BLOCKING once and exposed through getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	/**
	 * Description of S21.G00.40.061, whose full qualified id is used when a failure needs a field
	 * the block does not hold.
	 */
	private final FieldDescription subject;
	/**
	 * Builds message fields for failures; shares the accessor given to the constructor.
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * S21.G00.40.061 MUST be absent when S21.G00.40.026 is "99" because:
	 * - Vous avez déclaré une rubrique "[FP] Indice brut de cotisation dans un emploi supérieur (article 15) - S21.G00.40.061" alors que le statut d'emploi du salarié est renseigné avec la valeur "99 - Non concerné". Ceci n'est pas admis.
	 */
	public static final int ID = 269;
	/**
	 * Message reported when the rule fails.
	 */
	public static final String MESSAGE = "Vous avez déclaré une rubrique \"[FP] Indice brut de cotisation dans un emploi supérieur (article 15) - S21.G00.40.061\" alors que le statut d'emploi du salarié est renseigné avec la valeur \"99 - Non concerné\". Ceci n'est pas admis.";


	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Every description is resolved here once, so run only reads the message block.
	 */
	public RuleS21_G00_40_061_CCH_11(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.40");
		subject = modelAccessor.getFieldDescription("S21.G00.40.061");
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
		return 269;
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
	 * Reads field 56 and keeps it only when it is an IMessageFieldAlphanum; a null block or a
	 * field of another type returns null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_40_061 = null;

		// A null block becomes an empty stream, so the lookup yields null instead of throwing.
		Stream<IMessageBlock> ctxtStream = ctxt==null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_061Stream = ctxtStream
				.map(b->b.getField(56))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		s21_G00_40_061 = s21_G00_40_061Stream
				.findFirst()
				.orElse(null);

		return s21_G00_40_061;

	}

	/**
	 * Needs a non-null block, because getFirstLine is called on it directly.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * Worked cases: 026 "99" with 061 present gives a failure; 026 "99" with 061 absent, 026 "10",
	 * or 026 absent each give SUCCESS.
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

		// A new stream is required because findFirst already consumed the first; reusing it would
		// throw IllegalStateException.
		Stream<IMessageBlock> ctxtStream1 = ctxt==null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_061Stream = ctxtStream1
				.map(b->b.getField(56))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		IMessageFieldAlphanum s21_G00_40_061 = s21_G00_40_061Stream
				.findFirst()
				.orElse(null);

		IRuleResult ruleResult = null;
		
		Boolean result = false;

		// When 026 is absent or not "99", the ternary yields true without looking at 061.
		result = (BuiltinFunctions.isPresent(s21_G00_40_026) && Operators.eq(s21_G00_40_026, "99")) ? BuiltinFunctions.isAbsent(s21_G00_40_061) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject(context)== null) {
			// The null-valued field lets the failure report the block's first line as its
			// location.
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
	 * Yields "S21.G00.40.061/CCH-11"; the char '/' is appended as text because the left operand is
	 * a String.
	 */
	@Override
	public String getCode() {
		return  "S21.G00.40.061" + '/' + "CCH-11";
	}

	/**
	 * Throws on every call, so callers must never ask this rule for its used data.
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
