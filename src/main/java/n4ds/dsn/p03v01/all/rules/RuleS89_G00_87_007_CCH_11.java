/*
 * Checks, for one S89.G00.87 block, that the two-character department taken from its
 * S89.G00.87.007 value fits the birth year read from each matching S21.G00.30 block under the same
 * S20.G00.05 parent. run goes from the current block up to its parent, then down through the
 * S21.G00.06 and S21.G00.11 levels to every S21.G00.30 block. It tests each of these blocks with
 * two helpers that read the block's identifier field and birth-date field. A block is checked only
 * when its S21.G00.30.001 equals the subject. For such a block, departments 2A and 2B need a year
 * of at least 1976, department 20 a year before 1976, and department 96 a year before 1968. A
 * false outcome becomes a blocking RuleFailure tied to the subject field.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Rule S89.G00.87.007/CCH-11<br/>
 **************************************<br/>
 * This rule aims at verifying that the department of birth mentionned in the social security number of the worker existed at the time the worker was born<br/>
 * <br/>
 * IF<br/>
 * (S89.G00.87.007 is not empty)<br/>
 * <br/>
 * THEN<br/>
 * (with the department taken from S89.G00.87.007 (substring 6, 2), for every S21.G00.30 under S21.G00.11 of S21.G00.06 of the current S20.G00.05 whose S21.G00.30.001 equals S89.G00.87.007, the birth year being taken from S21.G00.30.006 (digits 5, 4))<br/>
 * ( if the department is in [2A,2B] then the birth year is >= 1976 ) AND ( if the department is 20 then the birth year is < 1976 ) AND ( if the department is 96 then the birth year is < 1968 )<br/>
 */
public class RuleS89_G00_87_007_CCH_11 implements IRuleWithId, StructureConstants
{
	/**
	 * Criticity  of the rule
	 */
	private  final RuleCriticity ruleCriticity;

	/**
	 * Block containing the field S89.G00.87.007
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
	public final static int ID = 592;

	/**
	 * Rule error message 
	 */
	public final static String MESSAGE = "Le département de naissance mentionné dans le NIR du salarié n'existait pas au moment où le salarié est né. Se reporter au cahier technique, rubrique S21.G00.30.001 pour plus de précisions.";


	/**
	 * S20.G00.05 contains all hierarchy levels parents of S89.G00.87.007, in the source model
	 */
	private final MessageElementDescription deepestAncestor;

	/**
	 * Accessor of the message model
	 */
	private final StandardAccessor modelAccessor;


     /************************************************
      ****** Constructor and helper *******************
      ************************************************/


    public RuleS89_G00_87_007_CCH_11(StandardAccessor modelAccessor) 
    {
    	this.context = modelAccessor.getBlockDescription("S89.G00.87");
    	this.subject = modelAccessor.getFieldDescription("S89.G00.87.007");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        // Failures of this rule are reported as blocking.
        this.ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Looks up the subject again for failure reporting: it takes the field at index 6 of the block
	 * and keeps it only when it is alphanumeric, otherwise it returns null.
	 */
	private  IMessageFieldAlphanum  getSubject( IMessageBlock context )
    {
    	    IMessageBlock ctxt = context;
    	    IMessageFieldAlphanum s89_G00_87_007    = null;

    		// select first block

    		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

    		// select first field if many are present

    		Stream<IMessageFieldAlphanum> s89_G00_87_007Stream = ctxtStream
    				.map( b -> b.getField( 6 ) )
    				.filter( IMessageFieldAlphanum.class::isInstance )
    				.map( IMessageFieldAlphanum.class::cast )
    				.filter(Objects::nonNull);

    		s89_G00_87_007  = s89_G00_87_007Stream.findFirst().orElse(null); 

    	return s89_G00_87_007;
    }

    /**
     * A failure that has no subject field is placed on the first line of the context block,
     * because there is no field line to point to.
     */
    private int getSubjectBestLineNumber( IMessageBlock context )
    {
    	return context.getFirstLine();
    }
    
	/**
	 * Reads S21.G00.30.001 as field index 0 of one S21.G00.30 block. The predicate in run calls it
	 * for each block to decide whether that block concerns the subject value. A null block or a
	 * non-alphanumeric field gives null.
	 */
	private IMessageFieldAlphanum s21_G00_30_001From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_30_001 = null;

		// select first field if many are present 
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_30_001Stream = ctxtStream
				.map( b -> b.getField( 0 ) ) 
				.filter( IMessageFieldAlphanum.class::isInstance )
				.map( IMessageFieldAlphanum.class::cast )
				.filter(Objects::nonNull);
		s21_G00_30_001 = s21_G00_30_001Stream.findFirst().orElse(null);

		return s21_G00_30_001; 
	}

	/**
	 * Reads S21.G00.30.006 as field index 5 of one S21.G00.30 block; run extracts the birth year
	 * from this field. It returns null when the field is absent or of another type.
	 */
	private IMessageFieldAlphanum s21_G00_30_006From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_30_006 = null;

		// select first field if many are present 
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_30_006Stream = ctxtStream
				.map( b -> b.getField( 5 ) ) 
				.filter( IMessageFieldAlphanum.class::isInstance )
				.map( IMessageFieldAlphanum.class::cast )
				.filter(Objects::nonNull);
		s21_G00_30_006 = s21_G00_30_006Stream.findFirst().orElse(null);

		return s21_G00_30_006; 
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

			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

			// The subject S89.G00.87.007 is field index 6 of the current block, the same lookup
			// that getSubject(IMessageBlock) performs.
			Stream<IMessageFieldAlphanum> s89_G00_87_007Stream = ctxtStream
					.map( b -> b.getField( 6 ) )
					.filter( IMessageFieldAlphanum.class::isInstance )
					.map( IMessageFieldAlphanum.class::cast )
					.filter(Objects::nonNull);

			IMessageFieldAlphanum s89_G00_87_007  = s89_G00_87_007Stream.findFirst().orElse(null);

		// definition of block used :
		
			Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

			// The path to S21.G00.30 is: the parent of the current block, then every child block
			// at index 3, then each of their children at index 1, then each of theirs at index 6.
			// flatMap keeps every occurrence at each level, so several S21.G00.06 or S21.G00.11
			// blocks each add their own S21.G00.30 blocks to the collected list.
			Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream1
					.map( b -> b.getParent() )
					.filter(Objects::nonNull);

			Stream<IMessageBlock> _s21_G00_06Stream = _s20_G00_05Stream
					.map( b -> b.getBlock( 3 ) )
					.flatMap( Collection::stream )
					.filter(Objects::nonNull);

			Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream
					.map( b -> b.getBlock( 1 ) )
					.flatMap( Collection::stream )
					.filter(Objects::nonNull);

			Stream<IMessageBlock> s21_G00_30Stream = _s21_G00_11Stream == null ? 
					Stream.empty() : _s21_G00_11Stream
					.map( b -> b.getBlock( 6 ) )
					.flatMap( Collection::stream )
					.filter(Objects::nonNull);

			

		// definition of blocks used :

			Iterable<IMessageBlock> s21_G00_30 = 	 	s21_G00_30Stream.collect( Collectors.toList() );

		// S21.G00.30.001 fields of the S21.G00.30 blocks

			Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

			// A Stream can be consumed only once, so the same parent-to-S21.G00.30 navigation is
			// rebuilt from a fresh stream for each list that is collected.
			Stream<IMessageBlock> _s20_G00_05Stream1 = ctxtStream2
					.map( b -> b.getParent() )
					.filter(Objects::nonNull);

			Stream<IMessageBlock> _s21_G00_06Stream1 = _s20_G00_05Stream1
					.map( b -> b.getBlock( 3 ) )
					.flatMap( Collection::stream )
					.filter(Objects::nonNull);

			Stream<IMessageBlock> _s21_G00_11Stream1 = _s21_G00_06Stream1
					.map( b -> b.getBlock( 1 ) )
					.flatMap( Collection::stream )
					.filter(Objects::nonNull);

			Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream1 == null ? 
					Stream.empty() : _s21_G00_11Stream1
					.map( b -> b.getBlock( 6 ) )
					.flatMap( Collection::stream )
					.filter(Objects::nonNull);

			Stream<IMessageFieldAlphanum> s21_G00_30_001Stream = 	 	_s21_G00_30Stream
					.map( b -> b.getField( 0 ) )
					.filter( IMessageFieldAlphanum.class::isInstance )
					.map( IMessageFieldAlphanum.class::cast )
					.filter(Objects::nonNull);

			Iterable<IMessageFieldAlphanum> s21_G00_30_001 = s21_G00_30_001Stream.collect( Collectors.toList() );

		// S21.G00.30.006 fields of the S21.G00.30 blocks

			Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

			Stream<IMessageBlock> _s20_G00_05Stream2 = ctxtStream3
					.map( b -> b.getParent() )
					.filter(Objects::nonNull);

			Stream<IMessageBlock> _s21_G00_06Stream2 = _s20_G00_05Stream2
					.map( b -> b.getBlock( 3 ) )
					.flatMap( Collection::stream )
					.filter(Objects::nonNull);

			Stream<IMessageBlock> _s21_G00_11Stream2 = _s21_G00_06Stream2
					.map( b -> b.getBlock( 1 ) )
					.flatMap( Collection::stream )
					.filter(Objects::nonNull);

			Stream<IMessageBlock> _s21_G00_30Stream1 = _s21_G00_11Stream2 == null ? 
					Stream.empty() : _s21_G00_11Stream2
					.map( b -> b.getBlock( 6 ) )
					.flatMap( Collection::stream )
					.filter(Objects::nonNull);

			Stream<IMessageFieldAlphanum> s21_G00_30_006Stream = 	 	_s21_G00_30Stream1
					.map( b -> b.getField( 5 ) )
					.filter( IMessageFieldAlphanum.class::isInstance )
					.map( IMessageFieldAlphanum.class::cast )
					.filter(Objects::nonNull);

			Iterable<IMessageFieldAlphanum> s21_G00_30_006 = s21_G00_30_006Stream.collect( Collectors.toList() );

		// rule evaluation 


		IRuleResult ruleResult =  null;

		Boolean result =  false ;

		// When the subject is absent the rule passes at once. Otherwise department holds the two
		// characters that substring(6, 2) takes from the subject, and every S21.G00.30 block must
		// pass the predicate, so a single failing block makes the whole result false.
		result = 
			BuiltinFunctions.isPresent( s89_G00_87_007  )
			?

				(Boolean) Operators.let(BuiltinFunctions.substring(s89_G00_87_007,BigDecimal.valueOf(6L),BigDecimal.valueOf(2L)), new Function<String,Boolean>() {
		
					@Override
					public Boolean apply(String department) {
					
						return		 								 Operators.every(s21_G00_30,  
								 new Predicate<IMessageBlock>(){
	
									@Override
									public boolean test( IMessageBlock block )
									{
										boolean result;
										
										// A block whose S21.G00.30.001 differs from the subject is
										// not checked and counts as passing. For a matching block,
										// birthYear is the four-digit number that digitStr(…, 5,
										// 4) takes from its S21.G00.30.006 field.
										result = 
		
			Operators.eq(s21_G00_30_001From(block),s89_G00_87_007) 
			?
				
					(Boolean) Operators.let(BuiltinFunctions.digitStr(s21_G00_30_006From(block),BigDecimal.valueOf(5L),BigDecimal.valueOf(4L)), new Function<BigDecimal,Boolean>() {
		
						@Override
						public Boolean apply(BigDecimal birthYear) {
							
							// Because && binds tighter than ||, this condition is three separate
							// violation cases, and any one of them returns false. Example:
							// department 2A with birth year 1975 fails the first case, and
							// department 20 with 1980 fails the second. Department 96 with 1967
							// passes, and any other department, such as 75, passes whatever the
							// year.
							if (    Operators.in(department,Arrays.asList("2A", "2B")
					) &&
							    
						!Operators.ge(birthYear,BigDecimal.valueOf(1976L))
								 ||				     
							Operators.eq(department,"20") &&
						!Operators.lt(birthYear,BigDecimal.valueOf(1976L))
								 ||				     
							Operators.eq(department,"96") &&
						!Operators.lt(birthYear,BigDecimal.valueOf(1968L))
								 ) {
								
							return false;
									 }
									 
							return true;
						}
		
					})
				
				
			: 
			true;
		
										return result;
									}
								});
					}
						
				})

			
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
		return "S89.G00.87.007/CCH-11";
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
