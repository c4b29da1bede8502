/*
 * Checks that one block's end date is not earlier than its start date, as a blocking rule with id
 * 482 and code S21.G00.75.003/CCH-11. run reads both dates from the same block, field index 2 as
 * s21_G00_75_003 and index 1 as s21_G00_75_002, and compares them only when both exist and are
 * non-empty. On success it returns IRule.SUCCESS. On failure it returns a RuleFailure carrying
 * MESSAGE that is anchored on the index-2 field, or on a placeholder built from its description
 * when that field is absent.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_75_003_CCH_11 implements IRuleWithId, StructureConstants
{
    /**
     * Set to BLOCKING in the constructor, unlike a non-blocking rule, and returned by
     * getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Id returned by getUniqueId; MESSAGE is attached to each failure this rule produces.
     */
    public static final int ID = 482;
    public static final String MESSAGE = "Vous avez déclaré une date de fin de l'aménagement antérieure à la date de début de l'aménagement. Ceci n'est pas admis.";
    /**
     * Points at the rule's own block, since both compared dates sit in that block and no parent
     * climb is needed.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_75_003_CCH_11(final StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S21.G00.75");
        this.subject = modelAccessor.getFieldDescription("S21.G00.75.003");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.75");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId()
    {
        return ID;
    }

    public BlockDescription getContext()
    {
        return context;
    }

    public FieldDescription getSubject()
    {
        return subject;
    }

    /**
     * Yields field index 2 as a date, or null when the block is null, the field is missing or it
     * is not an IMessageFieldDate; run tests this null to choose a placeholder subject.
     */
    private IMessageFieldDate getSubject(final IMessageBlock context)
    {
        final IMessageBlock $ = context;
        IMessageFieldDate s21_G00_75_003 = null;
        s21_G00_75_003 = ($ == null ? Stream.<IMessageBlock>empty() : Stream.of($))
            .map(b -> b.getField(2))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
        return s21_G00_75_003;
    }

    /**
     * Gives the line for a placeholder subject: an absent field has no position, so the block's
     * first line stands in.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context)
    {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock $)
    {
        final IMessageBlock root = $;

        IMessageFieldDate s21_G00_75_003 =
                (root == null ? Stream.<IMessageBlock>empty() : Stream.of(root))
                    .map(e -> e.getField(2))
                    .filter(IMessageFieldDate.class::isInstance)
                    .map(IMessageFieldDate.class::cast)
                    .filter(Objects::nonNull)
                    .findFirst()
                        .orElse(null);

        // The second operand comes from the same block at index 1, with no parent navigation.
        IMessageFieldDate s21_G00_75_002 =
                (root == null ? Stream.<IMessageBlock>empty() : Stream.of(root))
                    .map(e -> e.getField(1))
                    .filter(IMessageFieldDate.class::isInstance)
                    .map(IMessageFieldDate.class::cast)
                    .filter(Objects::nonNull)
                    .findFirst()
                        .orElse(null);

        // S21.G00.75.003 - 482 - Vous avez déclaré une date de fin de l'aménagement antérieure à la date de début de l'aménagement. Ceci n'est pas admis.
        // CCH-11
        IRuleResult ruleResult = null;
        Boolean result = false;

        // The nested ternary passes in every case but one: both fields present per isPresent, both
        // accepted by notEmptyDate, and Operators.ge of index 2 against index 1 returning false.
        // For example, index 2 dated the 10th and index 1 dated the 12th of the same month fails;
        // equal dates pass.
        result = BuiltinFunctions.isPresent(s21_G00_75_003) && BuiltinFunctions.isPresent(s21_G00_75_002) ? ExternalFunctions.notEmptyDate(s21_G00_75_003) && ExternalFunctions.notEmptyDate(s21_G00_75_002) ? Operators.ge((IMessageField) s21_G00_75_003, (IMessageField) s21_G00_75_002) : true : true;

        if (result)
        {
            ruleResult = IRule.SUCCESS;
        }
        else
        if (getSubject($) == null)
        {
            // The placeholder has a null value and the subject's fully qualified id, located at
            // the block's first line, so the report still names the field.
            IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber($)));
            ruleResult = new RuleFailure(this, (IMessageField) subject, $, MESSAGE);
        }
        else
        {
            // The present field is reported, so the failure carries that field's own location.
            ruleResult = new RuleFailure(this, (IMessageField) getSubject($), $, MESSAGE);
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity()
    {
        return ruleCriticity;
    }

    @Override
    public String getCode()
    {
        return "S21.G00.75.003/CCH-11";
    }

    public List<FieldDescription> getUsedData()
    {
        // The rule gives no list of used data; any call to this method always throws.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor()
    {
        return deepestAncestor;
    }
}
