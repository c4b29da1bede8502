/*
 * Checks, for one S89.G00.87 block, that its date field S89.G00.87.006 is not later than the last
 * calendar day of the month given by the date field S20.G00.05.005 of its parent block. The
 * constructor resolves the block and field descriptions from the StandardAccessor once. run reads
 * both dates by position from the message block it is given, evaluates the comparison, and turns a
 * false outcome into a RuleFailure tied to the subject field. The rule passes when either date is
 * missing or empty, and its failures are non-blocking.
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
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * Rule S89.G00.87.006/SIG-12<br/>
 **************************************<br/>
 * IF<br/>
 * (S89.G00.87.006 is not empty) <br/>
 * AND <br/>
 * (S20.G00.05.005 is not empty)<br/>
 * <br/>
 * THEN <br/>
 * (S89.G00.87.006 is lower than or equal to the last calendar day of the month of S20.G00.05.005)<br/>
<pre>
Nature : Non bloquant
</pre>
 */
public  class RuleS89_G00_87_006_SIG_12 implements IRuleWithId, StructureConstants
{
	/**
	 * Criticity  of the rule
	 */
	private  final RuleCriticity ruleCriticity;

	/**
	 * Block containing the field S89.G00.87.006
	 */
	private  final BlockDescription context;

	/**
	 * Tested field
	 */
	private final  FieldDescription subject;

	/**
 	 * used to build message fields.
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * a package-wide unique ID for this rule
	 */
	public final static int ID = 591;

	/**
	 * Rule error message 
	 */
	public final static String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";


	/**
	 * S20.G00.05 contains all hierarchy levels parents of S89.G00.87.006, in the source model
	 */
	private final MessageElementDescription deepestAncestor;

	/**
	 * Accessor of the message model
	 */
	private final StandardAccessor modelAccessor;
	

     /************************************************
      ****** Constructor and helper *******************
      ************************************************/


    public RuleS89_G00_87_006_SIG_12(StandardAccessor modelAccessor) 
    {
    	// These descriptions are what the engine gets back from getContext, getSubject and
    	// getDeepestAncestor. run does not use them: it finds its fields by index in the message
    	// block.
    	this.context = modelAccessor.getBlockDescription("S89.G00.87");
    	this.subject = modelAccessor.getFieldDescription("S89.G00.87.006");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // The S20.G00.05 description is only returned by getDeepestAncestor and is not read while
        // the rule runs.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        // Failures of this rule are reported as non-blocking, in line with the Nature given in the
        // class comment.
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}

    @Override
	public int getUniqueId()
    {
		return ID;
	}

    @Override
	public BlockDescription getContext() {
		return this.context;
	}

	@Override
	public  FieldDescription getSubject()
	{
		return subject;
	}

	/**
	 * Looks up the subject again for failure reporting: it takes the field at index 5 of the block
	 * and keeps it only if it is a date field. A null block, a missing field or a field of another
	 * type all yield null.
	 */
	private  IMessageFieldDate  getSubject( IMessageBlock context )
    {
    	    IMessageBlock ctxt = context;
    	    IMessageFieldDate s89_G00_87_006    = null;

    		// select first block

    		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

    		// select first field if many are present
    	
    		Stream<IMessageFieldDate> s89_G00_87_006Stream = ctxtStream
    				.map( b -> b.getField( 5 ) )
    				.filter( IMessageFieldDate.class::isInstance )
    				.map( IMessageFieldDate.class::cast )
    				.filter(Objects::nonNull);

    		s89_G00_87_006  = s89_G00_87_006Stream.findFirst().orElse(null); 

    	return s89_G00_87_006;
    }

    /**
     * A failure that has no subject field is placed on the first line of the context block,
     * because there is no field line to point to.
     */
    private int getSubjectBestLineNumber( IMessageBlock context )
    {
    	return context.getFirstLine();
    }

  
    /*************************************
     * Rule execution 
     *************************************/  
     
	@Override
	public IRuleResult run(IMessageBlock context)
	{
		// dynamic context

		  IMessageBlock ctxt = context;
		  IMessageBlock root = ctxt;

		// select first block

		// select first field if many are present
		
			IMessageFieldDate s89_G00_87_006    = null;

			// The subject S89.G00.87.006 is the field at index 5 of the current block, the same
			// lookup that getSubject(IMessageBlock) performs.
			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

			Stream<IMessageFieldDate> s89_G00_87_006Stream = ctxtStream
					.map( b -> b.getField( 5 ) )
					.filter( IMessageFieldDate.class::isInstance )
					.map( IMessageFieldDate.class::cast )
					.filter(Objects::nonNull);

			s89_G00_87_006  = s89_G00_87_006Stream.findFirst().orElse(null);

		// select first field if many are present
		
			IMessageFieldDate s20_G00_05_005    = null;

			Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

			// S20.G00.05.005 is field index 4 of the direct parent of the current block. A block
			// with no parent gives an empty stream, and so a null date.
			Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream1
					.map( b -> b.getParent() )
					.filter(Objects::nonNull);

			Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream
					.map( b -> b.getField( 4 ) )
					.filter( IMessageFieldDate.class::isInstance )
					.map( IMessageFieldDate.class::cast )
					.filter(Objects::nonNull);

			s20_G00_05_005  = s20_G00_05_005Stream.findFirst().orElse(null);

		// rule evaluation 


		IRuleResult ruleResult =  null;

		Boolean result =  false ;

		// The comparison runs only when both dates are present and non-empty; in every other case
		// the expression yields true, so a missing or blank date on either side never fails the
		// rule. Example: if the declared month has 30 days, a subject on day 30 of that month
		// passes and any later day fails.
		result = 
			BuiltinFunctions.isPresent( s89_G00_87_006  ) && 
			BuiltinFunctions.isPresent( s20_G00_05_005  ) 
			?
				ExternalFunctions.notEmptyDate( s89_G00_87_006 ) &&
				ExternalFunctions.notEmptyDate( s20_G00_05_005 )
			
				? 
				 Operators.le(s89_G00_87_006,BuiltinFunctions.lastDayOfMonth(s20_G00_05_005)) 
				: true
			: true;


		// reporting 


		if (result) 
		{
				ruleResult = IRule.SUCCESS;
		} else 
		{
			// If the subject cannot be found again, an empty field with the subject's qualified id
			// is built, so the failure still has a field and a line to report.
			if ( getSubject(context) == null ) 
			{
				// an unreported subject field is considered empty
				IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField( 
						this.getSubject().getFullQualifiedId()  , 
						null, 
						new SequentialLocalizer( this.getSubjectBestLineNumber( context ) ) );

				ruleResult = new RuleFailure(this, (IMessageField<?>) subject, context, MESSAGE);
			}  else
			{
				ruleResult = new RuleFailure(this, (IMessageField<?>) this.getSubject( context ), context, MESSAGE);
			}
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
		return "S89.G00.87.006/SIG-12";
	}

	@Override
	public List<FieldDescription> getUsedData()
	{
		// Any call throws UnsupportedOperationException; this rule provides no list of used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor()
	{
		return this.deepestAncestor;
	}
}
