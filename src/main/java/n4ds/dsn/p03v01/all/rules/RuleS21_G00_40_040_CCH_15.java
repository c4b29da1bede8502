/*
 * Checks one S21.G00.40 block. It reads the alphanumeric fields at indices 36 and 35. When the
 * field at 36 starts with "RA", the field at 35 must equal "300"; otherwise the block passes. run
 * returns IRule.SUCCESS or a blocking RuleFailure with MESSAGE. That failure points at the field
 * at 36, or at a placeholder created with the subject description and the block's first line when
 * that field is missing.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_040_CCH_15 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Returned by getUniqueId; the neighbouring rules use 248 and 249.
     */
    public static final int ID = 250;

    /**
     * This message contains a line break, so it spans two lines wherever it is displayed.
     */
    public static final String MESSAGE = "Vous avez renseigné un code risque accident du travail incohérent avec le régime de base risque accident du travail déclaré par ailleurs. \nCe code risque est autorisé uniquement pour le régime agricole.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Resolves the descriptions once. run and the failure path then read only these final fields.
     */
    public RuleS21_G00_40_040_CCH_15(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.040");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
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
     * The stream of zero or one elements turns a null block, a missing field and a
     * non-alphanumeric field into the same null result.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_40_040 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_040Stream = ctxtStream.map(b -> b.getField(36))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_40_040 = s21_G00_40_040Stream.findFirst().orElse(null);
        return s21_G00_40_040;
    }

    /**
     * A synthesized field has no line of its own, so it is placed at the block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // This rule reads the field at 36 before the field at 35. The order does not matter,
        // because each read uses its own stream over the same block.
        Stream<IMessageFieldAlphanum> s21_G00_40_040Stream = ctxtStream.map(b -> b.getField(36))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_040 = s21_G00_40_040Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_039Stream = ctxtStream1.map(b -> b.getField(35))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_039 = s21_G00_40_039Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // The prefix test on field 36 chooses the branch. For example, a code beginning "RA"
        // passes with 35 = "300" and fails with 35 = "200", while "401ZE" passes without looking
        // at field 35.
        result = (BuiltinFunctions.startsWith(s21_G00_40_040 == null ? null : s21_G00_40_040, "RA") ? Operators.eq(s21_G00_40_039, "300") : true);
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.040/CCH-15";
    }

    /**
     * Always throws, so this method cannot report the fields the rule reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
