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

/**
 * Rupture de contrat et type de réalisation et de paiement du préavis déclarés incohérents.
 *
 * described rule CCH :
 *
 * vous n'avez pas renseigné un type de réalisation du préavis à "90 - pas de clause de préavis applicable"
 * alors que le motif de la rupture du contrat est valorisé à "43 - rupture conventionnelle" ou "110 - rupture
 * conventionnelle collective". Ceci n'est pas admis.
 *
 */

public class RuleS21_G00_63_001_CCH_12
       implements IRuleWithId, StructureConstants {

    /** criticity of the rule */
    private final RuleCriticity ruleCriticity;

    /** context describes the block on which the rule is defined */
    private final BlockDescription context;

    /** describes subject field if any (used by submodel extractors for rules dispatching) */
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /** unique ID of the rule */
    public static final int ID = 443;

    /**
     * Error message to be displayed if the rule triggers.
     */
    public static final String MESSAGE = "Vous n'avez pas renseigné un type de réalisation du préavis à"+
        " \"90 - pas de clause de préavis applicable\" alors que le motif de la rupture du contrat est valorisé "+
        "à \"43 - rupture conventionnelle\" ou \"110 - rupture conventionnelle collective\". Ceci n\'est pas admis.";

    /** Deepest common ancestor in the models's tree of all the data used by the rule */
    private final MessageElementDescription deepestAncestor;

    /** Description of the standard model, to be used for data extraction in the actual message */
    private final StandardAccessor modelAccessor;

    /**
     * Builds the rule on block S21.G00.63 with field S21.G00.63.001 as subject. Descriptions are
     * resolved once, not per run.
     */
    public RuleS21_G00_63_001_CCH_12(StandardAccessor modelAccessor) {

        // ------------------------
        // Initialization
        // ------------------------

        this.context    = modelAccessor.getBlockDescription("S21.G00.63");
        this.subject    = modelAccessor.getFieldDescription("S21.G00.63.001");

        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // S21.G00.62 is the parent block whose field .002 the condition reads, so it is the
        // deepest block covering all data used.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.62");

        // Failures of this rule are always blocking.
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    /**
     * @return subject of the rule
     */
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns field "S21.G00.63.001" from context if existing
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {

        IMessageBlock block = context;
        IMessageFieldAlphanum subjectField = null;
        {

    // With a null block the stream is empty and the result is null, not an exception.
    Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
    // The subject is taken from position 0. A non-alphanumeric field there counts as missing.
    Stream<IMessageFieldAlphanum> subjectFieldStream = blockStream.map(b -> b.getField(0))
    .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    subjectField = subjectFieldStream.findFirst().orElse(null);

        }
        return subjectField;
    }

    /**
     * Returns a line number to which the we could link in order to signal subject absence.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        // Reached only when the subject field is absent, to give the failure a location.
        return context.getFirstLine();
    }


    /**
     * Actual rule
     * @param context element on which we want to check the rule
     * @return an IRuleResult (see SUCCESS and RuleFailure)
     */
    @Override
    public IRuleResult run(IMessageBlock context) {

        IMessageBlock block = context;
        IMessageBlock rootBlock = block;
        IMessageFieldAlphanum parentField = null;
        {

    Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
    // Without a parent block the motive stays null.
    Stream<IMessageBlock> parentStream = blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
    // Position 1 of the parent is S21.G00.62.002, the contract-ending motive tested below.
    Stream<IMessageFieldAlphanum> parentFieldStream = parentStream.map(b -> b.getField(1))
    .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    parentField = parentFieldStream.findFirst().orElse(null);

        }
        IMessageFieldAlphanum subjectField = null;
        {

    Stream<IMessageBlock> subjectBlockStream = (block == null) ? Stream.empty() : Stream.of(block);
    Stream<IMessageFieldAlphanum> subjectFieldStream = subjectBlockStream.map(b -> b.getField(0))
    .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    subjectField = subjectFieldStream.findFirst().orElse(null);

        }
        // Result of the rule
        IRuleResult ruleResult = null;

        // Start expression of the model rule
        Boolean result = false;
        {
            // result = (in(parent::S21.G00.62.002, ['043', '110']) and present(S21.G00.63.001)) ? eq(S21.G00.63.001,"90") : true
            result = Operators.in(parentField, Arrays.asList("043","110"))&& BuiltinFunctions.isPresent(subjectField) ? Operators.eq(subjectField, "90"): true;
        }
        // Generation of result (when the field is missing, we create a failure anyway)
        if (result) {
            // The ternary applies to the whole && test. Example: motive "043" with subject "90"
            // succeeds, motive "110" with subject "60" fails, and motive "034" succeeds whatever
            // the subject is. When the subject is not present the rule also succeeds.
            ruleResult = IRule.SUCCESS;
        }
        else if (getSubject(context) == null) {
            // No subject field exists, so a null-valued one is built at the block's first line for
            // the failure to reference.
            final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
                    getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)) );

            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        }
        else {
            // The failure points at the existing subject field.
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // The code joins the subject field id and the rule name.
        return "S21.G00.63.001/CCH-12";
    }

    /** List of data used by rule: not supported */
    public List<FieldDescription> getUsedData() {
        // Always throws. This rule gives no list of used data.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }


}
