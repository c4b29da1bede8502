/*
 * Checks one S21.G00.40 block with a blocking rule: when the field the code calls the subject
 * holds "997", the contract-nature field must not hold any of the listed codes. run reads both
 * fields from the block, evaluates that condition and returns either the shared IRule.SUCCESS or a
 * RuleFailure carrying MESSAGE. The constructor resolves the block and field descriptions once
 * from the accessor. On failure, the private getSubject overload reads the subject field again so
 * the failure can point at it, or at a placeholder field built by the factory when none is found.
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

public class RuleS21_G00_40_020_CCH_15 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric key returned by getUniqueId; the sibling rules in this document use 228 and 229.
	 */
	public static final int ID = 227;

	/**
	 * Text attached to each RuleFailure this rule returns; it is only reported, and the accepted
	 * codes come from the list in run.
	 */
	public static final String MESSAGE = "Vous avez déclaré une absence d\'affiliation à un régime de base risque vieillesse pour un stagiaire hors formation professionnelle pour une \"Nature du contrat - S21.G00.40.007\" égale à  \"01\", \"02\", \"03, \"07\", \"08\", \"09\", \"10\", \"20\",\"21\",\"32\", \"50\", \"51\", \"52, \"53, \"54\", \"60\", \"70\", \"80\", \"81\", \"82\", \"89\", \"90\", 91\", \"92\" ou \"93\" . Ceci n\'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

    /**
     * All description lookups happen here once, so run needs the accessor's factory only when it
     * must build a placeholder subject.
     */
    public RuleS21_G00_40_020_CCH_15(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.40");
        subject = modelAccessor.getFieldDescription("S21.G00.40.020");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
// Every failure produced by this rule is reported as blocking.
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
     * Returns field 18 of the block when it is alphanumeric, or null for a null block, a missing
     * field or a field of another type, since isInstance rejects null.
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
     * A placeholder subject is located at the block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
    	return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        // A null block becomes an empty stream, so the lookup below yields null instead of
        // throwing.
        Stream<IMessageBlock> ctxt = context == null ? Stream.empty() : Stream.of(context);
        final IMessageBlock rootBlock = context;
final IMessageFieldAlphanum subjectField = ctxt.map(b->b.getField(18))
						.filter(IMessageFieldAlphanum.class::isInstance)
						.map(IMessageFieldAlphanum.class::cast)
						.filter(Objects::nonNull)
						.findFirst()
						.orElse(null);
        // A new stream is required because findFirst already consumed the first one.
        Stream<IMessageBlock> contractNatureCtxt = context == null ? Stream.empty() : Stream.of(context);
final IMessageFieldAlphanum contractNatureField = contractNatureCtxt.map(b->b.getField(6))
						.filter(IMessageFieldAlphanum.class::isInstance)
						.map(IMessageFieldAlphanum.class::cast)
						.filter(Objects::nonNull)
						.findFirst()
						.orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // The rule fails only when the subject is present, equals "997" and the contract nature is
        // one of the 25 listed codes. For example, subject "997" with nature "07" makes in true,
        // so result is false and a failure follows. Nature "05", any other subject value or an
        // absent subject all give true.
        result = BuiltinFunctions.isPresent((IMessageFieldAlphanum)subjectField) && Operators.eq(subjectField, ("997")) ? !Operators.in(contractNatureField, Arrays.asList(new String[]{"01", "02", "03", "07", "08", "09", "10", "20", "21", "32", "50", "51", "52", "53", "54", "60", "70", "80", "81", "82", "89", "90", "91", "92", "93"})) : true;
		if (result){
			ruleResult = IRule.SUCCESS;
		}else if (getSubject(context) == null){
            // When the subject cannot be found, a field with a null value is built from the
            // subject description's full id, so the failure still has a located element.
            IMessageField<?> subject = (IMessageField<?>)messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		}else{
			// Otherwise the failure points at the field actually present in the block.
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
        return "S21.G00.40.020/CCH-15";
    }
    
    /**
     * Always throws UnsupportedOperationException, so callers must not ask this rule for its used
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
