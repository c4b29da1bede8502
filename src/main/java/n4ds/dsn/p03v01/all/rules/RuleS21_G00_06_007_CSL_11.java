/*
 * Runs the CSL-11 check on the field at index 5 of a block, using the same controller as the check
 * on index 4. run passes the field's string value to a new LigneDistributionControleurUtil and
 * returns a RuleFailure with the controller's messages when its result flag is false. An absent
 * field or a null value returns IRule.SUCCESS without checking. The constructor resolves the block
 * and field descriptions once with BLOCKING criticity, and the getters only read them. Each call
 * builds a fresh controller, so no state passes from one block to the next.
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

/**
 *Constante S21.G00.06.007 {CSL-11}
 * <ul>
 * <li> Si présent tester avec contrôleur CSL-11 du groupe 06 sur la rubrique S21.G00.06.007 </li>
 * </ul>
 */
public class RuleS21_G00_06_007_CSL_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 6;

	/** Message d'erreur "Error".*/
	public static final String MESSAGE = "Error";
	/** Ancêtre le plus profond des éléments traités par la règle*/
	private MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public static final String[] USED_DATA = { "S21.G00.06.007" };

	/**
	 * Descriptions are looked up once by dotted id; run afterwards works only with the block and
	 * the field index 5.
	 */
	public RuleS21_G00_06_007_CSL_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.06");
		this.subject = modelAccessor.getFieldDescription("S21.G00.06.007");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

	public BlockDescription getContext() {
		return context;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.06.007/CSL-11";
	}

	public FieldDescription getSubject() {
		return subject;
	}
	
	/**
	 * Turns a null block into an empty stream so the result is null rather than an exception. It
	 * then keeps field index 5 only if it is an IMessageFieldAlphanum, so an absent or differently
	 * typed field also gives null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctx = context;
		IMessageFieldAlphanum s21_G00_06_007 = null;
		Stream<IMessageBlock> ctxStream = ctx == null ? Stream.empty() : Stream.of(ctx);
		Stream<IMessageFieldAlphanum> s21_G00_06_007Stream = ctxStream.map(b -> b.getField(5)) //
				.filter(IMessageFieldAlphanum.class::isInstance) //
				.map(IMessageFieldAlphanum.class::cast) //
				.filter(Objects::nonNull);
				s21_G00_06_007 = s21_G00_06_007Stream.findFirst().orElse(null);
		return s21_G00_06_007;
	}

	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	@Override
	public IRuleResult run(IMessageBlock block) {
		// Index 5 is the position getSubject(IMessageBlock) also reads; getField is called on the
		// block directly, so it must not be null.
		IMessageField<?> rubriqueTraitee = block.getField(5);
		LigneDistributionControleurUtil controleur =  new LigneDistributionControleurUtil();

		/*
		 * Appel controleur CSL-11 du groupe 06 sur la rubrique S21.G00.06.007
		 */
		if ( rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null  ) {
			// The controller must check the value before getResultatRetourControle and
			// messagesRetourControleToString are called, since both describe this value; the
			// failure carries the controller's text instead of MESSAGE.
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
			if (!controleur.getResultatRetourControle()) {
				return new RuleFailure(this,  rubriqueTraitee, block, controleur.messagesRetourControleToString());
			}
		} else { /* Contrôle satisfait si la rubrique est vide */
			// A missing field or null value counts as satisfied, so only a supplied value can make
			// the rule fail.
			return IRule.SUCCESS;
		}

		return IRule.SUCCESS;
	}
}
