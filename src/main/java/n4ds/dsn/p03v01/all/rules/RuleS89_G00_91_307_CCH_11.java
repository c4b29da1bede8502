/*
 * A blocking validation rule that fails an S89.G00.91 block when that block carries an
 * alphanumeric field at position 28, and reports code S89.G00.91.307/CCH-11 with id 653. The
 * constructor resolves the block and field descriptions once from the model accessor. The engine
 * then calls run with a block. run looks up the field, returns IRule.SUCCESS when
 * BuiltinFunctions.isAbsent says it is absent, and otherwise returns a RuleFailure carrying
 * MESSAGE. The private getSubject and getSubjectBestLineNumber helpers supply the field to blame.
 * When no field is found, they supply the block's first line instead.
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
  * Rubrique présente interdite dans le 91 : S89 - G00.91.307
  */
public class RuleS89_G00_91_307_CCH_11 implements IRuleWithId, StructureConstants {
  /**
   * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
   */
  private final RuleCriticity ruleCriticity;

  /**
   * Block description resolved from "S89.G00.91" and exposed through getContext.
   */
  private final BlockDescription context;
  /**
   * Description of the checked field; when the block lookup finds nothing, run uses its fully
   * qualified id to create the reported field.
   */
  private final FieldDescription subject;

  /**
   * Used only on a failure, to create a message field when getSubject(IMessageBlock) returns null.
   */
  private final MessageElementFactory messageElementFactory;

  public static final int ID = 653;
  public static final String MESSAGE = "Rubrique interdite";

  /**
   * Looked up with getFieldDescription using the block id "S89.G00.91", and returned as is by
   * getDeepestAncestor.
   */
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
    * Build rule
    */
  public RuleS89_G00_91_307_CCH_11(StandardAccessor modelAccessor) {
    // All descriptions are resolved once here, so run works only from these stored values and the
    // block it is given.
    context = modelAccessor.getBlockDescription("S89.G00.91");
    subject = modelAccessor.getFieldDescription("S89.G00.91.307");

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
      // A null block gives an empty stream, so the method returns null instead of throwing.
      Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
      // The field at position 28 is kept only if it is an IMessageFieldAlphanum, so a field of
      // another type ends as null just like a missing one.
      Stream<IMessageFieldAlphanum> fieldStream = blockStream.map(e -> e.getField(28)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      field = fieldStream.findFirst().orElse(null);
    }
    return field;
  }

  /**
    * Return the line to report when the subject is missing
    */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    // getFirstLine is called directly, so the block must not be null.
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
      // Same lookup as getSubject(IMessageBlock): a null block or a non-alphanumeric field leaves
      // field null.
      Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
      Stream<IMessageFieldAlphanum> fieldStream = blockStream.map(e -> e.getField(28)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      field = fieldStream.findFirst().orElse(null);
    }
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Presence alone decides the outcome; the field's value is never read, so an absent field
    // passes and a present one fails.
    result = BuiltinFunctions.isAbsent(field);
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // The lookup is run again; if it finds nothing, a field with a null value is created at the
      // block's first line, so the failure still names the subject's id and a line.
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
    return "S89.G00.91.307/CCH-11";
  }

  /**
    * Return list of elements used by the rule
    */
  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws, so callers must not ask this rule for its used data.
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
