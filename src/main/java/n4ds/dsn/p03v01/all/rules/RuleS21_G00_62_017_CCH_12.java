/*
 * Checks one S21.G00.62 block against a conditional rule. When field s21_G00_62_017 holds "01",
 * the parent block must carry s21_G00_40_007 equal to "02" or "10" and s21_G00_40_021 equal to
 * "05". The block itself must also carry s21_G00_62_002 equal to "031" or "099" and a present
 * s21_G00_62_006 date. The constructor resolves the context and subject descriptions once from the
 * model accessor. run then pulls each field out of the live message block by position, evaluates
 * the condition, and returns either the shared success result or a blocking RuleFailure tied to
 * the subject field.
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
 * G00.62.017/CCH-12 : "Soit la rubrique "Modalite de declaration fin contrat usage - S21.G00.62.017" est valorisee
 * avec la valeur "01 - Application du circuit derogatoire" alors qu'au moins une des conditions suivantes n'est pas
 * remplie : - nature du contrat <> "02 Contrat de travail a duree determinee de droit prive" ou "10 Contrat de travail
 * a duree determinee public" ; - motif de recours <> "05 Contrat d'usage" ; - motif de rupture contrat <> "031 Fin de
 * contrat a duree determinee ou fin d'accueil occasionnel" ou "099 Annulation" ; - dernier jour travaille paye au
 * salaire habituel non valorise. Ceci n'est pas admis.
 */
public class RuleS21_G00_62_017_CCH_12 implements IRuleWithId, StructureConstants {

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
    public static final int ID = 438;

    /** The rule message. */
    public static final String MESSAGE =
                "Vous avez déclaré une modalité de déclaration de la fin du contrat d'usage avec la valeur \"01 - Application du circuit dérogatoire\" alors qu'au moins une des conditions suivantes n'est pas remplie. Soit la nature de contrat est différente de \"02 - Contrat de travail à durée déterminée de droit privé\" ou \"10 - Contrat de travail à durée déterminée de droit public\" soit le motif de recours est différent de la valeur \"05 - Contrat d’usage\" soit le motif de rupture de contrat est renseigné avec une valeur différente de \"031 - fin de contrat à durée déterminée ou fin d'accueil occasionnel\" ou \"099 - Annulation\" soit le dernier jour travaillé et payé au salaire habituel n’est pas renseigné. Ceci n'est pas admis.";

    /** The deepest Ancestor in regard to the definition order of the entire message. */
    private final MessageElementDescription deepestAncestor;

    /** The model accessor. */
    private final StandardAccessor modelAccessor;

    /**
     * Instantiates a new rule S21_G00_62_017_CCH_12.
     *
     * @param modelAccessor the model accessor
     */
    public RuleS21_G00_62_017_CCH_12(final StandardAccessor modelAccessor) {
        // Descriptions are looked up by identifier once per rule instance, so run only works on
        // the live message block and never repeats these lookups.
        this.context = modelAccessor.getBlockDescription("S21.G00.62");
        this.subject = modelAccessor.getFieldDescription("S21.G00.62.017");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // The deepest ancestor points at S21.G00.40, the level named by the parent-block streams
        // in run, rather than at the S21.G00.62 context.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        // Returns the constant 438; the companion CCH-11 rule in this package uses 439.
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
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {

        // Re-extracts the subject value from a live block. A null block gives an empty stream, and
        // a null or non-alphanumeric value at index 11 fails the isInstance filter, so all of
        // these cases return null instead of throwing.
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_62_017;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

        {
            Stream<IMessageFieldAlphanum> s21_G00_62_017Stream =
                        ctxtStream.map(b -> b.getField(11))
                                    .filter(IMessageFieldAlphanum.class::isInstance)
                                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

            // The stream holds at most one element, so findFirst just unwraps it; orElse(null)
            // turns the empty case into the null that run tests for.
            s21_G00_62_017 = s21_G00_62_017Stream.findFirst().orElse(null);
        }

        return s21_G00_62_017;
    }

    /**
     * Gets Subject best line number.
     *
     * @param context the context
     * @return the line number
     */
    @SuppressWarnings("unchecked")
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        // No finer position is computed. The reported line is always the first line of the context
        // block, and it is used only when the subject field itself is absent.
        int best = context.getFirstLine();

        return best;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        IMessageFieldAlphanum s21_G00_62_017;
        IMessageFieldAlphanum s21_G00_40_007;
        IMessageFieldAlphanum s21_G00_40_021;
        IMessageFieldAlphanum s21_G00_62_002;
        IMessageFieldDate s21_G00_62_006;

        {
            // Each extraction builds a fresh stream because a Java stream can be consumed only
            // once; reusing one would throw IllegalStateException.
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_62_017Stream =
                        ctxtStream.map(b -> b.getField(11))
                                    .filter(IMessageFieldAlphanum.class::isInstance)
                                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

            s21_G00_62_017 = s21_G00_62_017Stream.findFirst().orElse(null);
        }

        {
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            // These fields are read from the parent block, not the context block. A block with no
            // parent yields an empty stream and leaves the value null.
            Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream.map(b -> b.getParent())
                        .filter(Objects::nonNull);

            Stream<IMessageFieldAlphanum> s21_G00_40_007Stream =
                        _s21_G00_40Stream.map(b -> b.getField(6))
                                    .filter(IMessageFieldAlphanum.class::isInstance)
                                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

            s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);
        }

        {
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream.map(b -> b.getParent())
                        .filter(Objects::nonNull);

            Stream<IMessageFieldAlphanum> s21_G00_40_021Stream =
                        _s21_G00_40Stream.map(b -> b.getField(19))
                                    .filter(IMessageFieldAlphanum.class::isInstance)
                                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

            s21_G00_40_021 = s21_G00_40_021Stream.findFirst().orElse(null);
        }

        {
            // s21_G00_62_002 and the date s21_G00_62_006 come from the context block itself, at
            // indices 1 and 5 respectively.
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_62_002Stream =
                        ctxtStream.map(b -> b.getField(1))
                                    .filter(IMessageFieldAlphanum.class::isInstance)
                                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

            s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
        }

        {
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            // Only an IMessageFieldDate passes the type filter here, so a value of another type at
            // index 5 is treated like an absent one.
            Stream<IMessageFieldDate> s21_G00_62_006Stream =
                        ctxtStream.map(b -> b.getField(5))
                                    .filter(IMessageFieldDate.class::isInstance)
                                    .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);

            s21_G00_62_006 = s21_G00_62_006Stream.findFirst().orElse(null);
        }

        IRuleResult ruleResult = null;

        Boolean result = false;

        // The check is an implication. When s21_G00_62_017 is not present or differs from "01",
        // the ternary yields true and the block passes; only an "01" value triggers the four
        // conjoined conditions. Example: 017="01", 40_007="10", 40_021="05", 62_002="099" but
        // 62_006 missing gives false, so the rule fails. With 017="02", the same data passes.
        result = (BuiltinFunctions.isPresent(s21_G00_62_017) && Operators.eq(s21_G00_62_017, "01"))
                    ? (Operators.in(s21_G00_40_007, Arrays.asList("02", "10")) &&
                                Operators.eq(s21_G00_40_021, "05") &&
                                Operators.in(s21_G00_62_002, Arrays.asList("031", "099")) &&
                                BuiltinFunctions.isPresent(s21_G00_62_006))
                    : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {

            // When the block has no subject field, the failure still needs a field to point at. A
            // placeholder is therefore built from the subject description's full qualified id with
            // a null value, located at the context's first line.
            if (this.getSubject(context) == null) {
                final IMessageField<?> subject = this.messageElementFactory
                            .createMessageField(this.getSubject().getFullQualifiedId(), null,
                                        new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                // Otherwise the failure is attached to the actual s21_G00_62_017 field, which
                // carries its own position.
                ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
            }

        }

        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        // Always BLOCKING, as fixed in the constructor.
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.62.017/CCH-12";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Calling this always throws UnsupportedOperationException; nothing in this class calls
        // it.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
