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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
*     : Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne peuvent pas être renseignés simultanément. Si vous avez renseigné un code postal, vous ne devez renseigner ni le code pays, ni le code de distribution à l'étranger. Si vous avez renseigné un code pays et un code de distribution à l'étranger, vous ne pouvez pas renseigner un code postal. Si le code postal est absent, le code pays et le code de distribution à l’étranger doivent être présents simultanément.
*     : Si le code postal - S21.G00.30.009, le code pays  - S21.G00.30.011 et le code distribution à l’étranger - S21.G00.30.012 sont renseignés simultanément, alors le contrôle échoue. Si le code postal est présent, le code pays et le code distribution à l’étranger doivent être absents. Si le code postal est absent, le code pays et le code distribution à l’étranger doivent être présents.
**/
public class RuleS21_G00_30_009_CCH_12 implements IRuleWithId, StructureConstants
{
	/**
	 * Blocking check on the address block S21.G00.30: either the postcode .009 alone, or the
	 * country code .011 together with the foreign distribution code .012, must be filled. Both
	 * kinds together fail, and so does neither.
	 */
	private  final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public final static int ID=142;

	public final static String MESSAGE="Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne peuvent pas être renseignés simultanément. Si vous avez renseigné un code postal, vous ne devez renseigner ni le code pays, ni le code de distribution à l'étranger. Si vous avez renseigné un code pays et un code de distribution à l'étranger, vous ne pouvez pas renseigner un code postal. Si le code postal est absent, le code pays et le code de distribution à l’étranger doivent être présents simultanément.";
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;
	public RuleS21_G00_30_009_CCH_12(StandardAccessor modelAccessor)
	{
		this.context=modelAccessor.getBlockDescription("S21.G00.30");
		this.subject=modelAccessor.getFieldDescription("S21.G00.30.009");
		this.messageElementFactory=new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
		this.ruleCriticity=RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId()
	{
		return ID;
	}

	@Override
	public BlockDescription getContext()
	{
		return context;
	}

	@Override
	public FieldDescription getSubject()
	{
		return subject;
	}

	/**
	 * Returns the .009 field of the block, or null when the block is null or the field is missing
	 * or not alphanumeric.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock contextT)
	{
		final IMessageBlock ctxt=contextT; IMessageFieldAlphanum Zero=null ;
		Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_30_009Stream=ctxtStream.map(b->b.getField(8))
			  
			  	.filter(IMessageFieldAlphanum.class::isInstance)
			  	.map(IMessageFieldAlphanum.class::cast)
			  	.filter(Objects::nonNull);
		Zero=s21_G00_30_009Stream.findFirst().orElse(null);
		return Zero;


	}

	private int getSubjectBestLineNumber(final IMessageBlock contextT)

	{
		// The block must not be null. This is only called on the failure path.
		return contextT.getFirstLine()	;
	}


	@Override
	public IRuleResult run(IMessageBlock contextT)
	{
		
		final IMessageBlock ctxt=contextT; final IMessageBlock root=ctxt;

		Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_30_009Stream=ctxtStream.map(b->b.getField(8))
			  
			  	.filter(IMessageFieldAlphanum.class::isInstance)
			  	.map(IMessageFieldAlphanum.class::cast)
			  	.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_30_009=s21_G00_30_009Stream.findFirst().orElse(null);

		// Streams are single-use, so one is rebuilt from the block for each field read. .011 and
		// .012 sit at indexes 10 and 11.
		ctxtStream=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_30_011Stream=ctxtStream.map(b->b.getField(10))
			  
			  	.filter(IMessageFieldAlphanum.class::isInstance)
			  	.map(IMessageFieldAlphanum.class::cast)
			  	.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_30_011=s21_G00_30_011Stream.findFirst().orElse(null);

		ctxtStream=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_30_012Stream=ctxtStream.map(b->b.getField(11))
			  
			  	.filter(IMessageFieldAlphanum.class::isInstance)
			  	.map(IMessageFieldAlphanum.class::cast)
			  	.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_30_012=s21_G00_30_012Stream.findFirst().orElse(null);


		
		IRuleResult ruleResult=null;
		Boolean result=false;
		
		// == binds tighter than &&, so this reads (009 present == both others absent) && (011
		// present == 012 present). Cases: 009 alone passes; 011 with 012 passes; all three fail;
		// none fails; 011 without 012 fails; 009 with 011 fails.
		result=
			(BuiltinFunctions.isPresent(s21_G00_30_009)
			//S21.G00.30.009 Code postal
			==(BuiltinFunctions.isAbsent(s21_G00_30_011) && BuiltinFunctions.isAbsent(s21_G00_30_012))
			//S21.G00.30.011 Code pays et S21.G00.30.012 Code distribution à l'étranger
			&& BuiltinFunctions.isPresent(s21_G00_30_011)
			==BuiltinFunctions.isPresent(s21_G00_30_012));
		

		 // On failure the postcode is the field reported. If it is missing, an empty placeholder
		 // for .009 is built at the block's first line so the failure still has a location.
		 if(result)
        {
            //si ok
			ruleResult = IRule.SUCCESS;
        }        
        else if(getSubject(contextT)==null)
        {
            //si ko et subject == null dans le contexte
			IMessageField<?> subject =(IMessageField<?>)messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                null,
                new SequentialLocalizer(getSubjectBestLineNumber(contextT))
            );
			ruleResult=new RuleFailure(this,
									   (IMessageField<?>)subject,
									    contextT, 
									    MESSAGE);
        }
        else
        {
            //si ko et subject != null dans le contexte
			ruleResult=new RuleFailure(this, 
									  (IMessageField<?>)getSubject(contextT), 
									  contextT, MESSAGE);

        }

		return ruleResult;

	}

	

	@Override
	public RuleCriticity getCriticity()
	{
		return ruleCriticity;
	}

	@Override
	public String getCode()
	{
		return "S21.G00.30.009/CCH-12";
	}

	@Override
	public List<FieldDescription> getUsedData()
	{
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
  	public MessageElementDescription getDeepestAncestor()
	{
    	return deepestAncestor;
	}



}
