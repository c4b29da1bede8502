/*
 * Checks one S21.G00.51 block: when its numeric field at index 5 is non-zero and its alphanumeric
 * field at index 3 equals "001", at least one block in the parent's child list at index 6 must
 * hold "03" at index 0. The constructor resolves the block and field descriptions once from the
 * StandardAccessor. run reads the values through one-element streams, evaluates the condition, and
 * returns IRule.SUCCESS or a RuleFailure carrying MESSAGE. If the checked field is missing from
 * the block, the failure carries a field built by MessageElementFactory and placed at the block's
 * first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("unused")
public class RuleS21_G00_51_013_SIG_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Numeric identifier returned by getUniqueId; getCode returns the textual code
   * "S21.G00.51.013/SIG-11" instead.
   */
  public static final int ID = 339;

  public static final String MESSAGE =
      "Vous avez renseigné un montant de rémunération brute non plafonnée (S21.G00.51.013) non nul "
  + "et n'avez pas déclaré au moins une rubrique « Code de base assujettie - S21.G00.78.001 » av"
  + "ec la valeur \"03 - Assiette brute déplafonnée\".";

  /**
   * Returned by getDeepestAncestor and resolved from "S21.G00.50", the level of the parent block
   * whose child list run reads.
   */
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS21_G00_51_013_SIG_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.51");
    this.subject = modelAccessor.getFieldDescription("S21.G00.51.013");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.50");
    // getCriticity reports failures of this rule as NOT_BLOCKING.
    this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
   * Returns the numeric field at index 5, or null when the block is null, the slot is empty or the
   * slot holds a field of another type. The isInstance filter drops null slots before the cast.
   */
  private IMessageFieldNum getSubject(final IMessageBlock context) {
    IMessageBlock current = context;
    IMessageFieldNum s21_G00_51_013 = null;
    Stream<IMessageBlock> currentStream = (current == null ? Stream.empty() : Stream.of(current));
    Stream<IMessageFieldNum> s21_G00_51_013Stream = currentStream.map(
        e -> e.getField(5)).filter(IMessageFieldNum.class::isInstance).map(
        IMessageFieldNum.class::cast).filter(Objects::nonNull);
    s21_G00_51_013 = s21_G00_51_013Stream.findFirst().orElse(null);
    return s21_G00_51_013;
  }

  /**
   * Line number used to place a synthesized subject field. It dereferences the block, and run
   * calls it only on the failure path with the block it checked.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  /**
   * Reads the alphanumeric field at index 0 of one child block, with the same null and type
   * handling as getSubject. The predicate in run calls it once per candidate block.
   */
  private IMessageFieldAlphanum s21_G00_78_001From(final IMessageBlock current) {
    IMessageFieldAlphanum s21_G00_78_001 = null;
    Stream<IMessageBlock> currentStream = (current == null ? Stream.empty() : Stream.of(current));
    Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = currentStream.map(e -> e.getField(0)).filter(
        IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(
        Objects::nonNull);
    s21_G00_78_001 = s21_G00_78_001Stream.findFirst().orElse(null);
    return s21_G00_78_001;
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock current = context;
    IMessageBlock root = current;
    Stream<IMessageBlock> currentStream = (current == null ? Stream.empty() : Stream.of(current));
    Stream<IMessageFieldNum> s21_G00_51_013Stream = currentStream.map(e -> e.getField(5)).filter(
        IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(
        Objects::nonNull);
    IMessageFieldNum s21_G00_51_013 = s21_G00_51_013Stream.findFirst().orElse(null);
    Stream<IMessageBlock> currentStream1 = (current == null ? Stream.empty() : Stream.of(current));
    Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = currentStream1.map(e -> e.getField(3)).filter(
        IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(
        Objects::nonNull);
    IMessageFieldAlphanum s21_G00_51_011 = s21_G00_51_011Stream.findFirst().orElse(null);
    Stream<IMessageBlock> currentStream2 = (current == null ? Stream.empty() : Stream.of(current));
    // Moves up to the parent and collects every non-null block from its child list at index 6. A
    // block without a parent yields an empty list.
    Stream<IMessageBlock> _s21_G00_50Stream = currentStream2.map(e -> e.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> s21_G00_78Stream = _s21_G00_50Stream == null ? Stream.empty() : _s21_G00_50Stream.map(
        e -> e.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_78 = s21_G00_78Stream.collect(Collectors.toList());
    Stream<IMessageBlock> currentStream3 = (current == null ? Stream.empty() : Stream.of(current));
    Stream<IMessageBlock> _s21_G00_50Stream1 = currentStream3.map(e -> e.getParent()).filter(
        Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_78Stream = _s21_G00_50Stream1 == null ? Stream.empty() : _s21_G00_50Stream1.map(
        e -> e.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = _s21_G00_78Stream.map(e -> e.getField(0)).filter(
        IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(
        Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_78_001 = s21_G00_78_001Stream.collect(Collectors.toList());
    IRuleResult ruleResult = null;
    Boolean result = false;
    // A non-zero amount with code "001" requires at least one S21.G00.78 block with base code "03".
    result = ((Operators.neq(s21_G00_51_013, BigDecimal.valueOf(Double.valueOf(0).longValue())) && Operators.eq(
        s21_G00_51_011, "001")) ? Operators.some(s21_G00_78, new Predicate<IMessageBlock>() {
      @Override
      @SuppressWarnings("unlikely-arg-type")
      public boolean test(final IMessageBlock g78) {
        boolean result = Operators.eq(s21_G00_78_001From(g78), "03");
        return result;
      }
    }) : true);
    if (result) {
      ruleResult = IRule.SUCCESS;
    }
    else {
      // getSubject is evaluated again here. When it returns null, a field with a null value is
      // created from the subject's full qualified id, so the failure still points to a field and a
      // line.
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
    return "S21.G00.51.013/SIG-11";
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
