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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Blocking check that characters 2 to 10 of field index 7 (S89.G00.87.008) equal the employer
 * SIREN field S21.G00.06.001.
 */
public class RuleS89_G00_87_008_CCH_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 597;

	public static final String MESSAGE = "Les caractères de la 2ème position à la 10ème position du NTT déclaré ne correspondent pas au SIREN de l'employeur (S21.G00.06.001).";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Constructor, uses a model accessor to get model descriptions
	 * @param modelAccessor The model accessor to use
	 */
	public RuleS89_G00_87_008_CCH_12(final StandardAccessor modelAccessor) {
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
		IMessageBlock self1 = null;
		if (context != null) {
			self1 = context;
		}

		Stream<IMessageFieldAlphanum> thisSubject1 =
				(self1 == null ? Stream.<IMessageBlock>empty() : Stream.of(self1)).map(block -> block.getField(7))
						.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
						.filter(Objects::nonNull);
		subject = thisSubject1.findFirst().orElse(null);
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

		IMessageBlock self0 = null;
		if (context != null) {
			self0 = context;
		}

		Stream<IMessageFieldAlphanum> ntt =
				(self0 == null ? Stream.<IMessageBlock>empty() : Stream.of(self0)).map(block -> block.getField(7))
						.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
						.filter(Objects::nonNull);

		IMessageFieldAlphanum nttField = ntt.findFirst().orElse(null);

		// The SIREN comes from the parent block, not from this block: child index 3 of the parent,
		// field index 0. Only the first match is compared, so any further such children are
		// ignored.
		Stream<IMessageBlock> parent = (self0 == null ? Stream.<IMessageBlock>empty() : Stream.of(self0))
				.map(block -> block.getParent())
				.filter(Objects::nonNull);

		Stream<IMessageBlock> employer = parent
				.flatMap(block -> block.getBlock(3).stream().filter(Objects::nonNull));

		Stream<IMessageFieldAlphanum> siren =
				employer.map(block -> block.getField(0))
						.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
						.filter(Objects::nonNull);

		IMessageFieldAlphanum sirenField = siren.findFirst().orElse(null);

		IRuleResult result = null;

		Boolean condition = false;

		// An absent field passes. Start 2 and length 9 select positions 2 to 10, the nine
		// characters the message names. For example, for "A123456789B" the compared part is
		// "123456789".
		condition = BuiltinFunctions.isPresent(nttField) ? Operators.eq(
				BuiltinFunctions.substring(nttField, BigDecimal.valueOf(2), BigDecimal.valueOf(9)),
				sirenField) : true;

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
		return "S89.G00.87.008/CCH-12";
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
