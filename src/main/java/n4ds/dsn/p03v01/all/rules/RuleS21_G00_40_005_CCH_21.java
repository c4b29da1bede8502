/*
 * Checks one S21.G00.40 block and rejects field S21.G00.40.005 when it holds the value '999999'.
 * The constructor resolves the block and field descriptions from the StandardAccessor once. run
 * reads the field from the block it is given and compares its value. It returns IRule.SUCCESS, or
 * a blocking RuleFailure carrying MESSAGE. The failure is attached to the real field, or to a
 * placeholder built by messageElementFactory when getSubject(context) finds none. getUniqueId,
 * getCode and getCriticity identify the rule.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

@SuppressWarnings("java:S138")
public class RuleS21_G00_40_005_CCH_21 implements IRuleWithId, StructureConstants {

	private final RuleCriticity     ruleCriticity;
	private final BlockDescription  context;
	private final FieldDescription  subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identifier returned by getUniqueId; the neighbouring rules in this package use 195
	 * and 196, so it must stay distinct from them.
	 */
	public static final int    ID      = 194;
	public static final String MESSAGE = "Vous avez renseigné la rubrique \"Code complément PCS-ESE (pour la fonction publique : référentiels NEH, NET et grade de la NNE) - S21.G00.40.005\" avec la valeur '999999'. Ceci n'est pas admis.\n";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor          modelAccessor;

	//region CONSTRUCTOR()
	public RuleS21_G00_40_005_CCH_21(final StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.40");
		subject = modelAccessor.getFieldDescription("S21.G00.40.005");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		// Every instance is blocking, and getCriticity hands back this value unchanged.
		ruleCriticity = RuleCriticity.BLOCKING;
	}
	//endregion CONSTRUCTOR()

	//region GETTERS()
	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Repeats run's lookup, so both always agree on which field is the subject: a null block gives
	 * an empty stream and thus null, and a field that is not an IMessageFieldAlphanum is filtered
	 * out, also giving null.
	 */
	private IMessageFieldAlphanum  getSubject(final IMessageBlock context) {
		IMessageFieldAlphanum subjectField = null;
Stream<IMessageBlock> contextStream = context == null ? Stream.empty() : Stream.of(context);
Stream<IMessageFieldAlphanum> fieldStream = contextStream.map(e -> e.getField(4))
	.filter(IMessageFieldAlphanum.class::isInstance)
	.map(IMessageFieldAlphanum.class::cast)
	.filter(Objects::nonNull);
subjectField = fieldStream
		.findFirst().orElse(null);
return subjectField;
	}

	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	@SuppressWarnings({"java:S125","java:S1121","java:S1764"})
	public IRuleResult run(final IMessageBlock context) {
		var root = context;
		IRuleResult result;
Stream<IMessageBlock> contextStream = context == null ? Stream.empty() : Stream.of(context);
// getField(4) is taken as the subject; any field of another type is treated exactly like an absent
// one.
Stream<IMessageFieldAlphanum> fieldStream = contextStream.map(e -> e.getField(4))
	.filter(IMessageFieldAlphanum.class::isInstance)
	.map(IMessageFieldAlphanum.class::cast)
	.filter(Objects::nonNull);
IMessageFieldAlphanum field = fieldStream
		.findFirst().orElse(null);
		result = null;
Boolean valid = false;
// An absent field counts as valid, so the rule only constrains values that are present: "999999"
// makes neq return false and the rule fails, while "123456" makes it return true and the rule
// passes.
if (BuiltinFunctions.isPresent(field)) {valid = Operators.neq((IMessageField) field, "999999");} else {valid = true;}
if (valid) {
result = IRule.SUCCESS;
} else if (getSubject(context) == null) {
	// the field is absent: report on a placeholder located at the block's first line
	final IMessageField<?> placeholderSubject = (IMessageField) messageElementFactory.createMessageField(
		getSubject().getFullQualifiedId(),
		null,
		new SequentialLocalizer(getSubjectBestLineNumber(context)));
	// The placeholder carries the subject's fully qualified id and no value, so the failure still
	// names a field even though the block lacks one.
	result = new RuleFailure(this, placeholderSubject, context, MESSAGE);
} else {
	// A second lookup yields the same field found above; the failure points at it so the report
	// uses that field's own position.
	result = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
}


		return result;
	}


	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Fixed code pairing the subject field id with the check name; it differs from the other
		// rule on the same field only in its suffix.
		return "S21.G00.40.005/CCH-21";
	}

	//endregion GETTERS()

	//region METHODS()
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
	//endregion METHODS()

}
