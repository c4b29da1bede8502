/*
 * Checks one S21.G00.60 block: when the field S20.G00.05.001, found five parent levels up, equals
 * "01", and either S21.G00.60.001 is one of 15–18 or S21.G00.60.011 is "02", then S21.G00.60.004
 * must be present. The run method reads each field through a one-element stream of the block, so a
 * null block or a missing ancestor gives a null field instead of an exception. It then evaluates
 * the condition and returns either SUCCESS or a blocking RuleFailure that carries the French
 * MESSAGE and points at S21.G00.60.004.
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

public class RuleS21_G00_60_004_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Constant identifier that getUniqueId returns.
     */
    public static final int ID = 367;
    public static final String MESSAGE = "Soit vous n'avez pas renseigné la rubrique \"Subrogation - S21.G00.60.004\" alors que la rubrique \"Motif de l’arrêt - S21.G00.60.001\" est valorisée avec la  valeur \"15 - temps partiel thérapeutique (risque maladie)\", \"16 - temps partiel thérapeutique (risque accident de travail)\", \"17 - temps partiel thérapeutique (risque accident de trajet)\" ou \"18 - temps partiel thérapeutique (risque maladie professionnelle)\". Soit vous n'avez pas renseigné la rubrique \"Subrogation - S21.G00.60.004\" alors que la rubrique \"Motif de la reprise - S21.G00.60.011\" est renseignée avec la valeur \"02 - reprise temps partiel thérapeutique\". Ceci n'est pas admis.";
    /**
     * Description of the S20.G00.05 block, the farthest ancestor the rule reads, exposed through
     * getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_60_004_CCH_11(final StandardAccessor modelAccessor) {
        // The block, field and ancestor descriptions are looked up by their dotted ids once here
        // and kept for every later call of run.
        context = modelAccessor.getBlockDescription("S21.G00.60");
        subject = modelAccessor.getFieldDescription("S21.G00.60.004");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        // Fixed for every instance, so getCriticity always reports BLOCKING.
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns the field at position 3 of the given block when it is alphanumeric, otherwise null;
     * a null block also gives null because the stream is empty. run uses it to choose the field
     * the failure refers to.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageFieldAlphanum s21_G00_60_004 = null;

        Stream<IMessageBlock> contextStream = (context == null ? Stream.empty()
                                                               : Stream.of(context));
        var fieldStream = contextStream.map(b -> b.getField(3))
                                       .filter(IMessageFieldAlphanum.class::isInstance)
                                       .map(IMessageFieldAlphanum.class::cast)
                                       .filter(Objects::nonNull);
        s21_G00_60_004 = fieldStream.findFirst().orElse(null);

        return s21_G00_60_004;
    }

    /**
     * Needs a non-null block and gives its first line, which is used to place the failure when the
     * field itself is absent.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {

        IRuleResult ruleResult = null;

        /* ELEMENTS FOR INCLUDED RULE PRECONDITION 1/1 */
        Stream<IMessageBlock> rootStream = (context == null ? Stream.empty()
                                                            : Stream.of(context));
        // Each step moves one level up and drops a null parent. If any of the five ancestors is
        // missing, the stream empties and s20_G00_05_001 ends up null.
        var ancestor1Stream = rootStream.map(b -> b.getParent()).filter(Objects::nonNull);
        var ancestor2Stream = ancestor1Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        var ancestor3Stream = ancestor2Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        var ancestor4Stream = ancestor3Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        var ancestor5Stream = ancestor4Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        var fieldStream = ancestor5Stream.map(b -> b.getField(0))
                                         .filter(IMessageFieldAlphanum.class::isInstance)
                                         .map(IMessageFieldAlphanum.class::cast)
                                         .filter(Objects::nonNull);
        IMessageFieldAlphanum s20_G00_05_001 = fieldStream.findFirst().orElse(null);

        Stream<IMessageBlock> blockStream = (context == null ? Stream.empty()
                                           : Stream.of(context));
        // The next three streams read positions 0, 9 and 3 of the block itself and keep a value
        // only when it is alphanumeric.
        var fieldStream1 = blockStream.map(b -> b.getField(0))
                                      .filter(IMessageFieldAlphanum.class::isInstance)
                                      .map(IMessageFieldAlphanum.class::cast)
                                      .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_60_001 = fieldStream1.findFirst().orElse(null);

        Stream<IMessageBlock> blockStream1 = (context == null ? Stream.empty()
                                           : Stream.of(context));
        var fieldStream2 = blockStream1.map(b -> b.getField(9))
                                      .filter(IMessageFieldAlphanum.class::isInstance)
                                      .map(IMessageFieldAlphanum.class::cast)
                                      .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_60_011 = fieldStream2.findFirst().orElse(null);

        Stream<IMessageBlock> blockStream2 = (context == null ? Stream.empty()
                                           : Stream.of(context));
        var fieldStream3 = blockStream2.map(b -> b.getField(3))
                                      .filter(IMessageFieldAlphanum.class::isInstance)
                                      .map(IMessageFieldAlphanum.class::cast)
                                      .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_60_004 = fieldStream3.findFirst().orElse(null);

        /* PRECONDITION 1/1 */
        Boolean result = false;
        // The rule only applies when the condition holds; otherwise result is true. For example,
        // with S20 value "01", motive "16" and no S21.G00.60.004, isPresent gives false, so the
        // rule fails. With motive "10" and position 9 equal to "01", the condition is false and
        // the rule succeeds.
        result = (Operators.eq((IMessageField) s20_G00_05_001,"01") && (Operators.in((IMessageField) s21_G00_60_001,Arrays.asList(new String[]{"15","16","17","18"})) || Operators.eq((IMessageField) s21_G00_60_011,"02"))) ? BuiltinFunctions.isPresent(s21_G00_60_004) : true;

        if(result) {
            // IRule.SUCCESS is a shared result, so no object is created on success.
            ruleResult = IRule.SUCCESS;
        } else {

            /* FAILURE CASE */
            if (getSubject(context) == null) {
                // With no field to blame, the factory creates one from the subject's qualified id
                // with a null value. SequentialLocalizer places it at the block's first line, so
                // the failure still has a location.
                IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                        new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                // Looks up the block's field at position 3 again and reports the failure against
                // it.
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
        // Human-readable rule code, separate from the numeric ID.
        return "S21.G00.60.004/CCH-11";
    }

    public List<FieldDescription> getUsedData() {
        // Throws on every call, so the fields this rule uses cannot be listed through it.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        // The description is fixed in the constructor, so this getter always returns the same
        // object.
        return deepestAncestor;
    }
}
