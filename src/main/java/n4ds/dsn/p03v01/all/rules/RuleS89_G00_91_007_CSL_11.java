/*
 * Validates one field of block S89.G00.91 by handing its text to LigneDistributionControleurUtil.
 * The constructor resolves the block and field descriptions once from the accessor and keeps them
 * for getContext and getSubject. Each run reads the field at position 6 of the given block and
 * builds a new controller. It calls controleLigneDistribution on the value and only then reads the
 * verdict and messages, so no controller state is shared between blocks. A missing field or a null
 * value passes, and a rejected value gives a blocking RuleFailure.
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
 * Contrôle de la rubrique [S89.G00.91.007] (ligne distribution)
 * par la classe métier LigneDistributionControleurUtil.
 *
 * Bloc: S89.G00.91 /
 * Rubrique: S89.G00.91.007 /
 */
public class RuleS89_G00_91_007_CSL_11 implements IRuleWithId, StructureConstants {
	// Attributes
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identifier returned by getUniqueId, kept apart from the rule code string that
     * getCode returns.
     */
    public static final int ID = 64;
    public static final String MESSAGE = "Error";
    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Holds the field code, then the block code, as plain strings.
     */
    public static final String[] USED_DATA = 
    	{
		"S89.G00.91.007",
		"S89.G00.91"
    	}
    ;
	// Constructor
	public RuleS89_G00_91_007_CSL_11(StandardAccessor modelAccessor) 
	{
		
	 	context = modelAccessor.getBlockDescription("S89.G00.91");
	 	subject = modelAccessor.getFieldDescription("S89.G00.91.007");
	 	this.messageElementFactory = new MessageElementFactory(modelAccessor);
	 	this.modelAccessor = modelAccessor;
        this.ruleCriticity = RuleCriticity.BLOCKING;
	}

    public int getUniqueId() {
        return ID;
    }
    
    public List<FieldDescription> getUsedData() {
        // Every call throws, so callers cannot ask this rule for its used fields.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
    
    public BlockDescription getContext() {
        return context;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.91.007/CSL-11";
    }

    public FieldDescription getSubject() {
        return subject;
    }
    
    /**
     * Returns the block's field at position 6 when it is alphanumeric, otherwise null. A null
     * block yields an empty stream and so also null, and both branches below return the same
     * value.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    		
		IMessageBlock match1 = context;
		IMessageFieldAlphanum returned = null;
		
		/* no context: empty stream */
		Stream<IMessageBlock> match1Stream = 
			match1 == null 
			?  Stream.empty()
			: Stream.of(match1);
		
		/* keep only an alphanumeric field */
		Stream<IMessageFieldAlphanum> s89_G00_91_007Stream = 
				match1Stream.map(x -> x.getField(6))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		
		if((returned = s89_G00_91_007Stream.findFirst().orElse(null)) == null)
		{ 
			return returned;
			} 
		else 
		{
			return returned;
		}
    }
    
    /**
     * Dereferences the block directly, so a null block throws NullPointerException.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
    	return context.getFirstLine();
    }

    /**
    * @return IRule.SUCCESS for ok, a RuleFailure for fail
    */
    @Override
    public IRuleResult run (IMessageBlock block) 
    {
    	// récupérer la ligne traitée
    	IMessageField<?> rubriqueTraitee = block.getField(6);
    	// controler la ligne grâce à la classe métier
    	LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();
    	// A missing field, or a field whose string value is null, is not checked and falls through
    	// to success below, so this rule never reports absence.
    	if (rubriqueTraitee!=null && rubriqueTraitee.getValueAsString()!=null)
    	{

    		// The verdict and messages read below come from this same controller instance after
    		// this call on the current value.
    		controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
        	// Traiter le résultat du contrôle
        	if (controleur.getResultatRetourControle())
        	{
        		// A value the controller accepts ends the run with the shared success result.
        		return IRule.SUCCESS;
        	}
        	else
        	{
        		// The failure points at the checked field inside the block and carries the text
        		// returned by messagesRetourControleToString.
        		return new RuleFailure(this, rubriqueTraitee, block, 
        				controleur.messagesRetourControleToString());
        	}
    	}
    	// Reached only when the field or its string value was null.
    	return IRule.SUCCESS;
    }
}
