/*
 * Validates the S21.G00.30 field at index 7, coded S21.G00.30.008 by getCode and USED_DATA, as a
 * distribution line through LigneDistributionControleurUtil. run succeeds when the block
 * description resolved in the constructor is null, when the field is missing, or when its value is
 * null. Otherwise the controller checks the value, and a failing check gives a blocking
 * RuleFailure whose text comes from the controller's messages.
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
*     : Error
**/
public class RuleS21_G00_30_008_CSL_11 implements IRuleWithId, StructureConstants
{
	private  final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Returned by getUniqueId as this rule's numeric identifier.
	 */
	public final static int ID=43;

	public final static String MESSAGE="Error";
	private MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;
	/**
	 * Lists the field code this rule reads; getUsedData does not expose it, since that method
	 * throws on every call.
	 */
	public final static String[] USED_DATA={"S21.G00.30.008"};

	public RuleS21_G00_30_008_CSL_11(StandardAccessor modelAccessor)
	{
		this.context=modelAccessor.getBlockDescription("S21.G00.30");
		this.subject=modelAccessor.getFieldDescription("S21.G00.30.008");
		this.messageElementFactory=new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.ruleCriticity=RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId()
	{
		return ID;
	}

	@Override
	public List<FieldDescription> getUsedData()
	{
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
  	public MessageElementDescription getDeepestAncestor(){
    	return deepestAncestor;
	}

    @Override
  	public BlockDescription getContext(){
    	return context;
	}

	@Override
	public RuleCriticity getCriticity()
	{
		return ruleCriticity;
	}

	@Override
	public String getCode()
	{
		return "S21.G00.30.008/CSL-11";
	}

    @Override
	public FieldDescription getSubject()
	{
		return subject;
	}

	/**
	 * Returns the block's field at index 7 when it is an IMessageFieldAlphanum, and null for a
	 * null block, a missing field or a field of another type.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock contextT)
	{
		
		 final IMessageBlock ctxt=contextT; 
		 IMessageFieldAlphanum Zero=null ;
		 Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():Stream.of(ctxt);
	     Stream<IMessageFieldAlphanum> s21_G00_30_008Stream=ctxtStream.map(b->b.getField(7))
	         
		 .filter(IMessageFieldAlphanum.class::isInstance)
	     .map(IMessageFieldAlphanum.class::cast)
	     .filter(Objects::nonNull);
		 Zero=s21_G00_30_008Stream.findFirst().orElse(null);
		 return Zero;


	}

	/**
	 * Returns the block's first line; a null block makes the getFirstLine call throw.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock contextT)

	{
		return contextT.getFirstLine()	;
	}

    @Override
	public IRuleResult run(IMessageBlock block)

	{
		//déclaration des variables locales
		IMessageField<?> rubriqueTraitee=block.getField(7);
		// Created on each call, so no controller instance is shared between blocks.
		LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();

		//controle si rubriqueTraitee renseignée
		//si ko ou vide contrôle ok sinon lancement du contrôleur de ligne de distribution
		if (context!=null)
		{
			// A missing field or a null value passes, because only a value that is there is
			// checked.
			if (rubriqueTraitee==null || rubriqueTraitee.getValueAsString()==null)
				{
				return IRule.SUCCESS;
				}
			else
			{
				// The result and messages read below are taken from this same controller after
				// this call, so this call must come first.
				controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());

				if (controleur.getResultatRetourControle())
				{
				   return IRule.SUCCESS;
				}
			    else 
				{
		           	// The failure points at the checked field and carries the controller's
		           	// messages as its text instead of MESSAGE.
		           	return new RuleFailure(this,
										  rubriqueTraitee, 
										  block,
										  controleur.messagesRetourControleToString());
			
				}

			}
		}
		else
		{
			return IRule.SUCCESS;
		}
	}

}
