/*
 * Checks that date field 002 of an S21.G00.60 block falls on or before the last day of the month
 * of date field 005 in the S20.G00.05 block at the top of its chain. run walks five parents up,
 * through S21.G00.40, .30, .11 and .06, to S20.G00.05, and reads both dates. It returns SUCCESS or
 * a RuleFailure with MESSAGE on field 002. The rule passes without comparing unless both dates are
 * present.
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

import java.util.Date;
import java.util.List;

public class RuleS21_G00_60_002_SIG_13 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	
	private final BlockDescription context;
	
	private final FieldDescription subject;
	
	
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 345;

	public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_60_002_SIG_13(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.60");
		this.subject = modelAccessor.getFieldDescription("S21.G00.60.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// The deepest ancestor is the S20.G00.05 block five levels above the context, where the
		// reference date is read.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
	
	private IMessageFieldDate getSubject(IMessageBlock context) {		
		IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_60_002 = null;
		// Field 002 is read as a date at position 1, the position run reads too.
		s21_G00_60_002 = ctxt == null ? null :(IMessageFieldDate) ctxt.getField(1);
		return s21_G00_60_002;
	}
	
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock context) {
		@SuppressWarnings("unused")
		IMessageBlock ctxt = context; // for all left closure var, the context declaration
		@SuppressWarnings("unused")
		IMessageBlock root = ctxt;
		IMessageFieldDate s21_G00_60_002 = ctxt == null ? null :(IMessageFieldDate) ctxt.getField(1);
// Each getParent result is dereferenced without a check, so the context must sit under the full
// S20.G00.05 > S21.G00.06 > S21.G00.11 > S21.G00.30 > S21.G00.40 chain.
IMessageBlock _s21_G00_40 = ctxt.getParent();
IMessageBlock _s21_G00_30 = _s21_G00_40.getParent();
IMessageBlock _s21_G00_11 = _s21_G00_30.getParent();
IMessageBlock _s21_G00_06 = _s21_G00_11.getParent();
IMessageBlock _s20_G00_05 = _s21_G00_06.getParent();
// Position 4 of S20.G00.05 holds the reference date; only this top block is null-checked.
IMessageFieldDate s20_G00_05_005 = _s20_G00_05 == null ? null :(IMessageFieldDate) _s20_G00_05.getField(4);
		IRuleResult ruleResult = null;	// first initialize ruleResult
		Boolean result = false;
// In the nested ternaries, an absent 002 passes and an absent 005 passes. Otherwise 002 is
// compared with lastDayOfMonth of 005's raw Date value. Because the bound is the month end, a 002
// later than 005 but in the same month still passes, while a 002 in a later month fails.
result = BuiltinFunctions.isPresent(s21_G00_60_002) ? BuiltinFunctions.isPresent(s20_G00_05_005) ? Operators.le(s21_G00_60_002, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005 == null ? null :(Date) s20_G00_05_005.getValue())) : true : true;
		
		if (result) { // rule success

		ruleResult = IRule.SUCCESS;
		} else {
			// rule failure

		if (getSubject(context) == null) {
		// With no 002 field, a valueless one is created at the block's first line, so the failure
		// still names field 002.
		IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
			null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			 } else {
			  ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		}
		return ruleResult;
	}
	
	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.60.002/SIG-13";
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
