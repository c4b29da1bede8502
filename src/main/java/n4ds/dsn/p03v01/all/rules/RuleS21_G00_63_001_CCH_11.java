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
 * Absence de clause de préavis applicable et délai de prévenance.
 *
 * described rule CCH :
 *
 * si le contrat est rompu au motif d'une fin de période d'essai,
 * que ce soit à l'initiative du salarié ou de l'employeur, vous ne pouvez
 * déclarer qu'un délai de prévenance (code 60) ou une absence de clause
 * de préavis applicable (code 90).
 *
 */

public class RuleS21_G00_63_001_CCH_11
       implements IRuleWithId, StructureConstants {

    /** criticity of the rule */
    private final RuleCriticity ruleCriticity;

    /** context describes the block on which the rule is defined */
    private final BlockDescription context;

    /** describes subject field if any (used by submodel extractors for rules dispatching) */
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /** unique ID of the rule */
    public static final int ID = 442;

    /**
     * Error message to be displayed if the rule triggers.
     */
    public static final String MESSAGE = "Si le contrat est rompu au motif d'une fin de période d'essai, "+
        "que ce soit à l'initiative du salarié ou de l'employeur, "+
        "vous ne pouvez déclarer qu'un délai de prévenance (code 60) "+
        "ou une absence de clause de préavis applicable (code 90).";

    /** Deepest common ancestor in the models's tree of all the data used by the rule */
    private final MessageElementDescription deepestAncestor;

    /** Description of the standard model, to be used for data extraction in the actual message */
    private final StandardAccessor modelAccessor;

    /**
     * Builds the rule on block S21.G00.63 with field S21.G00.63.001 as its subject. Descriptions
     * are looked up once here, not on each run.
     */
    public RuleS21_G00_63_001_CCH_11(StandardAccessor modelAccessor) {

        // ------------------------
        // Initialization
        // ------------------------

        this.context    = modelAccessor.getBlockDescription("S21.G00.63");
        this.subject    = modelAccessor.getFieldDescription("S21.G00.63.001");

        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // S21.G00.62 is the block whose field .002 the rule reads through parent::, so it is the
        // common ancestor of all data the rule uses.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.62");

        // Every failure of this rule is reported as blocking.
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

    // A null block gives an empty stream, so the lookup yields null instead of throwing.
    Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
    // Position 0 of the block is read as the subject S21.G00.63.001. A field at that position that
    // is not alphanumeric is treated as absent.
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
        // Used only when the subject is absent, so the failure still points at a line of the
        // block.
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
    // A block with no parent leaves parentField null, which the condition below sees as a missing
    // motive.
    Stream<IMessageBlock> parentStream = blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
    // Position 1 of the parent block is the field the expression names S21.G00.62.002. The rule
    // depends on that position.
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
            // result = (in(parent::S21.G00.62.002, ['034', '035']) and present(S21.G00.63.001)) ? in(S21.G00.63.001, ['60', '90']) : true
            result = Operators.in(parentField, Arrays.asList("034","035"))&& BuiltinFunctions.isPresent(subjectField) ? Operators.in(subjectField, Arrays.asList("60","90")): true;
        }
        // Generation of result (when the field is missing, we create a failure anyway)
        if (result) {
            // && binds tighter than ?:, so the test is (motive in list and subject present) ?
            // subject in list : true. Example: motive "034" with subject "60" succeeds, motive
            // "034" with subject "10" fails, and motive "043" succeeds whatever the subject holds.
            ruleResult = IRule.SUCCESS;
        }
        else if (getSubject(context) == null) {
            // If no subject field exists, a field with a null value is created at the block's
            // first line so the failure has an element to attach to.
            final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
                    getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)) );

            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        }
        else {
            // The subject exists, so the failure is attached to the real field.
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // The code is the subject field id followed by the rule name.
        return "S21.G00.63.001/CCH-11";
    }

    /** List of data used by rule: not supported */
    public List<FieldDescription> getUsedData() {
        // Always throws. Callers must not ask this rule for its used data.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }


}
