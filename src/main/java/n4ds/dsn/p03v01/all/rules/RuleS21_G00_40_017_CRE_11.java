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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * State is fixed at construction; run reads only the block passed to it and the stored accessor.
 */
public class RuleS21_G00_40_017_CRE_11 implements IRuleWithId, StructureConstants {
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
	 * Cette règle est l'identifiant numérique 220
	 */
	public static final int ID = 220;

	/**
	 * Message d'erreur associé à l'action de cette règle de vérification.
	 */
	public static final String MESSAGE = "La valeur renseignée n\'est pas présente dans la table de nomenclature IDCC des Conventions collectives nationales de la DGT. Ceci n\'est pas admis.";

	/**
	 * Plus profond ancêtre commun
	 */
	private final MessageElementDescription deepestAncestor;

	/**
	 * Kept because run passes it to BuiltinFunctions.isInExternalRef for the reference lookup.
	 */
	private final StandardAccessor modelAccessor;

	/**
	 * Constructeur.
	 *
	 * @param modelAccessor       Description DSN
	 */
	public RuleS21_G00_40_017_CRE_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		// Used on failure to build a placeholder element when S21.G00.40.017 is missing.
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.017");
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
	 * Gives the alphanumeric field at position 15, or null when the block is null or the position
	 * holds no field of that type.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_40_017 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_017Stream = ctxtStream.map(b -> b.getField(15)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_40_017 = s21_G00_40_017Stream.findFirst().orElse(null);
		return s21_G00_40_017;
	}

	/**
	 * Line for the placeholder subject; the block must not be null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Position 15 holds S21.G00.40.017. The position is not the id suffix (017 maps to 15), so
		// it has to be checked against the block layout.
		Stream<IMessageFieldAlphanum> s21_G00_40_017Stream = ctxtStream.map(b -> b.getField(15)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_40_017 = s21_G00_40_017Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		Boolean result = false;
			// An absent 017 passes, so the reference lookup runs only on a present value. A
			// present value that is not in the reference gives false and a failure.
			result = BuiltinFunctions.isPresent(s21_G00_40_017) ? (BuiltinFunctions.isInExternalRef(modelAccessor,"csv://NEODESP27-IDCC-P27V01#1",s21_G00_40_017)) : true ;

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// A missing field gets a null-valued placeholder on the block's first line so the
			// failure always names an element.
			if (getSubject(context) == null) {
				IMessageField<?> subject = messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				// The same text as MESSAGE; both must change together.
				ruleResult = new RuleFailure(this, subject, context, "La valeur renseignée n\'est pas présente dans la table de nomenclature IDCC des Conventions collectives nationales de la DGT. Ceci n\'est pas admis.");
			}
			else {
				ruleResult = new RuleFailure(this, getSubject(context), context, "La valeur renseignée n\'est pas présente dans la table de nomenclature IDCC des Conventions collectives nationales de la DGT. Ceci n\'est pas admis.");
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
		return "S21.G00.40.017/CRE-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
