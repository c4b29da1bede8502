/*
 * Validates one S89.G00.88 block by requiring that the numeric field at index 4 be present exactly
 * when the alphanumeric field at index 0 equals "02". run reads both fields from the block through
 * separate one-element streams and compares the two truth values. It returns IRule.SUCCESS when
 * they agree. Otherwise it returns a BLOCKING RuleFailure with MESSAGE, attached to the index-4
 * field or to a placeholder for it when that field is missing.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_88_005_CCH_11 implements IRuleWithId, StructureConstants {
		private final RuleCriticity ruleCriticity;
		
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Unique id returned by getUniqueId; MESSAGE covers both failure directions of the check.
	 */
	public static final int ID = 601;
	public static final String MESSAGE = "Soit vous n'avez pas renseigné de fraction du gain de levée d'option de source française alors que vous avez valorisé une rubrique \"Code contexte - S89.G00.88.001\" à \"02 - non\", soit vous avez renseigné une fraction du gain de levée d'option de source française alors que vous avez valorisé la rubrique \"Code contexte - S89.G00.88.001\" avec une valeur différente de \"02 - non\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	

	public RuleS89_G00_88_005_CCH_11(final StandardAccessor modelAccessor) {
		// The subject is the index-4 field's description, so failures are always reported against
		// that field and never against the code field.
		context = modelAccessor.getBlockDescription("S89.G00.88");
		subject = modelAccessor.getFieldDescription("S89.G00.88.005");
		
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		
		deepestAncestor = modelAccessor.getFieldDescription("S89.G00.88");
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
	 * Reads the index-4 field again for the failure branch; null for a null block or a missing or
	 * non-numeric field.
	 */
	private IMessageFieldNum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;

		// Collect field values
		Stream<IMessageBlock> blockStream = (ctxt == null) ? Stream.empty()
				: Stream.of((IMessageBlock) ctxt);

		Stream<IMessageFieldNum> fractionFieldStream = blockStream
				.map((IMessageBlock block) -> block.getField(4))
				.filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		
		return fractionFieldStream.findFirst().orElse(null);
		
	}

	/**
	 * Line used to position the placeholder field; the block must be non-null.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;

		// Block reference element
		final IMessageBlock rootBlock = ctxt;

		// Collect field values
		Stream<IMessageBlock> blockStream = (ctxt == null) ? Stream.empty()
				: Stream.of((IMessageBlock) ctxt);

		// A second stream is built for each field because a Java stream can be consumed only once.
		Stream<IMessageFieldAlphanum> codeFieldStream = blockStream
				.map((IMessageBlock block) -> block.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		final IMessageFieldAlphanum contextCodeField = codeFieldStream.findFirst().orElse(null);

		// Collect field values
		Stream<IMessageBlock> blockStream1 = (ctxt == null) ? Stream.empty()
				: Stream.of((IMessageBlock) ctxt);

		// isInstance filters out null and non-numeric values, so a fraction of the wrong type
		// counts as absent.
		Stream<IMessageFieldNum> fractionFieldStream = blockStream1
				.map((IMessageBlock block) -> block.getField(4))
				.filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		
		final IMessageFieldNum fractionField = fractionFieldStream.findFirst().orElse(null);

		// Execute rule
		IRuleResult ruleResult = null;
		Boolean result = false;


		// Execute rule content
		result = (Operators.eq((IMessageField) contextCodeField, "02") == BuiltinFunctions.isPresent(fractionField));
		
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// In the case of code "02" with no fraction this lookup is null, so that failure is
			// always reported on a null-valued placeholder placed at the block's first line.
			if (getSubject(context)==null) {
				// Subject field is missing: report failure on a placeholder field
				IMessageField<?> subject=(IMessageField<?>) 
						messageElementFactory
						.createMessageField(getSubject().getFullQualifiedId(), null,
								new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			}
			else { // Report failure
				// Reached when a fraction is present but the code is not "02", so the failure
				// points at the fraction field.
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
		}

		
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Rule code reported alongside the numeric ID.
		return "S89.G00.88.005/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException, so the fields read here cannot be listed
		// through this method.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
	
}
