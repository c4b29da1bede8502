/*
 * A blocking rule that rejects an S89.G00.91 block containing an alphanumeric field at position
 * 29, and reports code S89.G00.91.308/CCH-11 with id 654. Descriptions are resolved once in the
 * constructor. run then checks one block per call. run returns IRule.SUCCESS when
 * BuiltinFunctions.isAbsent reports the field absent. Otherwise it returns a RuleFailure with
 * MESSAGE, attached either to the found field or to a field the factory creates at the block's
 * first line.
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
  * Rubrique présente interdite dans le 91 : S89 - G00.91.308
  */
public class RuleS89_G00_91_308_CCH_11 implements IRuleWithId, StructureConstants {
  /**
   * Fixed to BLOCKING by the constructor; getCriticity returns it as is.
   */
  private final RuleCriticity ruleCriticity;

  /**
   * Block description for "S89.G00.91", returned by getContext.
   */
  private final BlockDescription context;
  /**
   * Field description whose fully qualified id names the reported field when the block lookup
   * returns nothing.
   */
  private final FieldDescription subject;

  /**
   * Creates the message field reported on a failure when no field can be taken from the block.
   */
  private final MessageElementFactory messageElementFactory;

  public static final int ID = 654;
  public static final String MESSAGE = "Rubrique interdite";

  /**
   * Obtained through getFieldDescription with the block id "S89.G00.91" and handed back by
   * getDeepestAncestor.
   */
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
    * Build rule
    */
  public RuleS89_G00_91_308_CCH_11(StandardAccessor modelAccessor) {
    // Model lookups happen only here, once per instance; run relies on the stored results.
    context = modelAccessor.getBlockDescription("S89.G00.91");
    subject = modelAccessor.getFieldDescription("S89.G00.91.308");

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
      // A null block yields an empty stream, giving null rather than an exception.
      Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
      // Only an IMessageFieldAlphanum at position 29 survives the filters; any other type, or no
      // field, yields null.
      Stream<IMessageFieldAlphanum> fieldStream = blockStream.map(e -> e.getField(29)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      field = fieldStream.findFirst().orElse(null);
    }
    return field;
  }

  /**
    * Return the line to report when the subject is missing
    */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    // Calls getFirstLine on the block directly, so the block must not be null.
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
      // Mirrors getSubject(IMessageBlock): a null block or a non-alphanumeric field leaves field
      // null.
      Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
      Stream<IMessageFieldAlphanum> fieldStream = blockStream.map(e -> e.getField(29)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      field = fieldStream.findFirst().orElse(null);
    }
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Only presence is tested and the value is never read, so any present field makes the rule
    // fail.
    result = BuiltinFunctions.isAbsent(field);
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // The lookup is repeated; when it yields nothing, a null-valued field is built at the
      // block's first line so the failure still points at the subject id and a line.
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
    return "S89.G00.91.308/CCH-11";
  }

  /**
    * Return list of elements used by the rule
    */
  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws UnsupportedOperationException, so this method must not be called on this rule.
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
