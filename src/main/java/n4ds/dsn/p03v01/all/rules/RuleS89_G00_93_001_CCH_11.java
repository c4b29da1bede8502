/*
 * Checks one S89.G00.92 block against its child blocks obtained through getBlock(0), using the
 * block's alphanumeric field at position 1 as the deciding value. run collects the child blocks
 * into a list, reads the position-1 field, evaluates one boolean expression and returns
 * IRule.SUCCESS or a RuleFailure with MESSAGE. For the failure anchor, getSubject(IMessageBlock)
 * lazily walks the children and yields their alphanumeric position-0 fields. The first of these
 * fields is used; when there is none, a value-less placeholder for the subject description is
 * placed at the block's first line. Nothing changes after construction.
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Blocking rule on block S89.G00.92. Its S89.G00.93 child blocks (regularisations) are accepted
 * only when the base code is "50" or absent. A failure points at S89.G00.93.001 of the first
 * regularisation.
 */
public class RuleS89_G00_93_001_CCH_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  /**
   * Numeric identifier returned by getUniqueId; getCode returns the textual code instead.
   */
  public final static int ID = 680;
  public final static String MESSAGE = "Vous avez déclaré une régularisation de prélèvement à la source (S89.G00.93) sous un bloc véhiculant une base plafonnée exceptionnelle Agirc Arrco, une assiette brute plafonnée, une assiette de la contribution libératoire ou une assiette de la contribution sociale généralisée. Ceci n'est pas admis. Une régularisation de prélèvement à la source ne peut être déclarée que sous un bloc véhiculant une base exceptionnelle Agirc Arrco ou une assiette brute déplafonnée, ou, dans un bloc dans lequel la rubrique \"Code de base spécifique - S89.G00.92.002\" est absente.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  /**
   * Resolves descriptions by identifier once; criticity is fixed to BLOCKING, so every failure is
   * reported as blocking.
   */
  public RuleS89_G00_93_001_CCH_11(StandardAccessor modelAccessor) {

    this.context = modelAccessor.getBlockDescription("S89.G00.92");
    this.subject = modelAccessor.getFieldDescription("S89.G00.93.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor =  modelAccessor.getFieldDescription("S89.G00.92");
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

  @Override
  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Returns a lazy Iterable over the position-0 alphanumeric field of every child block, skipping
   * children whose field is missing or of another type. The Iterable wraps a single stream, so it
   * supports only one iteration: a second iterator() call throws IllegalStateException. It is
   * never null, even for a null block.
   */
  private Iterable<IMessageFieldAlphanum> getSubject(
    IMessageBlock context
  ) {

    Iterable<IMessageFieldAlphanum> regularisationFields = null;

    final Stream<IMessageBlock> blockStream = (context==null) ? Stream.empty() : Stream.of(context);
    // getBlock(0) yields a collection of child blocks; flatMap turns the one parent into a stream
    // of all its children, and an empty collection contributes nothing.
    final Stream<IMessageBlock> regularisationStream = (blockStream==null) ? Stream.empty() :
        blockStream
        .map(b -> b.<IMessageBlock>getBlock(0))
        .flatMap(Collection::stream)
        .filter(Objects::nonNull);

    final Stream<IMessageFieldAlphanum> regularisationFieldStream =
      regularisationStream
        .map(b -> b.<IMessageFieldAlphanum>getField(0))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);

    regularisationFields = regularisationFieldStream::iterator;

    return regularisationFields;
  }

  /**
   * Returns the parent block's first line for placeholder anchoring; context is dereferenced, so
   * it must be non-null, which holds on the failure path because a block without a base code
   * always passes.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {

    int lineNumber   = context.getFirstLine();

    final Stream<IMessageBlock> blockStream1 = (context==null) ? Stream.empty() : Stream.of(context);

    return lineNumber;
  }

  @Override
  public IRuleResult run(
    IMessageBlock context
  ) {

    IRuleResult ruleResult = null;

    IMessageBlock root = context;
    // Separate block streams are built for each lookup because a stream can be consumed only once.
    final Stream<IMessageBlock> blockStream1 = context==null ? Stream.empty() : Stream.of(context);

    final Stream<IMessageBlock> regularisationBlockStream =

        (blockStream1==null) ? Stream.empty() :
        blockStream1
        .map(b -> b.<IMessageBlock>getBlock(0))
        .flatMap(Collection::stream)
        .filter(Objects::nonNull);

    // Collected into a list so that isPresent and isAbsent can both inspect it; the stream itself
    // could be traversed only once.
    final Iterable<IMessageBlock> regularisationBlocks = regularisationBlockStream.collect(Collectors.toList());
    final Stream<IMessageBlock> blockStream2 = context==null ? Stream.empty() : Stream.of(context);

    final Stream<IMessageFieldAlphanum> baseCodeFieldStream =
      blockStream2
        .map(b -> b.<IMessageFieldAlphanum>getField(1))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);

    // Null when the block has no position-1 field or that field is not alphanumeric; that null
    // alone makes both parenthesised clauses true, so such a block, including a null block, always
    // passes.
    final IMessageFieldAlphanum baseCodeField = baseCodeFieldStream.findFirst().orElse(null);

    // Worked cases: with child blocks present and base code 10, no disjunct of the first clause
    // holds, so the rule fails; base code 50 satisfies the first clause through eq and the second
    // through the negated neq, so the rule passes whatever the children.
    Boolean result = false;
    // A regularisation block is only allowed when the base code is "50" or absent

    result =
    (
      !BuiltinFunctions.isPresent(regularisationBlocks)
      ||
      baseCodeField == null
      ||
      Operators.eq((IMessageField) baseCodeField,"50")
    )
    &&
    (
      baseCodeField == null
      ||
      !Operators.neq((IMessageField) baseCodeField,"50")
      ||
      BuiltinFunctions.isAbsent(regularisationBlocks)
    )

    ;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      if (getSubject(context) == null) {
        IMessageField subject = (IMessageField) messageElementFactory.createMessageField(
          getSubject().getFullQualifiedId(),
          null,                                                
          new SequentialLocalizer(getSubjectBestLineNumber(context))
        );
        ruleResult = new RuleFailure(this,subject,context,MESSAGE);
      } else {
        // Takes the first child field, requesting a fresh Iterable for hasNext and another for
        // next, because each Iterable can be iterated only once.
        IMessageField subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
        if (subject == null) {
          // No child block carries the field, so a value-less placeholder under the subject
          // identifier is positioned at the parent block's first line.
          subject = (IMessageField) messageElementFactory.createMessageField(
            getSubject().getFullQualifiedId(),
            null,                                                
            new SequentialLocalizer(getSubjectBestLineNumber(context))
            );
          ruleResult = new RuleFailure(this,(IMessageField)subject,context,MESSAGE);
        } else {
          ruleResult = new RuleFailure(this,(IMessageField)subject,context,MESSAGE);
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
  public String getCode () {
    return "S89.G00.93.001/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
