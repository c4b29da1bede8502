/*
 * Checks one context block for a blocking condition: when field 0 of the block three parent levels
 * up equals "07", each prime block must carry a contract number that appears among the context's
 * contract blocks. Prime blocks are the getBlock(1) children of every getBlock(3) child, and
 * contract blocks are the getBlock(2) children. run gathers these lists by walking the block tree
 * with streams. A nested every/some test then compares fields through the s21_G00_xx_xxxFrom
 * helpers. On failure it reports a RuleFailure on the first subject field it finds, or on a field
 * it generates at the context's first line.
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

@SuppressWarnings("unused")
public class RuleS21_G00_52_006_CCH_12 implements IRuleWithId, StructureConstants {
	/**
	 * Set to BLOCKING in the constructor and exposed only through getCriticity.
	 */
	private final RuleCriticity ruleCriticity;

	/**
	 * Resolved once from the model accessor by id; getContext and getSubject() hand these
	 * descriptions to the engine.
	 */
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Must stay equal to the literal returned by getUniqueId, which does not read this constant.
	 */
	public static final int ID = 351;
	/**
	 * Attached unchanged to every RuleFailure this rule builds, whichever branch produces it.
	 */
	public static final String MESSAGE = "Au moins une prime ou une indemnité porte un numéro de contrat inexistant dans les rubriques « Numéro du contrat - S21.G00.40.009 » et « Numéro du contrat déclaré précédemment - S21.G00.45.002 ». Ceci n'est pas admis.";

	/**
	 * Resolved through getFieldDescription with a block-style id and returned as is by
	 * getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;

	// Model accessor
	@SuppressWarnings("unused")
	private final StandardAccessor modelAccessor;

	/**
	 * Every lookup here needs the accessor to know the ids, because the descriptions are read
	 * later without any null checks.
	 */
	public RuleS21_G00_52_006_CCH_12(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.52.006");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return 351;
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
	 * Get the subject of the rule.
	 * @param context The context used to get the subject
	 * @return The field from the parameter context used as the rule's subject
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
		// Follows the same path run uses for prime blocks (getBlock(3) children, then their
		// getBlock(1) children) and keeps field 4 only where it is alphanumeric. A null context
		// gives an empty sequence.
		final IMessageBlock ctxt = context;
		Iterable<IMessageFieldAlphanum> s21_G00_52_006 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream == null ? Stream.empty()
				: ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_52Stream = _s21_G00_50Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_52_006Stream = _s21_G00_52Stream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// The Iterable wraps one stream, so iterator() can be taken only once per call of this
		// method. A second iterator() on the same result would throw IllegalStateException.
		s21_G00_52_006 = s21_G00_52_006Stream::iterator;
		return s21_G00_52_006;
	}

	/**
	 * Get the best line number we can achieve for the subject
	 * @param context The context used to get the subject
	 * @return The best line number we can achieve for the subject or first line
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		// Always returns the context block's own first line. The stream built after it does not
		// change the result.
		final IMessageBlock ctxt = context;
		int lineNumber = ctxt.getFirstLine();
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		return lineNumber;
	}

	/**
	 * Reads field 8 of a contract block. It returns null when the block is null or the field is
	 * not alphanumeric, and Operators.eq then receives that null.
	 */
	private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_009 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
		return s21_G00_40_009;
	}

	/**
	 * Looks only at the first getBlock(1) child of the contract. For example, with two children
	 * whose field 1 holds "X" and "Y", only "X" can ever match a prime.
	 */
	private IMessageFieldAlphanum s21_G00_45_002From(final IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_45_002 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_45Stream = ctxtStream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_45_002Stream = _s21_G00_45Stream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_45_002 = s21_G00_45_002Stream.findFirst().orElse(null);
		return s21_G00_45_002;
	}

	/**
	 * Reads field 4 of a single prime block, the per-item counterpart of
	 * getSubject(IMessageBlock).
	 */
	private IMessageFieldAlphanum s21_G00_52_006From(final IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_52_006 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_52_006Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_52_006 = s21_G00_52_006Stream.findFirst().orElse(null);
		return s21_G00_52_006;
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		// Start content
		final IMessageBlock root = context;
		final IMessageBlock ctxt = context;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Climbs exactly three parent levels. If any parent is missing the stream empties and
		// s20_G00_05_001 ends up null, which makes the guard below false.
		Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream$1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream$1 == null ? Stream.empty()
				: ctxtStream$1.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> s21_G00_52Stream = _s21_G00_50Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		// Collected into a list because the predicates below walk it, and a stream could be
		// consumed only once.
		Iterable<IMessageBlock> s21_G00_52 = s21_G00_52Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream$2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> s21_G00_40Stream = ctxtStream$2 == null ? Stream.empty()
				: ctxtStream$2.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		// Contract blocks are collected once here, and the inner predicate reuses the list for
		// every prime.
		Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream$3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream$1 = ctxtStream$3 == null ? Stream.empty()
				: ctxtStream$3.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_52Stream = _s21_G00_50Stream$1.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_52_006Stream = _s21_G00_52Stream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_52_006 = s21_G00_52_006Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream$4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream$4 == null ? Stream.empty()
				: ctxtStream$4.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream$5 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_40Stream$1 = ctxtStream$5 == null ? Stream.empty()
				: ctxtStream$5.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_45Stream = _s21_G00_40Stream$1.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_45_002Stream = _s21_G00_45Stream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_45_002 = s21_G00_45_002Stream.collect(Collectors.toList());
		// End content

		IRuleResult ruleResult = null;
		Boolean result = false;
		// The ternary binds looser than &&, so the guard is (present and equal to "07"). Whenever
		// the guard is false the rule passes without inspecting any prime.
		result = BuiltinFunctions.isPresent(s20_G00_05_001) && Operators.eq(s20_G00_05_001, "07") ? Operators.every(s21_G00_52, new Predicate<IMessageBlock>() {
			@Override
			public boolean test(IMessageBlock prime) {
				boolean result = Operators.some(s21_G00_40, new Predicate<IMessageBlock>() {
					@Override
					public boolean test(IMessageBlock contrat) {
						// && binds tighter than ||, so a prime matches on field 8 of the contract
						// alone, or on the child's field 1 only when that field is present.
						// Example: a prime with "A1" and a contract whose field 8 is "B2" but
						// whose first child has field 1 "A1" gives some() true.
						boolean result = Operators.eq(s21_G00_52_006From(prime), s21_G00_40_009From(contrat)) || BuiltinFunctions.isPresent(s21_G00_45_002From(contrat)) && Operators.eq(s21_G00_52_006From(prime), s21_G00_45_002From(contrat));
						return result;
					}
				});
				return result;
			}
		}) : true;
		// Every successful run returns the shared IRule.SUCCESS instance rather than a new result.
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			if (getSubject(context) == null) {
			// The subject is generated
			@SuppressWarnings({ "rawtypes", "unchecked" }) final IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(
					getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				// The subject is an iterable, we get the first value
				IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;

				// With no field 4 in any prime, a field with a null value is generated from the
				// subject description and localized at the context's first line.
				if (subject == null) {
					// The subject is null (not provided), we create a faked one
					// The subject is generated
				@SuppressWarnings({ "rawtypes", "unchecked" }) final IMessageField<?> subject$1 = (IMessageField) messageElementFactory.createMessageField(
						getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject$1, context, MESSAGE);
				} else {
					ruleResult = new RuleFailure(this, subject, context, MESSAGE);
				}
			}
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	/**
	 * Get the code of the rule, which is subject + "/" + rule code.
	 * @return the code of the rule, ie its critical field + the code.
	 */
	@Override
	public String getCode() {
		// Combines the subject id with the rule code and must change together with the id resolved
		// in the constructor.
		return "S21.G00.52.006/CCH-12";
	}

	@Override
	public List<FieldDescription> getUsedData(){
		// Always throws, so callers must not use this method with this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
