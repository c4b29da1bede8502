/*
 * Checks one S20.G00.05 block. When its field at index 1 holds "01" or "03", at least one
 * s21_G00_30 or s89_G00_91 block must be present; otherwise run returns a non-blocking failure
 * carrying MESSAGE. The constructor resolves the block and field descriptions once through the
 * StandardAccessor. run walks down from the block it is given to reach the nested blocks.
 * getSubject and getSubjectBestLineNumber feed the failure branch, which reports either the real
 * field or a placeholder located at the block's first line.
 */
package n4ds.dsn.p03v01.all.rules;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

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
import java.util.Collections;
import java.util.List;

@SuppressWarnings("all")
public class RuleS20_G00_05_002_SIG_15 implements IRuleWithId, StructureConstants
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
		// Must equal the ID constant at the end of the class; both are 23.
		return 23;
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

	public RuleS20_G00_05_002_SIG_15(final StandardAccessor modelAccessor)
	{
		// Descriptions are looked up once here and reused by every later call to run.
		this.context = modelAccessor.getBlockDescription("S20.G00.05");
		this.subject = modelAccessor.getFieldDescription("S20.G00.05.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}

	/**
	 * Returns the block's field at index 1, or null when the block itself is null; run treats a
	 * null result as an absent subject and builds a placeholder instead.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context)
	{
		IMessageFieldAlphanum result = null;
		final IMessageBlock _s20_G00_05 = context;
		final IMessageBlock s20_G00_05 = _s20_G00_05;
		result = (IMessageFieldAlphanum) ((s20_G00_05 == null) ? null : s20_G00_05.getField(1) );
		return result;
	}

	/**
	 * The block must not be null, because its first line is read directly to locate a placeholder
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

		final IMessageBlock _s20_G00_05 = context;
		final IMessageBlock s20_G00_05 = _s20_G00_05;

		final IMessageFieldAlphanum s20_G00_05_002 = (IMessageFieldAlphanum) ((s20_G00_05 == null) ? null : s20_G00_05.getField(1) );
		// Each step takes only the first element of a child list (index 3, then index 1); a null
		// parent or an empty list yields null, and every later step then falls back to an empty
		// result.
		final IMessageBlock _s21_G00_06 = (((s20_G00_05 == null) || (s20_G00_05.getBlock(3).size() == 0)) ? null : ( (IMessageBlock) s20_G00_05.getBlock(3).get(0) ) );
		final IMessageBlock _s21_G00_11 = (((_s21_G00_06 == null) || (_s21_G00_06.getBlock(1).size() == 0)) ? null : ( (IMessageBlock) _s21_G00_06.getBlock(1).get(0) ) );
		// A missing parent gives an empty list rather than null, so the isPresent checks below
		// never receive null; null entries inside the child list are filtered out.
		final Iterable<IMessageBlock> s21_G00_30 = ((_s21_G00_11 == null) ? Collections.EMPTY_LIST : Iterables.filter(Iterables.concat(new Iterable[]{ _s21_G00_11.getBlock(6) }), Predicates.notNull()));
		final Iterable<IMessageBlock> s89_G00_91 = ((s20_G00_05 == null) ? Collections.EMPTY_LIST : Iterables.filter(Iterables.concat(new Iterable[]{ s20_G00_05.getBlock(10) }), Predicates.notNull()));

		IRuleResult ruleResult = null;
		Boolean result = false;
		// Only "01" and "03" trigger the requirement, and any other value passes at once. Example:
		// "01" with no s21_G00_30 and no s89_G00_91 blocks gives false and a failure; "01" with
		// one s89_G00_91 block gives true.
		result = (Operators.in((( IMessageField ) s20_G00_05_002), Arrays.asList("01","03")) ? (BuiltinFunctions.isPresent(s21_G00_30) || BuiltinFunctions.isPresent(s89_G00_91)) : true);

		if (result)
		{
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject(context) == null)
		{
			// The subject field is absent, so a placeholder carrying the subject's qualified id
			// and no value is built at the block's first line, letting the failure still point
			// into the message.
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
		return "S20.G00.05.002/SIG-15";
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
	public static final int ID = 23;
	public static final String MESSAGE = "Vous avez renseigné la rubrique « Type de la déclaration – S20.G00.05.002 » avec la valeur « 01 - déclaration normale » ou « 03 - déclaration annule et remplace intégral » alors qu'aucun bloc « Individu – S21.G00.30 » ou « Individu non salarié - S89.G00.91 » n'est renseigné. Ceci n'est pas autorisé.";
}
