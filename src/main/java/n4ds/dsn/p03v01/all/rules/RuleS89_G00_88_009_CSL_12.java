/*
 * Checks the same alphanumeric field of an S89.G00.88 block, this time with a pattern. run reads
 * the field at position 8 and passes when it is absent. Otherwise BuiltinFunctions.matchesString
 * must accept the value against [^\s]*, a run of non-whitespace characters. A pass returns
 * IRule.SUCCESS. A failure returns a BLOCKING RuleFailure with MESSAGE, attached to the found
 * field or to a placeholder built from the field description. getSubject(IMessageBlock) repeats
 * run's lookup for the failure path.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_88_009_CSL_12 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Duplicates the literal 614 in getUniqueId, so the two values must be kept equal.
     */
    public static final int ID = 614;
    public static final String MESSAGE = "Le caractère « espace » est interdit dans la composition du numéro technique temporaire.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS89_G00_88_009_CSL_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.88");
        this.subject = modelAccessor.getFieldDescription("S89.G00.88.009");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.88");
        // Failures of this rule are reported as BLOCKING through getCriticity.
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return 614;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns null for a null block, and also when position 8 holds no field or a field that is
     * not alphanumeric.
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
     * Anchors a placeholder field at the block's first line, so a non-null block is required.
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
        // With the pattern applied to the whole value, "12AB34" holds only non-whitespace
        // characters and matches, while "12 34" contains a space that the negated class cannot
        // cover, so it fails. The * also admits an empty value. An absent field makes the ternary
        // yield true.
        temp0 = ((BuiltinFunctions.isPresent(s89_G00_88_009))) ? ((BuiltinFunctions.matchesString(((s89_G00_88_009==null?null:s89_G00_88_009)), ("[^\\s]*"))))
            : (true);
        if (temp0) {
            result0 = IRule.SUCCESS;
        } else {
            // Without a field in the block, the failure gets a null-valued field built from the
            // subject's full id at the block's first line. Otherwise it carries the real field.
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
        return "S89.G00.88.009/CSL-12";
    }

    /**
     * Throws UnsupportedOperationException on any call, so no used-data list is available from
     * this rule.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
