/*
 * Checks one S21.G00.30 block and returns a blocking failure when BuiltinFunctions.isPresent
 * reports S21.G00.70.016 affiliation fields under it, unless at least two different S21.G00.40
 * contracts of that block form a qualifying pair. A pair qualifies when both contracts have nature
 * "03", or when both carry one of the listed profession codes and also one of the listed
 * collective agreement codes. run collects the contracts and fields into lists, tests every
 * ordered pair through the three per-contract lookup helpers, and picks the field on which to
 * report any failure. The constructor resolves every description once, and no field changes
 * afterwards.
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
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_70_016_CCH_11 implements IRuleWithId, StructureConstants {
 private final RuleCriticity ruleCriticity;
 private final BlockDescription context;
 private final FieldDescription subject;

 private final MessageElementFactory messageElementFactory;

 /**
  * Unique numeric identifier that getUniqueId returns to the validation engine.
  */
 public static final int ID = 468;
 
 /**
  * French text attached to every RuleFailure this rule builds; it is not used in the check itself.
  */
 public static final String MESSAGE = "Vous avez déclaré une « Affiliation prévoyance applicable à plusieurs contrats - S21.G00.70.016 » alors que la nature d'un des contrats (S21.G00.40.007) est différente de « 03 - Contrat de mission (contrat de travail temporaire) » ou que le code profession et catégorie socioprofessionnelle (S21.G00.40.004) d'un des contrats est différent de « 352a », « 353b », « 353c », « 354b », « 354c », « 354e », « 354f », « 465b » ou « 637c » ou que le code convention collective applicable à ce contrat (S21.G00.40.017) est différent de « 0892 », « 1480 », « 1922 », « 2412 », « 2642 », « 2770 » ou « 3241 ». Ceci n’est pas admis.";

 private final MessageElementDescription deepestAncestor;

 private final StandardAccessor modelAccessor;

 /**
  * Resolves the block and field descriptions through the accessor's lookups by identifier. The
  * severity is fixed at BLOCKING and getCriticity returns it.
  */
 public RuleS21_G00_70_016_CCH_11(StandardAccessor modelAccessor) {
  context = modelAccessor.getBlockDescription("S21.G00.30");

  subject = modelAccessor.getFieldDescription("S21.G00.70.016");

  messageElementFactory = new MessageElementFactory(modelAccessor);

  this.modelAccessor = modelAccessor;

  deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
    
  ruleCriticity = RuleCriticity.BLOCKING;
 }

 @Override
 public int getUniqueId() {
  return ID;
 }

 public BlockDescription getContext() {
  return context;
 }

 public FieldDescription getSubject() {
  return subject;
 }

 /**
  * Walks from the block to its child blocks at index 2, then to their child blocks at index 6, and
  * keeps the alphanumeric field at index 11 of each. The returned Iterable wraps one stream, so it
  * can be iterated only once, and run calls this method again for each iterator it needs. A null
  * block gives an empty sequence.
  */
 private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
  final IMessageBlock ctxt = context;
  Iterable<IMessageFieldAlphanum> s21_G00_70_016 = null;
  final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock>
   empty() : Stream.<IMessageBlock>of(ctxt);
  final Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream == null ? Stream.<IMessageBlock>
   empty() : ctxtStream.map(b -> b.<IMessageBlock>getBlock(2)).flatMap(Collection::stream).filter(e ->
   e != null);
  final Stream<IMessageBlock> _s21_G00_70Stream = _s21_G00_40Stream.map(b -> b.<IMessageBlock>getBlock(6)).flatMap(Collection::stream).filter(e ->
   e != null);
  final Stream<IMessageFieldAlphanum> s21_G00_70_016Stream = _s21_G00_70Stream.map(b ->
   b.<IMessageFieldAlphanum>getField(11)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e ->
   e != null);
  s21_G00_70_016 = s21_G00_70_016Stream::iterator;
  return s21_G00_70_016;
 }

 /**
  * Location used for a synthetic subject field when no real one exists: the block's own first
  * line.
  */
 private int getSubjectBestLineNumber(IMessageBlock context) {
  final IMessageBlock ctxt = context;
  int lineNumber = ctxt.getFirstLine();
  final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock>
   empty() : Stream.<IMessageBlock>of(ctxt);
  return lineNumber;
 }

 /**
  * Returns the first alphanumeric field at index 3 of a contract block, or null when the block is
  * null or that field is missing or of another type.
  */
 private IMessageFieldAlphanum s21_G00_40_004From(IMessageBlock ctxt) {
  IMessageFieldAlphanum s21_G00_40_004 = null;
  final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock>
   empty() : Stream.<IMessageBlock>of(ctxt);
  final Stream<IMessageFieldAlphanum> s21_G00_40_004Stream = ctxtStream.map(b ->
   b.<IMessageFieldAlphanum>getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e -> e != null);
  s21_G00_40_004 = s21_G00_40_004Stream.findFirst().orElse(null);
  return s21_G00_40_004;
 }

 /**
  * Same lookup as the index 3 helper, reading index 6, the field compared to "03" in run.
  */
 private IMessageFieldAlphanum s21_G00_40_007From(IMessageBlock ctxt) {
  IMessageFieldAlphanum s21_G00_40_007 = null;
  final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock>
   empty() : Stream.<IMessageBlock>of(ctxt);
  final Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = ctxtStream.map(b -> b.<IMessageFieldAlphanum>getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e -> e != null);
  s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);
  return s21_G00_40_007;
 }

 /**
  * Same lookup reading index 15, the field checked against the collective agreement code list in
  * run.
  */
 private IMessageFieldAlphanum s21_G00_40_017From(IMessageBlock ctxt) {
  IMessageFieldAlphanum s21_G00_40_017 = null;
  final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock>
   empty() : Stream.<IMessageBlock>of(ctxt);
  final Stream<IMessageFieldAlphanum> s21_G00_40_017Stream = ctxtStream.map(b ->
   b.<IMessageFieldAlphanum>getField(15)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e -> e != null);
  s21_G00_40_017 = s21_G00_40_017Stream.findFirst().orElse(null);
  return s21_G00_40_017;
 }

 @Override
 public IRuleResult run(IMessageBlock context) {
  final IMessageBlock ctxt = context;
  IMessageBlock root = ctxt;
  final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock>
   empty() : Stream.<IMessageBlock>of(ctxt);
  final Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream == null ? Stream.<IMessageBlock>
   empty() : ctxtStream.map(b -> b.<IMessageBlock>getBlock(2)).flatMap(Collection::stream).filter(e ->
   e != null);
  final Stream<IMessageBlock> _s21_G00_70Stream = _s21_G00_40Stream.map(b -> b.<IMessageBlock>getBlock(6)).flatMap(Collection::stream).filter(e ->
   e != null);
  final Stream<IMessageFieldAlphanum> s21_G00_70_016Stream = _s21_G00_70Stream.map(b ->
   b.<IMessageFieldAlphanum>getField(11)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e ->
   e != null);
  // Each Stream can be consumed only once, so every sequence is rebuilt from a fresh
  // single-element stream and collected into a List. The contract list, in particular, is scanned
  // many times by the nested predicates.
  final Iterable<IMessageFieldAlphanum> s21_G00_70_016 = s21_G00_70_016Stream.collect(Collectors.toList());
  final Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.<IMessageBlock>
   empty() : Stream.<IMessageBlock>of(ctxt);
  final Stream<IMessageBlock> s21_G00_40Stream = ctxtStream1 == null ? Stream.<IMessageBlock>
   empty() : ctxtStream1.map(b -> b.<IMessageBlock>getBlock(2)).flatMap(Collection::stream).filter(e ->
   e != null);
  // Contract blocks at index 2 of the context. Both the outer and the inner pair scan iterate over
  // this list.
  final Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
  final Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.<IMessageBlock>
   empty() : Stream.<IMessageBlock>of(ctxt);
  final Stream<IMessageBlock> _s21_G00_40Stream1 = ctxtStream2 == null ?
   Stream.<IMessageBlock>empty() : ctxtStream2.map(b -> b.<IMessageBlock>getBlock(2)).flatMap(Collection::stream).filter(e ->
   e != null);
  final Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = _s21_G00_40Stream1.map(b ->
   b.<IMessageFieldAlphanum>getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e ->
   e != null);
  final Iterable<IMessageFieldAlphanum> s21_G00_40_007 = s21_G00_40_007Stream.collect(Collectors.toList());
  final Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.<IMessageBlock>
   empty() : Stream.<IMessageBlock>of(ctxt);
  final Stream<IMessageBlock> _s21_G00_40Stream2 = ctxtStream3 == null ?
   Stream.<IMessageBlock>empty() : ctxtStream3.map(b -> b.<IMessageBlock>getBlock(2)).flatMap(Collection::stream).filter(e ->
   e != null);
  final Stream<IMessageFieldAlphanum> s21_G00_40_004Stream = _s21_G00_40Stream2.map(b ->
   b.<IMessageFieldAlphanum>getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e ->
   e != null);
  final Iterable<IMessageFieldAlphanum> s21_G00_40_004 = s21_G00_40_004Stream.collect(Collectors.toList());
  final Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.<IMessageBlock>
   empty() : Stream.<IMessageBlock>of(ctxt);
  final Stream<IMessageBlock> _s21_G00_40Stream3 = ctxtStream4 == null ? Stream.<IMessageBlock>
   empty() : ctxtStream4.map(b -> b.<IMessageBlock>getBlock(2)).flatMap(Collection::stream).filter(e ->
   e != null);
  final Stream<IMessageFieldAlphanum> s21_G00_40_017Stream = _s21_G00_40Stream3.map(b ->
   b.<IMessageFieldAlphanum>getField(15)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e ->
   e != null);
  final Iterable<IMessageFieldAlphanum> s21_G00_40_017 = s21_G00_40_017Stream.collect(Collectors.toList());
  // Stays null until one branch below assigns either SUCCESS or a RuleFailure.
  IRuleResult ruleResult = null;
  Boolean result = false;
  // Passes when S21.G00.70.016 is absent, or when two distinct contracts are both of nature "03"
  // or both carry one of the listed profession codes and collective agreement codes.
  result = (BuiltinFunctions.isPresent(s21_G00_70_016) ?
   Operators.some(s21_G00_40, new Predicate<IMessageBlock>() {
   // Outer scan. It succeeds for contract x if some other contract y forms a qualifying pair with
   // it, so checking all pairs costs contracts squared.
   @Override
   public boolean test(IMessageBlock x) {
    boolean result = Operators.some(s21_G00_40, new Predicate<IMessageBlock>() {
     @Override
     public boolean test(IMessageBlock y) {
      // The x != y reference test keeps a contract from pairing with itself, so a block with one
      // contract and an affiliation always fails. Example: contracts A and B both have nature
      // "03", which passes. If A has "352a" and "0892" while B has "465b" and "3241", that also
      // passes. If B instead has "9999" as its agreement code and neither contract has nature
      // "03", there is no pair and the rule fails.
      boolean result = x != y && (Operators.eq(s21_G00_40_007From(x), "03") && Operators.eq(s21_G00_40_007From(y), "03") || Operators.in(s21_G00_40_004From(x), Arrays.asList("352a", "353b", "353c", "354b", "354c", "354e", "354f", "465b", "637c")) && Operators.in(s21_G00_40_017From(x), Arrays.asList("0892", "1480", "1922", "2412", "2642", "2770", "3241")) && Operators.in(s21_G00_40_004From(y), Arrays.asList("352a", "353b", "353c", "354b", "354c", "354e", "354f", "465b", "637c")) && Operators.in(s21_G00_40_017From(y), Arrays.asList("0892", "1480", "1922", "2412", "2642", "2770", "3241")));
      return result;
     }
    });return result;
   }
  }) : true);
  // A false result from the pair scan is the only path that produces a RuleFailure.
  if (result) {
   ruleResult = IRule.SUCCESS;
  } else{
   // When this branch is reached, a synthetic empty field for S21.G00.70.016 is placed at the
   // block's first line, so the failure still points into the message.
   if (getSubject(context) == null) {
    IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
    null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
    ruleResult = new RuleFailure(this, (IMessageField<?>)subject, context, MESSAGE);
   } else{
    // Reports on the first affiliation field found under the block, walking contracts in order.
    // Each getSubject call builds a new one-shot Iterable, so the hasNext and next calls here use
    // separate iterators.
    IMessageField<?> subject = getSubject(context).iterator().hasNext() ?
     getSubject(context).iterator().next() : null;
    // No affiliation field was found, so an empty placeholder located at the block's first line is
    // used instead.
    if ((subject == null)) {
     subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
     null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
     ruleResult = new RuleFailure(this, (IMessageField<?>)subject, context, MESSAGE);
    } else{
     IMessageField<?> _subject = (IMessageField<?>)subject;
     ruleResult = new RuleFailure(this, _subject, context, MESSAGE);
    }
   }
  }
  return ruleResult;
 }

 public RuleCriticity getCriticity() {
  return ruleCriticity;
 }

 @Override
 public String getCode() {
  // Rule code string returned to the engine, distinct from the numeric ID.
  return "S21.G00.70.016/CCH-11";
 }

 @Override
 public List<FieldDescription> getUsedData() {
  // Any call throws UnsupportedOperationException, so callers must not ask this rule for its used
  // data.
  throw new UnsupportedOperationException("shouldn\'t be used");
 }

 @Override
 public MessageElementDescription getDeepestAncestor() {
  // Returns the description resolved in the constructor from the block identifier through
  // getFieldDescription.
  return deepestAncestor;
 }
}
