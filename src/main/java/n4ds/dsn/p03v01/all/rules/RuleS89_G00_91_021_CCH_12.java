/*
 * Checks one S89.G00.91 block for a conditional presence: if the alphanumeric field at index 0 is
 * absent, the field at index 20 must be present. Both fields are fetched by the same null-tolerant
 * stream lookup. run turns the Boolean into IRule.SUCCESS or a blocking RuleFailure carrying
 * MESSAGE. The failure is attached to the field at index 20, or to a placeholder built for it when
 * that field cannot be found.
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

public class RuleS89_G00_91_021_CCH_12 implements  IRuleWithId, StructureConstants {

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
	public static final int ID = 641;

	public static final String MESSAGE = "Si le \"Num\u00e9ro d'inscription au r\u00e9pertoire - S89.G00.91.001\" n'est pas renseign\u00e9, le \"Num\u00e9ro technique temporaire - S89.G00.91.021\" doit obligatoirement \u00eatre renseign\u00e9.";

	/** The message element description. */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS89_G00_91_021_CCH_12(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.91");
		this.subject = modelAccessor.getFieldDescription("S89.G00.91.021");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return 641;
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
	 * Returns the field at index 20 only if the block is non-null and the field is alphanumeric.
	 * In any other case it returns null, which leads run to build a placeholder.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;

		// getting subject
		IMessageFieldAlphanum s89_G00_91_021 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s89_G00_91_021Stream = ctxtStream.map(b -> b.getField(20))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s89_G00_91_021 = s89_G00_91_021Stream.findFirst().orElse(null);

		return s89_G00_91_021;
	}

	/**
	 * Gives the block's first line as the location for a placeholder; the block must be non-null.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	/** {@inheritDoc} */
	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;

		IMessageBlock root = ctxt;

		// getting S89.G00.91.001
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// A null block, a missing field or a non-alphanumeric field all leave this reference null,
		// which the check below treats as an absent value.
		Stream<IMessageFieldAlphanum> s89_G00_91_001Stream = ctxtStream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s89_G00_91_001 = s89_G00_91_001Stream.findFirst().orElse(null);

		// getting S89.G00.91.021
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// The same lookup as getSubject, repeated here so that the condition has the value at
		// hand.
		Stream<IMessageFieldAlphanum> s89_G00_91_021Stream = ctxtStream1.map(b -> b.getField(20))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s89_G00_91_021 = s89_G00_91_021Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		Boolean result = false;
		// The rule fails only when both fields are absent. Example: with index 0 absent and index
		// 20 absent the result is false, and the failure follows. With index 0 absent and index 20
		// present, or with index 0 present whatever index 20 holds, the result is true.
		result = BuiltinFunctions.isAbsent(s89_G00_91_001) ? BuiltinFunctions.isPresent(s89_G00_91_021)
				:
				true;

				// A failure usually means that index 20 is missing. In that case the reported
				// field is a new null-valued field for the subject's full qualified id, placed at
				// the block's first line.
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
		return "S89.G00.91.021/CCH-12";
	}

	/** {@inheritDoc} */
	public List<FieldDescription> getUsedData() {
		// Callers must not use this method, because it always throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/** {@inheritDoc} */
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}

}
