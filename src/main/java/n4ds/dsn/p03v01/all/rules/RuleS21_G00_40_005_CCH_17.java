/*
 * Validates the complementary PCS-ESE code when an S21.G00.71 block is checked. If that block's
 * first field equals "IRCANTEC" and its parent's field at index 24 equals "06", the parent's field
 * at index 4 must be one of a fixed list of codes. Failures are blocking and carry MESSAGE. Every
 * lookup goes from the S21.G00.71 context up to its parent through getParent. getSubject and
 * getSubjectBestLineNumber follow the same route to find the field to report, or a line for a
 * placeholder when that field is absent.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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
public class RuleS21_G00_40_005_CCH_17 implements IRuleWithId, StructureConstants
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
		// Must equal the ID constant at the end of the class; both are 179.
		return 179;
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

	public RuleS21_G00_40_005_CCH_17(final StandardAccessor modelAccessor)
	{
		// The context is the S21.G00.71 block, while the subject lives in its parent S21.G00.40,
		// so each access to the subject climbs one level.
		this.context = modelAccessor.getBlockDescription("S21.G00.71");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * Returns the parent's field at index 4, or null when there is no parent; the context itself
	 * must not be null because getParent is called on it without a check.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context)
	{
		IMessageFieldAlphanum result = null;
		final IMessageBlock _s21_G00_71 = context;
		final IMessageBlock s21_G00_71 = _s21_G00_71;
		final IMessageBlock _s21_G00_40 = s21_G00_71.getParent();
		result = (IMessageFieldAlphanum) ((_s21_G00_40 == null) ? null : _s21_G00_40.getField(4) );
		return result;
	}

	/**
	 * Starts from the context block's first line and replaces it with the parent's first line when
	 * a parent exists. A placeholder is therefore located at the block that owns the subject
	 * field.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context)
	{
		int result;
		final IMessageBlock messageBlock = context;
		final IMessageBlock _s21_G00_71 = messageBlock;
		final IMessageBlock s21_G00_71 = _s21_G00_71;
		result = s21_G00_71.getFirstLine();
		final IMessageBlock _s21_G00_40 = s21_G00_71.getParent();
		if(_s21_G00_40 != null)
		{
			result = _s21_G00_40.getFirstLine();
		}
		return result;

	}

	@Override
	public IRuleResult run(final IMessageBlock context)
	{
		IMessageBlock rootBlock = context;

		final IMessageBlock _s21_G00_71 = context;
		final IMessageBlock s21_G00_71 = _s21_G00_71;

		final IMessageFieldAlphanum s21_G00_71_002 = (IMessageFieldAlphanum) ((s21_G00_71 == null) ? null : s21_G00_71.getField(0) );
		// run requires a non-null context, since getParent is called on it here without a check.
		final IMessageBlock _s21_G00_40 = s21_G00_71.getParent();
		final IMessageFieldAlphanum s21_G00_40_026 = (IMessageFieldAlphanum) ((_s21_G00_40 == null) ? null : _s21_G00_40.getField(24) );
		final IMessageBlock _s21_G00_401 = s21_G00_71.getParent();
		final IMessageFieldAlphanum s21_G00_40_005 = (IMessageFieldAlphanum) ((_s21_G00_401 == null) ? null : _s21_G00_401.getField(4) );

		IRuleResult ruleResult = null;
		Boolean result = false;
		// The list check applies only when both equalities hold; otherwise the rule passes. Letter
		// codes appear in both upper and lower case, so "260A" and "260a" are both listed.
		// Example: "IRCANTEC", "06" and "2110" gives true; "IRCANTEC", "06" and "1000" gives false
		// and a failure; "IRCANTEC" with "05" passes whatever the code.
		result = ((Operators.eq((( IMessageField ) s21_G00_71_002), "IRCANTEC") && Operators.eq((( IMessageField ) s21_G00_40_026), "06")) ? Operators.in((( IMessageField ) s21_G00_40_005), Arrays.asList("1130","1140","1150","1151","1330","1997","1998","1999","2110","2120","2121","2130","2131","2132","2220","2230","2300","2310","2320","2330","2400","2410","2500","2510","260A","260B","261A","261B","270A","270B","310A","310B","310C","310E","320A","320B","320C","330A","410A","260a","260b","261a","261b","270a","270b","310a","310b","310c","310e","320a","320b","320c","330a","410a")) : true);

		if (result)
		{
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject(context) == null)
		{
			// No subject field was found in the parent, or there is no parent, so a placeholder
			// with the subject's qualified id and no value is built at the line chosen by
			// getSubjectBestLineNumber.
			final IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		}
		else
		{
			// The field exists in the parent block, so the failure is attached to it directly.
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
		return "S21.G00.40.005/CCH-17";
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
	public static final int ID = 179;
	public static final String MESSAGE = "Le code complément PCS-ESE de la table NEH que vous avez renseigné n'est pas autorisé pour un salarié du personnel médical hospitalier affilié à l'IRCANTEC.";
}
