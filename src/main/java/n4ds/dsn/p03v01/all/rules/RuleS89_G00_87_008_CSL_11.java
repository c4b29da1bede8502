/*
 * Validates one S89.G00.87 block by checking the alphanumeric field at index 7 and passing when
 * that field is absent or its substring at positions 1,1 is "1" or "2". The engine calls run with
 * the block, and run reads the field through a one-element stream. A passing check returns the
 * shared IRule.SUCCESS. A failing check builds a BLOCKING RuleFailure carrying MESSAGE, attached
 * either to the field itself or to an empty placeholder field built from the subject description.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_87_008_CSL_11 implements IRuleWithId, StructureConstants {
		private final RuleCriticity ruleCriticity;
		
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Returned by getUniqueId; MESSAGE is the text attached to every failure this rule reports.
	 */
	public static final int ID = 599;
	public static final String MESSAGE = "Le NTT que vous avez renseigné ne commence pas par un \"1\" ou un \"2\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	

	public RuleS89_G00_87_008_CSL_11(final StandardAccessor modelAccessor) {
		// Descriptions are resolved once by qualified id; the subject description's full id later
		// names the placeholder field when the real field is missing.
		context = modelAccessor.getBlockDescription("S89.G00.87");
		subject = modelAccessor.getFieldDescription("S89.G00.87.008");
		
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		
		deepestAncestor = modelAccessor.getFieldDescription("S89.G00.87");
		// Fixed for every instance and exposed through getCriticity.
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
	 * Re-reads the same field as run so the failure branch can tell a missing field from a present
	 * but rejected one; it returns null for a null block.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;

		// Collect field values
		Stream<IMessageBlock> blockStream = (ctxt == null) ? Stream.empty()
				: Stream.of((IMessageBlock) ctxt);

		// isInstance also rejects null, so a missing field and a field of another type both end as
		// null and are treated as absent.
		Stream<IMessageFieldAlphanum> nttFieldStream = blockStream
				.map((IMessageBlock block) -> block.getField(7))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		return nttFieldStream.findFirst().orElse(null);
		
	}

	private int getSubjectBestLineNumber(final IMessageBlock context) {
		// Gives the placeholder field a location at the block's first line; the block must be
		// non-null here.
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
		result = BuiltinFunctions.isPresent(nttField) ? Operators.in(BuiltinFunctions.substring(nttField, BigDecimal.valueOf(1L), BigDecimal.valueOf(1L)),
		Arrays.asList("1", "2")) : true;
		
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// The placeholder has a null value and the subject's full qualified id, so the failure
			// still names the checked field and a line.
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
		// Matches the rule code convention "field id/rule id" used by the other rules in this
		// package.
		return "S89.G00.87.008/CSL-11";
	}

	public List<FieldDescription> getUsedData() {
		// Always throws, so callers must not rely on this rule to list its input fields.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
	
}
