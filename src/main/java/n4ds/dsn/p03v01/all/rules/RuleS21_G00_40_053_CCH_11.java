/*
 * Validates one S21.G00.40 block. When the status field at position 24 is present and equals "99",
 * and the regime field at position 18 is not "134", the subject field at position 48
 * (S21.G00.40.053) must be absent; every other block passes. run reads the three fields, evaluates
 * that condition, and returns IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE. A failure
 * points at the subject field found in the block or, if none is found, at a placeholder field with
 * a null value located at the block's first line. The descriptions and the factory are resolved
 * once in the constructor and only read afterwards.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/** Rule code : S21.G00.40.053/CCH-11
 * Rule ID : 261 */
public class RuleS21_G00_40_053_CCH_11 implements IRuleWithId, StructureConstants
{
    /**
     * Fixed to BLOCKING by the constructor and exposed through getCriticity.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    /**
     * Description of the checked field; run uses its fully qualified id to build a placeholder
     * when the block holds no such field.
     */
    private final FieldDescription subject;

    /**
     * Used only on the failure path, to build that placeholder field.
     */
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 261;

    public static final String MESSAGE = "Vous avez déclaré une rubrique \"Nature du poste - S21.G00.40.053\" alors que le statut d'emploi du salarié (S21.G00.40.026) est renseigné avec la valeur \"99 - Non concerné\" et un régime de base vieillesse (S21.G00.40.020) renseigné avec une valeur différente de \"134 - régime spécial de la branche ferroviaire\". Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Resolves every description up front, so run does no model lookups per block.
     */
    public RuleS21_G00_40_053_CCH_11(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.053");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // calculating deepest ancestor
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");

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
     * Wraps the possibly null block in a stream of zero or one element, takes the field at
     * position 48 and keeps it only if it is an IMessageFieldAlphanum. Returns null for a null
     * block, a missing field or a field of another type. It overloads the no-argument getSubject,
     * which returns the description instead.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context)
    {
        IMessageBlock block = context;
        IMessageFieldAlphanum s21_G00_40_053 = null;

        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_40_053Stream = blockStream.map(b -> b.getField(48)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        s21_G00_40_053 = s21_G00_40_053Stream.findFirst().orElse(null);

        return s21_G00_40_053;
    }

    /**
     * Gives the placeholder its location; the block must not be null here.
     */
    private int getSubjectBestLineNumber(IMessageBlock context)
    {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context)
    {
        IMessageBlock block = context;
        IMessageBlock rootBlock = block;

        Stream<IMessageBlock> statusStream = block == null ? Stream.empty() : Stream.of(block);
        // Status field at position 24; null when it is missing or not alphanumeric.
        Stream<IMessageFieldAlphanum> s21_G00_40_026Stream = statusStream.map(b -> b.getField(24)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_026 = s21_G00_40_026Stream.findFirst().orElse(null);

        Stream<IMessageBlock> regimeStream = block == null ? Stream.empty() : Stream.of(block);
        // Regime field at position 18, read the same way.
        Stream<IMessageFieldAlphanum> s21_G00_40_020Stream = regimeStream.map(b -> b.getField(18)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_020 = s21_G00_40_020Stream.findFirst().orElse(null);

        Stream<IMessageBlock> subjectStream = block == null ? Stream.empty() : Stream.of(block);
        // Same lookup as getSubject(IMessageBlock), repeated here so the condition has its own
        // value.
        Stream<IMessageFieldAlphanum> s21_G00_40_053Stream = subjectStream.map(b -> b.getField(48)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_053 = s21_G00_40_053Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;

        // Example: status "99" and regime "200" make the guard true, so a present subject gives
        // false and the block fails. With regime "134", or with no status field, the guard is
        // false and the result is true.
        result = (BuiltinFunctions.isPresent(s21_G00_40_026) && Operators.eq((IMessageField) s21_G00_40_026, "99") && Operators.neq((IMessageField) s21_G00_40_020, "134")) ? BuiltinFunctions.isAbsent(s21_G00_40_053) : true;

        if (result)
        {
            ruleResult = IRule.SUCCESS;
        }
        else if (getSubject(context) == null)
        {
            // No concrete subject field to point at, so a field with a null value is created from
            // the subject description and placed at the block's first line.
            IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        }
        else
        {
            // The subject field exists, so the failure is reported on it directly.
            ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity()
    {
        return this.ruleCriticity;
    }

    @Override
    public String getCode()
    {
        return "S21.G00.40.053/CCH-11";
    }

    /**
     * Always throws UnsupportedOperationException; this rule's inputs cannot be obtained through
     * this method.
     */
    public List<FieldDescription> getUsedData()
    {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor()
    {
        return this.deepestAncestor;
    }
}
