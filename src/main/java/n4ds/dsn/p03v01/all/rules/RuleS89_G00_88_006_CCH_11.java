/*
 * Checks that a block's date at field index 5 is present exactly when its alphanumeric field at
 * index 0 equals "02", and reports a blocking failure otherwise. The constructor resolves the
 * block and field descriptions once from the StandardAccessor, and the engine then calls run with
 * each block. run reads both fields and compares the two yes/no outcomes. On a mismatch it builds
 * a RuleFailure located on the real date field, or, when the private getSubject overload finds
 * none, on a field created by the MessageElementFactory at the block's first line.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_88_006_CCH_11 implements IRuleWithId, StructureConstants {

  /**
   * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
   */
  private final RuleCriticity ruleCriticity;


  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 602;

  public static final String MESSAGE =
      "Soit vous n\'avez pas renseigné de date d\'attribution alors que vous avez valorisé une rubrique \"Code contexte - S89.G00.88.001\" à \"02 - non\", soit vous avez renseigné une date d\'attribution alors que vous avez valorisé la rubrique \"Code contexte - S89.G00.88.001\" avec une valeur différente de \"02 - non\". Ceci n\'est pas admis.";


  /**
   * Returned by getDeepestAncestor; it is resolved from the same identifier as the context block.
   */
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Every description is looked up once here, so the accessor must already know these identifiers
   * when the rule is built.
   */
  public RuleS89_G00_88_006_CCH_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription(
        "S89.G00.88");
    this.subject = modelAccessor.getFieldDescription(
        "S89.G00.88.006");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription(
        "S89.G00.88");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  /**
   * Calculate and return the rule unique id.
   *
   * @return the rule unique id
   */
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
   * Unlike the public getSubject, which returns the static description, this overload reads the
   * live field from a block. It returns null when the block is null, has nothing at index 5, or
   * holds a non-date field there.
   */
  private IMessageFieldDate getSubject(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageFieldDate s89_G00_88_006 = null;
    // Wrapping the possibly null block in a stream of zero or one element makes a missing block
    // end in null rather than in a dereference.
    final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    final Stream<IMessageFieldDate> s89_G00_88_006Stream = ctxtStream
        .map(b -> b.getField(5)).filter(IMessageFieldDate.class::isInstance)
        .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    s89_G00_88_006 = s89_G00_88_006Stream.findFirst().orElse(null);
    return s89_G00_88_006;
  }

  /**
   * Calculate the subject best line number.
   *
   * @param context the context
   * @return the subject best line number
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    // Failures that have no real field are placed on the block's first line, because no field line
    // exists to point at.
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    final IMessageBlock root = ctxt;
    // Each field gets its own stream because a Java stream can be consumed only once.
    final Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    final Stream<IMessageFieldAlphanum> s89_G00_88_001Stream = ctxtStream1
        .map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final IMessageFieldAlphanum s89_G00_88_001 = s89_G00_88_001Stream.findFirst().orElse(null);
    final Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    final Stream<IMessageFieldDate> s89_G00_88_006Stream = ctxtStream2
        .map(b -> b.getField(5)).filter(IMessageFieldDate.class::isInstance)
        .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    final IMessageFieldDate s89_G00_88_006 = s89_G00_88_006Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // The rule holds when both sides agree: code "02" with a date, or any other code with no date.
    // For example, code "02" with no date compares true against false and fails, while code "01"
    // with no date compares false against false and succeeds.
    result = (Operators.eq(s89_G00_88_001, "02") == BuiltinFunctions
        .isPresent(s89_G00_88_006));
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // A date field that is absent or of another type gives null here. The failure then carries a
      // field created from the subject's qualified id with a null value, so the report still names
      // the expected field.
      if (getSubject(context) == null) {
        final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
            this.getSubject().getFullQualifiedId(), null,
            new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this,
            subject, context,
            "Soit vous n\'avez pas renseigné de date d\'attribution alors que vous avez valorisé une rubrique \"Code contexte - S89.G00.88.001\" à \"02 - non\", soit vous avez renseigné une date d\'attribution alors que vous avez valorisé la rubrique \"Code contexte - S89.G00.88.001\" avec une valeur différente de \"02 - non\". Ceci n\'est pas admis.");
      } else {
        // When a date field exists, the failure is attached to the field actually read from the
        // block.
        ruleResult = new RuleFailure(this,
            getSubject(context), context,
            "Soit vous n\'avez pas renseigné de date d\'attribution alors que vous avez valorisé une rubrique \"Code contexte - S89.G00.88.001\" à \"02 - non\", soit vous avez renseigné une date d\'attribution alors que vous avez valorisé la rubrique \"Code contexte - S89.G00.88.001\" avec une valeur différente de \"02 - non\". Ceci n\'est pas admis.");
      }
    }
    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    // Produces "S89.G00.88.006/CCH-11" by joining the subject id and the check code with a slash.
    return "S89.G00.88.006" + "/" + "CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws, so nothing may call this for this rule.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
