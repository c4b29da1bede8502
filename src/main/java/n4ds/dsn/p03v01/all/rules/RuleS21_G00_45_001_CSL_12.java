/*
 * Blocking key check on the first field of block S21.G00.45, validated with
 * ExternalFunctions.isSiret. It reads the same field as CSL_11, which applies isSiren instead. run
 * extracts the element at index 0, returns IRule.SUCCESS when isSiret is true, and otherwise
 * returns a RuleFailure with MESSAGE. That failure is tied to the real field, or to a placeholder
 * created at the block's first line when the field is missing.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_45_001_CSL_12 implements IRuleWithId, StructureConstants{


	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 316;

	/**
	 * Failure text stating that the SIRET does not satisfy the SIRET key; it differs from the
	 * CSL-11 message only in the key named.
	 */
	public static final String MESSAGE = "Le SIRET déclarant le contrat précédemment ne respecte pas la clé SIRET.";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_45_001_CSL_12(StandardAccessor modelAccessor) {

		this.context = modelAccessor.getBlockDescription("S21.G00.45");

		this.subject = modelAccessor.getFieldDescription("S21.G00.45.001");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);

		this.modelAccessor = modelAccessor;

		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.45");

		this.ruleCriticity =RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return context;
	}

	@Override
	public FieldDescription getSubject(){
		return subject;
	}

	/**
	 * Repeats run's extraction so the failure branch knows whether a real field can be reported;
	 * it returns null for a null block or a non-alphanumeric element.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
		IMessageBlock block = context;
		var s21_G00_45_001 = (IMessageFieldAlphanum) null;
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		var s21_G00_45_001Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_45_001 = s21_G00_45_001Stream.findFirst().orElse(null);

		return s21_G00_45_001;
	}

	/**
	 * First line of the block, used only to place a placeholder subject.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}


	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageBlock root  = block;
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		// Index 0 is read as the subject field; the stream yields null when nothing usable is
		// found.
		var s21_G00_45_001Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		var s21_G00_45_001 = s21_G00_45_001Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// A null argument is forwarded as is, so isSiret alone decides the result for an absent
		// value.
		result= ExternalFunctions.isSiret( s21_G00_45_001 == null ? null : s21_G00_45_001);

		if(result) {

			ruleResult = IRule.SUCCESS;
		}
		else if (this.getSubject(context) == null)
		{
			// No real field is available, so one is created from the subject description with a
			// null value at the block's first line.
			@SuppressWarnings("rawtypes")
			IMessageField subject = this.messageElementFactory.createMessageField(
					getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getSubjectBestLineNumber(context)));

			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// The real field is reported with the failure.
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode()
	{
		// Textual code for this rule, distinct from CSL-11 on the same field.
		return "S21.G00.45.001/CSL-12";
	}


	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
