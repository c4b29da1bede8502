/*
 * Checks one S21.G00.40 block of a DSN message: when field S21.G00.40.014 holds a value other than
 * "20", "41" or "42", field S21.G00.40.044 must be absent. The constructor resolves the block and
 * field descriptions once from the StandardAccessor. run then reads both fields directly from the
 * given block and returns either IRule.SUCCESS or a RuleFailure carrying the text of MESSAGE. The
 * private getSubject(IMessageBlock) repeats run's lookup of S21.G00.40.014 so a failure can point
 * at that field, or at an empty placeholder on the block's first line when the field is missing.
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

/**
 * Every field is set in the constructor and never changed, so run keeps no state between calls.
 */
public class RuleS21_G00_40_014_CCH_12 implements IRuleWithId, StructureConstants {
	/**
	 * Criticité de la règle.
	 */
	private final RuleCriticity ruleCriticity;

	/**
	 * Bloc contextuel de la règle. C'est le bloc le plus profond commun aux éléments de l'hypothèse et du raisonnement de la règle.
	 */
	private final BlockDescription context;

	/**
	 * Element sujet de la règle si présent. Pour obtenir la valeur, utiliser getSubject(message context).
	 */
	private final FieldDescription subject;

	/**
	 * Fabrique pour demander la création d'instances IMessageElement si besoin.
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * Cette règle est l'identifiant numérique 219
	 */
	public static final int ID = 219;

	/**
	 * Message d'erreur associé à l'action de cette règle de vérification.
	 */
	public static final String MESSAGE = "Vous avez renseigné la rubrique « Salarié à temps partiel cotisant à temps plein - S21.G00.40.044 » alors que la rubrique « Modalité d\'exercice du temps de travail - S21.G00.40.014 » est renseignée avec une valeur différente de « 20 - Temps partiel », « 41 - Temps partiel de droit » et « 42 - Temps partiel de droit pour enfant ». Ceci n\'est pas admis. ";

	/**
	 * Plus profond ancêtre commun
	 */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Constructeur.
	 *
	 * @param modelAccessor       Description DSN
	 */
	public RuleS21_G00_40_014_CCH_12(StandardAccessor modelAccessor) {
		// run reads fields by position inside the block it receives, so it expects a block of this
		// S21.G00.40 kind.
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		// This description is used only on failure, to build a placeholder element when
		// S21.G00.40.014 is missing from the block.
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.014");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);

		this.modelAccessor = modelAccessor;

		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		// Fixed at BLOCKING and returned unchanged by getCriticity.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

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
	 * Gives the field at position 13 of the block, or null when the block is null or that position
	 * holds no alphanumeric field; the isInstance filter turns a field of another type into null
	 * instead of a ClassCastException.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_40_014 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_014Stream = ctxtStream.map(b -> b.getField(13)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_40_014 = s21_G00_40_014Stream.findFirst().orElse(null);
		return s21_G00_40_014;
	}

	/**
	 * Line used to place the placeholder subject; the block must not be null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Position 13 holds S21.G00.40.014 and position 40 holds S21.G00.40.044. Positions do not
		// follow the id suffix by a fixed offset (014 is 13, 044 is 40), so each one has to be
		// checked on its own.
		Stream<IMessageFieldAlphanum> s21_G00_40_014Stream = ctxtStream.map(b -> b.getField(13)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_40_014 = s21_G00_40_014Stream.findFirst().orElse(null);
		// A second stream is built because a Stream can be consumed only once, and findFirst has
		// already used up the first.
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_044Stream = ctxtStream1.map(b -> b.getField(40)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_40_044 = s21_G00_40_044Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		Boolean result = false;
			// If 014 is outside {"20","41","42"}, the result is whether 044 is absent; otherwise
			// the rule passes. Example: 014 = "10" with 044 filled gives false and a failure,
			// while 014 = "41" passes whatever 044 holds.
			result = ! Operators.in(s21_G00_40_014, Arrays.asList("20","41","42")) ? (BuiltinFunctions.isAbsent(s21_G00_40_044)) : true ;

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// When S21.G00.40.014 is missing, a field with a null value is created from the
			// subject description and placed on the block's first line, so the failure still has
			// an element to report.
			if (getSubject(context) == null) {
				IMessageField<?> subject = messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				// This literal is the same text as MESSAGE, so any change must be made in both
				// places.
				ruleResult = new RuleFailure(this, subject, context, "Vous avez renseigné la rubrique « Salarié à temps partiel cotisant à temps plein - S21.G00.40.044 » alors que la rubrique « Modalité d\'exercice du temps de travail - S21.G00.40.014 » est renseignée avec une valeur différente de « 20 - Temps partiel », « 41 - Temps partiel de droit » et « 42 - Temps partiel de droit pour enfant ». Ceci n\'est pas admis. ");
			}
			else {
				ruleResult = new RuleFailure(this, getSubject(context), context, "Vous avez renseigné la rubrique « Salarié à temps partiel cotisant à temps plein - S21.G00.40.044 » alors que la rubrique « Modalité d\'exercice du temps de travail - S21.G00.40.014 » est renseignée avec une valeur différente de « 20 - Temps partiel », « 41 - Temps partiel de droit » et « 42 - Temps partiel de droit pour enfant ». Ceci n\'est pas admis. ");
			}
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// The code joins the subject field id with the rule's suffix.
		return "S21.G00.40.014/CCH-12";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
