/*
 * Validates the S89.G00.32.010 field of an S89.G00.32 block by passing its text to
 * LigneDistributionControleurUtil. The constructor resolves the block and field descriptions once
 * from the StandardAccessor. run reads field index 9 and lets the block pass when that field or
 * its string value is missing. Otherwise it turns the controller's boolean verdict and returned
 * messages into either success or a RuleFailure. The rule's criticity is fixed to BLOCKING.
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
import java.util.Optional;
import java.util.stream.Stream;

public class RuleS89_G00_32_010_CSL_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
	
    /**
     * Identifier returned by getUniqueId. run never uses MESSAGE, because the failure text comes
     * from the controller instead.
     */
    public static final int ID = 66;
    public static final String MESSAGE = "Error";
	private MessageElementDescription deepestAncestor;
    
	@SuppressWarnings("unused")
	private final StandardAccessor modelAccessor;

    /**
     * Holds the single field identifier this rule reads. getUsedData throws rather than returning
     * it.
     */
    public static final String[] USED_DATA = {"S89.G00.32.010"};
    
    
    public RuleS89_G00_32_010_CSL_11(StandardAccessor modelAccessor) 
    {
        this.context           = modelAccessor.getBlockDescription("S89.G00.32");
        this.subject           = modelAccessor.getFieldDescription("S89.G00.32.010");
        this.messageElementFactory  = new MessageElementFactory(modelAccessor);
        this.modelAccessor    = modelAccessor;
 		this.ruleCriticity    = RuleCriticity.BLOCKING;
    }
    
    public int getUniqueId()
    {
    	return ID;
    }
    
    public List<FieldDescription> getUsedData() 
    {
    	throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() 
	{
		return this.deepestAncestor;
	}


    public BlockDescription getContext() 
    {
		return context;
	}
    
    public RuleCriticity getCriticity() 
    {
    	return ruleCriticity;
	}
    
    @Override
    public String getCode() 
    {
    	return "S89.G00.32.010/CSL-11";
    }
	
    public FieldDescription getSubject() 
    {
    	return subject;
    }
    
    /**
     * Returns field index 9 only when the block is non-null and the field is an
     * IMessageFieldAlphanum; otherwise it returns null. run reads the same index directly with
     * getField and does no type check.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context)
	{
			return Stream.<IMessageBlock>of(context)
				.map((IMessageBlock m) -> Optional.ofNullable(m).map((IMessageBlock r) -> r.getField(9)).orElse(null))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
	}
	
	private int getSubjectBestLineNumber(final IMessageBlock context) 
	{
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock block) 
	{	
		IMessageField<?> rubriqueTraitee = block.getField(9);

		// A new controller is created on each call, so its verdict and messages describe only the
		// value checked in this call.
		LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();
		
		/**
		 * Les controles ne s'activent que lorsque une valeur a été saisie par l'utilisateur
		 */
		if ((rubriqueTraitee != null) && (rubriqueTraitee.getValueAsString() != null))
		{
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());

			// The verdict is read only after controleLigneDistribution has been called on this
			// block's value.
			if ( controleur.getResultatRetourControle() ) 
			{
				return IRule.SUCCESS;
			} 
			else 
			{

				// The failure is attached to the checked field and uses the controller's messages
				// from messagesRetourControleToString as its text.
				return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
			}
		}
		
		// Reached when field 9 is absent or has no string value: there is nothing to check, so the
		// block passes.
		return IRule.SUCCESS;
	}

}
