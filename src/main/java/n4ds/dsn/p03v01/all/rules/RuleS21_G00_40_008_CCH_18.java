/*
 * Checks a single contract block on its own: when its field at index 7 holds "83", its field at
 * index 6 must be present and equal "01". run reads both fields from the same block through
 * streams of zero or one block. It then returns the shared SUCCESS result or a RuleFailure
 * carrying the subject field. If the subject cannot be read, a placeholder is built through the
 * factory at the block's first line. Unlike the other two rules shown, nothing outside the block
 * itself is consulted.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

@SuppressWarnings("AccessStaticViaInstance")
public class RuleS21_G00_40_008_CCH_18 implements IRuleWithId, StructureConstants {

    /**
     * Represents rule's criticity
     */
    private final RuleCriticity ruleCriticity;
    
    /**
     * The context of the rule
     */
    private final fr.brisalor.saturne.api.model.access.BlockDescription context;
    
    /**
     * The subject of the rule
     */
    private final fr.brisalor.saturne.api.model.access.FieldDescription subject;
    
    /**
     * MessageElementFactory to create new simulated MessageElements if necessary
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * The structure model accessor given to this rule
     */
    private final StandardAccessor modelAccessor;
    
    /**
     * Returned by getUniqueId; the other two rules shown use 204 and 206.
     */
    public final static int ID = 205;
    /**
     * Text attached to the RuleFailure built by either failure branch of run.
     */
    public static final String MESSAGE = "Vous avez déclaré un dispositif de politique publique « 83 - Contrat de valorisation de l’expérience » avec une nature de contrat (S21.G00.40.007) différente de « 01 - Contrat de travail à durée indéterminée de droit privé ». Ceci n’est pas admis.";
    /**
     * Returned by getDeepestAncestor; set to the S21.G00.40 description, the same element as the
     * context, because the check reads nothing above the block.
     */
    private final fr.brisalor.saturne.api.model.access.MessageElementDescription deepestAncestor;

    /**
     * Resolves descriptions once by string identifier; the factory built on the same accessor is
     * only used when a placeholder subject is needed.
     */
    public RuleS21_G00_40_008_CCH_18(fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.008");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        // Criticity is fixed to BLOCKING for every instance.
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public fr.brisalor.saturne.api.model.access.BlockDescription getContext() {
        return context;
    }

    @Override
    public fr.brisalor.saturne.api.model.access.FieldDescription getSubject() {
        return subject;
    }

    /**
     * Overload of the no-argument getSubject, which returns the model description. This one
     * returns the block's alphanumeric field at index 7, or null for a null block, a missing field
     * or a field of another type.
     */
    @SuppressWarnings({ "LocalFinalVariableName", "LocalVariableHidingMemberVariable" })
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_40_008 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_008Stream = null;
        s21_G00_40_008Stream = ctxtStream
            .map(b -> b.getField(7))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_40_008 = s21_G00_40_008Stream
            .findFirst()
            .orElse(null);
        return s21_G00_40_008;
    }

    /**
     * getFirstLine is called on the block directly, so the block must be non-null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Reads two fields of the same context block: index 7, the value that triggers the check, and
     * index 6, the field it constrains. A null context gives empty streams, so both values are
     * null.
     */
    @SuppressWarnings({ "LocalFinalVariableName", "LocalVariableHidingMemberVariable", "LocalCanBeFinal",
                        "UnusedAssignment" })
    @Override
    public IRuleResult run(IMessageBlock _context) {
        IMessageBlock ctxt = _context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_008Stream = null;
        s21_G00_40_008Stream = ctxtStream
            .map(b -> b.getField(7))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_008 = s21_G00_40_008Stream
            .findFirst()
            .orElse(null);
        // A fresh stream is built for the second field because the first one was consumed by
        // findFirst.
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_007Stream = null;
        // Field index 6 is the one the message names S21.G00.40.007. A non-alphanumeric field is
        // filtered out and handled like an absent one.
        s21_G00_40_007Stream = ctxtStream1
            .map(b -> b.getField(6))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_007 = s21_G00_40_007Stream
            .findFirst()
            .orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Only a present "83" at index 7 activates the check; any other value, or none, passes.
        // Example: "83" with index 6 holding "01" passes. "83" with "02" fails, and so does "83"
        // with index 6 absent, because isPresent short-circuits to false.
        result = BuiltinFunctions.isPresent(s21_G00_40_008) && Operators.eq(s21_G00_40_008, "83") ? BuiltinFunctions.isPresent(s21_G00_40_007) && Operators.eq(s21_G00_40_007, "01") : true;
        if (result == true) {
            ruleResult = IRule.SUCCESS;
        } else {
            // The subject is read again instead of reusing s21_G00_40_008; the index and filters
            // are the same, so the results match.
            if (getSubject(_context) == null) {
                MessageElementFactory localFactory = messageElementFactory;
                fr.brisalor.saturne.api.model.access.FieldDescription localFieldDescription = getSubject();
                // The placeholder carries a null value and a SequentialLocalizer at the block's
                // first line, so the failure keeps a location.
                IMessageField<?> subject = (IMessageField<?>) localFactory.createMessageField(
                    localFieldDescription.getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(getSubjectBestLineNumber(_context))
                );
                ruleResult = new RuleFailure(this, subject, _context, MESSAGE);
            } else {
                // Attaches the field actually read from the block.
                ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject(_context), _context, MESSAGE);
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
        // Textual code that pairs the subject id with the rule label.
        return "S21.G00.40.008/CCH-18";
    }

    @Override
    public List<fr.brisalor.saturne.api.model.access.FieldDescription> getUsedData() {
        // Any call throws; this rule does not list its inputs through this method.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public fr.brisalor.saturne.api.model.access.MessageElementDescription getDeepestAncestor() {
        // Returns the S21.G00.40 description stored by the constructor.
        return this.deepestAncestor;
    }

}
