/*
 * Checks that, inside one S21.G00.52 block, the end date (field index 3) is not before the start
 * date (field index 2). run reads both dates and compares them with Operators.ge only when both
 * are present; if either is missing the rule passes. Another check in this document covers a
 * missing date. A failure is attached to the end-date field, or to a null-valued placeholder at
 * the block's first line when that field is absent. State is fixed in the constructor and shared
 * read-only across calls.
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

//
// Rule code: S21.G00.52.004/CCH-11
//
public class RuleS21_G00_52_004_CCH_11 implements IRuleWithId, StructureConstants {

  /**
   * Fixed to BLOCKING by the constructor.
   */
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Numeric identity for getUniqueId; the textual code is returned separately by getCode.
   */
  public static final int ID = 347;

  /**
   * The failure built in run uses its own literal with this same wording, not this constant.
   */
  public static final String MESSAGE =
      "Vous avez déclaré une période de rattachement de prime dont le début est ultérieur à la fin. "
          + "Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * The accessor must resolve "S21.G00.52" and "S21.G00.52.004"; both are looked up here once.
   */
  public RuleS21_G00_52_004_CCH_11(StandardAccessor modelAccessor) {
    context = modelAccessor.getBlockDescription("S21.G00.52");
    subject = modelAccessor.getFieldDescription("S21.G00.52.004");
    messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    deepestAncestor = modelAccessor.getFieldDescription("S21.G00.52");
    ruleCriticity = RuleCriticity.BLOCKING;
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
   * Gives the end-date field only when slot 3 is an IMessageFieldDate. Otherwise, or for a null
   * block, it gives null.
   */
  private IMessageFieldDate getSubject(IMessageBlock context) {
    IMessageBlock self = context;
    // field index 3 is S21.G00.52.004
    IMessageFieldDate subject =
        ((self == null ? Stream.<IMessageBlock>empty() : Stream.of(self))
                .map(s -> s.getField(3))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull))
            .findFirst()
            .orElse(null);
    return subject;
  }

  /**
   * Only called on the failure path, where the block is non-null.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {

    IMessageBlock self = context;
    IMessageBlock root = self;
    // Field index 3 is S21.G00.52.004. A slot that is not a date becomes null here, which later
    // makes the rule pass.
    IMessageFieldDate endDate =
        ((self == null ? Stream.<IMessageBlock>empty() : Stream.of(self))
                .map(s -> s.getField(3))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull))
            .findFirst()
            .orElse(null);
    // field index 2 is S21.G00.52.003
    IMessageFieldDate startDate =
        ((self == null ? Stream.<IMessageBlock>empty() : Stream.of(self))
                .map(s -> s.getField(2))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull))
            .findFirst()
            .orElse(null);

    IRuleResult result = null;
    Boolean ruleResult = false;
    // Absent dates short-circuit to true. With both present, ge(end, start) is true when the end
    // equals or follows the start, so a one-day period with equal dates passes and a start after
    // the end fails.
    ruleResult =
        (BuiltinFunctions.isPresent(endDate) && BuiltinFunctions.isPresent(startDate))
            ? Operators.ge((IMessageField) endDate, (IMessageField) startDate)
            : true;
    if (ruleResult) {
      result = IRule.SUCCESS;
    } else {
      IMessageField<?> subject;
      // A failure is only reached when both dates were present, so getSubject(context) should find
      // the field. This branch still builds a null-valued placeholder at the block's first line to
      // cover that case.
      if (getSubject(context) == null) {
        subject =
            (IMessageField<?>) messageElementFactory.createMessageField(
                getSubject().getFullQualifiedId(),
                null,
                new SequentialLocalizer(getSubjectBestLineNumber(context)));

        result =
            new RuleFailure(
                this,
                subject,
                context,
                "Vous avez déclaré une période de rattachement de prime dont le début est ultérieur à la fin. Ceci n'est pas admis.");
      } else {
        // Attaches the failure to the end date, even though the fault involves both dates.
        result =
            new RuleFailure(
                this,
                getSubject(context),
                context,
                "Vous avez déclaré une période de rattachement de prime dont le début est ultérieur à la fin. Ceci n'est pas admis.");
      }
    }
    return result;
  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.52.004/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws; the fields this rule reads are listed only by the index comments in run.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
