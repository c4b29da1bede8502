/*
 * Checks one S20.G00.05 block for agreement between two facts: whether any S20.G00.07 child holds
 * the code "17", and whether "MT01" appears in the first S21.G00.11 block or in any S21.G00.30
 * block beneath it. run() walks the block tree by fixed child indexes, collects the blocks it
 * needs, and compares the two facts. It returns IRule.SUCCESS when they agree. Otherwise it
 * returns a blocking RuleFailure attached to the first S20.G00.07.004 field, or to a synthetic
 * empty field placed at the block's first line when no such field exists.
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

/**
 * Rule number 41, coded S20.G00.07.004/CCH-11. It is built once from a StandardAccessor and
 * afterwards holds only final state, so run() reads no mutable fields.
 */
public class RuleS20_G00_07_004_CCH_11 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Identifier returned by getUniqueId.
   */
  public static final int ID = 41;

  /**
   * A single failure text covers both mismatch directions, because run() only detects that the two
   * sides differ, not which side is missing.
   */
  public static final String MESSAGE = "Soit vous n'avez pas déclaré un « 17 - Contact au sein du service de médecine du travail interne à l’établissement pour la prévention et la santé au travail chez le déclaré » alors que vous avez renseigné pour au moins un individu (ou l'établissement) un service de médecine du travail interne à l’établissement pour la prévention et la santé au travail. Soit vous avez déclaré un « 17 - Contact au sein du service de médecine du travail interne à l’établissement pour la prévention et la santé au travail chez le déclaré » alors que vous n'avez pas renseigné un service de médecine du travail interne à l’établissement pour la prévention et la santé au travail pour au moins un individu (ou l'établissement).";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   *  Constructeur
   *
   * @param modelAccessor permettant d'accéder à la description de DSN
   */
  public RuleS20_G00_07_004_CCH_11(StandardAccessor modelAccessor) {
    // Block description returned by getContext. run() expects the block it receives to be an
    // instance of this S20.G00.05 block.
    this.context = modelAccessor.getBlockDescription("S20.G00.05");
    this.subject = modelAccessor.getFieldDescription("S20.G00.07.004");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
    // Fixed at construction, so every failure this rule produces is blocking.
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  /**
   *  @inheritDoc
   */
  @Override
  public int getUniqueId() {
    return ID;
  }

  /**
   *  @inheritDoc
   */
  @Override
  public BlockDescription getContext() {
    return this.context;
  }

  /**
   *  @inheritDoc
   */
  @Override
  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   *  Trouve les champs "subject" à travers le contexte par défaut.
   * @param context ; le contexte source (ou racine)
   * @return les champs subject trouvés
   */
  private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
    // Collects field index 3 of every S20.G00.07 child, that is, child list 0 of the context. The
    // Iterable wraps one lazy stream, and a stream can be consumed only once. Each caller
    // therefore calls this method again rather than reusing the returned value.
    IMessageBlock ctxt = context;
    Iterable<IMessageFieldAlphanum> s20_G00_07_004 = null;
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    Stream<IMessageBlock> _s20_G00_07Stream = (ctxtStream == null) ? Stream.empty() : ctxtStream.map((b)->b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s20_G00_07_004Stream = _s20_G00_07Stream.map((b)->b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    // The method reference is evaluated here, which makes the returned value non-null even when
    // the context is null or has no children.
    s20_G00_07_004 = s20_G00_07_004Stream::iterator;
    return s20_G00_07_004;
  }

  /**
   *  Trouve le premier numéro de ligne "best" pour le champ "subject" à travers le contexte par défaut.
   * @param context ; le contexte source (ou racine)
   * @return l'index de ligne trouvé
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    IMessageBlock ctxt = context;
    // The context must be non-null, because getFirstLine is called before any null check.
    int lineNumber = ctxt.getFirstLine();
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    return lineNumber;
  }

  /**
   * Reads field index 3 of one S20.G00.07 block. It yields null when the block is null or that
   * field is not alphanumeric, so the "17" comparison sees a missing value.
   */
  private IMessageFieldAlphanum s20_G00_07_004From(IMessageBlock ctxt) {
    IMessageFieldAlphanum s20_G00_07_004 = null;
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    Stream<IMessageFieldAlphanum> s20_G00_07_004Stream = ctxtStream.map((b)->b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s20_G00_07_004 = s20_G00_07_004Stream.findFirst().orElse(null);
    return s20_G00_07_004;
  }

  /**
   * Reads field index 15 of one S21.G00.11 block, which is tested against "MT01". It yields null
   * for a null block or a non-alphanumeric field.
   */
  private IMessageFieldAlphanum s21_G00_11_025From(IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_11_025 = null;
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    Stream<IMessageFieldAlphanum> s21_G00_11_025Stream = ctxtStream.map((b)->b.getField(15)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_11_025 = s21_G00_11_025Stream.findFirst().orElse(null);
    return s21_G00_11_025;
  }

  /**
   * Reads field index 25 of one S21.G00.30 block, which is tested against "MT01". It yields null
   * for a null block or a non-alphanumeric field.
   */
  private IMessageFieldAlphanum s21_G00_30_030From(IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_30_030 = null;
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    Stream<IMessageFieldAlphanum> s21_G00_30_030Stream = ctxtStream.map((b)->b.getField(25)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_30_030 = s21_G00_30_030Stream.findFirst().orElse(null);
    return s21_G00_30_030;
  }

  /**
   * Exécution de la règle, avec le contexte donné.
   *
   * @param context ; contexte à partir duquel exécuter la règle
   * @return le résultat d'exécution de la règle
   */
  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    // Reaches S21.G00.11 through child list 3 of the context and then child list 1 of each of
    // those blocks. Null entries are dropped at each level.
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map((b)->b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> s21_G00_11Stream = _s21_G00_06Stream.map((b)->b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
    // Only the first S21.G00.11 block found is kept, so later S21.G00.11 blocks never count toward
    // the MT01 test.
    IMessageBlock s21_G00_11 = s21_G00_11Stream.findFirst().orElse(null);
    // Each path is rebuilt from a fresh stream of the context, because the earlier stream was
    // consumed by findFirst.
    Stream<IMessageBlock> ctxtStream1 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    Stream<IMessageBlock> _s21_G00_06Stream1 = ctxtStream1.map((b)->b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream1.map((b)->b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_11_025Stream = _s21_G00_11Stream.map((b)->b.getField(15)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_11_025 = s21_G00_11_025Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream2 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    Stream<IMessageBlock> _s21_G00_06Stream2 = ctxtStream2.map((b)->b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_11Stream1 = _s21_G00_06Stream2.map((b)->b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
    // Unlike S21.G00.11, all S21.G00.30 blocks are collected, from child list 6 of every
    // S21.G00.11 under every list-3 child.
    Stream<IMessageBlock> s21_G00_30Stream = (_s21_G00_11Stream1 == null)?Stream.empty():_s21_G00_11Stream1.map((b)->b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_30 = s21_G00_30Stream.collect(Collectors.toList());
    Stream<IMessageBlock> ctxtStream3 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    Stream<IMessageBlock> _s21_G00_06Stream3 = ctxtStream3.map((b)->b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_11Stream2 = _s21_G00_06Stream3.map((b)->b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = (_s21_G00_11Stream2 == null)?Stream.empty():_s21_G00_11Stream2.map((b)->b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_30_030Stream = _s21_G00_30Stream.map((b)->b.getField(25)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_30_030 = s21_G00_30_030Stream.collect(Collectors.toList());
    Stream<IMessageBlock> ctxtStream4 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    // S20.G00.07 blocks are the direct children in list 0 of the context. They are collected to a
    // list so the predicate below can scan them.
    Stream<IMessageBlock> s20_G00_07Stream = (ctxtStream4 == null)?Stream.empty():ctxtStream4.map((b)->b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s20_G00_07 = s20_G00_07Stream.collect(Collectors.toList());
    Stream<IMessageBlock> ctxtStream5 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    Stream<IMessageBlock> _s20_G00_07Stream = (ctxtStream5 == null) ? Stream.empty() : ctxtStream5.map((b)->b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s20_G00_07_004Stream = _s20_G00_07Stream.map((b)->b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s20_G00_07_004 = s20_G00_07_004Stream.collect(Collectors.toList());
    IRuleResult ruleResult = null;
    Boolean result = false;
    // The result is true when both sides match. Example: one S20.G00.07 block with "17" and one
    // S21.G00.30 block with "MT01" gives true == true, which is success. The same "MT01" with no
    // "17" anywhere gives true == false, which is failure. With neither value present, false ==
    // false also succeeds.
    result = (Operators.some(s21_G00_11, new Predicate<IMessageBlock>() {
        				@Override
        				public boolean test(IMessageBlock element) {
        					boolean result = Operators.eq((IMessageField) s21_G00_11_025From(element), "MT01");
        					return result;
        				}
        			}) || Operators.some(s21_G00_30, new Predicate<IMessageBlock>() {
        				@Override
        				public boolean test(IMessageBlock item) {
        					// Any single S21.G00.30 block with "MT01" is enough to make the left
        					// side true, even when the first S21.G00.11 block lacks it.
        					boolean result = Operators.eq((IMessageField) s21_G00_30_030From(item), "MT01");
        					return result;
        				}
        			})) == Operators.some(s20_G00_07, new Predicate<IMessageBlock>() {
        				@Override
        				public boolean test(IMessageBlock candidate) {
        					// The right side is true as soon as one S20.G00.07 block carries "17".
        					// Duplicates change nothing.
        					boolean result = Operators.eq((IMessageField) s20_G00_07_004From(candidate), "17");
        					return result;
        				}
        			});
    // Agreement in either direction, both present or both absent, passes.
    if (result) {
    		ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
    	 final IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
    	 ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
    	 // getSubject is called twice here, once for hasNext and once for next. Each call builds a
    	 // new stream, so the second call still sees the first field.
    	 IMessageField<?> subject = (getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null);
    	 if (subject == null) {
    		 // With no S20.G00.07.004 field to point at, an empty field with the subject's id is
    		 // created and located at the context's first line. This lets the failure still carry
    		 // a position.
    		 subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
       	   ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    	 } else {
    		 ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    	 }
    }
    return ruleResult;
  }

  /**
   *  @inheritDoc
   */
  @Override
  public RuleCriticity getCriticity() {
    // Always BLOCKING, as set in the constructor.
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    // Combines the subject field id with the control label, separated by a slash.
    return "S20.G00.07.004/CCH-11";
  }

  /**
   *  @inheritDoc
   */
  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws UnsupportedOperationException, so callers must not rely on this rule for a
    // used-data list.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  /**
   * Return the deepest ancestor element of a rule. For example a block rule will return its leaveBlock, a field rule will return the Field itself.
   *
   * @return the deepest ancestor element
   */
  @Override
  public MessageElementDescription getDeepestAncestor() {
    // Returns the description resolved in the constructor from "S20.G00.05".
    return this.deepestAncestor;
  }

}
