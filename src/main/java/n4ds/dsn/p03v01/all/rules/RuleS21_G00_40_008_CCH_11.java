/*
 * Checks a contract block (context S21.G00.40) by relating two of its own fields. When the field
 * at index 7 holds "81", the field at index 6 must be present and be "02" or "92". run reads both
 * fields from the block through single-element streams, evaluates that implication and returns
 * either IRule.SUCCESS or a RuleFailure with MESSAGE. The failure points at the index-7 field when
 * getSubject(IMessageBlock) finds it; otherwise it points at a null-valued field created through
 * messageElementFactory at the block's first line. No parent blocks are visited.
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
 * Blocking rule with only final fields set at construction, so each run call depends only on its
 * argument.
 */
public class RuleS21_G00_40_008_CCH_11 implements IRuleWithId, StructureConstants {

	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
	private final fr.brisalor.saturne.api.model.access.BlockDescription context;
	private final fr.brisalor.saturne.api.model.access.FieldDescription subject;
	private final fr.brisalor.saturne.validator.message.MessageElementFactory messageElementFactory;

	/**
	 * Holds the same value as the literal in getUniqueId; the two must be changed together.
	 */
	public static final int ID = 198;
	public static final String MESSAGE = "Vous avez déclaré un dispositif de politique publique et conventionnel \"81 - Contrat d'apprentissage secteur public (Loi de 1992)\" et une nature du contrat (S21.G00.40.007) différente de \"02 - Contrat de travail à durée déterminée de droit privé\" ou \"92 - Contrat d'engagement maritime à durée déterminée\". Ceci n'est pas admis.";

	private final fr.brisalor.saturne.api.model.access.MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Resolves the context block and the subject field S21.G00.40.008 once; the factory is reused
	 * by run whenever a failure needs a field built from a description.
	 */
	public RuleS21_G00_40_008_CCH_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.008");
		this.messageElementFactory = new fr.brisalor.saturne.validator.message.MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Uses the same id as the context block, so the deepest ancestor reported is the context
		// level itself.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return 198;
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
	 * Returns the block's field at index 7 if it is an IMessageFieldAlphanum, otherwise null,
	 * including when the block itself is null; run's failure branch depends on this null.
	 */
	private fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum getSubject(
			final fr.brisalor.saturne.validator.message.api.IMessageBlock context) {

		final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_40_008 = null;

		// A null block becomes an empty stream, so the lookup below yields null instead of
		// throwing.
		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty()
				: Stream.of(ctxt));

		Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_008Stream = ctxtStream
				.map(b -> b.getField(7)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

		s21_G00_40_008 = s21_G00_40_008Stream.findFirst().orElse(null);

		return s21_G00_40_008;
	}

	/**
	 * Needs a non-null block; it is only called once the condition has failed.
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

		// Index 7 is the subject tested for "81" and index 6 is the contract field checked against
		// the allowed list. Both are filtered to IMessageFieldAlphanum, so a field of another type
		// counts as absent.
		Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_008Stream = ctxtStream
				.map(b -> b.getField(7)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_40_008 = s21_G00_40_008Stream.findFirst()
				.orElse(null);

		// A second stream over the same block is required because the first one was consumed by
		// findFirst.
		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty()
				: Stream.of(ctxt));

		Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_007Stream = ctxtStream1
				.map(b -> b.getField(6)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_40_007 = s21_G00_40_007Stream.findFirst()
				.orElse(null);

		fr.brisalor.saturne.validator.engine.IRuleResult ruleResult = null;

		Boolean result = false;

		// Only a present index-7 value of "81" brings index 6 under test. Example: "81" with "02"
		// or "92" passes; "81" with "01", or with index 6 absent, fails; index 7 absent or "70"
		// passes.
		result = ((fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.isPresent((s21_G00_40_008)))
				&& fr.brisalor.saturne.validator.message.Operators.in(s21_G00_40_008, java.util.Arrays.asList("81")))
						? ((fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.isPresent((s21_G00_40_007)))
								&& fr.brisalor.saturne.validator.message.Operators.in(s21_G00_40_007, java.util.Arrays.asList("02", "92")))
						: true;

		if (result) {
			ruleResult = fr.brisalor.saturne.validator.engine.IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			fr.brisalor.saturne.validator.message.api.IMessageField<?> subject = (fr.brisalor.saturne.validator.message.api.IMessageField<?>) messageElementFactory.createMessageField(
					this.getSubject().getFullQualifiedId(), null,
					new fr.brisalor.saturne.validator.SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, subject, context, MESSAGE);
		} else {
			// Reports against the index-7 field actually present in the block.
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
		return "S21.G00.40.008/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() { throw new UnsupportedOperationException("shouldn't be used"); }

	/**
	 * Returns the description resolved from S21.G00.40 in the constructor.
	 */
	@Override
	public MessageElementDescription getDeepestAncestor() { return deepestAncestor; }
}
