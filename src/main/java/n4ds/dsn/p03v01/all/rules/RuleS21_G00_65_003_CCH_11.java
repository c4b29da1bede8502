/*
 * Checks, with blocking criticity, one S21.G00.65 block by comparing the date at field index 2
 * with the date at field index 1 through Operators.ge. Both dates are read from the block via
 * one-element streams, turning a null block, a missing field or a non-date field into null. The
 * rule passes whenever field 2 is absent; otherwise the comparison alone decides. A failure is
 * reported against field 2, or against a built field at the block's first line when field 2 cannot
 * be read.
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

public class RuleS21_G00_65_003_CCH_11 implements IRuleWithId , StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric identity returned by getUniqueId; getCode returns the textual code.
	 */
	public static final int ID = 458;
	public static final String MESSAGE = "Vous avez déclaré une suspension du contrat dont la fin est antérieure au début. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_65_003_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.65");
		this.subject = modelAccessor.getFieldDescription("S21.G00.65.003");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.65");
		// Fixed at construction and exposed by getCriticity, so failures of this rule are reported
		// as BLOCKING.
		this.ruleCriticity = RuleCriticity.BLOCKING;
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
   * Reads field index 2, the same date whose presence run tests, to serve as the failure subject;
   * null when missing or not a date.
   */
  private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
IMessageFieldDate endDate = null;
Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : (Stream<IMessageBlock>) Stream.of(ctxt);
Stream<IMessageFieldDate> endDateStream = ctxtStream
.map(b -> b.getField(2))
.filter(IMessageFieldDate.class::isInstance)
.map(IMessageFieldDate.class::cast)
.filter(Objects::nonNull);
endDate = endDateStream.findFirst().orElse(null);
		return endDate;
	}

  /**
   * Dereferences context directly, so it requires a non-null block; run calls it only when
   * building a failure.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

  	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
IMessageBlock var_root = ctxt;
Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : (Stream<IMessageBlock>) Stream.of(ctxt);
Stream<IMessageFieldDate> endDateStream = ctxtStream
.map(b -> b.getField(2))
.filter(IMessageFieldDate.class::isInstance)
.map(IMessageFieldDate.class::cast)
.filter(Objects::nonNull);
// endDate is null when the block is null or field 2 is missing or not a date.
IMessageFieldDate endDate = endDateStream.findFirst().orElse(null);
Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : (Stream<IMessageBlock>) Stream.of(ctxt);
Stream<IMessageFieldDate> startDateStream = ctxtStream1
.map(b -> b.getField(1))
.filter(IMessageFieldDate.class::isInstance)
.map(IMessageFieldDate.class::cast)
.filter(Objects::nonNull);
// startDate, from field index 1, is the right operand of the comparison and is not tested for
// presence before use.
IMessageFieldDate startDate = startDateStream.findFirst().orElse(null);
IRuleResult ruleResult = null;
Boolean result = false;
// Only endDate's presence gates the check. With field 2 absent, the result is true whatever field
// 1 holds; with field 2 present, the result is whatever Operators.ge(endDate, startDate) returns.
result = ((BuiltinFunctions.isPresent(endDate))
? Operators.ge(endDate, startDate)
: true);
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// When field 2 cannot be read, a field with the subject's qualified id and a null
			// value is created at the block's first line as the failure target.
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
		return "S21.G00.65.003/CCH-11";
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
