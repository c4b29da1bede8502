/*
 * Checks one S21.G00.15 block: when the field at index 2 (the delegate code) is present, and the
 * field at index 1 is listed in a first external reference list, starts with "P" and is exactly 5
 * characters long, the delegate code must appear in a second external reference list; otherwise
 * the block passes. Descriptions are fetched from the model accessor once in the constructor, and
 * run reads both fields from the block passed to it on each call. When the check fails, run
 * returns a blocking RuleFailure carrying the declared delegate field, or a valueless placeholder
 * located at the block's first line if that field cannot be found.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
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

import java.math.BigDecimal;
import java.util.List;

/**
 * Every field is final and set in the constructor; run works only on locals, so each call depends
 * only on the block passed in.
 */
public class RuleS21_G00_15_003_CCH_12 implements IRuleWithId, StructureConstants
{
	/**********************************************************************************************************************************
	 * Private attributes
	 *********************************************************************************************************************************/
	private final RuleCriticity ruleCriticity;

	/**
	 * Description of block "S21.G00.15", resolved once and returned by getContext.
	 */
	private final BlockDescription context;

	/**
	 * Description of "S21.G00.15.003"; its full qualified id names the placeholder field built
	 * when the block lacks a field at index 2.
	 */
	private final FieldDescription subject;

	/**
	 * Created from the same accessor; used only to build that placeholder on the failure path.
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * Logical id returned by getUniqueId; the CCH-11 rule on the same field uses 85.
	 */
	public static final int ID = 86;

	/**
	 * Text attached to every RuleFailure returned by run.
	 */
	public static final String MESSAGE = "Le code déclaré ne correspond pas à un délégataire de gestion d'une institution de prévoyance. Il n'est pas présent dans le référentiel externe des codes des institutions de prévoyance.";

	/**
	* AST deepestAncestor field
	*/
	private final MessageElementDescription deepestAncestor;

	/**
	 * Needed by each isInExternalRef call to reach its reference list.
	 */
	private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;

	/**********************************************************************************************************************************
	 * Constructor
	 *********************************************************************************************************************************/
	public RuleS21_G00_15_003_CCH_12(fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor)
	{
		// standard init
		this.context = modelAccessor.getBlockDescription("S21.G00.15");
		this.subject = modelAccessor.getFieldDescription("S21.G00.15.003");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = 							modelAccessor.getFieldDescription("S21.G00.15");
		// Set once and returned as is by getCriticity.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**********************************************************************************************************************************
	 * Public and private methods
	 *********************************************************************************************************************************/

	/**
	 * Return unique rule id (logical id)
	 *
	 * @return unique rule id
	 */
	public int getUniqueId()
	{
		return ID;
	}

	/**
	 * Get the context for the rule : the block reference
	 *
	 * @return the context block description
	 */
	public BlockDescription getContext()
	{
		return this.context;
	}

	/**
	 * Get the subject field (test performed on this field)
	 *
	 * @return the subject
	 */
	public FieldDescription getSubject()
	{
		return this.subject;
	}

	/**
	 * Function to retrieve the rule subject field. Declared field if found,
	 * 	else null.
	 *
	 * @param context : block where the field is searched
	 * @return rule subject
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context)
	{
		IMessageBlock root = context;

		IMessageFieldAlphanum subjectField = null;

		// A null block gives an empty stream, so the method returns null rather than throwing.
		java.util.stream.Stream<IMessageBlock> blockStream = root == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(root);
		// Only an alphanumeric field at index 2 survives the filters; any other type, or nothing,
		// leaves the stream empty.
		java.util.stream.Stream<IMessageFieldAlphanum> fieldStream = blockStream.map(block -> block.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
		java.util.Optional<IMessageFieldAlphanum> firstField = fieldStream.findFirst();
		// Null means "no usable field"; run relies on this to decide how to report a failure.
		subjectField = firstField.orElse(null);

		return subjectField;
	}


	/**
	 * Function to retrieve the best line number for the rule (used when message argument is missing)
	 *
	 * @param context : block where the message was generated
	 * @return dedicated line number
	 */
	private int getSubjectBestLineNumber(IMessageBlock context)
	{
		// Used only when a failure must be reported without a declared field; it reads the block
		// without a null test.
		return  context.getFirstLine();
	}

	/**
	 * Run method of the rule
	 *
	 * @param context the input context : block on which the rule apply
	 * @return rule result (SUCCESS if rule is respected, or a rule failure instance)
	 */
	@Override
	public IRuleResult run(IMessageBlock context)
	{
		IMessageBlock root = context;
		// Inline copy of the getSubject(IMessageBlock) lookup: the delegate code is the
		// alphanumeric field at index 2, or null.
		java.util.stream.Stream<IMessageBlock> delegateBlockStream = root == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(root);
		java.util.stream.Stream<IMessageFieldAlphanum> delegateFieldStream = delegateBlockStream.map(block -> block.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
		java.util.Optional<IMessageFieldAlphanum> delegateFirstField = delegateFieldStream.findFirst();
		IMessageFieldAlphanum delegateCodeField = delegateFirstField.orElse(null);

		java.util.stream.Stream<IMessageBlock> organismBlockStream = root == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(root);
		// The organism code is read from index 1 with the same filters, so it is null when absent
		// or not alphanumeric.
		java.util.stream.Stream<IMessageFieldAlphanum> organismFieldStream = organismBlockStream.map(block -> block.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
		java.util.Optional<IMessageFieldAlphanum> organismFirstField = organismFieldStream.findFirst();
		IMessageFieldAlphanum organismCodeField = organismFirstField.orElse(null);

		IRuleResult ruleResult = null;
		Boolean result=false;
		// No delegate code means true. Otherwise the organism checks run left to right with &&, so
		// a code missing from the first list stops before the prefix and length tests. Example:
		// organism "P1234" found in the first list gives the result of looking the delegate up in
		// the second list; organism "A12345" fails the "P" prefix, so the block passes whatever
		// the delegate is. The length is compared through Operators.eq with a BigDecimal 5.
		result = ((BuiltinFunctions.isPresent(delegateCodeField))		?		((BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-PREV-P27V01#1", (organismCodeField == null ? null : organismCodeField)))				&&		(BuiltinFunctions.startsWith((organismCodeField == null ? null : organismCodeField), "P"))				&&		(Operators.eq((BuiltinFunctions.stringLength((organismCodeField == null ? null : organismCodeField))), BigDecimal.valueOf((long)5)))				?		((BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-DLGPREV-P27V01#1", (delegateCodeField == null ? null : delegateCodeField))))				:		(true))		:		(true));

		// If not valid, generates a RuleFailure
		if (result)
		{
			// Success reuses the shared IRule.SUCCESS constant.
			ruleResult = IRule.SUCCESS;
		}
		else
		{
			// The index-2 lookup is repeated here; when it finds nothing, a null-valued field is
			// built from the subject description and placed at the block's first line.
			if (getSubject(context) == null)
			{
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getSubjectBestLineNumber(context)));
				// The failure links this rule, the placeholder, the block and the message.
				ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_15_003_CCH_12.MESSAGE);
			}
			else
			{
				// The declared field is fetched again and attached to the failure.
				ruleResult = new RuleFailure(this, this.getSubject(context), context, RuleS21_G00_15_003_CCH_12.MESSAGE);
			}
		}

		return ruleResult;


	}

	public RuleCriticity getCriticity()
	{
		return this.ruleCriticity;
	}

	@Override
	public String getCode()
	{
		// Code string for the field and rule; the suffix matches the class name.
		return "S21.G00.15.003/CCH-12";
	}

	/**
	* Will always throw UnsupportedOperationException
	*/
	public List<FieldDescription> getUsedData() 
	{
		// Not a source for the fields run depends on, which are indexes 1 and 2 of the block.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor()
	{
		// Returns the description resolved in the constructor.
		return deepestAncestor;
	}
}
