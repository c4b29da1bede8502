/*
 * Checks one context block against a cross-block rule and reports a blocking failure when it is
 * broken. `run` climbs three parents to read a header field. It collects the child blocks at
 * position 2 and the grandchild line blocks under position 3, then tests every ordered pair of
 * position-2 blocks with the small per-field `…From` readers. On failure, `getSubject` and
 * `getSubjectBestLineNumber` choose which field, real or synthesized, the `RuleFailure` points at.
 * The descriptions resolved in the constructor are the only state shared between calls.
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
 * Validation rule identified both by the numeric `ID` and by the text code from `getCode`; every
 * instance reports `RuleCriticity.BLOCKING`.
 */
public class RuleS21_G00_51_011_CCH_12 implements IRuleWithId, StructureConstants {

	/**
	 * Fixed to `BLOCKING` by the constructor and exposed through `getCriticity`.
	 */
	private final RuleCriticity ruleCriticity;
	/**
	 * Description of the block the engine passes to `run`, resolved once from the accessor.
	 */
	private final BlockDescription context;
	/**
	 * Description of the field a failure is reported against; its qualified id is also used when a
	 * placeholder field has to be synthesized.
	 */
	private final FieldDescription subject;
	/**
	 * Builds the placeholder field used when the context has no real subject field to attach a
	 * failure to.
	 */
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 332;
	/**
	 * User-facing failure text handed unchanged to every `RuleFailure` this rule creates.
	 */
	public static final String MESSAGE = "Vous n'avez pas déclaré un bloc \"Rémunération de type \"002 - Salaire brut servant aux calculs des droits de l'Assurance chômage\" obligatoire pour une ligne de service. Ceci n'est pas admis.";
	/**
	 * Resolved with `getFieldDescription` on a header identifier and returned as-is by
	 * `getDeepestAncestor`.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Looks up every description eagerly, so a bad identifier surfaces when the rule is built
	 * rather than when it runs.
	 */
	public RuleS21_G00_51_011_CCH_12(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.51.011");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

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
	 * Returns a lazy iterable over the field at position 3 of each line block reached through the
	 * blocks at position 3 of `ctxt`. Because the iterable wraps a single stream, each call must
	 * be iterated at most once, and that is why callers invoke this method again rather than
	 * reusing the result. A null `ctxt` yields an empty iteration, and non-alphanumeric fields are
	 * dropped by the type filter.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock ctxt) {
		Iterable<IMessageFieldAlphanum> s21_G00_51_011 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream = (ctxtStream == null) ? Stream.empty()
				: ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = _s21_G00_51Stream.map(b -> b.getField(3))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_51_011 = s21_G00_51_011Stream::iterator;
		return s21_G00_51_011;
	}

	/**
	 * Gives the line used to place a synthesized subject field: the first line of the context
	 * block. It dereferences `ctxt` directly, so it needs a non-null argument.
	 */
	private int getSubjectBestLineNumber(IMessageBlock ctxt) {
		int lineNumber = ctxt.getFirstLine();
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		return lineNumber;
	}

	/**
	 * Each of the `…From` readers below returns the field at one fixed position of a single block,
	 * or null when the block is null or the field is missing or not of the expected alphanumeric
	 * or numeric type.
	 */
	private IMessageFieldAlphanum s21_G00_40_007From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_007 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = ctxtStream.map(b -> b.getField(6))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);
		return s21_G00_40_007;
	}

	private IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_009 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map(b -> b.getField(8))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
		return s21_G00_40_009;
	}

	private IMessageFieldAlphanum s21_G00_40_076From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_076 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_076Stream = ctxtStream.map(b -> b.getField(71))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_40_076 = s21_G00_40_076Stream.findFirst().orElse(null);
		return s21_G00_40_076;
	}

	private IMessageFieldAlphanum s21_G00_51_010From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_51_010 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = ctxtStream.map(b -> b.getField(2))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
		return s21_G00_51_010;
	}

	private IMessageFieldAlphanum s21_G00_51_011From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_51_011 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = ctxtStream.map(b -> b.getField(3))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_51_011 = s21_G00_51_011Stream.findFirst().orElse(null);
		return s21_G00_51_011;
	}

	/**
	 * Same pattern as the alphanumeric readers, but it keeps only numeric fields, so the caller
	 * can compare the value with a `BigDecimal` zero.
	 */
	private IMessageFieldNum s21_G00_51_013From(IMessageBlock ctxt) {
		IMessageFieldNum s21_G00_51_013 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldNum> s21_G00_51_013Stream = ctxtStream.map(b -> b.getField(5))
				.filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_51_013 = s21_G00_51_013Stream.findFirst().orElse(null);
		return s21_G00_51_013;
	}

	/**
	 * Returns `IRule.SUCCESS` when the condition holds; otherwise it returns a `RuleFailure`
	 * carrying `MESSAGE`, the context and a subject field.
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
				IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		// Three successive `getParent` calls reach the ancestor whose position-0 field gates the
		// whole check; any null parent along the way ends the stream, leaving that field null.
		Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStreamFor40 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		// Sibling blocks at position 2 of the context are collected into a list, because the pair
		// test below iterates them once per outer element.
		Stream<IMessageBlock> s21_G00_40Stream = (ctxtStreamFor40 == null) ? Stream.empty()
				: ctxtStreamFor40.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStreamFor076 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_40Stream = (ctxtStreamFor076 == null) ? Stream.empty()
				: ctxtStreamFor076.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_40_076Stream = _s21_G00_40Stream.map(b -> b.getField(71))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_40_076 = s21_G00_40_076Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStreamFor007 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_40Stream1 = (ctxtStreamFor007 == null) ? Stream.empty()
				: ctxtStreamFor007.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = _s21_G00_40Stream1.map(b -> b.getField(6))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_40_007 = s21_G00_40_007Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStreamFor009 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_40Stream2 = (ctxtStreamFor009 == null) ? Stream.empty()
				: ctxtStreamFor009.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream2.map(b -> b.getField(8))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
		// Line blocks are the children at position 0 of every block at position 3 of the context,
		// flattened into one list that the inner `some` checks scan repeatedly.
		Stream<IMessageBlock> ctxtStreamFor51 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream = (ctxtStreamFor51 == null) ? Stream.empty()
				: ctxtStreamFor51.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> s21_G00_51Stream = _s21_G00_50Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStreamFor51013 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream1 = (ctxtStreamFor51013 == null) ? Stream.empty()
				: ctxtStreamFor51013.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream1.map(b -> b.getBlock(0))
				.flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldNum> s21_G00_51_013Stream = _s21_G00_51Stream.map(b -> b.getField(5))
				.filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldNum> s21_G00_51_013 = s21_G00_51_013Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStreamFor51010 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream2 = (ctxtStreamFor51010 == null) ? Stream.empty()
				: ctxtStreamFor51010.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_51Stream1 = _s21_G00_50Stream2.map(b -> b.getBlock(0))
				.flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = _s21_G00_51Stream1.map(b -> b.getField(2))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_51_010 = s21_G00_51_010Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStreamFor51011 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream3 = (ctxtStreamFor51011 == null) ? Stream.empty()
				: ctxtStreamFor51011.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_51Stream2 = _s21_G00_50Stream3.map(b -> b.getBlock(0))
				.flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = _s21_G00_51Stream2.map(b -> b.getField(3))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_51_011 = s21_G00_51_011Stream.collect(Collectors.toList());
		IRuleResult ruleResult = null;
		// Starts false and is always overwritten by the expression below before being read.
		Boolean result = false;

		// When the header field is neither "01" nor "09" the rule passes outright; otherwise every
		// ordered pair of position-2 blocks must satisfy the inner test.
		result = Operators.in((IMessageField) s20_G00_05_001, Arrays.asList("01", "09")) ? Operators.every(s21_G00_40,
				new Predicate<IMessageBlock>() {

					@Override
					public boolean test(IMessageBlock firstBlock) {

						// Inner loop over the same list: together with the outer `every`, each
						// block is paired with each block, including itself, and the identity
						// check below skips self-pairs.
						boolean result = Operators.every(s21_G00_40, new Predicate<IMessageBlock>() {

							@Override
							public boolean test(IMessageBlock secondBlock) {

								// A pair is constrained only if the blocks differ and the first
								// has its position-71 field present. If it is absent, or any of
								// the four following conditions fails, the pair passes through the
								// trailing `: true` branches. Example: the first block has 007
								// "93", 009 "A" and 076 "B"; the second has 007 "91" and 009 "B";
								// a line block has 010 "B" and 013 100. All four conditions hold,
								// so a line block with 010 "A" and 011 "002" must exist, or the
								// whole result turns false.
								boolean result = (firstBlock != secondBlock) && BuiltinFunctions
										.isPresent(s21_G00_40_076From(firstBlock))
												? Operators.eq((IMessageField) s21_G00_40_007From(firstBlock), "93")
														&& Operators.eq((IMessageField) s21_G00_40_076From(firstBlock),
																(IMessageField) s21_G00_40_009From(secondBlock))
														&& Operators.in((IMessageField) s21_G00_40_007From(secondBlock),
																Arrays.asList("91", "92"))
														&& Operators.some(s21_G00_51, new Predicate<IMessageBlock>() {

															@Override
															public boolean test(IMessageBlock lineBlock1) {

																// A line counts as linked to the second block only
																// when its numeric 013 field differs from zero and
																// its 010 field equals that block's 009 field.
																boolean result = Operators.neq(
																		(IMessageField) s21_G00_51_013From(lineBlock1),
																		BigDecimal.valueOf(
																				(long) 0))
																		&& Operators.eq(
																				(IMessageField) s21_G00_51_010From(
																						lineBlock1),
																				(IMessageField) s21_G00_40_009From(
																						secondBlock));
																return result;
															}
														})
																? Operators.some(s21_G00_51,
																		new Predicate<IMessageBlock>() {

																			@Override
																			public boolean test(IMessageBlock lineBlock2) {

																				// Required line: its 010 field must match the first
																				// block's 009 field and its 011 field must equal
																				// "002".
																				boolean result = Operators
																						.eq((IMessageField) s21_G00_51_010From(
																								lineBlock2),
																								(IMessageField) s21_G00_40_009From(
																										firstBlock))
																						&& Operators.eq(
																								(IMessageField) s21_G00_51_011From(
																										lineBlock2),
																								"002");
																				return result;
																			}
																		})
																: true
												: true;
								return result;
							}
						});
						return result;
					}
				}) : true;
		// Only a fully satisfied condition produces success; every other path below builds a
		// failure with the same message and differs only in which field it points at.
		if (result) {
			ruleResult = IRule.SUCCESS;
		}

		else if (getSubject(context) == null) {
			// Synthesizes a field with the subject's qualified id and a null value, located at the
			// context's first line, so the failure still has something to point at.
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
					getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		}

		else {
			// Calls `getSubject` twice because each returned iterable can be walked only once; the
			// first line-block subject field found becomes the failure's target.
			IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next()
					: null;
			// No line block carries the subject field, so a placeholder located at the context's
			// first line is attached instead.
			if (subject == null) {
				subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
						null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			}

			else {
				// Reports the failure against the first real subject field found under the
				// context.
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			}

		}
		return ruleResult;

	}

	/**
	 * Always `BLOCKING`, as set in the constructor.
	 */
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Text code combining the subject field identifier and the rule label.
		return "S21.G00.51.011/CCH-12";
	}

	/**
	 * Throws on every call, so callers must not rely on this rule to list the fields it reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Returns the description resolved in the constructor for the header identifier.
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
