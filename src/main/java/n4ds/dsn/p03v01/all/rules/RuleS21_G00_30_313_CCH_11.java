/*
 * Passes when the field read at position 39 of the checked block is absent, and otherwise fails
 * with MESSAGE at blocking level. The constructor resolves the S21.G00.30 block description and
 * the S21.G00.30.313 field description once from the accessor. run looks the field up and asks
 * isAbsent about it. On failure it points either at the field it found or at one built by the
 * factory at the block's first line.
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

public class RuleS21_G00_30_313_CCH_11 implements IRuleWithId,StructureConstants{ 
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public final static int ID	= 168;
	/**
	 * Text attached to every failure this rule returns.
	 */
	public static final String MESSAGE = "Rubrique interdite";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * The id S21.G00.30 is fetched twice: once as the block context and once as a field
	 * description for the deepest ancestor.
	 */
	public RuleS21_G00_30_313_CCH_11(final StandardAccessor modelAccessor) {
		this.context =  modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.30.313");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor =  modelAccessor.getFieldDescription("S21.G00.30");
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
	 * A null block, a missing field or one that is not an IMessageFieldAlphanum all give null;
	 * isInstance is false for null, so nothing else gets through.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock rootBlock = context;
		final IMessageFieldAlphanum S21_G00_30_313 = rootBlock == null ?null : Stream.of(rootBlock)
		.map(b -> ((IMessageBlock)b).getField(39))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull)
		.findFirst()
		.orElse(null);
		return S21_G00_30_313;
	}


	/**
	 * Calls getFirstLine directly, so the block must not be null.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock rootBlock = context;
		// Same lookup as getSubject(IMessageBlock), giving the field at position 39 or null.
		final IMessageFieldAlphanum S21_G00_30_313 = rootBlock == null ?null : Stream.of(rootBlock)
		.map(b -> ((IMessageBlock)b).getField(39))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull)
		.findFirst()
		.orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;

		// The result rests solely on what isAbsent reports; run reads nothing else from the field.
		result = BuiltinFunctions.isAbsent(S21_G00_30_313);
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if(this.getSubject(context)==null) {
			// With no field to point at, one is made from the subject's fully qualified id and
			// placed at the block's first line, so the failure still has a location.
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// Otherwise the failure points at the field found in the block.
			ruleResult = new RuleFailure(this, (IMessageField<?>) this.getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}
	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode(){
		return "S21.G00.30.313/CCH-11";
	}

	/**
	 * Any call throws UnsupportedOperationException, so callers must not ask this rule for the
	 * data it reads.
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
