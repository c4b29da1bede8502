/*
 * Non-blocking validation rule (ID 588, code S89.G00.87.005/SIG-12) that checks the date at field
 * index 4 of an S89.G00.87 block against the date at the same index in that block's parent. run
 * collects both dates and compares the child date with the last day of the parent date's month. It
 * then returns IRule.SUCCESS or a RuleFailure carrying MESSAGE. Failures are attached to the
 * child's date field, or to a placeholder created at the block's first line when that field is
 * missing.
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

public class RuleS89_G00_87_005_SIG_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	
	private final MessageElementFactory messageElementFactory;
	
	public static final int ID = 588;
	/**
	 * Failure text: the date is not on or before the last calendar day of the main declared month
	 * (S20.G00.05.005), and this is not accepted.
	 */
	public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";

	@Override
	public int getUniqueId() {		
		return ID;
	}
	
	@Override
	public BlockDescription getContext() {
		return this.context;
	}
	
	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}
	
	/**
	 * Finds the date field at index 4 of the given block. A null block or a field of another type
	 * yields null, which makes run build a placeholder.
	 */
	private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldDate dateField = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> dateFieldStream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		dateField = dateFieldStream.findFirst().orElse(null);
		return dateField;
	}

	/**
	 * Placeholder location; requires a non-null block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context)  {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> dateFieldStream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate dateField = dateFieldStream.findFirst().orElse(null);
		// A second stream is opened because findFirst has already consumed the first one, and a
		// Java stream cannot be reused.
		Stream<IMessageBlock> parentCtxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// A block without a parent drops out here, which leaves parentDateField null and skips the
		// comparison.
		Stream<IMessageBlock> parentStream = parentCtxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldDate> parentDateFieldStream = parentStream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate parentDateField = parentDateFieldStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The comparison runs only when both dates are present and both pass notEmptyDate; any
		// missing or empty date counts as success. Example: if the parent date lies in a month
		// whose last day is the 30th, a child date on the 30th of that month passes, and one on
		// the 1st of the next month fails.
		result = 
			BuiltinFunctions.isPresent(dateField) && BuiltinFunctions.isPresent(parentDateField) ?
			(ExternalFunctions.notEmptyDate(dateField) && ExternalFunctions.notEmptyDate(parentDateField))?
			Operators.le(dateField, BuiltinFunctions.lastDayOfMonth(parentDateField)) :
			true : true;
		if(result) {
			ruleResult = IRule.SUCCESS;
		}else if(getSubject(context) == null) {
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, (IMessageField<?>) subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	
	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}
	
	@Override
	public String getCode() {
		return "S89.G00.87.005/SIG-12";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// This rule does not publish its used data; the call throws.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	private final MessageElementDescription deepestAncestor ;

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}

	
	private final StandardAccessor modelAccessor ;
	
	public RuleS89_G00_87_005_SIG_12(StandardAccessor modelAccessor){
		this.context = modelAccessor.getBlockDescription("S89.G00.87");
		this.subject = modelAccessor.getFieldDescription("S89.G00.87.005");
		this.messageElementFactory =  new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// The deepest ancestor is S20.G00.05, the group whose field MESSAGE names, rather than the
		// rule's own block. Criticity is NOT_BLOCKING.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}
}
