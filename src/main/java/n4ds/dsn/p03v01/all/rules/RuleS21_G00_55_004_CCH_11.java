/*
 * Checks one S21.G00.55 block with a blocking rule. run reads the block's alphanumeric field at
 * index 3 and the date field at index 4 of the block four parent levels up. It passes both to
 * ExternalFunctions.isValidPeriodeAffectationCode, whose boolean alone decides the outcome. A true
 * result yields IRule.SUCCESS; otherwise run returns a RuleFailure carrying MESSAGE and pointing
 * at the subject field. The getters return descriptions resolved once from the StandardAccessor in
 * the constructor.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_55_004_CCH_11 implements IRuleWithId, StructureConstants{

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 373;
	/**
	 * Text attached to the RuleFailure built by either failure branch of run.
	 */
	public static final String MESSAGE = "La période d'affectation que vous avez renseignée est postérieure à celle suivant la période révolue au dernier jour du mois déclaré. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

	public RuleS21_G00_55_004_CCH_11(StandardAccessor modelAccessor){
		
		this.context = modelAccessor.getBlockDescription("S21.G00.55");
 		this.subject = modelAccessor.getFieldDescription("S21.G00.55.004");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;

        // Description returned by getDeepestAncestor, resolved once here; run reaches the matching
        // block at run time by walking parents, not through this description.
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
	 * Repeats run's first lookup: a null block, or a field at index 3 that is not alphanumeric,
	 * gives null, and run uses that null to decide whether to build a placeholder field.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
		final IMessageBlock block1 = context;
		IMessageFieldAlphanum s21_G00_55_004 = null;
		Stream<IMessageBlock> blockStream = block1 == null ? Stream.empty() : Stream.of(block1);
		
		
		Stream<IMessageFieldAlphanum> s21_G00_55_004Stream = blockStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_55_004 = s21_G00_55_004Stream.findFirst().orElse(null);
		return s21_G00_55_004;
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
		// Wrapping the block in a stream turns a null block into an empty stream, so each later
		// map and filter step ends in null instead of throwing.
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		
		
		Stream<IMessageFieldAlphanum> s21_G00_55_004Stream = blockStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_55_004 = s21_G00_55_004Stream.findFirst().orElse(null);
		// A fresh stream is needed because findFirst has already consumed the previous one, and a
		// stream cannot be traversed twice.
		blockStream = block == null ? Stream.empty() : Stream.of(block);
		// Climbs four parent levels; a null parent at any level empties the stream, and the
		// ancestor date becomes null.
		Stream<IMessageBlock> _s21_G00_20Stream = blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_20Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		// Keeps the ancestor's field at index 4 only if it is a date field; a field of another
		// type is treated as absent.
		Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		final IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
		
		Boolean result = false;

		// Either argument reaches the external check as null when missing, so how that function
		// treats null decides whether an absent field passes.
		result = ExternalFunctions.isValidPeriodeAffectationCode(s21_G00_55_004 == null ? null : s21_G00_55_004, s20_G00_05_005 == null ? null : s20_G00_05_005);
		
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
		return "S21.G00.55.004/CCH-11";
	}


	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
