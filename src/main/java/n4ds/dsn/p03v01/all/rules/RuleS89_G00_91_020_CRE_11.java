/*
 * Checks one S89.G00.91 block: when the alphanumeric field at index 19 is present, its value must
 * be found in the external reference that the string in run names, read through the model
 * accessor. An absent field passes. run turns the Boolean into IRule.SUCCESS or a blocking
 * RuleFailure carrying MESSAGE. The field is looked up again on failure so that the failure points
 * at it.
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

public class RuleS89_G00_91_020_CRE_11 implements  IRuleWithId, StructureConstants {

	/** The rule criticity. */
	private final RuleCriticity ruleCriticity;

	/** The context. */
	private final BlockDescription context;

	/** The subject. */
	private final FieldDescription subject;

	/** The message element factory. */
	private final MessageElementFactory messageElementFactory;

	/**
	 * Kept equal to the literal that getUniqueId returns.
	 */
	public static final int ID = 640;

	public static final String MESSAGE = "La valeur renseign\u00e9e n'est pas pr\u00e9sente dans la table Iso 3166-1-A2. Ceci n'est pas admis.";

	/** The message element description. */
	private final MessageElementDescription deepestAncestor;

	/**
	 * Unlike the sibling rules, this accessor is used after construction, for the external
	 * reference lookup in run.
	 */
	private final StandardAccessor modelAccessor;

	public RuleS89_G00_91_020_CRE_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.91");
		this.subject = modelAccessor.getFieldDescription("S89.G00.91.020");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return 640;
	}

	/** {@inheritDoc} */
	public BlockDescription getContext() {
		return this.context;
	}

	/** {@inheritDoc} */
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Returns the field at index 19 only for a non-null block whose field is alphanumeric; every
	 * other case gives null.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;

		// getting subject
		IMessageFieldAlphanum s89_G00_91_020 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s89_G00_91_020Stream = ctxtStream.map(b -> b.getField(19))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s89_G00_91_020 = s89_G00_91_020Stream.findFirst().orElse(null);

		return s89_G00_91_020;
	}

	/**
	 * Gives the block's first line as the location for a placeholder field; the block must be
	 * non-null.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	/** {@inheritDoc} */
	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;

		IMessageBlock root = ctxt;

		// getting subject
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// A null block yields an empty stream, so the field ends as null rather than causing an
		// exception.
		Stream<IMessageFieldAlphanum> s89_G00_91_020Stream = ctxtStream.map(b -> b.getField(19))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s89_G00_91_020 = s89_G00_91_020Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		Boolean result = false;
		// Only a present value is checked against the reference. Example: an absent field gives
		// true and SUCCESS, while a present value that isInExternalRef rejects gives false and a
		// failure.
		result = BuiltinFunctions.isPresent(s89_G00_91_020) ? BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP27-PAYS-P27V01#1", s89_G00_91_020 == null ? null : s89_G00_91_020)
				:
				true;

				// When the failure cannot find the real field, a null-valued field for the
				// subject's full qualified id is created at the block's first line, so RuleFailure
				// always gets a field.
				if (result) {
					ruleResult = IRule.SUCCESS;
				} else if (this.getSubject(context) == null) {
					IMessageField subject = (IMessageField) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
					ruleResult = new RuleFailure(this, subject, context, MESSAGE);
				} else {
					ruleResult = new RuleFailure(this, (IMessageField) this.getSubject(context), context, MESSAGE);
				}
				return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	/** {@inheritDoc} */
	@Override
	public String getCode() {
		return "S89.G00.91.020/CRE-11";
	}

	/** {@inheritDoc} */
	public List<FieldDescription> getUsedData() {
		// The used data cannot be listed for this rule: the call always throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/** {@inheritDoc} */
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}

}
