/*
 * Validates the first name in an S89.G00.91 block, and its pairing with the family name, as one
 * blocking rule. run reads field index 3 as the first name and field index 1 as the family name.
 * It passes them to PrenomControleurUtil and CoupleNomPrenomControleurUtil, then folds any pair
 * failure into the first-name checker so that a single failure carries every message. A first name
 * that is missing or has no string value passes without any check.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

public class RuleS89_G00_91_004_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 27;
	public static final String MESSAGE = "Error";
	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	public RuleS89_G00_91_004_CSL_11(StandardAccessor modelAccessor) {
	this.context = modelAccessor.getBlockDescription("S89.G00.91");
	this.subject = modelAccessor.getFieldDescription("S89.G00.91.004");
	this.messageElementFactory = new MessageElementFactory(modelAccessor);
	this.modelAccessor=modelAccessor;
	this.ruleCriticity= RuleCriticity.BLOCKING;
	}
	public int getUniqueId(){
	return ID;
	}
	/**
	 * Ids of the fields the rule reads, kept as plain strings. getUsedData does not build
	 * descriptions from them and throws UnsupportedOperationException instead, so callers must not
	 * ask this rule for its used data.
	 */
	public static final String[] USED_DATA = {
		"S89.G00.91.004",
		"S89.G00.91.002",
	};
	public List<FieldDescription> getUsedData(){
		throw new UnsupportedOperationException("shouldn't be used");
	}
	public MessageElementDescription getDeepestAncestor(){
	return deepestAncestor;
	}
	public BlockDescription getContext(){
	return context;
	}
	public RuleCriticity getCriticity(){
	return ruleCriticity;
	}
	public String getCode() {
		return "S89.G00.91.004/CSL-11";
	}
	public FieldDescription getSubject() {
		return subject;
	}
	/**
	 * Returns field index 3 when it is alphanumeric. It returns null when the block is null, the
	 * field is absent or the field is of another type. The one-element stream exists only to
	 * absorb a null block.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock current;
		current = context;
		IMessageFieldAlphanum s89_G00_91_004 = null;
		Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of(current);
		Stream<IMessageFieldAlphanum> s89_G00_91_004Stream = currentStream.map(b -> b.getField(3))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		s89_G00_91_004 = s89_G00_91_004Stream.findFirst().orElse(null);
	return s89_G00_91_004;
	}
	/**
	 * Line where the block starts; context must not be null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
	return context.getFirstLine();
	}
	public IRuleResult run(IMessageBlock block) {
	final IMessageField<?> nomFamilleFr4 = block.getField(1);
	final IMessageField<?> prenomFr5 = block.getField(3);
	// Both checkers are created anew on each call, so no verdict or message carries over from one
	// block to the next.
	PrenomControleurUtil controleur = new PrenomControleurUtil();
	CoupleNomPrenomControleurUtil controleur2 = new CoupleNomPrenomControleurUtil();
	
	if (prenomFr5 != null && prenomFr5.getValueAsString() != null) {
			String prenom = prenomFr5.getValueAsString();
			controleur.controlePrenom(prenom);
		// The pair check runs only when the family name also has a string value; otherwise the
		// first-name check alone decides.
		if(nomFamilleFr4 != null && nomFamilleFr4.getValueAsString() != null) {
			String nom = nomFamilleFr4.getValueAsString();
			controleur2.controleCoupleNomPrenom(nom, prenom);
			// Merge the name/first-name pair failures into the first-name report
			if(!controleur2.getResultatRetourControle()) {
				// Marking the first-name checker as failed makes the test below true even when
				// only the pair check found a problem, and its message text then includes the
				// copied pair messages.
				controleur.setResultatRetourControle(false);
				for (String msg : controleur2.getMessagesRetourControle()) {
					controleur.getMessagesRetourControle().add(msg);
				}
			}
		}
		// The non-short-circuit | evaluates both flags. The failure is reported on the first-name
		// field, with text built from the first-name checker's messages.
		if(!controleur.getResultatRetourControle() | !controleur2.getResultatRetourControle()) {
    			return new RuleFailure(this, prenomFr5, block, controleur.messagesRetourControleToString());
		}	
			return IRule.SUCCESS;
		}
	
		// Reached only when field index 3 is missing or holds no string value.
		return IRule.SUCCESS;
	}
}
