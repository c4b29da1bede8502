/*
 * Checks that the alphanumeric value at position 25 of an S21.G00.41 block appears in an external
 * reference table, through BuiltinFunctions.isInExternalRef with the rule's StandardAccessor and a
 * fixed reference identifier. The value is fetched through a single-element stream that yields
 * null for a null block or a non-alphanumeric field, and an absent value makes the rule pass. A
 * value not found in the table produces a RuleFailure with MESSAGE. That failure is attached to
 * the field itself, or to a value-less placeholder at the block's first line when the field cannot
 * be re-fetched.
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
 * The accessor is kept in a field, unlike its unused copies in the date rules, because run passes
 * it to isInExternalRef on every call.
 */
public class RuleS21_G00_41_029_CRE_11 implements IRuleWithId, StructureConstants {
	
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Last of the four consecutive IDs used by the rules shown here.
	 */
	public final static int ID = 309;
	public final static String MESSAGE = "La valeur renseignée n'est pas présente dans la table NNE. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_41_029_CRE_11(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.41");
		// The subject description is S21.G00.41.029, while run reads position 25 of the block, one
		// past the position 24 read by the S21.G00.41.028 rules.
		subject = modelAccessor.getFieldDescription("S21.G00.41.029");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.41");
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
	 * Returns the position 25 field cast to IMessageFieldAlphanum, or null when the block is null
	 * or the field has another type. run calls it only after the table lookup has failed.
	 */
	private IMessageFieldAlphanum getSubject(
		final IMessageBlock ___context___)  {
		IMessageBlock block = ___context___;
		IMessageFieldAlphanum nneField = null;
		Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
		Stream<IMessageFieldAlphanum> nneStream = blockStream.map(b -> b.getField(25)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		nneField = nneStream.findFirst().orElse(null);
		return nneField;
	}

	private int getSubjectBestLineNumber(
		final IMessageBlock ___context___)  {
		// Requires a non-null block; used only to position the placeholder field.
		return ___context___.getFirstLine();
	}
	@Override
	public IRuleResult run(final IMessageBlock ___context___)
	{
		IMessageBlock block = ___context___;
		IMessageBlock root = block;
		// Getting nne
		Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
		Stream<IMessageFieldAlphanum> nneStream = blockStream.map(b -> b.getField(25)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum nneField = nneStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		// We fallback on the rule function when the optional elements of the rule are there
		Boolean result = false;
		// Example: if position 25 holds no alphanumeric field, isPresent is false and the result
		// is true without any lookup. Otherwise the result is whatever isInExternalRef returns for
		// that field against the fixed reference string.
		result = BuiltinFunctions.isPresent(nneField) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-NNE-7-10-P27V01#3", nneField) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(___context___) == null) {
			// Placeholder for the S21.G00.41.029 description with a null value, positioned at the
			// block's first line.
			IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(___context___)));
			ruleResult = new RuleFailure(this, subject, ___context___, MESSAGE);
		} else ruleResult = new RuleFailure(this, getSubject(___context___), ___context___, MESSAGE);
		return ruleResult;
	}
	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	@Override
	public String getCode() {
		return "S21.G00.41.029/CRE-11";
	}
	@Override
	public List<FieldDescription> getUsedData() {
		// Throws on every call.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
