/*
 * Cross-checks two fields of an S21.G00.06 block, position 9 and position 7, and reports a
 * non-blocking failure when BuiltinFunctions.isAbsent is true for the first and false for the
 * second. run extracts both fields as alphanumeric values using the same stream pattern as
 * getSubject(IMessageBlock), then combines the two isAbsent results. On failure it attaches the
 * position-9 field, since that is the field the message asks to fill. When that field cannot be
 * obtained, it attaches a placeholder located at the block's first line.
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

public class RuleS21_G00_06_012_SIG_11 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;


  public static final int ID = 52;

  /**
   * Holds the same text as the literals in run, which never read this constant, so a wording
   * change must be made in all three places.
   */
  public static final String MESSAGE =
      "Vous devez obligatoirement renseigner la rubrique \"implantation de l'entreprise\" pour toute entreprise étrangère.";

  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  public RuleS21_G00_06_012_SIG_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.06");
    this.subject = modelAccessor.getFieldDescription("S21.G00.06.012");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);

    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
    // Unlike the blocking rules on the neighbouring fields, failures here carry NOT_BLOCKING
    // criticity.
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
   * Returns the position-9 field only when it is an IMessageFieldAlphanum. A null block, a missing
   * field and a field of another type all yield null.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageFieldAlphanum result = null;
    Stream<IMessageBlock> blocks = context == null ? Stream.empty() : Stream.of(context);
    Stream<IMessageFieldAlphanum> stream = blocks
        .map(c -> c.getField(9))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    result = stream.findFirst().orElse(null);

    return result;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    Stream<IMessageBlock> blocks = context == null ? Stream.empty() : Stream.of(context);
    Stream<IMessageFieldAlphanum> stream = blocks
        .map(c -> c.getField(9))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_06_012 = stream.findFirst().orElse(null);

    // A stream can be consumed only once, and the first one was used up by findFirst, so a fresh
    // one is built before reading position 7.
    blocks = context == null ? Stream.empty() : Stream.of(context);
    stream = blocks
        .map(c -> c.getField(7))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_06_010 = stream.findFirst().orElse(null);

    IRuleResult ruleResult = null;

    Boolean result = false;

    // The rule fails only when isAbsent is true for position 9 and false for position 7. For
    // example, with position 9 absent and position 7 holding a value, the condition evaluates
    // isAbsent on position 7, gets false and fails. With position 9 filled, the condition is true
    // whatever position 7 holds.
    result =
        BuiltinFunctions.isAbsent(s21_G00_06_012) ? BuiltinFunctions.isAbsent(s21_G00_06_010) : true;

    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      IMessageField<?> subject =
          (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
              null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult =
          new RuleFailure(this, subject, context,
              "Vous devez obligatoirement renseigner la rubrique \"implantation de l'entreprise\" pour toute entreprise étrangère.");

    } else {
      ruleResult =
          new RuleFailure(this, getSubject(context), context,
              "Vous devez obligatoirement renseigner la rubrique \"implantation de l'entreprise\" pour toute entreprise étrangère.");
    }

    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.06.012/SIG-11";
  }

  /**
   * Always throws; this rule does not expose the data it reads through this method.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }

}
