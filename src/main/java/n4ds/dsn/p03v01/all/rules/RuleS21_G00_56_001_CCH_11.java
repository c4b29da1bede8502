/*
 * Enforces a blocking rule on an S21.G00.56 block. The rule reads the block's alphanumeric field
 * at index 0 and the date at index 4 of the block five parent levels above. When the field is
 * present and passes ExternalFunctions.isDateMMYYYY, and the date is present, run reduces the date
 * to its month and year. The rule fails if isDateMMAAAALaterOrEqual holds between the field and
 * that month-year value. run returns IRule.SUCCESS or a RuleFailure carrying MESSAGE, and the
 * getters return descriptions resolved in the constructor.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_56_001_CCH_11 implements IRuleWithId, StructureConstants{

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 375;
	/**
	 * Text attached to the RuleFailure built by either failure branch of run.
	 */
	public static final String MESSAGE = "Vous avez déclaré un « Mois de l’erreur - S21.G00.56.001 » postérieur au mois principal déclaré (S20.G00.05.005). Ceci n’est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

	public RuleS21_G00_56_001_CCH_11(StandardAccessor modelAccessor){
		
		this.context = modelAccessor.getBlockDescription("S21.G00.56");
 		this.subject = modelAccessor.getFieldDescription("S21.G00.56.001");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;

        // Description returned by getDeepestAncestor; run reaches the matching block at run time
        // through five getParent calls.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		ruleCriticity = RuleCriticity.BLOCKING;
	}
	
	
	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Repeats run's lookup of the alphanumeric field at index 0; a null result makes run build a
	 * placeholder subject.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
		final IMessageBlock block1 = context;
		IMessageFieldAlphanum s21_G00_56_001 = null;
		Stream<IMessageBlock> blockStream = block1 == null ? Stream.empty() : Stream.of(block1);
		
		
		Stream<IMessageFieldAlphanum> s21_G00_56_001Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_56_001 = s21_G00_56_001Stream.findFirst().orElse(null);
		return s21_G00_56_001;
	}

	/**
	 * The placeholder subject has no line of its own, so it is localized at the first line of the
	 * block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	@Override
	public IRuleResult run(IMessageBlock context) {
		final IMessageBlock block  = context;
				final IMessageBlock root = block;
		// A null block becomes an empty stream, so the field and ancestor lookups end as null
		// rather than throwing.
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		
		
		Stream<IMessageFieldAlphanum> s21_G00_56_001Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_56_001 = s21_G00_56_001Stream.findFirst().orElse(null);
		// A new stream is required because findFirst has already consumed the previous one.
		blockStream = block == null ? Stream.empty() : Stream.of(block);
		// The first of five parent steps; a null parent at any level empties the stream and leaves
		// the ancestor date null.
		Stream<IMessageBlock> _s21_G00_50Stream = blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		// Keeps the ancestor's index 4 field only if it is a date field; a field of any other type
		// counts as absent.
		Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		final IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
		
		Boolean result = false;

		// The comparison runs only when the subject is present, passes isDateMMYYYY, and the
		// ancestor date is present. In every other case the rule passes, so a subject that fails
		// the format test is not reported here. The ancestor date is unwrapped with
		// getValueOfMessageFieldDate and then cut to month and year before comparison. The
		// external result is negated, so a true from isDateMMAAAALaterOrEqual becomes a failure.
		result = (BuiltinFunctions.isPresent(s21_G00_56_001) && ExternalFunctions.isDateMMYYYY(s21_G00_56_001 == null ? null : s21_G00_56_001) && BuiltinFunctions.isPresent(s20_G00_05_005)) ? !ExternalFunctions.isDateMMAAAALaterOrEqual(s21_G00_56_001 == null ? null : s21_G00_56_001, BuiltinFunctions.monthAndYear(BuiltinFunctions.getValueOfMessageFieldDate(s20_G00_05_005))) : true;
		
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context,MESSAGE);				
		}
		
		return ruleResult;
	}


	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}


	@Override
	public String getCode() {
		return "S21.G00.56.001/CCH-11";
	}


	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
