/*
 * Rejects a value made only of '0' characters in the context block's field at index 8, and only
 * when the block's field at index 6 equals "03". run reads both fields and succeeds in every other
 * case, including when either field is absent. When that condition applies and the value has no
 * non-'0' character, run returns a blocking RuleFailure with MESSAGE. The failure is attached to
 * the field, or to a value-less field created at the block's first line.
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

public class RuleS21_G00_40_009_CCH_15 implements IRuleWithId, StructureConstants
{
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identifier returned by getUniqueId, next to 207 and 209 used by the neighbouring rules.
     */
    public static final int ID = 208;
    /**
     * Failure text; it says one of the employee's temporary-work contracts consists only of "0"
     * and that this is not allowed.
     */
    public static final String MESSAGE = "Un des contrats de mission (contrat de travail temporaire) du salarié n'est constitué que de \"0\". Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_40_009_CCH_15 (StandardAccessor modelAccessor)
    {
        context = modelAccessor.getBlockDescription("S21.G00.40");
        subject = modelAccessor.getFieldDescription("S21.G00.40.009");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Same qualified id as the context block description.
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext()
    {
        return context;
    }

    @Override
    public FieldDescription getSubject()
    {
        return subject;
    }

    /**
     * Reads field index 8 as an alphanumeric field. It returns null when context is null or the
     * field is missing or of another type. A null here makes the failure build its own value-less
     * subject.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_40_009 = null;
        
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
                final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map( b -> (IMessageField) b.getField(8))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
                s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
                
                return s21_G00_40_009;
    }

    /**
     * context must be non-null because it is dereferenced directly; the result locates the
     * value-less subject field.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }
    
    @Override
    public IRuleResult run(IMessageBlock context) {
        IRuleResult ruleResult;
        final IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;
        
                final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
                final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map( b -> (IMessageField) b.getField(8))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
                final IMessageFieldAlphanum s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);

                final Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
                final Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = ctxtStream1.map( b -> (IMessageField) b.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
                // Field index 6, read the same way. The pattern check below runs only when this
                // field equals "03".
                final IMessageFieldAlphanum s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);

        IRuleResult ruleResult_ = null;
        // The guards are evaluated left to right with short-circuit: both fields present, and
        // field index 6 equal to "03". If any guard fails, result_ is true and the rule passes.
        // Otherwise the pattern's middle class is the outer class without '0', so the value needs
        // at least one allowed character other than '0'. For example, "0000" has none and fails,
        // while "00A0" or "0012" supply one.
        Boolean result_ = BuiltinFunctions.isPresent(s21_G00_40_009) && BuiltinFunctions.isPresent(s21_G00_40_007) && Operators.eq((IMessageField) s21_G00_40_007,"03")
                ?
                // requires at least one character other than '0'
                BuiltinFunctions.matchesString(s21_G00_40_009, "[-a-zA-Z0-9.@/_àéèêëïôç\\s]*[-a-zA-Z1-9.@/_àéèêëïôç\\s]+[-a-zA-Z0-9.@/_àéèêëïôç\\s]*")
                :
                true;

        if (result_) {
            ruleResult_ = IRule.SUCCESS;
        }  else {
            // When field index 8 is missing, a field with no value is created under the subject's
            // qualified id at the block's first line, so the failure still has a position.
            if (getSubject(context) == null) {
                // subject is optional, create a dummy one at the nearest avaliable line
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
                        getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult_ = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult_ = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        ruleResult = ruleResult_;
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.009/CCH-15";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException, so the list of used fields cannot be
        // obtained from this rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
