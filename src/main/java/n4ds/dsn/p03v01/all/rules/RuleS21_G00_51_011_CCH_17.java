/*
 * Checks each S21.G00.51 block and fails with a blocking error when its S21.G00.51.011 value is
 * "027", the S20.G00.05.001 value of the enclosing S20.G00.05 block is "01" or "09", and the
 * pay-period start or end date is on or after the cutoff date. run climbs five parent links to
 * reach the S20.G00.05 block and reads fields by their position in each block. It then evaluates
 * one boolean condition and turns a false result into a RuleFailure anchored on the S21.G00.51.011
 * field. The remaining methods give the engine the rule's id, code, scope and criticity.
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

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_51_011_CCH_17 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 667;
    public static final String MESSAGE = "Vous avez déclaré une « Date de début de période de paie - S21.G00.51.001 » ou « Date de fin de période de paie - S21.G00.51.002 » postérieure ou égale au 1er janvier 2024 alors que vous avez renseigné la rubrique « Type - S21.G00.51.011 » avec la valeur « 027 - Montant net social ». Ceci n’est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    public RuleS21_G00_51_011_CCH_17(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.51");
        this.subject = modelAccessor.getFieldDescription("S21.G00.51.011");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        // Topmost ancestor the rule reaches from its S21.G00.51 context, handed to the engine by
        // getDeepestAncestor.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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

    // Field at the given position of the block, or null when the block is null or the field is absent or of another type
    private static <T> T field(IMessageBlock block, int index, Class<T> type) {
        Object field = block == null ? null : block.getField(index);
        return type.isInstance(field) ? type.cast(field) : null;
    }

    /**
     * Re-reads the S21.G00.51.011 field at position 3, which the failure branches of run use as
     * the failure's subject.
     */
    private IMessageFieldAlphanum s21_G00_51_011(IMessageBlock _this) {
        return field(_this, 3, IMessageFieldAlphanum.class);
    }

    /**
     * Line used to place a synthesized subject field: the block's own first line, because no
     * S21.G00.51.011 field exists to carry a position.
     */
    private int s21_G00_51_011BestLineNumber(IMessageBlock _this) {
        int result = _this.getFirstLine();
        return result;
    }

    @Override
    public IRuleResult run(IMessageBlock _this) {
        IRuleResult res = null;

        IMessageBlock s21_G00_51 = _this;
        // Five parent hops lead from S21.G00.51 through S21.G00.50, .30, .11 and .06 to
        // S20.G00.05. A null at any link makes every later block null, so field() then returns
        // null for S20.G00.05.001.
        IMessageBlock s21_G00_50 = s21_G00_51 == null ? null : s21_G00_51.getParent();
        IMessageBlock s21_G00_30 = s21_G00_50 == null ? null : s21_G00_50.getParent();
        IMessageBlock s21_G00_11 = s21_G00_30 == null ? null : s21_G00_30.getParent();
        IMessageBlock s21_G00_06 = s21_G00_11 == null ? null : s21_G00_11.getParent();
        IMessageBlock s20_G00_05 = s21_G00_06 == null ? null : s21_G00_06.getParent();
        IMessageFieldAlphanum s20_G00_05_001 = field(s20_G00_05, 0, IMessageFieldAlphanum.class);
        IMessageBlock context = s21_G00_51;
        IMessageFieldAlphanum s21_G00_51_011 = field(context, 3, IMessageFieldAlphanum.class);
        IMessageBlock context0 = s21_G00_51;
        // Positions 0 and 1 of the S21.G00.51 block hold the start and end dates, and position 3
        // holds S21.G00.51.011.
        IMessageFieldDate s21_G00_51_001 = field(context0, 0, IMessageFieldDate.class);
        IMessageBlock context1 = s21_G00_51;
        IMessageFieldDate s21_G00_51_002 = field(context1, 1, IMessageFieldDate.class);
        Boolean result = false;

        // The condition is true, so the rule passes, as soon as any precondition is not met or
        // both dates are strictly before the cutoff built from "01012024". Because && binds
        // tighter than ||, the last term needs both dates early. Example: value "01",
        // S21.G00.51.011 "027", start 15/12/2023, end 05/01/2024. The end date is not before the
        // cutoff, so result is false and the rule fails.
        result = !BuiltinFunctions.isPresent(s20_G00_05_001) || !Operators.in((IMessageField) s20_G00_05_001, Arrays.asList("01", "09")) || !BuiltinFunctions.isPresent(s21_G00_51_011) || !Operators.eq((IMessageField) s21_G00_51_011, "027")
                || (!ExternalFunctions.notEmptyDate(s21_G00_51_001) || !ExternalFunctions.notEmptyDate(s21_G00_51_002) || Operators.lt((IMessageField) s21_G00_51_001, ExternalFunctions.stringToDate("01012024")) && Operators.lt((IMessageField) s21_G00_51_002, ExternalFunctions.stringToDate("01012024")));

        if (result) {
            res = IRule.SUCCESS;
        } else if (s21_G00_51_011(_this) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(s21_G00_51_011BestLineNumber(_this)));
            res = new RuleFailure(this, subject, _this, MESSAGE);
        } else {
            // The failure is attached to the actual S21.G00.51.011 field, with the S21.G00.51
            // block as its context.
            res = new RuleFailure(this, s21_G00_51_011(_this), _this,  MESSAGE);
        }

        return res;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.51.011/CCH-17";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // This method always throws, so callers must not ask this rule for the fields it reads.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
