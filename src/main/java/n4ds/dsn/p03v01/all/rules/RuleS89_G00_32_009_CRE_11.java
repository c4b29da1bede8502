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

//////////////////////////////////
// CONDITION	: S89.G00.32.009 : ##EXT lien externe('NEODESP27-INSEE-P27V01','S89.G00.32.009', 1)
// CRITICITE: BLOQUANT
//////////////////////////////////

public class RuleS89_G00_32_009_CRE_11 implements IRuleWithId, StructureConstants {
	// ------------------------------ ATTRIBUTS ------------------------------

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	/**
	 * Used only on the failure path, to create a placeholder when 009 is not in the block.
	 */
	private final MessageElementFactory messageElementFactory;
	/** l'identifiant de la règle (positif ou nul). */
	public static final int ID = 566;
	/** le message associé à la règle. */
	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table des codes officiels géographiques de l'INSEE. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	/**
	 * Kept because run passes it to isInExternalRef for the reference lookup.
	 */
	private final StandardAccessor modelAccessor;

	// ------------------------------ CONSTRUCTEURS ------------------------------

	/**
	 * Constructeur de la classe RuleS89_G00_32_009_CRE_11.
	 *
	 * @param modelAccessor
	 *               objet d'accès aux informations métier.
	 */
	public RuleS89_G00_32_009_CRE_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.32");
		this.subject = modelAccessor.getFieldDescription("S89.G00.32.009");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Resolved from the block identifier S89.G00.32 and returned unchanged by
		// getDeepestAncestor.
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.32");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return this.context;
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
		IMessageFieldAlphanum s89_G00_32_009 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Field 009 sits at index 8, one less than its suffix. A null block, or a field that is
		// not alphanumeric, yields null.
		final Stream<IMessageFieldAlphanum> s89_G00_32_009Stream = ctxtStream.map(b -> b.getField(8))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s89_G00_32_009 = s89_G00_32_009Stream.findFirst().orElse(null);
		return s89_G00_32_009;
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
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Only one field is needed, so a single stream is built and consumed once by findFirst.
		final Stream<IMessageFieldAlphanum> s89_G00_32_009Stream = ctxtStream.map(b -> b.getField(8))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final IMessageFieldAlphanum s89_G00_32_009 = s89_G00_32_009Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = Boolean.FALSE;

		// calcul du résultat de la regle
		result = BuiltinFunctions.isPresent(s89_G00_32_009) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-INSEE-P27V01#1", s89_G00_32_009) : Boolean.TRUE;

		// The ternary above means a value failing isPresent gives TRUE and never fails the rule.
		// Otherwise the result is exactly what isInExternalRef returns for the value.
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else {
			// s'il n'y a pas de champ remonté comme sujet de la règle, il faut créer un MessageField à partir du subject
			if (getSubject(context) == null) {
				// The placeholder takes the full qualified id of 009 with a null value, and its
				// localizer is set to the block's first line.
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			}
			else {
				// getSubject is evaluated again here and returns the same field that the null
				// check found.
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		// Literal code combining the field identifier and the rule suffix.
		return "S89.G00.32.009/CRE-11";
	}

	public List<FieldDescription> getUsedData() {
		// Any call throws UnsupportedOperationException, so this rule offers no used-data list.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
