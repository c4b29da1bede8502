/*
 * Checks one S21.G00.78 block and fails when any of its S21.G00.79 child blocks carries type code
 * "23" while that parent also has another S21.G00.79 child. run gathers the children from the
 * block's first child list into a list. It compares every ordered pair of children, reading each
 * block's type code through s21_G00_79_001From. On failure it reports against the first
 * alphanumeric type field found by getSubject(IMessageBlock). If no such field exists, it reports
 * against a placeholder field placed at the parent's first line via getSubjectBestLineNumber.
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

public class RuleS21_G00_79_001_SIG_18 implements IRuleWithId, StructureConstants {

	/**
	 * Set once to NOT_BLOCKING in the constructor and only handed out by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	/**
	 * Description of the S21.G00.78 block reported by getContext; run treats its argument as one
	 * such block and inspects the children under it.
	 */
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identifier returned by getUniqueId; getCode returns the separate textual code.
	 */
	public final static int ID = 503;

	/**
	 * run writes this same text out inline for each failure it builds, so a change here has to be
	 * copied into run to keep the messages equal.
	 */
	public final static String MESSAGE = "Vous avez rattaché au même bloc \"Base assujettie - S21.G00.78\" plusieurs blocs \"Composant de base assujettie - S21.G00.79\" dont l'un d'entre eux contient une rubrique \"Type de composant de base assujettie - S21.G00.79.001\" renseignée avec le code \"23 - Sans composant de base assujettie en paie\". Ceci n'est pas admis.\n"
			+ "Si vous déclarez un bloc \"Composant de base assujettie - S21.G00.79\" avec le code \"23 - Sans composant de base assujettie en paie\" au niveau de la rubrique \"Type de composant de base assujettie - S21.G00.79.001\", celui ci doit être l'unique bloc \"Composant de base assujettie\" enfant du bloc \"Base assujettie - S21.G00.78\" auquel il est rattaché. ";

	/**
	 * Looked up through getFieldDescription with the block id S21.G00.78 and exposed only by
	 * getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * All descriptions and the element factory are resolved once here, so run does no model
	 * lookups of its own apart from creating a placeholder field.
	 */
	public RuleS21_G00_79_001_SIG_18(StandardAccessor modelAccessor) {

		context = modelAccessor.getBlockDescription("S21.G00.78");
		subject = modelAccessor.getFieldDescription("S21.G00.79.001");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.78");
		ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return RuleS21_G00_79_001_SIG_18.ID;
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
	 * The returned Iterable wraps a single stream, so only its first iterator() call can succeed;
	 * callers therefore call this method again for each traversal instead of reusing the result.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		Iterable<IMessageFieldAlphanum> s21_G00_79_001 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_79Stream = ctxtStream == null ? Stream.empty()
				: ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_79_001Stream = _s21_G00_79Stream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_79_001 = s21_G00_79_001Stream::iterator;
		return s21_G00_79_001;
	}

	/**
	 * The block's first line is the location given to a placeholder subject field when no real
	 * type field can be reported.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		IMessageBlock ctxt = context;
		int lineNumber = ctxt.getFirstLine();
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		return lineNumber;
	}

	/**
	 * Yields field 0 of one block when it is alphanumeric and null otherwise; a null block gives
	 * an empty stream and so also null.
	 */
	private IMessageFieldAlphanum s21_G00_79_001From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_79_001 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_79_001Stream = ctxtStream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_79_001 = s21_G00_79_001Stream.findFirst().orElse(null);
		return s21_G00_79_001;
	}

	@Override
	public IRuleResult run(IMessageBlock context) {

		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Collected into a list because both nested every loops below traverse the children, and a
		// stream could be traversed only once.
		Stream<IMessageBlock> s21_G00_79Stream = ctxtStream == null ? Stream.empty()
				: ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_79 = s21_G00_79Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_79Stream = ctxtStream1 == null ? Stream.empty()
				: ctxtStream1.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_79_001Stream = _s21_G00_79Stream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_79_001 = s21_G00_79_001Stream.collect(Collectors.toList());
		IRuleResult ruleResult = null;
		Boolean result = false;
		// a block coded "23" must be the only S21.G00.79 block under its S21.G00.78 parent
		result = Operators.every(s21_G00_79, new Predicate<IMessageBlock>() {

			@Override
			public boolean test(IMessageBlock outerBlock) {
				// Pair (outer, inner) fails only when outer is coded "23" and inner is a different
				// block. Example: children A "23" and B "01" give pair (A,B) false, so the whole
				// result is false. A lone child A "23" yields only pair (A,A), which passes.
				// Children coded "01" and "05" pass every pair.
				boolean result = Operators.every(s21_G00_79, new Predicate<IMessageBlock>() {

					@Override
					public boolean test(IMessageBlock innerBlock) {
						// The outer block's code is read again for each inner block, and blocks
						// are matched with ==, so two distinct block objects always count as
						// different.
						boolean result = BuiltinFunctions.isPresent(RuleS21_G00_79_001_SIG_18.this
								.s21_G00_79_001From(outerBlock))
								&& Operators.eq((IMessageField) RuleS21_G00_79_001_SIG_18.this.s21_G00_79_001From(outerBlock), "23")
										? outerBlock == innerBlock
										: true;
						return result;
					}

				});
				return result;
			}
		});
		// The shared IRule.SUCCESS value is returned on success instead of a new result object.
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			if (getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
						null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context,
						"Vous avez rattaché au même bloc \"Base assujettie - S21.G00.78\" plusieurs blocs \"Composant de base assujettie - S21.G00.79\" dont l'un d'entre eux contient une rubrique \"Type de composant de base assujettie - S21.G00.79.001\" renseignée avec le code \"23 - Sans composant de base assujettie en paie\". Ceci n'est pas admis.\n"
								+ "Si vous déclarez un bloc \"Composant de base assujettie - S21.G00.79\" avec le code \"23 - Sans composant de base assujettie en paie\" au niveau de la rubrique \"Type de composant de base assujettie - S21.G00.79.001\", celui ci doit être l'unique bloc \"Composant de base assujettie\" enfant du bloc \"Base assujettie - S21.G00.78\" auquel il est rattaché. ");
			} else {
				// Each getSubject call builds a fresh stream, so hasNext and next run on separate
				// iterators that both start at the first child. The field reported is therefore
				// the first child's type field, which need not be the one coded "23".
				IMessageField<?> subject = getSubject(context).iterator().hasNext()
						? getSubject(context).iterator().next()
						: null;
				// No child has an alphanumeric type field, so a field with a null value is created
				// and located at the parent block's first line to give the failure a position.
				if (subject == null) {
					subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
							new SequentialLocalizer(getSubjectBestLineNumber(context)));
					ruleResult = new RuleFailure(this, subject, context,
							"Vous avez rattaché au même bloc \"Base assujettie - S21.G00.78\" plusieurs blocs \"Composant de base assujettie - S21.G00.79\" dont l'un d'entre eux contient une rubrique \"Type de composant de base assujettie - S21.G00.79.001\" renseignée avec le code \"23 - Sans composant de base assujettie en paie\". Ceci n'est pas admis.\n"
									+ "Si vous déclarez un bloc \"Composant de base assujettie - S21.G00.79\" avec le code \"23 - Sans composant de base assujettie en paie\" au niveau de la rubrique \"Type de composant de base assujettie - S21.G00.79.001\", celui ci doit être l'unique bloc \"Composant de base assujettie\" enfant du bloc \"Base assujettie - S21.G00.78\" auquel il est rattaché. ");
				} else {
					ruleResult = new RuleFailure(this, subject, context,
							"Vous avez rattaché au même bloc \"Base assujettie - S21.G00.78\" plusieurs blocs \"Composant de base assujettie - S21.G00.79\" dont l'un d'entre eux contient une rubrique \"Type de composant de base assujettie - S21.G00.79.001\" renseignée avec le code \"23 - Sans composant de base assujettie en paie\". Ceci n'est pas admis.\n"
									+ "Si vous déclarez un bloc \"Composant de base assujettie - S21.G00.79\" avec le code \"23 - Sans composant de base assujettie en paie\" au niveau de la rubrique \"Type de composant de base assujettie - S21.G00.79.001\", celui ci doit être l'unique bloc \"Composant de base assujettie\" enfant du bloc \"Base assujettie - S21.G00.78\" auquel il est rattaché. ");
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
		return "S21.G00.79.001/SIG-18";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Callers must not ask this rule for its used data; the call always throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
