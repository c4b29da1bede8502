/*
 * Checks that the value at position 5 of an S21.G00.59 block matches position 8 of at least one
 * S21.G00.40 block found under its second ancestor. The check applies only when the fifth
 * ancestor's position-0 value equals "01" and position 5 is present; otherwise the block passes.
 * run gathers the ancestor value, the subject, the candidate S21.G00.40 blocks and their values
 * through separate parent walks. It then tests them with Operators.some and a predicate built on
 * s21_G00_40_009From. Failures are blocking and attach to the subject field, or to a field created
 * with a null value when the subject is missing.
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

/**
 * All fields are final and set in the constructor; run and its predicate work only on locals and
 * the block they are given.
 */
public class RuleS21_G00_59_006_CCH_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  
  private final BlockDescription context;
  
  private final FieldDescription subject;
  
  private final MessageElementFactory messageElementFactory;
  
  public static final int ID = 395;
  
  /**
   * French text: at least one income item tied to specific rights carries a contract number that
   * matches no contract declared for this individual.
   */
  public static final String MESSAGE = "Au moins un élément de revenu associé à des droits spécifiques est déclaré avec un numéro de contrat qui ne correspond à aucun contrat déclaré pour cet individu. Ceci n\'est pas admis.";
  
  private final MessageElementDescription deepestAncestor;
  
  private final StandardAccessor modelAccessor;
  
  public RuleS21_G00_59_006_CCH_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.59");
    this.subject = modelAccessor.getFieldDescription("S21.G00.59.006");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    // Taken from the description for S20.G00.05, the code the local names give to the fifth
    // ancestor that run reads.
    MessageElementDescription _fieldDescription = modelAccessor.getFieldDescription("S20.G00.05");
    this.deepestAncestor = _fieldDescription;
    // Fixed to BLOCKING; getCriticity returns it unchanged.
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }
  
  @Override
  public int getUniqueId() {
    return RuleS21_G00_59_006_CCH_11.ID;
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
   * Re-reads position 5 of the block as an alphanumeric field; a null block, a missing field or
   * another type give null, and run then builds a field with a null value for the failure.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_59_006 = null;
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(ctxt));
    Stream<IMessageFieldAlphanum> s21_G00_59_006Stream = ctxtStream.<IMessageField<?>>map((IMessageBlock b) -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_59_006 = s21_G00_59_006Stream.findFirst().orElse(null);
    return s21_G00_59_006;
  }
  
  /**
   * Reads the block's first line, so the block must not be null; used only when a failure needs a
   * created subject field.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }
  
  /**
   * Reads position 8 of one candidate block as an alphanumeric field, or null when the block is
   * null or the field is absent or of another type; the predicate in run calls it once per
   * candidate tested.
   */
  private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_40_009 = null;
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(ctxt));
    Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.<IMessageField<?>>map((IMessageBlock b) -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
    return s21_G00_40_009;
  }
  
  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    // Five getParent steps, each dropping a null parent, lead to the block whose position-0 value
    // gates the whole check; if the chain ends early, s20_G00_05_005_001 stays null.
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(ctxt));
    Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream.<IMessageBlock>map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.<IMessageBlock>map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.<IMessageBlock>map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.<IMessageBlock>map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.<IMessageBlock>map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.<IMessageField<?>>map((IMessageBlock b) -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
    // Every value starts from its own stream of the context, because a Java stream can be
    // traversed only once.
    Stream<IMessageBlock> ctxtStream1 = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(ctxt));
    Stream<IMessageFieldAlphanum> s21_G00_59_006Stream = ctxtStream1.<IMessageField<?>>map((IMessageBlock b) -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_59_006 = s21_G00_59_006Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream2 = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(ctxt));
    // Only two parent steps are taken here, reaching the block the local names call S21.G00.30.
    Stream<IMessageBlock> _s21_G00_50Stream1 = ctxtStream2.<IMessageBlock>map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream1 = _s21_G00_50Stream1.<IMessageBlock>map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
    // getBlock(2) returns a collection of child blocks; flatMap merges the collections into one
    // stream and drops null entries.
    Stream<IMessageBlock> _s21_G00_40Stream = (_s21_G00_30Stream1 == null) ? Stream.<IMessageBlock>empty() : _s21_G00_30Stream1.map((IMessageBlock b) -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream.<IMessageField<?>>map((IMessageBlock b) -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    // The position-8 values of all those children are collected into a list, skipping values that
    // are missing or not alphanumeric; below, this list is only tested for presence.
    Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.<IMessageFieldAlphanum>toList());
    Stream<IMessageBlock> ctxtStream3 = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(ctxt));
    Stream<IMessageBlock> _s21_G00_50Stream2 = ctxtStream3.<IMessageBlock>map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream2 = _s21_G00_50Stream2.<IMessageBlock>map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
    // The same two-step walk again, this time keeping the child blocks themselves, so a candidate
    // whose position-8 value was skipped above still reaches the predicate, which then compares
    // null with the subject.
    Stream<IMessageBlock> s21_G00_40Stream = (_s21_G00_30Stream2 == null) ? Stream.<IMessageBlock>empty() : _s21_G00_30Stream2.map((IMessageBlock b) -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.<IMessageBlock>toList());
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Because && binds tighter than ?:, the guard is the whole conjunction: the ancestor value is
    // present and equals "01", and the subject is present. Only then must the collected values be
    // present and some candidate match. Example: subject "C2" with candidate values "C1" and "C2"
    // passes, while candidates holding only "C1" fail. An ancestor value other than "01" passes
    // without looking at any candidate.
    result = (BuiltinFunctions.isPresent(s20_G00_05_001) && Operators.eq(s20_G00_05_001, "01")) && 
      BuiltinFunctions.isPresent(s21_G00_59_006) ? (BuiltinFunctions.isPresent(s21_G00_40_009) && Operators.<IMessageBlock>some(s21_G00_40, new Predicate<IMessageBlock>() {
      @Override
      public boolean test(final IMessageBlock candidate) {
        // The anonymous predicate captures the subject field from run and compares it with one
        // candidate's position-8 field through Operators.eq.
        boolean result = Operators.eq(RuleS21_G00_59_006_CCH_11.this.s21_G00_40_009From(candidate), s21_G00_59_006);
        return result;
      }
    })) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (this.getSubject(context) == null) {
      IMessageField<?> _subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, _subject, context, RuleS21_G00_59_006_CCH_11.MESSAGE);
    } else {
      ruleResult = new RuleFailure(this, this.getSubject(context), context, RuleS21_G00_59_006_CCH_11.MESSAGE);
    }
    return ruleResult;
  }
  
  @Override
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }
  
  @Override
  public String getCode() {
    return "S21.G00.59.006/CCH-11";
  }
  
  /**
   * Always throws; callers must not ask this rule for its used data.
   */
  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn\'t be used");
  }
  
  @Override
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
