/*
 * Fails an S21.G00.40 block, as a blocking error, when its alphanumeric field at index 74 is
 * present and equals "99999"; an absent field passes. run extracts the field through a
 * single-element stream and evaluates the conditional. On failure it returns a RuleFailure
 * carrying MESSAGE and the field that getSubject(IMessageBlock) reads again. The context, subject
 * and ancestor descriptions are fixed once in the constructor.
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

public class RuleS21_G00_40_079_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public final static int ID = 286;

    /**
     * Text attached to every failure run returns.
     */
    public final static String MESSAGE = "Vous avez renseigné la rubrique « Grade - S21.G00.40.079 » avec la valeur '99999'. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Descriptions are resolved by textual id once here and only returned later; every result
     * carries BLOCKING criticity.
     */
    public RuleS21_G00_40_079_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.079");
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
     * Returns the subject field (S21.G00.40.079) of the given block,
     * or null when it is absent. It is the field reported on failure.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {

        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_40_079 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Index 74 is the field run tests; a field that is missing or not alphanumeric is filtered
        // out and null comes back, and a null block gives an empty stream.
        Stream<IMessageFieldAlphanum> s21_G00_40_079Stream = ctxtStream
            .map(b -> (IMessageField<?>) b.getField(74))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_40_079 = s21_G00_40_079Stream.findFirst().orElse(null);

        return s21_G00_40_079;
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
        // Same extraction as getSubject, so a field that is not alphanumeric is treated as absent
        // and the rule passes.
        Stream<IMessageFieldAlphanum> s21_G00_40_079Stream = ctxtStream
            .map(b -> (IMessageField<?>) b.getField(74))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_079 = s21_G00_40_079Stream.findFirst().orElse(null);
        

        
        Boolean result = false;
            // Worked cases: "99999" makes neq false, so the block fails; "12345" gives true; an
            // absent field takes the else branch and gives true, so only a present field can fail.
            result = BuiltinFunctions.isPresent(s21_G00_40_079) ?
             // RULE
            Operators.neq(s21_G00_40_079, "99999") :
             // ELSE
            true ;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // Without a subject field, a field is created from the subject's qualified id with a
            // null value and a SequentialLocalizer at the block's first line; otherwise the
            // block's own field is reported.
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
        return "S21.G00.40.079/CCH-11";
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
