/*
 * Validation rule with id 500: when the context block's field 0 equals "01", the parent block's
 * field 0 must be "03" or "19", and any other value of field 0 passes. run reads field 0 of the
 * context and field 0 of its immediate parent, then evaluates that condition. It returns
 * IRule.SUCCESS or a blocking RuleFailure tied to the context's field 0. When that field is
 * absent, the failure instead uses a valueless field created at the block's first line.
 * Descriptions are resolved once in the constructor, and run keeps no state between calls.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/** 
 * [S21.G00.79.001] Type de composant de base assujettie reçu :
 * Si :   [S21.G00.79.001]="01 - Montant du SMIC retenu pour le calcul de la réduction générale dégressive unique des cotisations patronales de sécurité sociale, de retraite complémentaire et d'assurance chômage"
 *   ET :   [S21.G00.78.001] = JAMAIS ("03 - Assiette brute déplafonnée") 
 * ET :   [S21.G00.78.001] = JAMAIS ("19 - Assiette CRPCEN")
 * Alors : anomalie avec le message MESSAGE.
 */
public class RuleS21_G00_79_001_CCH_14 implements IRuleWithId, StructureConstants {

    /**
     * Fixed to BLOCKING in the constructor and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Must match the literal 500 returned by getUniqueId.
     */
    public static final int ID = 500;
    /**
     * The rule's message.
     */
    public static final String MESSAGE = "Vous avez déclaré la valeur \"01 - Montant du SMIC retenu pour le calcul de la réduction générale dégressive unique des cotisations patronales de sécurité sociale, de retraite complémentaire et d'assurance chômage\" en rubrique \"Type de composant de base assujettie - S21.G00.79.001\" sans avoir renseigné de type \"03 - Assiette brute déplafonnée\" ou de type \"19 - Assiette CRPCEN\" en rubrique  \"Code de base assujettie - S21.G00.78.001\". Ceci n'est pas admis.";

    /**
     * Resolved with getFieldDescription on the id S21.G00.78 and returned unchanged by
     * getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Looks up the context, subject and ancestor descriptions by id once; the factory is used only
     * to build a field for a failure when field 0 is missing.
     */
    public RuleS21_G00_79_001_CCH_14(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.79");
        this.subject = modelAccessor.getFieldDescription("S21.G00.79.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.78");
        this.ruleCriticity = RuleCriticity.BLOCKING;

    }

    @Override
    public int getUniqueId() {
        return 500;
    }

    public fr.brisalor.saturne.api.model.access.BlockDescription getContext() {
        return context;
    }

    public fr.brisalor.saturne.api.model.access.FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns the block's field 0 if it is alphanumeric, else null; a null block gives null. On
     * failure run calls it again to decide where the failure points.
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
     * Reads the block's first line directly, so it needs a non-null block; it is used only for the
     * field created on failure.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;

        // Field 0 of the context, kept only when it is alphanumeric; otherwise it is null.
        Stream<IMessageBlock> ctxtStream = ctxt != null ? Stream.of(ctxt) : Stream.empty();
        Stream<IMessageFieldAlphanum> s21_G00_79_001Stream = ctxtStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldAlphanum s21_G00_79_001 = s21_G00_79_001Stream.findFirst().orElse(null);


        // Only the immediate parent is read. A context without a parent leaves this stream empty,
        // so s21_G00_78_001 ends up null and is passed as such to Operators.in.
        Stream<IMessageBlock> ctxtStream1 = ctxt != null ? Stream.of(ctxt) : Stream.empty();
        Stream<IMessageBlock> ctxtStream2 = ctxtStream1
            .map(b -> b.getParent())
            .filter(Objects::nonNull);

        Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = ctxtStream2
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldAlphanum s21_G00_78_001 = s21_G00_78_001Stream.findFirst().orElse(null);



        /**
         * Rule start.
         */

        IRuleResult ruleResult = null;
        Boolean result = false;
        // Example: context field 0 is "01" and parent field 0 is "03", so in is true and the rule
        // passes; with a parent value of "07" it fails. A context value such as "05" takes the
        // true branch whatever the parent holds. Unlike the isPresent guard used elsewhere, a
        // missing field 0 goes straight to Operators.eq.
        result = 
        Operators.eq((IMessageField) s21_G00_79_001, "01")
            ? Operators.in((IMessageField) s21_G00_78_001, Arrays.asList("03","19")) 
            : true;

        // Success returns the shared IRule.SUCCESS; each failure path builds a new RuleFailure
        // carrying this rule, a field, the block and MESSAGE.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            // With no field 0 present, a field with the subject's qualified id and a null value is
            // created at the block's first line, so the failure can still be located.
            IMessageField subject = (IMessageField) messageElementFactory.createMessageField(
                    getSubject().getFullQualifiedId(),
                    null, new SequentialLocalizer(this.getSubjectBestLineNumber(context))
            );
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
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
        return "S21.G00.79.001/CCH-14";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException, so getUsedData must not be called on this
        // rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
