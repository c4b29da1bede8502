/*
 * Checks a first name in an S89.G00.32 block as a blocking rule. run checks the first name alone
 * with one checker and, when a family name is also present, the name pair with a second checker.
 * It then raises one RuleFailure on the first-name field whose text gathers every message
 * collected. The engine-facing getters return values fixed at construction.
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

public class RuleS89_G00_32_003_CSL_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public RuleS89_G00_32_003_CSL_11(StandardAccessor modelAccessor) {
        // The context is the whole S89.G00.32 block and the subject is its .003 field.
        // deepestAncestor is not set here, unlike in the other rules shown, so getDeepestAncestor
        // returns null.
        this.context = modelAccessor.getBlockDescription("S89.G00.32");
        this.subject = modelAccessor.getFieldDescription("S89.G00.32.003");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public static final int ID = 39;

    @Override
    public int getUniqueId() {
        return ID;
    }

    public static final String MESSAGE = "Error";

    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Lists the two dotted ids this rule reads. Because getUsedData throws, this static array is
     * the only place the class names them.
     */
    public static final String[] USED_DATA = { "S89.G00.32.002", "S89.G00.32.003" };

    // this method should not be used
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
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.32.003/CSL-11";
    }

    @Override
    public FieldDescription getSubject() {
        return this.subject;
    }

    private IMessageFieldAlphanum getSubject(IMessageBlock block) {
        IMessageFieldAlphanum ret = null;
        if (block != null) {
            ret = block.getField(2) instanceof IMessageFieldAlphanum mfa ? mfa : null;
        }
        return ret;
        }

    private int getSubjectBestLineNumber(IMessageBlock block) {
        return block.getFirstLine();

    }

    @Override
    public IRuleResult run(IMessageBlock block) {
        // Index 1 is read as the family name and index 2 as the first name. block is dereferenced
        // without a check, so run needs a non-null block.
        IMessageField<?> nomFamilleTraite = block.getField(1);
        IMessageField<?> prenomTraite = block.getField(2);

        PrenomControleurUtil controleur = new PrenomControleurUtil();
        CoupleNomPrenomControleurUtil controleur2 = new CoupleNomPrenomControleurUtil();

        IRuleResult resRetour = IRule.SUCCESS;

        // A missing first-name field, or one without a value, is a success: nothing is checked,
        // even when a family name is present.
        if ((prenomTraite == null) || (prenomTraite.getValueAsString() == null)) {
            return resRetour;
        }
        String prenom = prenomTraite.getValueAsString();
        controleur.controlePrenom(prenom);

        if ((nomFamilleTraite != null) && (nomFamilleTraite.getValueAsString() != null)) {
            String nom = nomFamilleTraite.getValueAsString();

            controleur2.controleCoupleNomPrenom(nom, prenom);

            // A failed pair check is folded into the first checker. Its result is forced to false
            // and each pair message is appended, so the failure text built below carries them too.
            if (!controleur2.getResultatRetourControle()) {
                controleur.setResultatRetourControle(false);
                for (String msg : controleur2.getMessagesRetourControle()) {
                    controleur.getMessagesRetourControle().add(msg);
                }
            }

        }

        // Non-short-circuit OR of the two negated results. For example, a first-name result of
        // true and a pair result of false gives false | true = true, which is a failure. With no
        // family name the pair checker never ran, so its initial result state feeds this test.
        boolean res = (controleur.getResultatRetourControle() ? false : true)
                | (controleur2.getResultatRetourControle() ? false : true);
        if (res) {
            resRetour = new RuleFailure(this, prenomTraite, block, controleur.messagesRetourControleToString());
        }

        return resRetour;
    }
}
