/*
 * Checks that the date at position 10 of an S21.G00.70 block is no later than the last day of the
 * month of the date at position 4 of the S20.G00.05 block, found five parents up. The check
 * applies only when both dates are present; otherwise the block passes. The constructor resolves
 * the model descriptions once and fixes the criticity at NOT_BLOCKING. run reads both dates,
 * compares them, and on failure wraps the subject field, or an empty placeholder at the block's
 * first line, in a RuleFailure with the fixed message.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;

public class RuleS21_G00_70_015_SIG_11 implements IRuleWithId, StructureConstants
{
	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identifier returned by getUniqueId, separate from the textual code returned by
	 * getCode.
	 */
	public static final int ID = 406;

	/**
	 * Fixed French text attached to every failure; it refers the user to the dating rules instead
	 * of naming the values.
	 */
	public static final String MESSAGE = "Se reporter au paragraphe 4.4.12 de l’introduction traitant de la datation dans une DSN mensuelle";

	private final MessageElementDescription deepestAncestor;

	private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;

	/**
	 * Resolves the context, subject and ancestor descriptions by code through the accessor; these
	 * are shared by every run call on this instance.
	 */
	public RuleS21_G00_70_015_SIG_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.70");
		this.subject = modelAccessor.getFieldDescription("S21.G00.70.015");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = fr.brisalor.saturne.RuleCriticity.NOT_BLOCKING;
	}

	public int getUniqueId()
	{
		return ID;
	}

	public BlockDescription getContext()
	{
		return context;
	}

	public FieldDescription getSubject()
	{
		return subject;
	}

	@SuppressWarnings("unused")
	private IMessageFieldDate getSubject(final IMessageBlock context)
	{								
		// Yields null for a null block and otherwise the result of getField at position 10; run
		// checks that result to choose between the real field and a placeholder.
		IMessageFieldDate s21_G00_70_015 = null;

		s21_G00_70_015 = (IMessageFieldDate)(context == null ? null : context.getField(10));

		return s21_G00_70_015;
	}

	@SuppressWarnings("unused")
	private int getSubjectBestLineNumber(final IMessageBlock context)
	{		
		// Placeholder location; it dereferences context, so the block must be non-null.
		return context.getFirstLine();
	}

	@Override
	public fr.brisalor.saturne.validator.engine.IRuleResult run(final IMessageBlock context) {
		{
			fr.brisalor.saturne.validator.engine.IRuleResult ruleResult = null;
			Boolean result = false;

			IMessageBlock ctxt = context;
			final IMessageBlock root = ctxt;

			ctxt = context;
			// The subject date is read before the climb below moves ctxt away from the block.
			IMessageFieldDate s21_G00_70_015 = (IMessageFieldDate)(ctxt == null ? null : ctxt.getField(10));

			// Five getParent steps reach the S20.G00.05 block; each step assumes a parent exists
			// at that level.
			ctxt = ctxt.getParent(); // S21.G00.40
			ctxt = ctxt.getParent(); // S21.G00.30
			ctxt = ctxt.getParent(); // S21.G00.11
			ctxt = ctxt.getParent(); // S21.G00.06
			ctxt = ctxt.getParent(); // S20.G00.05
			IMessageFieldDate s20_G00_05_005 = (IMessageFieldDate)(ctxt == null ? null : ctxt.getField(4));

			// When both dates are present, S21.G00.70.015 must not be later than the last day of the month of S20.G00.05.005
			result = BuiltinFunctions.isPresent(s21_G00_70_015) && BuiltinFunctions.isPresent(s20_G00_05_005) ? 
					Operators.le((fr.brisalor.saturne.validator.message.api.IMessageField)s21_G00_70_015, BuiltinFunctions.lastDayOfMonth((java.util.Date)(s20_G00_05_005 == null ? null : s20_G00_05_005.getValue()))) : true;

					// The comparison is against the month's final day, not the reference date
					// itself. Any day up to and including that final day passes, and a date
					// falling in a later month fails. Either date being absent short-circuits to
					// true.
					if(result)
					{
						ruleResult = fr.brisalor.saturne.validator.engine.IRule.SUCCESS;
					} else {
						// A null subject means the date is absent, so an empty field is built from
						// the subject description and placed at the block's first line.
						if(getSubject(context) == null) {
							final IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new fr.brisalor.saturne.validator.SequentialLocalizer(getSubjectBestLineNumber(context)));

							ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, subject, context, MESSAGE);
						} else {
							ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, (fr.brisalor.saturne.validator.message.api.IMessageField)getSubject(context), context, MESSAGE);
						}
					}

					return ruleResult;
		}

	}

	public fr.brisalor.saturne.RuleCriticity getCriticity()
	{
		return ruleCriticity;
	}

	@Override
	public String getCode()
	{
		return "S21.G00.70.015/SIG-11";
	}

	public List<FieldDescription> getUsedData()
	{
		// Always throws UnsupportedOperationException; callers cannot obtain the list of used
		// fields from this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor()
	{
		return deepestAncestor;
	}
}
