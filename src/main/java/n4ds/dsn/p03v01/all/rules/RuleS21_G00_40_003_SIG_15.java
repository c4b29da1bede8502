/*
 * Checks one block of a message by reading two alphanumeric fields from the block given to run.
 * When the field at position 2 equals "02", the field at position 1 must equal "05"; any other
 * value at position 2 passes. A pass returns the shared IRule.SUCCESS. A failure returns a
 * RuleFailure holding MESSAGE, the block and the position-2 field. When that field is absent, a
 * placeholder built by the MessageElementFactory takes its place. The constructor resolves the
 * descriptions once, and run only reads its argument and these final fields.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_003_SIG_15  implements IRuleWithId, StructureConstants
{

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 185;
    public static final String MESSAGE = "Le statut conventionnel du salarié n'est pas compatible avec son statut catégoriel. Le statut catégoriel \"extension cadre pour retraite complémentaire\" n'est autorisé que pour les professions intermédiaires (technicien, contremaître, agent de maîtrise, clergé).";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    public RuleS21_G00_40_003_SIG_15(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.003");
        this.messageElementFactory  = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        // getCriticity reports failures of this rule as NOT_BLOCKING.
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext()
    {
        return this.context;
    }

    public FieldDescription getSubject()
    {
        return this.subject;
    }

    /**
     * Repeats the extraction run does for position 2. It returns null when the block is null, the
     * slot is empty, or the slot holds a field that is not IMessageFieldAlphanum; run uses the
     * result to choose the failure's subject.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum field003 = null;
        // A stream of zero or one block lets a null context end in an empty result rather than an
        // exception.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // isInstance is false for null, so empty slots are dropped before findFirst, which would
        // throw on a null element.
        Stream<IMessageFieldAlphanum> field003Stream = ctxtStream.map(b -> b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        field003 = field003Stream.findFirst().orElse(null);
        return field003;
    }

    /**
     * Gives the location of a placeholder subject, which is the first line of the block; the
     * context must not be null.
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
        // field003 ends up null when position 2 is empty or not alphanumeric.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> field003Stream = ctxtStream.map(b -> b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum field003 = field003Stream.findFirst().orElse(null);
        // The second field needs a fresh stream because the first stream is used up by findFirst.
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> field002Stream = ctxtStream1.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum field002 = field002Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // Only "02" in field003 triggers the check. For example, "02" with field002 "05" gives
        // true, "02" with "03" gives false, and "01" gives true whatever field002 holds.
        result = Operators.eq((IMessageField) field003, "02") ? Operators.eq((IMessageField) field002, "05")
                : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
        } else {
            ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.003/SIG-15";
    }

    /**
     * This rule gives no list of used data; every call throws UnsupportedOperationException.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
