/*
 * Validation rule run on each S21.G00.51 block. When the alphanumeric field at index 3 holds one
 * of nine listed codes, the numeric field at index 4 must satisfy BuiltinFunctions.isPresent; any
 * other code passes. The engine builds the rule from a StandardAccessor, uses getContext and
 * getSubject to place it, then calls run once per block. run reads both fields, evaluates the
 * condition and, on failure, returns a RuleFailure attached to the hours field, or to a field
 * built by the MessageElementFactory at the block's first line when that field cannot be read.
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

public class RuleS21_G00_51_012_SIG_11 implements IRuleWithId, StructureConstants {

	/**
	 * Set to NOT_BLOCKING in the constructor for every instance and returned by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	// Unique rule id
	public static final int ID = 337;
	// Error message
	public static final String MESSAGE = "Vous avez déclaré un type de rémunération égal à \"012 - Heures d'équivalence\", \"013 - Heures d'habillage, déshabillage, pause\", \"016 - Heures affectées à un travail d'aide à domicile\", \"017 - Heures supplémentaires ou complémentaires aléatoires\", \"018 - Heures supplémentaires structurelles\", \"019 - Heures d'activité partielle\", \"020 - Heures affectées à un travail d’aide à domicile de publics fragiles\", \"025 - Heures correspondant à du chômage intempéries\" ou \"036 - Heures supplémentaires ou complémentaires aléatoires à exclure du calcul d'un dispositif de réduction ou d'exonération de cotisations de Sécurité sociale\" sans préciser le nombre d'heures effectuées. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	// Model accessor
	private final StandardAccessor modelAccessor;

	/**
	 * Resolves every descriptor once. The S21.G00.51.012 subject descriptor is needed later by run
	 * to name a field it creates when the block has none to report.
	 */
	public RuleS21_G00_51_012_SIG_11(StandardAccessor modelAccessor) {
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
	 * Returns the numeric field at index 4, or null when the block is null, the slot holds a field
	 * of another type, or nothing is found. run calls it to choose which field a failure points
	 * at.
	 */
	private IMessageFieldNum getSubject(final IMessageBlock context) {
		IMessageBlock __block__ = context;
		IMessageFieldNum hoursField = null;
		// Wrapping the block in a stream lets a null block pass through as an empty stream and end
		// as null instead of throwing.
		Stream<IMessageBlock> blockStream = __block__ == null ? Stream.empty() : Stream.of(__block__);
		Stream<IMessageFieldNum> hoursFieldStream = blockStream.map(b -> b.getField(4)).filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		hoursField = hoursFieldStream.findFirst().orElse(null);
		return hoursField;
	}

	/**
	 * Gives the line used to locate a created field. It reads the block directly, so it needs a
	 * non-null block.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock __block__ = context;
		IMessageBlock root = __block__;
		Stream<IMessageBlock> blockStream = __block__ == null ? Stream.empty() : Stream.of(__block__);
		// Type code is the alphanumeric field at index 3, or null when it is missing or of another
		// field type.
		Stream<IMessageFieldAlphanum> typeFieldStream = blockStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum typeField = typeFieldStream.findFirst().orElse(null);
		// A second stream is needed because findFirst has already consumed the first one.
		Stream<IMessageBlock> blockStream_1 = __block__ == null ? Stream.empty() : Stream.of(__block__);
		Stream<IMessageFieldNum> hoursFieldStream = blockStream_1.map(b -> b.getField(4)).filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		IMessageFieldNum hoursField = hoursFieldStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Example: type "017" with no hours field makes isPresent false, so the block fails; type
		// "001" is not in the list, so the block passes without reading the hours.
		result = Operators.in(typeField, Arrays.asList("012", "013", "016", "017", "018", "019", "020", "025", "036")) ? BuiltinFunctions.isPresent(hoursField)
				: true;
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
		return "S21.G00.51.012/SIG-11";
	}

	/**
	 * Throws on every call, so callers handling this rule must not ask it for its data list.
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
