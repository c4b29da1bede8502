/*
 * Blocking check on an S89.G00.87 block. When its alphanumeric field at index 6 is absent, the
 * field at index 7 must be present. run reads both fields through separate single-element streams
 * over the block, then evaluates the condition with BuiltinFunctions.isAbsent and isPresent.
 * Descriptors and the MessageElementFactory are resolved once in the constructor. A failure always
 * names the index-6 field as subject: the one getSubject finds, or, when it finds none, a
 * null-valued placeholder at the block's first line.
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

@SuppressWarnings("Duplicates")
public class RuleS89_G00_87_007_CCH_14 implements IRuleWithId, StructureConstants
{
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 595;
    public static final String MESSAGE = "Vous n'avez renseign\u00e9 ni le \"Num\u00e9ro d'inscription au r\u00e9pertoire - S89.G00.87.007\" ni le \"Num\u00e9ro technique temporaire - S89.G00.87.008\". Vous devez au minimum renseigner le NTT.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS89_G00_87_007_CCH_14(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S89.G00.87");
        this.subject = modelAccessor.getFieldDescription("S89.G00.87.007");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Resolved under the block's own id S89.G00.87 and returned unchanged by
        // getDeepestAncestor.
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
        // Line used to locate the placeholder subject. It needs a non-null block.
        return context.getFirstLine();
    }

	@SuppressWarnings({"unused","Convert2Lambda","Anonymous2MethodRef"})
    @Override
    public IRuleResult run(IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s89_G00_87_007Stream = ctxtStream.map(b -> b.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s89_G00_87_007 = s89_G00_87_007Stream.findFirst().orElse(null);
        // A second stream over the same block, because the first one was consumed by findFirst.
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Index 7 is read with the same filters as index 6, so a non-alphanumeric or missing field
        // leaves this local null.
        Stream<IMessageFieldAlphanum> s89_G00_87_008Stream = ctxtStream1.map(b -> b.getField(7))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s89_G00_87_008 = s89_G00_87_008Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;

                // Only the case where both fields are missing fails. An absent index-6 field with
                // a present index-7 field passes. A present index-6 field passes without the
                // index-7 field being looked at.
                result = BuiltinFunctions.isAbsent(s89_G00_87_007)?BuiltinFunctions.isPresent(s89_G00_87_008):true;
                if(result) {
                    ruleResult = IRule.SUCCESS;
                } else if(getSubject(context) == null) {
                    IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                    ruleResult = new RuleFailure(this, subject, context, MESSAGE);
                } else {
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
        return "S89.G00.87.007/CCH-14";
    }

    public List<FieldDescription> getUsedData()
    {
        // Throws on every call, so this rule cannot report its used data.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor()
    {
        return this.deepestAncestor;
    }

}
