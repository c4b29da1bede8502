/*
 * Validates the content of field S21.G00.30.029 in an S21.G00.30 block by passing its string value
 * to LigneDistributionControleurUtil. A new checker is created on each run, so nothing is carried
 * over from one block to the next. A missing field, or one without a string value, passes. When
 * the checker rejects the value, the blocking RuleFailure is attached to the field itself and
 * carries the checker's own messages instead of the MESSAGE constant.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

public class RuleS21_G00_30_029_CSL_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 62;

    public static final String MESSAGE = "Error";

    private MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Identifiers of the field and the enclosing block this rule reads, kept as plain strings.
     */
    public static final String[] USED_DATA = {
        "S21.G00.30.029",
        "S21.G00.30"
    };

    public RuleS21_G00_30_029_CSL_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.029");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public List < FieldDescription > getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

    public BlockDescription getContext() {
        return this.context;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.30.029/CSL-11";
    }

    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Returns the field at position 24 as an alphanumeric field. It returns null when the block is
     * null, when the field is missing, or when the field is of another type.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock messageElementS21_G00_30) {
        IMessageBlock ctxt = messageElementS21_G00_30;
        IMessageFieldAlphanum s21_G00_30_029;
        s21_G00_30_029 = null;
        Stream < IMessageBlock > ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream < IMessageFieldAlphanum > s21_G00_30_029Stream = ctxtStream.map(b -> b.getField(24)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_30_029 = s21_G00_30_029Stream.findFirst().orElse(null);
        return s21_G00_30_029;

    }

    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock block) {

        // Position 24 is read directly with no type filter, so any kind of field is accepted here;
        // the block itself must be non-null.
        IMessageField < ? > rubriqueTraitee = block.getField(24);
        LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();

        // A missing field and a field whose string value is null both count as success, so the
        // checker only ever receives a real string.
        if (rubriqueTraitee == null || rubriqueTraitee.getValueAsString() == null) return SUCCESS;

        // The checker keeps its verdict and messages as state after this call. Both must be read
        // from this same instance, after controleLigneDistribution has run.
        controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
        if (controleur.getResultatRetourControle()) return SUCCESS;

        else return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
    }

}
