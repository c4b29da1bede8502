/*
 * Validates one S21.G00.82 block against rule CCH-14 on its field S21.G00.82.002, at BLOCKING
 * level. The constructor resolves the descriptions once. run reads three things: the reference at
 * field index 4 of the block, the code at index 1, and the alphanumeric field at index 4 of each
 * block that getBlock(1) returns on the block's parent. If the reference equals one of those
 * parent-side values, or lies in "01" to "37", the code must stay out of a fixed list of
 * three-digit codes; otherwise the block passes. A failure is reported on the code field, or on a
 * value-less field at the block's first line when the code field is absent.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 
 * Identifiant : CCH-14
 * 
 * Assiette : S21.G00.82.002
 * 
 * 
 */
public class RuleS21_G00_82_002_CCH_14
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
    public static final int ID = 522;

    /**
     * Message fonctionnel
     */
    public static final String MESSAGE =
        "Vous avez renseigné une référence réglementaire ou contractuelle correspondant à un identifiant technique adhésion ou comprise entre 01 et 37 alors que le code de cotisation est renseigné avec une des valeurs suivantes :  \"021\", \"022\", \"023\", \"025\", \"026\", \"027\", \"028\", \"029\", \"030\", \"031\", \"032\", \"033\", \"034\", \"035\", \"041\", \"042\", \"043\", \"044\", \"045\", \"047\", \"048\", \"049\", \"050\", \"060\", \"061\", \"062\", \"063\", \"064\", \"065\", \"066\", \"067\", \"068\", \"069\", \"071\", \"072\", \"073\", \"074\", \"075\", \"076\", \"077\", \"078\", \"079\", \"080\", \"091\". Ceci n'est pas admis.";

    /**
     * Resolves the context block, the subject field and the deepest ancestor by dotted identifier,
     * and fixes the criticity at BLOCKING. The deepest ancestor is S21.G00.11, not the S21.G00.82
     * block the rule runs on.
     */
    public RuleS21_G00_82_002_CCH_14(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.82");
        this.subject = modelAccessor.getFieldDescription("S21.G00.82.002");
        // The factory is kept for run, which uses it only on failure, to build a field with no
        // value when the block lacks its code field.
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    /**
     * Returns the constant ID, 522; the file's other rule returns 523.
     */
    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    /**
     * Returns the S21.G00.82.002 description from the constructor. The private overload below
     * takes a message block and returns the actual field instead.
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
        // Wrapping the possibly null block in a zero- or one-element stream lets three cases yield
        // null instead of an exception: a null block, a missing field at index 1, or a field that
        // is not alphanumeric.
        s21_G00_82_002 =
            (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst()
                .orElse(null);
        return s21_G00_82_002;
    }

    /**
     * Dereferences the block, so the block must not be null; the error is then located at its
     * first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Reads the inputs, evaluates the condition, then maps true to IRule.SUCCESS and false to a
     * RuleFailure whose text is the same as MESSAGE.
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock root = context;

        // Walks up to the block's parent, takes every block from getBlock(1), and keeps their
        // alphanumeric field at index 4. A null block or a null parent gives an empty list, and
        // null or non-alphanumeric entries are dropped rather than raising an error.
        Iterable<IMessageFieldAlphanum> s21_G00_15_005 =
            (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getParent()).filter(Objects::nonNull)
                .flatMap(b -> b.getBlock(1).stream()).filter(Objects::nonNull)
                .map(b -> b.getField(4))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull)
                .collect(Collectors.toList());

        // The reference comes from field index 4 of the block itself; it is null when absent or
        // not alphanumeric.
        IMessageFieldAlphanum s21_G00_82_005 =
            (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getField(4))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst()
                .orElse(null);

        // The code at field index 1, found by the same lookup as getSubject(context).
        IMessageFieldAlphanum s21_G00_82_002 =
            (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
                .map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst()
                .orElse(null);

        IRuleResult ruleResult = null;
        // The condition below passes outright when two things hold: the reference matches none of
        // the parent-side values, and it is either absent or outside "01" to "37". Only otherwise
        // is the code checked against the forbidden list. Example: reference "12" is in range, so
        // code "060" fails while code "024", which is not listed, passes. Reference "38" with no
        // parent match passes whatever the code is.
        Boolean result = false;
        /**
         * BEGIN USER CODE RULE S21.G00.82.002/CCH-14
         */
        // Succès si la référence ne correspond à aucun identifiant technique adhésion et n'est pas comprise
        // entre 01 et 37 ; sinon le code de cotisation ne doit pas appartenir à la liste interdite.
        result =
            !Operators.some(s21_G00_15_005, field -> Operators.eq(field, s21_G00_82_005))
                && (!BuiltinFunctions.isPresent(s21_G00_82_005)
                    || !Operators.in(
                        s21_G00_82_005,
                        Arrays.asList(
                            "01",
                            "02",
                            "03",
                            "04",
                            "05",
                            "06",
                            "07",
                            "08",
                            "09",
                            "10",
                            "11",
                            "12",
                            "13",
                            "14",
                            "15",
                            "16",
                            "17",
                            "18",
                            "19",
                            "20",
                            "21",
                            "22",
                            "23",
                            "24",
                            "25",
                            "26",
                            "27",
                            "28",
                            "29",
                            "30",
                            "31",
                            "32",
                            "33",
                            "34",
                            "35",
                            "36",
                            "37")))
                ? true
                : !Operators.in(
                    s21_G00_82_002,
                    Arrays.asList(
                        "021",
                        "022",
                        "023",
                        "025",
                        "026",
                        "027",
                        "028",
                        "029",
                        "030",
                        "031",
                        "032",
                        "033",
                        "034",
                        "035",
                        "041",
                        "042",
                        "043",
                        "044",
                        "045",
                        "047",
                        "048",
                        "049",
                        "050",
                        "060",
                        "061",
                        "062",
                        "063",
                        "064",
                        "065",
                        "066",
                        "067",
                        "068",
                        "069",
                        "071",
                        "072",
                        "073",
                        "074",
                        "075",
                        "076",
                        "077",
                        "078",
                        "079",
                        "080",
                        "091"));

        /**
         * END USER CODE RULE S21.G00.82.002/CCH-14
         */

        if (result)
            ruleResult = IRule.SUCCESS;
        else if (getSubject(context) == null) {
            // Reached when the check failed but the block has no alphanumeric field at index 1.
            // Builds a field for S21.G00.82.002 with a null value, located at the block's first
            // line, so the failure still points at a line.
            IMessageField<?> subject =
                (IMessageField<?>) messageElementFactory.createMessageField(
                    getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)));
            // The message is written out inline with the same wording as MESSAGE; a change to one
            // should be mirrored in the other and in the else branch.
            ruleResult =
                new RuleFailure(
                    this,
                    subject,
                    context,
                    "Vous avez renseigné une référence réglementaire ou contractuelle correspondant à un identifiant technique adhésion ou comprise entre 01 et 37 alors que le code de cotisation est renseigné avec une des valeurs suivantes :  \"021\", \"022\", \"023\", \"025\", \"026\", \"027\", \"028\", \"029\", \"030\", \"031\", \"032\", \"033\", \"034\", \"035\", \"041\", \"042\", \"043\", \"044\", \"045\", \"047\", \"048\", \"049\", \"050\", \"060\", \"061\", \"062\", \"063\", \"064\", \"065\", \"066\", \"067\", \"068\", \"069\", \"071\", \"072\", \"073\", \"074\", \"075\", \"076\", \"077\", \"078\", \"079\", \"080\", \"091\". Ceci n'est pas admis.");
        } else
            ruleResult =
                new RuleFailure(
                    this,
                    getSubject(context),
                    context,
                    "Vous avez renseigné une référence réglementaire ou contractuelle correspondant à un identifiant technique adhésion ou comprise entre 01 et 37 alors que le code de cotisation est renseigné avec une des valeurs suivantes :  \"021\", \"022\", \"023\", \"025\", \"026\", \"027\", \"028\", \"029\", \"030\", \"031\", \"032\", \"033\", \"034\", \"035\", \"041\", \"042\", \"043\", \"044\", \"045\", \"047\", \"048\", \"049\", \"050\", \"060\", \"061\", \"062\", \"063\", \"064\", \"065\", \"066\", \"067\", \"068\", \"069\", \"071\", \"072\", \"073\", \"074\", \"075\", \"076\", \"077\", \"078\", \"079\", \"080\", \"091\". Ceci n'est pas admis.");
        // Never null: every branch above assigns either SUCCESS or a new RuleFailure.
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
        return "S21.G00.82.002/CCH-14";
    }

    public List<FieldDescription> getUsedData() {
        // Throws UnsupportedOperationException on every call, so no caller can get the used fields
        // from this rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Returns the S21.G00.11 description resolved in the constructor.
     */
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

}
