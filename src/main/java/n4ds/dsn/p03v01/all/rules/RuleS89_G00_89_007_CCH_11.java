/*
 * Checks one S89.G00.89 block: the department taken from its field 6 must have existed in the year
 * read from each matching S21_G00_30 block. run reads the subject field. It then walks from the
 * block's parent through block lists 3, 1 and 6 to gather the S21_G00_30 blocks, and checks only
 * those whose field 0 equals the subject. For each of those it reads a year from field 5 and
 * applies the Corsica and 96 date rules. A failure is returned as a RuleFailure on the subject
 * field, marked blocking.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** 
 * Le département de naissance mentionné dans le NIR du salarié n'existait pas au moment où le salarié est né. Se reporter au cahier technique, rubrique S21.G00.30.001 pour plus de précisions.
 * 
 */
public class RuleS89_G00_89_007_CCH_11 implements IRuleWithId,StructureConstants{

	/** A rule metadata */
	private final RuleCriticity ruleCriticity;

	/** A rule metadata */
	private final BlockDescription context;

	/** A rule metadata */
	private final FieldDescription subject;

	/** a basic message element factory */
	private final MessageElementFactory messageElementFactory;

	
	
	/**
	 * Numeric id returned by getUniqueId; getCode gives the textual code.
	 */
	public final static int ID = 617;
	/**
	 * Text attached to the RuleFailure in both failure branches of run.
	 */
	public final static String MESSAGE = "Le d\u00e9partement de naissance mentionn\u00e9 dans le NIR du salari\u00e9 n'existait pas au moment o\u00f9 le salari\u00e9 est n\u00e9. Se reporter au cahier technique, rubrique S21.G00.30.001 pour plus de pr\u00e9cisions.";
	/**
	 * Resolved once in the constructor and returned unchanged by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;


	private final StandardAccessor modelAccessor;

	
	/**
	 * Resolves the context, subject and deepest-ancestor descriptions once from the accessor by
	 * their qualified ids, so run and the getters only return stored values.
	 */
	public RuleS89_G00_89_007_CCH_11(StandardAccessor modelAccessor){
		this.context = modelAccessor.getBlockDescription("S89.G00.89");
		this.subject = modelAccessor.getFieldDescription("S89.G00.89.007");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;

		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");

		// Every failure of this rule is marked blocking.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return this.context;
	}
	
	public FieldDescription getSubject(){
		return this.subject;
	}
	/**
	 * Returns field 6 of the block when it is alphanumeric, otherwise null. A null block also
	 * gives null, because the stream is then empty. run calls it again on failure to choose
	 * between the real field and a placeholder.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		// this is the field that generate a rule failure
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum S89_G00_89_007 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
				Stream<IMessageFieldAlphanum> S89_G00_89_007Stream = ctxtStream.map(b->b.getField(6))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
				S89_G00_89_007 = S89_G00_89_007Stream.findFirst().orElse(null);
		return S89_G00_89_007;
	}
	
	/**
	 * Line where a placeholder subject is located when field 6 cannot be found; context must not
	 * be null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}

	/**
	 * Called for each S21_G00_30 block inside the predicate in run. Returns field 0 when it is
	 * alphanumeric, else null, and that value is then passed to Operators.eq against the subject.
	 */
	private IMessageFieldAlphanum s21_G00_30_001From(IMessageBlock ctxt) {
		// find a s21_G00_30_001 field for the rule (for later use)
				IMessageFieldAlphanum s21_G00_30_001 = null;
				Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
				Stream<IMessageFieldAlphanum> s21_G00_30_001Stream = ctxtStream.map(b->b.getField(0))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
				s21_G00_30_001 = s21_G00_30_001Stream.findFirst().orElse(null);

		return s21_G00_30_001;
	}
	


	/**
	 * Same shape as s21_G00_30_001From but reads field 5, the source of the year. It is evaluated
	 * twice per matching block: once for the null test and once as the digitStr argument.
	 */
	private IMessageFieldAlphanum s21_G00_30_006From(IMessageBlock ctxt) {
		// find a s21_G00_30_006 field for the rule (for later use)
				IMessageFieldAlphanum s21_G00_30_006 = null;
				Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
				Stream<IMessageFieldAlphanum> s21_G00_30_006Stream = ctxtStream.map(b->b.getField(5))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
				s21_G00_30_006 = s21_G00_30_006Stream.findFirst().orElse(null);
		
		return s21_G00_30_006;
	}
	

	
	
	/**
	 * Returns IRule.SUCCESS unless the subject is present and some S21_G00_30 block with an equal
	 * field 0 carries a year that contradicts the department. Blocks whose field 0 differs never
	 * cause a failure.
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
		IRuleResult ruleResult;
		
		// CORRESPONDANCE LIBS/NOMS TECH
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		// Wrapping ctxt in a stream of zero or one element lets a null context yield no field
		// instead of throwing.
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> S89_G00_89_007Stream = ctxtStream.map(b->b.getField(6))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum S89_G00_89_007 = S89_G00_89_007Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		// Navigation path: the parent, then every child in its block list 3, then every child in
		// their list 1, then every child in their list 6 below; null entries are dropped at each
		// step.
		Stream<IMessageBlock> _S20_G00_05Stream = ctxtStream1.map(b->b.getParent())
			.filter(Objects::nonNull);
		Stream<IMessageBlock> _S21_G00_06Stream = _S20_G00_05Stream.map(b->b.getBlock(3))
			.flatMap(Collection::stream)
			.filter(Objects::nonNull);
		Stream<IMessageBlock> _S21_G00_11Stream = _S21_G00_06Stream.map(b->b.getBlock(1))
			.flatMap(Collection::stream)
			.filter(Objects::nonNull);
		Stream<IMessageBlock> S21_G00_30Stream = _S21_G00_11Stream == null ? Stream.empty() :
			_S21_G00_11Stream.map(b->b.getBlock(6))
			.flatMap(Collection::stream)
			.filter(Objects::nonNull);
		// Collected into a list because Operators.every walks it later, while the stream could be
		// consumed only once.
		Iterable<IMessageBlock> S21_G00_30 = S21_G00_30Stream.collect(Collectors.toList());
		// Java streams are single-use, so the same walk from the parent to list 6 is rebuilt from
		// scratch before each further collection.
		Stream<IMessageBlock> ctxtStream2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _S20_G00_05Stream1 = ctxtStream2.map(b->b.getParent())
			.filter(Objects::nonNull);
		Stream<IMessageBlock> _S21_G00_06Stream1 = _S20_G00_05Stream1.map(b->b.getBlock(3))
			.flatMap(Collection::stream)
			.filter(Objects::nonNull);
		Stream<IMessageBlock> _S21_G00_11Stream1 = _S21_G00_06Stream1.map(b->b.getBlock(1))
			.flatMap(Collection::stream)
			.filter(Objects::nonNull);
		Stream<IMessageBlock> _S21_G00_30Stream = _S21_G00_11Stream1 == null ? Stream.empty() :
			_S21_G00_11Stream1.map(b->b.getBlock(6))
			.flatMap(Collection::stream)
			.filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_30_001Stream = _S21_G00_30Stream.map(b->b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_30_001 = s21_G00_30_001Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream3 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _S20_G00_05Stream2 = ctxtStream3.map(b->b.getParent())
			.filter(Objects::nonNull);
		Stream<IMessageBlock> _S21_G00_06Stream2 = _S20_G00_05Stream2.map(b->b.getBlock(3))
			.flatMap(Collection::stream)
			.filter(Objects::nonNull);
		Stream<IMessageBlock> _S21_G00_11Stream2 = _S21_G00_06Stream2.map(b->b.getBlock(1))
			.flatMap(Collection::stream)
			.filter(Objects::nonNull);
		Stream<IMessageBlock> _S21_G00_30Stream1 = _S21_G00_11Stream2 == null ? Stream.empty() :
			_S21_G00_11Stream2.map(b->b.getBlock(6))
			.flatMap(Collection::stream)
			.filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_30_006Stream = _S21_G00_30Stream1.map(b->b.getField(5))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_30_006 = s21_G00_30_006Stream.collect(Collectors.toList());
		// définition de la règle (Fonction item/Condition)
		Boolean result = false;
		// department is the substring of the subject taken with start 6 and length 2 by
		// BuiltinFunctions.substring. The whole condition holds only if every S21_G00_30 block
		// passes the predicate below.
		result = (BuiltinFunctions.isPresent(S89_G00_89_007)) ? (
				(boolean) Operators.let(
		BuiltinFunctions.substring(S89_G00_89_007==null?null:S89_G00_89_007, BigDecimal.valueOf(6), BigDecimal.valueOf(2)), new Function<String,Boolean>(){public Boolean apply(String department){return Operators.every(S21_G00_30, new Predicate<IMessageBlock>(){public boolean test(IMessageBlock block){
					 // Only blocks whose field 0 equals the subject are checked; any other block
					 // yields true and cannot fail the rule.
					 boolean result = Operators.eq((IMessageField<?>) s21_G00_30_001From(block),(IMessageField<?>) S89_G00_89_007) ? (
					        (boolean) Operators.let(
					BuiltinFunctions.digitStr(s21_G00_30_006From(block)==null?null:s21_G00_30_006From(block), BigDecimal.valueOf(5), BigDecimal.valueOf(4)), new Function<BigDecimal,Boolean>(){
					        // year is the number digitStr reads from field 5 with arguments 5 and
					        // 4. Each guard below returns false for one forbidden department/year
					        // pair, and true is returned when none applies.
					        public Boolean apply(BigDecimal year){
					                    // 2A and 2B need a year of at least 1976. With department
					                    // "2A" and year 1970, ge is false and the negation is
					                    // true, so the block fails.
					                    if((Operators.in(department, Arrays.asList(new String[]{"2A", "2B"}))&&!Operators.ge(year, BigDecimal.valueOf(1976)))) return false;
					                    // 20 is accepted only before 1976. Year 1980 makes lt
					                    // false and the negation true, so the block fails; year
					                    // 1975 passes.
					                    if((Operators.eq(department, "20")&&!Operators.lt(year, BigDecimal.valueOf(1976)))) return false;
					                    // 96 is accepted only before 1968, so year 1968 itself
					                    // already fails.
					                    if((Operators.eq(department, "96")&&!Operators.lt(year, BigDecimal.valueOf(1968)))) return false;
					                return true;
					            }
					        })
					) : true;
					                return result;
					}});
			}})
		) : true;

		// On failure the subject field is looked up again to decide where the failure is attached.
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// subject is missing: build an empty field located at the context's first line
			IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, (IMessageField<?>)subject, context, MESSAGE);
		}
		else{
			// The failure points at the real field 6 of the context block.
			ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
		}

		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}
	@Override
	public String getCode() {
		// Textual code combining the subject field id with the check label, separate from the
		// numeric ID 617.
		return "S89.G00.89.007/CCH-11";
	}

	/**
	 * Always throws UnsupportedOperationException, so callers cannot get this rule's inputs from
	 * it.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	/**
	 * Returns the description resolved under "S20.G00.05" in the constructor.
	 */
	public MessageElementDescription getDeepestAncestor(){
		return this.deepestAncestor;
	}

}
