/*
 * Checks one S21.G00.16 block and warns, without blocking, when its date at field index 0 falls
 * after the last calendar day of the month of a date held four levels up. run reads the block's
 * date, then climbs getParent four times to the block the code names S20.G00.05 and reads its date
 * at field index 4. It compares the first date against BuiltinFunctions.lastDayOfMonth of the
 * second. Missing or empty dates make the rule pass. A failure points at the block's date field or
 * at a placeholder on its first line.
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

public class RuleS21_G00_16_001_SIG_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 90;
    /**
     * French failure text attached unchanged to each RuleFailure.
     */
    public static final String MESSAGE="La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_16_001_SIG_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.16");
        this.subject = modelAccessor.getFieldDescription("S21.G00.16.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Records the ancestor block the comparison date comes from; only getDeepestAncestor
        // exposes it.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        // Failures are reported as non-blocking.
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
     * Reads the field at index 0 and keeps it only if it is a date field. It returns null for a
     * null block or a field of another type.
     */
    private IMessageFieldDate getSubject(IMessageBlock _context) {
        IMessageBlock block = _context;
        IMessageFieldDate s21_G00_16_001=null;
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        var s21_G00_16_001Stream = blockStream.map(b -> b.getField(0))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        s21_G00_16_001 = s21_G00_16_001Stream.findFirst().orElse(null);

        return s21_G00_16_001;
    }

    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock block = context;
        IMessageBlock root = block;
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        var s21_G00_16_001Stream = blockStream.map(b -> b.getField(0))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldDate s21_G00_16_001 = s21_G00_16_001Stream.findFirst().orElse(null);
        Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
        // Each step moves to the parent and drops a null result. If any link in the chain
        // S21.G00.15, S21.G00.11, S21.G00.06, S20.G00.05 named by these variables is missing, the
        // stream ends empty and the comparison date reads as null.
        Stream<IMessageBlock> _s21_G00_15Stream = blockStream1.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_15Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        var s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);

        IRuleResult ruleResult=null;
        Boolean result = (false);
        // The comparison runs only when both dates are present and ExternalFunctions.notEmptyDate
        // accepts both; otherwise the result is true. Operators.le then requires the subject date
        // to be on or before the last day of the reference date's month. A date on that last day
        // passes and one on the first day of the next month fails, whatever day the reference date
        // itself holds.
        result= ((BuiltinFunctions.isPresent((s21_G00_16_001)))&&BuiltinFunctions.isPresent((s20_G00_05_005))? ((ExternalFunctions.notEmptyDate((s21_G00_16_001==null?null:s21_G00_16_001)))&&ExternalFunctions.notEmptyDate(((s20_G00_05_005==null?null:s20_G00_05_005)))? (Operators.le((IMessageField) s21_G00_16_001, (BuiltinFunctions.lastDayOfMonth(((s20_G00_05_005==null?null:s20_G00_05_005)))))):(true)):(true));
        if(result) {

            ruleResult = IRule.SUCCESS;
        }
        else {
            // With no readable date field here, a null-valued field is built from the subject
            // descriptor at the block's first line, so the warning still has a location.
            if(getSubject(context)==null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject,context,MESSAGE);
            }
            else {
                ruleResult = new RuleFailure(this, getSubject(context),context,MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.16.001/SIG-11";
    }

    /**
     * Throws UnsupportedOperationException on every call, so callers must not use it to learn
     * which fields the rule reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
