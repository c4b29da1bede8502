/*
 * Blocking cross-field check on block S21.G00.44. The reason field read at index 3 must be filled
 * exactly when the code field read at index 0 equals "002". The constructor resolves the block and
 * field descriptions once from the StandardAccessor. run then pulls both fields from the given
 * block, compares the two conditions and returns IRule.SUCCESS or a RuleFailure carrying MESSAGE.
 * On failure the reported field is the real index-3 field when one exists; otherwise it is a
 * placeholder built by the MessageElementFactory and placed on the block's first line.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_44_004_CCH_11 implements IRuleWithId, StructureConstants{


	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identifier returned by getUniqueId; the other rules in this package shown here use
	 * 314, 315 and 316.
	 */
	public static final int ID = 313;

	/**
	 * French text attached to every failure of this rule. It covers both failing cases: a filled
	 * reason with a code other than "002", and an empty reason with code "002".
	 */
	public static final String MESSAGE = "Soit vous avez renseigné la rubrique \"Motif de non assujettissement à la taxe d'apprentissage - S21.G00.44.004\" alors que la valeur renseignée dans la rubrique \"Code taxe - S21.G00.44.001\" est différente de \"002 - Non assujettissement à la taxe d'apprentissage\". Soit vous n'avez pas renseigné la  rubrique \"Motif de non assujettissement à la taxe d'apprentissage - S21.G00.44.004\" alors que la valeur renseignée dans la rubrique \"Code taxe - S21.G00.44.001\" est égale à \"002 - Non assujettissement à la taxe d'apprentissage\". Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_44_004_CCH_11(StandardAccessor modelAccessor) {

		this.context = modelAccessor.getBlockDescription("S21.G00.44");

		this.subject = modelAccessor.getFieldDescription("S21.G00.44.004");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);

		this.modelAccessor = modelAccessor;

		// Resolved through getFieldDescription with the block identifier, and handed back
		// unchanged by getDeepestAncestor.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.44");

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
	 * Re-reads the index-3 field so run can tell whether a real field exists to attach the failure
	 * to. It yields null when the block is null or the element at that index is not an
	 * alphanumeric field.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
		IMessageBlock block = context;
		var s21_G00_44_004 = (IMessageFieldAlphanum) null;
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		var s21_G00_44_004Stream = blockStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_44_004 = s21_G00_44_004Stream.findFirst().orElse(null);

		return s21_G00_44_004;
	}

	/**
	 * Failures with no real subject field are located at the first line of the block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}


	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageBlock root  = block;
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		// Code field at index 0. The single-element stream collapses to null when the block is
		// null or the element is not alphanumeric.
		var s21_G00_44_001Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		var s21_G00_44_001 = s21_G00_44_001Stream.findFirst().orElse(null);
		// A fresh stream is needed because findFirst consumed the first one; reusing a consumed
		// stream throws IllegalStateException.
		blockStream = block == null ? Stream.empty() : Stream.of(block);
		var s21_G00_44_004Stream = blockStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		var s21_G00_44_004 = s21_G00_44_004Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The rule passes when both sides agree: code "002" with a filled reason, or another code
		// with an empty reason. Example: code "001" with the reason filled gives false on the left
		// and true on the right, so result is false and a failure is built.
		result= Operators.eq(s21_G00_44_001, "002") == BuiltinFunctions.isPresent(s21_G00_44_004);

		if(result) {

			ruleResult = IRule.SUCCESS;
		}
		else if (this.getSubject(context) == null)
		{
			// No real reason field exists, so a field is created with the subject's fully
			// qualified id and a null value. This lets the failure still point at a location in
			// the message.
			@SuppressWarnings("rawtypes")
			IMessageField subject = this.messageElementFactory.createMessageField(
					getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getSubjectBestLineNumber(context)));

			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// The field exists, so the failure reports that actual field instance.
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
		// Textual rule code pairing the subject field id with the check label; it is separate from
		// the numeric ID.
		return "S21.G00.44.004/CCH-11";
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
