/*
 * Checks one S21.G00.51 block against a month limit taken from an ancestor block. The check
 * applies only when the block's code field (index 3) is one of the fourteen listed values and both
 * dates are present and non-empty. In that case, the block's date field (index 1) must fall on or
 * before the last day of the month of the date at index 4 of the S20.G00.05 ancestor, which is
 * five parent levels up. The constructor resolves the descriptions once; run reads the three
 * fields and returns IRule.SUCCESS or a RuleFailure carrying MESSAGE. That failure points at the
 * date field, or at a placeholder when the date cannot be read.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * After construction, instances only read their final fields, so one instance can be run against
 * many blocks.
 */
public class RuleS21_G00_51_002_SIG_14 implements IRuleWithId,StructureConstants
{

	//Contexte
	final private RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	//Constantes 
	public final static int ID = 328;
	public final static String MESSAGE =  "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";

	//Accesseur vers le profondeur maximum de l'ASD
	private final MessageElementDescription deepestAncestor;

	//Accesseur vers le modèle.
	private final StandardAccessor modelAccessor;

	/**
	 * Each description is resolved once here from its dotted identifier and then used by every run
	 * call.
	 */
	public RuleS21_G00_51_002_SIG_14(StandardAccessor modelAccessor)
	{
		this.context = modelAccessor.getBlockDescription("S21.G00.51");
		this.subject = modelAccessor.getFieldDescription("S21.G00.51.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		// Failures of this rule carry the NOT_BLOCKING criticity that getCriticity returns.
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}



	@Override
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

	/**
	 * Returns the context's field at index 1 when it is a date field. It returns null when the
	 * context is null, the field is absent or the field has another type. run relies on that null
	 * to decide whether a placeholder subject is needed.
	 */
	private IMessageFieldDate getSubject(IMessageBlock context)
	{
		IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_51_002 = null;
		Stream<IMessageBlock> ctxtStream =  ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_51_002Stream = ctxtStream.map(b->b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		s21_G00_51_002 = s21_G00_51_002Stream.findFirst().orElse(null);
		return s21_G00_51_002;
	}


	/**
	 * Gives the position for a placeholder subject: the first line of the context block, which
	 * must not be null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context)
	{
		return context.getFirstLine();
	}


	@Override
	public IRuleResult run(IMessageBlock context)
	{
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_51_002Stream = ctxtStream.map(b->b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_51_002 = s21_G00_51_002Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Climbs five parents, from S21.G00.51 to S20.G00.05. A null parent at any level empties
		// the stream, so the reference date below resolves to null instead of throwing.
		Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream1.map(b->b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b->b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b->b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b->b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b->b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b->b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Index 3 holds the code that decides whether the date comparison applies at all.
		Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = ctxtStream2.map(b->b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_51_011 = s21_G00_51_011Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;

		// The nested conditions read as follows. If either date is not present, or the code is
		// outside the list, or either date is empty, the rule passes. Only otherwise is subject <=
		// lastDayOfMonth(reference) tested. For example, with a reference date in a 30-day month,
		// a subject on the 30th of that month passes, and one on the 1st of the following month
		// fails.
		result = BuiltinFunctions.isPresent(s21_G00_51_002) && BuiltinFunctions.isPresent(s20_G00_05_005) ? Operators.in(s21_G00_51_011,Arrays.asList("001","002","003","010","012","013","016","017","018","019","020","021","022","025"))? ExternalFunctions.notEmptyDate(s21_G00_51_002) && ExternalFunctions.notEmptyDate(s20_G00_05_005)? Operators.le(s21_G00_51_002, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005)) : true : true : true; 
		if(result)
		{
			ruleResult = IRule.SUCCESS;
		}
		else
		{
			// A failure needs a field to point at. When the date field cannot be read as a date, a
			// null-valued field is built from the subject description and placed at the block's
			// first line.
			if(getSubject(context) == null)
			{
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			}
			else
			{
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}						

	/**
	 * Get the rule criticity
	 * @return a RuleCriticity value
	 */
	public RuleCriticity getCriticity() 
	{
		return this.ruleCriticity;
	}

	public String getCode() {
		return "S21.G00.51.002/SIG-14";
	}

	@SuppressWarnings("unchecked")
	public List<FieldDescription> getUsedData()
	{
		// Every call throws, so callers must not ask this rule for its used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}


	@Override
	public MessageElementDescription getDeepestAncestor()
	{
		// Returns the description looked up under S20.G00.05, the top ancestor that run climbs to
		// for its reference date.
		return deepestAncestor;
	}


}
