/*
 * Checks one block's date against the main declared month of an ancestor block, as a non-blocking
 * rule with id 481 and code S21.G00.75.002/SIG-13. The constructor resolves the model descriptions
 * once, and run does all the work for each block it is given. It reads the block's own date,
 * climbs five parent levels to read the ancestor's date, and compares the two. On success it
 * returns the shared IRule.SUCCESS. On failure it returns a RuleFailure that carries MESSAGE and
 * is anchored on the subject field, or on a placeholder built from its description when the field
 * is absent.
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

public class RuleS21_G00_75_002_SIG_13 implements IRuleWithId, StructureConstants
{
    /**
     * Set to NOT_BLOCKING in the constructor and returned as is by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Stable numeric id returned by getUniqueId; MESSAGE is the text attached to every RuleFailure
     * this rule builds.
     */
    public static final int ID = 481;
    public static final String MESSAGE = "La date renseignée est supérieure au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";
    /**
     * Description exposed through getDeepestAncestor; it names the block five levels up that run
     * reads the reference date from.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Each description is looked up by its qualified id when the rule is built, so run does no
     * model lookups.
     */
    public RuleS21_G00_75_002_SIG_13(final StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S21.G00.75");
        this.subject = modelAccessor.getFieldDescription("S21.G00.75.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
     * Re-reads field index 1 as a date; it yields null when the block is null, the field is
     * missing or the field is not an IMessageFieldDate, and run uses that null to decide whether a
     * placeholder subject is needed.
     */
    private IMessageFieldDate getSubject(final IMessageBlock context)
    {
        final IMessageBlock $ = context;
        IMessageFieldDate s21_G00_75_002 = null;
        s21_G00_75_002 = ($ == null ? Stream.<IMessageBlock>empty() : Stream.of($))
            .map(b -> b.getField(1))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
        return s21_G00_75_002;
    }

    /**
     * The block's first line is used as the location for a placeholder subject, since an absent
     * field has no line of its own.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context)
    {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock $)
    {
        final IMessageBlock root = $;

        // Same lookup as getSubject(IMessageBlock): field index 1 of the block, or null when it is
        // absent or not a date.
        IMessageFieldDate s21_G00_75_002 =
                (root == null ? Stream.<IMessageBlock>empty() : Stream.of(root))
                    .map(e -> e.getField(1))
                    .filter(IMessageFieldDate.class::isInstance)
                    .map(IMessageFieldDate.class::cast)
                    .filter(Objects::nonNull)
                    .findFirst()
                        .orElse(null);

        // Each getParent step is followed by a null filter, so if any of the five ancestors is
        // missing the stream empties and the reference date ends up null instead of throwing.
        IMessageFieldDate s20_G00_05_005 =
                (root == null ? Stream.<IMessageBlock>empty() : Stream.of(root))
                    .map(e -> e.getParent())
                    .filter(Objects::nonNull)
                    .map(e -> e.getParent())
                    .filter(Objects::nonNull)
                    .map(e -> e.getParent())
                    .filter(Objects::nonNull)
                    .map(e -> e.getParent())
                    .filter(Objects::nonNull)
                    .map(e -> e.getParent())
                    .filter(Objects::nonNull)
                    .map(e -> e.getField(4))
                    .filter(IMessageFieldDate.class::isInstance)
                    .map(IMessageFieldDate.class::cast)
                    .filter(Objects::nonNull)
                    .findFirst()
                        .orElse(null);

        // S21.G00.75.002 - 481 - La date renseignée est supérieure au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.
        // SIG-13
        IRuleResult ruleResult = null;
        Boolean result = false;

        // The comparison runs only when notEmptyDate accepts both dates; if either is absent or
        // empty, result is true and the rule passes. Otherwise the subject is tested with
        // Operators.le against lastDayOfMonth of the ancestor date. For example, with a reference
        // date in April, a subject dated 30 April passes and one dated 1 May fails.
        result = ExternalFunctions.notEmptyDate(s21_G00_75_002) && ExternalFunctions.notEmptyDate(s20_G00_05_005) ? Operators.le((IMessageField) s21_G00_75_002, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005)) : true;

        if (result)
        {
            ruleResult = IRule.SUCCESS;
        }
        else
        if (getSubject($) == null)
        {
            // The placeholder has a null value and takes the subject's fully qualified id, so the
            // failure still names the right field and points at the block's first line.
            IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber($)));
            ruleResult = new RuleFailure(this, (IMessageField) subject, $, MESSAGE);
        }
        else
        {
            // The real field is passed here, so the failure points at the field's own position.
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
        return "S21.G00.75.002/SIG-13";
    }

    /**
     * Callers must not ask this rule for its used data; the call always throws.
     */
    public List<FieldDescription> getUsedData()
    {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor()
    {
        return deepestAncestor;
    }
}
