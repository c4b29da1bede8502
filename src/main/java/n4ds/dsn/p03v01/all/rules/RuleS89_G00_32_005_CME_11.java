/*
 * Blocking rule on the NIC field at index 4 of an S89.G00.32 block. run decides only through
 * BuiltinFunctions.isPresent on that field. A false result becomes a RuleFailure with the fixed
 * MESSAGE, reported on the NIC field or on a null-valued field built from the subject description
 * at the block's first line.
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

public class RuleS89_G00_32_005_CME_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Every member is assigned once here and all of them are final, so run keeps no state between
     * the blocks it is given.
     */
    public RuleS89_G00_32_005_CME_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.32");
        this.subject = modelAccessor.getFieldDescription("S89.G00.32.005");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.32");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public static final int ID = 564;

    @Override
    public int getUniqueId() {
        return ID;
    }

    public static final String MESSAGE = "Le NIC du bénéficiaire des honoraires que vous avez renseigné ne fait pas référence à un SIRET à l'état actif ou radié au répertoire SIRENE de l'INSEE. Ceci n'est pas admis.";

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
     * Returns index 4 when it is alphanumeric, the same field run tests. A null block or a field
     * of another type gives null.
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
        // Traced: when the field is present, isPresent is called a second time on the same field
        // and its answer is the result. When it is absent or not alphanumeric, instanceof gives
        // null and the result is true, so a missing NIC is accepted by this rule.
        result = BuiltinFunctions
                .isPresent(block == null ? null
                        : (block.getField(4) instanceof IMessageFieldAlphanum mfa ? mfa : null))
                ? BuiltinFunctions
                        .isPresent(block == null ? null
                                : (block.getField(4) instanceof IMessageFieldAlphanum mfa ? mfa
                                        : null))
                : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // A null subject makes the failure point at a newly created field holding the
            // subject's qualified id, a null value and the block's first line. RuleFailure thus
            // always receives a field.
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
        return "S89.G00.32.005/CME-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Not supported in this rule either; every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
