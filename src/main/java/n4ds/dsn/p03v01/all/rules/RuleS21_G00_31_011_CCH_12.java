/*
 * Validates the field at index 4 of a block, held in s21_G00_31_011, by passing it to
 * ExternalFunctions.isDsnBirthday when it is present and accepting the block when it is not. A
 * false result becomes a blocking RuleFailure carrying the fixed MESSAGE. The failure is attached
 * to the actual field or, when no alphanumeric field can be picked from the block, to a field
 * built from the subject description with a null value, located at the block's first line. The
 * block and field descriptions are resolved once in the constructor and handed out by the getters.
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

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_31_011_CCH_12 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public final static int ID = 173;
    public final static String MESSAGE = "Le salarié déclaré est âgé de moins d'un an ou de plus de 120 ans. Ceci n'est pas permis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Looks up three descriptions once: the S21.G00.31 block, the S21.G00.31.011 field, and the
     * S21.G00.31 element fetched through getFieldDescription, which becomes deepestAncestor.
     */
    public RuleS21_G00_31_011_CCH_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.31");
        this.subject = modelAccessor.getFieldDescription("S21.G00.31.011");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.31");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return this.context;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * For field which are not SpecialBlock, pick them by their field
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        // A null block yields an empty stream and so null; otherwise the index-4 field is returned
        // only if it is an IMessageFieldAlphanum, which also excludes a null field.
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_31_011 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_31_011Stream = ctxtStream
                .map(b -> b.getField(4))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_31_011 = s21_G00_31_011Stream.findFirst().orElse(null);
        return s21_G00_31_011;
    }

    /**
     * Requires a non-null block; run uses this first line to place a field it creates when the
     * real one cannot be picked.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Selects the index-4 field with the same stream steps as getSubject(IMessageBlock), then maps
     * the boolean verdict to SUCCESS or a RuleFailure.
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_31_011Stream = ctxtStream
                .map(b -> b.getField(4))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_31_011 = s21_G00_31_011Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // An absent field counts as valid, so only a present value can fail, and then
        // isDsnBirthday alone decides.
        result = BuiltinFunctions.isPresent(s21_G00_31_011) ? ExternalFunctions.isDsnBirthday(s21_G00_31_011) : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            // With no alphanumeric index-4 field to point at, a field is created from the
            // subject's fully qualified id with a null value, located at the block's first line,
            // so the failure still names the S21.G00.31.011 field.
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
            // Picks the field again through getSubject(context) rather than reusing
            // s21_G00_31_011; both come from the same steps on the same block.
            ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.31.011/CCH-12";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Every call throws UnsupportedOperationException; this rule exposes no used-data list.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
