/*
 * Checks that the date in field 002 of a S21.G00.75 block is not later than the date in field 001
 * of a S21.G00.62 block under the same S21.G00.40 parent, and reports a blocking RuleFailure
 * otherwise. run gathers four values: fields 001 and 002 from the context block, and fields 001
 * and 002 from the first matching S21.G00.62 child of the parent. It then evaluates three nested
 * conditions, where every branch not taken yields true. The constructor resolves the context,
 * subject and ancestor descriptions once. On failure, the subject is the real field 002 or a
 * placeholder on the block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * From WFL.interface.name= Règle-S21.G00.75.002-CCH-12
 * The context of the assertion is S21.G00.75.
 * The subject of the assertion is S21.G00.75.002.
 * The assertion's definition expression is as follows:
 *	 return 
 *	 present ( S21 . G00 . 75 . 001 ) && is ( S21 . G00 . 75 . 001 ) differentFrom '998' 
 *	 ? 
 *	 present ( S21 . G00 . 75 . 002 ) && 
 *	 present ( S21 . G00 . 62 . 001 ) && 
 *	 present ( S21 . G00 . 62 . 002 ) && 
 *	 is ( S21 . G00 . 62 . 002 ) differentFrom '099' 
 *	 ? 
 *	 ( notEmptyDate ( S21 . G00 . 75 . 002 ) && notEmptyDate ( S21 . G00 . 62 . 001 ) )
 *	 ? S21 . G00 . 75 . 002 <= S21 . G00 . 62 . 001
 *	 : TRUE
 *	 : TRUE
 *	 : TRUE
 *.
 */

public class RuleS21_G00_75_002_CCH_12 implements IRuleWithId,StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 480;

	public static final String MESSAGE = "Vous avez renseigné une « Date de début de l'aménagement - S21.G00.75.002 » supérieure à la « Date de fin du contrat - S21.G00.62.001 ». Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_75_002_CCH_12(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.75");
		this.subject = modelAccessor.getFieldDescription("S21.G00.75.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Names the parent S21.G00.40 because run reaches the S21.G00.62 dates through that
		// parent.
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * @return RuleS21_G00_75_002_CCH_12.ID;
	 */
	@Override
	public int getUniqueId() {
		return RuleS21_G00_75_002_CCH_12.ID;
	}
    
	@Override
	public BlockDescription getContext() {
		return context;
	}
    
    @Override
    public FieldDescription getSubject() {
    	return this.subject;
    }
    
    /**
     * Reads field 002 at zero-based index 1 and returns null when the block is null or that slot
     * holds no date. run tests this null to decide whether it needs a placeholder subject.
     */
    private IMessageFieldDate getSubject(final IMessageBlock context) {
		final IMessageBlock current = context;
    	IMessageFieldDate s21_G00_75_002 = null;
		Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of( current );
		Stream<IMessageFieldDate> s21_G00_75_002Stream = currentStream.map( b -> b.getField(1)).filter( IMessageFieldDate.class::isInstance ).map( IMessageFieldDate.class::cast ).filter( Objects::nonNull );
		s21_G00_75_002 = s21_G00_75_002Stream.findFirst().orElse(null);
		return s21_G00_75_002;
    }
    
    private int getSubjectBestLineNumber(final IMessageBlock context) {
    	return context.getFirstLine();
    }

	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock current = context;
		final IMessageBlock root = current;
    	Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of( current );
		// Field 001 is taken as an alphanumeric field so it can be compared with the string "998".
		Stream<IMessageFieldAlphanum> s21_G00_75_001Stream = currentStream.map( b -> b.getField(0)).filter( IMessageFieldAlphanum.class::isInstance ).map( IMessageFieldAlphanum.class::cast ).filter( Objects::nonNull );
		final IMessageFieldAlphanum s21_G00_75_001 = s21_G00_75_001Stream.findFirst().orElse(null);
		currentStream = current == null ? Stream.empty() : Stream.of( current );
		Stream<IMessageFieldDate> s21_G00_75_002Stream = currentStream.map( b -> b.getField(1)).filter( IMessageFieldDate.class::isInstance ).map( IMessageFieldDate.class::cast ).filter( Objects::nonNull );
		final IMessageFieldDate s21_G00_75_002 = s21_G00_75_002Stream.findFirst().orElse(null);
		currentStream = current == null ? Stream.empty() : Stream.of( current );
		// Each lookup starts from a fresh stream because a consumed stream cannot be reused.
		Stream<IMessageBlock> _s21_G00_40Stream = currentStream.map( b -> b.getParent() ).filter( Objects::nonNull );
		// getBlock(3) on the parent returns a collection of child blocks, which flatMap spreads
		// into one stream. findFirst then takes the first of those blocks whose field 0 is a date.
		Stream<IMessageBlock> _s21_G00_62Stream = _s21_G00_40Stream.map( b -> b.getBlock(3)).flatMap( x -> x.stream() ).filter( Objects::nonNull );
		Stream<IMessageFieldDate> s21_G00_62_001Stream = _s21_G00_62Stream.map( b -> b.getField(0)).filter( IMessageFieldDate.class::isInstance ).map( IMessageFieldDate.class::cast ).filter( Objects::nonNull );
		final IMessageFieldDate s21_G00_62_001 = s21_G00_62_001Stream.findFirst().orElse(null);
		currentStream = current == null ? Stream.empty() : Stream.of( current );
		// This lookup walks the parent again on its own stream. It keeps the first S21.G00.62
		// block whose field 1 is alphanumeric, chosen independently of the block that supplied the
		// date.
		_s21_G00_40Stream = currentStream.map( b -> b.getParent() ).filter( Objects::nonNull );
		_s21_G00_62Stream = _s21_G00_40Stream.map( b -> b.getBlock(3)).flatMap( x -> x.stream() ).filter( Objects::nonNull );
		Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = _s21_G00_62Stream.map( b -> b.getField(1)).filter( IMessageFieldAlphanum.class::isInstance ).map( IMessageFieldAlphanum.class::cast ).filter( Objects::nonNull );
		final IMessageFieldAlphanum s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;
		Boolean result= false;
		// Worked cases: if field 001 equals "998" or field 002 equals "099", the result is true
		// whatever the dates are. When all guards hold and notEmptyDate accepts both dates, a
		// start after the end fails, and a start equal to the end passes because the test is
		// less-or-equal.
		result = ( 
				(
					(
						(
							(BuiltinFunctions.isPresent(s21_G00_75_001)
				) && 
				(
						(Operators.neq((s21_G00_75_001),("998"))) 
				)
	)
					?
				
				( 
					(
						(
							(
									(BuiltinFunctions.isPresent(s21_G00_75_002)
							)
				&&
							(
									(BuiltinFunctions.isPresent(s21_G00_62_001)
							) 
							)
				
						)
				&& 
				(
						(
							(
									(BuiltinFunctions.isPresent(s21_G00_62_002)
							) 
				&& 
				(Operators.neq((s21_G00_62_002),("099"))))
					)
					) 
				)
				)
					?
				
				((ExternalFunctions.notEmptyDate(s21_G00_75_002 == null ? null : (s21_G00_75_002))
					&& ExternalFunctions.notEmptyDate(s21_G00_62_001 == null ? null : (s21_G00_62_001)))
					?
					
					(Operators.le((s21_G00_75_002), (s21_G00_62_001)))
					: true)
				: true )
				: true )
		));
		
		if( result ) {
			ruleResult = IRule.SUCCESS;
		} else {
			 // When field 002 is absent, the failure uses a null-valued field with the subject's
			 // qualified id, located at the context block's first line.
			 if(getSubject(context) == null) { 
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE );
			}
			
		}
		return ruleResult;
	}

    @Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.75.002/CCH-12";
	}
    
    @Override
	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException, so this rule provides no used-data list.
		throw new UnsupportedOperationException( "shouldn't be used" );
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
	
}
