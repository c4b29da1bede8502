/*
 * Checks one block for a two-way match between its alphanumeric fields at index 3 and index 4:
 * index 3 must hold one of "463a" to "463e" exactly when index 4 holds one of "06", "07", "08" or
 * "09". The constructor resolves the block, subject and ancestor descriptions once from the
 * StandardAccessor. The getters then hand those descriptions back, along with the id, code and
 * criticity. run reads both fields and compares the two membership tests, then returns
 * IRule.SUCCESS or a blocking RuleFailure that names the index-3 field, or an empty field built at
 * the block's first line when that field is absent.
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
 * rule S21.G00.40.004/CCH-13  ID=188
 *
 * p03v01/all
 *
 * Il n'est pas admis en DSN de renseigner le code PCS-ESE "463a", "463b", "463c", "463d" ou "463e" sans renseigner le complément PCS-ESE "06 - représentant exclusif" ou "07 - représentant multicarte" ou "08 - autre représentant" ou "09 - Vendeur à domicile indépendant (VDI)".
 * De même, il n'est pas admis en DSN de renseigner le complément PCS-ESE "06 - représentant exclusif" ou "07 - représentant multicarte" ou "08 - autre représentant" ou "09 - Vendeur à domicile indépendant (VDI)" sans renseigner le code PCS-ESE "463a", "463b", "463c", "463d" ou "463e".
 *
 * 
 */
public class RuleS21_G00_40_004_CCH_13 implements IRuleWithId, StructureConstants {

	/**
	 * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	/**
	 * Builds the empty field that run reports when the block has no alphanumeric field at index 3.
	 */
	private final MessageElementFactory messageElementFactory;
	/**
	 * Same number that getUniqueId returns.
	 */
	public static final int ID = 188;
	/**
	 * Same text that run attaches to each failure.
	 */
	public static final String MESSAGE = "Il n'est pas admis en DSN de renseigner le code PCS-ESE \"463a\", \"463b\", \"463c\", \"463d\" ou \"463e\" sans renseigner le complément PCS-ESE \"06 - représentant exclusif\" ou \"07 - représentant multicarte\" ou \"08 - autre représentant\" ou \"09 - Vendeur à domicile indépendant (VDI)\".\nDe même, il n'est pas admis en DSN de renseigner le complément PCS-ESE \"06 - représentant exclusif\" ou \"07 - représentant multicarte\" ou \"08 - autre représentant\" ou \"09 - Vendeur à domicile indépendant (VDI)\" sans renseigner le code PCS-ESE \"463a\", \"463b\", \"463c\", \"463d\" ou \"463e\".";
	private final StandardAccessor modelAccessor;
	private final MessageElementDescription deepestAncestor;

	/**
	 * Every description is looked up here once, so each call to run reuses them without querying
	 * the model again.
	 */
	public RuleS21_G00_40_004_CCH_13(final StandardAccessor modelAccessor) {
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
		return 188;
	}

	/**
	 * Resolved in the constructor from the id "S21.G00.40".
	 */
	@Override
	public BlockDescription getContext() {
		return context;
	}

	/**
	 * Description of "S21.G00.40.004". run uses its full id to build the empty field when the
	 * block lacks one.
	 */
	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns the block's field at index 3 when it is alphanumeric, and null otherwise. A null
	 * block gives an empty stream and so also yields null. run calls this again after a failed
	 * check to decide which field the failure names.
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
	 * Gives the line where the empty field is placed when there is no subject to point at.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * Reads the fields at index 3 and index 4 the same way getSubject does, evaluates the rule,
	 * and then picks one of three results.
	 */
	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock root = context;
		@SuppressWarnings("unused")
		final IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_40_004 = null;
		{
			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			// isInstance is false for null, so a missing field and a field of another type both
			// leave the variable null.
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
		// Each side is false when its field is absent, so the rule passes when both tests hold or
		// both fail. For example, "463a" with "06" gives true == true and passes, and "463a" with
		// no index-4 field gives true == false and fails. "621a" with "07" gives false == true and
		// fails, while "621a" with nothing gives false == false and passes. && short-circuits, so
		// Operators.in is reached only for a present field.
		result = (BuiltinFunctions.isPresent(s21_G00_40_004) && Operators.in(s21_G00_40_004, Arrays.asList("463a", "463b", "463c", "463d", "463e"))) == (BuiltinFunctions.isPresent(s21_G00_40_005) && Operators
				.in(s21_G00_40_005, Arrays.asList("06", "07", "08", "09")));
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (this.getSubject(context) == null) {
			// With no alphanumeric field at index 3 there is nothing to point at. An empty field
			// is therefore built from the subject's full id, with a null value, at the block's
			// first line, and the failure refers to it.
			final IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure<IMessageField<?>>(this, subject, context,
					"Il n'est pas admis en DSN de renseigner le code PCS-ESE \"463a\", \"463b\", \"463c\", \"463d\" ou \"463e\" sans renseigner le complément PCS-ESE \"06 - représentant exclusif\" ou \"07 - représentant multicarte\" ou \"08 - autre représentant\" ou \"09 - Vendeur à domicile indépendant (VDI)\".\nDe même, il n'est pas admis en DSN de renseigner le complément PCS-ESE \"06 - représentant exclusif\" ou \"07 - représentant multicarte\" ou \"08 - autre représentant\" ou \"09 - Vendeur à domicile indépendant (VDI)\" sans renseigner le code PCS-ESE \"463a\", \"463b\", \"463c\", \"463d\" ou \"463e\".");
		} else
			ruleResult = new RuleFailure<IMessageField<?>>(this, getSubject(context), context,
					"Il n'est pas admis en DSN de renseigner le code PCS-ESE \"463a\", \"463b\", \"463c\", \"463d\" ou \"463e\" sans renseigner le complément PCS-ESE \"06 - représentant exclusif\" ou \"07 - représentant multicarte\" ou \"08 - autre représentant\" ou \"09 - Vendeur à domicile indépendant (VDI)\".\nDe même, il n'est pas admis en DSN de renseigner le complément PCS-ESE \"06 - représentant exclusif\" ou \"07 - représentant multicarte\" ou \"08 - autre représentant\" ou \"09 - Vendeur à domicile indépendant (VDI)\" sans renseigner le code PCS-ESE \"463a\", \"463b\", \"463c\", \"463d\" ou \"463e\".");
		// Every branch assigns, so this is IRule.SUCCESS or a RuleFailure and never null.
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
		return "S21.G00.40.004/CCH-13";
	}

	/** {@inheritDoc} */
	@Override
	public List<FieldDescription> getUsedData() {
		// Any call throws UnsupportedOperationException instead of returning a list of the fields
		// read.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/** {@inheritDoc} */
	@Override
	public MessageElementDescription getDeepestAncestor() {
		// Resolved in the constructor by passing "S21.G00.40" to getFieldDescription.
		return this.deepestAncestor;
	}

}
