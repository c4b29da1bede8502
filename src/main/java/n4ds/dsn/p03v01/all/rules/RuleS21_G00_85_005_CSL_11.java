/*
 * Checks the value of field S21.G00.85.005 in an S21.G00.85 block with
 * LigneDistributionControleurUtil, as the blocking rule S21.G00.85.005/CSL-11. Unlike the
 * expression-based rules, run reads the field directly with block.getField(4) and passes its
 * string value to a new controller. It turns the controller's verdict into a success or into a
 * failure that carries the controller's own messages. A missing field or a null value passes.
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

public class RuleS21_G00_85_005_CSL_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 57;
    /**
     * run never uses this text: its failures carry the string from messagesRetourControleToString.
     */
    public static final String MESSAGE = "Error";

    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Lists the single field id the check reads, matching the subject set in the constructor.
     */
    public final static String[] USED_DATA = {"S21.G00.85.005"};


    /**
     * Resolves the block and subject descriptions once and fixes the criticity to BLOCKING.
     */
    public RuleS21_G00_85_005_CSL_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.85");
        this.subject = modelAccessor.getFieldDescription("S21.G00.85.005");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

    public BlockDescription getContext() {
        return context;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.85.005/CSL-11";
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Extracts the alphanumeric field at index 4, yielding null for a null block or for a missing
     * or non-alphanumeric field; run reads the field itself instead of calling this.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt =  context;

        // Acquisition des données
        IMessageFieldAlphanum s21_G00_85_005 = null;
        {
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_85_005Stream = ctxtStream
                .map(b -> b.getField(4))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
            s21_G00_85_005 = s21_G00_85_005Stream.findFirst().orElse(null);


        }

        return s21_G00_85_005;
    }

    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * The block must be non-null, because getField is called on it directly rather than through
     * the null-tolerant stream used in getSubject.
     */
    @Override
    public IRuleResult run(IMessageBlock block) {





        //Etape 1 on recupere l'element
        IMessageField<?> rubriqueTraitee = block.getField(4);

        //Etape 2 on execute la fonction qui verifie
        LigneDistributionControleurUtil controleur =  new LigneDistributionControleurUtil();
        // Both null checks run before the controller sees anything, so a missing field or one with
        // no string value counts as a success. A fresh controller is made for each run, and its
        // verdict and messages are read from that same instance only after
        // controleLigneDistribution has been called on the value.
        if ((rubriqueTraitee != null)  && (rubriqueTraitee.getValueAsString() != null) ) {

            //si présent, on execute la fonction sur l'element  récupéré

            controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());

            // Etape 3 récuperer le résultat et créer le resultat
            if (controleur.getResultatRetourControle()) {
                //Creation du success
                return IRule.SUCCESS;
            } else {
                //Creation du failure
                return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
            }


        } else {
            //Creation du resultat rule succes

            return IRule.SUCCESS;
        }


    }
}
