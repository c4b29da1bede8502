/*
 * Caps a payment block's amount at 999999999 when the block's identifier field equals the literal
 * "DGFIP", and lets every other block pass. run reads the identifier from field index 0 and the
 * amount from field index 4, evaluates one conditional expression, and maps the boolean to
 * IRule.SUCCESS or a blocking RuleFailure. The failure is attached to the amount field. If the
 * block lacks it, the failure goes on an empty amount field created at the block's first line, so
 * a position is always reported.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Stream;

public class RuleS21_G00_20_005_CCH_13 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  /**
   * Numeric identifier returned by getUniqueId, distinct from the textual code that getCode
   * returns.
   */
  public static final int ID = 103;
  public static final String MESSAGE =
      "Vous avez renseigné la rubrique « Identifiant organisme de Protection Sociale – S21.G00.20.001 » avec un montant supérieur à 999999999.00. Ceci n'est pas admis.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  /**
   * Only descriptions are resolved here; message data is read in run, so the instance keeps no
   * per-block state.
   */
  public RuleS21_G00_20_005_CCH_13(StandardAccessor modelAccessor) {
    context = modelAccessor.getBlockDescription("S21.G00.20");
    subject = modelAccessor.getFieldDescription("S21.G00.20.005");
    messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");
    ruleCriticity = RuleCriticity.BLOCKING;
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
   * Reads the amount at field index 4 again. It returns null when the block is null or that slot
   * does not hold a numeric field.
   */
  private IMessageFieldNum getSubject(IMessageBlock context) {
    IMessageBlock _root = context;
    IMessageFieldNum s21_G00_20_005 = null;
    Stream<IMessageBlock> __s21_G00_20 = _root == null ? Stream.empty() : Stream.of(_root);
    Stream<IMessageFieldNum> _s21_G00_20_005 =
        __s21_G00_20.map(b -> b.getField(4)).filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast).filter(x -> x != null);
    s21_G00_20_005 = _s21_G00_20_005.findFirst().orElse(null);
    return s21_G00_20_005;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock _root = context;
    Stream<IMessageBlock> __s21_G00_20 = _root == null ? Stream.empty() : Stream.of(_root);
    Stream<IMessageFieldAlphanum> _s21_G00_20_001 =
        __s21_G00_20.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(x -> x != null);
    IMessageFieldAlphanum s21_G00_20_001 = _s21_G00_20_001.findFirst().orElse(null);
    // A separate stream is needed because the first one was consumed by findFirst.
    Stream<IMessageBlock> __s21_G00_201 = _root == null ? Stream.empty() : Stream.of(_root);
    Stream<IMessageFieldNum> _s21_G00_20_005 =
        __s21_G00_201.map(b -> b.getField(4)).filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast).filter(x -> x != null);
    IMessageFieldNum s21_G00_20_005 = _s21_G00_20_005.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // The cap is tested only when the identifier is present and equal to "DGFIP"; any other
    // identifier, or none, passes without the amount being read. Example: identifier "DGFIP" with
    // amount 1000000000 fails, and the same amount under another identifier passes.
    result = (BuiltinFunctions.isPresent(s21_G00_20_001) && Operators.eq((IMessageField) s21_G00_20_001, "DGFIP")) ? Operators
        .le((IMessageField) s21_G00_20_005, BigDecimal.valueOf(999999999L)) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // Without an amount field, the failure is attached to a field with a null value at the
      // block's first line.
      if (getSubject(context) == null) {
        IMessageField<?> subject =
            (IMessageField<?>) messageElementFactory
                .createMessageField(getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)));
        // The subject description names the amount field, so the message is reported against that
        // field even though its text mentions S21.G00.20.001.
        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      } else {
        ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
      }
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.20.005/CCH-13";
  }

  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
