/*
 * Enforces that an S21.G00.11 block holds either a postal code or both foreign-address fields. It
 * forbids both at once, a single foreign field, and all three missing. run reads the fields at
 * positions 2, 7 and 8 through identical single-element streams and combines their presence in one
 * boolean test. On failure it reports MESSAGE against the postal code field. When that field is
 * missing, the failure points at a field that MessageElementFactory creates at the block's first
 * line. The other methods expose the id 58, the rule code and BLOCKING criticity.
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

public class RuleS21_G00_11_004_CCH_11 implements IRuleWithId, StructureConstants{

    private final RuleCriticity ruleCriticity;

   	private final BlockDescription context;
   	private final FieldDescription subject;

   	/**
   	 * Used only on the failure path, to create a located field when the postal code field is
   	 * missing.
   	 */
   	private final MessageElementFactory messageElementFactory;

   	public static final int ID = 58;
   	/**
   	 * Same text for every failure of this rule, whichever of the three fields breaks the
   	 * combination.
   	 */
   	public static final String MESSAGE = "Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne peuvent pas être renseignés simultanément. Si vous avez renseigné un code postal, vous ne devez renseigner ni le code pays, ni le code de distribution à l'étranger. Si vous avez renseigné un code pays et un code de distribution à l'étranger, vous ne pouvez pas renseigner un code postal. Si le code postal est absent, le code pays et le code de distribution à l’étranger doivent être présents simultanément.";

   	private final MessageElementDescription deepestAncestor;

   	private final StandardAccessor modelAccessor;

	public RuleS21_G00_11_004_CCH_11(StandardAccessor modelAccessor) {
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
	 * Returns the field at position 2 as an alphanumeric field, or null when the block is null,
	 * the field is missing or the field is not alphanumeric. The isInstance filter is what drops
	 * both the null case and the wrong-type case.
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
	 * The block must be non-null. Its first line is the location given to a created field when the
	 * postal code is missing.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
   		final IMessageBlock block = context;
   		return block.getFirstLine();

	}

	/**
	 * Each of the three fields is reduced to an alphanumeric field or null, as in getSubject,
	 * before the combined test.
	 */
	public IRuleResult run(IMessageBlock context) {
   		final IMessageBlock root = context;



		Stream<IMessageBlock> ctxtStream = root==null ? Stream.empty() : Stream.of(root);

		Stream<IMessageFieldAlphanum> s21_G00_11_004Stream = ctxtStream.map(b -> b.getField(2))
														   .filter(IMessageFieldAlphanum.class::isInstance)
														   .map(IMessageFieldAlphanum.class::cast)
														   .filter(Objects::nonNull);

		final IMessageFieldAlphanum s21_G00_11_004 = s21_G00_11_004Stream.findFirst().orElse(null);

		// A new single-element stream is opened for each field because a Stream can be consumed
		// only once. Reusing ctxtStream would throw IllegalStateException.
		Stream<IMessageBlock> ctxtStream15 = root==null ? Stream.empty() : Stream.of(root);

		Stream<IMessageFieldAlphanum> s21_G00_11_015Stream = ctxtStream15.map(b -> b.getField(7))
														   .filter(IMessageFieldAlphanum.class::isInstance)
														   .map(IMessageFieldAlphanum.class::cast)
														   .filter(Objects::nonNull);

		final IMessageFieldAlphanum s21_G00_11_015 = s21_G00_11_015Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream16 = root==null ? Stream.empty() : Stream.of(root);

		Stream<IMessageFieldAlphanum> s21_G00_11_016Stream = ctxtStream16.map(b -> b.getField(8))
														   .filter(IMessageFieldAlphanum.class::isInstance)
														   .map(IMessageFieldAlphanum.class::cast)
														   .filter(Objects::nonNull);

		final IMessageFieldAlphanum s21_G00_11_016 = s21_G00_11_016Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;


		// postal code present exactly when both foreign fields are absent, and the two foreign fields go together
		result = (BuiltinFunctions.isPresent(s21_G00_11_004) == ((BuiltinFunctions.isAbsent(s21_G00_11_015)) && (BuiltinFunctions.isAbsent(s21_G00_11_016))) && (BuiltinFunctions.isPresent(s21_G00_11_015) == BuiltinFunctions.isPresent(s21_G00_11_016)));
		// Worked cases: a postal code with both foreign fields absent gives true==true and
		// false==false, so SUCCESS. No postal code and only position 7 present gives false==false
		// but true==false, so failure. All three present gives true==false, so failure. All three
		// absent gives false==true, also failure.
		if (result) {
			ruleResult = SUCCESS;
		} else {
			// A failure must point at a field, so when the postal code is missing one is created
			// with the subject's qualified id, a null value and the block's first line.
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
        return "S21.G00.11.004/CCH-11";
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
