/*
 * Checks a contract block (context S21.G00.40) against a value read from an ancestor four levels
 * up. When that ancestor's first field equals "10", the block's field at index 6 must be present
 * and be one of "01", "02", "09" or "10". run gathers both values through single-element streams,
 * evaluates that condition and returns either IRule.SUCCESS or a RuleFailure carrying MESSAGE. The
 * failure is attached to the field found by the private getSubject(IMessageBlock), or, when that
 * field is absent, to a field built by messageElementFactory at the block's first line.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.engine.IRuleWithId;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Blocking rule whose fields are all final and set in the constructor, so run depends only on the
 * block it is given.
 */
public class RuleS21_G00_40_007_CCH_11 implements IRuleWithId, StructureConstants {

	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
	private final fr.brisalor.saturne.api.model.access.BlockDescription context;
	private final fr.brisalor.saturne.api.model.access.FieldDescription subject;
	private final fr.brisalor.saturne.validator.message.MessageElementFactory messageElementFactory;

	/**
	 * Holds the same value as the literal returned by getUniqueId, so a change to one must be made
	 * to the other.
	 */
	public static final int ID = 197;
	public static final String MESSAGE = "Vous avez déposé un signalement Déclaration préalable à l'embauche avec une « Nature du contrat - S21.G00.40.007 » différente de « 01 - Contrat de travail à durée indéterminée de droit privé », « 02 - Contrat de travail à durée déterminée de droit privé », « 09 - Contrat de travail à durée indéterminée de droit public\u200b » et « 10 - Contrat de travail à durée déterminée de droit public ». Ceci n'est pas admis.";

	/**
	 * Resolved with getFieldDescription from the id S20.G00.05, which is the level whose first
	 * field run reads; getDeepestAncestor exposes it to the engine.
	 */
	private final fr.brisalor.saturne.api.model.access.MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Resolves the context block, the subject field S21.G00.40.007 and the ancestor description
	 * once, and keeps one MessageElementFactory that run reuses to build failure fields.
	 */
	public RuleS21_G00_40_007_CCH_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.007");
		this.messageElementFactory = new fr.brisalor.saturne.validator.message.MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return 197;
	}

	@Override
	public fr.brisalor.saturne.api.model.access.BlockDescription getContext() {
		return this.context;
	}

	@Override
	public fr.brisalor.saturne.api.model.access.FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Returns the block's field at index 6 when it is an IMessageFieldAlphanum. It returns null
	 * when the block is null, the field is missing or the field is of another type; run uses that
	 * null to choose how a failure is located.
	 */
	private fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum getSubject(
			final fr.brisalor.saturne.validator.message.api.IMessageBlock context) {

		final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_40_007 = null;

		// Wrapping a possibly null block in a stream of zero or one element lets each later step
		// drop missing values instead of testing for null.
		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty()
				: Stream.of(ctxt));

		Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_007Stream = ctxtStream
				.map(b -> b.getField(6)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

		s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);

		return s21_G00_40_007;
	}

	/**
	 * Calls getFirstLine on the block directly, so it needs a non-null context; run only reaches
	 * it after the condition has failed.
	 */
	private int getSubjectBestLineNumber(final fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public fr.brisalor.saturne.validator.engine.IRuleResult run(
			final fr.brisalor.saturne.validator.message.api.IMessageBlock context) {

		final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;

		final fr.brisalor.saturne.validator.message.api.IMessageBlock var_root = ctxt;

		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty()
				: Stream.of(ctxt));

		// Climbs four getParent levels from the context block, and the stream names follow the
		// blocks expected at each level. A null parent at any level empties the stream, which
		// leaves s20_G00_05_001 null.
		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _s21_G00_30Stream = ctxtStream.map(b -> b.getParent())
				.filter(Objects::nonNull);

		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream
				.map(b -> b.getParent()).filter(Objects::nonNull);

		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream
				.map(b -> b.getParent()).filter(Objects::nonNull);

		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream
				.map(b -> b.getParent()).filter(Objects::nonNull);

		// Keeps field index 0 of the fourth ancestor only if it is alphanumeric; any other type is
		// treated as absent.
		Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream
				.map(b -> b.getField(0)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

		// A new stream is built because ctxtStream was already consumed by the ancestor chain, and
		// a Java stream can be traversed only once.
		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty()
				: Stream.of(ctxt));

		Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_007Stream = ctxtStream1
				.map(b -> b.getField(6)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_40_007 = s21_G00_40_007Stream.findFirst()
				.orElse(null);

		fr.brisalor.saturne.validator.engine.IRuleResult ruleResult = null;

		Boolean result = false;

		// The condition is an implication: only an ancestor field that is present and equal to
		// "10" brings the contract field under test. Example: ancestor "10" with contract "03"
		// gives false and a failure; ancestor "10" with contract "09" passes; ancestor "01" passes
		// whatever the contract field holds.
		result = ((fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.isPresent((s20_G00_05_001)))
				&& fr.brisalor.saturne.validator.message.Operators.eq(s20_G00_05_001, "10"))
						? ((fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.isPresent((s21_G00_40_007)))
								&& fr.brisalor.saturne.validator.message.Operators.in(s21_G00_40_007, java.util.Arrays.asList("01", "02", "09", "10")))
						: true;

		if (result) {
			ruleResult = fr.brisalor.saturne.validator.engine.IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			fr.brisalor.saturne.validator.message.api.IMessageField<?> subject = (fr.brisalor.saturne.validator.message.api.IMessageField<?>) messageElementFactory.createMessageField(
					this.getSubject().getFullQualifiedId(), null,
					new fr.brisalor.saturne.validator.SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, subject, context, MESSAGE);
		} else {
			// Reports against the actual index-6 field read from the block.
			ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, getSubject(context), context, MESSAGE);

		}

		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.40.007/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() { throw new UnsupportedOperationException("shouldn't be used"); }

	/**
	 * Returns the S20.G00.05 description resolved in the constructor.
	 */
	@Override
	public MessageElementDescription getDeepestAncestor() { return deepestAncestor; }
}
