/*
 * Ties two alphanumeric fields of one block together: a code field and a complement field must be
 * both in their allowed value lists or both outside them. The constructor resolves the
 * descriptions once. run reads the code at index 3 and the complement at index 4 of the same block
 * and compares the two membership tests. A mismatch yields a blocking failure attached to the
 * complement field, whichever of the two is out of step. If the complement cannot be found, the
 * failure uses an empty field placed at the block's first line.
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
* Code de l'assertion : S21.G00.40.005/CCH-11
*
* Message d'erreur associé : "Il n'est pas admis en DSN de renseigner le code PCS-ESE de la valeur "389b" sans renseigner le complément PCS-ESE de la valeur  "T389N" ou "T389M" ou "C389N" ou "C389M". De même, il n'est pas admis en DSN de renseigner le complément PCS-ESE de la valeur "T389N" ou "T389M" ou "C389N" ou "C389M" sans renseigner le code PCS-ESE de la valeur "389b"."
*/
public class RuleS21_G00_40_005_CCH_11 implements IRuleWithId,  StructureConstants {

    /**
     * Set to BLOCKING once and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    /**
     * Builds a placeholder complement field when a failure occurs and the block holds none.
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identity returned by getUniqueId, separate from the textual code.
     */
    public static final int ID = 184;
    public static final String MESSAGE = "Il n'est pas admis en DSN de renseigner le code PCS-ESE de la valeur \"389b\" sans renseigner le compl\u00e9ment PCS-ESE de la valeur  \"T389N\" ou \"T389M\" ou \"C389N\" ou \"C389M\".\nDe m\u00eame, il n'est pas admis en DSN de renseigner le compl\u00e9ment PCS-ESE de la valeur \"T389N\" ou \"T389M\" ou \"C389N\" ou \"C389M\" sans renseigner le code PCS-ESE de la valeur \"389b\".";

    /**
     * Descendant a minima requis :
     *
     * - Descendant a minima requis : S21.G00.40 
     */
    private final MessageElementDescription deepestAncestor;

    /**
     * Post construction initialisation
     *
     * - Initialisation pour context : S21.G00.40 
     *
     * - Initialisation pour subject : S21.G00.40.005
     */
    private final StandardAccessor modelAccessor;
    /**
     * Only the complement field is registered as the subject, so failures are always reported
     * against it.
     */
    public RuleS21_G00_40_005_CCH_11(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.40");
        subject = modelAccessor.getFieldDescription("S21.G00.40.005");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        ruleCriticity = RuleCriticity.BLOCKING;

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
     * Finds only the complement at index 4, the field failures are attached to. A null block, a
     * missing field or a non-alphanumeric field gives null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_40_005 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_005Stream = ctxtStream.map(b -> b.getField(4))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_40_005 = s21_G00_40_005Stream.findFirst().orElse(null);
        return s21_G00_40_005;
    }

    /**
     * Line used for a synthesized complement field: the block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }
    
    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // The code field is read first, at index 3, from its own stream.
        Stream<IMessageFieldAlphanum> s21_G00_40_004Stream = ctxtStream.map(b -> b.getField(3))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_004 = s21_G00_40_004Stream.findFirst().orElse(null);
        // A second stream is created because the first was consumed by findFirst and a stream
        // cannot be reused.
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_005Stream = ctxtStream1.map(b -> b.getField(4))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_005 = s21_G00_40_005Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Passes only when both sides agree. With code 389b and complement T389N, both tests are
        // true and the block passes. With code 389b and complement X, the tests give true and
        // false, so it fails. The list spells out every mix of upper and lower case for the two
        // letters, so each casing is accepted whether or not in ignores case.
        result =  Operators.in((IMessageField<?>) s21_G00_40_004, Arrays.asList("389b", "389B")) == Operators.in((IMessageField<?>) s21_G00_40_005, Arrays.asList("T389N", "T389M", "C389N", "C389M", "t389n", "t389m", "c389n", "c389m", "T389n", "T389m", "C389n", "C389m", "t389N", "t389M", "c389N", "c389M"));
        if (result)
            ruleResult = IRule.SUCCESS;
        else if (getSubject(context) == null){
            // No complement field exists, so one with a null value is built from the subject's
            // qualified id to carry the failure.
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.005/CCH-11";
    }
    
    /**
     * Throws UnsupportedOperationException on every call, so the two fields read cannot be listed
     * through it.
     */
    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Returns the description resolved in the constructor from the id S21.G00.40.
     */
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
