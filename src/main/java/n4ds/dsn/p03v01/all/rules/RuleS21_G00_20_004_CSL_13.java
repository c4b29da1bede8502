/*
 * Checks that the account details in a payment block pass ExternalFunctions.isBban, and returns
 * IRule.SUCCESS or a blocking RuleFailure. The constructor looks up the block and field
 * descriptions once through the StandardAccessor. run reads the field from whatever block it is
 * handed. When the check fails, the failure is attached to that field if the block has it;
 * otherwise it goes on an empty field that the factory builds at the block's first line, so the
 * engine still gets a position.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_20_004_CSL_13 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  /**
   * Numeric identifier returned by getUniqueId; the three rules here use 101, 102 and 103.
   */
  public static final int ID = 101;
  public static final String MESSAGE =
      "Les coordonnées bancaires du compte visé par le télérèglement des cotisations sociales ne respectent pas la clé BBAN.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  /**
   * Only descriptions are resolved here and every field is final, so the instance keeps no
   * per-block state between run calls.
   */
  public RuleS21_G00_20_004_CSL_13(StandardAccessor modelAccessor) {
    context = modelAccessor.getBlockDescription("S21.G00.20");
    subject = modelAccessor.getFieldDescription("S21.G00.20.004");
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
   * Reads field index 3 of the block again. It returns null when the block is null or that slot
   * does not hold an alphanumeric field, and run uses that null to choose how to anchor a failure.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock _root = context;
    IMessageFieldAlphanum s21_G00_20_004 = null;
    Stream<IMessageBlock> __s21_G00_20 = _root == null ? Stream.empty() : Stream.of(_root);
    Stream<IMessageFieldAlphanum> _s21_G00_20_004 =
        __s21_G00_20.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(x -> x != null);
    s21_G00_20_004 = _s21_G00_20_004.findFirst().orElse(null);
    return s21_G00_20_004;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock _root = context;
    Stream<IMessageBlock> __s21_G00_20 = _root == null ? Stream.empty() : Stream.of(_root);
    Stream<IMessageFieldAlphanum> _s21_G00_20_004 =
        __s21_G00_20.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(x -> x != null);
    // A null block, or a missing or non-alphanumeric field, leaves this null. It is passed to
    // isBban unchanged, so the outcome for an absent field is whatever isBban returns for null.
    IMessageFieldAlphanum s21_G00_20_004 = _s21_G00_20_004.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    result = ExternalFunctions.isBban(s21_G00_20_004);
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // Both lookups read the same slot of the same block, so this test agrees with the value that
      // was just checked.
      if (getSubject(context) == null) {
        // Builds a field with a null value, named by the subject description and located at the
        // block's first line, so a failure on a block without the field still points somewhere.
        IMessageField<?> subject =
            (IMessageField<?>) messageElementFactory
                .createMessageField(getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)));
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
    return "S21.G00.20.004/CSL-13";
  }

  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
