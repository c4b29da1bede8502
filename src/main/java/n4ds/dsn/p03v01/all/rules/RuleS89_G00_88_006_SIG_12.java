/*
 * Checks, as a non-blocking rule, that a block's date at field index 5 is not later than
 * BuiltinFunctions.lastDayOfMonth applied to the date at index 4 of the block's parent. The
 * constructor resolves the descriptions once from the StandardAccessor. run reads the block's own
 * date, climbs one level through getParent for the reference date, and passes whenever either date
 * is missing. On failure the result is located on the real date field or, if that field is absent,
 * on a field the MessageElementFactory creates at the block's first line.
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

public class RuleS89_G00_88_006_SIG_12 implements IRuleWithId, StructureConstants {

  /**
   * Set to NOT_BLOCKING in the constructor, so a failure of this rule is reported with that
   * criticity.
   */
  private final RuleCriticity ruleCriticity;


  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 603;

  public static final String MESSAGE =
      "La date renseignée n\'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n\'est pas admis.";


  /**
   * Returned by getDeepestAncestor. It names a level above the context block, which is where run
   * reads its reference date.
   */
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * The descriptions are resolved once here, so the accessor must already know these identifiers
   * when the rule is built.
   */
  public RuleS89_G00_88_006_SIG_12(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription(
        "S89.G00.88");
    this.subject = modelAccessor.getFieldDescription(
        "S89.G00.88.006");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription(
        "S20.G00.05");
    this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
   * This overload reads the live date field at index 5 of a block, not the static description. It
   * returns null for a null block, an empty slot or a field of another type.
   */
  private IMessageFieldDate getSubject(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageFieldDate s89_G00_88_006 = null;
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
    // Used only to locate failures that have no real field to point at.
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    final IMessageBlock root = ctxt;
    // Each lookup builds a fresh stream from the block because a stream cannot be reused.
    final Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    final Stream<IMessageFieldDate> s89_G00_88_006Stream = ctxtStream1
        .map(b -> b.getField(5)).filter(IMessageFieldDate.class::isInstance)
        .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    final IMessageFieldDate s89_G00_88_006 = s89_G00_88_006Stream.findFirst().orElse(null);
    final Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    // A null parent is filtered out. This leaves the reference date null, which the condition
    // below treats as success.
    final Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream2
        .map(b -> b.getParent()).filter(Objects::nonNull);
    final Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream
        .map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance)
        .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    final IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // The comparison runs only when both dates are present; otherwise the result is true. For
    // example, a block with no date at index 5 passes whatever its parent holds, and a present
    // date passes only if Operators.le finds it no later than the derived last day.
    result = BuiltinFunctions.isPresent(s89_G00_88_006) && BuiltinFunctions.isPresent(s20_G00_05_005)
        ? Operators.le(s89_G00_88_006, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005)) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // When the date field is absent or not a date, the failure carries a field created from the
      // subject's qualified id with a null value, placed at the block's first line.
      if (getSubject(context) == null) {
        final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
            this.getSubject().getFullQualifiedId(), null,
            new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this,
            subject, context,
            "La date renseignée n\'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n\'est pas admis.");
      } else {
        // When the date field exists, the failure is attached to the field actually read from the
        // block.
        ruleResult = new RuleFailure(this,
            getSubject(context), context,
            "La date renseignée n\'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n\'est pas admis.");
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
    // Produces "S89.G00.88.006/SIG-12". It shares its subject id with the CCH-11 check, so the
    // code suffix tells the two apart.
    return "S89.G00.88.006" + "/" + "SIG-12";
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
