/*
 * A blocking rule that fails an S89.G00.91 block where an alphanumeric field sits at position 31,
 * and reports code S89.G00.91.310/CCH-11 with id 656. The constructor resolves the descriptions
 * once. run takes a block, looks up the field and returns IRule.SUCCESS when
 * BuiltinFunctions.isAbsent reports it absent. Otherwise run builds a RuleFailure with MESSAGE.
 * The private helpers pick the field to blame, or the block's first line when a field must be
 * created for the report.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
  * Rubrique présente interdite dans le 91 : S89 - G00.91.310
  */
public class RuleS89_G00_91_310_CCH_11 implements IRuleWithId, StructureConstants {
  /**
   * BLOCKING, set once in the constructor and returned by getCriticity.
   */
  private final RuleCriticity ruleCriticity;

  /**
   * Description of block "S89.G00.91" that getContext returns.
   */
  private final BlockDescription context;
  /**
   * Supplies the fully qualified id for the field created when a failure has no field from the
   * block to point at.
   */
  private final FieldDescription subject;

  /**
   * Only used when a failure needs a field created because the block lookup returned null.
   */
  private final MessageElementFactory messageElementFactory;

  public static final int ID = 656;
  public static final String MESSAGE = "Rubrique interdite";

  /**
   * Looked up through getFieldDescription with the block id "S89.G00.91" and returned by
   * getDeepestAncestor.
   */
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
    * Build rule
    */
  public RuleS89_G00_91_310_CCH_11(StandardAccessor modelAccessor) {
    // Lookups are done once per instance here, so run depends only on these stored values and its
    // argument.
    context = modelAccessor.getBlockDescription("S89.G00.91");
    subject = modelAccessor.getFieldDescription("S89.G00.91.310");

    messageElementFactory = new MessageElementFactory(modelAccessor);

    this.modelAccessor = modelAccessor;
    deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");

    ruleCriticity = RuleCriticity.BLOCKING;
  }

  /**
    * {@inheritDoc}
    */
  @Override
  public int getUniqueId() {
    return ID;
  }

  /**
    * {@inheritDoc}
    */
  @Override
  public BlockDescription getContext() {
    return context;
  }

  /**
    * {@inheritDoc}
    */
  @Override
  public FieldDescription getSubject() {
    return subject;
  }

  /**
    * Return rule subject
    */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageFieldAlphanum field = null;
    {
      IMessageBlock root = context;
      // A null block produces an empty stream, so null is returned instead of an exception.
      Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
      // The field at position 31 is kept only when it is an IMessageFieldAlphanum; otherwise, or
      // when missing, the result is null.
      Stream<IMessageFieldAlphanum> fieldStream = blockStream.map(e -> e.getField(31)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      field = fieldStream.findFirst().orElse(null);
    }
    return field;
  }

  /**
    * Return the line to report when the subject is missing
    */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    // getFirstLine is invoked directly on the block, so the block must not be null.
    return context.getFirstLine();
  }

  /**
    * {@inheritDoc}
    */
  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageFieldAlphanum field = null;
    {
      IMessageBlock root = context;
      // Same steps as getSubject(IMessageBlock); a null block or a non-alphanumeric field leaves
      // field null.
      Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
      Stream<IMessageFieldAlphanum> fieldStream = blockStream.map(e -> e.getField(31)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      field = fieldStream.findFirst().orElse(null);
    }
    IRuleResult ruleResult = null;
    Boolean result = false;
    // The rule tests presence only and never reads the value, so any present field makes it fail.
    result = BuiltinFunctions.isAbsent(field);
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // The lookup runs once more; when it finds nothing, a null-valued field placed at the
      // block's first line is created so the failure still names the subject id and a line.
      if (getSubject(context) == null) {
          IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
          ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        }
        else {
          ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
    }

    return ruleResult;
  }

  /**
    * Return the rule criticity
    */
   @Override
   public RuleCriticity getCriticity(){
     return ruleCriticity;
   }

  /**
    * Return local code of rule
    */
  @Override
  public String getCode() {
    return "S89.G00.91.310/CCH-11";
  }

  /**
    * Return list of elements used by the rule
    */
  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws, so callers must not request used data from this rule.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  /**
    * Return the deepest ancestor of the subject
    */
  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
