/*
 * Checks one S21.G00.23 block and fails it at blocking level when its first field holds one of
 * eight listed codes while its sixth field is absent. The constructor resolves the block and field
 * descriptions from the StandardAccessor once. The engine then calls run once per block. run reads
 * both fields through streams of zero or one element, so a null block simply yields null fields.
 * On failure, the result points at the sixth field, or at a synthetic empty field placed on the
 * block's first line when that field is missing.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_23_006_CCH_11 implements IRuleWithId, StructureConstants {

  /**
   * Fixed to BLOCKING in the constructor and only read back through getCriticity.
   */
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Numeric identifier returned by getUniqueId, separate from the textual code returned by
   * getCode.
   */
  public static final int ID = 131;

  /**
   * Failure text attached to every RuleFailure this rule produces.
   */
  public static final String MESSAGE = "Vous n'avez pas renseigné de code INSEE commune alors que la rubrique \"Code de cotisation - S21.G00.23.001\" est valorisée à \"820\", \"822\", \"900\", \"901\", \"911\", \"917\", \"921\" ou \"927\". Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS21_G00_23_006_CCH_11(final StandardAccessor modelAccessor) {
    // Descriptions are looked up by identifier string once here, so run never resolves them again.
    // The deepest ancestor uses the same identifier as the context, matching the fact that run
    // reads nothing outside this block.
    this.context = modelAccessor.getBlockDescription("S21.G00.23");
    this.subject = modelAccessor.getFieldDescription("S21.G00.23.006");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.23");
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
   * Returns the block's field at index 5 when it is alphanumeric, otherwise null. A null block
   * gives an empty stream and therefore null. Only the failure branch of run uses it, to choose
   * what the failure points at.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    final IMessageBlock contextBlock = context;
    IMessageFieldAlphanum s21_G00_23_006 = null;
    Stream<IMessageBlock> contextStream = contextBlock == null ? Stream.empty() : Stream.of(contextBlock);
    Stream<IMessageFieldAlphanum> s21_G00_23_006Stream = contextStream.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_23_006 = s21_G00_23_006Stream.findFirst().orElse(null);
    return s21_G00_23_006;
  }

  /**
   * Position used for a synthetic subject field, taken from the block's first line. It needs a
   * non-null block.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock contextBlock = context;
    IMessageBlock root = contextBlock;
    Stream<IMessageBlock> contextStream = contextBlock == null ? Stream.empty() : Stream.of(contextBlock);
    // Index 0 holds the code compared against the list. A missing field or a non-alphanumeric one
    // becomes null here.
    Stream<IMessageFieldAlphanum> s21_G00_23_001Stream = contextStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_23_001 = s21_G00_23_001Stream.findFirst().orElse(null);
    Stream<IMessageBlock> contextStream1 = contextBlock == null ? Stream.empty() : Stream.of(contextBlock);
    Stream<IMessageFieldAlphanum> s21_G00_23_006Stream = contextStream1.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_23_006 = s21_G00_23_006Stream.findFirst().orElse(null);

    IRuleResult ruleResult = null;

    Boolean result = (Boolean)false;
    // Implication: the sixth field must be present only when the code is in the list. For example,
    // code "900" with no sixth field gives false and a failure, while code "100" gives true
    // whatever the sixth field holds.
    result = (Operators.in(s21_G00_23_001, Arrays.asList("820", "822", "900", "901", "911", "917", "921", "927"))) ? BuiltinFunctions.isPresent(s21_G00_23_006) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {

      // When the subject field is absent, a field with a null value is built from the subject
      // description's qualified id. This lets the failure still be located at the block's first
      // line.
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
    return "S21.G00.23.006/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws, so callers must not ask this rule for its used data.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }

}
