/*
 * Checks the NIC at index 4 of an S89.G00.32 block together with the SIREN at index 3, as a
 * blocking rule. run reduces each field to null when it is absent or not alphanumeric and hands
 * both to ExternalFunctions.isSiret_WithSirenNic. Anything but a true answer becomes a RuleFailure
 * with the fixed MESSAGE. That failure sits on the NIC field or, when the NIC is missing, on a
 * null-valued field built from the subject description at the block's first line.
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

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS89_G00_32_005_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public RuleS89_G00_32_005_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.32");
        this.subject = modelAccessor.getFieldDescription("S89.G00.32.005");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.32");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public static final int ID = 563;

    @Override
    public int getUniqueId() {
        return ID;
    }

    public static final String MESSAGE = "Le NIC du bénéficiaire des honoraires ne respecte pas la clé NIC.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Only index 4 is the subject, so a failure caused by the SIREN at index 3 is still attached
     * to the NIC field.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock block) {
        IMessageFieldAlphanum ret = null;
        if (block != null) {
            ret = block.getField(4) instanceof IMessageFieldAlphanum mfa ? mfa : null;
        }
        return ret;
        }

    private int getSubjectBestLineNumber(IMessageBlock block) {
        return block.getFirstLine();
        }

    @Override
    public IRuleResult run(IMessageBlock block) {
        IRuleResult ruleResult = null;
        Boolean result = false;
        // SIREN goes first and NIC second. Each argument is resolved on its own, so either one can
        // arrive as null while the other is a real field.
        result = ExternalFunctions.isSiret_WithSirenNic(
                block == null ? null : (block.getField(3) instanceof IMessageFieldAlphanum siren ? siren : null),
                block == null ? null : (block.getField(4) instanceof IMessageFieldAlphanum nic ? nic : null));
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // Null here means the NIC field itself is missing or not alphanumeric; a missing SIREN
            // alone takes the else branch. The built field carries the subject's qualified id, no
            // value and the block's first line as its location.
            if (getSubject(block) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
                        getSubject().getFullQualifiedId(), null,
                        new SequentialLocalizer(getSubjectBestLineNumber(block)));
                ruleResult = new RuleFailure(this, subject, block, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(block), block, MESSAGE);
            }
        }

        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.32.005/CCH-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Any caller gets UnsupportedOperationException; the two inputs appear only inside run.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
