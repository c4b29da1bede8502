/*
 * Checks a block's children. When two children in child list 0 differ in field 2, as judged by
 * Operators.neq, every child in list 3 whose field 0 is "10" must have field 4 present. run
 * collects both child lists once, then nests Operators.every three levels deep: over each ordered
 * pair of list-0 children and, for differing pairs, over all list-3 children. The private From
 * helpers read one typed field from a child and return null when it is absent or of another type.
 * A failure points at the block's date at field 0, or at a field built at the block's first line
 * when that date is missing.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The Class RuleS21_G00_50_001_CCH_16.
 *
 * CCH : S21.G00.50.001.CCH.16
 */
public class RuleS21_G00_50_001_CCH_16 implements IRuleWithId, StructureConstants {

	/** The rule criticity. */
	private final RuleCriticity ruleCriticity;
	/** The context. */
	private final BlockDescription context;
	/** The subject. */
	private final FieldDescription subject;
	/**
	 * Builds the subject field used in a failure when the context block has no date at field 0.
	 */
	private final MessageElementFactory messageElementFactory;
	/** The unique identifier. */
	public static final int ID = 319;
	/** The error message of the rule. */
	public static final String MESSAGE = "Vous avez déclaré au niveau du bloc « Autre élément de revenu brut - S21.G00.54 » une déduction forfaitaire spécifique sans renseigner un numéro de contrat. Cela est interdit.";
	/**
	 * Resolved from the same "S21.G00.50" identifier as the context description and returned as-is
	 * by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Instantiates a new rule.
	 *
	 * @param modelAccessor the model accessor allowing the creation of instances of IMessageElement
	 */
	public RuleS21_G00_50_001_CCH_16(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.50");
		this.subject = modelAccessor.getFieldDescription("S21.G00.50.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.50");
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
	 * Returns field 0 only when it is a date field; a null block or a field of another type yields
	 * null, which selects the built-subject failure branch.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context) {
		final IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_50_001 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldDate> s21_G00_50_001Stream = ctxtStream.map(b -> b.getField(0))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		s21_G00_50_001 = s21_G00_50_001Stream.findFirst().orElse(null);
		return s21_G00_50_001;
	}

	/**
	 * The block must be non-null; its first line positions the subject field built on failure.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	// S21.G00.51.010 of the given block
	private IMessageFieldAlphanum s21_G00_51_010From(final IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_51_010 = null;
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = ctxtStream.map(b -> b.getField(2))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
		return s21_G00_51_010;
	}

	// S21.G00.54.001 of the given block
	private IMessageFieldAlphanum s21_G00_54_001From(final IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_54_001 = null;
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_54_001Stream = ctxtStream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_54_001 = s21_G00_54_001Stream.findFirst().orElse(null);
		return s21_G00_54_001;
	}

	// S21.G00.54.005 of the given block
	private IMessageFieldAlphanum s21_G00_54_005From(final IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_54_005 = null;
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_54_005Stream = ctxtStream.map(b -> b.getField(4))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_54_005 = s21_G00_54_005Stream.findFirst().orElse(null);
		return s21_G00_54_005;
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock ctxt = context;
		final IMessageBlock rootBlock = ctxt;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		// Streams can be consumed only once, so the context stream is rebuilt before each
		// navigation; getBlock returns a collection that flatMap flattens, dropping null entries.
		final Stream<IMessageBlock> s21_G00_51Stream = (ctxtStream == null) ? Stream.empty()
				: ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		// Kept as a list because Operators.every walks it both in the outer loop and again for
		// each outer child.
		final Iterable<IMessageBlock> s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());
		ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
		final Stream<IMessageBlock> s21_G00_51Stream1 = (ctxtStream == null) ? Stream.empty()
				: ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = s21_G00_51Stream1.map(b -> b.getField(2))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final Iterable<IMessageFieldAlphanum> s21_G00_51_010 = s21_G00_51_010Stream.collect(Collectors.toList());
		ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
		final Stream<IMessageBlock> s21_G00_54Stream = (ctxtStream == null) ? Stream.empty()
				: ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_54 = s21_G00_54Stream.collect(Collectors.toList());
		ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
		final Stream<IMessageBlock> s21_G00_54Stream1 = (ctxtStream == null) ? Stream.empty()
				: ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_54_001Stream = s21_G00_54Stream1.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final Iterable<IMessageFieldAlphanum> s21_G00_54_001 = s21_G00_54_001Stream.collect(Collectors.toList());
		ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
		final Stream<IMessageBlock> s21_G00_54Stream2 = (ctxtStream == null) ? Stream.empty()
				: ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_54_005Stream = s21_G00_54Stream2.map(b -> b.getField(4))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final Iterable<IMessageFieldAlphanum> s21_G00_54_005 = s21_G00_54_005Stream.collect(Collectors.toList());
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Every ordered pair of list-0 children is visited, a child paired with itself included,
		// so n children give n×n pairs; an empty list 0 passes at once.
		result = Operators.every(s21_G00_51, new Predicate<IMessageBlock>() {

			@Override
			public boolean test(final IMessageBlock outerBlock) {
				boolean result = true;
				result = Operators.every(s21_G00_51, new Predicate<IMessageBlock>() {

					@Override
					public boolean test(final IMessageBlock innerBlock) {
						boolean result = true;
						// A pair that Operators.neq does not report as differing passes without
						// looking at list 3. With field 2 values "A" and "B", the pairs (A,B) and
						// (B,A) both trigger the list-3 scan; the scan does not use the pair, so
						// it gives the same answer each time.
						result = !(Operators.neq((IMessageField) s21_G00_51_010From(outerBlock),
								(IMessageField) s21_G00_51_010From(innerBlock)))
								|| Operators.every(s21_G00_54, new Predicate<IMessageBlock>() {

									@Override
									public boolean test(final IMessageBlock block54) {
										boolean result = true;
										// A list-3 child passes when its field 0 is not "10" or
										// its field 4 is present; a child with "10" and no field 4
										// fails the rule as soon as one differing pair exists.
										result = !(Operators.eq((IMessageField) s21_G00_54_001From(block54), "10"))
												|| BuiltinFunctions.isPresent(s21_G00_54_005From(block54));
										return result;
									}
								});
						return result;
					}
				});
				return result;
			}
		});
		// Success returns the shared IRule.SUCCESS; both failure branches carry MESSAGE and the
		// context block.
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// Standard failure
			if (this.getSubject(context) == null) {
				// With no date at field 0, a field of the subject's description with a null value
				// is built at the block's first line, so the failure can still be located.
				final IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null,
						new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			}
			else {
				// Otherwise the failure is attached to the context's real date at field 0.
				ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		// Textual code of the rule, separate from the numeric ID 319.
		return "S21.G00.50.001/CCH-16";
	}

	/**
	 * Always throws, so no caller can obtain the rule's inputs from it.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
