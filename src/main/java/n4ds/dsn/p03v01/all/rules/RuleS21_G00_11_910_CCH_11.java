/*
 * Blocking check that forbids the alphanumeric field at position 20 of an S21.G00.11 block,
 * succeeding only when it is absent and failing with a reference to the field otherwise. The
 * constructor fetches the block and field descriptions by id once. run locates the field,
 * delegates the presence test to BuiltinFunctions.isAbsent, and returns the shared success result
 * or a RuleFailure. When no concrete field can be found on the failure path, the message element
 * factory supplies a valueless one placed at the block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_11_910_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	/**
	 * Block description selecting the blocks this rule is run against, resolved in the
	 * constructor.
	 */
	private final BlockDescription context;
	private final FieldDescription subject;
	/**
	 * Supplies a placeholder field when a failure has no actual field to cite.
	 */
	private final MessageElementFactory messageElementFactory;
	
	
    public static final int ID = 71;
	/**
	 * Message attached to each failure returned by run.
	 */
	public static final String MESSAGE = "Rubrique interdite";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_11_910_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.11");
        this.subject = modelAccessor.getFieldDescription("S21.G00.11.910");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
        this.ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Same lookup as in run: position 20, kept only when alphanumeric, returning null for a null
	 * block, an empty slot or a field of another type.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock contextBlock = context;
		IMessageFieldAlphanum subjectField = null;
		Stream<IMessageBlock> blockStream = (contextBlock == null ? Stream.empty() : Stream.of(contextBlock));
		Stream<IMessageFieldAlphanum> fieldStream = blockStream.map(b -> b.getField(20)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		subjectField = fieldStream.findFirst().orElse(null);
		return subjectField;
	}
	
   /**
    * Line used to position a placeholder; calling getFirstLine on the block requires that the
    * block is not null.
    */
   private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock contextBlock = context;
		IMessageBlock root = contextBlock;
		Stream<IMessageBlock> blockStream = (contextBlock == null ? Stream.empty() : Stream.of(contextBlock));
		// Position 20 is where the subject field sits; the isInstance filter maps a wrongly typed
		// field to null instead of a cast error.
		Stream<IMessageFieldAlphanum> fieldStream = blockStream.map(b -> b.getField(20)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum subjectField = fieldStream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;
		Boolean result = false;
		
		// The raw cast gives the generic presence check the alphanumeric field, or null if none
		// was found.
		result = BuiltinFunctions.isAbsent((IMessageField) subjectField);
		// Only absence passes, since this field is not permitted in the block.
		if ( result) {
        	ruleResult = IRule.SUCCESS;
        } else {
        	// Repeated lookup; when it yields null, a synthetic field is made so the failure can
        	// still be located.
        	if (getSubject(context) == null) {
        		IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, (IMessageField<?>) subject, context, MESSAGE);

        	}
        	else {
        		// The failure cites the field actually present.
        		ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        	}
        }
 
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Code joins the subject field id and the check name.
		return "S21.G00.11.910/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Throws on every call, so the engine must never ask this rule for its used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
