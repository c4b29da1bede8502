/*
 * Checks that the identifier in field 0 of an S21.G00.20 block appears in one external reference
 * table. An absent identifier passes, and a present one passes only when the lookup accepts it. A
 * failure is blocking and points at the field. If the field cannot be read, it points at a made-up
 * field placed on the block's first line.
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

public class RuleS21_G00_20_001_CRE_11 implements IRuleWithId,
		StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Value returned by getUniqueId.
	 */
	public static final int ID = 94;
	/**
	 * Text attached to every failure this rule returns.
	 */
	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table Identifiant Organisme de Protection Sociale. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Resolves every model description once from the accessor; criticity is fixed to BLOCKING.
	 */
	public RuleS21_G00_20_001_CRE_11(StandardAccessor modelAccessor) {
		super();
		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;

		// Looked up with getFieldDescription on "S21.G00.20" and only returned by
		// getDeepestAncestor.
		this.deepestAncestor = modelAccessor
				.getFieldDescription("S21.G00.20");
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

	@SuppressWarnings("unused")
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock _context = context;
		IMessageFieldAlphanum subject = null;
		Stream<IMessageBlock> _context_stream = _context == null ? Stream.empty() : Stream.of(_context);
		Stream<IMessageFieldAlphanum> subject_stream = _context_stream.map((IMessageBlock b) -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		subject = subject_stream.findFirst().orElse(null);
		return subject;
	}

	/**
	 * Line for a made-up subject field; context must be non-null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		
		IMessageBlock _context = context;
		final IMessageBlock root = _context;
		// A null context gives an empty stream, so subjectField becomes null and the rule passes.
		Stream<IMessageBlock> _context_stream = _context == null ? Stream.empty() : Stream.of(_context);
		Stream<IMessageFieldAlphanum> subjectField_stream = _context_stream.map((IMessageBlock b) -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		final IMessageFieldAlphanum subjectField = subjectField_stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Only a present identifier is looked up; the value is passed straight to
		// BuiltinFunctions.isInExternalRef.
		if (BuiltinFunctions.<IMessageField>isPresent(subjectField)) {
			result = BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP27-IVO-P27V01#1", subjectField == null ? null : subjectField);
		} else {
			result = true;
		}
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (this.getSubject(context) == null) {
			final IMessageField subject = (IMessageField) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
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
		return "S21.G00.20.001/CRE-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Any caller asking for used data gets an UnsupportedOperationException.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}


}
