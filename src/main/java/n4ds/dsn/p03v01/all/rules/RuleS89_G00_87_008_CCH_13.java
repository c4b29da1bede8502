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

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Blocking check that field index 7 (S89.G00.87.008), when present, equals one of the field index
 * 19 values (S21.G00.30.020) found under the employer.
 */
public class RuleS89_G00_87_008_CCH_13 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 598;

	public static final String MESSAGE = "Vous avez renseigné un Numéro technique temporaire différent de celui déclaré dans la rubrique \"Numéro technique temporaire - S21.G00.30.020\". Cette rubrique, si elle est renseignée, doit être valorisée à l'identique de la rubrique  \"Numéro technique temporaire - S21.G00.30.020\" de l'individu concerné.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Constructor, uses a model accessor to get model descriptions
	 * @param modelAccessor The model accessor to use
	 */
	public RuleS89_G00_87_008_CCH_13(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.87");
		this.subject = modelAccessor.getFieldDescription("S89.G00.87.008");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * Gets the subject to use
	 * @param context the message block used for rule evaluation
	 * @return A subject
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {

		IMessageFieldAlphanum subject = null;
		IMessageBlock self3 = null;
		if (context != null) {
			self3 = context;
		}

		Stream<IMessageFieldAlphanum> thisSubject3 =
				(self3 == null ? Stream.<IMessageBlock>empty() : Stream.of(self3)).map(block -> block.getField(7))
						.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
						.filter(Objects::nonNull);
		subject = thisSubject3.findFirst().orElse(null);
		return subject;
	}

	/**
	 * Gets the best line number corresponding to the subject to use
	 * @param context the message block used for rule evaluation
	 * @return The line number
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {

		return context.getFirstLine();

	}

	/**
	 * run the rule
	 * @param context the message block used for rule evaluation
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {

		// self0 and self1 both hold the context because each feeds its own single-use stream.
		IMessageBlock self0 = null;
		IMessageBlock self1 = null;
		if (context != null) {
			self0 = context;
			self1 = context;
		}

		Stream<IMessageFieldAlphanum> ntt =
				(self0 == null ? Stream.<IMessageBlock>empty() : Stream.of(self0)).map(block -> block.getField(7))
						.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
						.filter(Objects::nonNull);

		IMessageFieldAlphanum nttField = ntt.findFirst().orElse(null);

		Stream<IMessageBlock> parent = (self1 == null ? Stream.<IMessageBlock>empty() : Stream.of(self1))
				.map(block -> block.getParent())
				.filter(Objects::nonNull);

		// The path from the parent is child index 3, then its children at index 1, then their
		// children at index 6. Every match at each level is kept, unlike the single findFirst in
		// CCH-12, so values from all such blocks are candidates.
		Stream<IMessageBlock> employer = parent
				.flatMap(block -> block.getBlock(3).stream().filter(Objects::nonNull));

		Stream<IMessageBlock> unit =
				employer.flatMap(block -> block.getBlock(1).stream().filter(Objects::nonNull));

		Stream<IMessageBlock> tempNumbers =
				unit == null ? Stream.empty() : unit.flatMap(block -> block.getBlock(6).stream()
						.filter(Objects::nonNull));

		Stream<IMessageFieldAlphanum> tempNumbers1 =
				tempNumbers.map(block -> block.getField(19))
						.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
						.filter(Objects::nonNull);

		// The values are collected into a list because a stream can be consumed only once, while
		// Operators.some iterates over the values.
		Iterable<IMessageFieldAlphanum> depUncertainNir1 = (Iterable<IMessageFieldAlphanum>) tempNumbers1
				.collect(Collectors.toList());

		IRuleResult result = null;

		Boolean condition = false;

		// An absent field passes. Otherwise the value must equal at least one collected value.
		// Duplicates change nothing, and with no S21.G00.30.020 values under the employer nothing
		// can match.
		condition = BuiltinFunctions.isPresent(nttField)
				? Operators.some(depUncertainNir1, tempNumber -> Operators.eq(tempNumber, nttField))
				: true;

		if (condition) {
			result = IRule.SUCCESS;
		} else {
			// If no field object exists, a field with a null value is built from the subject
			// description. The failure can then still name S89.G00.87.008 at the block's first
			// line.
			if (getSubject(context) == null) {
				IMessageField<?> relevantField = (IMessageField<?>) this.messageElementFactory
						.createMessageField(this.getSubject().getFullQualifiedId(), null,
								new SequentialLocalizer(getSubjectBestLineNumber(context)));
				result = new RuleFailure(this, relevantField, context, MESSAGE);
			} else {
				result = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
		}

		return result;
	}

	/**
	 * Gets the criticity of the rule
	 */
	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	/**
	 * Gets the code of the rule
	 */
	@Override
	public String getCode() {
		return "S89.G00.87.008/CCH-13";
	}

	/**
	 * Not supported by this rule, always throws an UnsupportedOperationException
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Gets the parent of the block concerned by the rule
	 */
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

	/**
	 * Gets the uniqueId of the rule
	 */
	@Override
	public int getUniqueId() {
		return ID;
	}

	/**
	 * Gets the block to which the rule applies
	 */
	@Override
	public BlockDescription getContext() {
		return context;
	}

	/**
	 * Gets the subject of the rule
	 */
	@Override
	public FieldDescription getSubject() {
		return subject;
	}
}
