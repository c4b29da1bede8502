/*
 * Checks one block of a declaration message against a blocking rule: when the block's field at
 * position 1 is "02" or "05", its field at position 0 must equal "01". Descriptions of the block
 * and subject field are resolved once in the constructor. run extracts the two fields from the
 * given block, evaluates the condition, and returns the shared success result or a RuleFailure
 * with MESSAGE. If the rule fails and the subject field is missing, the failure is tied to an
 * empty field placed at the block's first line, using the private helpers.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS20_G00_05_002_CCH_14 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	public final static int ID = 25;
	private final MessageElementDescription deepestAncestor;
	
	public final static String MESSAGE = "Votre déclaration est un signalement d'évènement ou une reprise d'historique. Par nature, elle concerne un salarié et ne peut donc être de type 02 - déclaration normale sans individu ou 05 - déclaration annule et remplace sans individu.";
	
	/**
	 * The model accessor is queried only here and, on failure, in run through the message element
	 * factory.
	 */
	public RuleS20_G00_05_002_CCH_14(final StandardAccessor modelAccessor) {
		super();
		context = modelAccessor.getBlockDescription("S20.G00.05");
		subject = modelAccessor.getFieldDescription("S20.G00.05.002");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		ruleCriticity = RuleCriticity.BLOCKING;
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
	public FieldDescription getSubject() {
		return subject;
	}

	
	/**
	 * Reads position 1 of the block and keeps it only if it is an alphanumeric field. A null block
	 * or a field of another kind gives null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum S20_G00_05_002 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty()
				: Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> S20_G00_05_002Stream = ctxtStream
				.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		S20_G00_05_002 = S20_G00_05_002Stream.findFirst().orElse(null);
		return S20_G00_05_002;
	}

	/**
	 * Supplies the line for a failure that has no real subject field to attach to.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	
	private final StandardAccessor modelAccessor;
	
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		// Wrapping the possibly null block in a stream avoids a null check before getField. Each
		// field needs its own stream, since a stream cannot be reused.
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty()
				: Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> S20_G00_05_002Stream = ctxtStream
				.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum S20_G00_05_002 = S20_G00_05_002Stream
				.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty()
				: Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> S20_G00_05_001Stream = ctxtStream1
				.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum S20_G00_05_001 = S20_G00_05_001Stream
				.findFirst().orElse(null);
		IRuleResult ruleResult;
		Boolean result = false;
		// Passes whenever field 1 is reported absent or is neither "02" nor "05"; otherwise field
		// 0 must equal "01". For example, "05" with "01" gives true, "02" with "04" gives false,
		// and "04" gives true regardless of field 0.
		result = (BuiltinFunctions.isPresent((IMessageField<?>) S20_G00_05_002)
				&& BuiltinFunctions.isPresent((IMessageField<?>) S20_G00_05_002) ? Operators.in(
				(IMessageField<?>) S20_G00_05_002, Arrays.asList(
						"02", "05")) ? Operators.eq(
				(IMessageField<?>) S20_G00_05_001, "01") : true : true);
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// An empty field with the subject's description, located at the block's first line, so
			// the failure can be reported even though the block lacks the field.
			IMessageField<?> subject = messageElementFactory
					.createMessageField(getSubject()
							.getFullQualifiedId(), null, new SequentialLocalizer(
							getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this,
					subject, context, MESSAGE);
		} else {
			// The block has the field, so the failure points directly at it.
			ruleResult = new RuleFailure(
					this, (IMessageField<?>) getSubject(context),
					context, MESSAGE);
		}
		return ruleResult;

	}

	/**
	 * Fixed to BLOCKING in the constructor.
	 */
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	
	public String getCode() {
		return "S20.G00.05.002/CCH-14";
	}

	
	/**
	 * Every call throws UnsupportedOperationException, so nothing can rely on it for the list of
	 * data used.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
