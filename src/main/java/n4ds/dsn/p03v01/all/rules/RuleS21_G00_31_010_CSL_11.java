/*
 * Validates a block by checking the string in its field at index 3 on its own and, when the field
 * at index 2 also has a value, as a pair with that value, using two checker objects created on
 * each run. The pair checker's verdict and messages are folded into the first checker, whose
 * messages become the failure text attached to the index-3 field. A missing index-3 value ends the
 * run with success, and neither checker is consulted. The block and field descriptions are
 * resolved once in the constructor, and the rule reports itself as blocking under a fixed code.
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

public class RuleS21_G00_31_010_CSL_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public final static int ID = 0;
    public final static String MESSAGE = "Error";
    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Codes of the two fields this rule covers, kept as a plain array because getUsedData returns
     * nothing.
     */
    public final static String[] USED_DATA = new String[] {
            "S21.G00.31.009", "S21.G00.31.010"
    };

    /**
     * Resolves the S21.G00.31 block and S21.G00.31.010 field descriptions once, so getContext and
     * getSubject always return these same objects.
     */
    public RuleS21_G00_31_010_CSL_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.31");
        this.subject = modelAccessor.getFieldDescription("S21.G00.31.010");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Every call throws UnsupportedOperationException, so the covered field codes are
        // available only through USED_DATA.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

    public BlockDescription getContext() {
        return this.context;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.31.010/CSL-11";
    }

    /**
     * For field which are not SpecialBlock, pick them by their field
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        // A null block gives an empty stream and so a null result; otherwise the field at index 3
        // is returned only when it is an IMessageFieldAlphanum, since the instanceof filter also
        // drops a null field.
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_31_010 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_31_010Stream = ctxtStream
                .map(b -> b.getField(3))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_31_010 = s21_G00_31_010Stream.findFirst().orElse(null);
        return s21_G00_31_010;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Requires a non-null block; the location used is the block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Returns SUCCESS unless the index-3 field has a non-null string value and at least one
     * checker's result is false.
     */
    @Override
    public IRuleResult run(IMessageBlock block) {

        // Le prénom
        IMessageField<?> nomFamilleTraite = block.getField(2);
        IMessageField<?> prenomTraite = block.getField(3);

        // Both checkers are local to this call and not kept in fields of the rule, so each block
        // is checked with new instances.
        PrenomControleurUtil controleur = new PrenomControleurUtil();
        CoupleNomPrenomControleurUtil controleur2 = new CoupleNomPrenomControleurUtil();

        // A missing field or a null value skips every check; an empty string is non-null and still
        // goes through them.
        if (prenomTraite != null && prenomTraite.getValueAsString() != null) {

            // Contrôle du prénom seul
            String prenom = prenomTraite.getValueAsString();
            // The outcome of this check is not returned but read back later through controleur's
            // getters.
            controleur.controlePrenom(prenom);

            // Caractères interdits avec le nom de famille
            if (nomFamilleTraite != null && nomFamilleTraite.getValueAsString() != null) {

                // The pair check runs only when the index-2 field also holds a non-null value.
                String nom = nomFamilleTraite.getValueAsString();
                controleur2
                        .controleCoupleNomPrenom(nom, prenom);
                // When the pair check fails, the first checker is marked failed and given each
                // pair message, because the failure text is built from controleur's messages
                // alone.
                if (!controleur2
                        .getResultatRetourControle()) {
                    controleur
                            .setResultatRetourControle(false);
                    for (String msg : controleur2
                            .getMessagesRetourControle())
                        controleur
                                .getMessagesRetourControle()
                                .add(msg);
                }
            }

            // Either false verdict fails the rule; the failure carries the block and the index-3
            // field, cast to IMessageField, as its subject.
            if (controleur.getResultatRetourControle() == false
                    | controleur2.getResultatRetourControle() == false)
                return new RuleFailure(this, (IMessageField<?>) prenomTraite, block,
                        controleur
                                .messagesRetourControleToString());
            else
                return SUCCESS;
        } else
            return SUCCESS;
    }

}
