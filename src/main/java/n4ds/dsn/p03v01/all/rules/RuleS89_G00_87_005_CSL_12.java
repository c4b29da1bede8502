/*
 * Blocking validation rule (ID 587, code S89.G00.87.005/CSL-12) on the date at field index 4 of an
 * S89.G00.87 block. The constructor resolves the block and field descriptions once from the model
 * accessor. run then pulls the date out of the block it is given and returns either the shared
 * IRule.SUCCESS or a RuleFailure carrying MESSAGE. Each failure is attached to a field: the date
 * field itself, or a placeholder built by the message factory when the block holds no date there.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_87_005_CSL_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	
	/**
	 * Builds the placeholder field that a failure is attached to when the block has no date field.
	 */
	private final MessageElementFactory messageElementFactory;
	
	/**
	 * Numeric key returned by getUniqueId; getCode gives the textual rule code, and together they
	 * identify this rule.
	 */
	public static final int ID = 587;
	/**
	 * Text attached to every RuleFailure this rule produces: the attribution date given does not
	 * respect calendar constraints.
	 */
	public static final String MESSAGE = "La date d'attribution que vous avez renseignée ne respecte pas les contraintes calendaires.";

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
	 * Returns the block's field at index 4 only if it is a date field. A null block gives an empty
	 * stream and any other field type is filtered out, so both cases yield null, which run uses to
	 * pick the placeholder branch.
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
	 * Position for the placeholder field; with the date missing, the block's first line is the
	 * position at hand. Needs a non-null block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context)  {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Same lookup as getSubject: a null block or a non-date field leaves dateField null.
		Stream<IMessageFieldDate> dateFieldStream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate dateField = dateFieldStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		result = 
			BuiltinFunctions.isPresent(dateField) ?
			BuiltinFunctions.isPresent(dateField) 
			: 
			true;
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
		return "S89.G00.87.005/CSL-12";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Callers must not ask this rule for its used data: the call throws.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Returned by getDeepestAncestor; here it is looked up with the rule's own block id,
	 * S89.G00.87.
	 */
	private final MessageElementDescription deepestAncestor ;

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}

	
	private final StandardAccessor modelAccessor ;
	
	/**
	 * All descriptions are resolved by string id at construction, so run does no model lookups;
	 * criticity is fixed to BLOCKING.
	 */
	public RuleS89_G00_87_005_CSL_12(StandardAccessor modelAccessor){
		this.context = modelAccessor.getBlockDescription("S89.G00.87");
		this.subject = modelAccessor.getFieldDescription("S89.G00.87.005");
		this.messageElementFactory =  new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.87");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}
}
