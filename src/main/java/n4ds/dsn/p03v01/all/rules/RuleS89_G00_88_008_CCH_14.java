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

public class RuleS89_G00_88_008_CCH_14 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 609;

    /**
     * French text attached unchanged to every failure of this rule.
     */
    public static final String MESSAGE = "Vous n'avez renseigné ni le \"Numéro d'inscription au répertoire - S89.G00.89.007\" ni le \"Numéro technique temporaire - S89.G00.89.008\". Vous devez au minimum renseigner le NTT.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * All lookups use fixed identifier strings and run once, so every run reuses the same
     * descriptions.
     */
    public RuleS89_G00_88_008_CCH_14(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S89.G00.88");
        subject = modelAccessor.getFieldDescription("S89.G00.88.008");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S89.G00.88");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Field index 7, kept only if it is an IMessageFieldAlphanum; null when the block is null or
     * the field is missing or of another type.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s89_G00_88_008 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s89_G00_88_008Stream = ctxtStream
                .map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s89_G00_88_008 = s89_G00_88_008Stream.findFirst()
                .orElse(null);
        return s89_G00_88_008;
    }

    /**
     * Calls getFirstLine directly, so the block must not be null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s89_G00_88_008Stream = ctxtStream
                .map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s89_G00_88_008 = s89_G00_88_008Stream.findFirst()
                .orElse(null);
        // A second stream is built because the first was consumed by findFirst; a stream cannot be
        // reused.
        Stream<IMessageBlock> blockStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Same filtering as for index 7: a field at index 8 that is not an IMessageFieldAlphanum
        // counts as null.
        Stream<IMessageFieldAlphanum> s89_G00_88_009Stream = blockStream
                .map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s89_G00_88_009 = s89_G00_88_009Stream.findFirst()
                .orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // If the index-7 field is present, the rule passes whatever index 8 holds. If index 7 is
        // absent and index 8 is present, it passes. If both are absent, it fails, and that is the
        // only failing case.
        result = BuiltinFunctions.isAbsent(s89_G00_88_008)
                ?   BuiltinFunctions.isPresent(s89_G00_88_009)
                :  true
                ;
        if (result) {
                ruleResult = IRule.SUCCESS;
        } else {
            // Failed
            if (getSubject(context) == null) {
                // NIR not present thus cannot use it as message subject
                IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                            null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                // A failure requires isAbsent to hold for the index-7 field, so this branch covers
                // a block without that field, and the error is placed at the block's first line.
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                // Reached when the index-7 field object exists even though isAbsent judged it
                // absent; the failure is then attached to that field.
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    /**
     * Always BLOCKING, as set in the constructor.
     */
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.88.008/CCH-14";
    }

    /**
     * Always throws, so callers must not rely on it for this rule.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

	/**
	 * Returns the description looked up for S89.G00.88, the same identifier as the context block.
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
