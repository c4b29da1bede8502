/*
 * Checks that the second field of an S21.G00.81 block holds a value listed in an external
 * reference table, and reports a blocking failure when it does not. The constructor looks up the
 * block and field descriptions from the StandardAccessor once. run reads the field from the block,
 * evaluates the condition, and returns either the shared success result or a RuleFailure carrying
 * MESSAGE. An absent field passes, so only a present value that is not listed fails.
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

public class RuleS21_G00_81_002_CRE_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identity returned by getUniqueId, separate from the textual code returned by
	 * getCode.
	 */
	public static final int ID = 513;

	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table des identifiants des organismes de protection sociale. Ceci n'est pas admis.";
		
	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	/**
	 * Descriptions are resolved by their dotted identifiers. The accessor itself is kept because
	 * run passes it to the external-reference lookup.
	 */
	public RuleS21_G00_81_002_CRE_11(final StandardAccessor modelAccessor) {

		this.context = modelAccessor.getBlockDescription("S21.G00.81");
		this.subject = modelAccessor.getFieldDescription("S21.G00.81.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.81");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}
	
	public BlockDescription getContext() {
		return this.context;
	}

	public FieldDescription getSubject() {
		return this.subject;
	}

	@Override
	public IRuleResult run(final IMessageBlock context)  {
		final IRuleResult ruleResult;
		final Boolean result;
		
		// Takes the field at index 1 of the block. A null block, a missing field or a field that
		// is not alphanumeric all leave this value null.
		final IMessageFieldAlphanum S21_G00_81_002 = (context != null ? Stream.of(context) : Stream.<IMessageBlock>empty())
				.map(block -> block.getField(1))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
			// A missing value short-circuits to true, so the lookup in the reference named by the
			// string runs only on a present value. For example, a present value not found in that
			// table gives false and a failure.
			result = (Boolean)(BuiltinFunctions.isPresent(S21_G00_81_002) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-ICI-P27V01#1", S21_G00_81_002) : true); 
		
		
		
		
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}

		return ruleResult;	
	}

	/**
	 * Repeats the lookup made in run, so a failure points at the same field that was tested.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		return (context != null ? Stream.of(context) : Stream.<IMessageBlock>empty())
				.map(block -> block.getField(1))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
	}

	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}
	
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		// Pairs the subject field id with the label of this check.
		return "S21.G00.81.002/CRE-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
