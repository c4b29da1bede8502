/*
 * Validates the field at index 11 of the block with ExternalFunctions.isSiret, and returns a
 * blocking failure when that call returns false. No other field gates the check, so the outcome
 * depends only on isSiret's answer, including the case where the field is absent and null is
 * passed. Failures are attached to the field itself, or to a value-less field built at the block's
 * first line when it is missing.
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

public class RuleS20_G00_05_012_CSL_12 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Fixed identifier returned by getUniqueId.
     */
    public static final int ID = 40;

    /**
     * Short bracketed label used as the failure text, attached unchanged to each RuleFailure.
     */
    public static final String MESSAGE = "[(vérification de la clé)]";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS20_G00_05_012_CSL_12(final StandardAccessor modelAccessor) {

        this.context = modelAccessor.getBlockDescription("S20.G00.05");
        this.subject = modelAccessor.getFieldDescription("S20.G00.05.012");
        // Needed only when a failure must point at an index-11 field that is not in the block.
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
     * Returns the field at index 11 as alphanumeric, or null when the block is null, the field is
     * absent, or it has another type.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> lastSiretStream =
                ctxtStream.map(b -> b.getField(11)).filter(IMessageFieldAlphanum.class::isInstance)
                        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        return lastSiretStream.findFirst().orElse(null);
    }

    /**
     * Dereferences the block, so it is only reached with a non-null context.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;
        IRuleResult ruleResult = null;
        {
            final IMessageBlock localCtxt = root;
            IMessageFieldAlphanum lastSiret;
            {
                final IMessageBlock ctxt1 = localCtxt;
                // Wrapping a possibly null block this way makes a null context yield a null
                // lastSiret instead of throwing.
                final Stream<IMessageBlock> ctxtStream = ctxt1 == null ? Stream.empty() : Stream.of(ctxt1);
                final Stream<IMessageFieldAlphanum> lastSiretStream =
                        ctxtStream.map(b -> b.getField(11)).filter(IMessageFieldAlphanum.class::isInstance)
                                .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                lastSiret = lastSiretStream.findFirst().orElse(null);
            }

            Boolean result = false;
            // Whatever isSiret returns for a null argument decides the outcome when the field is
            // absent; this rule adds no separate presence check.
            result = ExternalFunctions.isSiret(lastSiret == null ? null : lastSiret);
            if (result) {
                ruleResult = IRule.SUCCESS;
            } else {
                // If the field is missing, a field with a null value is built under the subject's
                // qualified id and located at the block's first line, so the failure still has a
                // position.
                if (getSubject(context) == null) {
                    final IMessageField<?> subject =
                            (IMessageField<?>) this.messageElementFactory.createMessageField(
                                    this.getSubject().getFullQualifiedId(), null,
                                    new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
                    ruleResult = new RuleFailure(this, subject, context, MESSAGE);
                } else {
                    ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
                }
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
        return "S20.G00.05.012/CSL-12";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws, so no caller can obtain the list of data this rule reads.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
