/*
 * Checks one S21.G00.60 block against one condition. If the S20.G00.05.001 field, found five
 * parents up, equals "01", and either the stop reason at position 0 is one of "15" to "18" or the
 * field at position 9 equals "02", then the field at position 3 must be present. In every other
 * case the block passes. The constructor resolves the model descriptions once, and run reads the
 * fields fresh from each block. On failure, run returns a RuleFailure carrying the fixed message,
 * attached to the real field or, when that field is missing, to an empty placeholder at the
 * block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;

public class RuleS21_G00_60_004_SIG_11 implements IRuleWithId, StructureConstants
{
	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identifier returned by getUniqueId, kept apart from the textual code returned by
	 * getCode.
	 */
	public static final int ID = 347;

	/**
	 * French text carried by every failure this rule produces; it covers both the stop-reason case
	 * and the resume-reason case.
	 */
	public static final String MESSAGE = "Soit vous n\'avez pas renseigné la rubrique \"Subrogation - S21.G00.60.004\" alors que la rubrique \"Motif de l\u2019arrêt - S21.G00.60.001\" est valorisée avec la  valeur \"15 - temps partiel thérapeutique (risque maladie)\", \"16 - temps partiel thérapeutique (risque accident de travail)\", \"17 - temps partiel thérapeutique (risque accident de trajet)\" ou \"18 - temps partiel thérapeutique (risque maladie professionnelle)\". Soit vous n\'avez pas renseigné la rubrique \"Subrogation - S21.G00.60.004\" alors que la rubrique \"Motif de la reprise - S21.G00.60.011\" est renseignée avec la valeur \"02 - reprise temps partiel thérapeutique\". Ceci n\'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;

	/**
	 * Resolves the context block, the subject field and the ancestor descriptions by their codes,
	 * and fixes the criticity at NOT_BLOCKING for every instance.
	 */
	public RuleS21_G00_60_004_SIG_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.60");
		this.subject = modelAccessor.getFieldDescription("S21.G00.60.004");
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
	private IMessageFieldAlphanum getSubject(final IMessageBlock context)
	{								
		// Yields null for a null block and otherwise whatever getField returns for position 3; run
		// tests that result for null to decide whether a placeholder is needed.
		IMessageFieldAlphanum s21_G00_60_004 = null;

		s21_G00_60_004 = (IMessageFieldAlphanum)(context == null ? null : context.getField(3));

		return s21_G00_60_004;
	}

	@SuppressWarnings("unused")
	private int getSubjectBestLineNumber(final IMessageBlock context)
	{		
		// Gives the line used to place a placeholder subject; it dereferences context directly, so
		// it needs a non-null block.
		return context.getFirstLine();
	}

	@Override
	public fr.brisalor.saturne.validator.engine.IRuleResult run(final IMessageBlock context) {
		{
			fr.brisalor.saturne.validator.engine.IRuleResult ruleResult = null;
			Boolean result = false;

			IMessageBlock ctxt = context;
			final IMessageBlock root = ctxt;

			// Five getParent steps lead from the S21.G00.60 block to the S20.G00.05 block; each
			// step assumes the parent exists, so a shallower tree cannot reach the ancestor.
			ctxt = ctxt.getParent(); // S21.G00.40
			ctxt = ctxt.getParent(); // S21.G00.30
			ctxt = ctxt.getParent(); // S21.G00.11
			ctxt = ctxt.getParent(); // S21.G00.06
			ctxt = ctxt.getParent(); // S20.G00.05
			IMessageFieldAlphanum s20_G00_05_001 = (IMessageFieldAlphanum)(ctxt == null ? null : ctxt.getField(0));

			// ctxt is reset to the block itself because the climb above left it pointing at the
			// ancestor.
			ctxt = context;
			IMessageFieldAlphanum s21_G00_60_001 = (IMessageFieldAlphanum)(ctxt == null ? null : ctxt.getField(0));

			ctxt = context;
			IMessageFieldAlphanum s21_G00_60_011 = (IMessageFieldAlphanum)(ctxt == null ? null : ctxt.getField(9));

			ctxt = context;
			IMessageFieldAlphanum s21_G00_60_004 = (IMessageFieldAlphanum)(ctxt == null ? null : ctxt.getField(3));

			// When S20.G00.05.001 is 01 and the stop reason is 15 to 18 or the resume reason is 02, S21.G00.60.004 must be present
			result = Operators.eq((fr.brisalor.saturne.validator.message.api.IMessageField)s20_G00_05_001, "01") && (Operators.in((fr.brisalor.saturne.validator.message.api.IMessageField)s21_G00_60_001, java.util.Arrays.asList("15", "16", "17", "18")) || Operators.eq((fr.brisalor.saturne.validator.message.api.IMessageField)s21_G00_60_011, "02")) 
					? BuiltinFunctions.isPresent(s21_G00_60_004) : true;

					// Worked case: with S20.G00.05.001 "01", stop reason "16" and nothing at
					// position 3, isPresent gives false and the block fails. With "02" in
					// S20.G00.05.001, the ternary gives true whatever the other fields hold.
					if(result)
					{
						ruleResult = fr.brisalor.saturne.validator.engine.IRule.SUCCESS;
					} else {
						// A missing subject still needs a field for the failure, so one is built
						// from the subject description with a null value and located at the
						// block's first line.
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
		return "S21.G00.60.004/SIG-11";
	}

	public List<FieldDescription> getUsedData()
	{
		// Always throws UnsupportedOperationException, so no caller can use it to learn which
		// fields the rule reads.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor()
	{
		return deepestAncestor;
	}
}
