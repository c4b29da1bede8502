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

public class RuleS21_G00_41_019_CRE_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;
	public static final int ID = 300;
	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table de nomenclature des Professions et Catégories Socioprofessionnelle de l'INSEE. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Descriptions are resolved once by qualified id; criticity is fixed to BLOCKING.
	 */
	public RuleS21_G00_41_019_CRE_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.41");
		this.subject = modelAccessor.getFieldDescription("S21.G00.41.019");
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
	 * Returns the S21.G00.41.019 field of the given block, or null if absent.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context; // S21.G00.41

		IMessageFieldAlphanum subjectField = null;
		// Mapping a null block to an empty stream makes the lookup return null without
		// dereferencing it.
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Index 16 is read here and in run; both must change together. A value that is not an
		// IMessageFieldAlphanum is treated as absent.
		final Stream<IMessageFieldAlphanum> subjectFieldStream = ctxtStream.map(b -> b.getField(16))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		subjectField = subjectFieldStream.findFirst().orElse(null);
		return subjectField;
	}

	/**
	 * context must not be null, because getFirstLine is called on it directly.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context; // S21.G00.41

		IMessageBlock root = ctxt;

		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> subjectFieldStream = ctxtStream.map(b -> b.getField(16))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final IMessageFieldAlphanum subjectField = subjectFieldStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The ternary makes an absent field pass: if isPresent is false, result is true and run
		// returns SUCCESS. A present field is lower-cased through ExternalFunctions.toLowerCase
		// before the reference lookup, so the lookup sees only the lower-cased form.
		result = BuiltinFunctions.isPresent(subjectField) ? BuiltinFunctions.isInExternalRef(this.modelAccessor,"csv://NEODESP27-PCSESE-P27V01#1",n4ds.dsn.p03v01.common.ExternalFunctions.toLowerCase(
				subjectField == null ? null : subjectField)) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		}else if (this.getSubject(context) == null) {
			// Reached when the check failed and no field could be extracted. A null-valued field
			// under the subject's id, placed at the block's first line, gives the failure a
			// position.
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
					this.getSubject().getFullQualifiedId(),
					null, 
					new SequentialLocalizer(this.getSubjectBestLineNumber(context))
					);
			
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// The field actually found in the block is reported.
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
		return "S21.G00.41.019/CRE-11";
	}
	
	/**
	 * Always throws UnsupportedOperationException, so this rule cannot report the data it uses.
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
