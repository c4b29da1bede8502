/*
 * Checks one S20.G00.05 block: when its alphanumeric field at position 0 holds "04", "05", "07",
 * "08" or "10", the numeric field at position 2 must equal 11. The constructor resolves the
 * descriptions once through the StandardAccessor, and run() evaluates each context block
 * independently. A pass returns the shared IRule.SUCCESS. A failure returns a blocking RuleFailure
 * with MESSAGE, pointing at the numeric field, or at a factory-made placeholder on the block's
 * first line when that field cannot be read.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * This rule enforce to send {@code 11} for data {@code S20.G00.05.003} when
 * declaration type corresponds to following values in data {@code S20.G00.05.001} :
 * <ul>
 * <li>07 : Signalement Fin de contrat de travail unique</li>
 * <li>08 : Signalement Amorçage des données variables</li>
 * <li>10 : Signalement Déclaration préalable à l’embauche</li>
 * <li>05 : Signalement Reprise suite à arrêt de travail</li>
 * <li>04 : Signalement Arrêt de travail</li>
 * </ul>
 */
public class RuleS20_G00_05_003_CCH_11 implements IRuleWithId,StructureConstants
{
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identity returned by getUniqueId; it differs from the values used by the sibling rule
     * classes (27 and 29).
     */
    public static final int ID = 28;

    /**
     * The same text is reported for every failure, whichever of the five listed values triggered
     * the check.
     */
    public static final String MESSAGE = "Vous avez déclaré un numéro de fraction différent de « 11 » alors que la nature de la déclaration est renseignée avec les valeurs « 04 - Signalement Arrêt de travail », « 05 - Signalement Reprise suite à arrêt de travail », « 07 - Signalement Fin du contrat de travail unique », « 08 - Signalement Amorçage des données variables » ou « 10 - Signalement Déclaration préalable à l'embauche ». Ceci n’est pas admis.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * The constructor performs only lookups and holds no per-message state, so one instance can
     * evaluate many blocks in turn.
     */
    public RuleS20_G00_05_003_CCH_11(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S20.G00.05");
        this.subject = modelAccessor.getFieldDescription("S20.G00.05.003");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return this.context;
    }

    @Override
    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Reads position 2, but keeps it only if it is an IMessageFieldNum. A non-numeric or missing
     * field, or a null block, gives null, which sends run() to the placeholder branch on failure.
     */
    private IMessageFieldNum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldNum s20_G00_05_003 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s20_G00_05_003Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        s20_G00_05_003 = s20_G00_05_003Stream.findFirst().orElse(null);
        return s20_G00_05_003;
    }
    /**
     * Needs a non-null block and is only reached on the failure path of run().
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {return context.getFirstLine(); }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Position 0 carries the value that decides whether the rule applies; it is read as
        // alphanumeric text for the membership test.
        Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
        Stream<IMessageBlock> fieldBlocks = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // The same numeric field that getSubject reads is taken again here, for the value
        // comparison.
        Stream<IMessageFieldNum> s20_G00_05_003Stream = fieldBlocks.map(b -> b.getField(2)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum s20_G00_05_003 = s20_G00_05_003Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null; Boolean result = false;
        // The comparison is against BigDecimal 11, not a string. For example, "07" with 11 passes,
        // "07" with 12 fails, and "01" passes with any value at position 2, because the ternary
        // falls through to true.
        result = (Operators.in(s20_G00_05_001,Arrays.asList("04","05","07","08","10")) ? Operators.eq(s20_G00_05_003,BigDecimal.valueOf(11L)) : true);
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // The fallback builds an empty field at the block's first line, so the failure can
            // still be reported when the numeric field is not readable.
            if (getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this,(IMessageField<?>)subject,context,MESSAGE);
            } else {
                ruleResult = new RuleFailure(this,getSubject(context),context,MESSAGE);
            }
        }
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }


    @Override
    public String getCode() {
        return "S20.G00.05.003/CCH-11";
    }

    /**
     * Always throws UnsupportedOperationException, so nothing may rely on this method for this
     * rule.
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
