/*
 * Blocking check that the field read at index 47 of an S21.G00.40 block, when present, appears in
 * an external reference table looked up through the model accessor. run extracts the field through
 * a single-element stream and skips the lookup when the field is absent. Otherwise it returns
 * SUCCESS or a RuleFailure with the MESSAGE text. On failure, the private
 * getSubject(IMessageBlock) supplies the field to report. If that yields null, a null-valued field
 * is built from the subject description and placed at the block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * La valeur renseignée doit être présente dans la table NNE.
 */
public class RuleS21_G00_40_052_CRE_11 implements IRuleWithId, StructureConstants {



	/**
	 * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;

	/** The context. */
	private final BlockDescription context;

	/** The subject. */
	private final FieldDescription subject;

	/** The message element factory. */
	private final MessageElementFactory messageElementFactory;

	/** The Constant ID. */
	public final static int ID = 260;

	/** The message. */
	public final static String MESSAGE = "La valeur renseignée n'est pas présente dans la table NNE. Ceci n'est pas admis.";

	/** Constant deepestAncestor. Used for unknown elements localization */
	private final MessageElementDescription deepestAncestor;

	/** The model accessor field (for external ref). */
	private final StandardAccessor modelAccessor;

	/**
	 * Instantiates a new rule S 21 G 00 40 052 CRE 11.
	 *
	 * @param modelAccessor the model accessor
	 */
	public RuleS21_G00_40_052_CRE_11(StandardAccessor modelAccessor) {
		super();
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.052");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		// Kept because run passes it to BuiltinFunctions.isInExternalRef for the table lookup.
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		// Returns the same number as the ID constant, but as a separate literal, so both need
		// changing together.
		return 260;
	}

	/* (non-Javadoc)
	 * @see fr.brisalor.saturne.validator.engine.IRule#getContext()
	 */
	@Override
	public BlockDescription getContext() {
		return this.context;
	}

	/* (non-Javadoc)
	 * @see fr.brisalor.saturne.validator.engine.IRule#getSubject()
	 */
	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Extract, from provided context, the value to be validated.
	 *
	 * @param context of execution
	 * @return the value to be validated
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock block = context;

		IMessageFieldAlphanum s21_G00_40_052 = null;

		// A null block gives an empty stream and therefore a null result instead of an exception.
		final Stream<IMessageBlock> s21_G00_40Stream = block == null ? Stream.empty() : Stream.of(block);
		final Stream<IMessageFieldAlphanum> s21_G00_40_052Stream = s21_G00_40Stream
			.map(b -> b.getField(47))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

		s21_G00_40_052 = s21_G00_40_052Stream.findFirst().orElse(null);

		return s21_G00_40_052;
	}

	private int getSubjectBestLineNumber(IMessageBlock context) {
		// Failures are located at the block's first line; a null context would throw here.
		return context.getFirstLine();
	}

	/**
	 * Run the rule, and create the messages elements descriptions if rule is violated.
	 *
	 * @param context of execution
	 * @return the rule result
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
	    IMessageBlock block = context;
		IMessageBlock root = block;

		// With a null block the stream is empty, so s21_G00_40_052 ends as null; a
		// non-alphanumeric field at index 47 is also filtered out to null.
		final Stream<IMessageBlock> s21_G00_40Stream = block == null ? Stream.empty() : Stream.of(block);
		final Stream<IMessageFieldAlphanum> s21_G00_40_052Stream = s21_G00_40Stream
			.map(b -> b.getField(47))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_40_052 = s21_G00_40_052Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		// An absent value passes without any table lookup; a present value passes only if
		// isInExternalRef finds it under the given csv locator, which is passed as-is. Example: an
		// absent field gives true, while a filled value that is not in the table gives false and
		// leads to a failure.
		Boolean result = false;
		// Evaluate condition
		result = BuiltinFunctions.isPresent(s21_G00_40_052) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-NNE-7-10-P27V01#3", s21_G00_40_052 == null ? null : s21_G00_40_052) : true;

		// Action
		if(result) {
			ruleResult = IRule.SUCCESS;

		} else {

			// The field is read again; if the lookup returns null, the failure gets a null-valued
			// field built from the subject description's full qualified id, so it still names the
			// subject field.
			if(getSubject(context) == null) {
				final IMessageField<?> subject =
					(IMessageField) messageElementFactory.createMessageField(
						getSubject().getFullQualifiedId(),
						null,
						new SequentialLocalizer(getSubjectBestLineNumber(context)));

				ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context,
					"La valeur renseignée n'est pas présente dans la table NNE. Ceci n'est pas admis.");

			} else {

				// Otherwise the failure carries the field object actually found in the block.
				ruleResult = new RuleFailure(this,
					(IMessageField) getSubject(context), context,
					"La valeur renseignée n'est pas présente dans la table NNE. Ceci n'est pas admis.");
			}
		}

		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.40.052/CRE-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Callers get an UnsupportedOperationException instead of a list of fields.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
