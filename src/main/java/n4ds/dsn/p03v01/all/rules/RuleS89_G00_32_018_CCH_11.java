/*
 * Checks the birth date field S89.G00.32.018 of one S89.G00.32 block as a blocking rule. run takes
 * the field from the block given by the engine, passes it to ExternalFunctions.isDsnBirthday and
 * compares that answer with whether the field is present. A match yields IRule.SUCCESS and a
 * mismatch yields a RuleFailure carrying MESSAGE. That failure reports the field itself, or a
 * value-less field placed at the block's first line when the block has no such field. Every
 * descriptor is resolved once in the constructor, so run keeps no state between calls.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS89_G00_32_018_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;


    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identity returned by getUniqueId; getCode gives the textual code.
     */
    public static final int ID = 572;

    public static final String MESSAGE = "Vous avez déclaré un individu âgé de soit moins d'un an, soit de plus de 120 ans. Ceci n'est pas admis.";

    /**
     * Resolved through getFieldDescription from a block identifier and handed out unchanged by
     * getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;

    @SuppressWarnings("unused")
    private final StandardAccessor modelAccessor;

    public RuleS89_G00_32_018_CCH_11(StandardAccessor modelAccessor) {

        this.context = modelAccessor.getBlockDescription("S89.G00.32");
        this.subject = modelAccessor.getFieldDescription("S89.G00.32.018");

        // Used only on the failure path, to build a field when the block lacks the birth date.
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.32");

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
     * Returns the birth date field of a block instance, unlike the no-argument overload, which
     * returns its descriptor. It yields null when the block is null or when its field is absent or
     * not alphanumeric.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;

        IMessageFieldAlphanum s89_G00_32_018 = null;


        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty(): Stream.of(ctxt);

        // Fields are read by zero-based position: S89.G00.32.018 is the eighteenth field, hence
        // index 17.
        Stream<IMessageFieldAlphanum> s89_G00_32_018Stream = ctxtStream.map(b -> b.getField(17)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        s89_G00_32_018  = s89_G00_32_018Stream.findFirst().orElse(null);


        return s89_G00_32_018;
    }
    private int getSubjectBestLineNumber(IMessageBlock context) {
        // Line number of the context block's first line
        return context.getFirstLine();
    }


    @Override
    public IRuleResult run(IMessageBlock context) {
        final IMessageBlock ctxt = context;

        // DECLARATIONS START
        IMessageBlock root = ctxt;

        // A null context becomes an empty stream, so the lookup below ends in null instead of
        // throwing.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty(): Stream.of(ctxt);

        Stream<IMessageFieldAlphanum> s89_G00_32_018Stream = ctxtStream.map(b -> b.getField(17)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s89_G00_32_018  = s89_G00_32_018Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;

        Boolean result = false;
        // Passes when presence and the isDsnBirthday answer agree. A present field needs a true
        // answer, and an absent field passes only if isDsnBirthday applied to null compares equal
        // to false.
        result = Operators.eq(BuiltinFunctions.isPresent(s89_G00_32_018), ExternalFunctions.isDsnBirthday(s89_G00_32_018 == null ? null : s89_G00_32_018));
        if(result) {
            ruleResult = IRule.SUCCESS;
        } else {

            // The failure must point at a field. When the block has none, a field of the subject's
            // descriptor with a null value is created and localized at the context block's first
            // line, which requires a non-null context.
            if(getSubject(context) == null) {
                IMessageField<?> subject  = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)))    ;
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);

        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.32.018/CCH-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // The engine must not call this on this rule; any call throws.
        throw new UnsupportedOperationException("shouldn't be used");
    }


    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
