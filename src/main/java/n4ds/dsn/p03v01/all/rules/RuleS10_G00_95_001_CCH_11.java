/*
 * Raises a blocking failure whenever the S10.G00.95.001 field is present in an S10.G00.95 block.
 * run extracts the field at index 0 through a null-tolerant stream and asks
 * BuiltinFunctions.isAbsent about it, returning success when that reports it absent. Otherwise it
 * returns a RuleFailure with MESSAGE. That failure is attached to the field that getSubject finds
 * or, when getSubject gives null, to a placeholder field the factory builds at the block's first
 * line. Descriptions, factory and criticity are fixed in the constructor and only read afterwards.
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
* Fails with "Rubrique interdite" whenever S10.G00.95.001 is present.
*/
public class RuleS10_G00_95_001_CCH_11 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  /**
   * Returned by getUniqueId; getCode supplies the separate textual rule code.
   */
  public static final int ID = 9;
  /**
   * Text of every failure this rule returns; no value is checked, only presence.
   */
  public static final String MESSAGE = "Rubrique interdite";
  /**
   * Resolved in the constructor by looking up the S10.G00.95 code through getFieldDescription.
   */
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  public RuleS10_G00_95_001_CCH_11(StandardAccessor modelAccessor) {
    this.context = (BlockDescription) modelAccessor.getBlockDescription("S10.G00.95");
    this.subject = (FieldDescription) modelAccessor.getFieldDescription("S10.G00.95.001");
    // Needed only in run, to build a placeholder field when no real field object is available for
    // the failure.
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = (FieldDescription) modelAccessor.getFieldDescription("S10.G00.95");
    this.ruleCriticity = RuleCriticity.BLOCKING;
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

  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s10_G00_95_001 = null;
    // A null block yields an empty stream, so the method returns null instead of throwing.
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    // Keeps the field at index 0 only when it is alphanumeric; findFirst returns it or null when
    // missing or of another type.
    Stream<IMessageFieldAlphanum> s10_G00_95_001Stream = ctxtStream
        .map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s10_G00_95_001 = s10_G00_95_001Stream.findFirst().orElse(null);
    return s10_G00_95_001;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    // Failure location falls back to the block's first line; context must be non-null.
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    // Same pipeline as getSubject, written inline, so the field tested is the one getSubject would
    // return.
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s10_G00_95_001Stream = ctxtStream
        .map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s10_G00_95_001 = s10_G00_95_001Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Only the outcome of isAbsent decides success here; no value is ever checked.
    result = BuiltinFunctions.isAbsent(s10_G00_95_001);
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
        // Each getSubject call builds a new stream, since a stream can be consumed only once; it
        // may run twice in this branch.
        if (getSubject(context) == null) {
          IMessageField<?> subject = (IMessageField<?>) messageElementFactory
              .createMessageField(this.getSubject().getFullQualifiedId(), null,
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
    return "S10.G00.95.001/CCH-11";
  }

  public List<FieldDescription> getUsedData() {
    // Always throws, so the rule's inputs cannot be listed through this method.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
