/*
 * Rejects a block that has a present field 20 and whose parent's field 0 equals "08" whenever any
 * block can be reached from that parent through child groups 3, then 1, then 6. run resolves each
 * value through single-element streams over the context, so a null context or a missing link gives
 * null or an empty list rather than an exception. The parent's field and field 20 are taken with
 * findFirst. The nested blocks are collected in full and handed to BuiltinFunctions.isAbsent. On
 * failure it reports MESSAGE against field 20 or, if that cannot be found, against a placeholder
 * field at the block's first line.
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The rule
 */
public class RuleS89_G00_91_021_CCH_15 implements IRuleWithId, StructureConstants {
  /**
   * Fixed to BLOCKING by the constructor.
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
  public static final int ID = 643;

  /**
   * The message to send to user
   */
  public static final java.lang.String MESSAGE = "Vous avez déclaré deux individus dans votre signalement Amorçage des données variable. Ceci n'est pas admis.";

  /**
   * When a localization is needed, it will try to point on the deepest Ancestors between field in the source and
   * subject field
   */
  private final MessageElementDescription deepestAncestor;

  /**
   * The accessor giving access to the model
   */
  private final StandardAccessor modelAccessor;

  /**
   * The rule definition
   *
   * @param accessor
   */
  public RuleS89_G00_91_021_CCH_15(final StandardAccessor accessor) {
    // Looked up once per instance by identifier string and returned unchanged by getContext and
    // getSubject.
    this.context = accessor.getBlockDescription("S89.G00.91");
    this.subject = accessor.getFieldDescription("S89.G00.91.021");

    this.messageElementFactory = new MessageElementFactory(accessor);
    this.modelAccessor = accessor;
    // Only returned by getDeepestAncestor; run does not use it.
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
    // A null context gives an empty stream and so a null result.
    final Stream<IMessageBlock> blockStream = (context == null ? Stream.empty() : Stream.of(context));
    final Stream<IMessageFieldAlphanum> subjectStream = blockStream.map(b -> b.getField(20))
        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

    subjectField = subjectStream.findFirst().orElse(null);
    return subjectField;
  }

  /**
   * Localizes the subject at the first line of the context block.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    // Calls getFirstLine on context without a check, so the block must be non-null.
    int lineNumber = context.getFirstLine();

    return lineNumber;
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    var $root = context; // Equivalent of the model's root
    IMessageFieldAlphanum $S20_G00_05_001 = null;
    Stream<IMessageBlock> $blockStream = null;
    $blockStream = (context == null ? Stream.empty() : Stream.of(context));
    // Field 0 of the parent is used; a context without a parent leaves $S20_G00_05_001 null.
    var $S20_G00_05_list = $blockStream.map(b -> b.getParent()).filter(b -> b != null);
    var $S20_G00_05_001_list = $S20_G00_05_list.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(f -> f != null);
    $S20_G00_05_001 = $S20_G00_05_001_list.findFirst().orElse(null);
    IMessageFieldAlphanum $S89_G00_91_021 = null;
    Stream<IMessageBlock> $blockStream1 = null;
    $blockStream1 = (context == null ? Stream.empty() : Stream.of(context));
    // Field 20 of the context itself, kept only if it is an IMessageFieldAlphanum.
    var $S89_G00_91_list = $blockStream1.map(b -> b.getField(20)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(f -> f != null);
    $S89_G00_91_021 = $S89_G00_91_list.findFirst().orElse(null);
    Stream<IMessageBlock> $blockStream2 = null;
    $blockStream2 = (context == null ? Stream.empty() : Stream.of(context));
    // Each level flatMaps every child in the named group and drops nulls, so all matching
    // descendants are kept, not just the first.
    var $S89_G00_91_list1 = $blockStream2.map(b -> b.getParent()).filter(b -> b != null);
    var $S21_list = $S89_G00_91_list1.flatMap(t -> t.getBlock(3).stream()).filter(f -> f != null);
    var $S21_list1 = $S21_list.flatMap(t -> t.getBlock(1).stream()).filter(f -> f != null);
    Stream<IMessageBlock> $S30_list = ($S21_list1 == null ? Stream.empty() : $S21_list1.flatMap(t -> t.getBlock(6).stream())
        .filter(f -> f != null));
    // Collecting consumes the stream once and gives isAbsent an Iterable; an empty list results
    // when any level has no children.
    Iterable<IMessageBlock> $S30 = $S30_list.collect(Collectors.toList());
    IRuleResult $ruleResult = null;

    Boolean $rawCondition = false;

    // The check applies only when both guards hold. For example, a parent field of "08" with field
    // 20 present gives isAbsent($S30), so one collected block makes the rule fail. A value of "07"
    // short-circuits the && and the rule passes.
    $rawCondition = ((Operators.eq((IMessageField) $S20_G00_05_001, "08") && //
        BuiltinFunctions.isPresent($S89_G00_91_021)) ? (BuiltinFunctions.isAbsent($S30)) : (true));

    if ($rawCondition) {
      $ruleResult = IRule.SUCCESS;
    } else {
      // Builds a placeholder field with a null value at the context's first line when no
      // alphanumeric field 20 can be found to attach the failure to.
      if (this.getSubject(context) == null) {
        final IMessageField<?> subject = (IMessageField) this.messageElementFactory.createMessageField(
            this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
        $ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      } else {
        // Looks up field 20 again to use as the failure's subject.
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
    return "S89.G00.91.021/CCH-15";
  }

  public List<FieldDescription> getUsedData() {
    // Always throws, so callers must not request this rule's used data.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
