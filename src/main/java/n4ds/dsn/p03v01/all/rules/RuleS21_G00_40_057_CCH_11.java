/*
 * Validates one S21.G00.40 block. When the status field at position 24 is present and equals "99",
 * the subject field at position 52 (S21.G00.40.057) must be absent; otherwise the block passes.
 * run reads both fields, evaluates that condition, and returns IRule.SUCCESS or a blocking
 * RuleFailure carrying MESSAGE. A failure points at the subject field if the block holds one, or
 * else at a placeholder field with a null value located at the block's first line.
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

/** Rule code : S21.G00.40.057/CCH-11
 * Rule ID : 263 */
public class RuleS21_G00_40_057_CCH_11 implements IRuleWithId, StructureConstants
{
    /**
     * Fixed to BLOCKING by the constructor and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    /**
     * Description of the subject; its fully qualified id names the placeholder created on failure.
     */
    private final FieldDescription subject;

    /**
     * Used only to create that placeholder.
     */
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 263;

    public static final String MESSAGE = "Vous avez déclaré une rubrique \"[FP] Indice brut - S21.G00.40.057\" alors que le statut d'emploi du salarié est renseigné avec la valeur \"99 - Non concerné\". Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Resolves every description once, so run does no lookups per block.
     */
    public RuleS21_G00_40_057_CCH_11(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.057");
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
     * Wraps the possibly null block in a stream of zero or one element and keeps the field at
     * position 52 only if it is an IMessageFieldAlphanum. Returns null otherwise.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context)
    {
        IMessageBlock block = context;
        IMessageFieldAlphanum s21_G00_40_057 = null;

        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_40_057Stream = blockStream.map(b -> b.getField(52)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        s21_G00_40_057 = s21_G00_40_057Stream.findFirst().orElse(null);

        return s21_G00_40_057;
    }

    /**
     * Location given to the placeholder; the block must not be null here.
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

        Stream<IMessageBlock> subjectStream = block == null ? Stream.empty() : Stream.of(block);
        // Same lookup as getSubject(IMessageBlock), done here to feed the condition.
        Stream<IMessageFieldAlphanum> s21_G00_40_057Stream = subjectStream.map(b -> b.getField(52)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_057 = s21_G00_40_057Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;

        // Example: status "99" with a subject present gives isAbsent false, so the block fails.
        // Any other status value, or no status field, takes the true branch and passes.
        result = (BuiltinFunctions.isPresent(s21_G00_40_026) && Operators.eq((IMessageField) s21_G00_40_026, "99")) ? BuiltinFunctions.isAbsent(s21_G00_40_057) : true;

        if (result)
        {
            ruleResult = IRule.SUCCESS;
        }
        else if (getSubject(context) == null)
        {
            // No concrete subject field is available, so one with a null value is built from the
            // description and placed at the block's first line.
            IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        }
        else
        {
            // The subject field exists and is not allowed under status "99", so the failure
            // targets it.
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
        return "S21.G00.40.057/CCH-11";
    }

    /**
     * Always throws UnsupportedOperationException; the rule's inputs are not listed here.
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
