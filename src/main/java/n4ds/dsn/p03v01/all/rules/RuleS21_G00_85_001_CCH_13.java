/*
 * Rejects an S21.G00.85 block when its field S21.G00.85.001 is recognised as a SIRET and field
 * S21.G00.85.010 holds "03". The engine calls run with the block, and run reads both fields by
 * position. It then evaluates the condition and returns either IRule.SUCCESS or a blocking
 * RuleFailure carrying the same text as MESSAGE. On failure the private getSubject looks up field
 * 001 again so the failure can point at it. If the field cannot be found, a valueless placeholder
 * placed on the block's first line is used instead.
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

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_85_001_CCH_13 implements IRuleWithId, StructureConstants {

    /**
     * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * getUniqueId returns the literal 540 rather than this constant, so changing one does not
     * change the other.
     */
    public static final int ID = 540;

    /**
     * run passes an identical literal to both RuleFailure constructors instead of reading this
     * constant.
     */
    public static final String MESSAGE = "Vous avez renseigné un SIRET pour identifier le lieu de travail ou l'établissement utilisateur. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_85_001_CCH_13(StandardAccessor modelAccessor) {
        // Descriptions are resolved once from the accessor by qualified id and kept for the
        // lifetime of the rule.
        this.context
                = modelAccessor.getBlockDescription("S21.G00.85");
        this.subject = modelAccessor.getFieldDescription("S21.G00.85.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.85");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return 540;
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
     * Returns the block's field at index 0 (S21.G00.85.001) when it is an IMessageFieldAlphanum,
     * otherwise null. A null block gives an empty stream, so the result is also null. run calls
     * this only after the check has failed, to choose what the failure points at.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_85_001 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> s21_G00_85_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_85_001 = s21_G00_85_001Stream.findFirst().orElse(null);
        return s21_G00_85_001;
    }

    /**
     * Reads the block directly, so the block must be non-null when a placeholder subject is built.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock rootBlock = ctxt;
        // Wrapping the block in a zero- or one-element stream lets a null block, a missing field
        // and a field of another type all end as null instead of throwing.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> s21_G00_85_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_85_001 = s21_G00_85_001Stream.findFirst().orElse(null);
        // A second stream is needed because findFirst already consumed the first one; index 9 is
        // S21.G00.85.010.
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> s21_G00_85_010Stream = ctxtStream1.map(b -> b.getField(9)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_85_010 = s21_G00_85_010Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // The result is false when either clause is false. The first clause is false when 001 is a
        // SIRET and neq does not report 010 differing from "03"; the second is false when 010
        // equals "03" and 001 is a SIRET. So a valid SIRET with 010 = "03" fails, while the same
        // SIRET with 010 = "01" passes, because neq holds and eq does not.
        result = ((!ExternalFunctions.isSiret((s21_G00_85_001 == null ? null : s21_G00_85_001)) || Operators.neq((IMessageField) s21_G00_85_010, "03")) && (!Operators.eq((IMessageField) s21_G00_85_010, "03") || !ExternalFunctions.isSiret((s21_G00_85_001 == null ? null : s21_G00_85_001))));
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (this.getSubject(context) == null) {
            final IMessageField subject = this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null,
                    new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, "Vous avez renseigné un SIRET pour identifier le lieu de travail ou l'établissement utilisateur. Ceci n'est pas admis.");
        } else {
            // The real field 001 from the block is reported as the failing element.
            ruleResult = new RuleFailure(this, this.getSubject(context), context, "Vous avez renseigné un SIRET pour identifier le lieu de travail ou l'établissement utilisateur. Ceci n'est pas admis.");
        }
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.85.001/CCH-13";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // This rule does not list its data; every caller gets an UnsupportedOperationException.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

}
