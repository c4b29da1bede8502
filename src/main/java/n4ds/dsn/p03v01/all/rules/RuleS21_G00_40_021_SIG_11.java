/*
 * Checks one S21.G00.40 block: when the field at index 6 is "02", "03" or "92" and the field at
 * index 7 is "99", the field at index 19 must be present. Blocks outside that combination pass
 * regardless of index 19. Unlike the neighbouring rules, a miss is reported as not blocking. The
 * failure is attached to the index-19 field, which in the failing case is usually absent. In that
 * case run builds a field from the subject description, placed at the block's first line.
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
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_021_SIG_11 implements IRuleWithId, StructureConstants {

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
	 * Reads the index-19 field for failure reporting. It returns null when the block is null or
	 * the field is missing or not alphanumeric, which is the case this rule most often fails on.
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
		return "S21.G00.40.021/SIG-11";
	}

	public final static int ID = 232;
	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	/**
	 * Supplies the line number for a field built from the subject description. The block must be
	 * non-null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Never returns; any caller asking this rule for its used data gets
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("shouldn't be used");
	}
public RuleS21_G00_40_021_SIG_11 (StandardAccessor modelAccessor) {
	this.context = modelAccessor.getBlockDescription("S21.G00.40");
	this.subject = modelAccessor.getFieldDescription("S21.G00.40.021");
	this.messageElementFactory = new MessageElementFactory(modelAccessor);
	this.modelAccessor = modelAccessor;
	this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
	// NOT_BLOCKING makes getCriticity report this rule as a non-blocking check, in contrast to the
	// BLOCKING rules built the same way.
	this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
}
	public static final String MESSAGE =
	"Vous avez déclaré une \"Nature du contrat - S21.G00.40.007\" de type \"02 - Contrat de travail à durée déterminée de droit privé\", \"03 - Contrat de mission (contrat de travail temporaire)\" ou \"92 - Contrat d'engagement maritime à durée déterminée\", non concernée par un Dispositif de politique publique et conventionnel (S21.G00.40.008) sans préciser de motif de recours (S21.G00.40.021). Ceci n'est pas admis.";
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
	/*On position s21_G00_40_007 sur le contexte.*/
	Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	// Each of the three reads maps a one-element or empty stream through getField and keeps only
	// alphanumeric fields, so a null block or a wrong field type gives null.
	IMessageFieldAlphanum s21_G00_40_007 = ctxtStream.map(b -> b.getField(6))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull).findFirst().orElse(null);
	/*On position s21_G00_40_008 sur le contexte.*/
	Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	IMessageFieldAlphanum s21_G00_40_008 = ctxtStream1.map(b -> b.getField(7))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull).findFirst().orElse(null);
	/*On position s21_G00_40_021 sur le contexte.*/
	Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	IMessageFieldAlphanum s21_G00_40_021 = ctxtStream2.map(b -> b.getField(19))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull).findFirst().orElse(null);
	/*Condition de la règle*/
Boolean result = false;
// Corps de la règle.
result = (Operators.in(s21_G00_40_007, Arrays.asList("02","03","92")) && Operators.eq(s21_G00_40_008, "99") ? BuiltinFunctions.isPresent(s21_G00_40_021): true);
// Trace: index 6 "02" and index 7 "99" with index 19 missing makes isPresent decide the result, so
// the rule fails. Index 6 "01", or index 7 "64", makes the && false, so the rule succeeds whatever
// index 19 holds.
if (result) {
ruleResult = IRule.SUCCESS;
} else {
// In the typical failure the index-19 field is missing, so this branch creates a field with a null
// value under the subject's qualified id, placed at the block's first line.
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
