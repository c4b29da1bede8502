/*
 * Checks a blocking rule on a message block: among the child blocks in list 4 of the context, no
 * two distinct blocks may share the field-3 value while also sharing the field-0 value. run
 * gathers those child blocks and compares every pair using the s21_G00_86_001From and
 * s21_G00_86_005From helpers. On failure it reports the first field 0 found under the context. If
 * no such field exists, it reports a synthesized empty field placed at the context's first line.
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

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_86_001_CCH_13 implements IRuleWithId, StructureConstants {

	/**
	 * Fixed to BLOCKING in the constructor and returned by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	private final StandardAccessor modelAccessor;
	/**
	 * Looked up with getFieldDescription using the same identifier as the context block.
	 */
	private final MessageElementDescription deepestAncestor;

	/**
	 * Resolves all descriptions once from the accessor, so a rule instance is tied to that model.
	 */
	public RuleS21_G00_86_001_CCH_13(StandardAccessor modelAccessor) {
		this.context = modelAccessor
				.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor
				.getFieldDescription("S21.G00.86.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor
				.getFieldDescription("S21.G00.30");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * Same value as the ID constant.
	 */
	public int getUniqueId() {
		return 552;
	}

	@Override
	public BlockDescription getContext() {
		return this.context;
	}

	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Yields field 0 of each non-null child block in list 4 of the context, skipping fields that
	 * are not alphanumeric. The result wraps a single stream through a method reference, so the
	 * Iterable supports only one iterator() call; callers must call this method again for each new
	 * iteration.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(
			IMessageBlock context) {
		final IMessageBlock ctxt = context;
		Iterable<IMessageFieldAlphanum> s21_G00_86_001 = null;

		// A null context gives an empty stream, and so an empty Iterable, instead of throwing.
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty()
				: Stream.of(ctxt);

		final Stream<IMessageBlock> _s21_G00_86Stream = ctxtStream == null ? Stream.empty()
				: ctxtStream.map(b -> b.getBlock(4))
						.flatMap(java.util.Collection::stream)
						.filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> s21_G00_86_001Stream;
		s21_G00_86_001Stream = _s21_G00_86Stream
				.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		s21_G00_86_001 = s21_G00_86_001Stream::iterator;
		return s21_G00_86_001;
	}

	/**
	 * Returns the context's first line, used to place a synthesized subject field when no real one
	 * can be reported.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		final IMessageBlock ctxt = context;
		int lineNumber = ctxt.getFirstLine();

		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty()
				: Stream.of(ctxt);

		return lineNumber;
	}
	
	

	/**
	 * Takes field 0 of a single block, or null when the block is null or the field is absent or
	 * not alphanumeric.
	 */
	private IMessageFieldAlphanum s21_G00_86_001From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_86_001 = null;

		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty()
				: Stream.of(ctxt);

		final Stream<IMessageFieldAlphanum> s21_G00_86_001Stream = ctxtStream
				.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		s21_G00_86_001 = s21_G00_86_001Stream.findFirst().orElse(null);
		return s21_G00_86_001;
	}
	/**
	 * Works like s21_G00_86_001From, but reads field 3.
	 */
	private IMessageFieldAlphanum s21_G00_86_005From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_86_005 = null;

		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty()
				: Stream.of(ctxt);

		final Stream<IMessageFieldAlphanum> s21_G00_86_005Stream = ctxtStream
				.map(b -> b.getField(3))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		s21_G00_86_005 = s21_G00_86_005Stream.findFirst().orElse(null);
		return s21_G00_86_005;
	}
	
	
	
	
	/**
	 * A null context yields no child blocks, so the pair check passes and SUCCESS is returned.
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
		final IMessageBlock ctxt = context;
		final IMessageBlock root = ctxt;

		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty()
				: Stream.of(ctxt);

		final Stream<IMessageBlock> s21_G00_86Stream = ctxtStream == null ? Stream.empty()
				: ctxtStream.map(b -> b.getBlock(4))
						.flatMap(java.util.Collection::stream)
						.filter(Objects::nonNull);
		// Collected into a list because the nested check walks it once for each block, and a bare
		// stream could be consumed only once.
		final Iterable<IMessageBlock> s21_G00_86 = s21_G00_86Stream
				.collect(Collectors.toList());
		
		
		final Stream<IMessageBlock> ctxtStreamForValues = ctxt == null ? Stream.empty()
				: Stream.of(ctxt);

		final Stream<IMessageBlock> _s21_G00_86StreamForValues = ctxtStreamForValues == null ? Stream.empty()
				: ctxtStreamForValues.map(b -> b.getBlock(4))
						.flatMap(java.util.Collection::stream)
						.filter(Objects::nonNull);
		
		final Stream<IMessageFieldAlphanum> s21_G00_86_005Stream = _s21_G00_86StreamForValues
				.map(b -> b.getField(3))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
			
		final Iterable<IMessageFieldAlphanum> s21_G00_86_005 = s21_G00_86_005Stream.collect(Collectors.toList())
				;
		
		final Stream<IMessageBlock> ctxtStreamForNames = ctxt == null ? Stream.empty()
				: Stream.of(ctxt);

		final Stream<IMessageBlock> _s21_G00_86StreamForNames = ctxtStreamForNames == null ? Stream.empty()
				: ctxtStreamForNames.map(b -> b.getBlock(4))
						.flatMap(java.util.Collection::stream)
						.filter(Objects::nonNull);
		
		final Stream<IMessageFieldAlphanum> s21_G00_86_001Stream = _s21_G00_86StreamForNames
				.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
			
		final Iterable<IMessageFieldAlphanum> s21_G00_86_001 = s21_G00_86_001Stream.collect(Collectors.toList())
				;
		
		


		IRuleResult ruleResult = null;

		// Two distinct S21.G00.86 blocks with equal S21.G00.86.005 values must have different S21.G00.86.001 values
		Boolean result = false;
		// Operators.every is applied to the same list at two levels, pairing each block with each
		// block of the list, so the work grows with the square of the block count.
		result = Operators.every(s21_G00_86, new Predicate<IMessageBlock>() {
			public boolean test(IMessageBlock first) {
				boolean result = Operators.every(s21_G00_86, new Predicate<IMessageBlock>() {
					public boolean test(IMessageBlock second) {
						// Identity comparison skips a block paired with itself, so duplicates are
						// found only between distinct objects. Example: A(field3="01", field0="X")
						// and B(field3="01", field0="X") gives eq true and neq false, so the rule
						// fails. If B has field3="02", the pair passes whatever field 0 holds.
						boolean result = (first!=second) ?
								Operators.eq(s21_G00_86_005From(first), s21_G00_86_005From(second))
								?Operators.neq(s21_G00_86_001From(first), s21_G00_86_001From(second))
								: true : true;
						return result;

					};
				});
				return result;

			};
		});
		
		// The failure branches below differ only in which subject field the RuleFailure points to.
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			IMessageField<?> subject = this.messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// getSubject is called twice on purpose: each call builds a new stream, so the second
			// iterator starts again at the first field.
			IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
			// No child block carries an alphanumeric field 0, so a field with a null value is made
			// at the context's first line to locate the error.
			if (subject == null) {
				subject = this.messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
						new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			}
		}

		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	/**
	 * Matches getUniqueId.
	 */
	public static final int ID = 552;

	/**
	 * User-facing text attached to every RuleFailure this rule produces.
	 */
	public static final String MESSAGE = "Vous avez renseigné plusieurs anciennetés de même type pour un même contrat et un même individu. Ceci n'est pas admis.";

	@Override
	public String getCode() {
		return "S21.G00.86.001/CCH-13";
	}

	/**
	 * Always throws UnsupportedOperationException.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
