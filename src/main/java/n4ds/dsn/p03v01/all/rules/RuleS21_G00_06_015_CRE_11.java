/*
 * Validates the field at position 10 of an S21.G00.06 block against an external csv reference
 * table. It passes when BuiltinFunctions.isPresent is false, and reports a blocking failure when a
 * present value is not found in the table. The constructor resolves descriptions once from the
 * StandardAccessor, and run uses the same accessor again for the reference lookup. On failure, run
 * attaches either the real field found by getSubject(IMessageBlock) or a placeholder built by the
 * MessageElementFactory at the block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_06_015_CRE_11 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;


  public static final int ID = 53;

  /**
   * Same text as the literals passed to RuleFailure in run; those literals, not this constant, are
   * what get reported.
   */
  public static final String MESSAGE = "Valeurs autorisées";

  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  public RuleS21_G00_06_015_CRE_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.06");
    this.subject = modelAccessor.getFieldDescription("S21.G00.06.015");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);

    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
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
   * Returns the field at position 10 only when it is an IMessageFieldAlphanum. Otherwise,
   * including for a null block, it returns null, which sends run to the placeholder branch.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageFieldAlphanum result = null;
    Stream<IMessageBlock> blocks = context == null ? Stream.empty() : Stream.of(context);
    Stream<IMessageFieldAlphanum> stream = blocks
        .map(c -> c.getField(10))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    result = stream.findFirst().orElse(null);

    return result;
  }

  /**
   * The block's first line is where a synthesized subject is placed.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    Stream<IMessageBlock> blocks = context == null ? Stream.empty() : Stream.of(context);
    Stream<IMessageFieldAlphanum> stream = blocks
        .map(c -> c.getField(10))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_06_015 = stream.findFirst().orElse(null);

    IRuleResult ruleResult = null;

    Boolean result = false;

    // The reference is selected by the identifier string passed here, so pointing the rule at
    // another table means changing only this argument. When isPresent is false the lookup is
    // skipped and the condition is true.
    result =
        BuiltinFunctions.isPresent(s21_G00_06_015) ? BuiltinFunctions.isInExternalRef(modelAccessor,
            "csv://NEODESP27-IDCC-P27V01#1",
            s21_G00_06_015 == null ? null : s21_G00_06_015) : true;

    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      // Runs when the position-10 field cannot be obtained as an alphanumeric field. A field with
      // the subject's qualified id and a null value stands in for it so the failure has a
      // location.
      IMessageField<?> subject =
          (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
              null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, "Valeurs autorisées");

    } else {
      // Both failure branches report the same text; they differ only in which field the failure
      // points at.
      ruleResult = new RuleFailure(this, getSubject(context), context, "Valeurs autorisées");
    }

    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.06.015/CRE-11";
  }

  /**
   * Always throws, so this rule cannot be asked which data it reads.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
