/*
 * Validation rule with id 499 that checks the context block's field 0. When that field is present
 * and equals "23", every block in the parent's child collection at index 1 must carry a numeric
 * field 3 equal to zero, and any other value of field 0 passes. run gathers field 0 from the
 * context and the child blocks through the parent, then evaluates this condition. On failure it
 * returns a blocking RuleFailure tied to field 0, or to a valueless field created at the block's
 * first line when field 0 is absent. The constructor resolves the model descriptions once, and run
 * keeps no state between calls.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** 
 * [S21.G00.79.001] Type de composant de base assujettie reçu :
 * Si :[S21.G00.79.001]="23 - Sans composant de base assujettie en paie"
 * Alors :[S21.G00.81.004]="=0,00"
 */
public class RuleS21_G00_79_001_CCH_13 implements IRuleWithId, StructureConstants {

    /**
     * Fixed to BLOCKING in the constructor and reported unchanged by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Holds the same literal that getUniqueId returns, so changing one without the other makes the
     * two disagree.
     */
    public static final int ID = 499;
    /**
     * The rule's message.
     */
    public static final String MESSAGE = "Vous ne pouvez pas renseigner la rubrique \"Montant de cotisation S21.G00.81.004\" à 0 si la rubrique « Type de composant de base assujettie - S21.G00.79.001 » n'est pas  renseignée avec la valeur « 23 - Sans composant de base assujettie en paie\".";

    /**
     * Looked up with getFieldDescription on the id S21.G00.78 and handed back as is by
     * getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Resolves the context block, subject field and ancestor descriptions by id once, so run
     * reuses them. The factory built here is used only to create a field when a failure has no
     * field 0 to point at.
     */
    public RuleS21_G00_79_001_CCH_13(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.79");
        this.subject = modelAccessor.getFieldDescription("S21.G00.79.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.78");
        this.ruleCriticity = RuleCriticity.BLOCKING;

    }

    @Override
    public int getUniqueId() {
        return 499;
    }

    public fr.brisalor.saturne.api.model.access.BlockDescription getContext() {
        return context;
    }

    public fr.brisalor.saturne.api.model.access.FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns field 0 of the given block when it is alphanumeric, else null. A null block gives an
     * empty stream and so also null. run calls it again on failure to choose which field the
     * failure is attached to.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_79_001 = null;

        Stream<IMessageBlock> ctxtStream = ctxt != null ? Stream.of(ctxt) : Stream.empty();
        Stream<IMessageFieldAlphanum> s21_G00_79_001Stream = ctxtStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        s21_G00_79_001 = s21_G00_79_001Stream.findFirst().orElse(null);
        return s21_G00_79_001;

    }

    /**
     * Used only when building a field for a failure; it reads the block directly, so the block
     * must not be null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Same lookup as getSubject but for numeric field 3 of a block. A null block or a field of
     * another type yields null, which the predicate then hands to Operators.eq.
     */
    private IMessageFieldNum s21_G00_81_004From(IMessageBlock ctxt) {
        IMessageFieldNum s21_G00_81_004 = null;

        Stream<IMessageBlock> ctxtStream = ctxt != null ? Stream.of(ctxt) : Stream.empty();
        Stream<IMessageFieldNum> s21_G00_81_004Stream = ctxtStream
            .map(b -> b.getField(3))
            .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);

        s21_G00_81_004 = s21_G00_81_004Stream.findFirst().orElse(null);
        return s21_G00_81_004;

    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;

        // Field 0 of the context, kept only if alphanumeric; it is null when the context is null
        // or the field has another type.
        Stream<IMessageBlock> ctxtStream = ctxt != null ? Stream.of(ctxt) : Stream.empty();
        Stream<IMessageFieldAlphanum> s21_G00_79_001Stream = ctxtStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldAlphanum s21_G00_79_001 = s21_G00_79_001Stream.findFirst().orElse(null);


        // Goes up one level to the parent and collects every non-null block of its child
        // collection at index 1; these are the blocks the predicate below checks one by one.
        Stream<IMessageBlock> ctxtStream1 = ctxt != null ? Stream.of(ctxt) : Stream.empty();
        Stream<IMessageBlock> ctxtStream2 = ctxtStream1
            .map(b -> b.getParent())
            .filter(Objects::nonNull);

        Stream<IMessageBlock> s21_G00_81Stream = ctxtStream2 == null ? Stream.empty() :  ctxtStream2
            .map(b -> b.getBlock(1))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);

        Iterable<IMessageBlock> s21_G00_81 =  s21_G00_81Stream.collect(Collectors.toList());

        Stream<IMessageBlock> ctxtStream3 = ctxt != null ? Stream.of(ctxt) : Stream.empty();
        Stream<IMessageBlock> ctxtStream4 = ctxtStream3
            .map(b -> b.getParent())
            .filter(Objects::nonNull);

        Stream<IMessageBlock> s21_G00_81Stream1 = ctxtStream4 == null ? Stream.empty() :  ctxtStream4
            .map(b -> b.getBlock(1))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);

        Stream<IMessageFieldNum> s21_G00_81_004Stream = s21_G00_81Stream1
            .map(b -> b.getField(3))
            .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);

        Iterable<IMessageFieldNum> s21_G00_81_004 =  s21_G00_81_004Stream.collect(Collectors.toList());



        /**
         * Rule start.
         */

        IRuleResult ruleResult = null;
        Boolean result = false;
        // Example: field 0 is "23" and two child blocks hold 0 and 12.50. The 12.50 block fails
        // the predicate, every returns false and the rule fails. If field 0 is "01", the ternary
        // yields true and the amounts are never read.
        result = 
        (
            BuiltinFunctions.isPresent(s21_G00_79_001)
            && Operators.eq((IMessageField) s21_G00_79_001, "23")
        ) ? 
        
        Operators.every(s21_G00_81, new Predicate<IMessageBlock> () {
            @Override
            public boolean test(IMessageBlock _s21_G00_81) {
                // Compares this block's field 3, fetched through s21_G00_81_004From, with
                // BigDecimal zero using Operators.eq.
                boolean result = Operators.eq(
                    (IMessageField) RuleS21_G00_79_001_CCH_13.this.s21_G00_81_004From(_s21_G00_81),
                    BigDecimal.valueOf(0L)
                );
                return result;
            }
        })
        : true;

        // A passing check returns the shared IRule.SUCCESS. Otherwise the failure is attached to a
        // field so that the message can be located in the input.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            // When field 0 is missing, a field with the subject description's qualified id and a
            // null value is created and placed at the context block's first line, so the failure
            // still has a position.
            IMessageField subject = (IMessageField) messageElementFactory.createMessageField(
                    getSubject().getFullQualifiedId(),
                    null, new SequentialLocalizer(this.getSubjectBestLineNumber(context))
            );
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
            // Normal failure path: the failure points at the context's own field 0 together with
            // the block and MESSAGE.
            ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
        }

        /**
         * Rule end.
         */
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.79.001/CCH-13";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException, so nothing may call getUsedData on this
        // rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
