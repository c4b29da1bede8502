/*
 * Checks one contract block against a field found four parent levels above it. When that
 * ancestor's field at index 0 equals "10", the block's own field at index 7 must not hold "66",
 * "92", "93" or "99". run reads both values through streams of zero or one block, evaluates the
 * condition, and returns either the shared SUCCESS result or a RuleFailure tied to the subject
 * field. When the subject field cannot be read from the block, a placeholder field is built
 * through the factory, so the failure still has a field and a line to point at.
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

@SuppressWarnings("AccessStaticViaInstance")
public class RuleS21_G00_40_008_CCH_17 implements IRuleWithId, StructureConstants {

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
     * Returned by getUniqueId; the other two rules shown use 205 and 206.
     */
    public final static int ID = 204;
    /**
     * Text attached to the RuleFailure built by either failure branch of run.
     */
    public static final String MESSAGE = "Vous avez déposé un signalement Déclaration préalable à l'embauche dans lequel est renseigné un dispositif de politique publique « 66 - Convention industrielle de formation par la recherche en entreprise (CIFRE) », « 92 - Stage de la formation professionnelle », « 93 - Période de mise en situation en milieu professionnel » ou « 99 - Non concerné ». Ceci n'est pas admis.";
    /**
     * Returned by getDeepestAncestor; the constructor sets it to the S20.G00.05 description, the
     * same level run climbs to before reading the ancestor field.
     */
    private final fr.brisalor.saturne.api.model.access.MessageElementDescription deepestAncestor;

    /**
     * Resolves every model description once, by string identifier, so run never needs the
     * accessor; the factory is built on the same accessor and is only used on the placeholder
     * path.
     */
    public RuleS21_G00_40_008_CCH_17(fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.008");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        // Criticity is fixed to BLOCKING for every instance rather than read from the accessor.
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
     * returns the block's real field at index 7 when it is alphanumeric. It returns null for a
     * null block, a missing field or a field of another type.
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
     * Gives the line for a placeholder subject; getFirstLine is called on the block directly, so
     * the block must be non-null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Both values are read through a stream of zero or one block, so a null context yields null
     * values instead of an exception. The ancestor value is the field at index 0 four levels up,
     * and the tested value is the field at index 7 of the context itself.
     */
    @SuppressWarnings({ "LocalFinalVariableName", "LocalVariableHidingMemberVariable", "LocalCanBeFinal",
                        "UnusedAssignment" })
    @Override
    public IRuleResult run(IMessageBlock _context) {
        IMessageBlock ctxt = _context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Walk up from S21.G00.40 to S20.G00.05
        Stream<IMessageBlock> _s21_G00_30Stream = ctxtStream
            .map(b -> b.getParent())
            .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream
            .map(b -> b.getParent())
            .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream
            .map(b -> b.getParent())
            .filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream
            .map(b -> b.getParent())
            .filter(Objects::nonNull);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s20_G00_05_001Stream = null;
        // If any of the four getParent calls returns null, the filter empties the stream and
        // s20_G00_05_001 ends up null. A field that is not alphanumeric is filtered out and
        // handled like an absent one.
        s20_G00_05_001Stream = _s20_G00_05Stream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream
            .findFirst()
            .orElse(null);
        // A fresh stream over the context is needed because the first one was already consumed by
        // the parent walk and findFirst, and a stream cannot be reused.
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_008Stream = null;
        s21_G00_40_008Stream = ctxtStream1
            .map(b -> b.getField(7))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_008 = s21_G00_40_008Stream
            .findFirst()
            .orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // The check only applies when the ancestor value is present and equals "10"; otherwise the
        // rule passes. Example: ancestor "10" with contract value "92" makes in true, so its
        // negation gives false and the rule fails. An absent ancestor, or a contract value of
        // "20", passes.
        result = BuiltinFunctions.isPresent(s20_G00_05_001) && Operators.eq(s20_G00_05_001, "10") ? !Operators.in(s21_G00_40_008, Arrays.asList("66", "92", "93", "99")) : true;
        if (result == true) {
            ruleResult = IRule.SUCCESS;
        } else {
            // The subject is read again instead of reusing s21_G00_40_008; both use the same index
            // and filters, so they agree.
            if (getSubject(_context) == null) {
                MessageElementFactory localFactory = messageElementFactory;
                fr.brisalor.saturne.api.model.access.FieldDescription localFieldDescription = getSubject();
                // The placeholder has a null value and a SequentialLocalizer at the block's first
                // line, so the failure still names a field and a position.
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
        // Textual code that pairs the subject id with the rule label; it is separate from the
        // numeric ID.
        return "S21.G00.40.008/CCH-17";
    }

    @Override
    public List<fr.brisalor.saturne.api.model.access.FieldDescription> getUsedData() {
        // Any call throws, so this rule never reports its inputs through this method.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public fr.brisalor.saturne.api.model.access.MessageElementDescription getDeepestAncestor() {
        // Returns the S20.G00.05 description stored by the constructor.
        return this.deepestAncestor;
    }

}
