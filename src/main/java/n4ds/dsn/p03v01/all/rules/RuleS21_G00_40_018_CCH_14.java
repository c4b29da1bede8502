/*
 * Checks an S21.G00.40 block against the root block five parent steps above it. When
 * S21.G00.40.018 is present, "018 equals 300" must have the same truth value as "S10.G00.00.007
 * equals 02". The constructor resolves descriptions once. run reads 018 from the given block,
 * climbs parents to read 007, and compares the two tests. On failure it reports 018, or an empty
 * placeholder on the block's first line. The private getSubject(IMessageBlock) repeats run's
 * lookup of 018 for that report.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * State is fixed at construction, and run reads only the block it is given and that block's
 * ancestors.
 */
public class RuleS21_G00_40_018_CCH_14 implements IRuleWithId, StructureConstants {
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
	 * Cette règle est l'identifiant numérique 221
	 */
	public static final int ID = 221;

	/**
	 * Message d'erreur associé à l'action de cette règle de vérification.
	 */
	public static final String MESSAGE = "Vous ne pouvez pas déposer sur Net-entreprises de déclaration relative à un salarié affilié à la MSA pour le risque maladie.\nDe même vous ne pouvez pas déclarer qu\'un salarié est affilié à la MSA pour le risque maladie si vous déposez sa déclaration sur Net-entreprises.\nLe point de dépot à utiliser pour les salariés affiliés à la MSA pour le risque maladie est celui de la MSA.";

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
	public RuleS21_G00_40_018_CCH_14(StandardAccessor modelAccessor) {
		// Fields of this block are read by position, so run expects an S21.G00.40 block.
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.018");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);

		this.modelAccessor = modelAccessor;

		// The ancestor is S10.G00.00 rather than the context block because the rule also reads a
		// field held in that higher block.
		this.deepestAncestor = modelAccessor.getFieldDescription("S10.G00.00");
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
	 * Gives the alphanumeric field at position 16 (S21.G00.40.018), or null when the block is null
	 * or the position holds no field of that type.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_40_018 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_018Stream = ctxtStream.map(b -> b.getField(16)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_40_018 = s21_G00_40_018Stream.findFirst().orElse(null);
		return s21_G00_40_018;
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
		Stream<IMessageFieldAlphanum> s21_G00_40_018Stream = ctxtStream.map(b -> b.getField(16)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_40_018 = s21_G00_40_018Stream.findFirst().orElse(null);
		// A fresh stream is needed because the first one was consumed by findFirst.
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Each map(getParent) climbs one level. The stream names record the expected chain
		// S21.G00.30, S21.G00.11, S21.G00.06, S20.G00.05, S10.G00.00. A null parent at any step is
		// filtered out, which leaves the stream empty and makes s10_G00_00_007 null.
		Stream<IMessageBlock> _s21_G00_30Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s10_G00_00Stream = _s20_G00_05Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		// Position 6 of the root block holds S10.G00.00.007.
		Stream<IMessageFieldAlphanum> s10_G00_00_007Stream = _s10_G00_00Stream.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s10_G00_00_007 = s10_G00_00_007Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		Boolean result = false;
			// With 018 present, the two equality tests must agree. For example, 018 = "300" with
			// 007 = "01" gives true == false and a failure. 018 = "100" with 007 = "02" also
			// fails. 018 = "100" with 007 = "01" gives false == false and passes. An absent 018
			// always passes.
			result = BuiltinFunctions.isPresent(s21_G00_40_018) ? (Operators.eq(s21_G00_40_018,"300") == Operators.eq(s10_G00_00_007,"02")) : true ;

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// When 018 is missing, a null-valued placeholder is created on the block's first line
			// so the failure still names an element.
			if (getSubject(context) == null) {
				IMessageField<?> subject = messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				// The same text as MESSAGE, newlines included; both must change together.
				ruleResult = new RuleFailure(this, subject, context, "Vous ne pouvez pas déposer sur Net-entreprises de déclaration relative à un salarié affilié à la MSA pour le risque maladie.\nDe même vous ne pouvez pas déclarer qu\'un salarié est affilié à la MSA pour le risque maladie si vous déposez sa déclaration sur Net-entreprises.\nLe point de dépot à utiliser pour les salariés affiliés à la MSA pour le risque maladie est celui de la MSA.");
			}
			else {
				ruleResult = new RuleFailure(this, getSubject(context), context, "Vous ne pouvez pas déposer sur Net-entreprises de déclaration relative à un salarié affilié à la MSA pour le risque maladie.\nDe même vous ne pouvez pas déclarer qu\'un salarié est affilié à la MSA pour le risque maladie si vous déposez sa déclaration sur Net-entreprises.\nLe point de dépot à utiliser pour les salariés affiliés à la MSA pour le risque maladie est celui de la MSA.");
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
		return "S21.G00.40.018/CCH-14";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
