/*
 * Blocking validation rule on the S89.G00.91 block that succeeds only when
 * BuiltinFunctions.isAbsent reports the field at index 33 as absent. The descriptions of the block
 * and field are fetched once in the constructor. run reads the field from the block the engine
 * supplies, decides the outcome, and on failure builds a RuleFailure that carries the MESSAGE text
 * and a field to point at. If the block yields no field object, that field is a placeholder made
 * from the subject description.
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

/** "Rubrique interdite" whenever S89.G00.91.312 is present. */
public class RuleS89_G00_91_312_CCH_11 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  /**
   * Value reported by getUniqueId; it differs from the one in each neighbouring rule (657 and
   * 659).
   */
  public static final int ID = 658;
  public static final String MESSAGE = "Rubrique interdite";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  public RuleS89_G00_91_312_CCH_11(StandardAccessor modelAccessor) {
    // Descriptions are resolved once at construction; run reuses them and touches the model
    // accessor only through the factory when it makes a placeholder field.
    this.context = modelAccessor.getBlockDescription("S89.G00.91");
    this.subject = modelAccessor.getFieldDescription("S89.G00.91.312");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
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
   * Same lookup as in run: the block is wrapped in a stream of at most one element, and index 33
   * is kept only when it is an IMessageFieldAlphanum. A null block or any other field type gives
   * null.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {

    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s89_G00_91_312 = null;

    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_91_312Stream =
        ctxtStream
            .map(b -> b.getField(33))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

    s89_G00_91_312 = s89_G00_91_312Stream.findFirst().orElse(null);

    return s89_G00_91_312;
  }

  /**
   * The first line of the block becomes the location of a placeholder field, so such a failure is
   * reported at the start of the block.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;

    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_91_312Stream =
        ctxtStream
            .map(b -> b.getField(33))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    IMessageFieldAlphanum s89_G00_91_312 = s89_G00_91_312Stream.findFirst().orElse(null);

    IRuleResult ruleResult = null;
    Boolean result = false;

    // Passing requires isAbsent to be true; a field instance with any content makes the rule fail.
    result = BuiltinFunctions.isAbsent(s89_G00_91_312);

    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (this.getSubject(context) == null) {
      IMessageField<?> subject =
          (IMessageField<?>)
              messageElementFactory.createMessageField(
                  this.getSubject().getFullQualifiedId(),
                  null,
                  new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
      // When the field exists, the failure refers to that field object directly.
      ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
    }

    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S89.G00.91.312/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Calling this always throws UnsupportedOperationException; this rule does not expose the data
    // it reads through it.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
