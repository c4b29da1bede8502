/*
 * Checks one S21.G00.20 block against the S21.G00.15 blocks that share its parent. For each
 * S21.G00.55 child that carries field S21.G00.55.003, some S21.G00.15 block must match that code,
 * the S21.G00.20.001 identifier and the S21.G00.20.008 delegate (equal when both are present, or
 * absent on both sides). run builds the S21.G00.15 list once, evaluates nested every/every/some
 * predicates through the small per-field extractors, and returns IRule.SUCCESS or a blocking
 * RuleFailure. The failure points at the first S21.G00.55.003 field under the context, or at a
 * placeholder field localized on the context's first line.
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
 * Holds only values set in the constructor, so one instance can be run against many context
 * blocks; no state changes between calls to run.
 */
public class RuleS21_G00_55_003_CCH_11 implements IRuleWithId, StructureConstants{
  private final RuleCriticity ruleCriticity;

  /**
   * Description of the block this rule is run on, looked up as "S21.G00.20"; getContext exposes it
   * to the engine.
   */
  private final BlockDescription context;

  /**
   * Description of the field a failure is reported against; its full qualified id also names the
   * placeholder field built when no real one exists.
   */
  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Same number that getUniqueId returns as a literal, so both must change together.
   */
  public static final int ID = 372;

  /**
   * User-facing French text attached to every RuleFailure this rule returns.
   */
  public static final String MESSAGE = "Le triplet \"Identifiant Organisme de Protection Sociale - S21.G00.20.001\" / \"Code délégataire de gestion - S21.G00.20.008\" / \"Code d\'affectation - S21.G00.55.003\" que vous avez renseigné n\'est présent dans aucune rubrique \"Code organisme de Prévoyance S21.G00.15.002\", \"Code délégataire de gestion - S21.G00.15.003\" et \"Référence du contrat de Prévoyance S21.G00.15.001\". Ceci n\'est pas admis dans le cadre d\'un versement à destination d\'un organisme de Prévoyance.";

  /**
   * Description looked up under the id "S21.G00.11" and returned unchanged by getDeepestAncestor.
   */
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * All descriptions are resolved once here from the accessor, and the criticity is fixed to
   * BLOCKING.
   */
  public RuleS21_G00_55_003_CCH_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.20");
    this.subject = modelAccessor.getFieldDescription("S21.G00.55.003");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId() {
    return 372;
  }

  public BlockDescription getContext() {
    return this.context;
  }

  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   * Walks context -> child blocks at index 0 -> field at index 2, keeping only alphanumeric
   * fields. A null context gives an empty sequence rather than null.
   */
  private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context) {
      IMessageBlock ctxt = context;
      Iterable<IMessageFieldAlphanum> s21_G00_55_003 = null;
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
      Stream<IMessageBlock> _s21_G00_55Stream = ctxtStream == null ? Stream.empty() : ctxtStream
                  .map((IMessageBlock b) -> b.getBlock(0))
                  .flatMap(Collection::stream)
                  .filter(Objects::nonNull);
      Stream<IMessageFieldAlphanum> s21_G00_55_003Stream = _s21_G00_55Stream
                  .map((IMessageBlock b) -> b.getField(2))
                  .filter(IMessageFieldAlphanum.class::isInstance)
                  .map(IMessageFieldAlphanum.class::cast)
                  .filter(Objects::nonNull);
      // The returned Iterable wraps a single stream, so only its first iterator() call is valid;
      // callers call this method again to get a fresh one.
      s21_G00_55_003 = s21_G00_55_003Stream::iterator;
      return s21_G00_55_003;
  }

  /**
   * Returns the first line of the context block, used to localize a placeholder field when no real
   * S21.G00.55.003 field can be blamed.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    int lineNumber = ctxt.getFirstLine();
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
    return lineNumber;
  }

  /**
   * Extractors like this one take the field at a fixed index of the given block and return it only
   * if it is alphanumeric; any other type, a missing field or a null block gives null, which the
   * predicates treat as absent.
   */
  private IMessageFieldAlphanum s21_G00_15_001From(final IMessageBlock ctxt) {
      IMessageFieldAlphanum s21_G00_15_001 = null;
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
      Stream<IMessageFieldAlphanum> s21_G00_15_001Stream = ctxtStream
                  .map((IMessageBlock b) -> b.getField(0))
                  .filter(IMessageFieldAlphanum.class::isInstance)
                  .map(IMessageFieldAlphanum.class::cast)
                  .filter(Objects::nonNull);
      s21_G00_15_001 = s21_G00_15_001Stream.findFirst().orElse(null);
      return s21_G00_15_001;
  }

  private IMessageFieldAlphanum s21_G00_15_002From(final IMessageBlock ctxt) {
      IMessageFieldAlphanum s21_G00_15_002 = null;
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
      Stream<IMessageFieldAlphanum> s21_G00_15_002Stream = ctxtStream
                  .map((IMessageBlock b) -> b.getField(1))
                  .filter(IMessageFieldAlphanum.class::isInstance)
                  .map(IMessageFieldAlphanum.class::cast)
                  .filter(Objects::nonNull);
      s21_G00_15_002 = s21_G00_15_002Stream.findFirst().orElse(null);
      return s21_G00_15_002;
  }

  private IMessageFieldAlphanum s21_G00_15_003From(final IMessageBlock ctxt) {
      IMessageFieldAlphanum s21_G00_15_003 = null;
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
      Stream<IMessageFieldAlphanum> s21_G00_15_003Stream = ctxtStream
                  .map((IMessageBlock b) -> b.getField(2))
                  .filter(IMessageFieldAlphanum.class::isInstance)
                  .map(IMessageFieldAlphanum.class::cast)
                  .filter(Objects::nonNull);
      s21_G00_15_003 = s21_G00_15_003Stream.findFirst().orElse(null);
      return s21_G00_15_003;
  }

  private IMessageFieldAlphanum s21_G00_20_001From(final IMessageBlock ctxt) {
      IMessageFieldAlphanum s21_G00_20_001 = null;
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
      Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream
                  .map((IMessageBlock b) -> b.getField(0))
                  .filter(IMessageFieldAlphanum.class::isInstance)
                  .map(IMessageFieldAlphanum.class::cast)
                  .filter(Objects::nonNull);
      s21_G00_20_001 = s21_G00_20_001Stream.findFirst().orElse(null);
      return s21_G00_20_001;
  }

  /**
   * Index 7 of the S21.G00.20 block is the field the predicate compares with index 2 of an
   * S21.G00.15 block.
   */
  private IMessageFieldAlphanum s21_G00_20_008From(final IMessageBlock ctxt) {
      IMessageFieldAlphanum s21_G00_20_008 = null;
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
      Stream<IMessageFieldAlphanum> s21_G00_20_008Stream = ctxtStream
                  .map((IMessageBlock b) -> b.getField(7))
                  .filter(IMessageFieldAlphanum.class::isInstance)
                  .map(IMessageFieldAlphanum.class::cast)
                  .filter(Objects::nonNull);
      s21_G00_20_008 = s21_G00_20_008Stream.findFirst().orElse(null);
      return s21_G00_20_008;
  }

  /**
   * Collects the child blocks at index 0 into a list, so the outer every in run can iterate them;
   * a null block gives an empty list.
   */
  private Iterable<IMessageBlock> s21_G00_55From(final IMessageBlock ctxt) {
      Iterable<IMessageBlock> s21_G00_55 = null;
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
      Stream<IMessageBlock> s21_G00_55Stream = ctxtStream == null ? Stream.empty() : ctxtStream
                  .map((IMessageBlock b) -> b.getBlock(0))
                  .flatMap(Collection::stream)
                  .filter(Objects::nonNull);
      s21_G00_55 = s21_G00_55Stream.collect(Collectors.toList());
      return s21_G00_55;
  }

  private IMessageFieldAlphanum s21_G00_55_003From(final IMessageBlock ctxt) {
      IMessageFieldAlphanum s21_G00_55_003 = null;
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
      Stream<IMessageFieldAlphanum> s21_G00_55_003Stream = ctxtStream
                  .map((IMessageBlock b) -> b.getField(2))
                  .filter(IMessageFieldAlphanum.class::isInstance)
                  .map(IMessageFieldAlphanum.class::cast)
                  .filter(Objects::nonNull);
      s21_G00_55_003 = s21_G00_55_003Stream.findFirst().orElse(null);
      return s21_G00_55_003;
  }

  /**
   * Evaluates the rule for one S21.G00.20 block and maps the boolean outcome to SUCCESS or a
   * RuleFailure carrying MESSAGE.
   */
  @Override
  public IRuleResult run(final IMessageBlock context) {
    IRuleResult ruleResult;
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    IMessageBlock s21_G00_20 = ctxt;

    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
    Stream<IMessageBlock> s21_G00_55Stream = ctxtStream == null ? Stream.empty() : ctxtStream
                .map((IMessageBlock b) -> b.getBlock(0))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_55 = s21_G00_55Stream.collect(Collectors.toList());

    Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
    Stream<IMessageBlock> _s21_G00_55Stream = ctxtStream1 == null ? Stream.empty() : ctxtStream1
                .map((IMessageBlock b) -> b.getBlock(0))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_55_003Stream = _s21_G00_55Stream
                .map((IMessageBlock b) -> b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_55_003 = s21_G00_55_003Stream.collect(Collectors.toList());

    // The S21.G00.15 blocks are reached through the context's parent, at its block index 1, so
    // they are siblings of the context rather than its children.
    Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
    Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream2
                .map((IMessageBlock b) -> b.getParent())
                .filter(Objects::nonNull);
    Stream<IMessageBlock> s21_G00_15Stream = _s21_G00_11Stream == null ? Stream.empty() : _s21_G00_11Stream
                .map((IMessageBlock b) -> b.getBlock(1))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
    // Materialized as a list because Operators.some iterates it once per S21.G00.55 block; a
    // stream could be consumed only once.
    Iterable<IMessageBlock> s21_G00_15 = s21_G00_15Stream.collect(Collectors.toList());

    Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
    Stream<IMessageBlock> _s21_G00_11Stream1 = ctxtStream3
                .map((IMessageBlock b) -> b.getParent())
                .filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_15Stream = _s21_G00_11Stream1 == null ? Stream.empty() : _s21_G00_11Stream1
                .map((IMessageBlock b) -> b.getBlock(1))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_15_001Stream = _s21_G00_15Stream
                .map((IMessageBlock b) -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_15_001 = s21_G00_15_001Stream.collect(Collectors.toList());

    Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
    Stream<IMessageBlock> _s21_G00_11Stream2 = ctxtStream4
                .map((IMessageBlock b) -> b.getParent())
                .filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_15Stream1 = _s21_G00_11Stream2 == null ? Stream.empty() : _s21_G00_11Stream2
                .map((IMessageBlock b) -> b.getBlock(1))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_15_002Stream = _s21_G00_15Stream1
                .map((IMessageBlock b) -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_15_002 = s21_G00_15_002Stream.collect(Collectors.toList());

    Stream<IMessageBlock> ctxtStream5 = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
    Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream5
                .map((IMessageBlock b) -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_20_001 = s21_G00_20_001Stream.findFirst().orElse(null);

    Stream<IMessageBlock> ctxtStream6 = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
    Stream<IMessageBlock> _s21_G00_11Stream3 = ctxtStream6
                .map((IMessageBlock b) -> b.getParent())
                .filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_15Stream2 = _s21_G00_11Stream3 == null ? Stream.empty() : _s21_G00_11Stream3
                .map((IMessageBlock b) -> b.getBlock(1))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_15_003Stream = _s21_G00_15Stream2
                .map((IMessageBlock b) -> b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_15_003 = s21_G00_15_003Stream.collect(Collectors.toList());

    Stream<IMessageBlock> ctxtStream7 = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
    Stream<IMessageFieldAlphanum> s21_G00_20_008Stream = ctxtStream7
                .map((IMessageBlock b) -> b.getField(7))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_20_008 = s21_G00_20_008Stream.findFirst().orElse(null);

    ruleResult = null;
    Boolean result = false;
    // The outer predicate receives the context block itself; the nested levels re-read its fields
    // through the extractors instead of using the locals computed above.
    result = Operators.every(s21_G00_20, new Predicate<IMessageBlock>() {
      @Override
      public boolean test(IMessageBlock block20) {
        // Every S21.G00.55 child must pass; a context with no such children passes this level.
        boolean result = Operators.every(RuleS21_G00_55_003_CCH_11.this.s21_G00_55From(block20), new Predicate<IMessageBlock>() {
          @Override
          public boolean test(IMessageBlock block55) {
            // A S21.G00.55 block without an alphanumeric field at index 2 passes outright, so only
            // blocks that give a code need a matching S21.G00.15 block.
            boolean result = BuiltinFunctions.isPresent(RuleS21_G00_55_003_CCH_11.this.s21_G00_55_003From(block55))
              ? Operators.some(s21_G00_15, new Predicate<IMessageBlock>() {
                  @Override
                  public boolean test(IMessageBlock block15) {
                    // Match requires 15[0] = 55[2], 15[1] = 20[0], and either both 15[2] and 20[7]
                    // present and equal or both absent; && binds tighter than ||, which groups
                    // these two cases. Example: 20[0]="P01", 20[7] absent, 55[2]="C9"; a block 15
                    // with "C9","P01", no [2] matches, but the same block with [2]="D1" does not.
                    boolean result = Operators.eq((IMessageField)RuleS21_G00_55_003_CCH_11.this.s21_G00_15_001From(block15), (IMessageField)RuleS21_G00_55_003_CCH_11.this.s21_G00_55_003From(block55)) && Operators.eq((IMessageField)RuleS21_G00_55_003_CCH_11.this.s21_G00_15_002From(block15), (IMessageField)RuleS21_G00_55_003_CCH_11.this.s21_G00_20_001From(block20)) && (BuiltinFunctions.isPresent(RuleS21_G00_55_003_CCH_11.this.s21_G00_15_003From(block15)) && BuiltinFunctions.isPresent(RuleS21_G00_55_003_CCH_11.this.s21_G00_20_008From(block20)) && Operators.eq((IMessageField)RuleS21_G00_55_003_CCH_11.this.s21_G00_15_003From(block15), (IMessageField)RuleS21_G00_55_003_CCH_11.this.s21_G00_20_008From(block20)) || BuiltinFunctions.isAbsent(RuleS21_G00_55_003_CCH_11.this.s21_G00_15_003From(block15)) && BuiltinFunctions.isAbsent(RuleS21_G00_55_003_CCH_11.this.s21_G00_20_008From(block20)));
                    return result;
                  }
                })
              : true;
            return result;
          }
        });
        return result;
      }
    });
    // Only the false case builds a failure; the message and criticity do not depend on which
    // S21.G00.55 block failed.
    if(result) {
      ruleResult = IRule.SUCCESS;
    } else if(this.getSubject(context) == null) {
      // A field with a null value is created under the subject's id and placed at the context's
      // first line, so the failure still has a location.
      IMessageField<?> subject = (IMessageField)messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure((IRule)this, (IMessageField)subject, context, RuleS21_G00_55_003_CCH_11.MESSAGE);
    } else {
      // Reports the first S21.G00.55.003 field found under the context in iteration order,
      // whichever S21.G00.55 block failed the check; each getSubject call builds a new stream, so
      // both calls here read from the start.
      IMessageField<?> subject = this.getSubject(context).iterator().hasNext() ? this.getSubject(context).iterator().next() : null;
      if(subject == null) {
        // When the context has no such field at all, this uses the same placeholder construction
        // as the branch above.
        subject = (IMessageField)messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure((IRule)this, (IMessageField)subject, context, RuleS21_G00_55_003_CCH_11.MESSAGE);
      } else {
        ruleResult = new RuleFailure((IRule)this, (IMessageField)subject, context, RuleS21_G00_55_003_CCH_11.MESSAGE);
      }
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  /**
   * Code shown with failures; it pairs the subject field id with the local rule label.
   */
  @Override
  public String getCode() {
    return "S21.G00.55.003/CCH-11";
  }

  /**
   * Throws UnsupportedOperationException on every call, so no caller may use this to list the
   * rule's inputs.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  /**
   * Returns the description resolved in the constructor from "S21.G00.11".
   */
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
