/*
 * Enforces a blocking check on one block: when a field of its parent block differs from "136", the
 * block's own numeric field must be absent, and in every other case the check passes. The
 * constructor resolves the block and field descriptions once from the model accessor, and the
 * getters hand them to the validation engine. run reads both fields through null-guarded
 * single-element streams, takes the decision and returns either success or a failure. A failure is
 * attached to the block's field when it can be found, or else to a newly built field placed at the
 * block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_62_019_CCH_12 implements IRuleWithId, StructureConstants {

  private final fr.brisalor.saturne.RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Numeric identifier returned by getUniqueId; getCode returns a separate textual code.
   */
  public static final int ID = 440;

  /**
   * User-facing text attached to every RuleFailure this rule produces.
   */
  public static final String MESSAGE = "Vous avez renseigné la rubrique \"Solde de congés acquis et non pris (ENIM) - S21.G00.62.019\" alors que le code régime de base risque vieillesse est renseigné avec une valeur différente de \"136 - établissement des invalides de la marine (ENIM)\". Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * The accessor is used only here and by the factory; every lookup is done once, so run does no
   * description lookups.
   */
  public RuleS21_G00_62_019_CCH_12(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.62");
    this.subject = modelAccessor.getFieldDescription("S21.G00.62.019");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
    this.ruleCriticity = fr.brisalor.saturne.RuleCriticity.BLOCKING;
  }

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
   * Extracts the block's slot-13 field, the same one run reads; it returns null when the block is
   * null, the slot is empty or the slot does not hold a numeric field.
   */
  private IMessageFieldNum getSubject(IMessageBlock context) {
    final IMessageBlock ctxt = context
;
    IMessageFieldNum s21_G00_62_019 = null;
    // Wrapping the block in a stream, or an empty one, lets a null block flow through to a null
    // result.
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s21_G00_62_019Stream = ctxtStream
            .map(b -> b.getField(13))
            .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    s21_G00_62_019 = s21_G00_62_019Stream.findFirst().orElse(null);
    return s21_G00_62_019;
  }

  /**
   * Precondition: context must be non-null, because it is dereferenced directly.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    final IMessageBlock ctxt = context
;
    final IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    // The parent block carries the field that is compared; a block without a parent leaves the
    // stream empty, so that field ends up null.
    Stream<IMessageBlock> s21_G00_40Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_40_020Stream = s21_G00_40Stream
            .map(b -> b.getField(18))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_40_020 = s21_G00_40_020Stream.findFirst().orElse(null);
    // A second stream is built because the first one was consumed by findFirst, and Java streams
    // cannot be traversed twice.
    Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s21_G00_62_019Stream = ctxtStream1
            .map(b -> b.getField(13))
            .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    IMessageFieldNum s21_G00_62_019 = s21_G00_62_019Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // A parent value of "136" passes at once; any other value passes only when the slot-13 field
    // is absent. For example, "135" together with a present field gives false.
    result = (Operators.neq(s21_G00_40_020, "136")) ? BuiltinFunctions.isAbsent(s21_G00_62_019) : true;

    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) != null) {
      ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
    } else {
      // With no real field to report on, a field with a null value is created under the subject's
      // qualified id and placed at the block's first line.
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
      new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    }
    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.62.019/CCH-12";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Callers must not call this method; it throws on every call.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
          return deepestAncestor;
  }
}
