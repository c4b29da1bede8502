/*
 * Checks, at blocking severity, one S21.G00.30 context block: each S21.G00.53 block whose field at
 * index 2 holds "41" must go with a contract whose S21.G00.40 index-6 field is "70", or one of
 * whose S21.G00.41 children has "70" at index 3. The run method walks the tree by position with
 * getBlock and getField. It pairs each 40 block with each 51 block (reached through the 50 blocks)
 * only when the 40 block's index-8 field equals the 51 block's index-2 field. Small private
 * helpers each pull one child list or one field from a single block, and the nested
 * Operators.every predicates call them. Success returns IRule.SUCCESS; otherwise a RuleFailure is
 * anchored on the first S21.G00.53.003 field found under the context, or on a field created with a
 * null value.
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
 * Each instance is bound to one StandardAccessor and keeps no state between calls to run, so one
 * instance can check many context blocks in turn.
 */
public class RuleS21_G00_53_003_CCH_16
  implements IRuleWithId, StructureConstants {

  // Attributes
  private final RuleCriticity ruleCriticity;

  /**
   * Description of the S21.G00.30 block that run receives as its context; getContext exposes it to
   * the engine.
   */
  private final BlockDescription context;

  /**
   * Description of S21.G00.53.003. Its full qualified id is used to build a placeholder field when
   * a failure has no real field to point at.
   */
  private final FieldDescription subject;

  /**
   * Builds the placeholder IMessageField used in the failure path; it is created from the same
   * accessor as the descriptions.
   */
  private final MessageElementFactory messageElementFactory;

  /**
   * Fixed numeric id returned by getUniqueId; it stays the same for every instance.
   */
  public static final int ID = 364;

  public static final String MESSAGE = "Vous avez renseigné un bloc « Activité - S21.G00.53 » avec l'unité de mesure « 41 - heure travaillée le dimanche ou le premier mai (ESAT) » alors qu'aucune des rubriques « Nature du contrat - S21.G00.40.007 » et « Ancienne nature du contrat - S21.G00.41.004 » n'est déclarée avec la valeur « 70 - Contrat de soutien et d'aide par le travail ». Ceci n'est pas admis.";

  /**
   * Looked up with getFieldDescription on "S21.G00.30", whereas context uses getBlockDescription
   * on the same id; getDeepestAncestor returns it.
   */
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Resolves every description once, at construction, so run does no lookups by name.
   */
  public RuleS21_G00_53_003_CCH_16(final StandardAccessor modelAccessor) {

    // Initialization of the rule attributes by static values
    this.context = modelAccessor.getBlockDescription("S21.G00.30");
    this.subject = modelAccessor.getFieldDescription("S21.G00.53.003");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);

    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
    // Severity is fixed at construction; getCriticity reports BLOCKING for every instance.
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
   * Returns a lazy Iterable over every S21.G00.53.003 field under the context, reached by the path
   * 30 → getBlock(3) → getBlock(0) → getBlock(0) → getField(2). Its iterator is a single stream's
   * iterator, so each Iterable can be walked only once. Callers get a fresh stream by calling this
   * method again.
   */
  private Iterable<IMessageFieldAlphanum> getSubject(
    final IMessageBlock context) {

    final IMessageBlock ctxt = context;
    Iterable<IMessageFieldAlphanum> s21_G00_53_003 = null;
    final Stream<IMessageBlock> ctxtStream =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));
    // Each getBlock step returns a collection that is flattened, and null children are dropped, so
    // a missing level yields an empty stream rather than an exception.
    final Stream<IMessageBlock> _s21_G00_50Stream = (ctxtStream == null
      ? Stream.<IMessageBlock> empty()
      : ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
        .filter(Objects::nonNull));
    final Stream<IMessageBlock> _s21_G00_51Stream =
      _s21_G00_50Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
        .filter(Objects::nonNull);
    final Stream<IMessageBlock> _s21_G00_53Stream =
      _s21_G00_51Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
        .filter(Objects::nonNull);
    // Only fields that are IMessageFieldAlphanum are kept; a field of another type at index 2 is
    // skipped silently.
    final Stream<IMessageFieldAlphanum> s21_G00_53_003Stream =
      _s21_G00_53Stream.map(b -> b.getField(2))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

    // No terminal operation runs here; the stream is consumed only when the caller asks for the
    // iterator.
    s21_G00_53_003 = s21_G00_53_003Stream::iterator;

    return s21_G00_53_003;
  }

  /**
   * Line number used to place a created field: the first line of the context block itself, since
   * no real subject field exists to point at.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {

    final IMessageBlock ctxt = context;
    int lineNumber = ctxt.getFirstLine();
    final Stream<IMessageBlock> ctxtStream =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));

    return lineNumber;
  }

  /**
   * Returns the field at index 6 of one 40 block, or null when the block is null or that field is
   * absent or not alphanumeric; the predicate compares it with "70".
   */
  private IMessageFieldAlphanum s21_G00_40_007From(final IMessageBlock ctxt) {

    IMessageFieldAlphanum s21_G00_40_007 = null;
    final Stream<IMessageBlock> ctxtStream =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));

    final Stream<IMessageFieldAlphanum> s21_G00_40_007Stream =
      ctxtStream.map(b -> b.getField(6))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

    s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);

    return s21_G00_40_007;
  }

  /**
   * Returns the field at index 8 of one 40 block, or null. It is the key compared with the 51
   * block's index-2 field to pair a contract with a 51 block.
   */
  private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock ctxt) {

    IMessageFieldAlphanum s21_G00_40_009 = null;
    final Stream<IMessageBlock> ctxtStream =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));

    final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream =
      ctxtStream.map(b -> b.getField(8))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

    s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);

    return s21_G00_40_009;
  }

  /**
   * Collects into a list the index-3 field of each S21.G00.41 child (getBlock(0)) of one 40 block.
   * An empty list means no such child carries an alphanumeric field there.
   */
  private Iterable<IMessageFieldAlphanum> s21_G00_41_004From(
    final IMessageBlock ctxt) {

    Iterable<IMessageFieldAlphanum> s21_G00_41_004 = null;
    final Stream<IMessageBlock> ctxtStream =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));
    final Stream<IMessageBlock> _s21_G00_41Stream = (ctxtStream == null
      ? Stream.<IMessageBlock> empty()
      : ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
        .filter(Objects::nonNull));

    final Stream<IMessageFieldAlphanum> s21_G00_41_004Stream =
      _s21_G00_41Stream.map(b -> b.getField(3))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

    s21_G00_41_004 = s21_G00_41_004Stream.collect(Collectors.toList());

    return s21_G00_41_004;
  }

  /**
   * Lists the S21.G00.51 children (getBlock(0)) of one 50 block; an empty list when the block is
   * null or has none.
   */
  private Iterable<IMessageBlock> s21_G00_51From(final IMessageBlock ctxt) {

    Iterable<IMessageBlock> s21_G00_51 = null;
    final Stream<IMessageBlock> ctxtStream =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));

    final Stream<IMessageBlock> s21_G00_51Stream
      = (ctxtStream == null ? Stream.<IMessageBlock> empty()
        : ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
          .filter(Objects::nonNull));

    s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());

    return s21_G00_51;
  }

  /**
   * Returns the index-2 field of one 51 block, or null. It is the other side of the equality test
   * against the 40 block's index-8 field.
   */
  private IMessageFieldAlphanum s21_G00_51_010From(final IMessageBlock ctxt) {

    IMessageFieldAlphanum s21_G00_51_010 = null;
    final Stream<IMessageBlock> ctxtStream =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));

    final Stream<IMessageFieldAlphanum> s21_G00_51_010Stream =
      ctxtStream.map(b -> b.getField(2))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

    s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);

    return s21_G00_51_010;
  }

  /**
   * Lists the S21.G00.53 children (getBlock(0)) of one 51 block, called once per matching 51 block
   * inside the predicate.
   */
  private Iterable<IMessageBlock> s21_G00_53From(final IMessageBlock ctxt) {

    Iterable<IMessageBlock> s21_G00_53 = null;
    final Stream<IMessageBlock> ctxtStream =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));

    final Stream<IMessageBlock> s21_G00_53Stream
      = (ctxtStream == null ? Stream.<IMessageBlock> empty()
        : ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
          .filter(Objects::nonNull));

    s21_G00_53 = s21_G00_53Stream.collect(Collectors.toList());

    return s21_G00_53;
  }

  /**
   * Returns the index-2 field of one 53 block, or null. The predicate calls it twice: once for
   * presence and once to compare with "41".
   */
  private IMessageFieldAlphanum s21_G00_53_003From(final IMessageBlock ctxt) {

    IMessageFieldAlphanum s21_G00_53_003 = null;
    final Stream<IMessageBlock> ctxtStream =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));

    final Stream<IMessageFieldAlphanum> s21_G00_53_003Stream =
      ctxtStream.map(b -> b.getField(2))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

    s21_G00_53_003 = s21_G00_53_003Stream.findFirst().orElse(null);

    return s21_G00_53_003;
  }

  /**
   * Returns IRule.SUCCESS when the nested predicate holds for every combination, otherwise a
   * RuleFailure. Each Stream.of(ctxt) below is rebuilt because a Java stream can be consumed only
   * once.
   */
  @Override
  public IRuleResult run(final IMessageBlock context) {

    final IMessageBlock ctxt = context;
    final IMessageBlock root = ctxt;
    final Stream<IMessageBlock> ctxtStream =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));

    // Materializes the context's S21.G00.40 blocks (getBlock(2)) as a list; the outermost every
    // iterates it.
    final Stream<IMessageBlock> s21_G00_40Stream =
      (ctxtStream == null ? Stream.<IMessageBlock> empty()
        : ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
          .filter(Objects::nonNull));
    final Iterable<IMessageBlock> s21_G00_40 =
      s21_G00_40Stream.collect(Collectors.toList());

    final Stream<IMessageBlock> ctxtStream1 =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));

    // Materializes the S21.G00.50 blocks (getBlock(3)). The same list is iterated again for every
    // 40 block, so 50 blocks are not tied to a particular 40 block by structure.
    final Stream<IMessageBlock> s21_G00_50Stream
      = (ctxtStream1 == null ? Stream.<IMessageBlock> empty()
        : ctxtStream1.map(b -> b.getBlock(3)).flatMap(Collection::stream)
          .filter(Objects::nonNull));
    final Iterable<IMessageBlock> s21_G00_50 =
      s21_G00_50Stream.collect(Collectors.toList());

    final Stream<IMessageBlock> ctxtStream2 =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));
    final Stream<IMessageBlock> _s21_G00_50Stream
      = (ctxtStream2 == null ? Stream.<IMessageBlock> empty()
        : ctxtStream2.map(b -> b.getBlock(3)).flatMap(Collection::stream)
          .filter(Objects::nonNull));

    // Flattens the 51 blocks of all 50 blocks into one list.
    final Stream<IMessageBlock> s21_G00_51Stream =
      _s21_G00_50Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
        .filter(Objects::nonNull);
    final Iterable<IMessageBlock> s21_G00_51 =
      s21_G00_51Stream.collect(Collectors.toList());

    final Stream<IMessageBlock> ctxtStream3 =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));

    final Stream<IMessageBlock> _s21_G00_40Stream
      = (ctxtStream3 == null ? Stream.<IMessageBlock> empty()
        : ctxtStream3.map(b -> b.getBlock(2)).flatMap(Collection::stream)
          .filter(Objects::nonNull));

    // Gathers every 40 block's index-8 field into one list, one pass per collection.
    final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream =
      _s21_G00_40Stream.map(b -> b.getField(8))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final Iterable<IMessageFieldAlphanum> s21_G00_40_009 =
      s21_G00_40_009Stream.collect(Collectors.toList());

    final Stream<IMessageBlock> ctxtStream4 =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));

    final Stream<IMessageBlock> _s21_G00_50Stream1
      = (ctxtStream4 == null ? Stream.<IMessageBlock> empty()
        : ctxtStream4.map(b -> b.getBlock(3)).flatMap(Collection::stream)
          .filter(Objects::nonNull));
    final Stream<IMessageBlock> _s21_G00_51Stream =
      _s21_G00_50Stream1.map(b -> b.getBlock(0)).flatMap(Collection::stream)
        .filter(Objects::nonNull);

    final Stream<IMessageFieldAlphanum> s21_G00_51_010Stream =
      _s21_G00_51Stream.map(b -> b.getField(2))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final Iterable<IMessageFieldAlphanum> s21_G00_51_010 =
      s21_G00_51_010Stream.collect(Collectors.toList());

    final Stream<IMessageBlock> ctxtStream5 =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));

    final Stream<IMessageBlock> _s21_G00_50Stream2
      = (ctxtStream5 == null ? Stream.<IMessageBlock> empty()
        : ctxtStream5.map(b -> b.getBlock(3)).flatMap(Collection::stream)
          .filter(Objects::nonNull));
    final Stream<IMessageBlock> _s21_G00_51Stream1 =
      _s21_G00_50Stream2.map(b -> b.getBlock(0)).flatMap(Collection::stream)
        .filter(Objects::nonNull);
    // Three-level walk 30 → 50 → 51 → 53 collecting all 53 blocks of the context into one list.
    final Stream<IMessageBlock> s21_G00_53Stream
      = _s21_G00_51Stream1.map(b -> b.getBlock(0)).flatMap(Collection::stream)
        .filter(Objects::nonNull);
    final Iterable<IMessageBlock> s21_G00_53 =
      s21_G00_53Stream.collect(Collectors.toList());

    final Stream<IMessageBlock> ctxtStream6 =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));

    final Stream<IMessageBlock> _s21_G00_50Stream3
      = (ctxtStream6 == null ? Stream.<IMessageBlock> empty()
        : ctxtStream6.map(b -> b.getBlock(3)).flatMap(Collection::stream)
          .filter(Objects::nonNull));
    final Stream<IMessageBlock> _s21_G00_51Stream2 =
      _s21_G00_50Stream3.map(b -> b.getBlock(0)).flatMap(Collection::stream)
        .filter(Objects::nonNull);

    final Stream<IMessageBlock> _s21_G00_53Stream =
      _s21_G00_51Stream2.map(b -> b.getBlock(0)).flatMap(Collection::stream)
        .filter(Objects::nonNull);

    final Stream<IMessageFieldAlphanum> s21_G00_53_003Stream =
      _s21_G00_53Stream.map(b -> b.getField(2))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final Iterable<IMessageFieldAlphanum> s21_G00_53_003 =
      s21_G00_53_003Stream.collect(Collectors.toList());

    final Stream<IMessageBlock> ctxtStream7 =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));

    final Stream<IMessageBlock> _s21_G00_40Stream1
      = (ctxtStream7 == null ? Stream.<IMessageBlock> empty()
        : ctxtStream7.map(b -> b.getBlock(2)).flatMap(Collection::stream)
          .filter(Objects::nonNull));

    // Gathers every 40 block's index-6 field into a flat list.
    final Stream<IMessageFieldAlphanum> s21_G00_40_007Stream =
      _s21_G00_40Stream1.map(b -> b.getField(6))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final Iterable<IMessageFieldAlphanum> s21_G00_40_007 =
      s21_G00_40_007Stream.collect(Collectors.toList());

    final Stream<IMessageBlock> ctxtStream8 =
      (ctxt == null ? Stream.<IMessageBlock> empty() : Stream.of(ctxt));

    final Stream<IMessageBlock> _s21_G00_40Stream2
      = (ctxtStream8 == null ? Stream.<IMessageBlock> empty()
        : ctxtStream8.map(b -> b.getBlock(2)).flatMap(Collection::stream)
          .filter(Objects::nonNull));
    // Walks 30 → 40 → 41 and then takes the index-3 field of each 41 block.
    final Stream<IMessageBlock> _s21_G00_41Stream =
      _s21_G00_40Stream2.map(b -> b.getBlock(0)).flatMap(Collection::stream)
        .filter(Objects::nonNull);

    final Stream<IMessageFieldAlphanum> s21_G00_41_004Stream =
      _s21_G00_41Stream.map(b -> b.getField(3))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final Iterable<IMessageFieldAlphanum> s21_G00_41_004 =
      s21_G00_41_004Stream.collect(Collectors.toList());

    IRuleResult ruleResult = null;

    Boolean result = false;
    // Four nested every calls: for each 40 block, each 50 block, each 51 under that 50, and each
    // 53 under that 51, the innermost condition must hold. One false leaf makes the whole result
    // false.
    result = Operators.every(s21_G00_40, new Predicate<IMessageBlock>() {

      @Override
      public boolean test(final IMessageBlock s40Block) {

        final boolean result = Operators.every(s21_G00_50,
          new Predicate<IMessageBlock>() {

            @Override
            public boolean test(final IMessageBlock s50Block) {

              // The 51 blocks come from the current 50 block through the helper, not from the flat
              // list built above, so each 51 is checked once per (40, 50) pair that owns it.
              final boolean result = Operators.every(s21_G00_51From(s50Block),
                new Predicate<IMessageBlock>() {

                  @Override
                  public boolean test(final IMessageBlock s51Block) {

                    // A 51 block is only constrained by a 40 block whose index-8 field equals its
                    // index-2 field; otherwise the pair yields true. Example: a 40 block keyed "A"
                    // and a 51 block keyed "B" pass whatever their 53 blocks hold.
                    final boolean result = Operators.eq(
                      s21_G00_40_009From(s40Block), s21_G00_51_010From(s51Block))
                        ? Operators.every(s21_G00_53From(s51Block),
                          new Predicate<IMessageBlock>() {

                            @Override
                            public boolean test(final IMessageBlock s53Block) {

                              // Since && binds tighter than ?:, this reads (present && equals
                              // "41") ? (contract check) : true. A 53 block with no index-2 field
                              // or a value other than "41" passes. One with "41" passes only if
                              // the 40 block's index-6 field is "70" or some 41 child's index-3
                              // field is "70".
                              final boolean result =
                                BuiltinFunctions.isPresent(
                                  s21_G00_53_003From(s53Block))
                                  && Operators.eq(s21_G00_53_003From(s53Block),
                                    "41") ? (Operators.eq(
                                      s21_G00_40_007From(s40Block), "70")
                                      || Operators.some(s21_G00_41_004From(s40Block),
                                        new Predicate<IMessageFieldAlphanum>() {

                                          @Override
                                          public boolean test(
                                            final IMessageFieldAlphanum natureValue) {

                                            final boolean result =
                                              Operators.eq(natureValue, "70");

                                            return result;
                                          }
                                        }))
                                        : true;

                              return result;
                            }
                          })
                        : true;

                    return result;
                  }
                }); // end of "every() on s21_G00_51"

              return result;
            }
          }); // end of "every() on s21_G00_50"

        return result;
      }
    }); // end of "every() on s21_G00_40"

    // A Boolean here is auto-unboxed; Operators.every returns the combined verdict of all nested
    // levels.
    if (result) {

      ruleResult = IRule.SUCCESS;
    } else {

      // getSubject builds a new Iterable on each call, so the null test and the iterator calls
      // below each work on a fresh stream.
      if (getSubject(context) == null) {

        IMessageField<?> subject =
          (IMessageField<?>) this.messageElementFactory.createMessageField(
            this.getSubject().getFullQualifiedId(), null,
            new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context,
          "Vous avez renseigné un bloc « Activité - S21.G00.53 » avec l'unité de mesure « 41 - heure travaillée le dimanche ou le premier mai (ESAT) » alors qu'aucune des rubriques « Nature du contrat - S21.G00.40.007 » et « Ancienne nature du contrat - S21.G00.41.004 » n'est déclarée avec la valeur « 70 - Contrat de soutien et d'aide par le travail ». Ceci n'est pas admis.");
      } else {
        // Calls getSubject twice so that hasNext and next run on separate single-use streams. The
        // failure is pinned to the first S21.G00.53.003 found under the context, not necessarily
        // the one that failed.
        IMessageField<?> subject = getSubject(context).iterator().hasNext()
          ? this.getSubject(context).iterator().next() : null;
        // No S21.G00.53.003 field exists anywhere under the context, so a field with a null value
        // is created, located at the context's first line through SequentialLocalizer, to carry
        // the failure.
        if (subject == null) {
          subject = (IMessageField<?>) this.messageElementFactory.createMessageField(
            this.getSubject().getFullQualifiedId(), null,
            new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
          ruleResult = new RuleFailure(this, subject, context,
            "Vous avez renseigné un bloc « Activité - S21.G00.53 » avec l'unité de mesure « 41 - heure travaillée le dimanche ou le premier mai (ESAT) » alors qu'aucune des rubriques « Nature du contrat - S21.G00.40.007 » et « Ancienne nature du contrat - S21.G00.41.004 » n'est déclarée avec la valeur « 70 - Contrat de soutien et d'aide par le travail ». Ceci n'est pas admis.");
        } else {
          // A real subject field exists, so the failure points at it and the engine reports the
          // field's own location.
          ruleResult = new RuleFailure(this, subject, context,
            "Vous avez renseigné un bloc « Activité - S21.G00.53 » avec l'unité de mesure « 41 - heure travaillée le dimanche ou le premier mai (ESAT) » alors qu'aucune des rubriques « Nature du contrat - S21.G00.40.007 » et « Ancienne nature du contrat - S21.G00.41.004 » n'est déclarée avec la valeur « 70 - Contrat de soutien et d'aide par le travail ». Ceci n'est pas admis.");
        }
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
   * Textual rule code reported alongside the numeric ID.
   */
  @Override
  public String getCode() {

    return "S21.G00.53.003/CCH-16";
  }

  /**
   * Always throws UnsupportedOperationException, so callers must not rely on this rule to list its
   * input fields.
   */
  public List<FieldDescription> getUsedData() {

    throw new UnsupportedOperationException("shouldn't be used");
  }

  /**
   * Returns the description resolved in the constructor; it does not depend on the context passed
   * to run.
   */
  public MessageElementDescription getDeepestAncestor() {

    return this.deepestAncestor;
  }
}
