/*
 * Blocking check on one S21.G00.13 block: when its S21.G00.13.004 field is present, at least one
 * of S21.G00.13.001 or S21.G00.13.002 must be present too. The engine passes the block to run,
 * which reads field slots 3, 0 and 1, evaluates that condition and returns IRule.SUCCESS or a
 * RuleFailure. A failure is attached to the block's own .004 field when getSubject(IMessageBlock)
 * finds one. Otherwise it is attached to a placeholder field built from the subject description
 * and positioned at the block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_13_004_CCH_12 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Identifier returned by getUniqueId; the text key returned by getCode is separate from it.
   */
  public static final int ID = 80;
  /**
   * Same text as the literal passed to RuleFailure in run, which does not read this constant, so a
   * wording change here must be repeated there.
   */
  public static final String MESSAGE = "Vous avez déclaré un bloc \"Complément OETH - "
    + "S21.G00.13\" avec la seule présence d'une rubrique \"Millésime de rattachement - "
    + "S21.G00.13.004\". Ceci n'est pas admis.\nVous devez obligatoirement renseigner "
    + "une rubrique \"Accord agréé OETH - S21.G00.13.001\" ou \"Type BOETH externe - "
    + "S21.G00.13.002\".";
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * All descriptions are resolved once here, before any run call, and the criticity is fixed at
   * BLOCKING.
   */
  public RuleS21_G00_13_004_CCH_12(StandardAccessor modelAccessor) {

    this.context = modelAccessor.getBlockDescription("S21.G00.13");
    this.subject = modelAccessor.getFieldDescription("S21.G00.13.004");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor =
        modelAccessor.getFieldDescription("S21.G00.13");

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
   * Reads slot 3 of the block and keeps it only if it is a numeric field; a null block or a field
   * of another type yields null, which run uses to decide whether a placeholder subject is needed.
   */
  private IMessageFieldNum getSubject(IMessageBlock context) {
    IMessageBlock block = context;
    IMessageFieldNum s21_G00_13_004 = null;
    Stream<IMessageBlock> blockStream = block == null
      ? Stream.empty() : Stream.of(block);
    Stream<IMessageFieldNum> s21_G00_13_004Stream =
      blockStream.map(b -> b.getField(3)).filter(IMessageFieldNum.class::isInstance)
        .map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    s21_G00_13_004 = s21_G00_13_004Stream.findFirst().orElse(null);
    return s21_G00_13_004;
  }

  /**
   * Calls getFirstLine on context directly, so it must only be called with a non-null block.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock block = context;
    IMessageBlock root = block;
    Stream<IMessageBlock> blockStream = block == null
      ? Stream.empty() : Stream.of(block);
    // Slot 3 holds .004, and slots 0 and 1 hold .001 and .002; each lookup builds its own
    // single-element stream because a stream can be consumed only once.
    Stream<IMessageFieldNum> s21_G00_13_004Stream = blockStream
        .map(b -> b.getField(3)).filter(IMessageFieldNum.class::isInstance)
        .map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    IMessageFieldNum s21_G00_13_004 = s21_G00_13_004Stream.findFirst().orElse(null);
    Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty()
        : Stream.of(block);
    Stream<IMessageFieldAlphanum> s21_G00_13_001Stream = blockStream1
        .map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_13_001 = s21_G00_13_001Stream.findFirst().orElse(null);
    Stream<IMessageBlock> blockStream2 = block == null ? Stream.empty()
      : Stream.of(block);
    Stream<IMessageFieldAlphanum> s21_G00_13_002Stream = blockStream2
        .map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_13_002 = s21_G00_13_002Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Implication written as a ternary: an absent .004 passes outright. Example: .004 present,
    // .001 absent and .002 present gives false || true = true, so SUCCESS; .004 present with both
    // others absent gives false and a failure.
    result = BuiltinFunctions.isPresent(s21_G00_13_004)
      ? BuiltinFunctions.isPresent(s21_G00_13_001)
          || BuiltinFunctions.isPresent(s21_G00_13_002)
      : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // A failure needs a field to point at, so when slot 3 yields no numeric field, one is
      // created with a null value from the subject description and located at the block's first
      // line.
      if (getSubject(context) == null) {
        IMessageField<?> subject =
            messageElementFactory.createMessageField(
                getSubject().getFullQualifiedId(), null,
                new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult =
            new RuleFailure(this, subject, context,
                "Vous avez déclaré un bloc \"Complément OETH - S21.G00.13\" "
                + "avec la seule présence d'une rubrique \"Millésime de rattachement - "
                + "S21.G00.13.004\". Ceci n'est pas admis.\nVous devez obligatoirement "
                + "renseigner une rubrique \"Accord agréé OETH - S21.G00.13.001\" ou "
                + "\"Type BOETH externe - S21.G00.13.002\".");
      } else {
        ruleResult =
            new RuleFailure(this, getSubject(context), context,
                "Vous avez déclaré un bloc \"Complément OETH - S21.G00.13\" avec "
                + "la seule présence d'une rubrique \"Millésime de rattachement - "
                + "S21.G00.13.004\". Ceci n'est pas admis.\nVous devez obligatoirement "
                + "renseigner une rubrique \"Accord agréé OETH - S21.G00.13.001\" ou "
                + "\"Type BOETH externe - S21.G00.13.002\".");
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
    return "S21.G00.13.004/CCH-12";
  }

  /**
   * Callers must not rely on this method, because it always throws UnsupportedOperationException.
   */
  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException(
        "shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
