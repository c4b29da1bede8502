/*
 * Checks one S21.G00.30 block against a blocking rule with code S21.G00.51.011/CCH-13. run first
 * reads field 001 of the S20.G00.05 block three parent levels up, the block's S21.G00.40 children
 * and the S21.G00.51 grandchildren reached through S21.G00.50. The rule only applies when that
 * ancestor value is "01" or "09". It then pairs S21.G00.40 blocks that cross-reference each other,
 * and when a zero-valued line points at the inner block, it requires four S21.G00.51 lines coded
 * "001", "002", "003" and "010" for the outer block. The small xFrom helpers pull one typed field
 * from a single block, and the nested predicates call them for each candidate. On failure, a
 * RuleFailure is anchored on the first S21.G00.51.011 field found, or on a placeholder field when
 * none exists.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The descriptions are resolved once in the constructor, and each run call works only on the block
 * it is given, so one instance can be reused across blocks.
 */
public class RuleS21_G00_51_011_CCH_13 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  
  /**
   * Same value that getUniqueId returns as a literal; keep the two in step.
   */
  public final static int ID = 333;
  /**
   * The French user-facing text attached to every RuleFailure this rule produces, whichever
   * subject field is chosen.
   */
  public final static String MESSAGE = "Vous n'avez pas déclaré  la rémunération brute non plafonnée, le salaire brut servant aux calculs des droits de l'Assurance chômage, le salaire rétabli reconstitué et le salaire de base pour cette ligne de service alors que vous avez renseigné une rémunération servant aux calculs des droits de l'Assurance chômage nulle pour le contrat d'engagement maritime. Ceci n'est pas admis.";
  
  /**
   * Looks up the context, subject and deepest-ancestor descriptions by their identifiers on the
   * accessor. The factory built here later creates placeholder subject fields. Criticity is fixed
   * to BLOCKING, whatever the accessor holds.
   */
  public RuleS21_G00_51_011_CCH_13(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.30");
    this.subject = modelAccessor.getFieldDescription("S21.G00.51.011");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    
    this.modelAccessor = modelAccessor;
    // The engine reads this back through getDeepestAncestor. It is the same S20.G00.05 level that
    // run climbs to with three getParent calls.
    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");

    this.ruleCriticity = RuleCriticity.BLOCKING;
  }
    
  @Override
  public int getUniqueId() {
    return 333;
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
   * Collects every S21.G00.51.011 field under ctxt: S21.G00.50 children at block index 3, then
   * their S21.G00.51 children at index 0, then field index 3. Null blocks and fields that are not
   * alphanumeric are dropped, and a null ctxt gives an empty sequence.
   */
  private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock ctxt) {
    Iterable<IMessageFieldAlphanum> s21_G00_51_011 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = _s21_G00_51Stream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    // The Iterable wraps one lazy stream, so only a single iterator() call may be made on it; a
    // second call on the same object throws IllegalStateException. Callers therefore call
    // getSubject again each time they need to iterate.
    s21_G00_51_011 = s21_G00_51_011Stream::iterator;
    return s21_G00_51_011;
  }

  /**
   * Provides the line used to place a placeholder subject: the first line of the context block
   * itself.
   */
  private int getSubjectBestLineNumber(final IMessageBlock ctxt) {
    // On remonte au mieux le premier numéro de ligne disponible auprès des blocs
    int lineNumber = ctxt.getFirstLine();
    
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

    return lineNumber;     
  }

  /**
   * Returns the S21.G00.40.007 field (field index 6) of one S21.G00.40 block. The result is null
   * when the block is null or the field is absent or not alphanumeric. The three helpers below it
   * follow the same pattern for other indexes.
   */
  private IMessageFieldAlphanum s21_G00_40_007From(final IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_40_007 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = ctxtStream.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);
    return s21_G00_40_007;
  }

  private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_40_009 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
    return s21_G00_40_009;
  }

  private IMessageFieldAlphanum s21_G00_40_076From(final IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_40_076 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_40_076Stream = ctxtStream.map(b -> b.getField(71)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_40_076 = s21_G00_40_076Stream.findFirst().orElse(null);
    return s21_G00_40_076;
  }

  /**
   * Reads S21.G00.51.010 from one S21.G00.51 line. The predicates in run compare it with
   * S21.G00.40.009 to tie a line to a contract block.
   */
  private IMessageFieldAlphanum s21_G00_51_010From(final IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_51_010 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
    return s21_G00_51_010;
  }

  /**
   * Reads S21.G00.51.011 from one S21.G00.51 line; the predicates compare it with the literal
   * codes "001", "002", "003" and "010".
   */
  private IMessageFieldAlphanum s21_G00_51_011From(final IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_51_011 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_51_011 = s21_G00_51_011Stream.findFirst().orElse(null);
    return s21_G00_51_011;
  }

  /**
   * Numeric counterpart of the helpers above. It reads S21.G00.51.013, which run compares with
   * BigDecimal zero, and it returns null when the field is absent or not numeric.
   */
  private IMessageFieldNum s21_G00_51_013From(final IMessageBlock ctxt) {
    IMessageFieldNum s21_G00_51_013 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s21_G00_51_013Stream = ctxtStream.map(b -> b.getField(5)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    s21_G00_51_013 = s21_G00_51_013Stream.findFirst().orElse(null);
    return s21_G00_51_013;
  }

  /**
   * Returns IRule.SUCCESS when the condition holds, and otherwise a RuleFailure carrying MESSAGE.
   * The context block is the S21.G00.30 block described by getContext.
   */
  @Override
  public IRuleResult run(final IMessageBlock context) {
    IRuleResult ruleResult = null;
    final IMessageBlock ctxt = context;

	  final IMessageBlock rootBlock = ctxt;
	  Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	  // Climbs three parents, first S21.G00.11, then S21.G00.06, then S20.G00.05. A missing parent
	  // at any step empties the stream, which leaves s20_G00_05_001 null.
	  Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
	  Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
	  Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
	  Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
	  final IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

	  Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	  Stream<IMessageBlock> s21_G00_40Stream = ctxtStream1 == null ? Stream.empty() : ctxtStream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
	  // Materialised as a list because the nested every/some predicates walk it many times, and a
	  // stream could be traversed only once.
	  final Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());

	  Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	  Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream2 == null ? Stream.empty() : ctxtStream2.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
	  Stream<IMessageFieldAlphanum> s21_G00_40_076Stream = _s21_G00_40Stream.map(b -> b.getField(71)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
	  final Iterable<IMessageFieldAlphanum> s21_G00_40_076 = s21_G00_40_076Stream.collect(Collectors.toList());

	  Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	  Stream<IMessageBlock> _s21_G00_40Stream1 = ctxtStream3 == null ? Stream.empty() : ctxtStream3.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
	  Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = _s21_G00_40Stream1.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
	  final Iterable<IMessageFieldAlphanum> s21_G00_40_007 = s21_G00_40_007Stream.collect(Collectors.toList());

	  Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	  Stream<IMessageBlock> _s21_G00_40Stream2 = ctxtStream4 == null ? Stream.empty() : ctxtStream4.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
	  Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream2.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
	  final Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());

	  Stream<IMessageBlock> ctxtStream5 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	  Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream5 == null ? Stream.empty() : ctxtStream5.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
	  Stream<IMessageBlock> s21_G00_51Stream = _s21_G00_50Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
	  // Likewise collected into a list so that every one of the nested some calls can scan all
	  // S21.G00.51 lines under the context again.
	  final Iterable<IMessageBlock> s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());

	  Stream<IMessageBlock> ctxtStream6 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	  Stream<IMessageBlock> _s21_G00_50Stream1 = ctxtStream6 == null ? Stream.empty() : ctxtStream6.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
	  Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream1.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
	  Stream<IMessageFieldNum> s21_G00_51_013Stream = _s21_G00_51Stream.map(b -> b.getField(5)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
	  final Iterable<IMessageFieldNum> s21_G00_51_013 = s21_G00_51_013Stream.collect(Collectors.toList());

	  Stream<IMessageBlock> ctxtStream7 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	  Stream<IMessageBlock> _s21_G00_50Stream2 = ctxtStream7 == null ? Stream.empty() : ctxtStream7.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
	  Stream<IMessageBlock> _s21_G00_51Stream1 = _s21_G00_50Stream2.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
	  Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = _s21_G00_51Stream1.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
	  final Iterable<IMessageFieldAlphanum> s21_G00_51_010 = s21_G00_51_010Stream.collect(Collectors.toList());

	  Stream<IMessageBlock> ctxtStream8 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	  Stream<IMessageBlock> _s21_G00_50Stream3 = ctxtStream8 == null ? Stream.empty() : ctxtStream8.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
	  Stream<IMessageBlock> _s21_G00_51Stream2 = _s21_G00_50Stream3.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
	  Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = _s21_G00_51Stream2.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
	  final Iterable<IMessageFieldAlphanum> s21_G00_51_011 = s21_G00_51_011Stream.collect(Collectors.toList());


	  Boolean result = false;
	  
	// If the ancestor value is outside "01"/"09", the result is true. Otherwise every ordered pair
	// of distinct S21.G00.40 blocks is tested, and a pair only constrains the result when outer
	// has 076 present, outer.007 is "93", outer.076 equals inner.009, inner.007 is "91" or "92",
	// and some line has 013 = 0 with 010 = inner.009. The inner some calls do not use line2, so in
	// effect they require lines with 010 = outer.009 for each of the codes "001", "002", "003" and
	// "010". Example: outer 009 "A", 076 "B"; inner 009 "B", 007 "91"; a line with 010 "B" and 013
	// 0; lines for "A" coded only 001, 002 and 003, so the result is false.
	result = Operators.in((IMessageField) s20_G00_05_001, Arrays.asList("01", "09")) ? Operators.every(s21_G00_40, new Predicate<IMessageBlock>() { public boolean test(IMessageBlock outerBlock) { boolean result = Operators.every(s21_G00_40, new Predicate<IMessageBlock>() { public boolean test(IMessageBlock innerBlock) { boolean result = (outerBlock != innerBlock ? BuiltinFunctions.isPresent(s21_G00_40_076From(outerBlock)) : false) ? Operators.eq((IMessageField) s21_G00_40_007From(outerBlock), "93") && Operators.eq((IMessageField) s21_G00_40_076From(outerBlock), (IMessageField) s21_G00_40_009From(innerBlock)) && Operators.in((IMessageField) s21_G00_40_007From(innerBlock), Arrays.asList("91", "92")) && Operators.some(s21_G00_51, new Predicate<IMessageBlock>() { public boolean test(IMessageBlock line1) { boolean result = Operators.eq((IMessageField) s21_G00_51_013From(line1), BigDecimal.valueOf(0L)) && Operators.eq((IMessageField) s21_G00_51_010From(line1), (IMessageField) s21_G00_40_009From(innerBlock));return result; }}) ? Operators.some(s21_G00_51, new Predicate<IMessageBlock>() { public boolean test(IMessageBlock line2) { boolean result = Operators.eq((IMessageField) s21_G00_51_010From(line2), (IMessageField) s21_G00_40_009From(outerBlock)) && Operators.eq((IMessageField) s21_G00_51_011From(line2), "001") && Operators.some(s21_G00_51, new Predicate<IMessageBlock>() { public boolean test(IMessageBlock line3) { boolean result = Operators.eq((IMessageField) s21_G00_51_010From(line3), (IMessageField) s21_G00_40_009From(outerBlock)) && Operators.eq((IMessageField) s21_G00_51_011From(line3), "002") && Operators.some(s21_G00_51, new Predicate<IMessageBlock>() { public boolean test(IMessageBlock line4) { boolean result = Operators.eq((IMessageField) s21_G00_51_010From(line4), (IMessageField) s21_G00_40_009From(outerBlock)) && Operators.eq((IMessageField) s21_G00_51_011From(line4), "003") && Operators.some(s21_G00_51, new Predicate<IMessageBlock>() { public boolean test(IMessageBlock line5) { boolean result = Operators.eq((IMessageField) s21_G00_51_010From(line5), (IMessageField) s21_G00_40_009From(outerBlock)) && Operators.eq((IMessageField) s21_G00_51_011From(line5), "010");return result; }});return result; }});return result; }});return result; }}) : true : true;return result; }});return result; }}) : true;
	  
	  // A false result is the only path that builds a RuleFailure.
	  if (result ) {
		ruleResult = IRule.SUCCESS; 
	  } else {
        
        // Calcul du sujet
        if (getSubject(context) == null) 
        { 
        	// The placeholder has a null value and sits at the context block's first line, so the
        	// failure still points somewhere in the message.
        	IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));            
          ruleResult = new RuleFailure(this, subject, context,
                          MESSAGE);
        }
        else
        {
          // Two separate getSubject calls are made, because each returned Iterable can give out
          // only one iterator. The first S21.G00.51.011 found in document order becomes the
          // subject, even when the failing outer block's lines are elsewhere.
          IMessageField<?> subject = getSubject(context).iterator().hasNext() ? (IMessageField<?>) getSubject(context).iterator().next() : null;
	        if (subject == null) 
	        { 
	        	// No S21.G00.51.011 exists under the context, so a placeholder is created at the
	        	// context's first line, the same way as in the branch above.
	        	subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));            
	          ruleResult = new RuleFailure(this, subject, context, 
	        		  MESSAGE);
	        } else {
	          ruleResult = new RuleFailure(this, subject, context,
	        		  MESSAGE);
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
    // Pairs the subject field identifier with the rule label. The S21.G00.51.011 part matches
    // getSubject.
    return "S21.G00.51.011/CCH-13";
  }
  
  private final StandardAccessor modelAccessor;
  public List<FieldDescription> getUsedData() {
    // Throws on every call, so callers must not rely on this rule to list the data it reads.
    throw new UnsupportedOperationException("shouldn't be used");
  }
  
  private final MessageElementDescription deepestAncestor;
  /**
   * Returns the S20.G00.05 description resolved in the constructor.
   */
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
