/*
 * Checks one S21.G00.52 block: when its premium type (field index 0) is 026, 027, 029, 052, 053,
 * 054 or 902, the start date at field index 2 must be present. run reads both fields from the
 * block and returns IRule.SUCCESS or a BLOCKING RuleFailure. The failure points at the start-date
 * field, or at a placeholder field built at the block's first line when that field is absent. The
 * descriptions and factory are built once in the constructor and only read afterwards, so one
 * instance can run on many blocks.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

//
// Rule code: S21.G00.52.003/CCH-12
//
public class RuleS21_G00_52_003_CCH_12 implements IRuleWithId, StructureConstants {

  /**
   * Set to BLOCKING in the constructor and never changed, so every failure of this rule has the
   * same criticity.
   */
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Numeric identity returned by getUniqueId; it is separate from the textual code returned by
   * getCode.
   */
  public static final int ID = 346;

  /**
   * run passes its own copy of this text to RuleFailure, so editing this constant does not change
   * the reported message.
   */
  public static final String MESSAGE =
      "Vous avez déclaré une prime de type 026, 027, 029, 052, 053, 054 ou 902 sans préciser la date de début "
          + "de la période de rattachement. Ceci n'est pas admis. ";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Resolves the block and field descriptions once, so the accessor must know the ids "S21.G00.52"
   * and "S21.G00.52.003".
   */
  public RuleS21_G00_52_003_CCH_12(StandardAccessor modelAccessor) {
    context = modelAccessor.getBlockDescription("S21.G00.52");
    subject = modelAccessor.getFieldDescription("S21.G00.52.003");
    messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    deepestAncestor = modelAccessor.getFieldDescription("S21.G00.52");
    ruleCriticity = RuleCriticity.BLOCKING;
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
   * Returns the start-date field only when slot 2 holds an IMessageFieldDate. A null block, an
   * empty slot or a field of another type all give null. The one-element stream only serves as a
   * null-safe lookup.
   */
  private IMessageFieldDate getSubject(IMessageBlock context) {
    IMessageBlock self = context;
    // field index 2 is S21.G00.52.003
    IMessageFieldDate subject =
        ((self == null ? Stream.<IMessageBlock>empty() : Stream.of(self))
                .map(s -> s.getField(2))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull))
            .findFirst()
            .orElse(null);
    return subject;
  }

  /**
   * Needs a non-null block; this line is where a synthesized subject field is placed when the real
   * field is missing.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {

    IMessageBlock self = context;
    IMessageBlock root = self;
    // field index 0 is S21.G00.52.001
    IMessageFieldAlphanum premiumType =
        ((self == null ? Stream.<IMessageBlock>empty() : Stream.of(self))
                .map(s -> s.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull))
            .findFirst()
            .orElse(null);
    // Same lookup as getSubject(context); an absent or non-date slot leaves startDate null.
    IMessageFieldDate startDate =
        ((self == null ? Stream.<IMessageBlock>empty() : Stream.of(self))
                .map(s -> s.getField(2))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull))
            .findFirst()
            .orElse(null);

    IRuleResult result = null;
    Boolean ruleResult = false;
    // Implication: a listed type requires a present start date, and any other type passes. For
    // example, "027" with no date gives false, while "100" gives true whether or not a date is
    // given.
    ruleResult =
        Operators.in(
                (IMessageField) premiumType,
                Arrays.asList(
                    new String[] {
                      "026", "027", "052", "053", "054", "029", "902",
                    }))
            ? BuiltinFunctions.isPresent(startDate)
            : true;
    if (ruleResult) {
      result = IRule.SUCCESS;
    } else {
      IMessageField<?> subject;
      // When the block has no start-date field there is no element to attach the failure to. A
      // field with a null value is therefore created from the subject description's qualified id
      // and located at the block's first line.
      if (getSubject(context) == null) {
        subject =
            (IMessageField<?>) messageElementFactory.createMessageField(
                getSubject().getFullQualifiedId(),
                null,
                new SequentialLocalizer(getSubjectBestLineNumber(context)));

        result =
            new RuleFailure(
                this,
                subject,
                context,
                "Vous avez déclaré une prime de type 026, 027, 029, 052, 053, 054 ou 902 sans préciser la date de début de la période de rattachement. Ceci n'est pas admis. ");
      } else {
        // The date slot exists but the check still failed, so the failure is attached to that real
        // field.
        result =
            new RuleFailure(
                this,
                getSubject(context),
                context,
                "Vous avez déclaré une prime de type 026, 027, 029, 052, 053, 054 ou 902 sans préciser la date de début de la période de rattachement. Ceci n'est pas admis. ");
      }
    }
    return result;
  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.52.003/CCH-12";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws, so callers cannot get this rule's inputs through this method.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
