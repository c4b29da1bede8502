/*
 * Validates the field at index 3 of an S10.G00.01 block by delegating to
 * LigneDistributionControleurUtil, and reports a blocking failure carrying that helper's own
 * messages. run creates a fresh helper on each call, runs controleLigneDistribution on the field's
 * string value and reads getResultatRetourControle to decide the outcome. A missing field, or a
 * field whose string value is null, is accepted without any check. The constructor fixes the
 * context, subject, factory and criticity, and the other methods expose them to the engine.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

public class RuleS10_G00_01_004_CSL_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Value returned by getUniqueId; it differs from the ids of the other rules shown here.
     */
    public static final int ID = 25;

    public static final String MESSAGE = "Error";

    private MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Field id the rule reads, the same one the constructor uses for the subject.
     */
    public static final String[] USED_DATA = { "S10.G00.01.004" };

    public RuleS10_G00_01_004_CSL_11(StandardAccessor modelAccessor) {
        // Sets description of context block
        this.context = modelAccessor.getBlockDescription("S10.G00.01");

        // Sets description of subject field
        this.subject = modelAccessor.getFieldDescription("S10.G00.01.004");

        // used for build dynamically message elements
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return RuleS10_G00_01_004_CSL_11.ID;
    }

    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S10.G00.01.004/CSL-11";
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    @SuppressWarnings("deprecation")
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s10_G00_01_004 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s10_G00_01_004Stream = ctxtStream.map(b -> b.getField(3))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s10_G00_01_004 = s10_G00_01_004Stream.findFirst().orElse(null);
        return s10_G00_01_004;
    }

    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @SuppressWarnings("deprecation")
    @Override
    public IRuleResult run(IMessageBlock block) {
        // Read without a null check on the block, so run expects a non-null block; the field is
        // taken whatever its type.
        IMessageField<?> rubriqueTraitee = block.getField(3);
        // A new helper on each run, so the outcome for one block never carries over to the next.
        LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();
        // Contrôle uniquement si la rubrique est renseignée
        if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
            controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());

            // On rejection the failure is attached to the actual field, and its text is whatever
            // messagesRetourControleToString builds from the helper's messages.
            if (!controleur.getResultatRetourControle()) {
                return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
            }
            return IRule.SUCCESS;
        }
        // vide
        return IRule.SUCCESS;

    }
}
