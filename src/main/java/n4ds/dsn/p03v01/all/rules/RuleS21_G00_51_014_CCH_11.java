/*
 * Rejects a numeric field at index 6 of an S21.G00.51 block in one case. The case arises when a
 * related block, taken from the child list at index 2 two parent levels up, has "99" at index 24
 * and its field at index 8 equals the block's field at index 2. The constructor resolves
 * descriptions from the StandardAccessor and fixes the criticity as BLOCKING. run collects the
 * candidate blocks through one-element streams and applies nested Operators.every predicates,
 * which read fields through the private From helpers. It returns IRule.SUCCESS or a RuleFailure
 * with MESSAGE, and synthesizes the subject field at the block's first line when the field is
 * missing.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("unused")
public class RuleS21_G00_51_014_CCH_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Numeric identifier returned by getUniqueId; getCode returns "S21.G00.51.014/CCH-11" as the
   * textual code.
   */
  public static final int ID = 340;

  public static final String MESSAGE =
      "Vous avez déclaré une rubrique \"[FP] Taux de rémunération - S21.G00.51.014\" alors que le "
  + "statut d'emploi du salarié est renseigné avec la valeur \"99 - Non concerné\". Ceci n'est pas"
  + " admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS21_G00_51_014_CCH_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.51");
    this.subject = modelAccessor.getFieldDescription("S21.G00.51.014");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    // Returned by getDeepestAncestor and resolved from "S21.G00.30", the grandparent level whose
    // child list at index 2 supplies the candidate blocks in run.
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
    // getCriticity reports failures of this rule as BLOCKING.
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return ID;
  }

  @Override
  public BlockDescription getContext() {
    return context;
  }

  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Returns the numeric field at index 6, or null when the block is null, the slot is empty or the
   * slot holds a non-numeric field.
   */
  private IMessageFieldNum getSubject(final IMessageBlock context) {
    IMessageBlock current = context;
    IMessageFieldNum s21_G00_51_014 = null;
    Stream<IMessageBlock> currentStream = (current == null ? Stream.empty() : Stream.of(current));
    Stream<IMessageFieldNum> s21_G00_51_014Stream = currentStream.map(
        e -> e.getField(6)).filter(IMessageFieldNum.class::isInstance).map(
        IMessageFieldNum.class::cast).filter(Objects::nonNull);
    s21_G00_51_014 = s21_G00_51_014Stream.findFirst().orElse(null);
    return s21_G00_51_014;
  }

  /**
   * Line number used to place a synthesized subject field. It dereferences the block and is called
   * only from run's failure path.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  /**
   * The four From helpers share one pattern: wrap the block in a one-element stream, take one
   * field slot, keep it only if it has the expected type, and return it or null. The predicate in
   * run calls them on g40 (indices 8 and 24) and on the current block (indices 2 and 6).
   */
  private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock current) {
    IMessageFieldAlphanum s21_G00_40_009 = null;
    Stream<IMessageBlock> currentStream = (current == null ? Stream.empty() : Stream.of(current));
    Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = currentStream.map(e -> e.getField(8)).filter(
        IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(
        Objects::nonNull);
    s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
    return s21_G00_40_009;
  }

  private IMessageFieldAlphanum s21_G00_40_026From(final IMessageBlock current) {
    IMessageFieldAlphanum s21_G00_40_026 = null;
    Stream<IMessageBlock> currentStream = (current == null ? Stream.empty() : Stream.of(current));
    Stream<IMessageFieldAlphanum> s21_G00_40_026Stream = currentStream.map(e -> e.getField(24)).filter(
        IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(
        Objects::nonNull);
    s21_G00_40_026 = s21_G00_40_026Stream.findFirst().orElse(null);
    return s21_G00_40_026;
  }

  private IMessageFieldAlphanum s21_G00_51_010From(final IMessageBlock current) {
    IMessageFieldAlphanum s21_G00_51_010 = null;
    Stream<IMessageBlock> currentStream = (current == null ? Stream.empty() : Stream.of(current));
    Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = currentStream.map(e -> e.getField(2)).filter(
        IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(
        Objects::nonNull);
    s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
    return s21_G00_51_010;
  }

  /**
   * Same lookup as getSubject(IMessageBlock). A field of another type gives null, and that null is
   * what isAbsent then receives in the predicate.
   */
  private IMessageFieldNum s21_G00_51_014From(final IMessageBlock current) {
    IMessageFieldNum s21_G00_51_014 = null;
    Stream<IMessageBlock> currentStream = (current == null ? Stream.empty() : Stream.of(current));
    Stream<IMessageFieldNum> s21_G00_51_014Stream = currentStream.map(e -> e.getField(6)).filter(
        IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(
        Objects::nonNull);
    s21_G00_51_014 = s21_G00_51_014Stream.findFirst().orElse(null);
    return s21_G00_51_014;
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock current = context;
    IMessageBlock root = current;
    Stream<IMessageBlock> currentStream = (current == null ? Stream.empty() : Stream.of(current));
    // Climbs parent and then grandparent, dropping nulls at each step, so a block with fewer than
    // two ancestors produces no candidates.
    Stream<IMessageBlock> _s21_G00_50Stream = currentStream.map(e -> e.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(e -> e.getParent()).filter(
        Objects::nonNull);
    // Gathers the grandparent's non-null child blocks at index 2 into a list, which the outer
    // every iterates as g40.
    Stream<IMessageBlock> s21_G00_40Stream = _s21_G00_30Stream == null ? Stream.empty() : _s21_G00_30Stream.map(
        e -> e.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
    // The current block itself is what the inner predicate tests as remu.
    IMessageBlock s21_G00_51 = current;
    Stream<IMessageBlock> currentStream1 = (current == null ? Stream.empty() : Stream.of(current));
    Stream<IMessageBlock> _s21_G00_50Stream1 = currentStream1.map(e -> e.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream1 = _s21_G00_50Stream1.map(e -> e.getParent()).filter(
        Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream1 == null ? Stream.empty() : _s21_G00_30Stream1.map(
        e -> e.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream.map(e -> e.getField(8)).filter(
        IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(
        Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
    Stream<IMessageBlock> currentStream2 = (current == null ? Stream.empty() : Stream.of(current));
    Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = currentStream2.map(e -> e.getField(2)).filter(
        IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(
        Objects::nonNull);
    IMessageFieldAlphanum s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
    Stream<IMessageBlock> currentStream3 = (current == null ? Stream.empty() : Stream.of(current));
    Stream<IMessageBlock> _s21_G00_50Stream2 = currentStream3.map(e -> e.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream2 = _s21_G00_50Stream2.map(e -> e.getParent()).filter(
        Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_40Stream1 = _s21_G00_30Stream2 == null ? Stream.empty() : _s21_G00_30Stream2.map(
        e -> e.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_40_026Stream = _s21_G00_40Stream1.map(e -> e.getField(24)).filter(
        IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(
        Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_40_026 = s21_G00_40_026Stream.collect(
        Collectors.toList());
    Stream<IMessageBlock> currentStream4 = (current == null ? Stream.empty() : Stream.of(current));
    Stream<IMessageFieldNum> s21_G00_51_014Stream = currentStream4.map(e -> e.getField(6)).filter(
        IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(
        Objects::nonNull);
    IMessageFieldNum s21_G00_51_014 = s21_G00_51_014Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // For each matching S21.G00.40 block whose status is "99", S21.G00.51.014 must be absent.
    result = Operators.every(s21_G00_40, new Predicate<IMessageBlock>() {
      @Override
      @SuppressWarnings("unlikely-arg-type")
      public boolean test(final IMessageBlock g40) {
        // The inner every is passed the single current block s21_G00_51 rather than a list, and
        // its predicate names that block remu.
        boolean result = Operators.every(s21_G00_51, new Predicate<IMessageBlock>() {
          @Override
          @SuppressWarnings("unlikely-arg-type")
          public boolean test(final IMessageBlock remu) {
            // The implication holds whenever the linking fields differ or index 24 of g40 is
            // absent or not "99". The && chain checks presence before comparing with "99".
            // Example: g40 with "K1" at index 8 and "99" at index 24, and a current block with
            // "K1" at index 2 and a value at index 6, gives false and the rule fails. Changing the
            // current block's index 2 to "K2" makes that g40 pass.
            boolean result = (Operators.eq(s21_G00_40_009From(g40), s21_G00_51_010From(remu)) && 
                (BuiltinFunctions.isPresent(s21_G00_40_026From(g40)) && 
                Operators.eq(s21_G00_40_026From(g40), "99")) ? 
                BuiltinFunctions.isAbsent(s21_G00_51_014From(remu)) : true);
            return result;
          }
        });
        return result;
      }
    });
    if (result) {
      ruleResult = IRule.SUCCESS;
    }
    else {
      // When the numeric field at index 6 is missing, a field with a null value is built from the
      // subject's full qualified id and placed at the block's first line, so the failure still
      // names a field and a position.
      if (getSubject(context) == null) {
        IMessageField subject = messageElementFactory.createMessageField(
            getSubject().getFullQualifiedId(), null, new SequentialLocalizer(
            getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      }
      else {
        ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
      }
    }
    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.51.014/CCH-11";
  }

  /**
   * Not supported for this rule: any call throws UnsupportedOperationException.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
