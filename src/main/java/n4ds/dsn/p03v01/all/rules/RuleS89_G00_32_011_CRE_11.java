/*
 * Checks that a value in field S89.G00.32.011 of an S89.G00.32 block appears in an external
 * reference table, which BuiltinFunctions.isInExternalRef reaches through the StandardAccessor
 * kept from construction. run extracts the field and skips the lookup when it is absent. It maps
 * the boolean outcome to success or a BLOCKING RuleFailure carrying MESSAGE. The private
 * getSubject and getSubjectBestLineNumber decide where the failure is located.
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

public class RuleS89_G00_32_011_CRE_11 implements IRuleWithId, StructureConstants {    

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
	
    public static final int ID = 568;
    public static final String MESSAGE = "La valeur renseignée n'est pas présente dans le fichier hexaposte contenant le code postal des communes. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;

    /**
     * Still needed after construction, because run passes it to isInExternalRef to resolve the
     * reference table.
     */
    private final StandardAccessor modelAccessor;


    public RuleS89_G00_32_011_CRE_11(StandardAccessor modelAccessor)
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
     * Reads field index 10, the same field run checks. Returns null when the block is null or the
     * field is not an IMessageFieldAlphanum.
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
		

		// Null when field index 10 is missing or not alphanumeric. isPresent then decides whether
		// the lookup happens at all.
		IMessageFieldAlphanum s89_G00_32_011 = Stream.<IMessageBlock>of($self)
				.map((IMessageBlock m) -> Optional.ofNullable(m).map((IMessageBlock r) -> r.getField(10)).orElse(null))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
		
		

		IRuleResult ruleResult = null;
		Boolean result=true;
			result = BuiltinFunctions.isPresent(s89_G00_32_011)?BuiltinFunctions.isInExternalRef(modelAccessor,
				"csv://NEODESP27-HEX-P27V01#1",
				s89_G00_32_011==null?null:s89_G00_32_011):true;

		
		
		if (result)
		{
			ruleResult = IRule.SUCCESS;
		}
		else
		{
			// A failure can only follow a lookup, so isPresent accepted the field, but the field
			// is still located again here. If getSubject finds none, the failure falls back to a
			// synthetic empty field at the block's first line.
			if (getSubject(context) == null) 
			{
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this,subject ,context , MESSAGE);
			}
			else
			{
				// The failure points at the actual 011 field whose value was not found in the
				// reference.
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
    	return "S89.G00.32.011/CRE-11";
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
