/*
 * Checks one S21.G00.52 block against the S21.G00.40 blocks of its enclosing S21.G00.30 block:
 * when a 40 block whose 40.009 equals the 52 block's 52.006 also has a 62 child whose 62.002 is
 * not 039, 059 or 099, the 52.001 code must not be 005 or 006. run climbs two parents from the 52
 * block, lists the 40 children held at block index 2, and tests each one with Operators.every,
 * using the private extractors to read fields and child blocks by position. A failure is reported
 * against the 52.001 field, or against a value-less field placed at the block's first line when
 * 52.001 is absent.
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

/**
 * run reads only its argument and the final fields set in the constructor, so nothing carries over
 * between calls.
 */
public class RuleS21_G00_52_001_CCH_23 implements IRuleWithId, StructureConstants { // NOSONAR

private final RuleCriticity ruleCriticity;
private final BlockDescription context;
private final FieldDescription subject;
private final MessageElementFactory messageElementFactory;
/**
 * Numeric identity returned by getUniqueId; getCode supplies the textual code.
 */
public static final int ID = 342;
/**
 * Text attached to every RuleFailure that run builds.
 */
public static final String MESSAGE = "Vous avez déclaré une prime, gratification ou indemnité de type « 005 - indemnité légale de départ à la retraite du salarié » ou « 006 - Indemnité conventionnelle de départ à la retraite du salarié » sans avoir renseigné un motif de rupture du contrat à « 039 - départ à la retraite à l'initiative du salarié », « 059 - démission » ou « 099 - Annulation ». Ceci n'est pas admis.";
/**
 * Looked up as a field description under the 30 identifier and only handed out by
 * getDeepestAncestor.
 */
private final MessageElementDescription deepestAncestor;
private final StandardAccessor modelAccessor;

public RuleS21_G00_52_001_CCH_23(final StandardAccessor modelAccessor) {
	// The 52 block description exposed by getContext, the kind of block run expects as its
	// argument.
	this.context = modelAccessor.getBlockDescription("S21.G00.52");
	this.subject = modelAccessor.getFieldDescription("S21.G00.52.001");
	// Used only on failure, to build a placeholder field when 52.001 is missing.
	this.messageElementFactory=new MessageElementFactory(modelAccessor);
	this.modelAccessor = modelAccessor;
	this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
	// Every failure of this rule carries blocking criticity.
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
 * Returns the block's field at position 0 (52.001) when it is alphanumeric; a null block, a
 * missing field or a field of another type all give null.
 */
private IMessageFieldAlphanum getSubject(IMessageBlock context) { // NOSONAR
final IMessageBlock object = context;
IMessageFieldAlphanum s21_G00_52_001 = null; // NOSONAR
Stream<IMessageBlock> objectStream = object == null ? Stream.empty() : Stream.of(object);
// The isInstance filter drops both null and non-alphanumeric fields before the cast, so the cast
// cannot fail.
final Stream<IMessageFieldAlphanum> s21_G00_52_001Stream = objectStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
s21_G00_52_001 = s21_G00_52_001Stream.findFirst().orElse(null);
return s21_G00_52_001; // NOSONAR 
}

/**
 * context must be non-null; the placeholder failure field is localized at this line.
 */
private int getSubjectBestLineNumber(IMessageBlock context) { // NOSONAR
return context.getFirstLine();// NOSONAR
}
       
/**
 * Reads 40.009 from position 8 of a 40 block, giving null for a null block or a missing or
 * non-alphanumeric field.
 */
private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock ctxt) { // NOSONAR
IMessageFieldAlphanum s21_G00_40_009 = null; // NOSONAR
Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
return s21_G00_40_009; // NOSONAR 
}
/**
 * Returns the first non-null block of the candidate's child list at index 3 (the 62 blocks), or
 * null when that list is empty.
 */
private IMessageBlock s21_G00_62From(final IMessageBlock ctxt) { // NOSONAR
IMessageBlock s21_G00_62 = null; // NOSONAR
Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
final Stream<IMessageBlock> s21_G00_62Stream = ctxtStream
								.map(b -> b.getBlock(3))
								.flatMap(Collection::stream).filter(Objects::nonNull);
s21_G00_62 = s21_G00_62Stream.findFirst().orElse(null);
return s21_G00_62; // NOSONAR 
}
/**
 * Because the filter runs before findFirst, a 62 block without an alphanumeric field at position 1
 * is skipped and the next 62 block supplies the value; for children [62 without field 1, 62 with
 * "059"] the result is "059".
 */
private IMessageFieldAlphanum s21_G00_62_002From(final IMessageBlock ctxt) { // NOSONAR
IMessageFieldAlphanum s21_G00_62_002 = null; // NOSONAR
Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
final Stream<IMessageBlock> _s21_G00_62Stream = ctxtStream
								.map(b -> b.getBlock(3))
								.flatMap(Collection::stream).filter(Objects::nonNull); // NOSONAR
final Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = _s21_G00_62Stream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
return s21_G00_62_002; // NOSONAR 
}
@Override
public IRuleResult run(final IMessageBlock context) { // NOSONAR
final IMessageBlock ctxt = context; // NOSONAR
IMessageBlock rootBlock = ctxt; // NOSONAR
// Each extraction below starts from a fresh stream of ctxt because a Java stream can be consumed
// only once.
Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);// NOSONAR
// Two parent hops take the 52 block to its 50 block and then to the 30 block; a missing parent
// empties the stream, leaving no 40 blocks to test.
final Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream
			.map(b->b.getParent()).filter(Objects::nonNull); // NOSONAR
final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream
			.map(b->b.getParent()).filter(Objects::nonNull); // NOSONAR
// Child list index 2 of the 30 block holds its 40 blocks, flattened into one stream.
final Stream<IMessageBlock> s21_G00_40Stream = _s21_G00_30Stream == null ? Stream.empty() : _s21_G00_30Stream
			.map(b->b.getBlock(2))
			.flatMap(Collection::stream).filter(Objects::nonNull);
// Collected into a list because Operators.every takes an Iterable.
final Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList()); // NOSONAR
Stream<IMessageBlock> ctxtStreamForG62 = ctxt == null ? Stream.empty() : Stream.of(ctxt);// NOSONAR
final Stream<IMessageBlock> _s21_G00_50StreamForG62 = ctxtStreamForG62
			.map(b->b.getParent()).filter(Objects::nonNull); // NOSONAR
final Stream<IMessageBlock> _s21_G00_30StreamForG62 = _s21_G00_50StreamForG62
			.map(b->b.getParent()).filter(Objects::nonNull); // NOSONAR
final Stream<IMessageBlock> _s21_G00_40StreamForG62 = _s21_G00_30StreamForG62 == null ? Stream.empty() : _s21_G00_30StreamForG62
			.map(b->b.getBlock(2))
			.flatMap(Collection::stream).filter(Objects::nonNull);
final Stream<IMessageBlock> s21_G00_62Stream = _s21_G00_40StreamForG62
								.map(b -> b.getBlock(3))
								.flatMap(Collection::stream).filter(Objects::nonNull);
final Iterable<IMessageBlock> s21_G00_62 = s21_G00_62Stream.collect(Collectors.toList()); // NOSONAR
Stream<IMessageBlock> ctxtStreamForG62002 = ctxt == null ? Stream.empty() : Stream.of(ctxt);// NOSONAR
final Stream<IMessageBlock> _s21_G00_50StreamForG62002 = ctxtStreamForG62002
			.map(b->b.getParent()).filter(Objects::nonNull); // NOSONAR
final Stream<IMessageBlock> _s21_G00_30StreamForG62002 = _s21_G00_50StreamForG62002
			.map(b->b.getParent()).filter(Objects::nonNull); // NOSONAR
final Stream<IMessageBlock> _s21_G00_40StreamForG62002 = _s21_G00_30StreamForG62002 == null ? Stream.empty() : _s21_G00_30StreamForG62002
			.map(b->b.getBlock(2))
			.flatMap(Collection::stream).filter(Objects::nonNull);
final Stream<IMessageBlock> _s21_G00_62StreamForG62002 = _s21_G00_40StreamForG62002
								.map(b -> b.getBlock(3))
								.flatMap(Collection::stream).filter(Objects::nonNull); // NOSONAR
final Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = _s21_G00_62StreamForG62002.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
final Iterable<IMessageFieldAlphanum> s21_G00_62_002 = s21_G00_62_002Stream.collect(Collectors.toList()); // NOSONAR
Stream<IMessageBlock> ctxtStreamForG52006 = ctxt == null ? Stream.empty() : Stream.of(ctxt);// NOSONAR
// 52.006 sits at position 4 of the 52 block; when it is null, isPresent fails and every candidate
// passes.
final Stream<IMessageFieldAlphanum> s21_G00_52_006Stream = ctxtStreamForG52006.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
final IMessageFieldAlphanum s21_G00_52_006 = s21_G00_52_006Stream.findFirst().orElse(null);
Stream<IMessageBlock> ctxtStreamForG40009 = ctxt == null ? Stream.empty() : Stream.of(ctxt);// NOSONAR
final Stream<IMessageBlock> _s21_G00_50StreamForG40009 = ctxtStreamForG40009
			.map(b->b.getParent()).filter(Objects::nonNull); // NOSONAR
final Stream<IMessageBlock> _s21_G00_30StreamForG40009 = _s21_G00_50StreamForG40009
			.map(b->b.getParent()).filter(Objects::nonNull); // NOSONAR
final Stream<IMessageBlock> _s21_G00_40StreamForG40009 = _s21_G00_30StreamForG40009 == null ? Stream.empty() : _s21_G00_30StreamForG40009
			.map(b->b.getBlock(2))
			.flatMap(Collection::stream).filter(Objects::nonNull);
final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40StreamForG40009.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
final Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList()); // NOSONAR
Stream<IMessageBlock> ctxtStreamForG52001 = ctxt == null ? Stream.empty() : Stream.of(ctxt);// NOSONAR
final Stream<IMessageFieldAlphanum> s21_G00_52_001Stream = ctxtStreamForG52001.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
final IMessageFieldAlphanum s21_G00_52_001 = s21_G00_52_001Stream.findFirst().orElse(null);
IRuleResult ruleResult = null; // NOSONAR
Boolean result = false; // NOSONAR
// Every 40 block must pass for success.
result = Operators.every(s21_G00_40,new Predicate<IMessageBlock>() { // NOSONAR
	// The anonymous predicate reaches the outer extractors through the qualified this and captures
	// 52.006 and 52.001, which must stay effectively final.
	@Override
	public boolean test(IMessageBlock candidate) {
		// The ternary applies to the whole && chain. 52.001 is tested only when the candidate has
		// a 62 block, its 62.002 is not 039/059/099, 52.006 is present and 40.009 equals 52.006.
		// Otherwise the candidate passes. Example: with 52.006 = "A" and two 40 blocks, one with
		// 40.009 = "A" and 62.002 = "011", the other with 40.009 = "B", the first block fails
		// and so the rule fails if 52.001 is "005".
		boolean result=BuiltinFunctions.isPresent(RuleS21_G00_52_001_CCH_23.this.s21_G00_62From(candidate))
			&& !Operators.in(RuleS21_G00_52_001_CCH_23.this.s21_G00_62_002From(candidate),Arrays.asList("039","059","099"))
			&& BuiltinFunctions.isPresent(s21_G00_52_006)
			&& Operators.eq(RuleS21_G00_52_001_CCH_23.this.s21_G00_40_009From(candidate),s21_G00_52_006)?
			 !Operators.in(s21_G00_52_001, Arrays.asList("005","006")) : true; // NOSONAR
		// true means the candidate passes; a single false makes every return false.
		return result;
}
});
if(result) { // NOSONAR
// Success returns the shared IRule.SUCCESS object rather than a new result.
ruleResult = IRule.SUCCESS;
} else {
// Re-reads 52.001 from the block to decide what the failure is attached to.
if (getSubject(context) == null) {
// Builds a field with the subject's full identifier, a null value and the block's first line, so
// the failure still points at 52.001 and a line when that field is absent.
final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
ruleResult = new RuleFailure(this, subject, context, MESSAGE);
} else {
// Here the failure is attached to the existing 52.001 field, so it carries that field's own
// position.
ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
}
}
// Always either IRule.SUCCESS or a RuleFailure carrying MESSAGE, never null.
return ruleResult; // NOSONAR
}

public RuleCriticity getCriticity() {
	// Fixed to BLOCKING in the constructor.
	return ruleCriticity;
}

@Override
public String getCode() {
	// Combines the subject field identifier with the rule label.
	return "S21.G00.52.001/CCH-23";
}

public List<FieldDescription> getUsedData() {
	// Throws on every call, so callers cannot use it to list the fields this rule reads.
	throw new UnsupportedOperationException("shouldn't be used");
}

public MessageElementDescription getDeepestAncestor(){  // NOSONAR
	// Returns the description fetched in the constructor; run does not use it.
	return deepestAncestor;
}

}
