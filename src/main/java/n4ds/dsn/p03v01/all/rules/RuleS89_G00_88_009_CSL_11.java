/*
 * Checks one alphanumeric field of an S89.G00.88 block. run reads the field from the block and
 * passes when it is absent. Otherwise the piece that BuiltinFunctions.substring returns for
 * arguments 1 and 1 must be "1" or "2". A pass returns the shared IRule.SUCCESS. A failure returns
 * a BLOCKING RuleFailure that carries this rule, the field (or a placeholder built from its
 * description), the block and MESSAGE. getSubject(IMessageBlock) repeats run's lookup so the
 * failure path can find the field again.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_88_009_CSL_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Must stay equal to the literal 613 that getUniqueId returns, because the two values are
     * written separately.
     */
    public static final int ID = 613;
    public static final String MESSAGE = "Le NTT que vous avez renseigné ne commence pas par un \"1\" ou un \"2\". Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS89_G00_88_009_CSL_11(StandardAccessor modelAccessor) {
        // The descriptions fetched here are what getContext, getSubject and getDeepestAncestor
        // hand to the engine. They are read once, so the rule instance is bound to this accessor's
        // model.
        this.context = modelAccessor.getBlockDescription("S89.G00.88");
        this.subject = modelAccessor.getFieldDescription("S89.G00.88.009");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.88");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return 613;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Reads the value at field position 8 and keeps it only if it is an IMessageFieldAlphanum. A
     * null block gives an empty stream and so null, as does a missing field or a field of another
     * type.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageFieldAlphanum s89_G00_88_009;
        {
            Stream<IMessageBlock> blockStream = (context==null ? Stream.empty() : Stream.of(context));
            Stream<IMessageFieldAlphanum> s89_G00_88_009Stream = blockStream
                .map(b -> b.getField(8))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
            ;
            s89_G00_88_009 = s89_G00_88_009Stream.findFirst().orElse(null);
        }

        return s89_G00_88_009;
    }


    /**
     * The failure report points at the line where the block starts, so the block must be non-null
     * here.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageFieldAlphanum s89_G00_88_009;
        {
            IMessageBlock root = context;
            Stream<IMessageBlock> blockStream = (context==null ? Stream.empty() : Stream.of(context));
            Stream<IMessageFieldAlphanum> s89_G00_88_009Stream = blockStream
                .map(b -> b.getField(8))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
            ;
            s89_G00_88_009 = s89_G00_88_009Stream.findFirst().orElse(null);
        }

        IRuleResult result0 = null;
        Boolean temp0 = false;
        // If substring yields the leading character, "1234" gives "1" and passes, while "3456"
        // gives "3", which is not in the list, and fails. When isPresent reports the field absent,
        // the ternary yields true and the rule passes.
        temp0 = ((BuiltinFunctions.isPresent(s89_G00_88_009))) ? ((Operators.in(
            (BuiltinFunctions.substring(((s89_G00_88_009==null?null:s89_G00_88_009)), (BigDecimal.valueOf(1)), (BigDecimal.valueOf(1)))), (Arrays.asList("1", "2")))))
            : (true);
        if (temp0) {
            result0 = IRule.SUCCESS;
        } else {
            // A failure needs a field to point at. When the block has none, createMessageField
            // builds one from the subject description's full id with a null value, placed at the
            // block's first line by SequentialLocalizer. Otherwise the field found in the block is
            // attached.
            if (getSubject(context) == null) {
               IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
               result0 = new RuleFailure(this, subject,context, MESSAGE);
            } else {
                result0 = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        return result0;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.88.009/CSL-11";
    }

    /**
     * Every call throws UnsupportedOperationException, so this rule gives callers no list of used
     * data.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
