/*
 * Blocking rule on an S10.G00.00 block, built on its field at index 7 (held as s10_G00_00_008).
 * That field must equal "02" exactly when every child S20.G00.05 block has first field "01" and
 * second field "02" or "05". run collects the child values into two lists and compares the two
 * resulting booleans with ==. It returns IRule.SUCCESS or a RuleFailure carrying MESSAGE, located
 * on field 008 or on a field created at the block's first line.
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
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS10_G00_00_008_CCH_11 implements IRuleWithId, StructureConstants {

private final RuleCriticity ruleCriticity;
  
  private final BlockDescription context;
  
  private final FieldDescription subject;
  
  private final MessageElementFactory messageElementFactory;
  
  /**
   * Value returned by getUniqueId. The S10.G00.00.007 rule uses 0.
   */
  public static final int ID = 1;
  
  public static final String MESSAGE = "Un envoi ne contenant que des DSN mensuelles de type sans individu (02 - déclaration normale sans individu ou 05- annule et remplace sans individu) doit être qualifié d\'envoi néant (02 - Envoi néant). \n"
    + "Un envoi contenant au moins un signalement ou une DSN mensuelle avec des salariés ne peut être qualifié d\'envoi néant (02 - Envoi néant).";
  
  private final MessageElementDescription deepestAncestor;
  
  private final StandardAccessor modelAccessor;
  
  public RuleS10_G00_00_008_CCH_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S10.G00.00");
    this.subject = modelAccessor.getFieldDescription("S10.G00.00.008");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S10.G00.00");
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
   * Returns the field at index 7 when it is alphanumeric, otherwise null. A null block gives null
   * through the empty stream.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s10_G00_00_008 = null;
    Stream<IMessageBlock> ctxtStream = (ctxt==null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s10_G00_00_008Stream = ctxtStream.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s10_G00_00_008 = s10_G00_00_008Stream.findFirst().orElse(null);
    return s10_G00_00_008;
  }
  
  /**
   * Used only when field 008 is missing. context is dereferenced here, so it must not be null.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }
  
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    final IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = (ctxt==null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s10_G00_00_008Stream = ctxtStream.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s10_G00_00_008 = s10_G00_00_008Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream1 = (ctxt==null) ? Stream.empty() : Stream.of(ctxt);
    // Children from getBlock(3) are flattened into one stream and nulls are removed. Then the
    // alphanumeric field at index 0 of each child is collected.
    Stream<IMessageBlock> _s20_G00_05Stream = (ctxtStream1==null) ? Stream.empty() :ctxtStream1.map(b -> b.getBlock(3)).flatMap((Collection<IMessageBlock> x)->x.stream()).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s20_G00_05_001 = s20_G00_05_001Stream.collect(Collectors.toList());
    // A second stream is built over the same children because a Stream can be traversed only once.
    // The two lists are filled independently, so a child that lacks one field still contributes
    // the other.
    Stream<IMessageBlock> ctxtStream2 = (ctxt==null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s20_G00_05Stream1 = (ctxtStream2==null) ? Stream.empty() :ctxtStream2.map(b -> b.getBlock(3)).flatMap((Collection<IMessageBlock> x)->x.stream()).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s20_G00_05_002Stream = _s20_G00_05Stream1.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s20_G00_05_002 = s20_G00_05_002Stream.collect(Collectors.toList());
    IRuleResult ruleResult = null;
    Boolean result = false;
    // The rule holds when both sides agree. Either field 008 equals "02" and all children qualify,
    // or field 008 differs from "02" and at least one child value fails its check.
    result = Operators.eq(s10_G00_00_008, "02") == (Operators.every(s20_G00_05_001,new Predicate<IMessageFieldAlphanum>() {
      // Example: children ("01","02") and ("01","05") with 008 = "02" give true == true, so the
      // rule succeeds. The same children with 008 = "01" give false == true, so it fails.
      public boolean test(final IMessageFieldAlphanum element) { boolean result = false;result = Operators.eq(element, "01"); return result; }
      }) && Operators.every(s20_G00_05_002,new Predicate<IMessageFieldAlphanum>() {
      // Example: a single child ("01","01") with 008 = "02" gives true == false, so the rule
      // fails, because "01" is not among "02" and "05".
      public boolean test(final IMessageFieldAlphanum element) { boolean result = false;result = Operators.in(element, Arrays.asList("02", "05")); return result; }
      }));
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // When the block has no field 008, a field with a null value is created at the block's first
      // line from the subject description, so the failure is still located.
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
    return "S10.G00.00.008/CCH-11";
  }
  
  /**
   * Any call throws UnsupportedOperationException, so callers cannot get this rule's used fields
   * from it.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn\'t be used");
  }
  
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
