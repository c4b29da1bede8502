/*
 * Checks one context block and returns a blocking failure when its condition does not hold. run
 * climbs three parent levels from the context to read field 0 of that ancestor. When the value is
 * "01", "07" or "08", every slot-2 child (named S21.G00.40) that has slot-6 children and whose
 * field 6 is not "03" must be matched by a slot-4 child (named S21.G00.86) whose field 0 is "07"
 * or "06" and whose field 3 equals the S21.G00.40 field 8. The small private readers fetch one
 * field or child list from a single block and are called per element inside the predicates. On
 * failure the first S21.G00.86 field 0 becomes the reported subject, or a new empty field placed
 * at the context's first line when there is none.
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
 * All state is final and set in the constructor from the model accessor; run only reads it and
 * builds everything else in locals.
 */
public class RuleS21_G00_86_001_CCH_12 implements IRuleWithId,StructureConstants {

	/**
	 * Always BLOCKING, since the constructor sets no other value.
	 */
	private final RuleCriticity ruleCriticity;

	/**
	 * Resolved by the id "S21.G00.30" and returned by getContext.
	 */
	private final BlockDescription context;
	/**
	 * Its full qualified id names the placeholder field created when a failure has no real subject
	 * to point at.
	 */
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Same number that getUniqueId returns literally, so both must change together.
	 */
	public final static int ID = 551;
	/**
	 * run passes the same text as a separate literal to each RuleFailure, so editing this constant
	 * alone does not change the reported message.
	 */
	public final static String MESSAGE = "Pour un salari\u00e9 ne disposant pas exclusivement de contrats de mission, vous n'avez pas renseign\u00e9 d'\"Anciennet\u00e9 dans l'entreprise\" ou d'\"Anciennet\u00e9 dans le groupe\". Ceci n'est pas admis dans une d\u00e9claration mensuelle pour un individu concern\u00e9 par une affiliation pr\u00e9voyance, dans le cadre d'un signalement de fin de contrat de travail unique ou dans le cadre d'un signalement d'amor\u00e7age des donn\u00e9es variables.";

		private final StandardAccessor modelAccessor;
	/**
	 * Looked up with getFieldDescription even though the field is typed as a
	 * MessageElementDescription.
	 */
	private final MessageElementDescription deepestAncestor;
	
	public RuleS21_G00_86_001_CCH_12(StandardAccessor modelAccessor){
		// Each description is resolved once here by identifier string, so run never calls the
		// accessor.
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.86.001") ;
		this.messageElementFactory = new MessageElementFactory(modelAccessor);

		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");

		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return 551;
	}

	/**
	 * 	return a description of the (only) context of this rule
	 */
	public BlockDescription getContext() {
		return context;
	}



	
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns an Iterable whose iterator() consumes a single stream, so it can be iterated only
	 * once, and a second iterator() on the same object fails. Callers therefore call this method
	 * again for each pass. A null context gives an empty sequence.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(
	IMessageBlock context) {		IMessageBlock ctxt = context;
		Iterable<IMessageFieldAlphanum> s21_G00_86_001 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty(): Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_86Stream = ctxtStream == null ? Stream.empty(): ctxtStream.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_86_001Stream = _s21_G00_86Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_86_001 = s21_G00_86_001Stream::iterator;
		return s21_G00_86_001;
	}
	/**
	 * The placeholder subject is located at the first line of the context block itself, since no
	 * real subject line exists in that case.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
	IMessageBlock ctxt = context;
	int lineNumber = ctxt.getFirstLine();
	Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty(): Stream.of(ctxt);
				return lineNumber;
	}
	/**
	 * from S21.G00.40
	 */
	private IMessageFieldAlphanum s21_G00_40_007From(
				IMessageBlock ctxt) {
		// Returns field slot 6 of the block when it is alphanumeric, otherwise null, and a null
		// block also gives null. It is called per S21.G00.40 entry inside the outer predicate.
		IMessageFieldAlphanum s21_G00_40_007 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty(): Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = ctxtStream.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);

		return s21_G00_40_007;
	}
	/**
	 * from S21.G00.40
	 */
	private IMessageFieldAlphanum s21_G00_40_009From(
				IMessageBlock ctxt) {
		// Reads slot 8 in the same way; the inner predicate compares this value with field 3 of
		// each S21.G00.86 record.
		IMessageFieldAlphanum s21_G00_40_009 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty(): Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);

		return s21_G00_40_009;
	}
	/**
	 * from S21.G00.40
	 */
	private Iterable<IMessageBlock> s21_G00_70From(
				IMessageBlock ctxt) {
		// Collects every non-null slot-6 child into a list, which is empty for a null block or one
		// with no such children; isPresent is applied to the result.
		Iterable<IMessageBlock> s21_G00_70 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty(): Stream.of(ctxt);
		Stream<IMessageBlock> s21_G00_70Stream = ctxtStream == null ? Stream.empty(): ctxtStream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		s21_G00_70 = s21_G00_70Stream.collect(Collectors.toList());

		return s21_G00_70;
	}
	/**
	 * from S21.G00.86
	 */
	private IMessageFieldAlphanum s21_G00_86_001From(
				IMessageBlock ctxt) {
		// Reads slot 0 of an S21.G00.86 record; the inner predicate tests it against "07" and
		// "06".
		IMessageFieldAlphanum s21_G00_86_001 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty(): Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_86_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_86_001 = s21_G00_86_001Stream.findFirst().orElse(null);

		return s21_G00_86_001;
	}
	/**
	 * from S21.G00.86
	 */
	private IMessageFieldAlphanum s21_G00_86_005From(
				IMessageBlock ctxt) {
		// Reads slot 3 of an S21.G00.86 record, the value matched against the S21.G00.40 field 8.
		IMessageFieldAlphanum s21_G00_86_005 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty(): Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_86_005Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_86_005 = s21_G00_86_005Stream.findFirst().orElse(null);

		return s21_G00_86_005;
	}
	/**
	 * Builds the inputs from the context, evaluates the condition, then maps true to IRule.SUCCESS
	 * and false to a RuleFailure.
	 */
	public IRuleResult run(IMessageBlock context) {		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;

		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty(): Stream.of(ctxt);
		// Climbs three parents in turn, and a missing parent at any level empties the stream. The
		// ancestor field then ends as null instead of throwing.
		Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty(): Stream.of(ctxt);
		// Collected into a list because Operators.every walks these S21.G00.40 blocks as a whole.
		Stream<IMessageBlock> s21_G00_40Stream = ctxtStream1 == null ? Stream.empty(): ctxtStream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());

		Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty(): Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream2 == null ? Stream.empty(): ctxtStream2.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> s21_G00_70Stream = _s21_G00_40Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_70 = s21_G00_70Stream.collect(Collectors.toList());

		Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty(): Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_40Stream1 = ctxtStream3 == null ? Stream.empty(): ctxtStream3.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = _s21_G00_40Stream1.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_40_007 = s21_G00_40_007Stream.collect(Collectors.toList());

		Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty(): Stream.of(ctxt);
		// Kept as a list rather than a stream because the inner predicate runs Operators.some over
		// it once per S21.G00.40 entry, and a stream could be consumed only once.
		Stream<IMessageBlock> s21_G00_86Stream = ctxtStream4 == null ? Stream.empty(): ctxtStream4.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_86 = s21_G00_86Stream.collect(Collectors.toList());

		Stream<IMessageBlock> ctxtStream5 = ctxt == null ? Stream.empty(): Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_86Stream = ctxtStream5 == null ? Stream.empty(): ctxtStream5.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_86_001Stream = _s21_G00_86Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_86_001 = s21_G00_86_001Stream.collect(Collectors.toList());

		Stream<IMessageBlock> ctxtStream6 = ctxt == null ? Stream.empty(): Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_40Stream2 = ctxtStream6 == null ? Stream.empty(): ctxtStream6.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream2.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());

		Stream<IMessageBlock> ctxtStream7 = ctxt == null ? Stream.empty(): Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_86Stream1 = ctxtStream7 == null ? Stream.empty(): ctxtStream7.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_86_005Stream = _s21_G00_86Stream1.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_86_005 = s21_G00_86_005Stream.collect(Collectors.toList());

		IRuleResult ruleResult = null;

		// Stays false only if the condition below evaluates to false; both ternary branches
		// default to true.
		Boolean result = false;

		// The rule condition
		result = 
		Operators.in(s20_G00_05_001, Arrays.asList("01", "07", "08")) == true ?  (Operators.every(s21_G00_40,
new Predicate<IMessageBlock>() { @Override public boolean test(IMessageBlock entry) { boolean result = 
 BuiltinFunctions.isPresent(s21_G00_70From(entry))==true && Operators.neq(s21_G00_40_007From(entry), "03") == true ?  (Operators.some(s21_G00_86,
new Predicate<IMessageBlock>() { @Override public boolean test(IMessageBlock record) { boolean result = 
 Operators.in(s21_G00_86_001From(record), Arrays.asList("07", "06")) && Operators.eq(s21_G00_40_009From(entry), s21_G00_86_005From(record)) ;return result;} 
				
			}
)) :  true 
 ;return result;} 
				
			}
)) :  true 
 ;

		
		// A true result returns the shared IRule.SUCCESS constant, and no message element is
		// created.
		if(result) {
			// Return a success
			ruleResult = IRule.SUCCESS;
		} else {
			// Creating a message element
			if(this.getSubject(context) == null) {
				// Cette ligne n'a pas vocation à s'exécuter.
				IMessageField<?> subject = (IMessageField<?>)messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, (IMessageField<?>) subject, context, "Pour un salari\u00e9 ne disposant pas exclusivement de contrats de mission, vous n'avez pas renseign\u00e9 d'\"Anciennet\u00e9 dans l'entreprise\" ou d'\"Anciennet\u00e9 dans le groupe\". Ceci n'est pas admis dans une d\u00e9claration mensuelle pour un individu concern\u00e9 par une affiliation pr\u00e9voyance, dans le cadre d'un signalement de fin de contrat de travail unique ou dans le cadre d'un signalement d'amor\u00e7age des donn\u00e9es variables.");
			} else {
				// getSubject is called twice because each returned Iterable yields only one
				// iterator, one for hasNext and one for next. Only the first S21.G00.86 field 0
				// becomes the subject.
				IMessageField<?> subject = getSubject(context).iterator().hasNext() ? (IMessageField<?>) (getSubject(context).iterator().next()) : null;
				if(subject == null) {
					// A field with a null value is created under the subject's id so the failure
					// still points at a line, which getSubjectBestLineNumber takes from the
					// context.
					subject = (IMessageField<?>)messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
					ruleResult = new RuleFailure(this, (IMessageField<?>) subject, context, "Pour un salari\u00e9 ne disposant pas exclusivement de contrats de mission, vous n'avez pas renseign\u00e9 d'\"Anciennet\u00e9 dans l'entreprise\" ou d'\"Anciennet\u00e9 dans le groupe\". Ceci n'est pas admis dans une d\u00e9claration mensuelle pour un individu concern\u00e9 par une affiliation pr\u00e9voyance, dans le cadre d'un signalement de fin de contrat de travail unique ou dans le cadre d'un signalement d'amor\u00e7age des donn\u00e9es variables.");
				} else {
					ruleResult = new RuleFailure(this, (IMessageField<?>) subject, context, "Pour un salari\u00e9 ne disposant pas exclusivement de contrats de mission, vous n'avez pas renseign\u00e9 d'\"Anciennet\u00e9 dans l'entreprise\" ou d'\"Anciennet\u00e9 dans le groupe\". Ceci n'est pas admis dans une d\u00e9claration mensuelle pour un individu concern\u00e9 par une affiliation pr\u00e9voyance, dans le cadre d'un signalement de fin de contrat de travail unique ou dans le cadre d'un signalement d'amor\u00e7age des donn\u00e9es variables.");
				}
			}

		}

		return ruleResult;
	}

	
	/**
	 * Returns the BLOCKING value fixed in the constructor.
	 */
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	/**
	 * Rule Code, should be unique for each rule
	 */
	public String getCode() {
		// Returned as a literal, independent of the ID constant.
		return "S21.G00.86.001/CCH-12";
	}

	/**
	 * Not supported by this rule
	 */
	
	public List<FieldDescription> getUsedData() {
		// Callers must not rely on this method, because every call throws.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * The deepest common ancestor of every field required for this rule
	 * */
	public MessageElementDescription getDeepestAncestor() {
		// Holds the S20.G00.05 description resolved in the constructor.
		return deepestAncestor;
	}



}
