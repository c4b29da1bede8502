/*
 * Checks one S21.G00.40 block against a blocking rule: the field S21.G00.40.076 must be filled
 * exactly when S21.G00.40.007 equals "93", and left empty otherwise. The run method fetches both
 * fields from the given block, compares the presence of 076 with the result of the equality test,
 * and returns IRule.SUCCESS or a RuleFailure carrying MESSAGE. The failure reports the block's 076
 * field when it exists. Otherwise it reports a value-less field created for the 076 description
 * and placed on the block's first line. The other methods return the identity, code, criticity and
 * descriptions resolved once in the constructor.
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

public class RuleS21_G00_40_076_CCH_11 implements IRuleWithId, StructureConstants {

    /**
     * Always BLOCKING, assigned in the constructor and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;
    /**
     * The description of S21.G00.40.076, whose full identifier names the created field when the
     * block has none.
     */
    private final FieldDescription subject;
    /**
     * Only needed on the failure path, when no 076 field exists in the block.
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Identifiant unique de la regle
     **/
    public static final int ID = 283;

    public static final String MESSAGE = "Soit vous n'avez pas renseigné l'identifiant du contrat d'engagement maritime, alors que celui-ci est obligatoire pour une nature de contrat de type \"Ligne de service\", soit vous avez renseigné un identifiant du contrat d'engagement maritime pour une nature de contrat de type différent de \"Ligne de service\". Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Creation a partir de l'accesseur du modele.
     */
    public RuleS21_G00_40_076_CCH_11(StandardAccessor modelAccessor) {

        // Looked up once here, so run does no model lookups beyond the fallback field creation.
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.076");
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
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {

        IMessageBlock ctxt = context;

        IMessageFieldAlphanum s21_G00_40_076 = null;

        // s21_G00_40_076
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Takes field 71 of the block only when it is alphanumeric; a null block or a field of
        // another type gives null.
        Stream<IMessageFieldAlphanum> s21_G00_40_076Stream = ctxtStream.map(b -> b.getField(71))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_40_076 = s21_G00_40_076Stream.findFirst().orElse(null);

        return s21_G00_40_076;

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
     * Evaluates the rule on one block: two field reads, one boolean, then either the shared
     * SUCCESS or a fresh RuleFailure.
     */
    @Override
    public IRuleResult run(IMessageBlock context) {

        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;

        // s21_G00_40_076
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Same extraction as getSubject(IMessageBlock), so the presence test and the reported
        // field refer to the same value.
        Stream<IMessageFieldAlphanum> s21_G00_40_076Stream = ctxtStream.map(b -> b.getField(71))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_076 = s21_G00_40_076Stream.findFirst().orElse(null);

        // s21_G00_40_007
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Field 6 is read as alphanumeric; a missing field or one of another type leaves
        // s21_G00_40_007 null.
        Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = ctxtStream1.map(b -> b.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;

        // The rule passes when both sides agree. 007 = "93" with 076 filled gives true == true, a
        // pass. 007 = "93" with 076 empty gives false == true, a failure. 007 = "01" with 076
        // filled gives true == false, a failure. 007 = "01" with 076 empty gives false == false, a
        // pass. A failure therefore happens either because 076 is missing or because 076 is set
        // where it is not allowed.
        result = BuiltinFunctions.isPresent(s21_G00_40_076) == (Operators.eq(s21_G00_40_007, "93"));

        if (result) {
            ruleResult = IRule.SUCCESS;

        } else {
            // When the failure comes from a missing 076, this lookup is null and the fallback
            // below is used instead.
            if (getSubject(context) == null) {
                // Builds a field with a null value, placed at the block's first line, so the
                // failure still has a location. getSubjectBestLineNumber dereferences context
                // directly.
                IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                                                                                    null,
                                                                                    new SequentialLocalizer(
                                                                                                            getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                // Calls getSubject(context) a second time; the result matches the lookup just
                // tested.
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

        // Joins the subject field's identifier and the rule label with a slash, separate from the
        // numeric ID 283.
        return "S21.G00.40.076/CCH-11";

    }

    @Override
    public List<FieldDescription> getUsedData() {

        // Always throws UnsupportedOperationException, so callers must not rely on this rule to
        // list its inputs.
        throw new UnsupportedOperationException("shouldn't be used");

    }

    @Override
    public MessageElementDescription getDeepestAncestor() {

        return deepestAncestor;

    }
}
