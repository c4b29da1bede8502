/*
 * Blocking rule on an S10.G00.00 block, built on its field at index 6 (held as s10_G00_00_007).
 * When that field is present, every child S20.G00.05 block whose first field equals "10" requires
 * the field to differ from "02". run gathers both values through one-element streams and folds
 * them into one boolean. It returns IRule.SUCCESS or a RuleFailure carrying MESSAGE, located on
 * the field or on a field created at the block's first line.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS10_G00_00_007_CCH_11 implements IRuleWithId, StructureConstants {

private final RuleCriticity ruleCriticity;
  
  private final BlockDescription context;
  
  private final FieldDescription subject;
  
  private final MessageElementFactory messageElementFactory;
  
  /**
   * Value returned by getUniqueId. This rule uses 0 and the S10.G00.00.008 rule uses 1.
   */
  public static final int ID = 0;
  
  public static final String MESSAGE = "Vous avez déposé un signalement Déclaration préalable à l'embauche sur le point de dépôt « 02 - MSA ». Ceci n'est pas admis.";
  
  private final MessageElementDescription deepestAncestor;
  
  private final StandardAccessor modelAccessor;
  
  public RuleS10_G00_00_007_CCH_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S10.G00.00");
    this.subject = modelAccessor.getFieldDescription("S10.G00.00.007");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S10.G00.00");
    // Criticity is fixed at BLOCKING for every instance, and getCriticity only returns it.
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
  
  /**
   * Returns the block's field at index 6 when it is alphanumeric, otherwise null. A null block
   * also gives null, because the stream is then empty.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s10_G00_00_007 = null;
    Stream<IMessageBlock> ctxtStream = (ctxt==null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s10_G00_00_007Stream = ctxtStream.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s10_G00_00_007 = s10_G00_00_007Stream.findFirst().orElse(null);
    return s10_G00_00_007;
  }
  
  /**
   * Gives the line for a created subject field. context is dereferenced here, so it must not be
   * null.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }
  
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    final IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = (ctxt==null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s10_G00_00_007Stream = ctxtStream.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s10_G00_00_007 = s10_G00_00_007Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream1 = (ctxt==null) ? Stream.empty() : Stream.of(ctxt);
    // getBlock(3) returns a collection of child blocks. flatMap merges them into one stream and
    // drops null entries.
    Stream<IMessageBlock> _s20_G00_05Stream = (ctxtStream1==null) ? Stream.empty() :ctxtStream1.map(b -> b.getBlock(3)).flatMap((Collection<IMessageBlock> x)->x.stream()).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    // Collected into a list because a Stream can be traversed only once and Operators.every takes
    // an Iterable. Children whose field at index 0 is missing or not alphanumeric are left out.
    Iterable<IMessageFieldAlphanum> s20_G00_05_001 = s20_G00_05_001Stream.collect(Collectors.toList());
    IRuleResult ruleResult = null;
    Boolean result = false;
    // If field 007 is absent, the rule passes outright. Otherwise every collected child value must
    // pass the predicate.
    result = (BuiltinFunctions.isPresent(s10_G00_00_007)) ?Operators.every(s20_G00_05_001,new Predicate<IMessageFieldAlphanum>() {
      // Example: children with values "10" and "01", and field 007 = "02". The "10" child gives
      // neq("02", "02") = false, so every is false and the rule fails. With 007 = "01" both
      // children pass, and any value other than "10" passes.
      public boolean test(final IMessageFieldAlphanum element) { boolean result = Operators.eq(element, "10") ? Operators.neq(s10_G00_00_007, "02") : true; return result; }
      }) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // When the block has no field 007, a field with a null value is built from the subject
      // description and the block's first line, so RuleFailure still gets a located field.
      if ((getSubject(context) == null)) {
        final IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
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
  
  public String getCode() {
    return "S10.G00.00.007/CCH-11";
  }
  
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn\'t be used");
  }
  
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
