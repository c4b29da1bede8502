/*
 * Checks that an S21.G00.78 block whose first field holds "31" has exactly one S21.G00.81 child
 * block, and that this child's code field is "059". Blocks with any other type pass. run reads the
 * block's field 0 and its child blocks at index 1 through streams, evaluates that condition, and
 * returns IRule.SUCCESS or a blocking RuleFailure. On failure, the private getSubject and
 * getSubjectBestLineNumber helpers choose the field to report: the first child code field, or else
 * a field built from the model description at the block's first line. The constructor resolves
 * every description from the StandardAccessor once, so each instance is tied to one model.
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

import lombok.val;

public class RuleS21_G00_81_001_CCH_15 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  /**
   * Numeric identifier returned by getUniqueId, separate from the text code returned by getCode.
   */
  public static final int ID = 508;
  /**
   * Same text as the failure message in run, which uses its own literal rather than this constant,
   * so a change to the wording has to be made in both places.
   */
  public static final String MESSAGE =
      "Pour une base assujettie de type \"31 - Eléments de cotisation Prévoyance, Santé, retraite supplémentaire\", vous devez renseigner une et une seule cotisation de type \"059 - Cotisation individuelle Prévoyance-Assurance-Mutuelle pour la période et l\'affiliation concernées\".";
  /**
   * Resolved with getFieldDescription from the S21.G00.78 id and exposed only through
   * getDeepestAncestor.
   */
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  /**
   * Looks up the block the rule runs on (S21.G00.78) and the field it reports (S21.G00.81.001);
   * the criticity is fixed at BLOCKING.
   */
  public RuleS21_G00_81_001_CCH_15(StandardAccessor modelAccessor) {
    context = modelAccessor.getBlockDescription("S21.G00.78");
    subject = modelAccessor.getFieldDescription("S21.G00.81.001");
    messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    deepestAncestor =
        modelAccessor.getFieldDescription("S21.G00.78");
    ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return ID;
  }

  @Override
  public BlockDescription getContext() {
    return context;
  }

  @Override
  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Streams the alphanumeric field 0 of each non-null child block at index 1. The returned
   * Iterable wraps one stream, so its iterator can be taken only once; run calls this method again
   * each time it needs a fresh iterator.
   */
  private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
    val ctxt = context;
    Iterable<IMessageFieldAlphanum> s21_G00_81_001 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> s21_G00_81Stream =
        ctxtStream == null ? Stream.empty()
            : ctxtStream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
                .filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> Stream_s21_G00_81_001 =
        s21_G00_81Stream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_81_001 = Stream_s21_G00_81_001::iterator;
    return s21_G00_81_001;
  }

  /**
   * Gives the block's first line, which locates a field created for a failure that has no child
   * code field.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    val ctxt = context;
    int lineNumber = ctxt.getFirstLine();
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    return lineNumber;
  }

  /**
   * Returns field 0 of the given block when it is alphanumeric, or null for a null block or
   * another field type; run applies it to each child to read that child's code.
   */
  private IMessageFieldAlphanum s21_G00_81_001From(IMessageBlock block) {
    IMessageFieldAlphanum s21_G00_81_001 = null;
    Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
    Stream<IMessageFieldAlphanum> Stream_s21_G00_81_001 =
        blockStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_81_001 = Stream_s21_G00_81_001.findFirst().orElse(null);
    return s21_G00_81_001;
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    val ctxt = context;
    val rootBlock = ctxt;
    // Reads the S21.G00.78.001 type field; a missing or non-alphanumeric field gives null.
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> Stream_s21_G00_78_001 =
        ctxtStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    val s21_G00_78_001 = Stream_s21_G00_78_001.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> s21_G00_81Stream1 =
        ctxtStream1 == null ? Stream.empty()
            : ctxtStream1.map(b -> b.getBlock(1)).flatMap(Collection::stream)
                .filter(Objects::nonNull);
    // The children are collected into a list because the nested every calls below walk them many
    // times, and a stream can be consumed only once.
    Iterable<IMessageBlock> s21_G00_81 = s21_G00_81Stream1.collect(Collectors.toList());
    Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> s21_G00_81Stream2 =
        ctxtStream2 == null ? Stream.empty()
            : ctxtStream2.map(b -> b.getBlock(1)).flatMap(Collection::stream)
                .filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> Stream_s21_G00_81_001 =
        s21_G00_81Stream2
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_81_001 = Stream_s21_G00_81_001.collect(Collectors.toList());
    IRuleResult ruleResult = null;
    Boolean result = false;
    // For type "31", every (outer, inner) pair of children must be the same block, and the outer
    // block's code must be "059". Any two distinct children form a failing pair, so the test holds
    // only for a single child coded "059". For example, children {A:"059"} pass, while {A:"059",
    // B:"059"} fail on the pair (A, B).
    result = Operators.eq((IMessageField<?>) s21_G00_78_001, "31")
        ? BuiltinFunctions.isPresent(s21_G00_81)
            && Operators.every(s21_G00_81, new Predicate<IMessageBlock>() {
              public boolean test(IMessageBlock outerBlock) {
                boolean result =
                    Operators.every(s21_G00_81, new Predicate<IMessageBlock>() {
                      public boolean test(IMessageBlock innerBlock) {
                        boolean result = outerBlock == innerBlock
                            && Operators.eq(
                                (IMessageField<?>) s21_G00_81_001From(
                                    outerBlock),
                                "059");
                        return result;
                      }
                    });
                return result;
              }
            })
        : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // Chooses the field that the failure points at.
      if (getSubject(context) == null) {
        val staticMsg =
            "Pour une base assujettie de type \"31 - Eléments de cotisation Prévoyance, Santé, retraite supplémentaire\", vous devez renseigner une et une seule cotisation de type \"059 - Cotisation individuelle Prévoyance-Assurance-Mutuelle pour la période et l\'affiliation concernées\".";
        IMessageField<?> subject =
            (IMessageField<?>) messageElementFactory.createMessageField(
                this.getSubject().getFullQualifiedId(), null,
                new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, (IMessageField<?>) subject, context, staticMsg);
      } else {
        val staticMsg =
            "Pour une base assujettie de type \"31 - Eléments de cotisation Prévoyance, Santé, retraite supplémentaire\", vous devez renseigner une et une seule cotisation de type \"059 - Cotisation individuelle Prévoyance-Assurance-Mutuelle pour la période et l\'affiliation concernées\".";
        // Each getSubject call builds a new stream, so the two calls here use separate iterators;
        // the first child code field becomes the subject.
        IMessageField<?> subject =
            getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
        // With no child code field, a valueless field is created from the S21.G00.81.001
        // description at the block's first line, so the failure still has a position.
        if (subject == null) {
          subject =
              (IMessageField<?>) messageElementFactory.createMessageField(
                  this.getSubject().getFullQualifiedId(), null,
                  new SequentialLocalizer(getSubjectBestLineNumber(context)));
          ruleResult = new RuleFailure(this, (IMessageField<?>) subject, context, staticMsg);
        } else {
          ruleResult = new RuleFailure(this, (IMessageField<?>) subject, context, staticMsg);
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
    return "S21.G00.81.001/CCH-15";
  }

  /**
   * Always throws UnsupportedOperationException, because this rule gives no list of the data it
   * reads.
   */
  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
