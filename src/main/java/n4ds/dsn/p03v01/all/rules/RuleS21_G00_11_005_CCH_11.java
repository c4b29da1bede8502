/*
 * Checks a pairing rule on one S21.G00.11 block: when the field at position 2 is present, the
 * field at position 3 must be present too. If it is not, the rule raises a blocking failure with
 * the postal-code-without-locality message. run reads both fields from the block and decides the
 * result. On failure it attaches either the real position-3 field or, when that field does not
 * exist, an empty field built from the subject description and placed at the block's first line.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * <p>Bloc S21.G00.11.</p>
 * <br/>
 * <pre>
 * Code contrôle                                    CCH-11
 * Conditions d'application (data)                  S21.G00.11.004, S21.G00.11.005
 * </pre>
 */
public class RuleS21_G00_11_005_CCH_11 implements IRuleWithId, StructureConstants
{

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 60;
	public static final String MESSAGE = "Vous avez renseigné un code postal pour cette adresse sans renseigner la localité correspondante.";
	private final MessageElementDescription deepestAncestor;
	private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;

	public RuleS21_G00_11_005_CCH_11(StandardAccessor modelAccessor)
	{
		this.context = modelAccessor.getBlockDescription("S21.G00.11");
		this.subject = modelAccessor.getFieldDescription("S21.G00.11.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId()
	{
		return ID;
	}

	

	public fr.brisalor.saturne.api.model.access.BlockDescription getContext()
	{
		return context;
	}

	public fr.brisalor.saturne.api.model.access.FieldDescription getSubject()
	{
		return this.subject;
	}

	/**
	 * Returns the position-3 field only when the block is non-null and that field is an
	 * IMessageFieldAlphanum. A null block, a missing field or a field of another type all give
	 * null, which tells run to build a field for the failure.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context)
	{
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_11_005 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_11_005Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_11_005 = s21_G00_11_005Stream.findFirst().orElse(null);
		return s21_G00_11_005;
	}

	/**
	 * Used only when the subject field does not exist: the failure is located at the block's first
	 * line.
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
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_11_004Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_11_004 = s21_G00_11_004Stream.findFirst().orElse(null);
		// A second stream is built because the first was consumed by findFirst; wrapping a null
		// block in an empty stream yields a null field instead of an exception.
		Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_11_005Stream = ctxtStream1.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_11_005 = s21_G00_11_005Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Implication: the rule fails only when position 2 is present and position 3 is not.
		// Example: 004 present and 005 missing gives false and a failure; 004 missing gives true
		// whatever 005 holds.
		result =
				BuiltinFunctions.isPresent(s21_G00_11_004) ? BuiltinFunctions.isPresent(s21_G00_11_005) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (this.getSubject(context) == null) {
			IMessageField<?> subject = messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// The field object exists even though isPresent judged it absent, so the failure
			// points at that actual field.
			ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity()
	{
		return this.ruleCriticity;
	}

	@Override
	public String getCode()
	{
		return "S21.G00.11.005/CCH-11";
	}

	/**
	 * Throws UnsupportedOperationException on every call; callers must not use it to list the
	 * rule's inputs.
	 */
	public List<FieldDescription> getUsedData()
	{
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor()
	{
		return deepestAncestor;
	}

}
