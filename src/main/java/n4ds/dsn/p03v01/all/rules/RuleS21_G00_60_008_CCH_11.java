/*
 * Checks one S21.G00.60 block: when the alphanumeric field at index 3 (named s21_G00_60_004)
 * equals "01", the field at index 7 (named s21_G00_60_008) must be present. The run method reads
 * both fields, applies the condition, and returns IRule.SUCCESS or a blocking RuleFailure with
 * MESSAGE. On failure, getSubject(IMessageBlock) re-reads index 7. A null result there is replaced
 * by a placeholder field placed at the block's first line.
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

/**
 * Subrogation demandée mais coordonnées bancaires absentes
 * ID de la règle : CCH-11
 * Évidence : Si vous voulez être subrogé des indemnités payées par l'AM il faut nous indiquer vos coordonnées bancaires
 * Liste des éléments utilisés :
 * - S21.G00.60.004
 * - S21.G00.60.008
 */
public class RuleS21_G00_60_008_CCH_11 implements IRuleWithId, StructureConstants {
    /**
     * Set to BLOCKING in the constructor and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    /**
     * Produces the placeholder field when index 7 cannot be read from the block.
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier returned by getUniqueId.
     */
    public static final int ID = 412;

    public static final String MESSAGE = "Vous avez souhaité bénéficier de la subrogation des indemnités journalières sans préciser vos coordonnées bancaires pour le versement de ces indemnités par l'Assurance maladie. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;
    /**
     * Resolves descriptions by identifier once, so every run call works from the same
     * descriptions.
     */
    public RuleS21_G00_60_008_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.60");
        this.subject = modelAccessor.getFieldDescription("S21.G00.60.008");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.60");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }
    public FieldDescription getSubject() {
        return subject;
    }
    /**
     * Yields null for a null block, an empty index 7, or a field there that is not alphanumeric,
     * since isInstance rejects the last two.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_60_008 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_60_008Stream = ctxtStream
                .map(b -> b.getField( 7))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_60_008 = s21_G00_60_008Stream.findFirst().orElse(null);

        return s21_G00_60_008;
    }

    /**
     * Line where the placeholder field is placed, taken from the block, so the block must be
     * non-null at this point.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;

        // A separate single-use stream is created for each field, because findFirst consumes the
        // stream it runs on.
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_60_004Stream = ctxtStream
                .map(b -> b.getField( 3))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_60_004 = s21_G00_60_004Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_60_008Stream = ctxtStream1
                .map(b -> b.getField( 7))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_60_008 = s21_G00_60_008Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        // The block fails only when Operators.eq finds "01" at index 3 and
        // BuiltinFunctions.isPresent reports index 7 absent. For example, "01" with index 7 filled
        // passes, and any other value at index 3 passes regardless of index 7.
        Boolean result = false;
        // evaluation des valeurs
        result =   (Operators.eq((IMessageField) s21_G00_60_004, "01")) ?
                ( BuiltinFunctions.isPresent(s21_G00_60_008)) : true ;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // The failure refers to the real index-7 field when it exists. Otherwise it refers to
            // a created field with a null value under the subject's full qualified identifier, at
            // the block's first line.
            if (getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.60.008/CCH-11";
    }
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
