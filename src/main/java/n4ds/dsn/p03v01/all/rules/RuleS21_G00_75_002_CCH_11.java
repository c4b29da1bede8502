/*
 * Checks that the date in field 002 of a S21.G00.75 block is not earlier than the date in field
 * 001 of its parent S21.G00.40 block, and reports a blocking RuleFailure otherwise. The
 * constructor resolves the context, subject and ancestor descriptions from the StandardAccessor
 * once, and the getters expose them to the engine. run reads the block's own date, then climbs to
 * the parent through getParent for the other date. It compares the two only when both are present
 * and ExternalFunctions.notEmptyDate accepts both. On failure, the subject is the real field 002
 * or a placeholder on the block's first line.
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
 * From WFL.interface.name= Règle-S21.G00.75.002-CCH-11
 * The context of the assertion is S21.G00.75.
 * The subject of the assertion is S21.G00.75.002.
 * The assertion's definition expression is as follows:
 *	 return 
 *	 ! present ( S21 . G00 . 75 . 002 ) || 
 *	 ! present ( S21 . G00 . 40 . 001 ) || 
 *	 ( ( notEmptyDate ( S21 . G00 . 75 . 002 ) && notEmptyDate ( S21 . G00 . 40 . 001 ) )
 *	 ? S21 . G00 . 75 . 002 >= S21 . G00 . 40 . 001
 *	 : TRUE )
 *	 
 *.
 */
 
public class RuleS21_G00_75_002_CCH_11 implements IRuleWithId,StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 479;

	public static final String MESSAGE = "Vous avez déclaré une date de début de l'aménagement antérieure à la date de début du contrat. Ceci n'est pas d'admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_75_002_CCH_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.75");
		this.subject = modelAccessor.getFieldDescription("S21.G00.75.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Names the parent block S21.G00.40, the highest block run reads from, because field 001
		// comes from the context's parent and not from the context itself.
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * @return RuleS21_G00_75_002_CCH_11.ID;
	 */
	@Override
	public int getUniqueId() {
		return RuleS21_G00_75_002_CCH_11.ID;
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
     * Field 002 is read at zero-based index 1. Returns null when the block is null or that slot is
     * not a date field, which tells run to build a placeholder subject.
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
    	// Streams are rebuilt per lookup because each can be consumed only once. A null context
    	// makes both dates null.
    	Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of( current );
		Stream<IMessageFieldDate> s21_G00_75_002Stream = currentStream.map( b -> b.getField(1)).filter( IMessageFieldDate.class::isInstance ).map( IMessageFieldDate.class::cast ).filter( Objects::nonNull );
		final IMessageFieldDate s21_G00_75_002 = s21_G00_75_002Stream.findFirst().orElse(null);
		currentStream = current == null ? Stream.empty() : Stream.of( current );
		// The parent is reached with getParent, so a S21.G00.75 block with no parent leaves the
		// contract date null.
		Stream<IMessageBlock> _s21_G00_40Stream = currentStream.map( b -> b.getParent() ).filter( Objects::nonNull );
		Stream<IMessageFieldDate> s21_G00_40_001Stream = _s21_G00_40Stream.map( b -> b.getField(0)).filter( IMessageFieldDate.class::isInstance ).map( IMessageFieldDate.class::cast ).filter( Objects::nonNull );
		final IMessageFieldDate s21_G00_40_001 = s21_G00_40_001Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;
		Boolean result= false;
		// The rule passes when either date is reported absent. With both present, it compares them
		// only when notEmptyDate accepts both; otherwise the ternary yields true. In the compared
		// case, a start equal to the parent's date passes (greater-or-equal), and a start one day
		// earlier fails.
		result = ( 
				(
						!(BuiltinFunctions.isPresent(s21_G00_75_002)
						)
				)
				|| (
						!(BuiltinFunctions.isPresent(s21_G00_40_001)
						)
				)
				|| (
				
						(ExternalFunctions.notEmptyDate(s21_G00_75_002 == null ? null : (s21_G00_75_002))
					&& ExternalFunctions.notEmptyDate(s21_G00_40_001 == null ? null : (s21_G00_40_001)))
					?
				
				(Operators.ge((s21_G00_75_002), (s21_G00_40_001)))
				: true
				)
		);
		
		if( result ) {
			ruleResult = IRule.SUCCESS;
		} else {
			 // A missing field 002 is replaced by a null-valued field carrying the subject's
			 // qualified id, placed at the block's first line, so the failure can still be
			 // located.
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
		return "S21.G00.75.002/CCH-11";
	}
    
    @Override
	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException; this rule supplies no used-data list.
		throw new UnsupportedOperationException( "shouldn't be used" );
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
	
}
