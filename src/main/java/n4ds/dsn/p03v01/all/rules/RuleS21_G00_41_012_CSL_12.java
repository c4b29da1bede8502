/*
 * Checks one S21.G00.41 block by passing its alphanumeric field at index 10 to
 * ExternalFunctions.isSiret. Only a true result yields IRule.SUCCESS; otherwise a BLOCKING
 * RuleFailure with MESSAGE is returned. run extracts the field once to evaluate it, then calls the
 * private getSubject(IMessageBlock) again to decide which field the failure points at. If the
 * block has no such field, a placeholder with a null value, located at the block's first line,
 * stands in for it.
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

public class RuleS21_G00_41_012_CSL_12 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	/**
	 * Needed only to synthesize the null-valued field reported when the subject is absent.
	 */
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 299;
	public static final String MESSAGE = "Le SIRET de l'ancien établissement d'affectation ne respecte pas la clé SIRET.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Descriptions are looked up once here by their qualified ids and reused on every run.
	 */
	public RuleS21_G00_41_012_CSL_12(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.41");
		this.subject = modelAccessor.getFieldDescription("S21.G00.41.012");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.41");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return this.context;
	}

	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Returns the S21.G00.41.012 field of the given block, or null if absent.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context; // S21.G00.41

		IMessageFieldAlphanum subjectField = null;
		// Wrapping a possibly null block in a stream turns a null context into an empty result
		// instead of an exception.
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// The isInstance filter rejects both null and non-alphanumeric values, so either case
		// makes this method return null.
		final Stream<IMessageFieldAlphanum> subjectFieldStream = ctxtStream.map(b -> b.getField(10))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		subjectField = subjectFieldStream.findFirst().orElse(null);
		return subjectField;
	}

	/**
	 * Throws NullPointerException if context is null; the result positions the synthesized field.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context; // S21.G00.41

		IMessageBlock root = ctxt;

		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Streams are single-use, which is why run and getSubject each build their own.
		final Stream<IMessageFieldAlphanum> subjectFieldStream = ctxtStream.map(b -> b.getField(10))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final IMessageFieldAlphanum subjectField = subjectFieldStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The field or null is handed to isSiret. The boolean it returns alone decides success.
		result = n4ds.dsn.p03v01.common.ExternalFunctions.isSiret(subjectField == null ? null : subjectField);
		if (result) {
			ruleResult = IRule.SUCCESS;
		}else if (this.getSubject(context) == null) {
			// The failure needs a field to point at, so one is created with a null value and the
			// block's first line as its location.
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
					this.getSubject().getFullQualifiedId(),
					null, 
					new SequentialLocalizer(this.getSubjectBestLineNumber(context))
					);
			
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// The field found in the block is attached to the failure as it is.
			ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.41.012/CSL-12";
	}
	
	/**
	 * Always throws, so callers must never depend on this rule's used data.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}

}
