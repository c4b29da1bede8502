/*
 * Checks one S21.G00.56 block: when its alphanumeric field getField(1), held as s21_G00_56_002, is
 * present and equals "02", the numeric fields getField(4) and getField(10) must both be present.
 * Descriptions are resolved once in the constructor. run extracts the fields from the block it
 * receives, evaluates the condition, and returns IRule.SUCCESS or a blocking RuleFailure carrying
 * MESSAGE. When the block has no alphanumeric subject field, that failure is attached to a
 * synthetic field created at the block's first line.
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

public class RuleS21_G00_56_002_CCH_12 implements IRuleWithId, StructureConstants {

    /**
     * Fixed to BLOCKING in the constructor; getCriticity exposes it.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier returned by getUniqueId; getCode returns the dotted textual code instead.
     */
    public static final int ID = 377;

    public static final String MESSAGE = "Vous n'avez pas déclaré les rubriques « Régularisation du taux de prélèvement à la source – S21.G00.56.005 » et « Montant soumis au prélèvement à la source déclaré le mois de l'erreur - S21.G00.56.015 » alors que vous avez renseigné la rubrique « Type d’erreur – S21.G00.56.002 » avec la valeur « 02 - Rectification sur taux ». Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;


    public RuleS21_G00_56_002_CCH_12(StandardAccessor modelAccessor) {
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
     * Yields getField(1) only when it is an IMessageFieldAlphanum; a null block, a missing field
     * or another field type all return null, which tells run to build a stand-alone subject field.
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
     * Dereferences the block without a null check; the line it returns locates the synthetic
     * subject field in the failure.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {

        var ctxt = context; // working variable
        var root = ctxt;
        // Streams are single-use, so each field read builds a fresh one-element stream from the
        // block; a null block makes every field null.
        final var ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
        final var s21_G00_56_002Stream = ctxtStream.map(b -> b.getField(1)).
                filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).
                filter(Objects::nonNull);
        var s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);
        final var ctxtStream1 = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
        // getField(4) survives only if it is an IMessageFieldNum, so a value of another field type
        // is treated as not present.
        final var s21_G00_56_005Stream = ctxtStream1.map(b -> b.getField(4)).
                filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).
                filter(Objects::nonNull);
        var s21_G00_56_005 = s21_G00_56_005Stream.findFirst().orElse(null);
        final var ctxtStream2 = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
        final var s21_G00_56_015Stream = ctxtStream2.map(b -> b.getField(10)).
                filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).
                filter(Objects::nonNull);
        var s21_G00_56_015 = s21_G00_56_015Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // Only 002 present and equal to "02" makes the other fields matter; any other case passes.
        // Example: 002 = "02" with 005 present and 015 absent gives false and a failure; an absent
        // 002 gives true.
        result = BuiltinFunctions.isPresent(s21_G00_56_002) && Operators.eq(s21_G00_56_002, "02") ? (BuiltinFunctions.isPresent(s21_G00_56_005) && BuiltinFunctions.isPresent(s21_G00_56_015)) : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // Without a real subject field the failure still needs one, so it is created from the
            // subject's full identifier with a null value and located at the block's first line.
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
        return "S21.G00.56.002/CCH-12";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException; nothing may ask this rule for its used
        // data.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
