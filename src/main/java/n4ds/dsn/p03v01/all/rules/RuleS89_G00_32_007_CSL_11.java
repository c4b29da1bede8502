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

/**
 * Checks S89.G00.32.007 with LigneDistributionControleurUtil; the failure text comes from that
 * controller, not from MESSAGE.
 */
public class RuleS89_G00_32_007_CSL_11 implements IRuleWithId, StructureConstants {
	// ------------------------------ ATTRIBUTS ------------------------------

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * L'identifiant de la règle (positif ou nul).
	 */
	public static final int ID = 69;
	/**
	 * Le message associé à la règle.
	 */
	public static final String MESSAGE = "Error";
	private MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;
	/**
	 * Les données utilisées par la règle.
	 */
	public static final String[] USED_DATA = { "S89.G00.32.007" };
	// ------------------------------ CONSTRUCTEURS ------------------------------

	/**
	 * Le constructeur de la règle RuleS89_G00_32_007_CSL_11.
	 *
	 * @param modelAccessor
	 *               objet d'accès aux informations métier.
	 */
	public RuleS89_G00_32_007_CSL_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.32");
		this.subject = modelAccessor.getFieldDescription("S89.G00.32.007");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}

	public List<FieldDescription> getUsedData() {
		// Always throws; callers must not rely on it for this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}

	public BlockDescription getContext() {
		return this.context;
	}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S89.G00.32.007/CSL-11";
	}

	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * @param context
	 * @return le champ demandé parmi les fils de ce contexte
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s89_G00_32_007 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Index 6 is .007, the field number minus one.
		final Stream<IMessageFieldAlphanum> s89_G00_32_007Stream = ctxtStream.map(b -> b.getField(6))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s89_G00_32_007 = s89_G00_32_007Stream.findFirst().orElse(null);
		return s89_G00_32_007;
	}

	/**
	 * @param context
	 * @return le bon numéro de ligne du champ à retourner
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		// Par défaut, retourner le premier déclaré (pas de contrainte spécifique)
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock block) {
		IRuleResult result = null;

		// block must be non-null. The field is read without the alphanumeric filter of getSubject,
		// so any field type at index 6 is checked through getValueAsString.
		final IMessageField<?> rubriqueTraitee = block.getField(6);
		// A fresh controller per call keeps results and messages from one block out of the next.
		final LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();

		// Only a missing field or a null value skips the check; any other value, blank text
		// included, goes to the controller.
		if (rubriqueTraitee == null || rubriqueTraitee.getValueAsString() == null) {
			// Si le champ n'est pas rempli, on considère que tout va bien, contrôle réservé à un champ rempli
			result = IRule.SUCCESS;
		}
		else {
			// contrôle de la rubrique S89.G00.32.007
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
			// Read only after controleLigneDistribution has run on this value.
			if (controleur.getResultatRetourControle()) {
				result = IRule.SUCCESS;
			}
			else {
				// The failure carries the controller's messages and points at the checked field.
				result = new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
			}
		}

		return result;
	}
}
