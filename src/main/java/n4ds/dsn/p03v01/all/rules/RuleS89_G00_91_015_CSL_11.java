/*
 * Checks field 14 of an S89.G00.91 block as an email address by passing its string value to
 * MailControleurUtil2.controleMail, then maps the controller's verdict to IRule.SUCCESS or a
 * blocking RuleFailure. The constructor resolves the block and field descriptions once from the
 * StandardAccessor, and the getters return them with the fixed ID and code. A missing field, a
 * null value or a missing block description lets the rule pass without checking.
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
 *  Contrôle de l'adresse de courrier électronique de la rubrique S89.G00.91.015.
 */
@SuppressWarnings("unused")
public class RuleS89_G00_91_015_CSL_11 implements IRuleWithId, StructureConstants
{
	/**
	 * Fixed at BLOCKING in the constructor, so any failure from this rule is blocking.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 53;
	public static final String MESSAGE = "Error";
	private  MessageElementDescription deepestAncestor; 
	private final StandardAccessor modelAccessor;

	/**
	 * Names the one field this rule reads; getUsedData throws instead of returning it.
	 */
	public final static String[] USED_DATA={ "S89.G00.91.015" };

	public RuleS89_G00_91_015_CSL_11(StandardAccessor modelAccessor) {
		super();
		context = modelAccessor.getBlockDescription("S89.G00.91");
		subject = modelAccessor.getFieldDescription("S89.G00.91.015");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}
	

	/**
	 * Always throws UnsupportedOperationException, so callers must not rely on it to learn the
	 * rule's inputs.
	 */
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
		return "S89.G00.91.015/CSL-11";
	}

	public FieldDescription getSubject() {
		return subject;
	}

	// Subject lookup method
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageFieldAlphanum field = null;

		// A null block becomes an empty stream, so the lookup returns null; field 14 is returned
		// only when it is an alphanumeric field.
		Stream<IMessageBlock> blockStream = (block == null
				? Stream.empty()
				: Stream.of(block));
		Stream<IMessageFieldAlphanum> fieldStream = blockStream
				.map((b) -> b.getField(14))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		field = fieldStream.findFirst().orElse(null);

		return field;
	}

	/**
	 * Needs a non-null block; returns the block's first line as the place to report.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@SuppressWarnings("unused")
	@Override
	public IRuleResult run(IMessageBlock block) {
		//get rubrique to controle
		IMessageField<?> rubriqueTraitee = block.getField(14);
		// controleMail leaves a verdict and messages in the controller that are read back below,
		// so each call makes its own instance.
		MailControleurUtil2 controleur =new MailControleurUtil2();

		// context is the block description from the constructor; if the accessor gave null, the
		// check is skipped and the rule passes. The block itself must be non-null, since getField
		// is called on it directly.
		if(rubriqueTraitee != null && context!=null && rubriqueTraitee.getValueAsString()!=null) {
			
			controleur.controleMail(rubriqueTraitee.getValueAsString());
			if( controleur.getResultatRetourControle() ) {
				return IRule.SUCCESS;
			}else {
				// The failure points at the checked field and carries the controller's messages,
				// not MESSAGE.
				return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
			}
		}
		
		return IRule.SUCCESS;


	}

}
