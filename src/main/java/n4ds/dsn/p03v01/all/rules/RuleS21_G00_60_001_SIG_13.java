/*
 * Checks that a block whose field 0 holds 15, 16, 17 or 18 also has child blocks at child index 0,
 * which MESSAGE calls the S21.G00.66 block. run reads that field from the context block and
 * collects those children into a list. It returns IRule.SUCCESS or a non-blocking RuleFailure with
 * MESSAGE. Only the context block and its children are read, never its parents.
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
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_60_001_SIG_13 implements IRuleWithId, StructureConstants {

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
	public static final int ID = 400;

	/**
	 * Failure message
	 */
	public static final String MESSAGE = "Vous n'avez pas renseigné l'ensemble des rubriques du bloc \"Temps partiel Thérapeutique - S21.G00.66\" alors que la rubrique \"Motif de l’arrêt - S21.G00.60.001\" est valorisée avec la valeur \"15 - temps partiel thérapeutique (risque maladie)\", \"16 - temps partiel thérapeutique (risque accident de travail)\", \"17 - temps partiel thérapeutique (risque accident de trajet)\" ou \"18 - temps partiel thérapeutique (risque maladie professionnelle)\". Ceci n'est pas admis.";

	/**
	 * The IMessageElement's deepest ancestor in the created instance hierarchy
	 */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Descriptions are resolved once from their identifiers; this rule is NOT_BLOCKING, so a
	 * failure is reported without blocking.
	 */
	public RuleS21_G00_60_001_SIG_13(final StandardAccessor modelAccessor) {
		super();
		this.context = modelAccessor.getBlockDescription("S21.G00.60");
		this.subject = modelAccessor.getFieldDescription("S21.G00.60.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.60");
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
		// Returns field 0 of the block if it is alphanumeric, else null, also for a null block;
		// run uses the null case to decide how to locate a failure.
		final IMessageBlock root = context;
		IMessageFieldAlphanum s21_G00_60_001 = null;

		Stream<IMessageBlock> blockStream;
		blockStream = root == null ? Stream.empty() : Stream.of(root);
		final Stream<IMessageFieldAlphanum> s21_G00_60_001Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_60_001 = s21_G00_60_001Stream.findFirst().orElse(null);

		return s21_G00_60_001;
	}

	/**
	 * Line number used when the failure has no subject field to attach to.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock root = context;
		final Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
		// Field 0 is kept only when alphanumeric, so findFirst yields null for an absent field or
		// one of another type.
		final Stream<IMessageFieldAlphanum> s21_G00_60_001Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_60_001 = s21_G00_60_001Stream.findFirst().orElse(null);
		final Stream<IMessageBlock> blockStream1 = root == null ? Stream.empty() : Stream.of(root);
		// getBlock(0) returns a collection of child blocks, which is flattened and has nulls
		// removed.
		final Stream<IMessageBlock> s21_G00_66Stream = blockStream1 == null ? Stream.empty() : blockStream1.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		// The children are gathered into a list so isPresent can test them as an Iterable.
		final Iterable<IMessageBlock> s21_G00_66 = s21_G00_66Stream.collect(Collectors.toList());

		IRuleResult ruleResult = null;

		Boolean result = false;

		{
			// Only a subject in 15 to 18 makes the result depend on isPresent over the children;
			// any other value passes. Example: subject 17 with children rejected by isPresent
			// fails; subject 12 passes whatever the children are.
			result = Operators.in(s21_G00_60_001, Arrays.asList("15", "16", "17", "18")) ? BuiltinFunctions.isPresent(s21_G00_66) : true;
		}

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// When the subject field is missing, a field with a null value is created at the
			// block's first line from the subject's qualified id, so RuleFailure always names a
			// field.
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
		return "S21.G00.60.001/SIG-13";
	}

	/**
	 * Always throws UnsupportedOperationException, so no caller may rely on it.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
