/*
 * Enforces a blocking date-ordering rule on an S21.G00.55 block. The rule applies when the block's
 * alphanumeric field at index 4 is present and its parent block supplies date fields at indices 5
 * and 6. Both of those dates must then be strictly earlier than the date at index 4 of the block
 * four parent levels above. run gathers the four values through separate stream pipelines starting
 * from the context block and folds them into one boolean. It then returns IRule.SUCCESS or a
 * RuleFailure with MESSAGE attached to the subject field.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_55_005_CCH_11 implements IRuleWithId, StructureConstants{

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 374;
	/**
	 * Text attached to the RuleFailure built by either failure branch of run.
	 */
	public static final String MESSAGE = "Vous avez renseigné un identifiant de CRM à l'origine d'une régularisation dans un bloc dont la période de rattachement n'est pas inférieure au mois principal déclaré. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

	public RuleS21_G00_55_005_CCH_11(StandardAccessor modelAccessor){
		
		this.context = modelAccessor.getBlockDescription("S21.G00.55");
 		this.subject = modelAccessor.getFieldDescription("S21.G00.55.005");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;

        // Description returned by getDeepestAncestor; run reaches the matching block at run time
        // through four getParent calls.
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
	 * Repeats run's first lookup at index 4; a null result sends run to the branch that builds a
	 * placeholder subject.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
		final IMessageBlock block1 = context;
		IMessageFieldAlphanum s21_G00_55_005 = null;
		Stream<IMessageBlock> blockStream = block1 == null ? Stream.empty() : Stream.of(block1);
		
		
		Stream<IMessageFieldAlphanum> s21_G00_55_005Stream = blockStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_55_005 = s21_G00_55_005Stream.findFirst().orElse(null);
		return s21_G00_55_005;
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
		// A null block becomes an empty stream, so each value derived from it ends as null rather
		// than throwing.
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		
		
		Stream<IMessageFieldAlphanum> s21_G00_55_005Stream = blockStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_55_005 = s21_G00_55_005Stream.findFirst().orElse(null);
		// Each lookup needs a new stream because findFirst has consumed the previous one; the same
		// rebuild happens before every parent walk below.
		blockStream = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageBlock> _s21_G00_20Stream = blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
		// Date at index 5 of the direct parent; a missing parent or a non-date field there yields
		// null.
		Stream<IMessageFieldDate> s21_G00_20_006Stream = _s21_G00_20Stream.map(b -> b.getField(5)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		final IMessageFieldDate s21_G00_20_006 = s21_G00_20_006Stream.findFirst().orElse(null);
		blockStream = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageBlock> _s21_G00_20Stream1 = blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
		// Reads index 6 from the same direct parent through a separate pipeline, because the
		// earlier one is already consumed.
		Stream<IMessageFieldDate> s21_G00_20_007Stream = _s21_G00_20Stream1.map(b -> b.getField(6)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		final IMessageFieldDate s21_G00_20_007 = s21_G00_20_007Stream.findFirst().orElse(null);
		blockStream = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageBlock> _s21_G00_20Stream2 = blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_20Stream2.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		// Fourth getParent step from the context block; a null parent at any level leaves the
		// ancestor date null.
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		final IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);


		IRuleResult ruleResult = null;
		
		Boolean result = false;

		// If any of the three presence checks fails, the rule passes without comparing. Otherwise
		// both parent dates must be strictly less than the ancestor date. For example, if the
		// first date is earlier but the second equals the ancestor date, the second lt returns
		// false and the rule fails. The ancestor date is not among the presence checks.
		result = (BuiltinFunctions.isPresent(s21_G00_55_005) && BuiltinFunctions.isPresent(s21_G00_20_006) && BuiltinFunctions.isPresent(s21_G00_20_007)) ? Operators.lt((IMessageField) s21_G00_20_006, (IMessageField) s20_G00_05_005) && Operators.lt((IMessageField) s21_G00_20_007, (IMessageField) s20_G00_05_005) : true;
		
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
		return "S21.G00.55.005/CCH-11";
	}


	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
