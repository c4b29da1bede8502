/*
 * Checks that an S21.G00.23 block carrying its seventh field sits under a parent whose two date
 * fields both compare lower than a date held four parent levels higher up. run climbs the block
 * tree with chains of getParent streams: one step reaches the parent's dates at indices 2 and 3,
 * and four steps reach the ancestor date at index 4. A missing level empties the stream and leaves
 * that value null. The rule is blocking. On failure it points at the seventh field, or at a
 * synthetic empty one placed on the block's first line.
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

public class RuleS21_G00_23_007_CCH_11 implements IRuleWithId, StructureConstants {

  /**
   * Set to BLOCKING in the constructor and exposed through getCriticity.
   */
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Numeric identifier returned by getUniqueId, separate from the textual code returned by
   * getCode.
   */
  public static final int ID = 133;

  public static final String MESSAGE = "Vous avez renseigné un identifiant de CRM à l'origine d'une régularisation dans un bloc dont la période de rattachement n'est pas inférieure au mois principal déclaré. Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS21_G00_23_007_CCH_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.23");
    this.subject = modelAccessor.getFieldDescription("S21.G00.23.007");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    // The deepest ancestor is S20.G00.05, the highest block run climbs to, four parents above the
    // context.
    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return ID;
  }

  @Override
  public BlockDescription getContext() {
    return this.context;
  }

  @Override
  public FieldDescription getSubject() {
    return this.subject;
  }
  /**
   * Returns the block's field at index 6 if it is alphanumeric, else null. A null block yields
   * null through the empty stream.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    final IMessageBlock contextBlock = context;
    IMessageFieldAlphanum s21_G00_23_007 = null;
    Stream<IMessageBlock> contextStream = contextBlock == null ? Stream.empty() : Stream.of(contextBlock);
    Stream<IMessageFieldAlphanum> s21_G00_23_007Stream = contextStream.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_23_007 = s21_G00_23_007Stream.findFirst().orElse(null);
    return s21_G00_23_007;
  }

  /**
   * Position for a synthetic subject field. It requires a non-null block.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock contextBlock = context;
    IMessageBlock root = contextBlock;
    Stream<IMessageBlock> contextStream = contextBlock == null ? Stream.empty() : Stream.of(contextBlock);
    // The seventh field only acts as the trigger: its presence decides whether the date comparison
    // runs at all.
    Stream<IMessageFieldAlphanum> s21_G00_23_007Stream = contextStream.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_23_007 = s21_G00_23_007Stream.findFirst().orElse(null);
    Stream<IMessageBlock> contextStream1 = contextBlock == null ? Stream.empty() : Stream.of(contextBlock);
    // A single getParent step reaches the parent block. Null parents are filtered out, so a block
    // without a parent leaves both dates null and the rule passes.
    Stream<IMessageBlock> _s21_G00_22Stream = contextStream1.map(b -> b.getParent()).filter(Objects::nonNull);
    // Index 2 of the parent, read as a date. A field of another type also ends up as null.
    Stream<IMessageFieldDate> s21_G00_22_003Stream = _s21_G00_22Stream.map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    IMessageFieldDate s21_G00_22_003 = s21_G00_22_003Stream.findFirst().orElse(null);
    Stream<IMessageBlock> contextStream2 = contextBlock == null ? Stream.empty() : Stream.of(contextBlock);
    Stream<IMessageBlock> _s21_G00_22Stream1 = contextStream2.map(b -> b.getParent()).filter(Objects::nonNull);
    // Each value rebuilds its stream from the block, because a Java stream can be consumed only
    // once.
    Stream<IMessageFieldDate> s21_G00_22_004Stream = _s21_G00_22Stream1.map(b -> b.getField(3)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    IMessageFieldDate s21_G00_22_004 = s21_G00_22_004Stream.findFirst().orElse(null);
    Stream<IMessageBlock> contextStream3 = contextBlock == null ? Stream.empty() : Stream.of(contextBlock);
    Stream<IMessageBlock> _s21_G00_22Stream2 = contextStream3.map(b -> b.getParent()).filter(Objects::nonNull);
    // Three more parent steps follow, named S21.G00.11, S21.G00.06 and S20.G00.05 by the
    // variables. If any link is missing, the ancestor date stays null.
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_22Stream2.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);

    IRuleResult ruleResult = null;

    Boolean result = (Boolean)false;
    // The comparison applies only when the seventh field and both parent dates are present;
    // otherwise the block passes. Both parent dates must compare lower than the ancestor date
    // under Operators.lt. For example, a parent start date lower than the ancestor date with an
    // end date that is not lower gives false, and the block fails.
    result = (BuiltinFunctions.isPresent(s21_G00_23_007) && BuiltinFunctions.isPresent(s21_G00_22_003) && BuiltinFunctions.isPresent(s21_G00_22_004)) ? (Operators.lt(s21_G00_22_003, s20_G00_05_005) && Operators.lt(s21_G00_22_004, s20_G00_05_005)) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {

      // When the seventh field cannot be read, a null-valued field is built from the subject's
      // qualified id and placed on the block's first line, so the failure still has a location.
      if (this.getSubject(context) == null) {
        IMessageField<?> subject = this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      } else {
        ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
      }
    }

    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.23.007/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws, so callers must not query used data from this rule.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    // Returns the S20.G00.05 description set in the constructor, matching the highest block that
    // run reads.
    return this.deepestAncestor;
  }

}
