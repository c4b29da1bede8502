/*
 * Checks one S21.G00.60 block: the date at field index 5 (named s21_G00_60_006) must not be
 * earlier than the date at index 4 (named s21_G00_60_005). The run method reads both fields as
 * date fields, evaluates the condition, and returns IRule.SUCCESS or a blocking RuleFailure
 * carrying MESSAGE. On failure, getSubject(IMessageBlock) re-reads index 5. When that returns
 * null, a placeholder field is built from the subject description at the block's first line.
 * Descriptions and the factory are fixed at construction, so run keeps no state between calls.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * Fin de subrogation antérieure au début de subrogation
 * ID de la règle : CCH-12
 * Évidence : La date de fin de subrogation étant renseignée elle ne peut pas être antérieure à la date de début
 * Liste des éléments utilisés :
 * - S21.G00.60.005 Date de début de subrogation
 * - S21.G00.60.006 Date de fin de subrogation
 */
public class RuleS21_G00_60_006_CCH_12 implements IRuleWithId, StructureConstants {
    /**
     * Set to BLOCKING in the constructor and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    /**
     * Builds the placeholder field reported when the block yields no readable subject field.
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier returned by getUniqueId.
     */
    public static final int ID = 410;

    public static final String MESSAGE = "La fin de subrogation renseignée est antérieure au début de subrogation. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;
    /**
     * Resolves the block and field descriptions by their string identifiers once, so every run
     * call reuses them.
     */
    public RuleS21_G00_60_006_CCH_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.60");
        this.subject = modelAccessor.getFieldDescription("S21.G00.60.006");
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
     * Streaming over zero or one block turns a null block into an empty stream and a null result.
     * The isInstance filter also drops a field at index 5 that is absent or not a date, so this
     * returns null in those cases too.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_60_006 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_60_006Stream = ctxtStream
                .map(b -> b.getField( 5))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        s21_G00_60_006 = s21_G00_60_006Stream.findFirst().orElse(null);

        return s21_G00_60_006;
    }

    /**
     * Positions the placeholder field on the block's first line, so the block must be non-null
     * when this is reached.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;

        // Applies the same extraction as getSubject, first to index 5 and then to index 4. Each
        // stream is consumed by findFirst, so a fresh stream is built for the second field.
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_60_006Stream = ctxtStream
                .map(b -> b.getField( 5))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldDate s21_G00_60_006 = s21_G00_60_006Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_60_005Stream = ctxtStream1
                .map(b -> b.getField( 4))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldDate s21_G00_60_005 = s21_G00_60_005Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        // The block passes unless both fields are present, both hold non-empty dates according to
        // ExternalFunctions.notEmptyDate, and Operators.ge finds index 5 earlier than index 4.
        // Equal dates pass, and an end set before the start fails. A missing or empty date on
        // either side passes.
        Boolean result = false;
        // evaluation des valeurs
        result =   (BuiltinFunctions.isPresent(s21_G00_60_006)) && BuiltinFunctions.isPresent(s21_G00_60_005) ?
                (  (  ( ExternalFunctions.notEmptyDate((s21_G00_60_006 == null) ? null : (IMessageFieldDate) s21_G00_60_006)) && (ExternalFunctions.notEmptyDate((s21_G00_60_005 == null) ? null : (IMessageFieldDate) s21_G00_60_005)) ) ?
                        Operators.ge((IMessageField) s21_G00_60_006, (IMessageField) s21_G00_60_005) : true ) : true ;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // The failure points at the real field when it can be read. Otherwise it points at a
            // field created with a null value under the subject's full qualified identifier,
            // located at the block's first line.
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
        return "S21.G00.60.006/CCH-12";
    }
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
