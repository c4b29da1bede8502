/*
 * A blocking check that fails an S89.G00.91 block holding an alphanumeric field at position 30,
 * and reports code S89.G00.91.309/CCH-11 with id 655. The constructor caches the block and field
 * descriptions taken from the model accessor. Each call to run then inspects one block. A field
 * that BuiltinFunctions.isAbsent reports absent gives IRule.SUCCESS. Any other result gives a
 * RuleFailure carrying MESSAGE, placed on the found field or, when none is found, on a field
 * created at the block's first line.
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
  * Rubrique présente interdite dans le 91 : S89 - G00.91.309
  */
public class RuleS89_G00_91_309_CCH_11 implements IRuleWithId, StructureConstants {
  /**
   * Assigned BLOCKING in the constructor and returned by getCriticity.
   */
  private final RuleCriticity ruleCriticity;

  /**
   * Description of block "S89.G00.91", exposed through getContext.
   */
  private final BlockDescription context;
  /**
   * Its fully qualified id is given to the factory when run must report a field the block lookup
   * did not find.
   */
  private final FieldDescription subject;

  /**
   * Needed only on the failure path where getSubject(IMessageBlock) returns null.
   */
  private final MessageElementFactory messageElementFactory;

  public static final int ID = 655;
  public static final String MESSAGE = "Rubrique interdite";

  /**
   * Fetched by getFieldDescription with the block id "S89.G00.91"; getDeepestAncestor returns it
   * unchanged.
   */
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
    * Build rule
    */
  public RuleS89_G00_91_309_CCH_11(StandardAccessor modelAccessor) {
    // Each description is resolved a single time here; run performs no model lookups of its own.
    context = modelAccessor.getBlockDescription("S89.G00.91");
    subject = modelAccessor.getFieldDescription("S89.G00.91.309");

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
      // With a null block the stream is empty and the method returns null.
      Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
      // Position 30 is read and kept only as an IMessageFieldAlphanum; a different type or a
      // missing field gives null.
      Stream<IMessageFieldAlphanum> fieldStream = blockStream.map(e -> e.getField(30)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      field = fieldStream.findFirst().orElse(null);
    }
    return field;
  }

  /**
    * Return the line to report when the subject is missing
    */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    // The block is dereferenced directly, so it must not be null.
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
      // Identical lookup to getSubject(IMessageBlock); a null block or a non-alphanumeric field
      // leaves field null.
      Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
      Stream<IMessageFieldAlphanum> fieldStream = blockStream.map(e -> e.getField(30)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      field = fieldStream.findFirst().orElse(null);
    }
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Only whether the field is there matters; its content is never examined, so any present field
    // fails.
    result = BuiltinFunctions.isAbsent(field);
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // getSubject repeats the lookup; if that gives null, a field with a null value is created at
      // the block's first line so the failure still carries the subject id and a line.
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
    return "S89.G00.91.309/CCH-11";
  }

  /**
    * Return list of elements used by the rule
    */
  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws, so callers must not use this method on this rule.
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
