/*
 * Checks the S21.G00.40.006 field of one S21.G00.40 block by handing it to
 * ExternalFunctions.isEmployLabel. A false result gives a blocking RuleFailure with MESSAGE; a
 * true result gives IRule.SUCCESS. The constructor resolves the block and field descriptions once
 * from the StandardAccessor. run reads the field and asks the external function for a verdict. On
 * failure it attaches the result either to that field or to a placeholder built by
 * messageElementFactory at the block's first line. getUniqueId, getCode and getCriticity identify
 * the rule.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

import n4ds.dsn.p03v01.common.ExternalFunctions;

@SuppressWarnings("java:S138")
public class RuleS21_G00_40_006_CSL_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity     ruleCriticity;
	private final BlockDescription  context;
	private final FieldDescription  subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Identifier returned by getUniqueId; the two other rules in this package that cover
	 * S21.G00.40.005 use 194 and 195.
	 */
	public static final int    ID      = 196;
	/**
	 * Built from concatenated literals into a single message; the text is what a user sees when
	 * isEmployLabel rejects the field.
	 */
	public static final String MESSAGE = "Vous avez déclaré pour ce "
		+ "salarié un libellé d'emploi dont l'expression ne répond pas aux règles prévues. Le même caractère ne peut être répété plus de deux fois "
		+ "consécutives, à l'exception des caractères numériques et du caractère 'i' qui peut être présent trois fois en minuscule ou majuscule. "
		+ "Les caractères spéciaux autres qu'alphabétiques et numériques ne peuvent être utilisés en début de rubrique.";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor          modelAccessor;

	//region CONSTRUCTOR()
	public RuleS21_G00_40_006_CSL_11(final StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.40");
		subject = modelAccessor.getFieldDescription("S21.G00.40.006");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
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
	 * Uses getField(5), the same index as run, so the failure branch finds the field that was
	 * judged; a null block or a non-alphanumeric field gives null.
	 */
	private IMessageFieldAlphanum  getSubject(final IMessageBlock context) {
		IMessageFieldAlphanum subjectField = null;
Stream<IMessageBlock> contextStream = context == null ? Stream.empty() : Stream.of(context);
Stream<IMessageFieldAlphanum> fieldStream = contextStream.map(e -> e.getField(5))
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
// Index 5 here, unlike index 4 in the rules on S21.G00.40.005, because this rule reads
// S21.G00.40.006.
Stream<IMessageFieldAlphanum> fieldStream = contextStream.map(e -> e.getField(5))
	.filter(IMessageFieldAlphanum.class::isInstance)
	.map(IMessageFieldAlphanum.class::cast)
	.filter(Objects::nonNull);
IMessageFieldAlphanum field = fieldStream
		.findFirst().orElse(null);
		result = null;
Boolean valid = false;
// There is no presence test before this call, unlike the '999999' and reference-table rules. The
// field, possibly null, goes straight to isEmployLabel, so whether an absent label passes rests
// entirely on that function.
valid = ExternalFunctions.isEmployLabel(field);
if (valid) {
result = IRule.SUCCESS;
} else if (getSubject(context) == null) {
	// the field is absent: report on a placeholder located at the block's first line
	final IMessageField<?> placeholderSubject = (IMessageField) messageElementFactory.createMessageField(
		getSubject().getFullQualifiedId(),
		null,
		new SequentialLocalizer(getSubjectBestLineNumber(context)));
	// Reached only when isEmployLabel rejected a block without a usable field. The placeholder
	// names the subject by its fully qualified id with no value.
	result = new RuleFailure(this, placeholderSubject, context, MESSAGE);
} else {
	// The failure is attached to the label field itself so the report points at the rejected text.
	result = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
}


		return result;
	}


	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Fixed code combining the subject field id with the check name; it is returned as-is to
		// callers of getCode.
		return "S21.G00.40.006/CSL-11";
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
