/*
 * Requires field S89.G00.32.012, named by MESSAGE as the locality, whenever field S89.G00.32.011,
 * the postal code, is present in an S89.G00.32 block. run extracts both fields as alphanumeric
 * fields and evaluates a one-way implication. It returns success, or a BLOCKING RuleFailure
 * carrying MESSAGE. The failure targets field 012 through the private getSubject, or a synthetic
 * empty field at the block's first line when that field cannot be found.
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

public class RuleS89_G00_32_012_CCH_11 implements IRuleWithId, StructureConstants {    

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
	
    public static final int ID = 569;
    public static final String MESSAGE = "Vous n'avez pas renseigné de localité alors que vous avez renseigné un code postal. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;


    public RuleS89_G00_32_012_CCH_11(StandardAccessor modelAccessor)
	{
		this.context           = modelAccessor.getBlockDescription("S89.G00.32");
		// The subject is field 012, not 011, so a failure is reported on the field whose absence
		// breaks the rule.
		this.subject           = modelAccessor.getFieldDescription("S89.G00.32.012");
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
     * Looks up field index 11, which is field 012. Returns null when the block is null or the
     * field is not an IMessageFieldAlphanum.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context)
	{
		return Stream.<IMessageBlock>of(context)
				.map((IMessageBlock m) -> Optional.ofNullable(m).map((IMessageBlock r) -> r.getField(11)).orElse(null))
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
		

		// Index 10 holds field 011, which triggers the check; the next extraction reads index 11,
		// field 012, which the check requires.
		IMessageFieldAlphanum s89_G00_32_011 = Stream.<IMessageBlock>of($self)
				.map((IMessageBlock m) -> Optional.ofNullable(m).map((IMessageBlock r) -> r.getField(10)).orElse(null))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
		
		

		IMessageFieldAlphanum s89_G00_32_012 = Stream.<IMessageBlock>of($self)
				.map((IMessageBlock m) -> Optional.ofNullable(m).map((IMessageBlock r) -> r.getField(11)).orElse(null))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);

		IRuleResult ruleResult = null;
		Boolean result=true;
			// Implements the implication 011 ⇒ 012: a present 011 with no 012 gives false, and
			// every other combination gives true. When 011 is absent, 012 is never examined, so a
			// block with 012 alone, or with neither field, passes.
			result = BuiltinFunctions.isPresent(s89_G00_32_011)?BuiltinFunctions.isPresent(s89_G00_32_012):true;

		
		
		if (result)
		{
			ruleResult = IRule.SUCCESS;
		}
		else
		{
			if (getSubject(context) == null) 
			{
				// If getSubject finds no alphanumeric field 012, this branch builds an empty field
				// from the subject description at the block's first line, so the failure still has
				// a field and a position.
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this,subject ,context , MESSAGE);
			}
			else
			{
				// Reached when a field 012 object exists but isPresent rejected it; the failure is
				// attached to that field.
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
    	return "S89.G00.32.012/CCH-11";
    }
    
    public List<FieldDescription> getUsedData() 
    {
    	// Every call throws UnsupportedOperationException; this method exposes no data list for
    	// the rule.
    	throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() 
	{
		return this.deepestAncestor;
	}

}
