/*
 * Validation rule for an S21.G00.58 block: the date at position 1 must be no later than the last
 * day of the month after a reference date. The reference date is field 4 of the block reached by
 * five getParent steps up from the checked block. Both dates must be present and pass
 * ExternalFunctions.notEmptyDate for the bound to apply, and otherwise the rule passes. A missing
 * ancestor at any step leaves the reference date null, so the rule passes. Failures follow the
 * same path as the sibling rules: they are anchored on the position-1 field or on a synthesized
 * empty one at the block's first line.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_58_002_CCH_12  implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	
	private final BlockDescription context;
	private final FieldDescription subject;
	
	private final MessageElementFactory messageElementFactory;
	
	/**
	 * Constant identifier returned by getUniqueId.
	 */
	public final static int ID = 389;
	public final static String MESSAGE = "Vous avez d\u00e9clar\u00e9 une \u00ab\u00a0Date de fin de\u00a0p\u00e9riode\u00a0de\u00a0rattachement\u00a0- S21.G00.58.002\u00a0\u00bb qui n'est pas inf\u00e9rieure ou \u00e9gale \u00e0 la date du dernier jour du mois suivant le mois principal d\u00e9clar\u00e9. Ceci n'est pas admis."
	;
	
	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_58_002_CCH_12( StandardAccessor ca ) {
		this.context = ca.getBlockDescription("S21.G00.58");
		this.subject = ca.getFieldDescription("S21.G00.58.002");
		this.messageElementFactory = new MessageElementFactory( ca );
		
		this.modelAccessor = ca;
		
		// Set to the description of the ancestor block whose date bounds this rule, unlike the
		// sibling rules, which use their own block here.
		deepestAncestor = ca.getFieldDescription("S20.G00.05");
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
	 * Null-tolerant lookup of the checked date, used by run only to anchor a failure. It returns
	 * null when the block is null or the position-1 field is not an IMessageFieldDate.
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
 * Needs a non-null block, because getFirstLine is called with no guard.
 */
private int getSubjectBestLineNumber( final IMessageBlock msgContext ) {
	
	return msgContext.getFirstLine();
}
	public String getCode() {
		return "S21.G00.58.002/CCH-12";
	}
	
	/**
	 * Not supported here: it throws on every call.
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
				
		// Date under test, position 1, kept only if it is an IMessageFieldDate.
		Stream< IMessageFieldDate > s21_G00_58_002Stream =
				(root == null ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(root))
				.map(r -> r.getField(1)).filter( IMessageFieldDate.class::isInstance )
				.map( IMessageFieldDate.class::cast ).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_58_002 = s21_G00_58_002Stream.findFirst().orElse(null);
		// Start of a lazy chain of five parent hops. Nothing is evaluated until findFirst runs,
		// and each stream is consumed only once. The variable names follow the expected ancestors,
		// but the code only counts hops, so the reference date always comes from the fifth
		// ancestor, whatever block sits there.
		Stream< IMessageBlock > s21_G00_50Stream =
				(root == null ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(root))
				.map(p -> p.getParent()).filter(Objects::nonNull);
// Each hop drops null parents, so a chain that ends early empties the stream rather than throwing.
Stream< IMessageBlock > s21_G00_30Stream = s21_G00_50Stream.map(p -> p.getParent()).filter(Objects::nonNull);
Stream< IMessageBlock > s21_G00_11Stream = s21_G00_30Stream.map(p -> p.getParent()).filter(Objects::nonNull);
Stream< IMessageBlock > s21_G00_06Stream = s21_G00_11Stream.map(p -> p.getParent()).filter(Objects::nonNull);
// Fifth parent up from the checked block, the one whose position-4 field supplies the reference
// date.
Stream< IMessageBlock > s20_G00_05Stream = s21_G00_06Stream.map(p -> p.getParent()).filter(Objects::nonNull);
// Reference date, position 4 of the fifth ancestor; it stays null when the chain is short or the
// field is not a date.
Stream< IMessageFieldDate > s20_G00_05_005Stream =
				s20_G00_05Stream
				.map(r -> r.getField(4)).filter( IMessageFieldDate.class::isInstance )
				.map( IMessageFieldDate.class::cast ).filter(Objects::nonNull);
		IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
		Boolean result = false;
		// With both dates present and non-empty, the bound is lastDayOfMonth(addMonths(reference,
		// 1)), compared with le, so the bound itself passes. For a reference date in month 3 of a
		// year, adding one month gives month 4, and the last day of month 4 is day 30. A checked
		// date on day 30 of month 4 passes, and day 1 of month 5 fails.
		result = 
		BuiltinFunctions.isPresent(s21_G00_58_002) 
		&&
		BuiltinFunctions.isPresent(s20_G00_05_005)
		?
		(ExternalFunctions.notEmptyDate((s21_G00_58_002 == null) ? null : s21_G00_58_002)
		&& ExternalFunctions.notEmptyDate((s20_G00_05_005 == null) ? null : s20_G00_05_005)
		? Operators.le((IMessageField) s21_G00_58_002, BuiltinFunctions.lastDayOfMonth(BuiltinFunctions.addMonths((s20_G00_05_005 == null) ? null : s20_G00_05_005, BigDecimal.valueOf((long)1)))) : true)
		:
		true
		;

		
		if( result ) {
			ruleResult = IRule.SUCCESS;
		} else {
			// Keeps the failure located even when the checked field cannot be found, by building a
			// null-valued subject field at the block's first line.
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
