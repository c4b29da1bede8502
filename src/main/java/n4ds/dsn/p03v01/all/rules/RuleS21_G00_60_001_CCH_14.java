/*
 * Checks that a block's field 0 avoids 15, 16, 17 and 18 when a nature field, read five parent
 * levels above the block, is present and not 01 or 07. run derives both values with one-element
 * streams, so a null context or a missing ancestor leaves the value null rather than failing. The
 * result is IRule.SUCCESS or a blocking RuleFailure with MESSAGE. On failure the reported field is
 * the block's own field 0, or a null-valued field created at the block's first line when that
 * field is missing.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_60_001_CCH_14 implements IRuleWithId, StructureConstants {

	/**
	 * Code of the rule criticity
	 */
	private final RuleCriticity ruleCriticity;

	/**
	 * Description of the rule scope
	 */
	private final BlockDescription context;

	/**
	 * Description of the rule subject
	 */
	private final FieldDescription subject;

	/**
	 * Object used to create {@link IMessageField}
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * Universal identifier of the {@link IRule}
	 */
	public static final int ID = 399;

	/**
	 * Failure message
	 */
	public static final String MESSAGE = "Vous avez renseigné le motif « 15 - temps partiel thérapeutique (risque maladie) », « 16 - temps partiel thérapeutique (risque accident de travail) », « 17 - temps partiel thérapeutique (risque accident de trajet) » ou « 18 - temps partiel thérapeutique (risque maladie professionnelle) » dans la rubrique « Motif de l'arrêt - S21.G00.60.001 » pour une « Nature de la déclaration - S20.G00.05.001 » différente de « 01 - DSN Mensuelle » ou « 07 - Signalement Fin du contrat de travail Unique » . Ceci n'est pas admis.";

	/**
	 * The IMessageElement's deepest ancestor in the created instance hierarchy
	 */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Identifiers are resolved once here and shared by every run; criticity is fixed to BLOCKING.
	 */
	public RuleS21_G00_60_001_CCH_14(final StandardAccessor modelAccessor) {
		super();
		this.context = modelAccessor.getBlockDescription("S21.G00.60");
		this.subject = modelAccessor.getFieldDescription("S21.G00.60.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
	 * Fetch the subject from the current context
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		// Yields field 0 of the block when it is alphanumeric and null otherwise, including for a
		// null block; run uses the null case to choose how the failure is reported.
		final IMessageBlock root = context;
		IMessageFieldAlphanum s21_G00_60_001 = null;

		Stream<IMessageBlock> blockStream;
		blockStream = root == null ? Stream.empty() : Stream.of(root);
		final Stream<IMessageFieldAlphanum> s21_G00_60_001Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_60_001 = s21_G00_60_001Stream.findFirst().orElse(null);

		return s21_G00_60_001;
	}

	/**
	 * Supplies the line number for a failure that has no existing subject field to point at.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock root = context;
		Stream<IMessageBlock> blockStream;
		blockStream = root == null ? Stream.empty() : Stream.of(root);
		// Five chained getParent steps, each filtering nulls, reach the ancestor holding the
		// nature; any missing level empties the stream.
		final Stream<IMessageBlock> _s21_G00_40Stream = blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_40Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		// Field 0 of that ancestor is kept only if alphanumeric, so findFirst gives null both for
		// a broken chain and for a field of another type.
		final Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
		// A new stream is required since the previous one was consumed; this reads the subject
		// from field 0 of the context block itself.
		final Stream<IMessageBlock> blockStream1 = root == null ? Stream.empty() : Stream.of(root);
		final Stream<IMessageFieldAlphanum> s21_G00_60_001Stream = blockStream1.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_60_001 = s21_G00_60_001Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		Boolean result = false;

		{
			// Unlike a plain list check, the presence test here is on the nature, not on the
			// subject. Example: nature 02 with subject 16 evaluates false and fails. Nature 07
			// with subject 16 evaluates true. When isPresent rejects the nature, the rule passes
			// whatever the subject holds.
			result = BuiltinFunctions.isPresent(s20_G00_05_001) && !Operators.in(s20_G00_05_001, Arrays.asList("01", "07")) ? !Operators.in(s21_G00_60_001, Arrays.asList("15", "16", "17", "18")) : true;
		}

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// A missing subject field is replaced by a field with a null value, built from the
			// subject's qualified id and the block's first line, so the failure is still located.
			if (this.getSubject(context) == null) {
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
								this.getSubject().getFullQualifiedId(),
								null, 
								new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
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
		return "S21.G00.60.001/CCH-14";
	}

	/**
	 * Always throws UnsupportedOperationException; the engine must not call it for this rule.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
