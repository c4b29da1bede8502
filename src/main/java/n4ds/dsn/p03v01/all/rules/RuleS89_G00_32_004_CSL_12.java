/*
 * Checks the SIREN key of the field at index 3 in an S89.G00.32 block as a blocking rule. run
 * passes that field to ExternalFunctions.isSiren, or passes null when the field is absent or not
 * alphanumeric. A true answer is a success and anything else becomes a RuleFailure with the fixed
 * MESSAGE. The failure is pinned to the real field when it exists, otherwise to a field built from
 * the subject description and located at the block's first line.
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

public class RuleS89_G00_32_004_CSL_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public RuleS89_G00_32_004_CSL_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.32");
        this.subject = modelAccessor.getFieldDescription("S89.G00.32.004");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // The block id S89.G00.32 is resolved through getFieldDescription, and getDeepestAncestor
        // returns that lookup as it is.
        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.32");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public static final int ID = 562;

    @Override
    public int getUniqueId() {
        return ID;
    }

    public static final String MESSAGE = "Le SIREN du bénéficiaire des honoraires ne respecte pas la clé SIREN.";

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

    private IMessageFieldAlphanum getSubject(IMessageBlock block) {
        IMessageFieldAlphanum ret = null;
        if (block != null) {
            ret = block.getField(3) instanceof IMessageFieldAlphanum mfa ? mfa : null;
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
        // The pattern-matching instanceof gives null both for a null block and for a
        // non-alphanumeric field. isSiren's answer for null therefore decides whether an absent
        // SIREN passes.
        result = ExternalFunctions.isSiren(
                block == null ? null : (block.getField(3) instanceof IMessageFieldAlphanum mfa ? mfa : null));
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When the checked field is missing, a field is created from the subject's fully
            // qualified id with a null value and a SequentialLocalizer at the block's first line.
            // This gives RuleFailure a field and a position to report. This path dereferences
            // block.
            if (getSubject(block) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
                        getSubject().getFullQualifiedId(), null,
                        new SequentialLocalizer(getSubjectBestLineNumber(block)));
                ruleResult = new RuleFailure(this, subject, block, MESSAGE);
            } else {
                // This call rereads index 3, the same field tested by isSiren, so the failure
                // points at the value that was checked.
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
        return "S89.G00.32.004/CSL-12";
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
