/*
 * Checks that no two contract blocks under the same parent share the value of the field at index
 * 8. run takes the current block's parent and lists that parent's child blocks at index 2 with
 * s21_G00_40From. For each child other than the current one, it compares that child's index-8
 * value, read by s21_G00_40_009From, with the current block's value. Every child must differ for
 * SUCCESS; a single equal value produces a RuleFailure on the subject field, with a placeholder
 * built if the subject cannot be read. The current block is excluded by reference identity, so it
 * is never compared with itself.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("AccessStaticViaInstance")
public class RuleS21_G00_40_009_CCH_12 implements IRuleWithId, StructureConstants {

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
     * Returned by getUniqueId; the other two rules shown use 204 and 205.
     */
    public final static int ID = 206;
    /**
     * Text attached to the RuleFailure built by either failure branch of run.
     */
    public static final String MESSAGE = "Deux contrats de ce salarié portent le même numéro. Ceci n'est pas admis.";
    /**
     * Returned by getDeepestAncestor; set to the S21.G00.30 description, the parent level run
     * climbs to in order to reach the sibling contract blocks.
     */
    private final fr.brisalor.saturne.api.model.access.MessageElementDescription deepestAncestor;

    /**
     * Descriptions are resolved once by identifier; the factory on the same accessor is used only
     * on the placeholder path.
     */
    public RuleS21_G00_40_009_CCH_12(fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.009");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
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
     * returns the block's alphanumeric field at index 8, or null for a null block, a missing field
     * or a field of another type. It gives the same result as s21_G00_40_009From.
     */
    @SuppressWarnings({ "LocalFinalVariableName", "LocalVariableHidingMemberVariable" })
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_40_009 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_009Stream = null;
        s21_G00_40_009Stream = ctxtStream
            .map(b -> b.getField(8))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_40_009 = s21_G00_40_009Stream
            .findFirst()
            .orElse(null);
        return s21_G00_40_009;
    }

    /**
     * getFirstLine is called on the block directly, so the block must be non-null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Returns every non-null child block at index 2 of the given block, collected into a list; a
     * null block gives an empty list. Example: a parent holding three contract blocks yields all
     * three, the current one included, which is why the predicate in run has to skip it.
     */
    @SuppressWarnings({ "LocalFinalVariableName", "LocalVariableHidingMemberVariable" })
    private Iterable<IMessageBlock> s21_G00_40From(IMessageBlock ctxt) {
        Iterable<IMessageBlock> s21_G00_40 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> s21_G00_40Stream = null;
        // getBlock returns a collection per block; flatMap spreads it into single blocks before
        // null entries are dropped.
        s21_G00_40Stream = ctxtStream == null ? Stream.empty() : ctxtStream
            .map(b -> b.getBlock(2))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        s21_G00_40 = (Iterable<IMessageBlock>) s21_G00_40Stream.collect(Collectors.toList());
        return s21_G00_40;
    }

    /**
     * Reads a sibling's field at index 8 with the same null and type filtering as getSubject. A
     * sibling without that field, or with a non-alphanumeric one, contributes null to the
     * comparison.
     */
    @SuppressWarnings({ "LocalFinalVariableName", "LocalVariableHidingMemberVariable" })
    private IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_40_009 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_009Stream = null;
        s21_G00_40_009Stream = ctxtStream
            .map(b -> b.getField(8))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_40_009 = s21_G00_40_009Stream
            .findFirst()
            .orElse(null);
        return s21_G00_40_009;
    }

    @SuppressWarnings({ "LocalFinalVariableName", "LocalVariableHidingMemberVariable", "LocalCanBeFinal",
                        "UnusedAssignment" })
    @Override
    public IRuleResult run(IMessageBlock _context) {
        IMessageBlock ctxt = _context;
        IMessageBlock root = ctxt;
        // Only one getParent step is taken here, reaching the block that holds all contracts of
        // the same employee.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> s21_G00_30Stream = ctxtStream
            .map(b -> b.getParent())
            .filter(Objects::nonNull);
        // Null when the context is null or has no parent.
        IMessageBlock s21_G00_30 = s21_G00_30Stream
            .findFirst()
            .orElse(null);
        // Kept as a separate reference so the predicate below can recognise the current block by
        // identity.
        IMessageBlock s21_G00_40 = ctxt;
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_009Stream = null;
        s21_G00_40_009Stream = ctxtStream1
            .map(b -> b.getField(8))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_009 = s21_G00_40_009Stream
            .findFirst()
            .orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Every other contract of the same employee must carry a different number
        result = (Boolean) Operators.let(s21_G00_30, new Function<IMessageBlock, Boolean>() {
            @Override
            public Boolean apply(IMessageBlock block) {
                // every runs over the parent's child list, as handed in by let. One sibling whose
                // value is not different makes the whole result false.
                Boolean result = Operators.every(s21_G00_40From(block), new Predicate<IMessageBlock>() {
                    @Override
                    public boolean test(IMessageBlock _s21_G00_40) {
                        // The reference comparison skips the current block; every other sibling
                        // must hold a value neq to the current one. Example: siblings numbered
                        // "A", "B", "A": run for the first block finds the third equal and fails.
                        // Run for the third block fails the same way on the first.
                        boolean result = _s21_G00_40 != s21_G00_40 ? Operators.neq(s21_G00_40_009From(_s21_G00_40), s21_G00_40_009) : true;
                        return result;
                    }
                });
                return result;
            }
        });
        if (result == true) {
            ruleResult = IRule.SUCCESS;
        } else {
            // The subject is read again; if it is absent, a placeholder is built so the failure
            // still names a field.
            if (getSubject(_context) == null) {
                MessageElementFactory localFactory = messageElementFactory;
                fr.brisalor.saturne.api.model.access.FieldDescription localFieldDescription = getSubject();
                // The placeholder has a null value and sits at the block's first line through a
                // SequentialLocalizer.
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
        return "S21.G00.40.009/CCH-12";
    }

    @Override
    public List<fr.brisalor.saturne.api.model.access.FieldDescription> getUsedData() {
        // Any call throws; this rule does not list its inputs through this method.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public fr.brisalor.saturne.api.model.access.MessageElementDescription getDeepestAncestor() {
        // Returns the S21.G00.30 description stored by the constructor.
        return this.deepestAncestor;
    }

}
