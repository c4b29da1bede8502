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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Rupture pour motif économique suite à l'acceptation d'un contrat de sécurisation professionnelle et
 *  type de réalisation et de paiement du préavis déclarés incohérents.
 *
 * described rule CCH :
 *
 * vous avez déclaré un type de réalisation et de paiement du préavis avec la valeur "10 - préavis
 * non effectué non payé dans le cadre d’un contrat de sécurisation professionnelle (CSP)" ou "90 -
 * pas de clause de préavis applicable" et une rupture de contrat renseignée avec la valeur "026 -
 * rupture pour motif économique suite à l'acceptation d'un contrat de sécurisation professionnelle
 * CSP". Ceci n'est pas admis.
 *
 */

public class RuleS21_G00_63_001_CCH_13
       implements IRuleWithId, StructureConstants {

    /** criticity of the rule */
    private final RuleCriticity ruleCriticity;

    /** context describes the block on which the rule is defined */
    private final BlockDescription context;

    /** describes subject field if any (used by submodel extractors for rules dispatching) */
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /** unique ID of the rule */
    public static final int ID = 444;

    /**
     * Error message to be displayed if the rule triggers.
     */
    public static final String MESSAGE = "Vous avez déclaré un type de réalisation et de paiement du préavis avec la"+
        " valeur \"10 - Préavis non effectué non payé dans le cadre d’un contrat de sécurisation professionnelle (CSP)\""+
        " ou \"90 - pas de clause de préavis applicable\" et une rupture de contrat renseignée avec la valeur \"026 -"+
        " Rupture pour motif économique suite à l'acceptation d'un contrat de sécurisation professionnelle CSP\". Ceci"+
        " n\'est pas admis.";

    /** Deepest common ancestor in the models's tree of all the data used by the rule */
    private final MessageElementDescription deepestAncestor;

    /** Description of the standard model, to be used for data extraction in the actual message */
    private final StandardAccessor modelAccessor;

    /**
     * Builds the rule on block S21.G00.63 with subject S21.G00.63.001. Model descriptions are
     * fetched once here.
     */
    public RuleS21_G00_63_001_CCH_13(StandardAccessor modelAccessor) {

        // ------------------------
        // Initialization
        // ------------------------

        this.context    = modelAccessor.getBlockDescription("S21.G00.63");
        // This description is also what getSubject() returns, and it is used to build the
        // placeholder field on failure.
        this.subject    = modelAccessor.getFieldDescription("S21.G00.63.001");

        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // S21.G00.62 holds the motive read through parent::, so it is the common ancestor of every
        // value this rule uses.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.62");

        // Every failure of this rule is blocking.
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

    // A null block yields an empty stream and hence a null field, without throwing.
    Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
    // Position 0 is the subject. A field there that is not alphanumeric is treated as absent.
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
        // Used when the failure has no subject field, so it can still point at the block's first
        // line.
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
    // A block without a parent gives a null motive. isPresent in the condition then makes the rule
    // succeed.
    Stream<IMessageBlock> parentStream = blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
    // Position 1 of the parent block is S21.G00.62.002, compared with "026" below.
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
            // result = (present(parent::S21.G00.62.002) and eq(parent::S21.G00.62.002, "026")) ? (eq(S21.G00.63.001,"10") or eq(S21.G00.63.001,"90")) : true
            result = BuiltinFunctions.isPresent(parentField) && Operators.eq(parentField, "026")? (Operators.eq(subjectField, "10")|| Operators.eq(subjectField, "90")): true;
        }
        // Generation of result (when the field is missing, we create a failure anyway)
        if (result) {
            // The motive is checked for presence before eq, and && short-circuits, so eq is never
            // called on a missing motive. Example: motive "026" with subject "10" or "90"
            // succeeds, motive "026" with subject "60" fails, and any other motive succeeds. The
            // subject's presence is not tested, so an absent subject reaches eq as null.
            ruleResult = IRule.SUCCESS;
        }
        else if (getSubject(context) == null) {
            // The condition does not require the subject, so a failure can arise with no subject
            // field. A null-valued field at the block's first line is created for the failure to
            // reference.
            final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
                    getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)) );

            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        }
        else {
            // The subject exists, so the failure is reported on that field.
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
        return "S21.G00.63.001/CCH-13";
    }

    /** List of data used by rule: not supported */
    public List<FieldDescription> getUsedData() {
        // Always throws. Callers must not request used data from this rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }


}
