/*
 * Checks one block for a forbidden value in its alphanumeric field at index 7. The value fails
 * when it matches a leading 1 or 2 followed by twelve 9s, and an absent field passes. The
 * constructor resolves the block and field descriptions once from the StandardAccessor, and run
 * reads the field from each block it is given. On failure run builds a RuleFailure on the field
 * itself, or on a placeholder field at the block's first line when the field cannot be read. The
 * rule reports id 607, code S89.G00.88.008/CCH-12 and blocking criticity.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_88_008_CCH_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;
    /**
     * Only used by run's failure path, which takes its fully qualified id to build a placeholder
     * field.
     */
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 607;

    /**
     * French user-facing text passed unchanged to every RuleFailure this rule creates.
     */
    public static final String MESSAGE = "Pour ce salarié, vous avez renseigné un NIR dont les 12 derniers chiffre sont à '9'. Ceci est interdit. SI vous ne connaissez pas le NIR du salarié, veuillez renseigner un Numéro Technique Temporaire (S89.G00.88.009) et ne pas renseigner de NIR.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Each description is resolved once here and reused by every later call to run.
     */
    public RuleS89_G00_88_008_CCH_12(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S89.G00.88");
        subject = modelAccessor.getFieldDescription("S89.G00.88.008");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S89.G00.88");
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
     * Reads the block's field at index 7 and keeps it only if it is an IMessageFieldAlphanum. A
     * null block, a missing field or a field of another type all yield null, which run uses to
     * choose its placeholder branch.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s89_G00_88_008 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s89_G00_88_008Stream = ctxtStream
                .map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s89_G00_88_008 = s89_G00_88_008Stream.findFirst()
                .orElse(null);
        return s89_G00_88_008;
    }

    /**
     * Dereferences the block directly, so it must not be given null; run calls it only from its
     * placeholder branch.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s89_G00_88_008Stream = ctxtStream
                .map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s89_G00_88_008 = s89_G00_88_008Stream.findFirst()
                .orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // The pattern match is negated, so a match means failure. For example, a 1 followed by
        // twelve 9s matches and fails, a value starting with 3 does not match and passes, and an
        // absent field short-circuits to true without the pattern being tried.
        result = BuiltinFunctions.isPresent(s89_G00_88_008)
                ?   ! BuiltinFunctions.matchesString(s89_G00_88_008, "(1|2)[9]{12}")
                :  true
                ;
        if (result) {
                ruleResult = IRule.SUCCESS;
        } else {
            // Failed
            if (getSubject(context) == null) {
                // NIR not present thus cannot use it as message subject
                IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                            null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                // The placeholder carries a null value, so the failure is reported against the
                // described field id at the block's first line rather than against a parsed field.
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.88.008/CCH-12";
    }

    /**
     * Always throws, so code that gathers used data must not call it on this rule.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
