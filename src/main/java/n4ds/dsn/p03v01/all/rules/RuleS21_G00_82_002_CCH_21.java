/*
 * Validates one S21.G00.82 block against rule CCH-21 on its field S21.G00.82.002, at BLOCKING
 * level. The constructor resolves the descriptions once. run reads the code at field index 1 and
 * two date fields at indexes 2 and 3 of the same block. When the code is one of twelve listed
 * values, the years of the two dates must be equal; any other code passes without the dates being
 * read. A failure is reported on the code field, or on a value-less field at the block's first
 * line when the code field is absent.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * 
 * Identifiant : CCH-21
 * 
 * Assiette : S21.G00.82.002
 * 
 * 
 */
public class RuleS21_G00_82_002_CCH_21
    implements
        IRuleWithId,
        StructureConstants {

    /**
     * Criticité de la règle
     */
    private final RuleCriticity ruleCriticity;

    /**
     * Bloc contexte
     */
    private final BlockDescription context;

    /**
     * Champ assiette
     */
    private final FieldDescription subject;

    /**
     * Utilitaire de création des messages d'anomalie
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Sous élément le plus profond où l'exception peut avoir lieu
     */
    private final MessageElementDescription deepestAncestor;

    /**
     * Accesseur de la structure
     */
    private final StandardAccessor modelAccessor;

    /**
     * Identifiant unique
     */
    public static final int ID = 523;

    /**
     * Message fonctionnel
     */
    public static final String MESSAGE =
        "Vous avez renseigné des années différentes au niveau des rubriques « Date de début de période de rattachement - S21.G00.82.003 » et « Date de fin de période de rattachement S21.G00.82.004 », alors que vous avez renseigné la rubrique « Code de cotisation – S21.G00.82.002 » avec la valeur « 060 - Déduction ECAP », « 061 - Déduction de sous-traitance (EA, ESAT, TIH, portage salarial) », « 062 - Dépense déductible liée aux travaux d’accessibilité », « 063 - Dépense déductible liée au maintien et à la reconversion professionnelle », « 064 - Dépense déductible liée aux prestations d’accompagnement et de sensibilisation », « 065 - Contribution OETH brute avant déductions », « 066 - Contribution OETH nette », « 067 - Contribution OETH nette après écrêtement (pour les millésimes strictement antérieurs à 2025) », « 068 - Contribution OETH réelle due », « 071 - Dépense déductible liée à la participation à des évènements », « 072 - Dépense déductible liée aux partenariats avec des associations » ou « 073 - Dépenses déductibles liées aux actions concourant à la professionnalisation et aux achats auprès des EA, ESAT, TIH ». Ceci n'est pas admis.";

    /**
     * Resolves the context block, the subject field and the deepest ancestor by dotted identifier,
     * and fixes the criticity at BLOCKING. Here the deepest ancestor is looked up with
     * getFieldDescription on S21.G00.82, the same identifier as the context block.
     */
    public RuleS21_G00_82_002_CCH_21(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.82");
        this.subject = modelAccessor.getFieldDescription("S21.G00.82.002");
        // The factory is used only on failure, to build a field with no value when the block lacks
        // its code field.
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.82");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    /**
     * Returns the constant ID, 523.
     */
    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    /**
     * Returns the S21.G00.82.002 description. The private overload below returns the block's
     * actual field at index 1.
     */
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * @param context
     *            le block concerné par la validité
     * @return le champ concerné par l'erreur
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageFieldAlphanum s21_G00_82_002 = null;
        // A null block, a missing field at index 1, or a non-alphanumeric field all give null
        // rather than an exception.
        s21_G00_82_002 =
            (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst()
                .orElse(null);
        return s21_G00_82_002;
    }

    /**
     * Dereferences the block, so it must be non-null; the error is located at its first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Reads the code and both dates from the same block, evaluates the condition, then maps true
     * to IRule.SUCCESS and false to a RuleFailure worded as MESSAGE.
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock root = context;

        // The code at field index 1, found by the same lookup as getSubject(context).
        IMessageFieldAlphanum s21_G00_82_002 =
            (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst()
                .orElse(null);

        // The start date at field index 2, kept only when that field is a date field; null
        // otherwise or when the block is null.
        IMessageFieldDate s21_G00_82_003 =
            (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getField(2))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst()
                .orElse(null);

        // The end date at field index 3, resolved the same way as the start date.
        IMessageFieldDate s21_G00_82_004 =
            (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getField(3))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst()
                .orElse(null);

        IRuleResult ruleResult = null;
        // Below, codes outside the twelve listed short-circuit to true, so the dates matter only
        // for those codes. Example: code "065" with a start in 2024 and an end in 2025 gives
        // unequal years and a failure. The same dates with code "069", which is not listed, pass.
        Boolean result = false;
        /**
         * BEGIN USER CODE RULE S21.G00.82.002/CCH-21
         */
        // Pour les codes de cotisation listés, les dates de début et de fin doivent être de la même année
        result =
            Operators.in(
                s21_G00_82_002,
                Arrays.asList("060", "061", "062", "063", "064", "065", "066", "067", "068", "071", "072", "073"))
            ? Operators.eq(
                BuiltinFunctions.yearFromDate(s21_G00_82_003 == null ? null : s21_G00_82_003),
                BuiltinFunctions.yearFromDate(s21_G00_82_004 == null ? null : s21_G00_82_004))
            : true;

        /**
         * END USER CODE RULE S21.G00.82.002/CCH-21
         */

        if (result)
            ruleResult = IRule.SUCCESS;
        else if (getSubject(context) == null) {
            // Reached on failure when the block has no alphanumeric field at index 1. Builds a
            // null-valued field for S21.G00.82.002 at the block's first line so the failure can
            // still be located.
            IMessageField<?> subject =
                (IMessageField<?>) messageElementFactory.createMessageField(
                    getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)));
            // The text matches MESSAGE and the else branch; the three copies must be kept in step
            // when the wording changes.
            ruleResult =
                new RuleFailure(
                    this,
                    subject,
                    context,
                    "Vous avez renseigné des années différentes au niveau des rubriques « Date de début de période de rattachement - S21.G00.82.003 » et « Date de fin de période de rattachement S21.G00.82.004 », alors que vous avez renseigné la rubrique « Code de cotisation – S21.G00.82.002 » avec la valeur « 060 - Déduction ECAP », « 061 - Déduction de sous-traitance (EA, ESAT, TIH, portage salarial) », « 062 - Dépense déductible liée aux travaux d’accessibilité », « 063 - Dépense déductible liée au maintien et à la reconversion professionnelle », « 064 - Dépense déductible liée aux prestations d’accompagnement et de sensibilisation », « 065 - Contribution OETH brute avant déductions », « 066 - Contribution OETH nette », « 067 - Contribution OETH nette après écrêtement (pour les millésimes strictement antérieurs à 2025) », « 068 - Contribution OETH réelle due », « 071 - Dépense déductible liée à la participation à des évènements », « 072 - Dépense déductible liée aux partenariats avec des associations » ou « 073 - Dépenses déductibles liées aux actions concourant à la professionnalisation et aux achats auprès des EA, ESAT, TIH ». Ceci n'est pas admis.");
        } else
            ruleResult =
                new RuleFailure(
                    this,
                    getSubject(context),
                    context,
                    "Vous avez renseigné des années différentes au niveau des rubriques « Date de début de période de rattachement - S21.G00.82.003 » et « Date de fin de période de rattachement S21.G00.82.004 », alors que vous avez renseigné la rubrique « Code de cotisation – S21.G00.82.002 » avec la valeur « 060 - Déduction ECAP », « 061 - Déduction de sous-traitance (EA, ESAT, TIH, portage salarial) », « 062 - Dépense déductible liée aux travaux d’accessibilité », « 063 - Dépense déductible liée au maintien et à la reconversion professionnelle », « 064 - Dépense déductible liée aux prestations d’accompagnement et de sensibilisation », « 065 - Contribution OETH brute avant déductions », « 066 - Contribution OETH nette », « 067 - Contribution OETH nette après écrêtement (pour les millésimes strictement antérieurs à 2025) », « 068 - Contribution OETH réelle due », « 071 - Dépense déductible liée à la participation à des évènements », « 072 - Dépense déductible liée aux partenariats avec des associations » ou « 073 - Dépenses déductibles liées aux actions concourant à la professionnalisation et aux achats auprès des EA, ESAT, TIH ». Ceci n'est pas admis.");
        // Never null: each branch above assigns SUCCESS or a new RuleFailure.
        return ruleResult;
    }

    /**
     * Always BLOCKING, as set in the constructor.
     */
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // The code joins the subject field identifier and the rule identifier with a slash.
        return "S21.G00.82.002/CCH-21";
    }

    public List<FieldDescription> getUsedData() {
        // Throws UnsupportedOperationException on every call.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Returns the S21.G00.82 description resolved in the constructor.
     */
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

}
