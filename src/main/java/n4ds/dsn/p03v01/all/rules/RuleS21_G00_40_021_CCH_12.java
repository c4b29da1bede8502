/*
 * Checks one S21.G00.40 block. When the field at index 19 holds "11", the block passes only if the
 * field at index 6 equals "03" or the field at index 7 is one of "64", "65" or "81"; any other
 * value at index 19 passes at once. The constructor resolves the block and field descriptions from
 * the model accessor once, and run reads the three fields afresh on each call. A pass returns
 * IRule.SUCCESS. A miss returns a blocking RuleFailure that carries MESSAGE and points at the
 * index-19 field, or at a field built from the subject description when the block lacks it.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_021_CCH_12 implements IRuleWithId, StructureConstants {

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
	 * Finds the index-19 field of the given block again, for failure reporting. It yields null
	 * when the block is null, when the field is missing, or when it is not alphanumeric, because
	 * isInstance rejects null before the cast.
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
		return "S21.G00.40.021/CCH-12";
	}

	public final static int ID = 230;
	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	/**
	 * Gives the failure position when no subject field exists. It needs a non-null block, since it
	 * calls getFirstLine on it directly.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so callers cannot ask this rule to list its inputs.
		throw new UnsupportedOperationException("shouldn't be used");
	}
public RuleS21_G00_40_021_CCH_12 (StandardAccessor modelAccessor) {
	// Descriptions are looked up by qualified id once here, and getContext and getSubject return
	// these same objects on every later call.
	this.context = modelAccessor.getBlockDescription("S21.G00.40");
	this.subject = modelAccessor.getFieldDescription("S21.G00.40.021");
	this.messageElementFactory = new MessageElementFactory(modelAccessor);
	this.modelAccessor = modelAccessor;
	this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
	this.ruleCriticity = RuleCriticity.BLOCKING;
}
	public static final String MESSAGE =
	"Vous avez déclaré un motif de recours '11' pour un contrat d'une autre nature que \"contrat de mission (contrat temporaire)\" ou qui n'a pas été conclu dans le cadre d'un \"contrat d'apprentissage entreprises artisanales ou de moins de 11 salariés (loi du 3 janvier 1979)\", ou d'un \"contrat d'apprentissage entreprises non inscrites au répertoire des métiers d'au moins 11 salariés (loi de 1987)\" ou d'un \"contrat d'apprentissage secteur public (Loi de 1992). Ceci n'est pas admis.";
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
	// Each read wraps the block in a one-element or empty stream, so a null block or a
	// non-alphanumeric field ends as null instead of throwing.
	IMessageFieldAlphanum s21_G00_40_021 = ctxtStream.map(b -> b.getField(19))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull).findFirst().orElse(null);
	/*On position s21_G00_40_007 sur le contexte.*/
	Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	IMessageFieldAlphanum s21_G00_40_007 = ctxtStream1.map(b -> b.getField(6))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull).findFirst().orElse(null);
	/*On position s21_G00_40_008 sur le contexte.*/
	Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	IMessageFieldAlphanum s21_G00_40_008 = ctxtStream2.map(b -> b.getField(7))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull).findFirst().orElse(null);
	/*Condition de la règle*/
Boolean result = false;
// Corps de la règle.
result = (Operators.eq(s21_G00_40_021, "11") ? (Operators.eq(s21_G00_40_007, "03") || Operators.in(s21_G00_40_008, Arrays.asList("64","65","81"))): true);
// Trace: index 19 "11", index 6 "01" and index 7 "64" give false || true, so the rule succeeds.
// With index 7 "99", both tests fail and the else branch runs. An index-19 value other than "11"
// takes the ternary's true arm.
if (result) {
ruleResult = IRule.SUCCESS;
} else {
// When the subject field is null, a field with a null value is created from the subject's full
// qualified id and placed at the block's first line. This lets the failure still report a
// position.
if (getSubject(context) == null) {
IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
ruleResult = new RuleFailure(this, subject, context, MESSAGE);
} else {
// The failure names this rule, the offending field, the whole block and the fixed MESSAGE text.
ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
}
}
return ruleResult;
}
}
