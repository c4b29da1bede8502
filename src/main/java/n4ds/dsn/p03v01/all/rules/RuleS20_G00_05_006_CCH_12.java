/*
 * Checks one S20.G00.05 block: unless its alphanumeric field at position 1 is "03" or "04", the
 * alphanumeric field at position 5 must be absent. The constructor resolves the block and field
 * descriptions once from the StandardAccessor, and run() evaluates each context block on its own.
 * A pass returns the shared IRule.SUCCESS. A failure returns a blocking RuleFailure with MESSAGE,
 * attached to the position 5 field, or to a factory-made placeholder on the block's first line
 * when that lookup gives null.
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
 * This rule enforce that data {@code S20.G00.05.006} is absent
 * when {@code S20.G00.05.002} is not '03' or '04'.
 */
public class RuleS20_G00_05_006_CCH_12 implements IRuleWithId,StructureConstants
{
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identity returned by getUniqueId; the sibling rule classes use 27 and 28.
     */
    public static final int ID = 29;

    /**
     * Attached unchanged to every RuleFailure this rule builds.
     */
    public static final String MESSAGE = "Vous avez renseigné une rubrique \"Identifiant de la déclaration annulée ou remplacée - S20.G00.05.006\" alors que la rubrique \"Type de la déclaration - S20.G00.05.002\" est renseignée avec une autre valeur que \"03 - déclaration annule et remplace intégral\" ou \"04 - déclaration annule\". Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Descriptions are looked up once by dotted identifier, so building the rule fails early if
     * the accessor lacks them.
     */
    public RuleS20_G00_05_006_CCH_12(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S20.G00.05");
        this.subject = modelAccessor.getFieldDescription("S20.G00.05.006");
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
     * Reads position 5, keeping it only if it is alphanumeric; a null block, an empty slot or
     * another field type give null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s20_G00_05_006 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s20_G00_05_006Stream = ctxtStream.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s20_G00_05_006 = s20_G00_05_006Stream.findFirst().orElse(null);
        return s20_G00_05_006;
    }
    /**
     * Dereferences the block without a check, which is acceptable only because run() calls it on
     * the failure path alone.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {return context.getFirstLine(); }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // Position 1 holds the value that decides whether the absence check applies.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s20_G00_05_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s20_G00_05_002 = s20_G00_05_002Stream.findFirst().orElse(null);
        Stream<IMessageBlock> fieldBlocks = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Read here only to be tested for absence; its value is never compared.
        Stream<IMessageFieldAlphanum> s20_G00_05_006Stream = fieldBlocks.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s20_G00_05_006 = s20_G00_05_006Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null; Boolean result = false;
        // The negated membership test makes the absence check apply to every value except "03" and
        // "04". For example, "01" with position 5 filled fails, "03" with position 5 filled
        // passes, and "01" with position 5 empty passes.
        result = (!(Operators.in(s20_G00_05_002,Arrays.asList("03","04"))) ? BuiltinFunctions.isAbsent(s20_G00_05_006) : true);
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // A null lookup result gets a placeholder field at the block's first line, so the
            // RuleFailure always has a field to report.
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
        return "S20.G00.05.006/CCH-12";
    }

    /**
     * Always throws, so callers must not query this rule for its used data.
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
