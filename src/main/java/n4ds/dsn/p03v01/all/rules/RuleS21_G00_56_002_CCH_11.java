/*
 * Checks one S21.G00.56 block: when its alphanumeric field getField(1), held as s21_G00_56_002, is
 * present and equals "01", the numeric fields getField(2), getField(5) and getField(9) must all be
 * present as well. The constructor resolves the block and field descriptions from the
 * StandardAccessor once, and every run reuses them. run reads the fields from the block it is
 * given and evaluates the condition. It returns IRule.SUCCESS, or a RuleFailure that carries
 * MESSAGE and is attached to the subject field, which is synthesized when the block lacks that
 * field.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_56_002_CCH_11 implements IRuleWithId, StructureConstants {

    /**
     * Always BLOCKING, set in the constructor and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier returned by getUniqueId, separate from the textual code returned by
     * getCode.
     */
    public static final int ID = 376;

    public static final String MESSAGE = "Si vous avez déclaré la rubrique « Type d’erreur – S21.G00.56.002 » avec la valeur « 01 - Rectification sur rémunération nette fiscale » alors les rubriques « Régularisation de la rémunération nette fiscale - S21.G00.56.003 », « Taux déclaré le mois de l’erreur – S21.G00.56.006 » et « Régularisation du montant soumis au PAS - S21.G00.56.010 » sont obligatoires.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;


    /**
     * Descriptions are looked up by their dotted identifiers, so the accessor must know S21.G00.56
     * and S21.G00.56.002 before the rule is built.
     */
    public RuleS21_G00_56_002_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.56");
        this.subject = modelAccessor.getFieldDescription("S21.G00.56.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.56");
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
     * Returns getField(1) only if it is an IMessageFieldAlphanum; a null block, an absent field or
     * a field of another type all give null, which run uses to decide whether a failure needs a
     * synthetic field.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        var ctxt = context;
        IMessageFieldAlphanum s21_G00_56_002 = null;
        final var ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
        final var s21_G00_56_002Stream = ctxtStream.map(b -> b.getField(1)).
                filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).
                filter(Objects::nonNull);
        s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);
        return s21_G00_56_002;

    }

    /**
     * Calls getFirstLine directly, so the block must not be null; its first line is where a
     * synthetic subject field is reported.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {

        var ctxt = context; // working variable
        var root = ctxt;
        // Each field gets its own one-element stream because a Stream can be consumed only once; a
        // null block gives empty streams, so every field read from it is null.
        final var ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
        final var s21_G00_56_002Stream = ctxtStream.map(b -> b.getField(1)).
                filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).
                filter(Objects::nonNull);
        var s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);
        final var ctxtStream1 = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
        // Keeps getField(2) only when it is an IMessageFieldNum; a field of another type becomes
        // null and counts as not present in the check below.
        final var s21_G00_56_003Stream = ctxtStream1.map(b -> b.getField(2)).
                filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).
                filter(Objects::nonNull);
        var s21_G00_56_003 = s21_G00_56_003Stream.findFirst().orElse(null);
        final var ctxtStream2 = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
        final var s21_G00_56_006Stream = ctxtStream2.map(b -> b.getField(5)).
                filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).
                filter(Objects::nonNull);
        var s21_G00_56_006 = s21_G00_56_006Stream.findFirst().orElse(null);
        final var ctxtStream3 = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
        final var s21_G00_56_010Stream = ctxtStream3.map(b -> b.getField(9)).
                filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).
                filter(Objects::nonNull);
        var s21_G00_56_010 = s21_G00_56_010Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // Works as an implication: unless field 002 is present and equal to "01", the result is
        // true. Example: 002 = "01" with 003 and 006 present but 010 missing gives false and a
        // failure; 002 = "02" gives true whatever the other fields hold.
        result = BuiltinFunctions.isPresent(s21_G00_56_002) && Operators.eq(s21_G00_56_002, "01") ? (BuiltinFunctions.isPresent(s21_G00_56_003) && BuiltinFunctions.isPresent(s21_G00_56_006) && BuiltinFunctions.isPresent(s21_G00_56_010)) : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // A failure must point at a field, so when the block has no alphanumeric subject, one
            // is created from the subject's full identifier with a null value, located at the
            // block's first line.
            if (getSubject(context) == null) {
                IMessageField<?> subject = messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),
                        null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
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
        return "S21.G00.56.002/CCH-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Calling getUsedData on this rule always throws UnsupportedOperationException, so callers
        // must not rely on it.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
