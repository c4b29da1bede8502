/*
 * Validation rule run on each S21.G00.51 block. When the alphanumeric field at index 3 holds 001,
 * 002, 003 or 010, the numeric field at index 4 must satisfy BuiltinFunctions.isAbsent; any other
 * code passes. run reads both fields, evaluates that condition and returns either IRule.SUCCESS or
 * a RuleFailure carrying MESSAGE. The failure is attached to the hours field itself, or to a field
 * built at the block's first line when that one cannot be read.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_51_012_SIG_13 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	// Unique rule id
	public static final int ID = 338;
	// Error message
	public static final String MESSAGE = "Vous avez renseigné une rubrique \"Nombre d'heures - S21.G00.51.012\" dans un bloc \"Rémunération - S21.G00.51\" relatif à la rémunération brute non plafonnée, au salaire brut servant aux calculs des droits de l'Assurance chômage, au salaire rétabli - reconstitué ou au salaire de base. Cela n'est pas autorisé.";
	private final MessageElementDescription deepestAncestor;
	// Model accessor
	private final StandardAccessor modelAccessor;

	/**
	 * All descriptors are resolved once here. The subject descriptor supplies the qualified id for
	 * a field that run may have to create.
	 */
	public RuleS21_G00_51_012_SIG_13(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.51");
		subject = modelAccessor.getFieldDescription("S21.G00.51.012");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.51");
		ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
	 * Numeric field at index 4, or null for a null block, a field of another type or an empty
	 * slot. On this rule's failure path the field is normally present, because a failure here
	 * means isAbsent was false.
	 */
	private IMessageFieldNum getSubject(final IMessageBlock context) {
		IMessageBlock __block__ = context;
		IMessageFieldNum hoursField = null;
		Stream<IMessageBlock> blockStream = __block__ == null ? Stream.empty() : Stream.of(__block__);
		Stream<IMessageFieldNum> hoursFieldStream = blockStream.map(b -> b.getField(4)).filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		hoursField = hoursFieldStream.findFirst().orElse(null);
		return hoursField;
	}

	/**
	 * Uses the block's first line as the location for a created field, which requires a non-null
	 * block.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock __block__ = context;
		IMessageBlock root = __block__;
		Stream<IMessageBlock> blockStream = __block__ == null ? Stream.empty() : Stream.of(__block__);
		// A null block yields an empty stream, so typeField ends as null rather than raising an
		// exception.
		Stream<IMessageFieldAlphanum> typeFieldStream = blockStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum typeField = typeFieldStream.findFirst().orElse(null);
		// A fresh stream is built because findFirst consumed the previous one.
		Stream<IMessageBlock> blockStream_1 = __block__ == null ? Stream.empty() : Stream.of(__block__);
		Stream<IMessageFieldNum> hoursFieldStream = blockStream_1.map(b -> b.getField(4)).filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		IMessageFieldNum hoursField = hoursFieldStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Example: type "010" with an hours field filled in makes isAbsent false, so the rule
		// fails; type "018" is outside the list, so the block passes whatever the hours field
		// holds.
		result = Operators.in(typeField, Arrays.asList("001", "002", "003", "010")) ? BuiltinFunctions.isAbsent(hoursField) : true;
		if (result)
			ruleResult = IRule.SUCCESS;
		else if (getSubject(context) == null) {
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.51.012/SIG-13";
	}

	/**
	 * Throws for every call, so this rule cannot supply its used-data list to any caller.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
