/*
 * Validation rule for an S21.G00.58 block: the date at position 1 must not be earlier than the
 * date at position 0. The comparison applies only when both fields are present and both pass
 * ExternalFunctions.notEmptyDate, and any other combination passes. run extracts the two date
 * fields and evaluates the nested conditional. It then returns IRule.SUCCESS, or a blocking
 * RuleFailure with MESSAGE. The failure is anchored on the position-1 field, or on a synthesized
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
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_58_002_CCH_11  implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	
	private final BlockDescription context;
	private final FieldDescription subject;
	
	private final MessageElementFactory messageElementFactory;
	
	/**
	 * Constant identifier that getUniqueId returns.
	 */
	public final static int ID = 388;
	public final static String MESSAGE = "Vous avez d\u00e9clar\u00e9 une date de fin de rattachement ant\u00e9rieure \u00e0 la date de d\u00e9but de p\u00e9riode de rattachement. Ceci n'est pas admis.";
	
	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_58_002_CCH_11( StandardAccessor ca ) {
		this.context = ca.getBlockDescription("S21.G00.58");
		this.subject = ca.getFieldDescription("S21.G00.58.002");
		this.messageElementFactory = new MessageElementFactory( ca );
		
		this.modelAccessor = ca;
		
		// Exposed through getDeepestAncestor and not used by run.
		deepestAncestor = ca.getFieldDescription("S21.G00.58");
		ruleCriticity = RuleCriticity.BLOCKING;
	}
	
	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return context;
	}

	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns the position-1 field only if it is an IMessageFieldDate. A null block, a missing
	 * field or a field of another type all give null. run uses it to choose what a failure points
	 * at.
	 */
	private IMessageFieldDate getSubject(IMessageBlock msgContext) {
		IMessageBlock root = msgContext;
				
		Stream< IMessageFieldDate > s21_G00_58_002Stream =
				(root == null ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(root))
				.map(r -> r.getField(1)).filter( IMessageFieldDate.class::isInstance )
				.map( IMessageFieldDate.class::cast ).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_58_002 = s21_G00_58_002Stream.findFirst().orElse(null);

		return s21_G00_58_002;
	}
@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
/**
 * msgContext must not be null here, because getFirstLine is dereferenced without a check.
 */
private int getSubjectBestLineNumber( final IMessageBlock msgContext ) {
	
	return msgContext.getFirstLine();
}
	public String getCode() {
		return "S21.G00.58.002/CCH-11";
	}
	
	/**
	 * Unsupported for this rule: any call throws.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}	
	
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
	
	@Override
public IRuleResult run( final IMessageBlock msgContext ) {
		
		IMessageBlock root = msgContext;
				
		// Position-1 date, the value being checked. The stream yields nothing if the block is null
		// or the field is not a date.
		Stream< IMessageFieldDate > s21_G00_58_002Stream =
				(root == null ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(root))
				.map(r -> r.getField(1)).filter( IMessageFieldDate.class::isInstance )
				.map( IMessageFieldDate.class::cast ).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_58_002 = s21_G00_58_002Stream.findFirst().orElse(null);
		// Position-0 date, the lower bound of the comparison.
		Stream< IMessageFieldDate > s21_G00_58_001Stream =
				(root == null ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(root))
				.map(r -> r.getField(0)).filter( IMessageFieldDate.class::isInstance )
				.map( IMessageFieldDate.class::cast ).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_58_001 = s21_G00_58_001Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
		Boolean result = false;
		// Three outcomes. If either field is absent, the result is true. If both are present but
		// either fails notEmptyDate, the result is true. Otherwise Operators.ge decides, and
		// because ge includes equality, equal dates pass. An end date one day before the start
		// gives false and a failure. The raw IMessageField casts match the parameter types that
		// Operators.ge takes.
		result = 
		BuiltinFunctions.isPresent(s21_G00_58_002) 
		&&
		BuiltinFunctions.isPresent(s21_G00_58_001)
		?
		(ExternalFunctions.notEmptyDate((s21_G00_58_002 == null) ? null : s21_G00_58_002)
		&& ExternalFunctions.notEmptyDate((s21_G00_58_001 == null) ? null : s21_G00_58_001)
		? Operators.ge((IMessageField) s21_G00_58_002, (IMessageField) s21_G00_58_001) : true)
		:
		true
		;

		
		if( result ) {
			ruleResult = IRule.SUCCESS;
		} else {
			// Fallback so a failure always has an element to report: a null-valued field of the
			// subject type, located at the block's first line.
			if(getSubject(msgContext) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer( getSubjectBestLineNumber( msgContext ) ));
				ruleResult = new RuleFailure( this, subject, msgContext, MESSAGE);
			}else {
				ruleResult = new RuleFailure( this, getSubject(msgContext), msgContext, MESSAGE);
			}
		}
		
		return ruleResult;
}

}
