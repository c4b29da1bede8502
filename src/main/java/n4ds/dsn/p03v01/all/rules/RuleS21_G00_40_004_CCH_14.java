/*
 * Checks one block for a two-way match between its alphanumeric fields at index 3 and index 4:
 * index 3 must equal "643a" exactly when index 4 is "C643" or "L643". The constructor resolves all
 * descriptions once from the StandardAccessor, and the getters expose them together with the id,
 * code and BLOCKING criticity. run extracts both fields and compares the two tests. On a mismatch
 * it returns a RuleFailure naming the index-3 field, or an empty field at the block's first line
 * if that field is missing.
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
 * rule S21.G00.40.004/CCH-14  ID=189
 *
 * p03v01/all
 *
 * Il n'est pas admis en DSN de renseigner le code PCS-ESE "643a" sans renseigner le complément PCS-ESE "C643 - coursier" ou "L643 - chauffeurs livreurs".
 * De même, il n'est pas admis en DSN de renseigner le complément PCS-ESE "C643 - coursier" ou  "L643 - chauffeurs livreurs" sans renseigner le code PCS-ESE "643a".
 *
 * 
 */
public class RuleS21_G00_40_004_CCH_14 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	/**
	 * Builds the empty field that run reports when there is no alphanumeric field at index 3.
	 */
	private final MessageElementFactory messageElementFactory;
	/**
	 * Same number that getUniqueId returns.
	 */
	public static final int ID = 189;
	/**
	 * Same text that run attaches to each failure.
	 */
	public static final String MESSAGE = "Il n'est pas admis en DSN de renseigner le code PCS-ESE \"643a\" sans renseigner le complément PCS-ESE \"C643 - coursier\" ou \"L643 - chauffeurs livreurs\".\nDe même, il n'est pas admis en DSN de renseigner le complément PCS-ESE \"C643 - coursier\" ou \"L643 - chauffeurs livreurs\" sans renseigner le code PCS-ESE \"643a\".";
	private final StandardAccessor modelAccessor;
	private final MessageElementDescription deepestAncestor;

	/**
	 * Descriptions are looked up once here and reused by each call to run.
	 */
	public RuleS21_G00_40_004_CCH_14(final StandardAccessor modelAccessor) {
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
		return 189;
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
	 * Yields the block's field at index 3 if it is alphanumeric, else null, including when the
	 * block itself is null. run calls it only after a failed check.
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
	 * Extracts index 3 and index 4 as getSubject does, tests them, and chooses between success and
	 * one of two kinds of failure.
	 */
	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock root = context;
		@SuppressWarnings("unused")
		final IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_40_004 = null;
		{
			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			// A null or non-alphanumeric field is dropped by isInstance, leaving the variable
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
		// Operators.eq needs the exact value "643a". Each side is false when its field is absent,
		// so the rule passes only when both sides agree. For example, "643a" with "C643" gives
		// true == true and passes, and "643a" with no index-4 field gives true == false and fails.
		// "621a" with "L643" gives false == true and fails, while "621a" with nothing passes.
		result = (BuiltinFunctions.isPresent(s21_G00_40_004) && Operators.eq(s21_G00_40_004, "643a")) == (BuiltinFunctions.isPresent(s21_G00_40_005) && Operators.in(s21_G00_40_005,
				Arrays.asList("C643", "L643")));
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (this.getSubject(context) == null) {
			// With no alphanumeric field at index 3, the failure needs something to point at. An
			// empty field with the subject's full id and a null value is built at the block's
			// first line.
			final IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure<IMessageField<?>>(this, subject, context,
					"Il n'est pas admis en DSN de renseigner le code PCS-ESE \"643a\" sans renseigner le complément PCS-ESE \"C643 - coursier\" ou \"L643 - chauffeurs livreurs\".\nDe même, il n'est pas admis en DSN de renseigner le complément PCS-ESE \"C643 - coursier\" ou \"L643 - chauffeurs livreurs\" sans renseigner le code PCS-ESE \"643a\".");
		} else
			ruleResult = new RuleFailure<IMessageField<?>>(this, getSubject(context), context,
					"Il n'est pas admis en DSN de renseigner le code PCS-ESE \"643a\" sans renseigner le complément PCS-ESE \"C643 - coursier\" ou \"L643 - chauffeurs livreurs\".\nDe même, il n'est pas admis en DSN de renseigner le complément PCS-ESE \"C643 - coursier\" ou \"L643 - chauffeurs livreurs\" sans renseigner le code PCS-ESE \"643a\".");
		// Always assigned in one of the three branches, so never null.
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
		return "S21.G00.40.004/CCH-14";
	}

	/** {@inheritDoc} */
	@Override
	public List<FieldDescription> getUsedData() {
		// Any call throws UnsupportedOperationException rather than listing the fields read.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/** {@inheritDoc} */
	@Override
	public MessageElementDescription getDeepestAncestor() {
		// Resolved in the constructor by passing "S21.G00.40" to getFieldDescription.
		return this.deepestAncestor;
	}

}
