/*
 * Checks one S21.G00.40 block. When both its fields at indexes 4 and 3 are present and the first
 * holds one of the codes "I1" to "I24", the second must equal "534a". The rule is blocking and
 * reports MESSAGE against the field at index 4. run evaluates the condition on the block it is
 * given. getSubject and getSubjectBestLineNumber supply either the real field or a placeholder at
 * the block's first line for the failure.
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

import java.util.Arrays;
import java.util.List;


@SuppressWarnings("all")
public class RuleS21_G00_40_005_CCH_20 implements IRuleWithId, StructureConstants
{
	private final RuleCriticity               	ruleCriticity;
	private final BlockDescription            	context;
	private final FieldDescription            	subject;
	private final MessageElementFactory       	messageElementFactory;
	private final MessageElementDescription   	deepestAncestor;
	private final StandardAccessor				modelAccessor;


	@Override
	public int getUniqueId()
	{
		// Must equal the ID constant at the end of the class; both are 182.
		return 182;
	}

	@Override
	public BlockDescription getContext()
	{
		return context;
	}

	@Override
	public FieldDescription getSubject()
	{
		return subject;
	}

	public RuleS21_G00_40_005_CCH_20(final StandardAccessor modelAccessor)
	{
		// Context and subject sit in the same S21.G00.40 block, so the subject is read straight
		// from the context with no parent lookup.
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * Returns the field at index 4, or null when the block is null; a null result sends run to the
	 * placeholder branch.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context)
	{
		IMessageFieldAlphanum result = null;
		final IMessageBlock _s21_G00_40 = context;
		final IMessageBlock s21_G00_40 = _s21_G00_40;
		result = (IMessageFieldAlphanum) ((s21_G00_40 == null) ? null : s21_G00_40.getField(4) );
		return result;
	}

	/**
	 * The block must not be null, because its first line is used directly to locate a placeholder
	 * subject.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context)
	{
		int result;
		final IMessageBlock messageBlock = context;
		result = messageBlock.getFirstLine();
		return result;

	}

	@Override
	public IRuleResult run(final IMessageBlock context)
	{
		IMessageBlock rootBlock = context;

		final IMessageBlock _s21_G00_40 = context;
		final IMessageBlock s21_G00_40 = _s21_G00_40;

		// Index 4 is the field under test, and index 3 is the code it is checked against.
		final IMessageFieldAlphanum s21_G00_40_005 = (IMessageFieldAlphanum) ((s21_G00_40 == null) ? null : s21_G00_40.getField(4) );
		final IMessageFieldAlphanum s21_G00_40_004 = (IMessageFieldAlphanum) ((s21_G00_40 == null) ? null : s21_G00_40.getField(3) );

		IRuleResult ruleResult = null;
		Boolean result = false;
		// If either field is absent, the rule passes. If the subject is not in the I-list, it
		// passes. Only otherwise must the other field equal "534a". Example: "I7" with "534a"
		// passes, "I7" with "534b" fails, "A1" with "534b" passes, and "I7" with no second field
		// passes.
		result = ((BuiltinFunctions.isPresent((s21_G00_40_005)) && BuiltinFunctions.isPresent((s21_G00_40_004))) ? (Operators.in((( IMessageField ) s21_G00_40_005), Arrays.asList("I1","I2","I3","I4","I5","I6","I7","I8","I9","I10","I11","I12","I13","I14","I15","I16","I17","I18","I19","I20","I21","I22","I23","I24")) ? Operators.eq((( IMessageField ) s21_G00_40_004), "534a") : true) : true);

		if (result)
		{
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject(context) == null)
		{
			// The subject field is absent, so a placeholder with its qualified id and no value is
			// built at the block's first line, letting the failure still be located.
			final IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		}
		else
		{
			// The field exists, so the failure points at it directly.
			ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
		}

		return ruleResult;
	}


	@Override
	public RuleCriticity getCriticity()
	{
		return ruleCriticity;
	}

	@Override
	public String getCode()
	{
		return "S21.G00.40.005/CCH-20";
	}

	@Override
	public List<FieldDescription> getUsedData()
	{
		// Throws on every call, so callers must not ask this rule for its used data.
		throw new UnsupportedOperationException("shouldn't be used");

	}

	@Override
	public MessageElementDescription getDeepestAncestor()
	{
		return deepestAncestor;
	}

	/**
	 * Same value that getUniqueId returns; keep the two in step.
	 */
	public static final int ID = 182;
	public static final String MESSAGE = "Vous avez déclaré le complément PCS-ESE avec la valeur  \"I1\", \"I2\", \"I3\", \"I4\", \"I5\", \"I6\", \"I7\", \"I8\", \"I9\", \"I10\", \"I11\", \"I12\", \"I13\", \"I14\", \"I15\", \"I16\", \"I17\", \"I18\", \"I19\", \"I20\", \"I21\", \"I22\", \"I23\" ou \"I24\" sans renseigner le code PCS-ESE avec la valeur \"534a\". Ceci n'est pas admis.";
}
