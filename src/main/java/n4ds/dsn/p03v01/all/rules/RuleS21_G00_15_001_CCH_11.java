/*
 * Blocking check that no two S21.G00.15 child blocks under an S21.G00.11 block carry both the same
 * S21.G00.15.001 value and the same S21.G00.15.002 value. run collects the children found at child
 * slot 1 of the context block. It then runs a nested Operators.every over that list, comparing
 * each ordered pair of distinct blocks through s21_G00_15_001From and s21_G00_15_002From. A
 * failure is attached to the first .001 field returned by getSubject(IMessageBlock). When there is
 * none, it goes to a placeholder field at the context block's first line.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_15_001_CCH_11 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Identifier returned by getUniqueId; the text key returned by getCode is separate from it.
   */
  public static final int ID = 81;
  /**
   * Same text as the three literals passed to RuleFailure in run, which does not read this
   * constant, so a wording change must be repeated in each.
   */
  public static final String MESSAGE = "Votre déclaration porte plusieurs Adhésions relatives "
    + "au même contrat de prévoyance (S21.G00.15.001) souscrit auprès du même organisme de "
    + "prévoyance (S21.G00.15.002). Ceci est interdit.";
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * The context is the parent S21.G00.11 block rather than the S21.G00.15 blocks being compared,
   * which is why run and getSubject reach into the children themselves.
   */
  public RuleS21_G00_15_001_CCH_11(StandardAccessor modelAccessor) {

    this.context = modelAccessor.getBlockDescription("S21.G00.11");
    this.subject = modelAccessor.getFieldDescription("S21.G00.15.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor =
        modelAccessor.getFieldDescription("S21.G00.11");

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
   * Returns a lazy Iterable over the .001 fields of all S21.G00.15 children. It wraps a single
   * stream, so its iterator can be taken only once; a caller that needs another pass calls this
   * method again to get a fresh stream.
   */
  private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
    IMessageBlock block = context;
    Iterable<IMessageFieldAlphanum> s21_G00_15_001 = null;
    Stream<IMessageBlock> blockStream = block == null ? Stream.empty()
        : Stream.of(block);
    Stream<IMessageBlock> _s21_G00_15Stream =
      blockStream == null ? Stream.empty() : blockStream.map(b -> b.getBlock(1))
        .flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_15_001Stream =
      _s21_G00_15Stream.map(b -> b.getField(0))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_15_001 = s21_G00_15_001Stream::iterator;
    return s21_G00_15_001;
  }

  /**
   * Supplies the position for placeholder subjects, which is the context block's first line; the
   * block must be non-null because getFirstLine is called on it before anything else.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    IMessageBlock block = context;
    int lineNumber = block.getFirstLine();
    Stream<IMessageBlock> blockStream = block == null
      ? Stream.empty() : Stream.of(block);
    return lineNumber;
  }

  /**
   * Reads slot 0 of one child block as an alphanumeric field, returning null when the block is
   * null or the slot holds another type; such nulls reach Operators.neq in the pair comparison.
   */
  private IMessageFieldAlphanum s21_G00_15_001From(IMessageBlock block) {
    IMessageFieldAlphanum s21_G00_15_001 = null;
    Stream<IMessageBlock> blockStream = block == null
      ? Stream.empty() : Stream.of(block);
    Stream<IMessageFieldAlphanum> s21_G00_15_001Stream = blockStream
        .map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_15_001 = s21_G00_15_001Stream.findFirst().orElse(null);
    return s21_G00_15_001;
  }

  /**
   * Same lookup as s21_G00_15_001From but for slot 1, the .002 field.
   */
  private IMessageFieldAlphanum s21_G00_15_002From(IMessageBlock block) {
    IMessageFieldAlphanum s21_G00_15_002 = null;
    Stream<IMessageBlock> blockStream = block == null
      ? Stream.empty() : Stream.of(block);
    Stream<IMessageFieldAlphanum> s21_G00_15_002Stream = blockStream
        .map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_15_002 = s21_G00_15_002Stream.findFirst().orElse(null);
    return s21_G00_15_002;
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock block = context;
    IMessageBlock root = block;
    Stream<IMessageBlock> blockStream = block == null
      ? Stream.empty() : Stream.of(block);
    Stream<IMessageBlock> s21_G00_15Stream =
      blockStream == null ? Stream.empty()
      : blockStream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
        .filter(Objects::nonNull);
    // Collected into a list because the nested Operators.every walks it once for each outer
    // element, and a stream could not be traversed again.
    Iterable<IMessageBlock> s21_G00_15 = s21_G00_15Stream.collect(Collectors.toList());
    Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty()
      : Stream.of(block);
    Stream<IMessageBlock> _s21_G00_15Stream =
      blockStream1 == null ? Stream.empty() : blockStream1.map(b -> b.getBlock(1))
        .flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_15_001Stream =
      _s21_G00_15Stream.map(b -> b.getField(0))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_15_001 =
      s21_G00_15_001Stream.collect(Collectors.toList());
    Stream<IMessageBlock> blockStream2 = block == null ? Stream.empty()
      : Stream.of(block);
    Stream<IMessageBlock> _s21_G00_15Stream1 =
      blockStream2 == null ? Stream.empty()
      : blockStream2.map(b -> b.getBlock(1)).flatMap(Collection::stream)
        .filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_15_002Stream =
      _s21_G00_15Stream1.map(b -> b.getField(1))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_15_002 =
      s21_G00_15_002Stream.collect(Collectors.toList());
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Every pair of distinct adhesion blocks must differ by contract or by organism
    result = Operators.every(s21_G00_15, new Predicate<IMessageBlock>() {

        @Override
        public boolean test(final IMessageBlock outer) {
          final boolean result = Operators.every(s21_G00_15,
            new Predicate<IMessageBlock>() {

              @Override
              public boolean test(final IMessageBlock inner) {
                // outer != inner compares references, so a block is never compared with itself,
                // while two separate blocks holding equal values still are. Example: A(.001 = C1,
                // .002 = O1) and B(C1, O2) give true because the organisms differ; B(C1, O1) makes
                // both neq calls false, so the test is false. Each unordered pair is tested twice,
                // once per order, so n children mean n×n inner predicate calls.
                final boolean result = outer != inner
                  ? Operators.neq(
                    s21_G00_15_001From(outer), s21_G00_15_001From(inner))
                      || Operators.neq(
                          s21_G00_15_002From(outer),
                          s21_G00_15_002From(inner))
                  : true;
                return result;
              }
            });
          return result;
        }
      });
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      if (getSubject(context) == null) {
        IMessageField<?> subject = messageElementFactory.createMessageField(
          getSubject().getFullQualifiedId(), null,
          new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context,
          "Votre déclaration porte plusieurs Adhésions relatives au même contrat de "
          + "prévoyance (S21.G00.15.001) souscrit auprès du même organisme de "
          + "prévoyance (S21.G00.15.002). Ceci est interdit.");
      } else {
        // getSubject is called twice so that each iterator comes from its own stream. The failure
        // points at the first .001 field among the children, not necessarily one from the
        // colliding pair.
        IMessageField<?> subject =
          getSubject(context).iterator().hasNext()
            ? getSubject(context).iterator().next() : null;
        // With no .001 field among the children, a null-valued placeholder built from the subject
        // description is located at the context block's first line instead.
        if (subject == null) {
          subject = messageElementFactory.createMessageField(
              getSubject().getFullQualifiedId(), null,
              new SequentialLocalizer(getSubjectBestLineNumber(context)));
          ruleResult =
              new RuleFailure(this, subject, context,
                "Votre déclaration porte plusieurs Adhésions relatives au même contrat "
                + "de prévoyance (S21.G00.15.001) souscrit auprès du même organisme de "
                + "prévoyance (S21.G00.15.002). Ceci est interdit.");
        } else {
          ruleResult =
              new RuleFailure(this, subject, context,
                "Votre déclaration porte plusieurs Adhésions relatives au même contrat "
                + "de prévoyance (S21.G00.15.001) souscrit auprès du même organisme de "
                + "prévoyance (S21.G00.15.002). Ceci est interdit.");
        }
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
    return "S21.G00.15.001/CCH-11";
  }

  /**
   * Callers must not rely on this method, because it always throws UnsupportedOperationException.
   */
  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException(
        "shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
