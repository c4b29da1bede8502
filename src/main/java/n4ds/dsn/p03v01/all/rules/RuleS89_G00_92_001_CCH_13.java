/*
 * Checks one S89.G00.91 block against its child blocks, which are fetched with getBlock(0).
 * Whenever a child has type "05" in its field 0 and the parent's field 17 is not "10", the
 * children must include three distinct blocks whose field 1 codes are "51", "52" and "53" in some
 * order. run first collects the children into lists, then evaluates nested every/some predicates
 * that read each child's fields through s89_G00_92_001From and s89_G00_92_002From. It returns
 * IRule.SUCCESS, or a RuleFailure placed on the first child's field 0 or, when there is none, on a
 * placeholder field at the block's first line.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS89_G00_92_001_CCH_13 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 662;

	public static final String MESSAGE = "Vous avez déclaré une somme versée à un tiers avec un \"Code statut catégoriel Retraite Complémentaire obligatoire - S89.G00.91.018\" renseigné avec une valeur différente de « 10 - sans statut catégoriel » sans avoir déclaré une assiette brute plafonnée, une assiette de la contribution libératoire et conjointement une assiette de la contribution sociale généralisée. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Resolves the block and field descriptions by identifier once, so run works only on message
	 * data. The criticity is fixed to BLOCKING.
	 */
	public RuleS89_G00_92_001_CCH_13(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.91");
		this.subject = modelAccessor.getFieldDescription("S89.G00.92.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return this.context;
	}


	@Override
	public FieldDescription getSubject() {
		return subject;
	}


	/**
	 * Yields field 0 of each non-null child block, keeping only alphanumeric fields. The returned
	 * Iterable wraps the single stream built here, so only its first iterator() call can traverse
	 * it; a second call on the same instance makes the consumed stream throw
	 * IllegalStateException. The result is never null, and a null context gives an empty stream.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context) {
		final IMessageBlock ctxt = context;
		Iterable<IMessageFieldAlphanum> s89_G00_92_001 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageBlock> _s89_G00_92Stream =
			ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(0))
				.flatMap(t -> t.stream()).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s89_G00_92_001Stream =
			_s89_G00_92Stream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(f -> (IMessageFieldAlphanum)f).filter(Objects::nonNull);
		// The lambda defers the traversal until someone iterates; no block is read at this point.
		s89_G00_92_001 = () -> s89_G00_92_001Stream.iterator();
		return s89_G00_92_001;

	}


	/**
	 * Line used to position a placeholder subject when the failing block has no field 0 to point
	 * at. It is the block's first line.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		final IMessageBlock ctxt = context;
		int lineNumber = ctxt.getFirstLine();	
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		return lineNumber;
	}


	/**
	 * Returns field 0 of a block when it is a non-null alphanumeric field, otherwise null. A null
	 * block also gives null, because its stream is empty.
	 */
	private IMessageFieldAlphanum s89_G00_92_001From(final IMessageBlock ctxt) {
		IMessageFieldAlphanum s89_G00_92_001 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s89_G00_92_001Stream =
			ctxtStream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(f -> (IMessageFieldAlphanum)f).filter(Objects::nonNull);
		s89_G00_92_001 = s89_G00_92_001Stream.findFirst().orElse(null);
		return s89_G00_92_001;
	}

	/**
	 * Same lookup as s89_G00_92_001From but for field 1, the code that the predicates compare with
	 * 51, 52 and 53.
	 */
	private IMessageFieldAlphanum s89_G00_92_002From(final IMessageBlock ctxt) {
		IMessageFieldAlphanum s89_G00_92_002 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s89_G00_92_002Stream =
			ctxtStream.map(b -> b.getField(1))
				.filter(IMessageFieldAlphanum.class::isInstance).map(f -> (IMessageFieldAlphanum)f).filter(Objects::nonNull);
		s89_G00_92_002 = s89_G00_92_002Stream.findFirst().orElse(null);
		return s89_G00_92_002;
	}


	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock ctxt = context;
		final IMessageBlock root = ctxt;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Child blocks are collected into a list because the predicates below traverse them many
		// times, and a stream could be traversed only once.
		final Stream<IMessageBlock> s89_G00_92Stream =
			ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(0))
				.flatMap(t -> t.stream()).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s89_G00_92 =
		s89_G00_92Stream.collect(Collectors.toList());
		// Each lookup starts from a new single-element stream because the previous one was already
		// consumed by its terminal operation.
		final Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageBlock> _s89_G00_92Stream =
			ctxtStream1 == null ? Stream.empty() : ctxtStream1.map(b -> b.getBlock(0))
				.flatMap(t -> t.stream()).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s89_G00_92_001Stream =
			_s89_G00_92Stream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(f -> (IMessageFieldAlphanum)f).filter(Objects::nonNull);
		final Iterable<IMessageFieldAlphanum> s89_G00_92_001 =
		s89_G00_92_001Stream.collect(Collectors.toList());
		final Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Field 17 of the parent is read once, so the "10" test gives the same answer for every
		// child.
		final Stream<IMessageFieldAlphanum> s89_G00_91_018Stream =
			ctxtStream2.map(b -> b.getField(17))
				.filter(IMessageFieldAlphanum.class::isInstance).map(f -> (IMessageFieldAlphanum)f).filter(Objects::nonNull);
		final IMessageFieldAlphanum s89_G00_91_018 = s89_G00_91_018Stream.findFirst().orElse(null);
		final Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageBlock> _s89_G00_92Stream1 =
			ctxtStream3 == null ? Stream.empty() : ctxtStream3.map(b -> b.getBlock(0))
				.flatMap(t -> t.stream()).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s89_G00_92_002Stream =
			_s89_G00_92Stream1.map(b -> b.getField(1))
				.filter(IMessageFieldAlphanum.class::isInstance).map(f -> (IMessageFieldAlphanum)f).filter(Objects::nonNull);
		final Iterable<IMessageFieldAlphanum> s89_G00_92_002 =
		s89_G00_92_002Stream.collect(Collectors.toList());

		IRuleResult ruleResult = null;
		Boolean result = false;
		// every block of type "05", when the category status is not "10", needs three blocks with distinct codes among 51, 52 and 53
		result = Operators.every(s89_G00_92, new Predicate<IMessageBlock>() {


			@Override
			public boolean test(final IMessageBlock outer) {
				// Only a child of type "05" under a parent status other than "10" triggers the
				// search; any other child passes with true. The search ignores outer, so it has
				// the same outcome for every triggering child. Example: parent field 17 is "01"
				// and the children are A(05, 51), B(02, 52) and C(03, 53). For A, the search takes
				// first A, then second B (52 differs from 51), then third C (53 differs from
				// both), so the rule holds. Remove C and no third block exists, so it fails.
				boolean result = Operators.eq(s89_G00_92_001From(outer), "05") && Operators.neq((IMessageField<String>)s89_G00_91_018, "10") ? Operators.some(
					s89_G00_92,
					new Predicate<IMessageBlock>() {

						@Override
						public boolean test(final IMessageBlock first) {
							// first must carry one of the three codes; the nested searches then
							// look for two more blocks carrying the remaining codes.
							boolean result = Operators.in(
								s89_G00_92_002From(first),
								Arrays.asList("51", "52", "53"))
								&& Operators.some(
									s89_G00_92,
									new Predicate<IMessageBlock>() {

										@Override
										public boolean test(final IMessageBlock second) {
											// Blocks are told apart by reference with !=, so two
											// children with equal content still count separately
											// while one child cannot count twice. The three nested
											// searches over the same list cost up to n³ predicate
											// calls for n children.
											boolean result =
												second != first && Operators
													.in(
														s89_G00_92_002From(second),
														Arrays
															.asList("51", "52", "53"))
													&& Operators
														.neq(
															s89_G00_92_002From(second),
															s89_G00_92_002From(first))
													&& Operators
														.some(
															s89_G00_92,
															new Predicate<IMessageBlock>() {

																@Override
																public boolean test(final IMessageBlock third) {
																	// third must differ from both earlier blocks and
																	// both earlier codes. Because only three codes are
																	// allowed, this forces the one code still missing.
																	boolean result =
																		third != second && third != first
																			&& Operators
																				.in(
																					s89_G00_92_002From(third),
																					Arrays
																						.asList("51", "52", "53"))
																			&& Operators
																				.neq(
																					s89_G00_92_002From(third),
																					s89_G00_92_002From(second))
																			&& Operators
																				.neq(
																					s89_G00_92_002From(third),
																					s89_G00_92_002From(first));
																	return result;
																}
															});
											return result;
										}
									});
							return result;
						}
					}): true;
				return result;
			}
		});

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			if (getSubject(context) == null) {
				IMessageField<?> subject;
				// Placeholder field with a null value, built from the subject's qualified id and
				// placed at the block's first line, so the failure still has a location.
				subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				IMessageField<?> subject = null;
				// Each getSubject call builds a new stream, so hasNext and next each work on their
				// own single-use iterator. next therefore reads the first child's field 0 again
				// from the start.
				subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
				// No child has an alphanumeric field 0, for instance when the block has no
				// children, so a placeholder at the block's first line is reported instead.
				if (subject == null) {
					subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
					ruleResult = new RuleFailure(this, subject, context, MESSAGE);
				} else {
					ruleResult = new RuleFailure(this, subject, context, MESSAGE);
				}
			}

		}

		return ruleResult;
	}

	/**
	 * @return {@link #ruleCriticity}
	 */
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	/**
	 * @return portion d'ID de la régle
	 */
	public String getCode() {
		// Code built from the subject field id and the check label; the numeric identifier is ID.
		return "S89.G00.92.001/CCH-13";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so callers must not ask this rule for its used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
