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

public class RuleS21_G00_40_020_CCH_17 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Value returned by getUniqueId; the two other rules in this document use 227 and 228.
	 */
	public static final int ID = 229;

	/**
	 * Wording reported with each failure; run decides pass or fail from its own code list, not
	 * from this text.
	 */
	public static final String MESSAGE = "Vous avez déclaré une absence d\'affiliation à un régime de base risque vieillesse le personnel médical hospitalier universitaire pour une \"Nature du contrat - S21.G00.40.007\" égale à \"01\", \"02\", \"03, \"07\", \"08\", \"09\", \"10\", \"20\",\"21\", \"29\",\"32\", \"50\", \"51\", \"60\", \"70\", \"80\", \"81\", \"82\", \"89\", \"91\", \"92\" ou \"93\". Ceci n\'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

    /**
     * Resolves every description from the accessor at construction, so each call to run works only
     * on the block it is given.
     */
    public RuleS21_G00_40_020_CCH_17(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.40");
        subject = modelAccessor.getFieldDescription("S21.G00.40.020");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
// A failure from this rule is classed as blocking.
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
     * Looks up field 18 and keeps it only if it is alphanumeric; a null block, a missing field or
     * another field type all return null.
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
     * A synthesized subject is located at the block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
    	return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        // The ternary turns a null block into an empty stream, so the subject resolves to null
        // without an exception.
        Stream<IMessageBlock> ctxt = context == null ? Stream.empty() : Stream.of(context);
        final IMessageBlock rootBlock = context;
final IMessageFieldAlphanum subjectField = ctxt.map(b->b.getField(18))
						.filter(IMessageFieldAlphanum.class::isInstance)
						.map(IMessageFieldAlphanum.class::cast)
						.filter(Objects::nonNull)
						.findFirst()
						.orElse(null);
        // A stream consumed by findFirst cannot be traversed again, hence this second stream over
        // the same block.
        Stream<IMessageBlock> contractNatureCtxt = context == null ? Stream.empty() : Stream.of(context);
final IMessageFieldAlphanum contractNatureField = contractNatureCtxt.map(b->b.getField(6))
						.filter(IMessageFieldAlphanum.class::isInstance)
						.map(IMessageFieldAlphanum.class::cast)
						.filter(Objects::nonNull)
						.findFirst()
						.orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // When the subject is present and equal to "994", the result is the negation of the
        // contract nature's membership in the 25 codes; in every other case the rule passes. For
        // example, "994" with nature "81" is listed, so result is false and a failure follows,
        // while "994" with "90" is not listed and passes.
        result = BuiltinFunctions.isPresent((IMessageFieldAlphanum)subjectField) && Operators.eq(subjectField, ("994")) ? !Operators.in(contractNatureField, Arrays.asList(new String[]{"01", "02", "03", "07", "08", "09", "10", "20", "21", "29", "32", "50", "51", "52", "53", "54", "60", "70", "80", "81", "82", "89", "91", "92", "93"})) : true;
		if (result){
			ruleResult = IRule.SUCCESS;
		}else if (getSubject(context) == null){
            // A subject that cannot be re-read is replaced by a field with a null value, built
            // from the subject description's full id, so the failure still carries a location.
            IMessageField<?> subject = (IMessageField<?>)messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		}else{
			// The failure is attached to the subject field found in the block.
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
        return "S21.G00.40.020/CCH-17";
    }
    
    /**
     * Every call throws UnsupportedOperationException, so this rule must not be queried for used
     * data.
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
