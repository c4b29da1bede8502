/*
 * Checks that the date in field index 1 of an S21.G00.65 block is accepted by Operators.le against
 * the last day of the month of the date in field index 4 of the block five parents above. It flags
 * a non-blocking failure when that check fails. run pulls both dates through one-element streams,
 * so a null block, a missing ancestor or a field of another type becomes null instead of throwing.
 * The rule passes unless both dates are present and pass ExternalFunctions.notEmptyDate. On
 * failure, getSubject(context) supplies the field to report, with a built field at the block's
 * first line as a fallback.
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

public class RuleS21_G00_65_002_SIG_12 implements IRuleWithId , StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric identity returned by getUniqueId; the textual rule code is the separate string from
	 * getCode.
	 */
	public static final int ID = 457;
	/**
	 * French text attached to every RuleFailure this rule returns.
	 */
	public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_65_002_SIG_12(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.65");
		this.subject = modelAccessor.getFieldDescription("S21.G00.65.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		// Set once here and exposed by getCriticity, so every failure from this rule carries
		// NOT_BLOCKING.
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}

  	@Override
	public int getUniqueId() {
		return ID;
	}
  
  	public BlockDescription getContext() {
		return context;
	}

  	public FieldDescription getSubject() {
		return subject;
	}

  /**
   * Re-reads field index 1, the date that run tests, for use as the failure subject. Returns null
   * when the block is null, the field is missing, or the field is not a date.
   */
  private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
IMessageFieldDate dateValue = null;
// Wrapping the possibly null block in a zero- or one-element stream lets the filters below absorb
// nulls and wrong field types without explicit branches.
Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : (Stream<IMessageBlock>) Stream.of(ctxt);
Stream<IMessageFieldDate> dateValueStream = ctxtStream
.map(b -> b.getField(1))
.filter(IMessageFieldDate.class::isInstance)
.map(IMessageFieldDate.class::cast)
.filter(Objects::nonNull);
dateValue = dateValueStream.findFirst().orElse(null);
		return dateValue;
	}

  /**
   * Dereferences context with no null guard, so it needs a non-null block; run reaches it only on
   * the failure path.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

  	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
IMessageBlock var_root = ctxt;
Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : (Stream<IMessageBlock>) Stream.of(ctxt);
Stream<IMessageFieldDate> dateValueStream = ctxtStream
.map(b -> b.getField(1))
.filter(IMessageFieldDate.class::isInstance)
.map(IMessageFieldDate.class::cast)
.filter(Objects::nonNull);
// Null when the block is null, has no field 1, or that field is not an IMessageFieldDate.
IMessageFieldDate dateValue = dateValueStream.findFirst().orElse(null);
// Walk five levels up to the S20.G00.05 block
Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : (Stream<IMessageBlock>) Stream.of(ctxt);
// Each stage replaces a block by its parent and drops nulls. If the chain is shorter than five
// levels, the stream ends empty and monthEndDate becomes null, which makes the rule pass.
Stream<IMessageBlock> parentStream1 = ctxtStream1
.map(b -> b.getParent())
.filter(Objects::nonNull);
Stream<IMessageBlock> parentStream2 = parentStream1
.map(b -> b.getParent())
.filter(Objects::nonNull);
Stream<IMessageBlock> parentStream3 = parentStream2
.map(b -> b.getParent())
.filter(Objects::nonNull);
Stream<IMessageBlock> parentStream4 = parentStream3
.map(b -> b.getParent())
.filter(Objects::nonNull);
Stream<IMessageBlock> parentStream5 = parentStream4
.map(b -> b.getParent())
.filter(Objects::nonNull);
// Field index 4 of the fifth ancestor gives the reference date whose month sets the upper bound.
Stream<IMessageFieldDate> monthEndStream = parentStream5
.map(b -> b.getField(4))
.filter(IMessageFieldDate.class::isInstance)
.map(IMessageFieldDate.class::cast)
.filter(Objects::nonNull);
IMessageFieldDate monthEndDate = monthEndStream.findFirst().orElse(null);
IRuleResult ruleResult = null;
Boolean result = false;
// Nested ternary. An absent date on either side, or a date that fails notEmptyDate, yields true.
// Only with both present and non-empty is dateValue compared by Operators.le with lastDayOfMonth
// of the reference. For example, a reference anywhere in a 30-day month gives day 30 of that month
// as the right operand.
result = ((BuiltinFunctions.isPresent(dateValue) && BuiltinFunctions.isPresent(monthEndDate)) 
? (ExternalFunctions.notEmptyDate(((dateValue == null) ? null : dateValue)) && ExternalFunctions.notEmptyDate(((monthEndDate == null) ? null : monthEndDate)))
? Operators.le(dateValue, BuiltinFunctions.lastDayOfMonth(((monthEndDate == null) ? null : monthEndDate)))
: true
: true);
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// getSubject(context) extracts field 1 again. When it is null, a field with the
			// subject's qualified id and a null value is created, located at the block's first
			// line, so the failure still points somewhere.
			if (getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}

  	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

  	@Override
	public String getCode() {
		return "S21.G00.65.002/SIG-12";
	}
    
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

  	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
  

}
