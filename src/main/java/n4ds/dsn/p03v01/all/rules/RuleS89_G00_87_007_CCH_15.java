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
 * Blocking check on field index 6 of an S89.G00.87 block, which is S89.G00.87.007 since the index
 * is the field number minus one. A 13-character value must not end in "999999".
 */
public class RuleS89_G00_87_007_CCH_15 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 596;

	public static final String MESSAGE = "Pour cet individu, vous avez renseigné un NIR  avec plus de cinq caractères '9' à la suite en fin de chaîne. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Constructor, uses a model accessor to get model descriptions
	 * @param modelAccessor The model accessor to use
	 */
	public RuleS89_G00_87_007_CCH_15(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.87");
		this.subject = modelAccessor.getFieldDescription("S89.G00.87.007");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.87");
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

		Stream<IMessageFieldAlphanum> thisSubject1 = (self1 == null ? Stream.<IMessageBlock>empty() : Stream.of(self1))
				.map(block -> block.getField(6))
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
	public IRuleResult run(final IMessageBlock context) {

		IMessageBlock self0 = null;
		if (context != null) {
			self0 = context;
		}

		// The stream is single-use and is consumed once by findFirst. A null or non-alphanumeric
		// field gives null here.
		Stream<IMessageFieldAlphanum> nir = (self0 == null ? Stream.<IMessageBlock>empty() : Stream.of(self0))
				.map(block -> block.getField(6))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		IMessageFieldAlphanum nirField = nir.findFirst().orElse(null);

		IRuleResult result = null;

		Boolean condition = false;

		// This parses as (present && length == 13) ? check : true, so an absent value or any other
		// length passes. For a 13-character value, start 8 and length 6 cover positions 8 to 13,
		// the last six, which matches the message about nines at the end.
		condition = BuiltinFunctions.isPresent(nirField)
				&& Operators.eq(BuiltinFunctions.stringLength(nirField), BigDecimal.valueOf(13)) ? Operators.neq(
				BuiltinFunctions.substring(nirField, BigDecimal.valueOf(8), BigDecimal.valueOf(6)),
				"999999") : true;

		if (condition) {
			result = IRule.SUCCESS;
		} else {
			// If no field object exists, a field with a null value is built from the subject
			// description. The failure can then still name S89.G00.87.007 and a line.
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
		return "S89.G00.87.007/CCH-15";
	}

	/**
	 * Not supported by this rule, always throws an UnsupportedOperationException
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Gets the deepest ancestor description of the rule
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
