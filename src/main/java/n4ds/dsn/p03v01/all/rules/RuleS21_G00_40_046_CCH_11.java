/*
 * Checks one S21.G00.40 block: when its field at index 6 holds 03, 53 or 54, the field at index 42
 * must be present; any other value at index 6 passes. run reads both fields from the block,
 * evaluates that implication and returns either IRule.SUCCESS or a blocking RuleFailure aimed at
 * the index-42 field. If that field cannot be read, the failure carries a placeholder field built
 * from the subject description and placed at the block's first line. The other methods return
 * values set at construction or constants.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * run assigns no fields, so one instance gives the same answer for a block whatever was run before
 * it.
 */
public class RuleS21_G00_40_046_CCH_11 implements IRuleWithId, StructureConstants
{

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 255;

    /**
     * run passes an identical literal to RuleFailure instead of this constant, so a wording change
     * must be made in both places.
     */
    public static final String MESSAGE = "Pour un contrat de mission (contrat de travail temporaire) ou un contrat d'emploi pénitentiaire, vous devez obligatoirement renseigner un SIRET Etablissement utilisateur."; // $NON-NLS-1$

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Descriptions are resolved once here; the criticity is BLOCKING whatever the input.
     */
    public RuleS21_G00_40_046_CCH_11(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S21.G00.40"); // $NON-NLS-1$
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.046"); // $NON-NLS-1$
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId()
    {
        return ID;
    }

    @Override
    public BlockDescription getContext()
    {
        return context;
    }

    @Override
    public FieldDescription getSubject()
    {
        return this.subject;
    }

    /**
     * Wrapping the block in a zero- or one-element stream makes a null block, a missing field or a
     * non-alphanumeric field all come back as null instead of throwing.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_40_046 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_046Stream =
            ctxtStream.map(b -> b.getField(42)).filter(IMessageFieldAlphanum.class::isInstance) //
                .map(IMessageFieldAlphanum.class::cast) //
                .filter(java.util.Objects::nonNull);
        s21_G00_40_046 = s21_G00_40_046Stream.findFirst().orElse(null);
        return s21_G00_40_046;
    }

    /**
     * The placeholder has no line of its own, so the block's first line is the position reported.
     */
    private int getSubjectBestLineNumber(IMessageBlock context)
    {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // Same null-tolerant pattern as getSubject, here for the index-6 field that decides
        // whether the check applies at all.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_007Stream =
            ctxtStream.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance) //
                .map(IMessageFieldAlphanum.class::cast) //
                .filter(java.util.Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream_1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_046Stream =
            ctxtStream_1.map(b -> b.getField(42)).filter(IMessageFieldAlphanum.class::isInstance) //
                .map(IMessageFieldAlphanum.class::cast) //
                .filter(java.util.Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_046 = s21_G00_40_046Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        // Condition
        Boolean result = Boolean.FALSE;
        // Example: index 6 = "53" with index 42 absent gives false and a failure; index 6 = "01"
        // gives true whatever index 42 holds.
        result =
            Operators.in(s21_G00_40_007, Arrays.asList("03", "53", "54"))
                ? BuiltinFunctions.isPresent(s21_G00_40_046) : true;
        // Consequence
        if (!result)
        {
            // The subject is looked up again so the failure points at the real field whenever one
            // exists.
            if (getSubject(context) == null)
            {
                // A field with the subject's fully qualified id, a null value and the block's
                // first line as position lets RuleFailure still report a location.
                IMessageField<?> tmpMsgField = messageElementFactory.createMessageField(
                    getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult =
                    new RuleFailure(this, tmpMsgField, context, "Pour un contrat de mission (contrat de travail temporaire) ou un contrat d'emploi pénitentiaire, vous devez obligatoirement renseigner un SIRET Etablissement utilisateur.");
            }
            else
            {
                ruleResult =
                    new RuleFailure(this, getSubject(context), context, "Pour un contrat de mission (contrat de travail temporaire) ou un contrat d'emploi pénitentiaire, vous devez obligatoirement renseigner un SIRET Etablissement utilisateur.");
            }
        }
        else
        {
            // Either the code was not one of the three values or the field was present.
            ruleResult = IRule.SUCCESS;
        }
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity()
    {
        return ruleCriticity;
    }

    @Override
    public String getCode()
    {
        return "S21.G00.40.046/" + "CCH-11"; // $NON-NLS-1$
    }

    @Override
    public List<FieldDescription> getUsedData()
    {
        // Callers must not ask this rule for its data list: the call always throws.
        throw new java.lang.UnsupportedOperationException("shouldn't be used"); // $NON-NLS-1$
    }

    @Override
    public MessageElementDescription getDeepestAncestor()
    {
        return deepestAncestor;
    }

}
