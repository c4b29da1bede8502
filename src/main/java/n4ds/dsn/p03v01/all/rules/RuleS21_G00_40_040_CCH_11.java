/*
 * Checks one S21.G00.40 block. It reads the alphanumeric fields at indices 35, 42 and 36. When the
 * field at 35 equals "147" and the field at 42 is absent, the field at 36 must be 401ZE in some
 * letter casing; in every other case the block passes. run returns IRule.SUCCESS, or a blocking
 * RuleFailure that carries MESSAGE and points at the field at 36, or at a built placeholder when
 * that field is missing. The constructor resolves the model descriptions once, and run uses only
 * locals and those final fields.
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

/**
 * getUniqueId, getCode and getCriticity identify the rule to the engine. getContext names the
 * block the rule runs on, and getSubject names the field a failure points to.
 */
public class RuleS21_G00_40_040_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Returned by getUniqueId; the two neighbouring rules in this package use 249 and 250.
     */
    public static final int ID = 248;

    /**
     * Attached to the RuleFailure on both failure branches of run.
     */
    public static final String MESSAGE = "Pour le régime spécial des industries électriques et gazières (CAMIEG), si la rubrique «Identifiant de l’établissement utilisateur – S21.G00.40.046 » n'est pas renseignée, vous ne pouvez pas renseigner un code risque accident du travail différent de 401ZE.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Looks up the block and field descriptions a single time, so run never queries the model for
     * them. The factory built here is what later creates a placeholder field.
     */
    public RuleS21_G00_40_040_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.040");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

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
     * Wraps the block, which may be null, in a stream of zero or one elements. A null block, a
     * missing field at index 36, or a field of another type then all give null instead of
     * throwing.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_40_040 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_040Stream = ctxtStream.map(b -> b.getField(36))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_40_040 = s21_G00_40_040Stream.findFirst().orElse(null);
        return s21_G00_40_040;
    }

    /**
     * Gives the location for a placeholder field, which has no line of its own, so the block's
     * first line is used.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // Each field read opens a new stream, because a Java stream can be consumed only once.
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_039Stream = ctxtStream.map(b -> b.getField(35))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_039 = s21_G00_40_039Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_046Stream = ctxtStream1.map(b -> b.getField(42))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_046 = s21_G00_40_046Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_040Stream = ctxtStream2.map(b -> b.getField(36))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_040 = s21_G00_40_040Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // The check is an implication, and a false premise makes result true. The list spells out
        // all four casings of the trailing letters. For example, with 35 = "147" and 42 absent,
        // "401zE" passes and "401ZF" fails; with 35 = "200", any code passes.
        result = ((Operators.eq(s21_G00_40_039, "147") && BuiltinFunctions.isAbsent(s21_G00_40_046)) ? Operators.in(s21_G00_40_040, Arrays.asList("401ZE", "401zE", "401Ze", "401ze")) : true);
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.040/CCH-11";
    }

    /**
     * Always throws, so callers cannot use it to learn which fields the rule reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
