/*
 * Validates one field of a block by passing its text to a line-distribution checker, and turns a
 * negative outcome into a blocking failure that carries the checker's own messages. The
 * constructor resolves the block and field descriptions once from the accessor. Run does the
 * per-block work and creates a fresh checker each time, so no check state is kept between blocks.
 */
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
 *  Rule S21_G00_11_016/CSL-11
 *  Message : Error
 *  Subject : S21.G00.11.016
 **/
public class RuleS21_G00_11_016_CSL_11 implements IRuleWithId, StructureConstants {
	
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public final static int ID = 10;
	
	public final static String MESSAGE = "Error";
	
	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	/**
	 * Data code the rule reads, exposed as a static array because getUsedData is not supported.
	 */
	public static final String[] USED_DATA = { "S21.G00.11.016" };

	public RuleS21_G00_11_016_CSL_11(StandardAccessor modelAccessor) {
		super();
		this.context = modelAccessor.getBlockDescription("S21.G00.11");
		this.subject = modelAccessor.getFieldDescription("S21.G00.11.016");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;		
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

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
	    return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.11.016/CSL-11";
	}

	@Override
	public FieldDescription getSubject() {
		return subject;
	}
	
	/**
	 * Returns the field at position 8 of the block only when it is alphanumeric; a null block or a
	 * field of another type yields null. Run reads the same position directly instead of going
	 * through this helper.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_11_016 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldAlphanum> s21_G00_11_016Stream = ctxtStream.map(b -> b.getField(8))
					.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
		s21_G00_11_016 = s21_G00_11_016Stream.findFirst().orElse(null);

		return s21_G00_11_016;
	}
	
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock block) {
		// Position 8 is read through the generic field type, so any field kind reaches the checker
		// as long as it renders a string.
		IMessageField<?> rubriqueTraitee  = block.getField(8);	
		LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();
		
		// An absent field, or a field without a string value, is not checked and passes.
		if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());	
			// The verdict is read only after controleLigneDistribution has run on this value; the
			// failure text comes from the checker's collected messages, not from MESSAGE.
			if (!controleur.getResultatRetourControle()) {
				return  new RuleFailure(this,
						rubriqueTraitee, 
						block, controleur.messagesRetourControleToString());
			}	
			return SUCCESS;
		} else {
			return SUCCESS;
		}
	}
}
