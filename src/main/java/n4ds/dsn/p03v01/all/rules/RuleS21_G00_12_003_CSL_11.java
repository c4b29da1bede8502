/*
 * Checks that field index 2 of one S21.G00.12 block passes ExternalFunctions.isIban, and otherwise
 * reports a blocking failure carrying MESSAGE. run reads the field itself, and the private
 * getSubject repeats the same lookup to choose the field to blame. When the field is missing or
 * not alphanumeric, null reaches the check, and any failure is attached to a new empty field
 * located at the block's first line.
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

public class RuleS21_G00_12_003_CSL_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 75;

    public static final String MESSAGE = "[(vérification de la clé IBAN)]";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_12_003_CSL_11(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.12");
        subject = modelAccessor.getFieldDescription("S21.G00.12.003");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.12");
        // Every failure of this rule is reported as blocking.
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
     * Returns field 2 when it is alphanumeric, else null; a null block also gives null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        return (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
    }

    /**
     * Dereferences the block, so it needs a non-null context.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        // Same lookup as getSubject. The value reaches isIban as null when the field is absent or
        // of another type, so how a missing value is judged rests entirely on isIban.
        IMessageFieldAlphanum s21_G00_12_003 = (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        result = ExternalFunctions.isIban(s21_G00_12_003 == null ? null : s21_G00_12_003);
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // Without an alphanumeric field 2, a value-less field with the subject's qualified id
            // is built. It is located at the block's first line so the failure can still point at
            // a line.
            if (getSubject(context) == null) {
                IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                        null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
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
        return "S21.G00.12.003/CSL-11";
    }

    /**
     * Always throws UnsupportedOperationException, so nothing may call this method on this rule.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
