/*
 * Validation rule for an S21.G00.56 block: when the numeric field at position 9 is present, the
 * numeric field at position 2 must be present too, and otherwise the block passes. run reads both
 * fields from the block it is given and evaluates that implication. It returns IRule.SUCCESS, or a
 * blocking RuleFailure with MESSAGE. The failure is attached to the position-9 field, found again
 * through the private getSubject overload, or to an empty field built from the subject description
 * when no such field is found. The descriptions are resolved once, in the constructor, and kept in
 * final fields.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_56_010_CCH_11  implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	
	private final BlockDescription context;
	private final FieldDescription subject;
	
	private final MessageElementFactory messageElementFactory;
	
	/**
	 * Constant identifier that getUniqueId returns; run never reads it.
	 */
	public final static int ID = 387;
	public final static String MESSAGE = "Vous avez d\u00e9clar\u00e9 une \"R\u00e9gularisation du montant soumis au PAS - S21.G00.56.010\" sans renseigner la rubrique \"R\u00e9gularisation de la r\u00e9mun\u00e9ration nette fiscale - S21.G00.56.003\", ceci n'est pas admis.";
	
	/**
	 * Exposed only through getDeepestAncestor; run never reads it.
	 */
	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_56_010_CCH_11( StandardAccessor ca ) {
		this.context = ca.getBlockDescription("S21.G00.56");
		this.subject = ca.getFieldDescription("S21.G00.56.010");
		this.messageElementFactory = new MessageElementFactory( ca );
		
		this.modelAccessor = ca;
		
		deepestAncestor = ca.getFieldDescription("S21.G00.56");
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
	 * Wraps the block in a zero-or-one element stream, so a null block yields null instead of
	 * throwing. The field at position 9 is kept only if it is an IMessageFieldNum, so a missing
	 * field or one of another type also yields null. run calls this again to pick the element a
	 * failure points at.
	 */
	private IMessageFieldNum getSubject(IMessageBlock msgContext) {
		IMessageBlock root = msgContext;
				
		Stream< IMessageFieldNum > s21_G00_56_010Stream =
				(root == null ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(root))
				.map(r -> r.getField(9)).filter( IMessageFieldNum.class::isInstance )
				.map( IMessageFieldNum.class::cast ).filter(Objects::nonNull);
		IMessageFieldNum s21_G00_56_010 = s21_G00_56_010Stream.findFirst().orElse(null);

		return s21_G00_56_010;
	}
@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
/**
 * Requires a non-null block, because getFirstLine is called on it directly; the returned line
 * places a synthesized subject field.
 */
private int getSubjectBestLineNumber( final IMessageBlock msgContext ) {
	
	return msgContext.getFirstLine();
}
	public String getCode() {
		return "S21.G00.56.010/CCH-11";
	}
	
	/**
	 * Always throws, so callers of this rule must not ask it for its used data.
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
				
		// Same extraction as the private getSubject overload, repeated here to give the value the
		// condition tests.
		Stream< IMessageFieldNum > s21_G00_56_010Stream =
				(root == null ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(root))
				.map(r -> r.getField(9)).filter( IMessageFieldNum.class::isInstance )
				.map( IMessageFieldNum.class::cast ).filter(Objects::nonNull);
		IMessageFieldNum s21_G00_56_010 = s21_G00_56_010Stream.findFirst().orElse(null);
		// Field at position 2, filtered in the same way, so anything that is not numeric counts as
		// absent.
		Stream< IMessageFieldNum > s21_G00_56_003Stream =
				(root == null ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(root))
				.map(r -> r.getField(2)).filter( IMessageFieldNum.class::isInstance )
				.map( IMessageFieldNum.class::cast ).filter(Objects::nonNull);
		IMessageFieldNum s21_G00_56_003 = s21_G00_56_003Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
		Boolean result = false;
		// Implication: if the position-9 field is present, the result is whether the position-2
		// field is present, otherwise true. With both present, or the position-9 field absent, the
		// rule passes; only the position-9 field present and the position-2 field absent gives
		// false.
		result = 
		 BuiltinFunctions.isPresent(s21_G00_56_010)
				 ? BuiltinFunctions.isPresent(s21_G00_56_003)
				: true;

		
		if( result ) {
			ruleResult = IRule.SUCCESS;
		} else {
			// When the position-9 field cannot be found, a field with a null value is created from
			// the subject description so the failure still names a location, the block's first
			// line.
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
