/*
 * Checks one block for a one-way condition on its alphanumeric fields at index 3 and index 4. When
 * index 3 holds one of eight listed codes, index 4 must be found in an external reference or be
 * "50" or "51". A block whose index-3 field is absent or holds any other value passes. The
 * constructor resolves the descriptions once from the StandardAccessor and keeps that accessor,
 * which run passes to the external-reference lookup. On failure run returns a blocking RuleFailure
 * naming the index-3 field, or an empty field built at the block's first line when that field is
 * missing.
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

/**
 * rule S21.G00.40.004/CCH-15  ID=190
 *
 * p03v01/all
 *
 * Il n'est pas admis en DSN de renseigner le code PCS-ESE "353b", "353c", "354b", "354c", "354e", "354f", "465b"  ou "637c" sans renseigner le complément PCS-ESE avec une valeur présente dans la table de nomenclature des emplois du spectacle ou "999SPT" pour les emplois permanents du spectacle ou "50" pour les mannequins ou "51" pour les artistes de corrida. 
 *
 * 
 */
public class RuleS21_G00_40_004_CCH_15 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	/**
	 * Builds the empty field reported when there is no alphanumeric field at index 3.
	 */
	private final MessageElementFactory messageElementFactory;
	/**
	 * Same number that getUniqueId returns.
	 */
	public static final int ID = 190;
	/**
	 * Same text that run attaches to each failure.
	 */
	public static final String MESSAGE = "Il n'est pas admis en DSN de renseigner le code PCS-ESE \"353b\", \"353c\", \"354b\", \"354c\", \"354e\", \"354f\", \"465b\" ou \"637c\" sans renseigner le complément PCS-ESE avec une valeur présente dans la table de nomenclature des emplois du spectacle ou \"999SPT\" pour les emplois permanents du spectacle ou \"50\" pour les mannequins ou \"51\" pour les artistes de corrida.";
	/**
	 * Handed to BuiltinFunctions.isInExternalRef in run, so the reference lookup goes through the
	 * same model used to resolve the descriptions.
	 */
	private final StandardAccessor modelAccessor;
	private final MessageElementDescription deepestAncestor;

	/**
	 * Descriptions are resolved once here and reused by every call to run.
	 */
	public RuleS21_G00_40_004_CCH_15(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.004");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/** {@inheritDoc} */
	@Override
	public int getUniqueId() {
		return 190;
	}

	@Override
	public BlockDescription getContext() {
		return context;
	}

	/**
	 * Description of "S21.G00.40.004". Its full id names the empty field built on failure.
	 */
	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Yields the block's field at index 3 when it is alphanumeric, and null otherwise or for a
	 * null block. run calls it only once the check has failed.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		final IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_40_004 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_004Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_40_004 = s21_G00_40_004Stream.findFirst().orElse(null);
		return s21_G00_40_004;
	}

	/**
	 * Line at which the empty field is placed when the subject is absent.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * Extracts index 3 and index 4 as getSubject does, evaluates the conditional rule, and selects
	 * success or one of two kinds of failure.
	 */
	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock root = context;
		@SuppressWarnings("unused")
		final IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_40_004 = null;
		{
			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			// isInstance rejects null and non-alphanumeric fields alike, leaving the variable
			// null.
			Stream<IMessageFieldAlphanum> s21_G00_40_004Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
			s21_G00_40_004 = s21_G00_40_004Stream.findFirst().orElse(null);
		}
		IMessageFieldAlphanum s21_G00_40_005 = null;
		{
			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			Stream<IMessageFieldAlphanum> s21_G00_40_005Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
			s21_G00_40_005 = s21_G00_40_005Stream.findFirst().orElse(null);
		}
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The ternary binds loosest and && binds tighter than ||. The condition therefore reads
		// as: if index 3 is a listed code, then (index 4 present and in the external reference) or
		// index 4 in "50", "51"; otherwise true. For example, "353b" with "50" passes through the
		// second alternative. "100x" passes whatever index 4 holds, because the condition falls to
		// true. "637c" passes only if index 4 satisfies one of the two alternatives.
		result = BuiltinFunctions.isPresent(s21_G00_40_004) && Operators.in(s21_G00_40_004, Arrays.asList("353b", "353c", "354b", "354c", "354e", "354f", "465b", "637c")) ? BuiltinFunctions.isPresent(s21_G00_40_005)
				&& BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-ART-P27V01#1", s21_G00_40_005) || Operators.in(s21_G00_40_005, Arrays.asList("50", "51")) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (this.getSubject(context) == null) {
			// Without an alphanumeric field at index 3, an empty field with the subject's full id
			// and a null value is created at the block's first line, so the failure still has a
			// location.
			final IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure<IMessageField<?>>(this, subject, context,
					"Il n'est pas admis en DSN de renseigner le code PCS-ESE \"353b\", \"353c\", \"354b\", \"354c\", \"354e\", \"354f\", \"465b\" ou \"637c\" sans renseigner le complément PCS-ESE avec une valeur présente dans la table de nomenclature des emplois du spectacle ou \"999SPT\" pour les emplois permanents du spectacle ou \"50\" pour les mannequins ou \"51\" pour les artistes de corrida.");
		} else
			ruleResult = new RuleFailure<IMessageField<?>>(this, getSubject(context), context,
					"Il n'est pas admis en DSN de renseigner le code PCS-ESE \"353b\", \"353c\", \"354b\", \"354c\", \"354e\", \"354f\", \"465b\" ou \"637c\" sans renseigner le complément PCS-ESE avec une valeur présente dans la table de nomenclature des emplois du spectacle ou \"999SPT\" pour les emplois permanents du spectacle ou \"50\" pour les mannequins ou \"51\" pour les artistes de corrida.");
		// Each branch assigns, so the result is never null.
		return ruleResult;
	}

	/** {@inheritDoc} */
	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	/** {@inheritDoc} */
	@Override
	public String getCode() {
		return "S21.G00.40.004/CCH-15";
	}

	/** {@inheritDoc} */
	@Override
	public List<FieldDescription> getUsedData() {
		// Any call throws UnsupportedOperationException instead of returning the fields read.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/** {@inheritDoc} */
	@Override
	public MessageElementDescription getDeepestAncestor() {
		// Resolved in the constructor by passing "S21.G00.40" to getFieldDescription.
		return this.deepestAncestor;
	}

}
