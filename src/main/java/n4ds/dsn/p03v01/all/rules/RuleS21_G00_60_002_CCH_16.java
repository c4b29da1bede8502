/*
 * Checks that the date in the context block's field at index 1 is no later than the last day of
 * the month of a date held five ancestor levels above the block. run reads the block's own date,
 * then climbs five getParent steps and takes the ancestor's field at index 4. It compares the
 * first date with BuiltinFunctions.lastDayOfMonth applied to the second. Missing or empty dates
 * make the rule pass. A false result becomes a blocking RuleFailure on the index-1 date, or on a
 * placeholder at the block's first line.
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
 * Every field is final and filled in the constructor, and run only reads them, so one instance can
 * check any number of blocks.
 */
public class RuleS21_G00_60_002_CCH_16 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 403;

  /**
   * The same wording appears twice more as literals in run, so edits must touch all three copies.
   */
  public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS21_G00_60_002_CCH_16(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.60");
    this.subject = modelAccessor.getFieldDescription("S21.G00.60.002");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    // Names S20.G00.05 rather than the context block; getDeepestAncestor hands it back unchanged.
    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId() {
    return RuleS21_G00_60_002_CCH_16.ID;
  }

  public BlockDescription getContext() {
    return this.context;
  }

  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   * Returns the block's index-1 date, or null when the block is null or that field is not a date.
   * run uses the null case to choose a placeholder location.
   */
  private IMessageFieldDate getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldDate s21_G00_60_002 = null;
    final Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageFieldDate> s21_G00_60_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
        .filter(Objects::nonNull);
    s21_G00_60_002 = s21_G00_60_002Stream.findFirst().orElse(null);
    return s21_G00_60_002;
  }

  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    final IMessageBlock var_root = ctxt;
    final Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageFieldDate> s21_G00_60_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
        .filter(Objects::nonNull);
    final IMessageFieldDate s21_G00_60_002 = s21_G00_60_002Stream.findFirst().orElse(null);
    // A new single-element stream is needed because the stream built above was consumed by
    // findFirst.
    final Stream<IMessageBlock> ctxtStream1 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    // Each of the five getParent steps drops a null parent. If the chain ends early the stream is
    // empty and the ancestor date becomes null, which makes the rule pass through the presence
    // check.
    final Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
    final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_40Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    final Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    final Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    // Field index 4 of the fifth ancestor is the reference date, and only its month matters once
    // lastDayOfMonth is applied below.
    final Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
        .filter(Objects::nonNull);
    final IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // If both dates pass isPresent and notEmptyDate, the block's date is compared with
    // Operators.le against lastDayOfMonth of the ancestor date. Otherwise the result is true. For
    // example, if lastDayOfMonth yields the final day of the ancestor date's month, a last-worked
    // date later than the ancestor date but still inside that month passes, while any date in the
    // following month fails.
    result = (BuiltinFunctions.isPresent(s21_G00_60_002) && BuiltinFunctions.isPresent(s20_G00_05_005))
        ? ((ExternalFunctions.notEmptyDate((s21_G00_60_002 == null) ? null : s21_G00_60_002) && ExternalFunctions.notEmptyDate((s20_G00_05_005 == null) ? null : s20_G00_05_005))
            ? Operators.le(s21_G00_60_002, BuiltinFunctions.lastDayOfMonth((s20_G00_05_005 == null) ? null : s20_G00_05_005))
            : true)
        : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (this.getSubject(context) == null) {
      // With no date at index 1, a field with a null value is created for the subject's qualified
      // id and placed at the block's first line, so the failure can still be reported.
      final IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null,
          new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context,
          "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.");
    } else {
      // The real index-1 field is attached here, so the report points at the offending date
      // itself.
      ruleResult = new RuleFailure(this, this.getSubject(context), context,
          "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.");
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.60.002/CCH-16";
  }

  public List<FieldDescription> getUsedData() {
    // Always throws UnsupportedOperationException, so nothing can obtain the rule's input list
    // through this method.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
