/*
 * Checks, for one block, that part of the alphanumeric field at index 20 matches field 0 of the
 * first block found in child group 3 of the block's parent. run builds both values with
 * single-element streams, so a null context or a missing or non-alphanumeric field resolves to
 * null rather than throwing. When field 20 is absent the check is skipped and the rule succeeds.
 * On a mismatch it builds a RuleFailure carrying MESSAGE, pointed at field 20 or, if that cannot
 * be found, at a placeholder field located at the block's first line.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_91_021_CCH_13 implements IRuleWithId, StructureConstants {
  /**
   * Set once to BLOCKING in the constructor and returned as is by getCriticity.
   */
  private final RuleCriticity ruleCriticity;

  // Model
  /**
   * The block check
   */
  private final BlockDescription context;

  /**
   * The element check
   */
  private final FieldDescription subject;

  /**
   * An instance of saturne's API that allows to build a validatable an validated structure from a model API.
   */
  private final MessageElementFactory messageElementFactory;

  /**
   * Identify uniquely a rule within the namespace declaration
   */
  public static final int ID = 642;

  /**
   * The message to send to user
   */
  public static final java.lang.String MESSAGE = "Le \"Numéro technique temporaire - S89.G00.91.021\" est composé de la valeur déclarée dans la rubrique \"SIREN - S21.G00.06.001\" de la 2ème à la 10ème position.";

  /**
   * When a localization is needed, it will try to point on the deepest Ancestors between field in the source and
   * subject field
   */
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * The rule definition
   *
   * @param accessor
   */
  public RuleS89_G00_91_021_CCH_13(final StandardAccessor accessor) {
    // Descriptions are looked up by identifier string once per rule instance; getContext and
    // getSubject return them unchanged.
    this.context = accessor.getBlockDescription("S89.G00.91");
    this.subject = accessor.getFieldDescription("S89.G00.91.021");

    this.messageElementFactory = new MessageElementFactory(accessor);
    this.modelAccessor = accessor;
    // Only exposed through getDeepestAncestor; run never reads it.
    this.deepestAncestor = accessor.getFieldDescription("S20.G00.05");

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
   * Use the first element met in subject elements that is present to localize the subject. Return {@code null} if no
   * element is present in subject
   *
   * @param context
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    IMessageFieldAlphanum subjectField = null;
    // A null context becomes an empty stream, so the method returns null instead of throwing.
    final Stream<IMessageBlock> blockStream = (context == null ? Stream.empty() : Stream.of(context));
    // A missing field, or one that is not an IMessageFieldAlphanum, is dropped by the isInstance
    // filter, so the result is then null.
    final Stream<IMessageFieldAlphanum> subjectStream = blockStream.map(b -> b.getField(20))
        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

    subjectField = subjectStream.findFirst().orElse(null);
    return subjectField;
  }

  /**
   * Localizes the subject at the first line of the context block.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    // Dereferences context directly, so callers must pass a non-null block.
    int lineNumber = context.getFirstLine();

    return lineNumber;
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    var $root = context; // Equivalent of the model's root
    IMessageFieldAlphanum $S89_G00_91_021 = null;
    Stream<IMessageBlock> $blockStream = null;
    $blockStream = (context == null ? Stream.empty() : Stream.of(context));
    // Same lookup as getSubject(IMessageBlock): field 20 of the context, kept only when
    // alphanumeric.
    var $S89_G00_91_021_list = $blockStream.map(b -> b.getField(20)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(f -> f != null);
    $S89_G00_91_021 = $S89_G00_91_021_list.findFirst().orElse(null);
    IMessageFieldAlphanum $S21_G00_06_001 = null;
    Stream<IMessageBlock> $blockStream1 = null;
    $blockStream1 = (context == null ? Stream.empty() : Stream.of(context));
    // Walks up to the parent, then into every child block of group 3, taking field 0 of each;
    // findFirst keeps only the first alphanumeric one, so later blocks in that group are never
    // compared.
    var $S89_G00_91_list = $blockStream1.map(b -> b.getParent()).filter(b -> b != null);
    var $S21_list = $S89_G00_91_list.flatMap(t -> t.getBlock(3).stream()).filter(f -> f != null);
    var $S21_G00_06_001_list = $S21_list.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(f -> f != null);
    $S21_G00_06_001 = $S21_G00_06_001_list.findFirst().orElse(null);
    IRuleResult $ruleResult = null;

    Boolean $rawCondition = false;

    // When field 20 is absent the ternary yields true and the rule passes without comparing
    // anything. Only a present field has its substring taken from BigDecimal arguments 2 and 9 and
    // tested with Operators.eq against the other field, which may still be null here.
    $rawCondition = ((BuiltinFunctions.isPresent($S89_G00_91_021))
        ? (Operators.eq(BuiltinFunctions.substring(($S89_G00_91_021 == null ? null : $S89_G00_91_021),
            BigDecimal.valueOf(2), BigDecimal.valueOf(9)), (IMessageField) $S21_G00_06_001))
        : (true));

    if ($rawCondition) {
      $ruleResult = IRule.SUCCESS;
    } else {
      // The failure must point at some field, so when no alphanumeric field 20 exists a field with
      // a null value is created from the subject's qualified id and located at the context's first
      // line.
      if (this.getSubject(context) == null) {
        final IMessageField<?> subject = (IMessageField) this.messageElementFactory.createMessageField(
            this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
        $ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      } else {
        // Re-runs the stream lookup, since the earlier result was not kept.
        $ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
      }
    }
    return $ruleResult;
  }

  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S89.G00.91.021/CCH-13";
  }

  public List<FieldDescription> getUsedData() {
    // Always throws, so the engine must not rely on this rule to list its used data.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
