/*
 * Checks that the date in field 0 of an S21.G00.50 block is no later than the last day of the
 * month after a reference date, which is field 4 of the ancestor four levels up. run reads both
 * dates through streams of zero or one element, so a null context, a missing field or a non-date
 * field gives null rather than an exception. It then compares the dates and returns SUCCESS or a
 * RuleFailure carrying MESSAGE. getSubject repeats the field-0 lookup to choose what the failure
 * points at, and getSubjectBestLineNumber gives a line when that field is missing.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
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

@SuppressWarnings("unused")
public class RuleS21_G00_50_001_CCH_13 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/** this rule Id */
    public final static int ID = 317;

    public final static String MESSAGE = "Une date de versement renseignée est supérieure au dernier jour du mois suivant le mois principal déclaré. Ceci n'est pas admis.";

	/**
	 * Looked up from the id "S20.G00.05" through getFieldDescription and handed back unchanged by
	 * getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Constructor
	 */
	public RuleS21_G00_50_001_CCH_13(StandardAccessor modelAccessor) {
		// The engine runs this rule on blocks matching context, and subject names the field a
		// failure is reported against.
		this.context = modelAccessor.getBlockDescription("S21.G00.50");
		this.subject = modelAccessor.getFieldDescription("S21.G00.50.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * Return the id of the rule
	 */
	@Override
	public int getUniqueId() { return ID; }

	/**
	 * Return the scope Block
	 *
	 * @return the scope Block
	 */
	@Override
	public BlockDescription getContext() { return context; }

	/**
	 * Return the subject Field/Block
	 *
	 * @return the subject Field/Block
	 */
	public FieldDescription getSubject() { return subject; }

	/**
	 * Gives field 0 of the block when it is a date field, or null when the block is null, the
	 * field is null or the field has another type; run uses null to decide whether a placeholder
	 * field is needed.
	 */
	private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_50_001 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_50_001Stream = ctxtStream.map(b -> b.getField(0))
		    .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
		    .filter(Objects::nonNull);
		s21_G00_50_001 = s21_G00_50_001Stream.findFirst().orElse(null);
		return s21_G00_50_001;
	}

	/**
	 * Location for a placeholder subject; it is the block's first line, so the block must be
	 * non-null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		IMessageBlock ctxt = context;
		int lineNumber = ctxt.getFirstLine();

		return lineNumber;
	}

	/**
	 * Execute the rule and return Success Or Failure
	 *
	 * @param context the current scope Block
	 * @return Success or Failure
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_50_001Stream = ctxtStream.map(b -> b.getField(0))
		    .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
		    .filter(Objects::nonNull);
		IMessageFieldDate s21_G00_50_001 = s21_G00_50_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		// Climbs four parents from the context block; each filter drops a missing parent, so a
		// block nested too shallowly gives no reference date and the rule passes.
		Stream<IMessageBlock> _s21_G00_30Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4))
		    .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
		    .filter(Objects::nonNull);
		IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The rule passes by default: if either date is absent or empty, one of the two ternaries
		// yields true. Only two filled dates are compared. Example: with a reference date in
		// January, adding one month lands in February and lastDayOfMonth gives February's last
		// day, so a field-0 date on that day passes and one in March fails.
		result = result = BuiltinFunctions.isPresent(s21_G00_50_001) && BuiltinFunctions.isPresent(s20_G00_05_005) ? (ExternalFunctions.notEmptyDate(s21_G00_50_001 == null ? null : s21_G00_50_001) && ExternalFunctions.notEmptyDate(s20_G00_05_005 == null ? null : s20_G00_05_005)) ? (Operators.le(s21_G00_50_001, BuiltinFunctions.lastDayOfMonth(BuiltinFunctions.addMonths(s20_G00_05_005 == null ? null : s20_G00_05_005, BigDecimal.valueOf(1L))))) : true : true;
		if (result) {
		    ruleResult = SUCCESS;
		}
		else if (getSubject(context) == null) {
		    IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
		    ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		}
		else {
		    ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	/**
	 * Returns the criticity of this rule
	 *
	 * @return the criticity of this rule
	 */
	@Override
	public RuleCriticity getCriticity() { return ruleCriticity; }

	@Override
	public String getCode() {
		return "S21.G00.50.001/CCH-13";
	}

	@Override
	public List<FieldDescription> getUsedData() { throw new UnsupportedOperationException("shouldn't be used");	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
