/*
 * Checks that the date in a S21.G00.41 block is on or before the last calendar day of the month
 * given by a date field five parent levels up. If not, it reports a non-blocking failure. run
 * reads both dates through single-element streams, so a null block or a field of the wrong type
 * yields null rather than an exception. Any missing or empty date makes the rule pass. On failure,
 * a RuleFailure is built with MESSAGE, the block, and the block's subject field, or a placeholder
 * field from the MessageElementFactory when the block has none.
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

public class RuleS21_G00_41_021_SIG_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  public static final int ID = 302;
  public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  /**
   * Resolves the context block and subject field descriptions once from the model accessor.
   * Criticity is fixed to NOT_BLOCKING, so a failure of this rule is not reported as blocking.
   */
  public RuleS21_G00_41_021_SIG_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.41");
    this.subject = modelAccessor.getFieldDescription("S21.G00.41.021");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
    this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
  }

  public int getUniqueId() {
    return ID;
  }

  public BlockDescription getContext() {
    return this.context;
  }

  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   * Returns the field at index 18 of the block only when it is a date field; a null block or a
   * field of another type gives null. run reads the same index, so a failure always points at the
   * field that was tested.
   */
  private IMessageFieldDate getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldDate id = null;
    id =
        (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(ctxt))
            .map(b -> b.getField(18))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
    return id;
  }

  /**
   * Reached only when the block carries no subject field, to place the placeholder at the block's
   * first line; context must be non-null here.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    // Same lookup as getSubject(context): the subject date, or null.
    IMessageFieldDate field =
        (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(ctxt))
            .map(b -> b.getField(18))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
    // Climb S21.G00.40 -> S21.G00.30 -> S21.G00.11 -> S21.G00.06 -> S20.G00.05
    IMessageFieldDate principalMonthDate =
        (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(ctxt))
            .map(b -> b.getParent())
            .filter(Objects::nonNull)
            .map(b -> b.getParent())
            .filter(Objects::nonNull)
            .map(b -> b.getParent())
            .filter(Objects::nonNull)
            .map(b -> b.getParent())
            .filter(Objects::nonNull)
            .map(b -> b.getParent())
            .filter(Objects::nonNull)
            .map(b -> b.getField(4))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
    IRuleResult ret = null;
    Boolean b_ret = false;
    // The comparison runs only when both dates are present and non-empty; otherwise b_ret is true
    // and the rule passes. If any of the five parents is missing, principalMonthDate is null and
    // the rule also passes. With both dates filled, Operators.le compares the subject with
    // lastDayOfMonth of the principal month date: a subject on that last day passes, and one a day
    // later fails.
    b_ret =
        BuiltinFunctions.isPresent(field) && BuiltinFunctions.isPresent(principalMonthDate)
            ? (ExternalFunctions.notEmptyDate(field) && ExternalFunctions.notEmptyDate(principalMonthDate)
                ? Operators.le(
                    (IMessageField) field, BuiltinFunctions.lastDayOfMonth(principalMonthDate))
                : true)
            : true;
    if (b_ret) {
      ret = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      // The block has no subject field, so a field with a null value is created under the
      // subject's qualified id and located at the block's first line. This gives the failure a
      // position to report.
      IMessageField<?> subjectFieldDate =
          (IMessageField) this.messageElementFactory.createMessageField(
              getSubject().getFullQualifiedId(),
              null,
              new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ret = new RuleFailure(this, (IMessageField) subjectFieldDate, context, MESSAGE);
    } else {
      // The subject field found in the block is reported directly.
      ret = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
    }
    return ret;
  }

  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.41.021/SIG-11";
  }

  /**
   * Throws on every call instead of listing the fields the rule reads.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  /**
   * Returns the description looked up under S20.G00.05 in the constructor.
   */
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
