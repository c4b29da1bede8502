/*
 * Validates an S21.G00.40 block by requiring its field at index 42 to be present whenever the
 * field at index 6 equals 08, and passing in every other case. run extracts both fields through
 * single-element streams, computes the condition and maps a false result to a blocking
 * RuleFailure. The failure is attached to the index-42 field when getSubject finds it, or else to
 * a placeholder with a null value localized at the first line of the block. Id 256, code
 * S21.G00.40.046/CCH-12 and the descriptions are fixed once the constructor has run.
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

/**
 * All fields are final and run never writes to them, so results depend only on the block passed
 * in.
 */
public class RuleS21_G00_40_046_CCH_12 implements IRuleWithId, StructureConstants
{

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 256;

    /**
     * The same sentence appears as a literal in both failure branches of run; keep the three
     * copies identical when editing.
     */
    public static final String MESSAGE = "Pour un contrat à durée indéterminée intérimaire, vous devez obligatoirement renseigner un SIRET Etablissement utilisateur."; // $NON-NLS-1$

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Looks up the block and field descriptions by identifier once; the rule is always BLOCKING.
     */
    public RuleS21_G00_40_046_CCH_12(StandardAccessor modelAccessor)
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
     * Returns null rather than throwing when the block is null or its index-42 field is missing or
     * not alphanumeric, which is what lets run choose between the real field and a placeholder.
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
     * Used only for the placeholder position, since an absent field has no line to report.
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
        // Index 6 is read the same null-tolerant way; a missing value comes back as null and goes
        // to Operators.eq as null.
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
        // Only an exact match with 08 makes presence mandatory. Example: index 6 = "08" with index
        // 42 absent yields false and a failure; index 6 = "03" yields true here, that case being
        // left to other checks.
        result = Operators.eq(s21_G00_40_007, "08") ? BuiltinFunctions.isPresent(s21_G00_40_046) : true;
        // Consequence
        if (!result)
        {
            // Rereads the field rather than reusing the local value, so the decision follows
            // getSubject's own lookup.
            if (getSubject(context) == null)
            {
                IMessageField<?> tmpMsgField = messageElementFactory.createMessageField(
                    getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult =
                    new RuleFailure(this, tmpMsgField, context, "Pour un contrat à durée indéterminée intérimaire, vous devez obligatoirement renseigner un SIRET Etablissement utilisateur.");
            }
            else
            {
                ruleResult =
                    new RuleFailure(this, getSubject(context), context, "Pour un contrat à durée indéterminée intérimaire, vous devez obligatoirement renseigner un SIRET Etablissement utilisateur.");
            }
        }
        else
        {
            // Shared success result, returned when the field is present or the code is not 08.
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
        return "S21.G00.40.046/" + "CCH-12"; // $NON-NLS-1$
    }

    @Override
    public List<FieldDescription> getUsedData()
    {
        // Always throws UnsupportedOperationException, so this rule offers no list of used data.
        throw new java.lang.UnsupportedOperationException("shouldn't be used"); // $NON-NLS-1$
    }

    @Override
    public MessageElementDescription getDeepestAncestor()
    {
        return deepestAncestor;
    }

}
