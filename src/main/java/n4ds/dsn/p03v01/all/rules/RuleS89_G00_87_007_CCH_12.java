/*
 * Blocking check on an S89.G00.87 block. It reads the alphanumeric field at index 6 of the block
 * and fails when that field equals either "1999999999999" or "2999999999999". The constructor
 * resolves the block and field descriptors once from the StandardAccessor, and the public getters
 * hand them to the engine. On failure the result carries the field that the private getSubject
 * finds. When no such field exists, it carries a null-valued field built by the
 * MessageElementFactory and placed at the block's first line.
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

@SuppressWarnings("Duplicates")
public class RuleS89_G00_87_007_CCH_12 implements IRuleWithId, StructureConstants
{
    /**
     * Always BLOCKING: the constructor sets it and nothing changes it afterwards.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 593;
    /**
     * Every RuleFailure this rule returns carries this text unchanged, whichever failure branch
     * built it.
     */
    public static final String MESSAGE = "Pour ce salari\u00e9, vous avez renseign\u00e9 un NIR dont les 12 derniers chiffre sont \u00e0 '9'. Ceci est interdit. SI vous ne connaissez pas le NIR du salari\u00e9, veuillez renseigner un Num\u00e9ro Technique Temporaire (S89.G00.87.008) et ne pas renseigner de NIR.";

    /**
     * Looked up with getFieldDescription under the id S89.G00.87, the same id used for context,
     * and returned as is by getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS89_G00_87_007_CCH_12(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S89.G00.87");
        this.subject = modelAccessor.getFieldDescription("S89.G00.87.007");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.87");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId()
    {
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

    @SuppressWarnings("unused")
    private IMessageFieldAlphanum getSubject(IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s89_G00_87_007 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s89_G00_87_007Stream = ctxtStream.map(b -> b.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s89_G00_87_007 = s89_G00_87_007Stream.findFirst().orElse(null);
        return s89_G00_87_007;
    }

    @SuppressWarnings("unused")
    private int getSubjectBestLineNumber(IMessageBlock context)
    {
        // Only used to place the placeholder subject that a failure gets when the block has no
        // field at index 6.
        return context.getFirstLine();
    }

	@SuppressWarnings({"unused","Convert2Lambda","Anonymous2MethodRef"})
    @Override
    public IRuleResult run(IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // The same lookup as getSubject, done inline. A stream is consumed by findFirst, so each
        // lookup builds its own.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s89_G00_87_007Stream = ctxtStream.map(b -> b.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s89_G00_87_007 = s89_G00_87_007Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;

                // Passes only when the value differs from both literals. For example,
                // "1999999999999" makes the first eq true, so result becomes false and a failure
                // follows. "1234567890123" differs from both, so the rule returns SUCCESS.
                result = !Operators.eq((IMessageField) s89_G00_87_007, "1999999999999") && !Operators.eq((IMessageField) s89_G00_87_007, "2999999999999");
                if(result) {
                    ruleResult = IRule.SUCCESS;
                } else if(getSubject(context) == null) {
                    IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                    ruleResult = new RuleFailure(this, subject, context, MESSAGE);
                } else {
                    // Repeats the lookup through getSubject instead of reusing the local, so this
                    // branch reports exactly what getSubject returns.
                    ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
                }

        return ruleResult;
    }

    public RuleCriticity getCriticity()
    {
        return this.ruleCriticity;
    }

	@Override
    public String getCode()
    {
        return "S89.G00.87.007/CCH-12";
    }

    /**
     * Any call throws, so the engine must not ask this rule for its used data.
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
