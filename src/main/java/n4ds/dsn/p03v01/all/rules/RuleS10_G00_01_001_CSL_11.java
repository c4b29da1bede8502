/*
 * Checks the emitter SIREN held in the first field of an S10.G00.01 block, and reports a blocking
 * failure when ExternalFunctions.isSiren rejects it. The constructor resolves the block and field
 * descriptions from the StandardAccessor once. run then extracts the field and calls the check. On
 * rejection it builds a RuleFailure that points at the real field, or at a null-valued placeholder
 * located on the block's first line when that field is absent. The remaining overrides hand the
 * fixed id, code, criticity and descriptions to the validation engine.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS10_G00_01_001_CSL_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Value returned by getUniqueId; it differs from the ids of the other rules in this package
     * (3, 4 and 25).
     */
    public static final int ID = 2;

    /**
     * Failure text attached to every RuleFailure this rule produces, whatever made the check fail.
     */
    public static final String MESSAGE = "Le SIREN de l'émetteur ne respecte pas la clé SIREN.";

    /**
     * Resolved through getFieldDescription with the block id S10.G00.01, the same id the
     * constructor uses for the context block.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Every field is set here and never changes afterwards, so one instance can run over many
     * blocks; each instance owns its own MessageElementFactory.
     */
    public RuleS10_G00_01_001_CSL_11(final StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S10.G00.01");
        subject = modelAccessor.getFieldDescription("S10.G00.01.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S10.G00.01");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return RuleS10_G00_01_001_CSL_11.ID;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    @SuppressWarnings("deprecation")
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s10_G00_01_001 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s10_G00_01_001Stream = ctxtStream
                .map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s10_G00_01_001 = s10_G00_01_001Stream.findFirst().orElse(null);
        return s10_G00_01_001;
    }

    private int getSubjectBestLineNumber(final IMessageBlock context) {
        // Needs a non-null block; it is only reached when building a placeholder subject on the
        // failure path.
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;

        @SuppressWarnings("deprecation")
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s10_G00_01_001Stream = ctxtStream.map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s10_G00_01_001 = s10_G00_01_001Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // A null field is passed straight to isSiren, so how an absent SIREN is judged is left to
        // ExternalFunctions.
        result = ExternalFunctions.isSiren(s10_G00_01_001 == null ? null : s10_G00_01_001);
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            if (getSubject(context) == null) {
                @SuppressWarnings("rawtypes")
                IMessageField subject = //
                        messageElementFactory.createMessageField(//
                                getSubject().getFullQualifiedId(), //
                                null, //
                                new SequentialLocalizer(getSubjectBestLineNumber(context)));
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
        return "S10.G00.01.001/CSL-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
