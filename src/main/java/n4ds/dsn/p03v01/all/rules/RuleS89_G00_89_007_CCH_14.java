/*
 * Checks that an S89.G00.89 block fills at least one of its alphanumeric fields at indexes 6 and
 * 7; the rule fails only when both are absent. The constructor looks up the descriptions once from
 * the StandardAccessor. run reads the two fields through separate single-use streams and evaluates
 * the condition. On failure it reports the field at index 6 if it exists, or else a field with no
 * value for the subject's id, placed at the block's first line.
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
 * Rubrique S89.G00.89.007/CCH-14
 * Vous n'avez renseigné ni le "Numéro d'inscription au répertoire - S89.G00.89.007"
 * ni le "Numéro technique temporaire - S89.G00.89.008".
 * Vous devez au minimum renseigner le NTT.
 */
public class RuleS89_G00_89_007_CCH_14 implements IRuleWithId, StructureConstants {

    /**
     * The level of criticity of the rule
     */
    private final RuleCriticity ruleCriticity;
    /**
     * Block container of the rule
     */
    private final BlockDescription context;
    /**
     * Field linked to the rule
     */
    private final FieldDescription subject;
    /**
     * Factory for message elements
     */
    private final MessageElementFactory messageElementFactory;
    /**
     * Unique Id of the rule
     */
    public static final int ID = 620;

    /**
     * Message of the rule
     */
    public static final String MESSAGE = "Vous n'avez renseigné ni le \"Numéro d'inscription au répertoire - S89.G00.89.007\" ni le \"Numéro technique temporaire - S89.G00.89.008\". Vous devez au minimum renseigner le NTT.";

    /**
     * Returned by getDeepestAncestor; here it is looked up from the block id S89.G00.89 itself.
     */
    private final MessageElementDescription deepestAncestor;

    /**
     * Model accessor
     */
    private final StandardAccessor modelAccessor;

    /**
     * All lookups happen at construction, so the accessor must know both ids before the rule is
     * built; the severity is fixed to BLOCKING.
     */
    public RuleS89_G00_89_007_CCH_14(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.89");
        this.subject = modelAccessor.getFieldDescription("S89.G00.89.007");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.89");
        this.ruleCriticity = RuleCriticity.BLOCKING;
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
     * Gets subject (if found)
     * @return null or found mpe
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock ctx) {
        // A null block and a non-alphanumeric field both end as null, and run's failure branch
        // uses that null to choose how to place the error.
        Stream<IMessageBlock> localCtx = (ctx == null) ? Stream.empty() : Stream.of(ctx);
        final Stream<IMessageFieldAlphanum> result = localCtx
                .map(i -> i.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);

        return result.findFirst().orElse(null);
    }

    /**
     * Gets the subject best line number
     * @param ctx the found context
     * @return the first line of the context
     */
    private int getSubjectBestLineNumber(IMessageBlock ctx) {
        // Has no null check; run calls it only on failure, passing the block being checked.
        return ctx.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock root = context;
        final Stream<IMessageBlock> ctxFor0 = (context == null) ? Stream.empty() : Stream.of(context);
        final Stream<IMessageFieldAlphanum> resultOfFPath1 = ctxFor0
                .map(i -> i.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        final IMessageFieldAlphanum s89_G00_89_007 = resultOfFPath1.findFirst().orElse(null);
        // A second stream is opened because findFirst has already used up ctxFor0; reusing that
        // stream would throw IllegalStateException.
        final Stream<IMessageBlock> ctxFor1 = (context == null) ? Stream.empty() : Stream.of(context);
        final Stream<IMessageFieldAlphanum> resultOfFPath2 = ctxFor1
                .map(i -> i.getField(7))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        // Null when the block is null or has no alphanumeric field at index 7.
        final IMessageFieldAlphanum s89_G00_89_008 = resultOfFPath2.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        // Overwritten below. Cases: when index 6 is present the rule passes whatever index 7
        // holds; when index 6 is absent it passes only if index 7 is present; when both are absent
        // it fails.
        Boolean result = false;

        //Evaluate expression
        result = BuiltinFunctions.isAbsent(s89_G00_89_007) ? BuiltinFunctions.isPresent(s89_G00_89_008) : true;

        // A true result means the rule passed
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // Try to build a more precise localizer (and mpe) to use
            if (getSubject(context) == null) {
                // When there is no field at index 6 to point at, this creates one with the
                // subject's qualified id and a null value, placed by a SequentialLocalizer at the
                // block's first line.
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                // Otherwise use the found mpe
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }

        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // Builds the code S89.G00.89.007/CCH-14.
        return "S89.G00.89.007" + "/" + "CCH-14";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException, so callers must never rely on this rule
        // listing its data.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
