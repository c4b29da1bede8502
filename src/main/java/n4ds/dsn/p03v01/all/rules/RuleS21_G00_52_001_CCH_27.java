/*
 * Validates one S21.G00.52 block. When the block's alphanumeric field at index 0 holds "016", the
 * rule needs a matching block among the children in group 2 of the context's grandparent. That
 * block's field 8 must equal the context's field 4, and its first non-null child in group 2 must
 * exist with field 1 among "081", "084", "097", "099". The constructor resolves the descriptions
 * once from the StandardAccessor. run returns IRule.SUCCESS or a RuleFailure carrying MESSAGE, and
 * the getters expose the id, code, criticity and descriptions the engine reads.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_52_001_CCH_27 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;

  /**
   * Unique numeric identifier returned by getUniqueId; the textual identifier is the separate
   * string built in getCode.
   */
  public static final int ID = 320;

  /**
   * User-facing failure text attached to every RuleFailure produced by run; its quoted reason
   * codes match the list tested in the predicate.
   */
  public static final String MESSAGE = "Vous avez déclaré une prime, gratification ou indemnité de type \"016 - Indemnité légale versée à l\'apprenti\" et un bloc \"Fin du contrat - S21.G00.62\" avec un motif de fin de contrat différent de \"081 - fin de contrat d\'apprentissage\", \"084 - rupture d\'un commun accord du CDD, du contrat d\'apprentissage ou d’un contrat de mission\", \"097 - rupture anticipée d’un contrat de travail ou d’un contrat de mission suite à fermeture de l\'établissement\" ou \"099 - Annulation\". Ceci n\'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * All descriptions are looked up once here and reused on every run call, and the criticity is
   * fixed to BLOCKING for every instance.
   */
  public RuleS21_G00_52_001_CCH_27(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.52");
    this.subject = modelAccessor.getFieldDescription("S21.G00.52.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId() {
    return ID;
  }

  public BlockDescription getContext() {
    return this.context;
  }

  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   * Reads field 0 of the given block, or returns null when the block is null, the field is absent
   * or the field is not alphanumeric; run uses this null to choose how the failure is located.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_52_001 = null;
    // A null context becomes an empty stream, so findFirst yields null rather than throwing.
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_52_001Stream =
        ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    s21_G00_52_001 = s21_G00_52_001Stream.findFirst().orElse(null);
    return s21_G00_52_001;
  }

  /**
   * Uses the block's first line as the position for a subject field that has to be fabricated;
   * unlike the stream helpers, it dereferences context directly.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  /**
   * Returns field 8 of one candidate block, or null for a null block or a non-alphanumeric field;
   * the predicate compares it with the context's field 4.
   */
  private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_40_009 = null;
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_40_009Stream =
        ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
    return s21_G00_40_009;
  }

  /**
   * Returns the first non-null child in group 2 of the candidate, or null when that group is
   * empty.
   */
  private IMessageBlock s21_G00_62From(final IMessageBlock ctxt) {
    IMessageBlock s21_G00_62 = null;
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> s21_G00_62Stream =
        ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    s21_G00_62 = s21_G00_62Stream.findFirst().orElse(null);
    return s21_G00_62;
  }

  /**
   * Returns field 1 of the first non-null child in group 2 only; later children in that group are
   * never inspected.
   */
  private IMessageFieldAlphanum s21_G00_62_002From(final IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_62_002 = null;
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_62Stream =
        ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_62_002Stream =
        _s21_G00_62Stream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
    return s21_G00_62_002;
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_52_001Stream =
        ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_52_001 = s21_G00_52_001Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    // Climbs two parents from the context; if either is missing, the filters drop it and the
    // candidate list ends up empty.
    Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> s21_G00_40Stream =
        (_s21_G00_30Stream == null) ? Stream.empty() : _s21_G00_30Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    // Materialized into a list because Operators.some takes an Iterable, which the predicate walks
    // candidate by candidate.
    Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
    Stream<IMessageBlock> ctxtStream2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_50Stream1 = ctxtStream2.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream1 = _s21_G00_50Stream1.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_40Stream =
        (_s21_G00_30Stream1 == null) ? Stream.empty() : _s21_G00_30Stream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_40_009Stream =
        _s21_G00_40Stream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
    // Field 4 of the context is the value each candidate's field 8 must equal.
    Stream<IMessageBlock> ctxtStream3 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_52_006Stream =
        ctxtStream3.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_52_006 = s21_G00_52_006Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream4 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_50Stream2 = ctxtStream4.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream2 = _s21_G00_50Stream2.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_40Stream1 =
        (_s21_G00_30Stream2 == null) ? Stream.empty() : _s21_G00_30Stream2.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> s21_G00_62Stream =
        _s21_G00_40Stream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_62 = s21_G00_62Stream.collect(Collectors.toList());
    Stream<IMessageBlock> ctxtStream5 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_50Stream3 = ctxtStream5.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream3 = _s21_G00_50Stream3.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_40Stream2 =
        (_s21_G00_30Stream3 == null) ? Stream.empty() : _s21_G00_30Stream3.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_62Stream =
        _s21_G00_40Stream2.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_62_002Stream =
        _s21_G00_62Stream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_62_002 = s21_G00_62_002Stream.collect(Collectors.toList());
    IRuleResult ruleResult = null;
    // Starts as false but is always overwritten by the conditional below.
    Boolean result = false;
    // For type "016", some contract with the same number must end with an allowed reason.
    result = ((Operators.in((IMessageField) s21_G00_52_001, Arrays.asList(new String[] {"016"})))) ? ((Operators.some(s21_G00_40,
        new Predicate<IMessageBlock>() {
          @Override
          public boolean test(final IMessageBlock candidate) {
            // The && chain stops at the first false test, so the child lookups run only for
            // candidates whose field 8 matches. Example: context field 4 "A1" and two candidates,
            // one with field 8 "B2" and one with "A1" whose first group-2 child has field 1 "081".
            // The second candidate satisfies the test, so the rule succeeds; with "059" there
            // instead, the rule fails.
            boolean result =
                (Operators.eq((IMessageField) s21_G00_40_009From(candidate), (IMessageField) s21_G00_52_006)
                    && BuiltinFunctions.isPresent(s21_G00_62From(candidate))
                    && Operators.in((IMessageField) s21_G00_62_002From(candidate),
                        Arrays.asList(new String[] {"081", "084", "097", "099"})));
            return result;
          }
        }))) : (true);
    // Success reuses the shared IRule.SUCCESS constant; only failures allocate a result object.
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // When field 0 cannot be read, a field with a null value is created through the factory
      // under the subject's fully qualified id. The SequentialLocalizer places it at the context's
      // first line, so the failure still points at a position.
      if (getSubject(context) == null) {
        IMessageField<?> subject =
            (IMessageField) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null,
                new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
      } else {
        // Otherwise the failure points at the actual field 0 of the context block.
        ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
      }
    }

    return ruleResult;
  }

  /**
   * Always BLOCKING, as set in the constructor.
   */
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  /**
   * Textual rule code pairing the subject field id with the check label; it is rebuilt on each
   * call but never changes.
   */
  @Override
  public String getCode() {
    String code = "S21.G00.52.001/CCH-27";

    return code;
  }

  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn\'t be used");
  }

  /**
   * Returns the description resolved in the constructor from the "S21.G00.30" identifier,
   * unchanged after construction.
   */
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
