/*
 * Rejects, as a blocking rule (id 576, code S89.G00.67.001/CCH-12), an S89.G00.67 block whose
 * alphanumeric field 0 matches the pattern of 1 or 2 followed by twelve 9s. run reads that field
 * once and passes the block when BuiltinFunctions.isPresent reports the field absent; otherwise
 * the block passes only when the match fails. Failures carry MESSAGE and are attached to the
 * field, or to a newly created valueless field at the block's first line when the field is
 * missing.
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

/**
 * Every field is final and set in the constructor; run only reads the descriptions and the factory
 * when it builds a failure.
 */
public class RuleS89_G00_67_001_CCH_12 implements IRuleWithId , StructureConstants {
    /* Constant fields */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /* Public API fields */
    public static final int ID = 576;
    /**
     * Attached unchanged to every failure this rule returns.
     */
    public static final String MESSAGE = "Vous avez renseigné un NIR dont les 12 derniers chiffre sont à '9'. Ceci n'est pas admis. Si le NIR de l'individu n'est pas connu vous devez renseigner un Numéro Technique Temporaire (S89.G00.67.002) et ne pas renseigner de NIR.";
    private final MessageElementDescription deepestAncestor;

    /* Data accesses */
    private final StandardAccessor modelAccessor;

    /**
     * Resolves the context block and subject field by qualified id once and fixes the criticity to
     * BLOCKING.
     */
    public RuleS89_G00_67_001_CCH_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.67");
        this.subject = modelAccessor.getFieldDescription("S89.G00.67.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.67");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return RuleS89_G00_67_001_CCH_12.ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns field index 0 of the block when it is alphanumeric, else null; a null block gives an
     * empty stream and so null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageFieldAlphanum S89_G00_67_001 = null;
        definitions: {
            {
                Stream<IMessageBlock> ctxtStream = context == null ? Stream.empty() : Stream.of(context);
                Stream<IMessageFieldAlphanum> S89_G00_67_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                S89_G00_67_001 = S89_G00_67_001Stream.findFirst().orElse(null);
            }
        }
        return S89_G00_67_001;
    }

    /**
     * Expects a non-null block; called only to locate a subject field created for a block that
     * lacks one.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override public IRuleResult run(IMessageBlock context) {
        IRuleResult ruleResult = null;
        Boolean result = false;
        {
            IMessageBlock ctxt = context;
            IMessageBlock root = ctxt;
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> S89_G00_67_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            IMessageFieldAlphanum S89_G00_67_001 = S89_G00_67_001Stream.findFirst().orElse(null);
            // The match result is negated, so a matching value fails. For example, 1999999999999
            // (a 1 then twelve 9s) matches, making result false, while 1850275123456 does not
            // match and passes.
            result = BuiltinFunctions.isPresent(S89_G00_67_001)?!BuiltinFunctions.matchesString(S89_G00_67_001 == null ? null : S89_G00_67_001, "(1|2)[9]{12}"):true;
            // Success returns the shared IRule.SUCCESS; a failure names field 001 when present,
            // otherwise a valueless field of that id placed at the block's first line.
            if(result) {
                ruleResult = IRule.SUCCESS;
            } else if(getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override public String getCode() {
        return "S89.G00.67.001/CCH-12";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() { return deepestAncestor; }
}
