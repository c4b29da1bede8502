/*
 * Enforces exclusivity between field S89.G00.32.011 and the pair S89.G00.32.013 / .014 within one
 * S89.G00.32 block; MESSAGE names them as the postal code, the country code and the foreign
 * distribution code. run extracts the three fields as alphanumeric fields and ANDs two equality
 * tests on their presence. It returns success, or a BLOCKING RuleFailure carrying MESSAGE. On
 * failure, the private getSubject and getSubjectBestLineNumber choose what the failure points at:
 * the real 011 field if one is found, otherwise a synthetic empty field located at the block's
 * first line.
 */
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
import java.util.Optional;
import java.util.stream.Stream;

public class RuleS89_G00_32_011_CCH_12 implements IRuleWithId, StructureConstants {    

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
	
    public static final int ID = 567;
    public static final String MESSAGE = "Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne peuvent pas être renseignés simultanément. Si vous avez renseigné un code postal, vous ne devez renseigner ni le code pays, ni le code de distribution à l'étranger. Si vous avez renseigné un code pays et un code de distribution à l'étranger, vous ne pouvez pas renseigner un code postal. Si le code postal est absent, le code pays et le code de distribution à l’étranger doivent être présents simultanément.";
	private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;


    public RuleS89_G00_32_011_CCH_12(StandardAccessor modelAccessor)
	{
		this.context           = modelAccessor.getBlockDescription("S89.G00.32");
		this.subject           = modelAccessor.getFieldDescription("S89.G00.32.011");
		this.messageElementFactory  = new MessageElementFactory(modelAccessor);
		this.modelAccessor    = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.32");
		this.ruleCriticity    = RuleCriticity.BLOCKING;
	}

	public int getUniqueId()
	{ 	
		return ID;
	}

    public BlockDescription getContext() 
    {
		return context;
	}

    public FieldDescription getSubject() 
    {
    	return subject;
    }
    
    /**
     * Performs the same lookup as the first extraction in run. It reads field index 10 and keeps
     * it only when the block is non-null and the field is an IMessageFieldAlphanum; otherwise it
     * returns null.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context)
	{
		return Stream.<IMessageBlock>of(context)
				.map((IMessageBlock m) -> Optional.ofNullable(m).map((IMessageBlock r) -> r.getField(10)).orElse(null))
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
	public IRuleResult run(final IMessageBlock context) 
	{	
		final IMessageBlock $self = context;
		

		// The variable names pair each index with a suffix one higher: index 10 is field 011, 12
		// is 013 and 13 is 014. Each extraction yields null when the block is null or the field is
		// not alphanumeric.
		IMessageFieldAlphanum s89_G00_32_011 = Stream.<IMessageBlock>of($self)
				.map((IMessageBlock m) -> Optional.ofNullable(m).map((IMessageBlock r) -> r.getField(10)).orElse(null))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
		
		

		IMessageFieldAlphanum s89_G00_32_013 = Stream.<IMessageBlock>of($self)
				.map((IMessageBlock m) -> Optional.ofNullable(m).map((IMessageBlock r) -> r.getField(12)).orElse(null))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
		
		

		IMessageFieldAlphanum s89_G00_32_014 = Stream.<IMessageBlock>of($self)
				.map((IMessageBlock m) -> Optional.ofNullable(m).map((IMessageBlock r) -> r.getField(13)).orElse(null))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);

		IRuleResult ruleResult = null;
		Boolean result=true;
			// Because == binds tighter than &, each line ANDs one equality into result. The first
			// test requires 011 to be present exactly when both 013 and 014 are absent. With 011
			// present and the other two absent it reads true == true and holds; with all three
			// absent it reads false == true and fails.
			result = result & BuiltinFunctions.isPresent(s89_G00_32_011)==(BuiltinFunctions.isAbsent(s89_G00_32_013)&&BuiltinFunctions.isAbsent(s89_G00_32_014));
			// The second test requires 013 and 014 to be both present or both absent. For example,
			// 011 absent, 013 present and 014 absent passes the first test (false == false) but
			// fails here (true == false).
			result = result & BuiltinFunctions.isPresent(s89_G00_32_013)==BuiltinFunctions.isPresent(s89_G00_32_014);

		
		
		if (result)
		{
			ruleResult = IRule.SUCCESS;
		}
		else
		{
			if (getSubject(context) == null) 
			{
				// When no alphanumeric 011 field exists, the failure still needs a field and a
				// position. A field with no value is therefore built from the subject's fully
				// qualified id and placed at the block's first line.
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this,subject ,context , MESSAGE);
			}
			else
			{
				// Otherwise the failure is reported on the existing 011 field, even when the
				// broken condition involves only 013 and 014.
				ruleResult = new RuleFailure(this, getSubject(context) ,context , MESSAGE);
			}
			
		}
		
		return ruleResult;
 	}

	public RuleCriticity getCriticity() 
    {
    	return ruleCriticity;
	}
	
    @Override
    public String getCode() 
    {
    	return "S89.G00.32.011/CCH-12";
    }
    
    /**
     * Every call throws UnsupportedOperationException; this method exposes no data list for the
     * rule.
     */
    public List<FieldDescription> getUsedData() 
    {
    	throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() 
	{
		return this.deepestAncestor;
	}

}
