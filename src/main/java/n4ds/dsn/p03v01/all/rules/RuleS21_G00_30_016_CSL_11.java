/*
 * Checks the value at field index 15 of an S21.G00.30 block with LigneDistributionControleurUtil
 * and turns that check's verdict into a rule result. The constructor resolves the block and field
 * descriptions from the StandardAccessor once. The engine then calls run for each block, and the
 * getters expose the fixed ID, code and criticity. A missing field or a null value counts as
 * success, so only a present value can fail.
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

public class RuleS21_G00_30_016_CSL_11 implements IRuleWithId, StructureConstants{

	/**
	 * getCriticity always returns this value, which the constructor sets to BLOCKING.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID=50;
	public static final String MESSAGE = "Error";
	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_30_016_CSL_11(StandardAccessor modelAccessor){
		this.context=(BlockDescription) modelAccessor.getBlockDescription("S21.G00.30");
		this.subject=modelAccessor.getFieldDescription("S21.G00.30.016");
		this.messageElementFactory=new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		ruleCriticity = RuleCriticity.BLOCKING;
	}

    
    @Override
    public int getUniqueId() {
        return ID;
    }   
    
	public static final String[] USED_DATA= {"S21.G00.30.016"};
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
		return "S21.G00.30.016/CSL-11";
	}

	@Override
	public FieldDescription getSubject() {
		return this.subject;	
	}
	
	/**
	 * Returns the field at index 15 only when it is an IMessageFieldAlphanum. A null block, a
	 * missing field or a field of another type yields null, because the stream then holds no
	 * element for findFirst.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
		IMessageFieldAlphanum s21_G00_30_016 = null;
		Stream<IMessageBlock> blockStream = (context == null) ? Stream.empty() : Stream.of(context);
		Stream<IMessageFieldAlphanum> s21_G00_30_016Stream = blockStream.map(b-> b.getField(15))
								.filter(IMessageFieldAlphanum.class::isInstance)
								.map(IMessageFieldAlphanum.class::cast)
								.filter(Objects::nonNull);
		s21_G00_30_016 = s21_G00_30_016Stream.findFirst().orElse(null);			
		return s21_G00_30_016;
	}
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}

	
	/**
	 * The block is dereferenced at once, so callers must pass a non-null block. A new controller
	 * is built on each call, so no check state carries over between blocks. Its result flag and
	 * its messages are read only after controleLigneDistribution has run on the string value. On
	 * failure, the text from messagesRetourControleToString becomes the RuleFailure message,
	 * attached to the checked field and its block.
	 */
	public IRuleResult run(IMessageBlock block){
		IMessageField<?> rubriqueTraitee = block.getField(15);
		LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();
		if(rubriqueTraitee !=null && rubriqueTraitee.getValueAsString() != null) {
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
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
