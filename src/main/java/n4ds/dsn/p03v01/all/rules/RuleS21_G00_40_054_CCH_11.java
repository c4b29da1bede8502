/*
 * Validates one S21.G00.40 block by tying two fields together. The field at position 49
 * (S21.G00.40.054, the subject) must be present exactly when the field at position 48 is present
 * and equals "02"; it must be absent otherwise. run reads both fields, compares the two facts for
 * equality, and returns IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE. A failure points
 * at the subject field when the block has one. When the block has none, the failure points at a
 * placeholder field with a null value, built from the subject description and located at the
 * block's first line. Descriptions and the factory are resolved once in the constructor.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/** Rule code : S21.G00.40.054/CCH-11
 * Rule ID : 262 */
public class RuleS21_G00_40_054_CCH_11 implements IRuleWithId, StructureConstants
{
    /**
     * Fixed to BLOCKING by the constructor and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    /**
     * Description of the subject field; its fully qualified id names the placeholder created on
     * failure.
     */
    private final FieldDescription subject;

    /**
     * Only needed when the subject is missing from a failing block.
     */
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 262;

    public static final String MESSAGE = "Soit vous avez déclaré la rubrique \"[FP] Quotité de travail de référence de l'entreprise pour la catégorie de salarié dans l’hypothèse d’un poste à temps complet\" alors que la rubrique \"Nature du poste\" est renseignée avec une valeur différente de \"02 - [FP] Temps non complet\", soit vous n'avez pas renseigné la rubrique \"[FP] Quotité de travail de référence de l'entreprise pour la catégorie de salarié dans l’hypothèse d’un poste à temps complet\" alors qu'elle est obligatoire lorque la rubrique \"Nature du poste\" est renseignée à \"02 - [FP] Temps non complet\". Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Looks everything up once, so repeated run calls do no model lookups.
     */
    public RuleS21_G00_40_054_CCH_11(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.054");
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
     * Same zero-or-one stream lookup as run, but at position 49 and keeping only IMessageFieldNum.
     * Returns null for a null block, an absent field, or a field that is not numeric.
     */
    private IMessageFieldNum getSubject(IMessageBlock context)
    {
        IMessageBlock block = context;
        IMessageFieldNum s21_G00_40_054 = null;

        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldNum> s21_G00_40_054Stream = blockStream.map(b -> b.getField(49)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);

        s21_G00_40_054 = s21_G00_40_054Stream.findFirst().orElse(null);

        return s21_G00_40_054;
    }

    /**
     * Location used for the placeholder; the block must not be null here.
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

        Stream<IMessageBlock> subjectStream = block == null ? Stream.empty() : Stream.of(block);
        // Field at position 48, kept only if alphanumeric; null otherwise.
        Stream<IMessageFieldAlphanum> s21_G00_40_053Stream = subjectStream.map(b -> b.getField(48)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_053 = s21_G00_40_053Stream.findFirst().orElse(null);

        Stream<IMessageBlock> quotaStream = block == null ? Stream.empty() : Stream.of(block);
        // Subject field at position 49, kept only if numeric. A field of another type counts as
        // missing for isPresent.
        Stream<IMessageFieldNum> s21_G00_40_054Stream = quotaStream.map(b -> b.getField(49)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum s21_G00_40_054 = s21_G00_40_054Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;

        // Both sides must agree. Example: "02" with the subject absent gives true == false and
        // fails; "01" with the subject present gives false == true and fails. No field at 48 and
        // no subject gives false == false and passes.
        result = (BuiltinFunctions.isPresent(s21_G00_40_053) && Operators.eq((IMessageField) s21_G00_40_053, "02")) == BuiltinFunctions.isPresent(s21_G00_40_054);

        if (result)
        {
            ruleResult = IRule.SUCCESS;
        }
        else if (getSubject(context) == null)
        {
            // Reached for example when the field at 48 is "02" but the subject is missing. A field
            // with a null value is created from the description so the failure has something to
            // point at.
            IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        }
        else
        {
            // The subject exists but is not allowed, so the failure is reported on that field.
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
        return "S21.G00.40.054/CCH-11";
    }

    /**
     * Always throws UnsupportedOperationException; the fields read by run are not listed here.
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
