/*
 * Enforces a two-way pairing inside one S21.G00.40 block: field S21.G00.40.004 is one of 463a to
 * 463e (either letter case) exactly when field S21.G00.40.005 is 06, 07, 08 or 09. run fetches
 * both fields, tests each against its list and compares the two outcomes. It returns IRule.SUCCESS
 * on agreement, otherwise a BLOCKING RuleFailure with MESSAGE attached to field .005. If .005 is
 * absent, run attaches the failure to an element built for that field. Descriptions, factory and
 * criticity are prepared once in the constructor and only read afterwards.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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
 * Instances hold only final fields filled by the constructor. Each run call works from its block
 * argument and locals.
 */
public class RuleS21_G00_40_005_CCH_13 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier returned by getUniqueId; getCode carries the text code.
     */
    public final static int ID = 186;
    /**
     * Single failure text used for both directions of the mismatch; run does not vary it.
     */
    public final static String MESSAGE = "Soit vous avez renseigné la rubrique \"Code PCS-ESE - S21.G00.40.004\" avec la valeur \"463a\", \"463b\", \"463c\", \"463d\" ou \"463e\" sans renseigner la rubrique \"Code complément PCS-ESE - S21.G00.40.005\" avec la valeur \"06 - représentant exclusif\" ou \"07 - représentant multicarte\" ou \"08 - autre représentant\" ou \"09 - Vendeur à domicile indépendant (VDI)\", soit vous avez renseigné la rubrique \"Code complément PCS-ESE - S21.G00.40.005\" avec la valeur \"06 - représentant exclusif\" ou \"07 - représentant multicarte\" ou \"08 - autre représentant\" ou \"09 - Vendeur à domicile indépendant (VDI)\" sans renseigner la rubrique \"Code PCS-ESE - S21.G00.40.004\" avec la valeur \"463a\", \"463b\", \"463c\", \"463d\" ou \"463e\". Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Looks up the S21.G00.40 block and S21.G00.40.005 field descriptions by id once. It also
     * builds the factory later used to create an absent subject field.
     */
    public RuleS21_G00_40_005_CCH_13(StandardAccessor modelAccessor)
    {
        this.context    = modelAccessor.getBlockDescription   ("S21.G00.40");
        this.subject    = modelAccessor.getFieldDescription   ("S21.G00.40.005");

        this.messageElementFactory = new MessageElementFactory(modelAccessor);

        this.modelAccessor = modelAccessor;

        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");

        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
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
     * Returns field index 4 (S21.G00.40.005 in run) only when it is an alphanumeric field. A null
     * block, an absent field or another field type all give null, which run uses to choose its
     * failure form.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context)
    {
        IMessageBlock ctxt              = context;
        IMessageFieldAlphanum s21_G00_40_005   = null;
        Stream<IMessageBlock> ctxtStream        = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_005Stream
                                        = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        s21_G00_40_005          = s21_G00_40_005Stream.findFirst().orElse(null);

        return s21_G00_40_005;
    }

    /**
     * A built subject field gets the block's first line as its location.
     */
    private int getSubjectBestLineNumber(IMessageBlock context)
    {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context)
    {
        IMessageBlock ctxt              = context;
        IMessageBlock root              = ctxt;
        Stream<IMessageBlock> ctxtStream        = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Index 3 is S21.G00.40.004. Wrapping the possibly null block in a stream yields null
        // instead of failing on a null block or on a field of another type.
        Stream<IMessageFieldAlphanum> s21_G00_40_004Stream
                                        = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s21_G00_40_004
                                        = s21_G00_40_004Stream.findFirst().orElse(null);

        Stream<IMessageBlock> ctxtStream1        = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_005Stream
                                        = ctxtStream1.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s21_G00_40_005
                                        = s21_G00_40_005Stream.findFirst().orElse(null);

        IRuleResult ruleResult          = null;

        Boolean result                  = false;

        // The code list has ten entries, each letter a to e in both cases, while the complement
        // list is digits only. Examples: .004 = 463c with .005 = 07 makes both tests true and
        // passes. .004 = 463c with .005 = 10 gives true == false. .004 = 481a with .005 = 08 gives
        // false == true. Both of the last two fail. A block matching neither list passes.
        result = ( ( Operators.in(s21_G00_40_004, Arrays.asList("463a","463b","463c","463d","463e","463A","463B","463C","463D","463E")) ) == ( Operators.in(s21_G00_40_005, Arrays.asList("06","07","08","09")) ) );

        if (result)
            ruleResult = IRule.SUCCESS;

        else if (getSubject(context) == null)
        {
            // No alphanumeric .005 exists to attach the failure to. A field is created from the
            // subject's full id with value null and a SequentialLocalizer at the block's first
            // line.
            IMessageField<?> subject
                                        = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult                  = new RuleFailure(this, subject, context, MESSAGE);
        }
        else
        {
            // The existing .005 field carries the failure, even when it is the .004 value that
            // breaks the pairing.
            ruleResult                  = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity()
    {
        // Set to BLOCKING in the constructor and never changed.
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // Text code built from the subject field id and the check tag, distinct from the numeric
        // ID.
        return "S21.G00.40.005/CCH-13";
    }

    public List<FieldDescription> getUsedData()
    {
        // Throws UnsupportedOperationException on every call instead of listing the fields read.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
