/*
 * Enforces a two-way dependency within one S21.G00.62 block: field s21_G00_62_018 must be present
 * exactly when s21_G00_62_002 is present and equal to "114". The constructor resolves the block
 * and subject descriptions from the model accessor once. run reads both fields from the context
 * block by position, compares the two truth values, and returns either the shared success result
 * or a blocking RuleFailure. That failure is attached to s21_G00_62_018, or to a placeholder field
 * when no such value is found.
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

/**
 * G00.62.018/CCH-11 : "La rubrique "Nombre mois preavis utilises cadre calcul PAP - S21.G00.62.018" doit etre valorisee
 * si, et seulement si, la rubrique "Motif rupture du contrat - S21.G00.62.002" est valorisee avec la
 * valeur "114 rupture d'un commun accord pour entree en PAP". Ceci n'est pas admis."
 */
public class RuleS21_G00_62_018_CCH_11 implements IRuleWithId, StructureConstants {

    /** The rule criticity. */
    // ATTRIBUTES
    private final RuleCriticity ruleCriticity;

    /** The description of context block. */
    private final BlockDescription context;

    /** The description of subject field of the rule. */
    private final FieldDescription subject;

    /** The message element factory. */
    private final MessageElementFactory messageElementFactory;

    /** The rule id. */
    public static final int ID = 439;

    /** The rule message. */
    public static final String MESSAGE =
                "Soit vous avez renseigné la rubrique \"Motif de la rupture du contrat - S21.G00.62.002\" avec une valeur différente de \"114 - Rupture d’un commun accord pour entrée en PAP\", soit vous n'avez pas renseigné la rubrique \"Nombre de mois de préavis utilisés dans le cadre du calcul PAP - S21.G00.62.018\" alors que la rubrique \"Motif de la rupture du contrat - S21.G00.62.002\" est renseignée avec la valeur \"114 - Rupture d’un commun accord pour entrée en PAP\". Ceci n'est pas admis.";

    /** The deepest Ancestor in regard to the definition order of the entire message. */
    private final MessageElementDescription deepestAncestor;

    /** The model accessor. */
    private final StandardAccessor modelAccessor;

    /**
     * Instantiates a new rule S21_G00_62_018_CCH_11.
     *
     * @param modelAccessor the model accessor
     */
    public RuleS21_G00_62_018_CCH_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.62");
        this.subject = modelAccessor.getFieldDescription("S21.G00.62.018");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Unlike the CCH-12 rule, the deepest ancestor here is the S21.G00.62 context level
        // itself, and both fields read by run come from that block.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.62");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        // Returns 439, one above the CCH-12 rule's 438.
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return this.context;
    }

    @Override
    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Gets the subject.
     *
     * @param context the context
     * @return the subject
     */
    private IMessageFieldNum getSubject(final IMessageBlock context) {

        // A null block, or a value at index 12 that is null or not numeric, yields null. The
        // failure path in run treats that null as an absent subject.
        IMessageBlock ctxt = context;
        IMessageFieldNum s21_G00_62_018;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

        {
            Stream<IMessageFieldNum> s21_G00_62_018Stream =
                        ctxtStream.map(b -> b.getField(12))
                                    .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
                                    .filter(Objects::nonNull);

            // The stream holds at most one element; orElse(null) maps the empty case to the null
            // that run checks.
            s21_G00_62_018 = s21_G00_62_018Stream.findFirst().orElse(null);
        }

        return s21_G00_62_018;
    }

    /**
     * Gets Subject best line number.
     *
     * @param context the context
     * @return the line number
     */
    @SuppressWarnings("unchecked")
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        // The fallback location is always the context block's first line, with no search inside
        // the block.
        int best = context.getFirstLine();

        return best;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        IMessageFieldAlphanum s21_G00_62_002;
        IMessageFieldNum s21_G00_62_018;

        {
            // Each field gets its own stream because a stream can be consumed only once.
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_62_002Stream =
                        ctxtStream.map(b -> b.getField(1))
                                    .filter(IMessageFieldAlphanum.class::isInstance)
                                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

            s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
        }

        {
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            // The subject is extracted here with the same index and type filter as getSubject, so
            // both see the same value.
            Stream<IMessageFieldNum> s21_G00_62_018Stream =
                        ctxtStream.map(b -> b.getField(12))
                                    .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
                                    .filter(Objects::nonNull);

            s21_G00_62_018 = s21_G00_62_018Stream.findFirst().orElse(null);
        }

        IRuleResult ruleResult = null;

        Boolean result = false;

        // Equality of two booleans acts as if-and-only-if, so the rule passes when both sides are
        // true or both are false. Examples: 002="114" with 018 missing gives true==false, a
        // failure. 002="031" with 018 present gives false==true, also a failure. 002 and 018 both
        // absent gives false==false, a success.
        result = (BuiltinFunctions.isPresent(s21_G00_62_002) && Operators.eq(s21_G00_62_002, "114")) == BuiltinFunctions
                    .isPresent(s21_G00_62_018);
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {

            // Reached when no numeric field is found at index 12. A placeholder with a null value
            // is built from the subject's full qualified id and placed at the context's first
            // line, so the failure can still point at a location.
            if (this.getSubject(context) == null) {
                final IMessageField<?> subject = this.messageElementFactory
                            .createMessageField(this.getSubject().getFullQualifiedId(), null,
                                        new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                // Here the numeric 018 field exists, so the failure is attached to that real field
                // and its own position.
                ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
            }

        }

        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        // Always BLOCKING, as set in the constructor.
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.62.018/CCH-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Calling this always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
