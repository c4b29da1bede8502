/*
 * Checks one S89.G00.92 block so that the .009 field appears exactly when .008 is present and
 * equals "01". run reads .008 from position 7 as an alphanumeric field and .009 from position 8 as
 * a numeric field. It compares the two conditions and returns IRule.SUCCESS or a blocking
 * RuleFailure with the fixed message. If .009 is absent, the failure carries a null-valued .009
 * field created at the block's first line; otherwise it points at the declared .009.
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

public class RuleS89_G00_92_009_CCH_11 implements IRuleWithId, StructureConstants
{

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 671;
    /**
     * Text attached to every failure: .009 is required when .008 is "01" and forbidden otherwise.
     */
    public static final String MESSAGE = "Si vous avez déclaré le « Type du taux de prélèvement à la source – S89.G00.92.008 » égal à « 01 – Taux transmis par la DGFIP », cette rubrique est obligatoire. Dans le cas contraire elle est interdite.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Descriptors are resolved once here, so run reads only the block passed in; criticity is
     * fixed to BLOCKING.
     */
    public RuleS89_G00_92_009_CCH_11(final StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S89.G00.92");
        this.subject = modelAccessor.getFieldDescription("S89.G00.92.009");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.92");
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
     * Returns .009 from position 8, or null when the block is null or that slot is empty or not
     * numeric. run uses the null to decide whether a field must be created for the failure.
     */
    private IMessageFieldNum getSubject(final IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageFieldNum s89_G00_92_009 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt==null?Stream.empty():Stream.of(ctxt));
        Stream<IMessageFieldNum> s89_G00_92_009Stream;
        s89_G00_92_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        s89_G00_92_009 = s89_G00_92_009Stream.findFirst().orElse(null);
        return s89_G00_92_009;
    }


    /**
     * A missing .009 has no line of its own, so its failure is placed on the block's first line.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context)
    {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream008 = (ctxt==null?Stream.empty():Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s89_G00_92_008Stream;
        s89_G00_92_008Stream = ctxtStream008.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s89_G00_92_008 = s89_G00_92_008Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream009 = (ctxt==null?Stream.empty():Stream.of(ctxt));
        Stream<IMessageFieldNum> s89_G00_92_009Stream;
        // Only the presence of .009 is tested, never its numeric value.
        s89_G00_92_009Stream = ctxtStream009.map(b -> b.getField(8)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum s89_G00_92_009 = s89_G00_92_009Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Example: .008 = "01" with .009 missing gives true == false, a failure. .008 = "02" or
        // absent with .009 given gives false == true, also a failure. .008 absent with .009 absent
        // succeeds.
        result = ((BuiltinFunctions.isPresent(s89_G00_92_008) && Operators.eq((IMessageField) s89_G00_92_008, "01")) == BuiltinFunctions.isPresent(s89_G00_92_009));
        if (result)
        {
            ruleResult = IRule.SUCCESS;
        }
        else if (getSubject(context) == null)
        {
            // Reached when .009 is required but missing. The factory builds a null-valued .009
            // field from the subject descriptor's full id, located at the block's first line.
            final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult =  new RuleFailure(this, subject, context, "Si vous avez déclaré le « Type du taux de prélèvement à la source – S89.G00.92.008 » égal à « 01 – Taux transmis par la DGFIP », cette rubrique est obligatoire. Dans le cas contraire elle est interdite." );
        }
        else
        {
            // Reached when .009 is present but forbidden, e.g. .008 = "02"; the failure points at
            // the declared field.
            ruleResult =  new RuleFailure(this, getSubject(context), context, "Si vous avez déclaré le « Type du taux de prélèvement à la source – S89.G00.92.008 » égal à « 01 – Taux transmis par la DGFIP », cette rubrique est obligatoire. Dans le cas contraire elle est interdite." );
        }
        return ruleResult;
    }

    public   RuleCriticity getCriticity()
    {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.92.009/CCH-11";
    }

    /**
     * Always throws UnsupportedOperationException, so callers cannot use it to list the fields
     * this rule reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor()
    {
        return this.deepestAncestor;
    }


}
