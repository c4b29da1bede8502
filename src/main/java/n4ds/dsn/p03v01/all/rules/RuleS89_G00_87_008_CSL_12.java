/*
 * Validates one S89.G00.87 block by checking that the alphanumeric field at index 7, when present,
 * contains no whitespace. run pulls that field from the block through a one-element stream and
 * tests it against a regular expression. It returns IRule.SUCCESS on a pass. On a failure it
 * returns a BLOCKING RuleFailure with MESSAGE, attached to the field, or to a placeholder built
 * from the subject description with the block's first line when the field cannot be read.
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

public class RuleS89_G00_87_008_CSL_12 implements IRuleWithId, StructureConstants {
		private final RuleCriticity ruleCriticity;
		
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Unique id exposed through getUniqueId; MESSAGE is the fixed failure text.
	 */
	public static final int ID = 600;
	public static final String MESSAGE = "Le caractère « espace » est interdit dans la composition du numéro technique temporaire.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	

	public RuleS89_G00_87_008_CSL_12(final StandardAccessor modelAccessor) {
		// The subject description is kept because its full qualified id names the placeholder
		// field used on failure.
		context = modelAccessor.getBlockDescription("S89.G00.87");
		subject = modelAccessor.getFieldDescription("S89.G00.87.008");
		
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		
		deepestAncestor = modelAccessor.getFieldDescription("S89.G00.87");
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
	 * Repeats run's field lookup so the failure branch can attach the result to the real field;
	 * null when the block is null or index 7 is missing or not alphanumeric.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;

		// Collect field values
		Stream<IMessageBlock> blockStream = (ctxt == null) ? Stream.empty()
				: Stream.of((IMessageBlock) ctxt);

		// isInstance drops both null and non-alphanumeric fields, so either case reads as an
		// absent field.
		Stream<IMessageFieldAlphanum> nttFieldStream = blockStream
				.map((IMessageBlock block) -> block.getField(7))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		return nttFieldStream.findFirst().orElse(null);
		
	}

	private int getSubjectBestLineNumber(final IMessageBlock context) {
		// Used only to place the placeholder field; assumes a non-null block.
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

		Stream<IMessageFieldAlphanum> nttFieldStream = blockStream
				.map((IMessageBlock block) -> block.getField(7))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		final IMessageFieldAlphanum nttField = nttFieldStream.findFirst().orElse(null);

		// Execute rule
		IRuleResult ruleResult = null;
		Boolean result = false;


		// Execute rule content
		result = BuiltinFunctions.isPresent(nttField) ? BuiltinFunctions.matchesString(nttField, "[^\\s]*") : true;
		
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// A null lookup here means there is no real field to point at, so a field with a null
			// value is created under the subject's id at the block's first line.
			if (getSubject(context)==null) {
				// Subject field is missing: report failure on a placeholder field
				IMessageField<?> subject=(IMessageField<?>) 
						messageElementFactory
						.createMessageField(getSubject().getFullQualifiedId(), null,
								new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			}
			else { // Report failure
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
		return "S89.G00.87.008/CSL-12";
	}

	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException; nothing may depend on it for the rule's
		// inputs.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
	
}
