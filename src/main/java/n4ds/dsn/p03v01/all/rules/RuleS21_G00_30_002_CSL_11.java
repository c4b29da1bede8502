/*
 * Validates a name field of a block with two checkers. NomControleurUtil checks the value at field
 * index 1 on its own, and when field index 3 also has a value, CoupleNomPrenomControleurUtil
 * checks the pair. Failure messages from the pair check are merged into the name checker, so one
 * RuleFailure carries both. run reads the block directly, while the stream-based getSubject helper
 * and the descriptions resolved in the constructor serve the engine's getters.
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

/*
 * Rule: "S21_G00_30_002/CSL-11"
 *
 */
public class RuleS21_G00_30_002_CSL_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 31;
    public static final String MESSAGE = "Error";
    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    public static final String[] USED_DATA = {"S21.G00.30.002", "S21.G00.30.004"};

    public RuleS21_G00_30_002_CSL_11(StandardAccessor modelAccessor) {
        super();
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Fixed to BLOCKING here; the field is final, so getCriticity never reports anything else.
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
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
        return this.context;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.30.002/" + "CSL-11";
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns field 1 of the block when it is alphanumeric. It returns null for a null block, a
     * missing field or a field of another type.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        final IMessageBlock ctxt = context;

        IMessageFieldAlphanum s21_G00_30_002 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_30_002Stream = ctxtStream.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_30_002 = s21_G00_30_002Stream.findFirst().orElse(null);
        return s21_G00_30_002;
    }

    /**
     * Reads the first line without a null check, so the caller must pass a non-null block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock block) {
        // The block must be non-null, since fields 1 and 3 are read from it with no check.
        IMessageField<?> nomFamilleTraite = block.getField(1);
        IMessageField<?> prenomTraite = block.getField(3);
        NomControleurUtil controleur = new NomControleurUtil();
        CoupleNomPrenomControleurUtil controleur2 = new CoupleNomPrenomControleurUtil();

        // A missing name field, or one whose value is null, ends the rule with SUCCESS and neither
        // checker runs.
        if (nomFamilleTraite != null && nomFamilleTraite.getValueAsString() != null) {
            String nom = nomFamilleTraite.getValueAsString();
            controleur.controleNom(nom);

            // The pair check needs both values; without a first name only the name check runs.
            if (prenomTraite != null && prenomTraite.getValueAsString() != null) {
                String prenom = prenomTraite.getValueAsString();
                controleur2.controleCoupleNomPrenom(nom, prenom);
                // On a pair failure the name checker is forced to false and receives the pair's
                // messages. This way messagesRetourControleToString below reports both checks.
                // Example: the name check passes and the pair check fails with one message, so the
                // name checker ends false holding that one message.
                if (!controleur2.getResultatRetourControle()) {
                    controleur.setResultatRetourControle(false);
                    for (String msg : controleur2.getMessagesRetourControle()) {
                        controleur.getMessagesRetourControle().add(msg);
                    }
                }
            }
            // The non-short-circuit | evaluates both getters, and the rule fails if either checker
            // reports false. The failure always names the field at index 1, even when only the
            // pair check failed.
            if (!controleur.getResultatRetourControle() | !controleur2.getResultatRetourControle()) {
                return new RuleFailure(this, nomFamilleTraite, block, controleur.messagesRetourControleToString());
            } else {
                return IRule.SUCCESS;
            }
        }
        return IRule.SUCCESS;
    }
}
