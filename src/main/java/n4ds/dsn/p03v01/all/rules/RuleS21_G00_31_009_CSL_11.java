/*
 * Checks the name field at index 2 of an S21.G00.31 block with the same-package helper
 * NomControleurUtil. When the field at index 3 holds a value, it also checks the pair the two
 * fields form with CoupleNomPrenomControleurUtil. run reads both fields directly from the block by
 * index and merges the pair check into the name checker's result and messages. It returns
 * IRule.SUCCESS or a blocking RuleFailure whose text comes from the checkers rather than MESSAGE.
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

public class RuleS21_G00_31_009_CSL_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 55;
	public static final String MESSAGE = "Error";

	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Ids of the two fields the check reads, found at block indexes 2 and 3 in run.
	 */
	public static final String[] USED_DATA = new String[] { "S21.G00.31.009", "S21.G00.31.010" };

	public RuleS21_G00_31_009_CSL_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.31");
		this.subject = modelAccessor.getFieldDescription("S21.G00.31.009");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Returns the most precise ancestor used in this rule.
	 * 
	 * @return the most precise ancestor used in this rule.
	 */
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}

	@Override
	public BlockDescription getContext() {
		return context;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.31.009/CSL-11";
	}

	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Supports nullable values.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		// Context root
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_31_009 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// A null block, or a field at index 2 that is not alphanumeric, gives null.
		Stream<IMessageFieldAlphanum> s21_G00_31_009Stream = ctxtStream.map(b -> b.getField(2))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_31_009 = s21_G00_31_009Stream.findFirst().orElse(null);
		return s21_G00_31_009;
	}

	/**
	 * To be used when
	 * {@link RuleS21_G00_31_009_CSL_11#getSubject(IMessageBlock)} is null.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock block) {
		// Fields are taken by position: index 2 is the name and index 3 the first name, and either
		// may be null when absent.
		final IMessageField<?> nomFamilleTraite = block.getField(2);
		final IMessageField<?> prenomTraite = block.getField(3);
		// Both checkers are created on each call, so no result or message state carries over
		// between blocks.
		final NomControleurUtil controleur = new NomControleurUtil();
		final CoupleNomPrenomControleurUtil controleur2 = new CoupleNomPrenomControleurUtil();

		// A missing name field, or one without a value, passes outright even if a first name is
		// present.
		if (nomFamilleTraite == null || nomFamilleTraite.getValueAsString() == null) {
			return IRule.SUCCESS;
		}
 else {
			final String nom = nomFamilleTraite.getValueAsString();
			controleur.controleNom(nom);
			// The pair check runs only when the first name has a value; otherwise only the name
			// check counts.
			if (prenomTraite != null && prenomTraite.getValueAsString() != null) {
				final String prenom = prenomTraite.getValueAsString();
				controleur2.controleCoupleNomPrenom(nom, prenom);

				// When the pair check fails, its flag and messages are copied into the name
				// checker, so messagesRetourControleToString later reports both checks in one
				// text.
				if (controleur2.getResultatRetourControle() == false) {
					controleur.setResultatRetourControle(false);
					for (final String msg : controleur2.getMessagesRetourControle()) {
						controleur.getMessagesRetourControle().add(msg);
					}
				}

			}

			// Fails when either checker reports false; the failure points at the name field and
			// uses the merged messages as its text.
			if (controleur.getResultatRetourControle() == false | controleur2.getResultatRetourControle() == false) {
				return new RuleFailure(this, nomFamilleTraite, block, controleur.messagesRetourControleToString());
			}

		}

		return IRule.SUCCESS;
	}

}
