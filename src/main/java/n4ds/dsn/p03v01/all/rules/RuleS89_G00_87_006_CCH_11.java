/*
 * Blocking validation rule (ID 589, code S89.G00.87.006/CCH-11) that ties the alphanumeric code at
 * field index 0 of an S89.G00.87 block to the presence of the date at field index 5. run reads
 * both fields and passes when the code equals "02" exactly when a date is present. Otherwise it
 * returns a RuleFailure carrying MESSAGE, attached to the date field, or to a placeholder at the
 * block's first line when that field is absent. Descriptions are resolved once in the constructor.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_87_006_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	
	private final MessageElementFactory messageElementFactory;
	
	public static final int ID = 589;
	/**
	 * Failure text covering both directions: an acquisition context requires a definitive
	 * acquisition date, and giving that date requires context code "02 - non".
	 */
	public static final String MESSAGE = "Dans un contexte d'acquisition, vous devez obligatoirement renseigner une date d'acquisition définitive. De même, si vous renseignez une date d'acquisition définitive vous devez obligatoirement renseigner un code contexte de type \"02 - non\".";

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
	 * Finds the date at index 5, the same field run checks. A null block or a non-date field gives
	 * null, which triggers the placeholder branch in run.
	 */
	private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldDate dateField = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> dateFieldStream = ctxtStream.map(b -> b.getField(5)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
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
		// Code field at index 0; if it is missing or not alphanumeric, alphaField stays null.
		Stream<IMessageFieldAlphanum> alphaFieldStream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum alphaField = alphaFieldStream.findFirst().orElse(null);
		// Fresh stream for the second lookup, since findFirst has already consumed the first one.
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> dateFieldStream = ctxtStream1.map(b -> b.getField(5)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate dateField = dateFieldStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Passes when both sides agree. Code "02" with a date: true == true, pass. Code "02"
		// without a date: true == false, failure. Any other code with a date: false == true,
		// failure. Any other code without a date: false == false, pass.
		result = 
			Operators.eq(alphaField,"02") ==			BuiltinFunctions.isPresent(dateField);
		if(result) {
			ruleResult = IRule.SUCCESS;
		}else if(getSubject(context) == null) {
			// With no date field to blame, a field is created from the subject's fully qualified
			// id (S89.G00.87.006) with a null value at the block's first line, so the failure
			// still names a field.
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
		return "S89.G00.87.006/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Used data is not provided by this rule; the call throws.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	private final MessageElementDescription deepestAncestor ;

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}

	
	private final StandardAccessor modelAccessor ;
	
	/**
	 * All descriptions come from string ids at construction. The deepest ancestor is the rule's
	 * own S89.G00.87 block, and criticity is BLOCKING.
	 */
	public RuleS89_G00_87_006_CCH_11(StandardAccessor modelAccessor){
		this.context = modelAccessor.getBlockDescription("S89.G00.87");
		this.subject = modelAccessor.getFieldDescription("S89.G00.87.006");
		this.messageElementFactory =  new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.87");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}
}
