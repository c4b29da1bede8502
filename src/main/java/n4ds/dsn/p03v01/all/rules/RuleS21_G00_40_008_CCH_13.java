/*
 * Checks one S21.G00.40 block: when the field at index 7 equals "80", the field at index 6 must be
 * "01", "82" or "91". Any other value at index 7 passes. run reads both fields from the given
 * block, evaluates this implication and returns either IRule.SUCCESS or a blocking RuleFailure
 * carrying MESSAGE. The failure is attached to the index-7 field when it can be read as
 * alphanumeric; otherwise it goes to a field built by the MessageElementFactory and placed at the
 * block's first line. All fields are final and set once in the constructor, so run keeps no state
 * between calls.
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

/**
 * Règle S21.G00.40.008/CCH/13.
 */
public class RuleS21_G00_40_008_CCH_13 implements IRuleWithId, StructureConstants {

	/** Criticité de la règle. */
	private final RuleCriticity ruleCriticity;

	/** Bloc de contexte de la règle. */
	private final BlockDescription context;

	/** Champ concerné de la règle. */
	private final FieldDescription subject;

	/** Usine d'éléments de message. */
	private final MessageElementFactory messageElementFactory;

	/** Identifiant unique de la règle S21.G00.40.008/CCH/13. */
	public static final int ID = 200;

	/** Message du résultat en erreur. */
	public static final String MESSAGE = "Vous avez d\u00e9clar\u00e9 un dispositif de politique publique et conventionnel \"80 - Contrat de g\u00e9n\u00e9ration\" et une nature du contrat (S21.G00.40.007) diff\u00e9rente de \"01 - Contrat de travail \u00e0 dur\u00e9e ind\u00e9termin\u00e9e de droit priv\u00e9\", \"82 - Contrat de travail \u00e0 dur\u00e9e ind\u00e9termin\u00e9e de Chantier ou d'op\u00e9ration\" ou \"91 - Contrat d'engagement maritime \u00e0 dur\u00e9e ind\u00e9termin\u00e9e\". Ceci n'est pas admis.";

	/** Ancêtre le plus profond. */
	private final MessageElementDescription deepestAncestor;

	/** Accesseur au modèle. */
	private final StandardAccessor modelAccessor;


	/**
	 * Constructeur.
	 *
	 * @param modelAccessor Accesseur au modèle
	 */
	public RuleS21_G00_40_008_CCH_13(final StandardAccessor modelAccessor) {

		// Descriptions are looked up once by their qualified ids. The factory built from the
		// accessor is used only when a failure needs a placeholder field.
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.008");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");

		// Criticité de la regle
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * Returns ID (200), the numeric identity of the rule, separate from the text code given by
	 * getCode.
	 */
	public int getUniqueId() {
		return ID;
	}

	/**
	 * Block description for S21.G00.40, resolved in the constructor.
	 */
	public BlockDescription getContext() {
		return this.context;
	}

	/**
	 * @return le champ concerné de la règle.
	 */
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Reads the same index-7 field that run tests. It returns null when the block is null, the
	 * field is absent, or the field is not an IMessageFieldAlphanum, since isInstance rejects both
	 * null and other field types.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		final IMessageBlock block = context;
		IMessageFieldAlphanum s21_G00_40_008 = null;

		final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);

		final Stream<IMessageFieldAlphanum> s21_G00_40_008Stream = blockStream
			.map(b -> b.getField(7))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		s21_G00_40_008 = s21_G00_40_008Stream.findFirst().orElse(null);

		return s21_G00_40_008;
	}

	/**
	 * Gives the position for the placeholder field used when the block has no readable subject
	 * field. The block must be non-null here.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {

		final IMessageBlock block = context;
		final IMessageBlock root = block;
		final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		// Field at index 7, named after S21.G00.40.008. A null block, a missing field or a
		// non-alphanumeric field leaves it null.
		final Stream<IMessageFieldAlphanum> s21_G00_40_008Stream = blockStream
			.map(b -> b.getField(7))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_40_008 = s21_G00_40_008Stream.findFirst().orElse(null);
		// A Stream can be consumed only once, so a second stream is built from the same block to
		// read the field at index 6.
		final Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
		final Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = blockStream1
			.map(b -> b.getField(6))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null; // Résultat construit dans la suite.
		// calcul des conditions
		Boolean result = false;

		// Only the value "80" makes the index-6 check apply. For example, 80 with 82 gives true,
		// 80 with 02 gives false, and 10 gives true whatever index 6 holds.
		result = Operators.eq(s21_G00_40_008, "80") ?
			Operators.in(s21_G00_40_007, Arrays.asList("01", "82", "91")) :
			true;

		// On false, the failure points at the index-7 field when it can be read, so the report
		// sits on the field that triggered the check.
		if (result) {
			// SI les conditions sont vraies
			ruleResult = IRule.SUCCESS;
		} else {
			// SI getSubject retourne une valeur absente
			if (getSubject(context) == null) {
				// résultat d'erreur avec un champ "virtuel"
				IMessageField<?> subject =
					(IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),
																  null,
																  // OK CO SI les valeurs prises par l'expression indiquée par "depuis" ne permettent pas de répondre de l'emplacement du champ.
																  new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {// SI getSubject retpurne une valeur présente
				// getSubject is evaluated again instead of reusing s21_G00_40_008. Both read index
				// 7 of the same block, so they give the same field.
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}

	/**
	 * Always BLOCKING, as fixed in the constructor.
	 */
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.40.008/CCH-13";
	}

	/**
	 * Always throws UnsupportedOperationException, so this method cannot be used to list the
	 * fields the rule reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Returns the description resolved in the constructor from the id S21.G00.40.
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

	
}
