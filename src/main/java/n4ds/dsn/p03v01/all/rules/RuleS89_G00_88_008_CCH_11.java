/*
 * Checks the birth department taken from the context block's field at index 7 against a year read
 * from related blocks under the context's parent, and fails when that department is not allowed
 * for that year. run goes from the parent through child blocks at indexes 3, 1 and 6 to collect
 * candidate blocks, and cuts a two-character department out of the subject. Every candidate whose
 * field 0 equals the subject must then have a year in field 5 that fits the department. The
 * helpers s21_G00_30_001From and s21_G00_30_006From read those two fields from each candidate. A
 * failure is BLOCKING and carries MESSAGE.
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

// cible : S89.G00.88.008/CCH-11
public class RuleS89_G00_88_008_CCH_11 implements IRuleWithId, StructureConstants {
	
	// common properties for all rules 
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	
	/**
	 * Rule number 606, returned by getUniqueId and cited in the comments inside run.
	 */
	public final static int ID = 606;
	/**
	 * French text on every failure: the birth department given in the employee's NIR did not exist
	 * when the employee was born, with a pointer to S21.G00.30.001.
	 */
	public final static String MESSAGE = "Le département de naissance mentionné dans le NIR du salarié n'existait pas au moment où le salarié est né. Se reporter au cahier technique, rubrique S21.G00.30.001 pour plus de précisions.";
	private final MessageElementDescription deepestAncestor;
	
	
	
	// constructor 
	public RuleS89_G00_88_008_CCH_11(final StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S89.G00.88");
		subject = modelAccessor.getFieldDescription("S89.G00.88.008");
		
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		
		this.modelAccessor = modelAccessor;
		deepestAncestor =  modelAccessor.getFieldDescription("S20.G00.05");
		// Failures of this rule block, unlike rule 605, which is not blocking.
		ruleCriticity = RuleCriticity.BLOCKING;
	}	
	
	
	// unique ID for the rule
	@Override
	public int getUniqueId() {		
		return ID;
	}
	

	
	// context of the rule
	@Override
	public BlockDescription getContext() {
		return context;
	}

	
	// Subject field for the rule
	@Override
	public FieldDescription getSubject() {
		return subject;
	}
	

	// primary field, which is the subject of this rule, read from the context
	 

	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		final IMessageBlock ctxt = context;
		 IMessageFieldAlphanum s89_G00_88_008 = null;
		Stream<IMessageBlock> ctxtStream;
		ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		// Reads field 7 as alphanumeric, giving null when the context is null, the field is
		// missing or the field is of another kind.
		final Stream<IMessageFieldAlphanum> s89_G00_88_008Stream = ctxtStream.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s89_G00_88_008 = s89_G00_88_008Stream.findFirst().orElse(null);
		

        return s89_G00_88_008;
	}
	
	
	
    // identification of the best field line number to use
	private int getSubjectBestLineNumber(final IMessageBlock context){
		// Gives the location for a synthetic subject; the context must be non-null when this is
		// called.
		return context.getFirstLine();
	}
		
	
	/**
	 * Reads field 0 of one candidate block as alphanumeric, or null when the block is null or the
	 * field is missing or of another kind; the predicate in run compares it with the subject.
	 */
	private IMessageFieldAlphanum s21_G00_30_001From(final IMessageBlock ctxt) {
		 IMessageFieldAlphanum s21_G00_30_001 = null;
		Stream<IMessageBlock> ctxtStream;
		ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		final Stream<IMessageFieldAlphanum> s21_G00_30_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_30_001 = s21_G00_30_001Stream.findFirst().orElse(null);
		

        return s21_G00_30_001;
	}

	/**
	 * Same read for field 5; the predicate in run takes four digits from it, starting at position
	 * 5, as the year.
	 */
	private IMessageFieldAlphanum s21_G00_30_006From(final IMessageBlock ctxt) {
		 IMessageFieldAlphanum s21_G00_30_006 = null;
		Stream<IMessageBlock> ctxtStream;
		ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		final Stream<IMessageFieldAlphanum> s21_G00_30_006Stream = ctxtStream.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_30_006 = s21_G00_30_006Stream.findFirst().orElse(null);
		

        return s21_G00_30_006;
	}
	
	
	// run the rule on the passed-in context to get the result
	@Override
	public IRuleResult run(final IMessageBlock context) {
		
		IMessageBlock ctxt = context;
		final IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream;
		ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		// The subject is field 7 of the context, kept only if it is alphanumeric.
		final Stream<IMessageFieldAlphanum> s89_G00_88_008Stream = ctxtStream.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		 final IMessageFieldAlphanum s89_G00_88_008 = s89_G00_88_008Stream.findFirst().orElse(null);
		ctxt = root;
		Stream<IMessageBlock> ctxtStream1;
		ctxtStream1 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		// Starting from the parent, the stream takes every child at block index 3, then each of
		// their children at index 1, then each of theirs at index 6, flattened into one stream
		// without null entries. A context without a parent yields no candidates.
		final Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_06Stream = _s20_G00_05Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_30Stream = _s21_G00_11Stream == null ? Stream.empty() : _s21_G00_11Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		// Collected into a list so that Operators.every can go through the candidates as an
		// Iterable inside the predicate.
		final Iterable<IMessageBlock> s21_G00_30 = s21_G00_30Stream.collect(Collectors.toList());
		ctxt = root;
		Stream<IMessageBlock> ctxtStream2;
		ctxtStream2 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		final Stream<IMessageBlock> _s20_G00_05Stream1 = ctxtStream2.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_06Stream1 = _s20_G00_05Stream1.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_11Stream1 = _s21_G00_06Stream1.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream1 == null ? Stream.empty() : _s21_G00_11Stream1.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_30_001Stream = _s21_G00_30Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final Iterable<IMessageFieldAlphanum> s21_G00_30_001 = s21_G00_30_001Stream.collect(Collectors.toList());
		ctxt = root;
		Stream<IMessageBlock> ctxtStream3;
		ctxtStream3 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		final Stream<IMessageBlock> _s20_G00_05Stream2 = ctxtStream3.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_06Stream2 = _s20_G00_05Stream2.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_11Stream2 = _s21_G00_06Stream2.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream1 = _s21_G00_11Stream2 == null ? Stream.empty() : _s21_G00_11Stream2.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_30_006Stream = _s21_G00_30Stream1.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final Iterable<IMessageFieldAlphanum> s21_G00_30_006 = s21_G00_30_006Stream.collect(Collectors.toList());

		IRuleResult ruleResult = null;
		{
			Boolean result = false;
			//rule #606
					
			result = BuiltinFunctions.isPresent(s89_G00_88_008) ? Operators.<String, Boolean>let(BuiltinFunctions.substring((s89_G00_88_008 == null ? null : s89_G00_88_008),BigDecimal.valueOf(6),BigDecimal.valueOf(2))
					, new Function<String, Boolean>() {
						// department is the two-character substring that
						// BuiltinFunctions.substring takes from the subject at position 6. When
						// the subject is absent, this function is never applied and the check is
						// simply true.
						public Boolean apply(final String department) {
							// Every candidate block must pass the predicate, and each one is read
							// through the helper methods.
							return Operators.every(s21_G00_30, new Predicate<IMessageBlock>() { public boolean test(final IMessageBlock block) {
							boolean result = false;
								// Only candidates whose field 0 equals the subject are checked,
								// and any other candidate passes. For a match, year is the number
								// formed by four digits of field 5 starting at position 5.
								result = (Operators.eq(s21_G00_30_001From(block), s89_G00_88_008) ? Operators.<BigDecimal, Boolean>let(BuiltinFunctions.digitStr(s21_G00_30_006From(block) == null ? null : s21_G00_30_006From(block),BigDecimal.valueOf(5),BigDecimal.valueOf(4))
									, new Function<BigDecimal, Boolean>() {
									public Boolean apply(final BigDecimal year) {
										// Three combinations fail: department 2A or 2B with a year
										// below 1976, department 20 with 1976 or later, and
										// department 96 with 1968 or later. For example 2A with
										// 1970 fails, 20 with 1980 fails, 96 with 1960 passes, and
										// a department such as 75 passes for any year.
										if (Operators.in(department, Arrays.asList("2A", "2B"))&&!Operators.ge(year, BigDecimal.valueOf(1976)) || Operators.eq(department, "20")&&!Operators.lt(year, BigDecimal.valueOf(1976)) || Operators.eq(department, "96")&&!Operators.lt(year, BigDecimal.valueOf(1968))) {
											return false;
										}
										else {
											return true;
										}
									}
								}
							) : true);
								return result;
							}
							});
						}
					}
				) : true;
			// A single matched candidate returning false makes the whole rule fail.
			if(result){
				ruleResult = IRule.SUCCESS;
			} else {
				// rule #606 failed
				if (getSubject(context)==null){
					 // When the subject cannot be read from the context, a field with the
					 // subject's qualified id and a null value is built and placed at the
					 // context's first line, so the failure still has a location.
					 final IMessageField subject = messageElementFactory.createMessageField(
							getSubject().getFullQualifiedId(), // qualified id of the subject
							null, // value
							new SequentialLocalizer(getSubjectBestLineNumber(context)) // localizer
							);
					ruleResult = new RuleFailure(
							this, // rule to use
							subject, // failing message element(s)
							context, // context
							MESSAGE);
				}else {
					// Otherwise the failure reports the actual field, read again through
					// getSubject(context).
					ruleResult = new RuleFailure(
							this,
							getSubject(context),
							context,
							MESSAGE);
				}
			}
		} 
		return ruleResult;
	}	
	
	
	
	
	// get the criticity for the rule
	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}		
		
	
	// code of the rule
	@Override
	public String getCode() {
		return "S89.G00.88.008/CCH-11";
	}
	
	// not supported by this rule: always throws
	@Override
	public List<FieldDescription> getUsedData(){
		throw new UnsupportedOperationException("shouldn't be used");		
	}


	@Override
	public MessageElementDescription getDeepestAncestor() {
		// Returns the description resolved for S20.G00.05 in the constructor.
		return deepestAncestor;
	}

	private final StandardAccessor modelAccessor;
}
