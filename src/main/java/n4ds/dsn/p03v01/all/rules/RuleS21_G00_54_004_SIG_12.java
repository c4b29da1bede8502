/*
 * Checks one S21.G00.54 block against an ancestor. From the block it reads a date field and a code
 * field, and it climbs five parent levels to read a date from the ancestor. The rule fails only
 * when all three values are present, the code is outside 37, 92 and 93, both dates pass
 * notEmptyDate, and the block's date does not pass Operators.le against lastDayOfMonth of the
 * ancestor date. run does all the work, the getters describe the rule to the engine, and a failure
 * is reported as non-blocking.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_54_004_SIG_12 implements IRuleWithId, StructureConstants
{

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric id returned by getUniqueId; getCode supplies the textual rule code separately.
     */
    public static final int ID = 368;
    /**
     * Failure text attached to the RuleFailure built in either failure branch of run.
     */
    public final static String MESSAGE =
            "Vous avez renseign\u00e9 une date de fin de p\u00e9riode de rattachement (S21.G00.54.004) sup\u00e9rieure" +
                    " au dernier jour civil du mois principal d\u00e9clar\u00e9 (S20.G00.05.005) pour un autre \u00e9l\u00e9ment de revenu brut diff\u00e9rent de" +
                    " \u00ab\u00a092 - Cotisation patronale frais de sant\u00e9\u00a0\u00bb, \u00ab\u00a093 - Cotisation pr\u00e9voyance et retraite suppl\u00e9mentaire\u00a0\u00bb et \u00ab 37 - Participation et int\u00e9ressement vers\u00e9s imm\u00e9diatement et directement par l'employeur" +
                    "\u00a0\u00bb. Ceci n\u2019est pas admis.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    /**
     * Resolves the block and field descriptions from the model once, so run only walks message
     * instances. The subject description is also what a placeholder field is built from when the
     * real field is missing.
     */
    public RuleS21_G00_54_004_SIG_12(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S21.G00.54");
        this.subject = modelAccessor.getFieldDescription("S21.G00.54.004");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
    }

    @Override
    public int getUniqueId()
    {
        return ID;
    }

    @Override
    public BlockDescription getContext()
    {
        return this.context;
    }

    @Override
    public FieldDescription getSubject()
    {
        return subject;
    }

    /**
     * Re-reads the same field that run tests (getField(3) on the context), keeping only a non-null
     * date value. It returns null when the context is null, the field is absent or the field has
     * another type, and run uses that null to decide whether a placeholder must be created.
     */
    private IMessageFieldDate getSubject(IMessageBlock context)
    {
        // Subject Localization
        IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_54_004 = null;

        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_54_004Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldDate.class::isInstance).
                map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_54_004 = s21_G00_54_004Stream.findFirst().orElse(null);

        return s21_G00_54_004;
    }

    /**
     * Line used to localize a placeholder subject: the context block's first line, since a missing
     * field has no line of its own. The context must be non-null here.
     */
    private int getSubjectBestLineNumber(IMessageBlock context)
    {
        return context.getFirstLine();

    }

    @Override
    public IRuleResult run(IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageBlock rootBlock = ctxt;


        // A stream can be consumed only once, so each lookup below starts from a fresh
        // single-element stream; a null context gives an empty stream, and every value read from
        // it ends up null.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_54_004Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldDate.class::isInstance).
                map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_54_004 = s21_G00_54_004Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        
        // Climbs exactly five getParent levels; if any level has no parent, the filter empties the
        // stream and s20_G00_05_005 stays null, which makes the rule pass.
        Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).
                map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        
        // Code field compared against the excluded list; a missing or non-alphanumeric field
        // reaches Operators.in as null.
        Stream<IMessageFieldAlphanum> s21_G00_54_001Stream = ctxtStream2.map(b -> b.getField(0)).
                filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_54_001 = s21_G00_54_001Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;

        Boolean result = false;

        // Ternary chain where every missing prerequisite falls through to true. For example, code
        // "92" makes Operators.in true, so result is true whatever the dates are; with code "10"
        // and both dates present and non-empty, the outcome is exactly Operators.le of the block
        // date against lastDayOfMonth of the ancestor date.
        result = BuiltinFunctions.isPresent(s21_G00_54_004) && 
        		   (BuiltinFunctions.isPresent(s20_G00_05_005) &&
        	                !Operators.in(s21_G00_54_001, Arrays.asList("37", "92", "93")))
        		       ? ExternalFunctions.notEmptyDate(s21_G00_54_004 == null ? null : s21_G00_54_004) && ExternalFunctions.notEmptyDate(s20_G00_05_005 == null ? null : s20_G00_05_005) ? Operators.le(s21_G00_54_004, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005 == null ? null : s20_G00_05_005)) : true
        		       : true;
        // SUCCESS is a shared constant from IRule, while each failure is a new object carrying
        // this rule, a subject field, the context block and MESSAGE.
        if(result)
        {
            ruleResult = IRule.SUCCESS;
        }
        else if (getSubject(context) == null)
        {
            // When the date field is absent or not a date, a field with a null value is created
            // from the subject description so the failure can still point to a line.
            IMessageField<?> subject  = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),
               null,
               new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_54_004_SIG_12.MESSAGE);
        }
        else
        {
        	// The field actually found in the block is reported as the failure's subject.
        	ruleResult = new RuleFailure(this, getSubject(context), context, RuleS21_G00_54_004_SIG_12.MESSAGE);
        }

        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity()
    {
        return this.ruleCriticity;
    }

    @Override
    public String getCode()
    {
        return "S21.G00.54.004/SIG-12";
    }

 
    @Override
    public List<FieldDescription> getUsedData()
    {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Description set in the constructor from the model's S20.G00.05 entry; run reaches that level
     * by parent links, not through this value.
     */
    @Override
    public MessageElementDescription getDeepestAncestor()
    {
        return this.deepestAncestor;
    }

}
