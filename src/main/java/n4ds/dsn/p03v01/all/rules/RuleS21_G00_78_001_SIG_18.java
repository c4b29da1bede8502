/*
 * Checks one message block by reading two groups of alphanumeric fields out of its nested child
 * blocks, and passes unless the first group meets the `Operators.eq` check against "CRPNPAC" while
 * the second group fails the `Operators.in` check against "41"/"42". The constructor resolves
 * descriptions from the `StandardAccessor` once. `run` builds both field lists from fresh streams
 * and evaluates the two checks. On failure it builds a `RuleFailure` that points at the first
 * subject field it finds, or at a field created at the block's first line.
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
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

// @formatter:off
public class RuleS21_G00_78_001_SIG_18 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric identifier returned by `getUniqueId`.
	 */
	public final static int ID = 485;
	/**
	 * Text attached to every `RuleFailure` this rule builds.
	 */
	public final static String MESSAGE =
			"Vous avez déclaré un salarié affilié à la CRPNPAC pour le régime de retraite complémentaire sans déclarer de base assujettie de type \"41 - CRPNPAC - Assiette soumise au taux normal (non-plafonnée)\" ou \"42 - CRPNPAC - Assiette soumise au taux majoré (non-plafonnée). Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Every description is resolved here from fixed identifiers, so the accessor must know
	 * "S21.G00.30" and "S21.G00.78.001" before the rule is built. Failures are reported as
	 * `NOT_BLOCKING`.
	 */
	public RuleS21_G00_78_001_SIG_18(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.78.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// The same identifier as `context` is looked up, but through `getFieldDescription` rather
		// than `getBlockDescription`.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}

	@Override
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
	 * Walks context, then the children at block index 3, then their children at block index 6,
	 * then field 0. Nulls and non-alphanumeric fields are dropped along the way.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
		IMessageBlock b_context = context;
		Iterable<IMessageFieldAlphanum> s21_G00_78_001 = null;

		Stream<IMessageBlock> ctxtStream = b_context == null ? Stream.empty() : Stream.of(b_context);
		Stream<IMessageBlock> __s21_G00_50 =
				ctxtStream == null ? Stream.empty()
						: ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
								.filter(Objects::nonNull);
		Stream<IMessageBlock> __s21_G00_78 =
				__s21_G00_50.map(b -> b.getBlock(6)).flatMap(Collection::stream)
						.filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_78_001Stream =
				__s21_G00_78.map(b -> b.getField(0))
						.filter(IMessageFieldAlphanum.class::isInstance)
						.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// The returned `Iterable` wraps a single stream, so it can be iterated only once; a second
		// `iterator()` call on it would throw `IllegalStateException`. Callers therefore call this
		// method again for each new pass.
		s21_G00_78_001 = s21_G00_78_001Stream::iterator;

		return s21_G00_78_001;
	}

	private int getSubjectBestLineNumber(IMessageBlock context) {
		IMessageBlock b_context = context;
		// Reads `getFirstLine` directly from the block. This line number places a field that is
		// created when no real subject field exists.
		int lineNumber = b_context.getFirstLine();
		Stream<IMessageBlock> ctxtStream = b_context == null ? Stream.empty() : Stream.of(b_context);

		return lineNumber;
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock b_context = context;
		IRuleResult ruleResult = null;
		IMessageBlock b_root = b_context;
		// Collects field 0 of the children at block index 7 under the children at block index 2.
		// The result is collected into a `List`, so it can be scanned more than once.
		Iterable<IMessageFieldAlphanum> s21_G00_71_002;

		Stream<IMessageBlock> ctxtStream = b_root == null ? Stream.empty() : Stream.of(b_root);
		Stream<IMessageBlock> __s21_G00_40 =
				ctxtStream == null ? Stream.empty()
						: ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
								.filter(Objects::nonNull);
		Stream<IMessageBlock> __s21_G00_71 =
				__s21_G00_40.map(b -> b.getBlock(7)).flatMap(Collection::stream)
						.filter(Objects::nonNull);
		s21_G00_71_002 =
				__s21_G00_71.map(b -> b.getField(0))
						.filter(IMessageFieldAlphanum.class::isInstance)
						.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull)
						.collect(Collectors.toList());
		Iterable<IMessageFieldAlphanum> s21_G00_78_001;

		// A new stream is needed because `ctxtStream` was already consumed by the collection
		// above.
		Stream<IMessageBlock> ctxtStream1 = b_root == null ? Stream.empty() : Stream.of(b_root);
		Stream<IMessageBlock> __s21_G00_50 =
				ctxtStream1 == null ? Stream.empty()
						: ctxtStream1.map(b -> b.getBlock(3)).flatMap(Collection::stream)
								.filter(Objects::nonNull);
		Stream<IMessageBlock> __s21_G00_78 =
				__s21_G00_50.map(b -> b.getBlock(6)).flatMap(Collection::stream)
						.filter(Objects::nonNull);
		s21_G00_78_001 =
				__s21_G00_78.map(b -> b.getField(0))
						.filter(IMessageFieldAlphanum.class::isInstance)
						.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull)
						.collect(Collectors.toList());

		Boolean result = false;
		{
			// The second check runs only when the first returns true. When the first is false,
			// `result` is true and the rule succeeds. Example: if the index-2/index-7 path yields
			// no fields, the "41"/"42" list is never examined and the outcome is `IRule.SUCCESS`.
			result =
					Operators.some(s21_G00_71_002, new Predicate<IMessageFieldAlphanum>() {
						@Override
						public boolean test(final IMessageFieldAlphanum field) {
							boolean result = Operators.eq((IMessageField) field, "CRPNPAC");
							return result;
						}
					}) ?
							Operators.some(s21_G00_78_001, new Predicate<IMessageFieldAlphanum>() {
								@Override
								public boolean test(final IMessageFieldAlphanum field) {
									boolean result = Operators.in((IMessageField) field, Arrays.asList("41", "42"));
									return result;
								}
							}) : true;
		}

		if (result.booleanValue() == true) {
			ruleResult =
					IRule.SUCCESS;
		} else {
			if (Objects.isNull(getSubject(context))) {
				IMessageField<?> subject;
				subject =
						(IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
								null, new SequentialLocalizer(getSubjectBestLineNumber(context)));

				ruleResult =
						new RuleFailure(this, subject,
								context,
								MESSAGE);
			} else {
				IMessageField<?> subject;
				// Each `getSubject` call builds a new stream, so calling `iterator()` on two
				// separate calls is valid here. The second call re-reads the same first field.
				subject =
						(getSubject(context).iterator().hasNext() ?
								(IMessageField<?>) getSubject(context).iterator().next() : null);
				// A `null` here means the subject path yielded no field. A placeholder field is
				// then created with a `null` value at the block's first line, so the failure still
				// carries a location.
				if (Objects.isNull(subject)) {
					subject =
							(IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
									null, new SequentialLocalizer(getSubjectBestLineNumber(context)));

					ruleResult =
							new RuleFailure(this, subject,
									context,
									MESSAGE);
				} else {

					// The failure points at the first real subject field found.
					ruleResult =
							new RuleFailure(this, subject,
									context,
									MESSAGE);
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
		// Code of the form "field id/rule name" that identifies this check.
		return "S21.G00.78.001/SIG-18";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
