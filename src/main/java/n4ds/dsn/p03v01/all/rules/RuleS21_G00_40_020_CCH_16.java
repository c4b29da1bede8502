/*
 * Validates one S21.G00.40 block: if the subject field equals "998", the contract-nature field
 * must fall outside a fixed list of 25 codes, otherwise a blocking failure is returned. run
 * extracts both fields by position, applies the condition and returns IRule.SUCCESS or a
 * RuleFailure with MESSAGE. Descriptions are resolved once in the constructor. A failure is
 * anchored on the subject field re-read from the block, or on a null-valued field the factory
 * creates at the block's first line when the subject is missing.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_020_CCH_16 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Identifier exposed through getUniqueId; it differs from the 227 and 229 used by the other
	 * rules here.
	 */
	public static final int ID = 228;

	/**
	 * Message carried by each failure; the condition itself is decided only by the code list in
	 * run.
	 */
	public static final String MESSAGE = "Vous avez déclaré une absence d\'affiliation à un régime de base risque vieillesse pour un élu pour une \"Nature du contrat - S21.G00.40.007\" égale à \"01\", \"02\", \"03, \"07\", \"08\", \"09\", \"10\", \"20\",\"21\", \"29, \"32\", \"50\", \"51\", \"52, \"53\", \"54\", \"60\", \"70\", \"80\", \"82\", \"89\", \"90\", 91\", \"92\" ou \"93\" . Ceci n\'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

    /**
     * Looks up the block, subject field and ancestor descriptions by dotted id once per rule
     * instance.
     */
    public RuleS21_G00_40_020_CCH_16(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.40");
        subject = modelAccessor.getFieldDescription("S21.G00.40.020");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
// Failures from this rule are always blocking.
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
     * Gives field 18 of the block if it is an alphanumeric field; a null block, an absent field or
     * a field of another kind all produce null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {

		Stream<IMessageBlock>  ctxt = context == null ? Stream.empty() : Stream.of(context);

		Stream<IMessageFieldAlphanum> subjectFieldStream = ctxt.map(b->b.getField(18))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		return subjectFieldStream.findFirst().orElse(null);
    }

    /**
     * Location used for a placeholder subject: the first line of the block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
    	return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        // Wrapping the block in a zero- or one-element stream lets a null block yield null fields
        // rather than an exception.
        Stream<IMessageBlock> ctxt = context == null ? Stream.empty() : Stream.of(context);
        final IMessageBlock rootBlock = context;
final IMessageFieldAlphanum subjectField = ctxt.map(b->b.getField(18))
						.filter(IMessageFieldAlphanum.class::isInstance)
						.map(IMessageFieldAlphanum.class::cast)
						.filter(Objects::nonNull)
						.findFirst()
						.orElse(null);
        // The earlier stream cannot be reused after findFirst, so a second one is built for the
        // contract-nature lookup.
        Stream<IMessageBlock> contractNatureCtxt = context == null ? Stream.empty() : Stream.of(context);
final IMessageFieldAlphanum contractNatureField = contractNatureCtxt.map(b->b.getField(6))
						.filter(IMessageFieldAlphanum.class::isInstance)
						.map(IMessageFieldAlphanum.class::cast)
						.filter(Objects::nonNull)
						.findFirst()
						.orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // Only a present subject equal to "998" triggers the list check; then the rule passes when
        // the contract nature is outside the 25 codes. Worked case: "998" with nature "29" is in
        // the list, so result becomes false and a failure is returned. "998" with "81", which is
        // not listed, passes, as does any other subject value.
        result = BuiltinFunctions.isPresent((IMessageFieldAlphanum)subjectField) && Operators.eq(subjectField, ("998")) ? !Operators.in(contractNatureField, Arrays.asList(new String[]{"01", "02", "03", "07", "08", "09", "10", "20", "21", "29", "32", "50", "51", "52", "53", "54", "60", "70", "80", "82", "89", "90", "91", "92", "93"})) : true;
		if (result){
			ruleResult = IRule.SUCCESS;
		}else if (getSubject(context) == null){
            // If the subject is not found again, a field with a null value is created from the
            // subject's full qualified id and located at the block's first line.
            IMessageField<?> subject = (IMessageField<?>)messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		}else{
			// The failure targets the subject field found in the block.
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}

		return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.020/CCH-16";
    }
    
    /**
     * Throws UnsupportedOperationException on every call; this rule offers no list of used data.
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
