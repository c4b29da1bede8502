/*
 * Checks the value at field index 17 of an S21.G00.30 block with MailControleurUtil2 and returns a
 * failure carrying that checker's messages when it rejects the value. The constructor resolves the
 * descriptions once from the accessor, and the getters return those fixed values together with the
 * code and the ID. run checks only when the field and its value are present and the block
 * description was resolved. In every other case it reports success.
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

public class RuleS21_G00_30_018_CSL_11 implements IRuleWithId, StructureConstants{

	/**
	 * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID=49;
	public static final String MESSAGE = "Mel incorrect.";
	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_30_018_CSL_11(StandardAccessor modelAccessor){
		this.context=(BlockDescription) modelAccessor.getBlockDescription("S21.G00.30");
		this.subject=modelAccessor.getFieldDescription("S21.G00.30.018");
		this.messageElementFactory=new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		ruleCriticity = RuleCriticity.BLOCKING;
	}

    
    @Override
    public int getUniqueId() {
        return ID;
    }   
    
	public static final String[] USED_DATA= {"S21.G00.30.018"};
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {

		return deepestAncestor;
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
		return "S21.G00.30.018/CSL-11";
	}

	@Override
	public FieldDescription getSubject() {
		return this.subject;	
	}
	
	/**
	 * Returns the index-17 field only if it is an IMessageFieldAlphanum. For a null block, a
	 * missing field or another field type it returns null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
		IMessageFieldAlphanum s21_G00_30_018 = null;
		Stream<IMessageBlock> blockStream = (context == null) ? Stream.empty() : Stream.of(context);
		Stream<IMessageFieldAlphanum> s21_G00_30_018Stream = blockStream.map(b-> b.getField(17))
								.filter(IMessageFieldAlphanum.class::isInstance)
								.map(IMessageFieldAlphanum.class::cast)
								.filter(Objects::nonNull);
		s21_G00_30_018 = s21_G00_30_018Stream.findFirst().orElse(null);			
		return s21_G00_30_018;
	}
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}

	/**
	 * Here context is the BlockDescription field resolved in the constructor, not the block
	 * argument, so the check is skipped when that lookup returned null. block itself must be
	 * non-null because getField is called on it first. controleMail runs before the result flag
	 * and messages are read. A fresh controller per call keeps results from separate blocks apart.
	 */
	public IRuleResult run(IMessageBlock block){
		IMessageField<?> rubriqueTraitee = block.getField(17);
		MailControleurUtil2 controleur = new MailControleurUtil2();
		if(rubriqueTraitee != null && context !=null && rubriqueTraitee.getValueAsString() != null) {
			controleur.controleMail(rubriqueTraitee.getValueAsString());
			if(controleur.getResultatRetourControle()) {
				return IRule.SUCCESS;
			}else {
				return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
			}
		} else {
			return IRule.SUCCESS;
		}
	}
	
}
