/*
 * Passes an S21.G00.40 block unless its alphanumeric field at index 24 is present and equal to
 * "99" while the numeric field at index 75 is also present; that case is a blocking failure. run
 * reads both fields through single-element streams and evaluates the conditional. On failure it
 * returns a RuleFailure carrying MESSAGE and field 75, which getSubject(IMessageBlock) reads
 * again. Field 24 only drives the condition and is never reported.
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

public class RuleS21_G00_40_080_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public final static int ID = 287;

    /**
     * Text attached to every failure run returns.
     */
    public final static String MESSAGE = "Vous avez déclaré une rubrique \"[FP] Indice complément de traitement indiciaire (CTI) - S21.G00.40.080\" alors que le statut d'emploi du salarié est renseigné avec la valeur \"99 - Non concerné\". Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Descriptions are resolved by textual id once here and only returned later; every result
     * carries BLOCKING criticity.
     */
    public RuleS21_G00_40_080_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.080");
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
     * Returns the subject field (S21.G00.40.080) of the given block,
     * or null when it is absent. It is the field reported on failure.
     */
    private IMessageFieldNum getSubject(IMessageBlock context) {

        IMessageBlock ctxt = context;
        IMessageFieldNum s21_G00_40_080 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Index 75 is the same field run tests; it is kept only when it is numeric, otherwise null
        // comes back, and a null block gives an empty stream.
        Stream<IMessageFieldNum> s21_G00_40_080Stream = ctxtStream
            .map(b -> (IMessageField<?>) b.getField(75))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_40_080 = s21_G00_40_080Stream.findFirst().orElse(null);

        return s21_G00_40_080;
    }
    /**
     * The first line of the block locates a failure whose subject field is absent; context must
     * not be null here.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {

        IRuleResult ruleResult = null;

        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Field 24 is read as alphanumeric; any other type counts as absent, which makes the
        // condition false and the block pass.
        Stream<IMessageFieldAlphanum> s21_G00_40_026Stream = ctxtStream
            .map(b -> (IMessageField<?>) b.getField(24))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_026 = s21_G00_40_026Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Second single-element stream, because the first was consumed by findFirst above; a
        // stream cannot be reused.
        Stream<IMessageFieldNum> s21_G00_40_080Stream = ctxtStream1
            .map(b -> (IMessageField<?>) b.getField(75))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldNum s21_G00_40_080 = s21_G00_40_080Stream.findFirst().orElse(null);
        

        
        Boolean result = false;
            // Worked cases: field 24 "99" with field 75 present makes isAbsent false, so the block
            // fails. Field 24 "99" with field 75 absent gives true. Field 24 absent or holding
            // another value such as "01" gives true whatever field 75 holds.
            result = BuiltinFunctions.isPresent(s21_G00_40_026) && Operators.eq(s21_G00_40_026, "99") ?
             // RULE
            BuiltinFunctions.isAbsent(s21_G00_40_080) :
             // ELSE
            true ;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // Without a numeric subject field, a field is created from the subject's qualified id
            // with a null value and a SequentialLocalizer at the block's first line; otherwise the
            // block's own field 75 is reported.
            if (getSubject(context) == null) {
                final IMessageField<?> subject = this.messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), // The subject field ID
                        null, // The value of the field subject to error (we set null for since field is
                                // absent)
                        new SequentialLocalizer(getSubjectBestLineNumber(context))); // The best line number to display
                                                                                     // for error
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
        return "S21.G00.40.080/CCH-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }


}
