/*
 * Checks one S21.G00.40 block against a blocking rule: the field S21.G00.40.075 may be filled only
 * when S21.G00.40.020 holds "136". The run method reads both fields from the block it is given,
 * evaluates that condition, and returns IRule.SUCCESS or a RuleFailure carrying MESSAGE. When the
 * rule fails, the reported field is the block's 075 field if it can be found. Otherwise it is a
 * field with no value, built by the factory and placed on the block's first line. The remaining
 * methods return the identity, code, criticity and descriptions fixed in the constructor.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_075_CCH_11 implements IRuleWithId, StructureConstants {

    /**
     * Set to BLOCKING in the constructor and only read back through getCriticity.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;
    /**
     * The description of S21.G00.40.075, also used in run to name the field that is created when
     * the block has no such field.
     */
    private final FieldDescription subject;
    /**
     * Used only on the failure path, to build a stand-alone field when the block itself has no 075
     * field to report.
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Identifiant unique de la regle
     **/
    public static final int ID = 282;

    public static final String MESSAGE = "Vous avez renseigné une catégorie \"Catégorie de classement finale - S21.G00.40.075\" avec un \"Code régime de base risque vieillesse - S21.G00.40.020\" différent de \"136 - établissement des invalides de la marine (ENIM)\". Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Creation a partir de l'accesseur du modele.
     */
    public RuleS21_G00_40_075_CCH_11(StandardAccessor modelAccessor) {

        // Descriptions are resolved once per rule instance, so each run call only reads fields
        // from the message block.
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.075");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");

        this.ruleCriticity = RuleCriticity.BLOCKING;

    }

    @Override
    public int getUniqueId() {

        return ID;

    }

    @Override
    public BlockDescription getContext() {

        return context;

    }

    @Override
    public FieldDescription getSubject() {

        return subject;

    }

    /**
     * Retourne le sujet du controle defini a partir du contexte fonctionnel validateur fourni.
     * @param context
     *            fonctionnel validateur d'execution
     * @return sujet recherche
     */
    private IMessageFieldNum getSubject(IMessageBlock context) {

        IMessageBlock ctxt = context;

        IMessageFieldNum s21_G00_40_075 = null;

        // s21_G00_40_075
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Keeps field 70 of the block only if it is numeric; a null block or a field of another
        // type ends as an empty stream, so the method returns null instead of throwing.
        Stream<IMessageFieldNum> s21_G00_40_075Stream = ctxtStream.map(b -> b.getField(70))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_40_075 = s21_G00_40_075Stream.findFirst().orElse(null);

        return s21_G00_40_075;

    }

    /**
     * Retourne le numero de ligne associe au sujet du controle defini a partir du contexte fonctionnel validateur fourni.
     * @param context
     *            fonctionnel validateur d'execution
     * @return numero de ligne associe au sujet
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {

        // Utilisation premiere ligne contexte par defaut
        return context.getFirstLine();

    }

    /**
     * Evaluates the rule on one block. Both fields are fetched first, then a single boolean
     * decides between the shared SUCCESS result and a new failure.
     */
    @Override
    public IRuleResult run(IMessageBlock context) {

        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;

        // s21_G00_40_020
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Field 18 is accepted only as an alphanumeric field; if it is missing or of another type,
        // s21_G00_40_020 is null.
        Stream<IMessageFieldAlphanum> s21_G00_40_020Stream = ctxtStream.map(b -> b.getField(18))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_020 = s21_G00_40_020Stream.findFirst().orElse(null);

        // s21_G00_40_075
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Repeats the lookup done by getSubject(IMessageBlock), so the condition below tests the
        // same field the failure would report.
        Stream<IMessageFieldNum> s21_G00_40_075Stream = ctxtStream1.map(b -> b.getField(70))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldNum s21_G00_40_075 = s21_G00_40_075Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;

        // When 020 differs from "136", the rule passes only if 075 is absent; when 020 equals
        // "136", it always passes. For example, 020 = "200" with 075 filled gives neq true,
        // isAbsent false, and so a failure, while 020 = "136" passes whatever 075 holds.
        result = Operators.neq(s21_G00_40_020, "136") ? BuiltinFunctions.isAbsent(s21_G00_40_075) : true;

        if (result) {
            ruleResult = IRule.SUCCESS;

        } else {
            // The subject is looked up again here, so the failure can point at the real field when
            // one exists.
            if (getSubject(context) == null) {
                // The created field has a null value and is located at the block's first line
                // through getSubjectBestLineNumber, which reads context without a null check.
                IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                                                                                    null,
                                                                                    new SequentialLocalizer(
                                                                                                            getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }

        return ruleResult;

    }

    @Override
    public RuleCriticity getCriticity() {

        return ruleCriticity;

    }

    @Override
    public String getCode() {

        // Joins the subject field's identifier and the rule label with a slash; this differs from
        // the numeric ID.
        return "S21.G00.40.075/CCH-11";

    }

    @Override
    public List<FieldDescription> getUsedData() {

        // Callers must not ask this rule for its used data; the call always ends in
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("shouldn't be used");

    }

    @Override
    public MessageElementDescription getDeepestAncestor() {

        return deepestAncestor;

    }
}
