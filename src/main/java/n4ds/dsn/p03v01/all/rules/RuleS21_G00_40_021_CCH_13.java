/*
 * Checks one S21.G00.40 block so that the value "14" in the field at index 19 is accepted only
 * when the field at index 6 equals "92"; every other value at index 19 passes. The fields are read
 * inside run on each call. A failure is blocking and is attached to the index-19 field, or to a
 * field created from the subject description and placed at the block's first line when that field
 * is absent.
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
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_021_CCH_13 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	private final StandardAccessor modelAccessor;
	@Override public int getUniqueId() { return ID; }
	@Override
	public BlockDescription getContext() {
		return context;
	}
	@Override
	public FieldDescription getSubject() {
		return subject;
	}
	/**
	 * Gives the index-19 field used to anchor a failure. The result is null for a null block, a
	 * missing field, or a field that is not alphanumeric.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
	/*Initialisation de champs locaux*/
	IMessageBlock ctxt = context;
	IMessageFieldAlphanum S21_G00_40_021 = null;
	Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	Stream<IMessageFieldAlphanum> S21_G00_40_021Stream = ctxtStream.map(b -> b.getField(19))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
	S21_G00_40_021 = S21_G00_40_021Stream.findFirst().orElse(null);
	return S21_G00_40_021;
	}

	@Override
	public String getCode() {
		return "S21.G00.40.021/CCH-13";
	}

	public final static int ID = 231;
	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	/**
	 * Needs a non-null block, because getFirstLine is called on it without a check.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Throws UnsupportedOperationException on every call, so the engine must not depend on it
		// for this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}
public RuleS21_G00_40_021_CCH_13 (StandardAccessor modelAccessor) {
	// The context and subject descriptions are resolved once per instance and then served
	// unchanged by the getters.
	this.context = modelAccessor.getBlockDescription("S21.G00.40");
	this.subject = modelAccessor.getFieldDescription("S21.G00.40.021");
	this.messageElementFactory = new MessageElementFactory(modelAccessor);
	this.modelAccessor = modelAccessor;
	this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
	this.ruleCriticity = RuleCriticity.BLOCKING;
}
	public static final String MESSAGE =
	"Vous avez renseigné le motif de recours \"14 - Contrat de voyage\" pour une nature de contrat (S21.G00.40.007) qui n'est pas un contrat d'engagement maritime à durée déterminée. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	@Override
	public MessageElementDescription getDeepestAncestor() {
	return deepestAncestor;
	}

@Override
public IRuleResult run(IMessageBlock context) {
/*Contextes de la règle et variables locales*/
			IMessageBlock ctxt = context;
			IMessageBlock root = ctxt;
	/*Initialisation du retour par la règle*/
	IRuleResult ruleResult = null;
	/*Création des variables locales*/
	/*On position s21_G00_40_021 sur le contexte.*/
	Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	// The empty stream for a null block makes findFirst return empty, so the field value becomes
	// null rather than raising an exception.
	IMessageFieldAlphanum s21_G00_40_021 = ctxtStream.map(b -> b.getField(19))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull).findFirst().orElse(null);
	/*On position s21_G00_40_007 sur le contexte.*/
	Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	IMessageFieldAlphanum s21_G00_40_007 = ctxtStream1.map(b -> b.getField(6))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull).findFirst().orElse(null);
	/*Condition de la règle*/
Boolean result = false;
// Corps de la règle.
result = (Operators.eq(s21_G00_40_021, "14") ? Operators.eq(s21_G00_40_007, "92"): true);
// Trace: index 19 "14" with index 6 "92" succeeds, while index 19 "14" with index 6 "03" fails.
// With index 19 "11", the ternary's true arm is chosen and the index-6 value is not checked.
if (result) {
ruleResult = IRule.SUCCESS;
} else {
// When the block has no alphanumeric index-19 field, a field with no value is created for the
// subject id so that RuleFailure still gets a located element.
if (getSubject(context) == null) {
IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
ruleResult = new RuleFailure(this, subject, context, MESSAGE);
} else {
ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
}
}
return ruleResult;
}
}
