/*
 * Blocking content check of field S89.G00.91.012 in block S89.G00.91, delegated to
 * LigneDistributionControleurUtil. run reads the field at index 11, runs the controller on its
 * string value, and maps the controller's boolean outcome to SUCCESS or to a failure located on
 * that field. The failure text is the controller's joined messages, so run never reports MESSAGE.
 * A missing field or a null value is accepted.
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

public class RuleS89_G00_91_012_CSL_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identifier reported by getUniqueId, separate from the textual code returned by
     * getCode.
     */
    public static final int ID = 45;
    public static final String MESSAGE = "Error";
    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    public static final String[] USED_DATA = new String[] {"S89.G00.91.012"};

    public RuleS89_G00_91_012_CSL_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.91");
        this.subject = modelAccessor.getFieldDescription("S89.G00.91.012");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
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
        return "S89.G00.91.012/CSL-11";
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Reads index 11, the .012 field, as an alphanumeric field; returns null for a null block, a
     * missing field or another field type.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        final IMessageBlock ctxt = context;

        IMessageFieldAlphanum S_89_G00_91_012_Temp = null;
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> S_89_G00_91_012Stream = ctxtStream.map(b -> b.getField(11))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        return S_89_G00_91_012_Temp = S_89_G00_91_012Stream.findFirst().orElse(null);

    }

    /**
     * Returns the line on which the block starts.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock block) {
        // Index 11 holds .012, one below the field number; the field is taken whatever its type.
        final IMessageField<?> rubriqueTraitee = block.getField(11);
        // Created for each call; it is run on the value before its outcome and messages are read.
        final LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();
        // With an absent field or a null value the check does not apply, and the block passes
        // without calling the controller.
        if ((null != rubriqueTraitee) && (null != rubriqueTraitee.getValueAsString())) {
            controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
            // A false outcome becomes a failure pointing at the field itself, with
            // messagesRetourControleToString as its text.
            if (!controleur.getResultatRetourControle()) {
                return new RuleFailure(this, rubriqueTraitee, block,
                        controleur.messagesRetourControleToString());
            } else {
                return IRule.SUCCESS;
            }
        } else {
            return IRule.SUCCESS;
        }

    }

}
