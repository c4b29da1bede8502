package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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
 * Blocking structural check on the postal code S21.G00.30.009, delegated to CodePostalUtil. A
 * missing field or a null value always passes.
 */
public class RuleS21_G00_30_009_CSL_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 8;
	public static final String MESSAGE = "Error";
	/**
	 * Lists the one field that run reads. getUsedData does not return it.
	 */
	public static final String[] USED_DATA = { "S21.G00.30.009" };

	private MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_30_009_CSL_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.30.009");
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
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.30.009/CSL-11";
	}

	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}
	/**
	 * This function uses a IMessageBlock as a context and return a typed subject
	 * (alphanum field)
	 * 
	 * @param context The message block operated by the rule executor
	 * @return A typed subject (alphanum field)
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageFieldAlphanum codePostal = null;
		// A null context gives an empty stream and a null result. A missing or non-alphanumeric
		// field also gives null.
		Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
		Stream<IMessageFieldAlphanum> codePostalStream = blockStream.map(b -> b.getField(S21_G00_30_009)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		codePostal = codePostalStream.findFirst().orElse(null);
		return codePostal;
	}
	/**
	 * This function uses a IMessageBlock as a context and return a best line number
	 * for subject
	 * 
	 * @param context The message block operated by the rule executor
	 * @return line number for subject
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		// The context is dereferenced directly, so it must not be null.
		return context.getFirstLine();
	}
	/**
	 * Méthode d'analyse du bloc DSN vérifiant que les structures des codes postaux sont respectées
	 * 
	 * @param block Bloc DSN à vérifier.
	 * @return Une structure RuleFailure précisant si la règle est vérifiée, et le
	 *         cas échéant le message d'erreur correspondant.A RuleResult indicating
	 *         if the rule is verified and the corresponding error message otherwise
	 */
	@Override
	public IRuleResult run(IMessageBlock block) {

		// The block is dereferenced with no null check, so a null block throws
		// NullPointerException.
		IMessageField<?> rubriqueTraitee = block.getField(S21_G00_30_009);

		// The controller's result is read only after controleCodePostal has run on it. The two
		// calls must stay in that order.
		CodePostalUtil controleur = new CodePostalUtil();

		// Only null is skipped. An empty string is still handed to the controller.
		if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
			controleur.controleCodePostal(rubriqueTraitee.getValueAsString());

			if (!controleur.getResultatRetourControle()) {
				// The failure text is built from the controller's own messages, so it can differ
				// from call to call.
				return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
			} else {
				return SUCCESS;
			}
		} else {
			return SUCCESS;
		}
	}
}
