/*
 * Checks field S21.G00.85.003 of an S21.G00.85 block by handing its string value to a
 * LigneDistributionControleurUtil. The controller's verdict is turned into the rule's result. run
 * passes when the field or its value is missing. It returns IRule.SUCCESS when the controller
 * accepts the value, and otherwise a RuleFailure whose message is the controller's own text, not
 * MESSAGE.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

@SuppressWarnings({ "rawtypes", "unchecked" })
public class RuleS21_G00_85_003_CSL_11 implements IRuleWithId, StructureConstants {
    /** Criticity of the rule */
    private final RuleCriticity ruleCriticity;

    /** Context of the rule */
    private final BlockDescription context;

    /** Subject of the rule */
    private final FieldDescription subject;

    /** Factory to create message elements */
    private final MessageElementFactory messageElementFactory;

    /** Id of the rule */
    public static final int ID = 13;

    /** Message of the rule */
    public static final String MESSAGE = "Error";

    /** Deepest ancestor data */
    private MessageElementDescription deepestAncestor;

    /** Model accessor */
    private final StandardAccessor modelAccessor;

    /** Fields used */
    public static final String[] USED_DATA = { "S21.G00.85.003" };

    public RuleS21_G00_85_003_CSL_11(StandardAccessor modelAccessor) {
        // Context and subject are resolved from the accessor by qualified id at construction.
        this.context = modelAccessor.getBlockDescription("S21.G00.85");
        this.subject = modelAccessor.getFieldDescription("S21.G00.85.003");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        // Unlike the rule's numeric literal in its siblings, the id here comes from the constant.
        return ID;
    }

    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.85.003/CSL-11";
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Check which element is the subject of the failure
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_85_003 = null;

        Stream<IMessageBlock> ctxtStream = ctxt == null
                ? Stream.empty()
                : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> s21_G00_85_003Stream = ctxtStream
                .map(b -> b.<IMessageFieldAlphanum>getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_85_003 = s21_G00_85_003Stream.findFirst()
                .orElse(null);

        return s21_G00_85_003;
    }

    /**
     * Find the line number of the error.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        // Reads the block directly, so the block must be non-null.
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock block) {
        // Index 2 of the block is S21.G00.85.003; a null result is handled by the check below,
        // which skips the controller.
        final IMessageField<?> rubriqueTraitee = block.<IMessageField<?>>getField(2); // "S21.G00.85.003"

        // Initialisation du contrôleur
        LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();

        // Contrôle de la rubrique par le contrôleur
        if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
            // The controller is created anew on each call, and its verdict and messages are read
            // back from it afterwards, so this check must run before getResultatRetourControle and
            // messagesRetourControleToString.
            controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
            if (controleur.getResultatRetourControle()) {
                return IRule.SUCCESS;
            } else {
                // The failure text is taken from the controller's messages, so it can differ from
                // one failing value to another.
                return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
            }
        }

        // A missing field, or a field without a string value, is not checked and passes.
        return IRule.SUCCESS;
    }


}
