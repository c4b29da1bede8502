/*
 * Checks, for a S21.G00.73 block, that its date field 011 is not earlier than its date field 004,
 * and reports a blocking RuleFailure when it is. The constructor resolves the context, subject and
 * ancestor descriptions from the StandardAccessor once, and the getters hand them to the
 * validation engine. run reads both dates from the given block and passes when either is reported
 * absent. Otherwise it compares them with Operators.ge. On failure, the private
 * getSubject(IMessageBlock) re-reads field 011 so the failure points at that field, or at a
 * placeholder on the block's first line when the field is missing.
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

/**
 * From WFL.interface.name= Règle-S21.G00.73.011-CCH-11
 * The context of the assertion is S21.G00.73.
 * The subject of the assertion is S21.G00.73.011.
 * The assertion's definition expression is as follows:
 *	 return 
 *	  !present( S21 . G00 . 73 . 004 ) || !present( S21 . G00 . 73 . 011 ) || S21 . G00 . 73 . 011 >= S21 . G00 . 73 . 004
 *.
 */

public class RuleS21_G00_73_011_CCH_11 implements IRuleWithId,StructureConstants {

	/**
	 * Set to BLOCKING in the constructor and never changed; getCriticity reports it.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 478;

	public static final String MESSAGE = "La date de fin de rattachement à l'ouvrant droit renseignée est antérieure à la date de début de rattachement renseignée. Ceci n'est pas admis.";

	/**
	 * Resolved from the id S21.G00.73, the same block as the context, because run reads fields of
	 * the context block only.
	 */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_73_011_CCH_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.73");
		this.subject = modelAccessor.getFieldDescription("S21.G00.73.011");
		// Kept so that run can build a placeholder subject field when field 011 is missing from a
		// failing block.
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.73");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * @return RuleS21_G00_73_011_CCH_11.ID;
	 */
	@Override
	public int getUniqueId() {
		return RuleS21_G00_73_011_CCH_11.ID;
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
     * Fields are read by zero-based position, so suffix 011 is index 10. Returns null when the
     * block is null or that slot holds no date field; run uses the null to choose between the real
     * field and a placeholder.
     */
    private IMessageFieldDate getSubject(final IMessageBlock context) {
		final IMessageBlock current = context;
    	IMessageFieldDate s21_G00_73_011 = null;
		Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of( current );
		Stream<IMessageFieldDate> s21_G00_73_011Stream = currentStream.map( b -> b.getField(10)).filter( IMessageFieldDate.class::isInstance ).map( IMessageFieldDate.class::cast ).filter( Objects::nonNull );
		s21_G00_73_011 = s21_G00_73_011Stream.findFirst().orElse(null);
		return s21_G00_73_011;
    }
    
    private int getSubjectBestLineNumber(final IMessageBlock context) {
    	return context.getFirstLine();
    }

	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock current = context;
		final IMessageBlock root = current;
    	// Each field gets a fresh stream because a Java stream can be consumed only once. A null
    	// block gives an empty stream, so both dates end up null.
    	Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of( current );
		Stream<IMessageFieldDate> s21_G00_73_004Stream = currentStream.map( b -> b.getField(3)).filter( IMessageFieldDate.class::isInstance ).map( IMessageFieldDate.class::cast ).filter( Objects::nonNull );
		final IMessageFieldDate s21_G00_73_004 = s21_G00_73_004Stream.findFirst().orElse(null);
		currentStream = current == null ? Stream.empty() : Stream.of( current );
		Stream<IMessageFieldDate> s21_G00_73_011Stream = currentStream.map( b -> b.getField(10)).filter( IMessageFieldDate.class::isInstance ).map( IMessageFieldDate.class::cast ).filter( Objects::nonNull );
		final IMessageFieldDate s21_G00_73_011 = s21_G00_73_011Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;
		Boolean result= false;
		// The order of the || terms matters: Operators.ge runs only after isPresent has reported
		// both dates present. Equal dates pass because the test is greater-or-equal, so the only
		// failing case is field 011 earlier than field 004.
		result = ( 
				(
						!(BuiltinFunctions.isPresent(s21_G00_73_004)
						)
				)
				|| (
						!(BuiltinFunctions.isPresent(s21_G00_73_011)
						)
				)
				|| (
						(Operators.ge((s21_G00_73_011), (s21_G00_73_004)))
				)
		);
		
		if( result ) {
			ruleResult = IRule.SUCCESS;
		} else {
			 // When field 011 cannot be found, a field is created with the subject's qualified id
			 // and a null value, located at the block's first line, so the failure still has a
			 // position.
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
		return "S21.G00.73.011/CCH-11";
	}
    
    @Override
	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException, so no caller can get a used-data list from
		// this rule.
		throw new UnsupportedOperationException( "shouldn't be used" );
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
	
}
