/*
 * Rejects an S21.G00.11 block whose postal code, when present, is not found in an external
 * reference that the model accessor can query. run reads the field at position 2 as an
 * alphanumeric field or null. It skips the lookup when that field is absent; otherwise it asks
 * BuiltinFunctions.isInExternalRef to find the value under a fixed reference identifier. A failure
 * carries MESSAGE and is attached to the found field, or to one created at the block's first line.
 * The other methods expose the id 59, the rule code and BLOCKING criticity.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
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

public class RuleS21_G00_11_004_CRE_11 implements IRuleWithId, StructureConstants{

    private final RuleCriticity ruleCriticity;

   	private final BlockDescription context;
   	private final FieldDescription subject;

   	private final MessageElementFactory messageElementFactory;

   	public static final int ID = 59;
   	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans le fichier hexaposte contenant le code postal des communes. Ceci n'est pas admis.";

   	private final MessageElementDescription deepestAncestor;

   	/**
   	 * Kept for the external-reference lookup in run, which needs the accessor itself and not just
   	 * the descriptions resolved in the constructor.
   	 */
   	private final StandardAccessor modelAccessor;

	public RuleS21_G00_11_004_CRE_11(StandardAccessor modelAccessor) {
   		super();
   		context = modelAccessor.getBlockDescription("S21.G00.11");
   		subject = modelAccessor.getFieldDescription("S21.G00.11.004");
   		this.messageElementFactory = new MessageElementFactory(modelAccessor);
   		this.modelAccessor = modelAccessor;
   		final String deepestAncestorElementId = "S21.G00.11";
	   	deepestAncestor =  modelAccessor.getFieldDescription(deepestAncestorElementId);
   		this.ruleCriticity = RuleCriticity.BLOCKING;
   	}

	@Override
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
	 * Gives the field at position 2 as an alphanumeric field, or null when the block is null, the
	 * field is missing or the field is of another type.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
   		final IMessageBlock root = context;
		Stream<IMessageBlock> ctxtStream = root==null ? Stream.empty() : Stream.of(root);

		Stream<IMessageFieldAlphanum> s21_G00_11_004Stream = ctxtStream.map(b -> b.getField(2))
																		   .filter(IMessageFieldAlphanum.class::isInstance)
																		   .map(IMessageFieldAlphanum.class::cast)
																		   .filter(Objects::nonNull);

		final IMessageFieldAlphanum s21_G00_11_004Result = s21_G00_11_004Stream.findFirst().orElse(null);
		return s21_G00_11_004Result;
   	}

	/**
	 * The block must be non-null; its first line locates a created field on failure.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
   		final IMessageBlock block = context;
   	return block.getFirstLine();

	}


	/**
	 * Only the postal code field is read. Its absence counts as a pass because the test below
	 * returns true without any lookup.
	 */
	public IRuleResult run(IMessageBlock context) {
   		final IMessageBlock root = context;




		Stream<IMessageBlock> ctxtStream = root==null ? Stream.empty() : Stream.of(root);

		Stream<IMessageFieldAlphanum> s21_G00_11_004Stream = ctxtStream.map(b -> b.getField(2))
														   .filter(IMessageFieldAlphanum.class::isInstance)
														   .map(IMessageFieldAlphanum.class::cast)
														   .filter(Objects::nonNull);

		final IMessageFieldAlphanum s21_G00_11_004 = s21_G00_11_004Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
		Boolean result = false;


		// a present postal code must be found in the external postal code reference
		result = BuiltinFunctions.isPresent(s21_G00_11_004) ? BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP27-HEX-P27V01#1", s21_G00_11_004) : true ;
		// Example: an absent postal code gives true and SUCCESS with no lookup. A present one that
		// the reference does not contain gives false and a RuleFailure with MESSAGE.
		if (result) {
			ruleResult = SUCCESS;
		} else {
			// The failure goes to the postal code field itself, or to a field created with the
			// subject's id and the block's first line when none is found.
			if (getSubject(context)==null) {
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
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
        return "S21.G00.11.004/CRE-11";
    }

    /**
     * Always throws UnsupportedOperationException; the engine must not call this method on this
     * rule.
     */
    @Override
    public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

    @Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
