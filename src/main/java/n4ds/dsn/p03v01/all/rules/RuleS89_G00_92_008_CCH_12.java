/*
 * Checks one S89.G00.92 block against a blocking rule linking three of its fields. The .008 field
 * must be present exactly when .002 holds "50" and .018 is absent. The engine passes the block to
 * run, which reads the three fields by position, evaluates that equivalence and returns
 * IRule.SUCCESS or a RuleFailure with the fixed message. When .008 is missing, the private
 * getSubject overload returns null, and run builds an empty .008 field located at the block's
 * first line so the failure still has a position. The descriptors resolved in the constructor
 * serve the public accessors the engine reads.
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

/**
 * The engine identifies this check both by the numeric ID and by the code string returned from
 * getCode.
 */
public class RuleS89_G00_92_008_CCH_12 implements IRuleWithId, StructureConstants
{

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 670;
    /**
     * Same French text that run passes to each RuleFailure; it spells out the three field
     * combinations that fail.
     */
    public static final String MESSAGE = "Vous avez déclaré la rubrique « Type du taux de prélèvement à la source - S89.G00.92.008 » alors que la rubrique « Code de base spécifique - S89.G00.92.002 » est renseignée avec une valeur différente de « 50 - Assiette brute déplafonnée » ou alors vous n'avez pas déclaré la rubrique « Type du taux de prélèvement à la source - S89.G00.92.008 » alors que vous avez renseigné la rubrique « Code de base spécifique - S89.G00.92.002 » avec la valeur « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » est absente, ou alors vous avez déclaré la rubrique « Type du taux de prélèvement à la source - S89.G00.92.008 » alors que vous avez renseigné la rubrique « Code de base spécifique - S89.G00.92.002 » avec la valeur « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » est présente. Ceci n'est pas admis.";
    /**
     * Resolved through getFieldDescription with the block's own id, and handed back unchanged by
     * getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * All descriptors are resolved once per rule instance, so run only reads the block it is
     * given; criticity is fixed to BLOCKING here.
     */
    public RuleS89_G00_92_008_CCH_12(final StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S89.G00.92");
        this.subject = modelAccessor.getFieldDescription("S89.G00.92.008");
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
     * Looks up .008 again from position 7 of the block. It returns null when the block is null,
     * the slot is empty, or the slot holds something other than an alphanumeric field, and run
     * uses that null to choose how to report the failure.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s89_G00_92_008 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt==null?Stream.empty():Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s89_G00_92_008Stream;
        s89_G00_92_008Stream = ctxtStream.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s89_G00_92_008 = s89_G00_92_008Stream.findFirst().orElse(null);
        return s89_G00_92_008;
    }


    /**
     * With no .008 line to point at, a failure about a missing .008 is placed on the block's first
     * line.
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
        Stream<IMessageBlock> ctxtStream002 = (ctxt==null?Stream.empty():Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s89_G00_92_002Stream;
        // Position 1 is read as .002; an empty or non-alphanumeric slot yields null here.
        s89_G00_92_002Stream = ctxtStream002.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s89_G00_92_002 = s89_G00_92_002Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream018 = (ctxt==null?Stream.empty():Stream.of(ctxt));
        Stream<IMessageFieldNum> s89_G00_92_018Stream;
        // .018 is read from position 17 as a numeric field; only its presence matters to the
        // condition, not its amount.
        s89_G00_92_018Stream = ctxtStream018.map(b -> b.getField(17)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum s89_G00_92_018 = s89_G00_92_018Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream008 = (ctxt==null?Stream.empty():Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s89_G00_92_008Stream;
        // Same lookup as getSubject, done inline so the condition has its own .008 value.
        s89_G00_92_008Stream = ctxtStream008.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s89_G00_92_008 = s89_G00_92_008Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // The rule holds when both sides agree. Example: .002 = "50" with .018 absent makes the
        // left side true, so .008 must be present. With .002 = "10", or with .018 given, the left
        // side is false and .008 must be absent. So .002 = "50", .018 absent and .008 absent gives
        // true == false, which is a failure.
        result = ((BuiltinFunctions.isPresent(s89_G00_92_002) && Operators.eq((IMessageField) s89_G00_92_002, "50") && BuiltinFunctions.isAbsent(s89_G00_92_018)) == BuiltinFunctions.isPresent(s89_G00_92_008));
        if (result)
        {
            ruleResult = IRule.SUCCESS;
        }
        else if (getSubject(context) == null)
        {
            // Reached when .008 is required but missing. The factory creates a null-valued field
            // from the subject descriptor's full id and the first-line localizer, so the failure
            // names the absent field at a real location.
            final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult =  new RuleFailure(this, subject, context, "Vous avez déclaré la rubrique « Type du taux de prélèvement à la source - S89.G00.92.008 » alors que la rubrique « Code de base spécifique - S89.G00.92.002 » est renseignée avec une valeur différente de « 50 - Assiette brute déplafonnée » ou alors vous n'avez pas déclaré la rubrique « Type du taux de prélèvement à la source - S89.G00.92.008 » alors que vous avez renseigné la rubrique « Code de base spécifique - S89.G00.92.002 » avec la valeur « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » est absente, ou alors vous avez déclaré la rubrique « Type du taux de prélèvement à la source - S89.G00.92.008 » alors que vous avez renseigné la rubrique « Code de base spécifique - S89.G00.92.002 » avec la valeur « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » est présente. Ceci n'est pas admis." );
        }
        else
        {
            // Reached when .008 is declared but not allowed, e.g. .002 = "10"; the failure points
            // at the declared field itself.
            ruleResult =  new RuleFailure(this, getSubject(context), context, "Vous avez déclaré la rubrique « Type du taux de prélèvement à la source - S89.G00.92.008 » alors que la rubrique « Code de base spécifique - S89.G00.92.002 » est renseignée avec une valeur différente de « 50 - Assiette brute déplafonnée » ou alors vous n'avez pas déclaré la rubrique « Type du taux de prélèvement à la source - S89.G00.92.008 » alors que vous avez renseigné la rubrique « Code de base spécifique - S89.G00.92.002 » avec la valeur « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » est absente, ou alors vous avez déclaré la rubrique « Type du taux de prélèvement à la source - S89.G00.92.008 » alors que vous avez renseigné la rubrique « Code de base spécifique - S89.G00.92.002 » avec la valeur « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » est présente. Ceci n'est pas admis." );
        }
        return ruleResult;
    }

    public   RuleCriticity getCriticity()
    {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.92.008/CCH-12";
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
