/*
 * Checks that field S21.G00.85.002 of an S21.G00.85 block, when filled in, matches an entry of an
 * external reference table. Otherwise it reports a blocking RuleFailure with the same text as
 * MESSAGE. run extracts the field at index 1, passes it when absent, and looks up present values
 * through BuiltinFunctions.isInExternalRef using the stored model accessor. The failure subject is
 * the real field when getSubject finds it, or else a placeholder built from the subject
 * description.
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

public class RuleS21_G00_85_002_CRE_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * getUniqueId returns the literal 542 rather than this constant, so the two do not change
     * together.
     */
    public static final int ID = 542;

    public static final String MESSAGE = "Vous avez renseigné une valeur non présente dans la table NAF révision 2 de l'INSEE. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    /**
     * Kept because run passes it to isInExternalRef, which resolves the external table through it.
     */
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_85_002_CRE_11(StandardAccessor modelAccessor) {
        this.context
                = modelAccessor.getBlockDescription("S21.G00.85");
        // This field sits at index 1 of the block, the position used by both run and getSubject.
        this.subject = modelAccessor.getFieldDescription("S21.G00.85.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.85");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return 542;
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
     * Returns the field at index 1 when it is an IMessageFieldAlphanum, otherwise null; a null
     * block gives null through the empty stream. run calls this only after a failed check.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_85_002 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> s21_G00_85_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_85_002 = s21_G00_85_002Stream.findFirst().orElse(null);
        return s21_G00_85_002;
    }

    /**
     * Reads the block directly, so the block must be non-null when a placeholder is placed.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock rootBlock = ctxt;
        // A null block yields an empty stream, so the field ends as null instead of raising an
        // exception.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> s21_G00_85_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_85_002 = s21_G00_85_002Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        result = (BuiltinFunctions.isPresent(s21_G00_85_002) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-NAF-P27V01#1", (s21_G00_85_002 == null ? null : s21_G00_85_002)) : true);
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (this.getSubject(context) == null) {
            final IMessageField subject = this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null,
                    new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, "Vous avez renseigné une valeur non présente dans la table NAF révision 2 de l'INSEE. Ceci n'est pas admis.");
        } else {
            // The field found in the block is reported as the failing element.
            ruleResult = new RuleFailure(this, this.getSubject(context), context, "Vous avez renseigné une valeur non présente dans la table NAF révision 2 de l'INSEE. Ceci n'est pas admis.");
        }
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.85.002/CRE-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Any caller asking for the used data gets an UnsupportedOperationException.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

}
