/*
 * Checks, for one contract block, that no suspension starts after the contract's end date. run
 * takes the first child in slot 3 as the end-of-contract block and the children in slot 4 as
 * suspensions. It then applies Operators.every twice, the outer call over the end block and the
 * inner call over the suspension list. The per-pair predicate requires suspension date ≤ end date
 * unless a date is missing, the end reason at field 1 is "099", or the suspension reason at field
 * 0 is "998". The From helpers each read one typed field from a given block, and the predicate
 * calls them for every pair. On failure the first suspension date in the block is reported, or a
 * placeholder located at the contract block's first line.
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
 * Vous avez déclaré une suspension de contrat avec un motif de suspension différent de « 998 - Annulation » et une date de début de suspension supérieure à la date de fin du contrat dont le motif de la rupture du contrat est différent de « 099 - Annulation ». Ceci n'est pas admis.
 */
public class RuleS21_G00_65_002_CCH_13 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 456;
	public static final String MESSAGE = "Vous avez déclaré une suspension de contrat avec un motif de suspension différent de « 998 - Annulation » et une date de début de suspension supérieure à la date de fin du contrat dont le motif de la rupture du contrat est différent de « 099 - Annulation ». Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_65_002_CCH_13(StandardAccessor modelAccessor) {
		// Unlike the subject field, the context is the contract block, so a single run sees all of
		// its suspensions together.
		context = modelAccessor.getBlockDescription("S21.G00.40");
		subject = modelAccessor.getFieldDescription("S21.G00.65.002");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Lazily gathers field 1 of each slot-4 child that is a date, and never returns null. Each
	 * call builds a fresh stream, and a Java stream can be consumed only once, so an Iterable
	 * returned here supports a single iterator() call.
	 */
	private Iterable<IMessageFieldDate> getSubject(IMessageBlock context) {
		IMessageBlock block = context;
		Iterable<IMessageFieldDate> s21_G00_65_002 = null;
		Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageBlock> blockStream2 = blockStream1 == null ? Stream.empty() : blockStream1.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldDate> s21_G00_65_002Stream  =
				blockStream2.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).
						map(IMessageFieldDate.class::cast).
						filter(Objects::nonNull);
		s21_G00_65_002 = s21_G00_65_002Stream::iterator;
		return s21_G00_65_002;
	}

	/**
	 * Returns the contract block's first line; context must not be null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		IMessageBlock block = context;
		int lineNumber = block.getFirstLine();
		Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
		return lineNumber;
	}

	/**
	 * Each From helper wraps one block in a stream, takes one field by index and keeps it only if
	 * it has the expected type. A null block, a missing field or a type mismatch all give null,
	 * which the predicate then treats as absent.
	 */
	private IMessageFieldDate s21_G00_62_001From(IMessageBlock block) {
		IMessageFieldDate s21_G00_62_001 = null;
		Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldDate> s21_G00_62_001Stream  =
				blockStream1.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).
						map(IMessageFieldDate.class::cast).
						filter(Objects::nonNull);
		s21_G00_62_001 = s21_G00_62_001Stream.findFirst().orElse(null);
		return s21_G00_62_001;
	}

	/**
	 * Field 1 of an end-of-contract block, read as text and compared against "099".
	 */
	private IMessageFieldAlphanum s21_G00_62_002From(IMessageBlock block) {
		IMessageFieldAlphanum s21_G00_62_002 = null;
		Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldAlphanum> s21_G00_62_002Stream  =
				blockStream1.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).
						map(IMessageFieldAlphanum.class::cast).
						filter(Objects::nonNull);
		s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
		return s21_G00_62_002;
	}

	/**
	 * Field 0 of a suspension block, compared against "998".
	 */
	private IMessageFieldAlphanum s21_G00_65_001From(IMessageBlock block) {
		IMessageFieldAlphanum s21_G00_65_001 = null;
		Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldAlphanum> s21_G00_65_001Stream  =
				blockStream1.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).
						map(IMessageFieldAlphanum.class::cast).
						filter(Objects::nonNull);
		s21_G00_65_001 = s21_G00_65_001Stream.findFirst().orElse(null);
		return s21_G00_65_001;
	}

	/**
	 * Field 1 of a suspension block, the date checked against the end date.
	 */
	private IMessageFieldDate s21_G00_65_002From(IMessageBlock block) {
		IMessageFieldDate s21_G00_65_002 = null;
		Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldDate> s21_G00_65_002Stream  =
				blockStream1.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).
						map(IMessageFieldDate.class::cast).
						filter(Objects::nonNull);
		s21_G00_65_002 = s21_G00_65_002Stream.findFirst().orElse(null);
		return s21_G00_65_002;
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageBlock rootBlock = block;
		Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
		// Slot 3 may hold several children, but only the first is kept. With none, the value is
		// null and is passed to Operators.every as such.
		Stream<IMessageBlock> s21_G00_62Stream  =
				blockStream1.map(b -> b.getBlock(3)).flatMap(Collection::stream).
						filter(Objects::nonNull);
		IMessageBlock s21_G00_62 = s21_G00_62Stream.findFirst().orElse(null);
		Stream<IMessageBlock> blockStream2 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageBlock> blockStream3 = blockStream2 == null ? Stream.empty() : blockStream2.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		// All non-null slot-4 children are collected eagerly into a list, so the inner every can
		// walk them again for each end block.
		Iterable<IMessageBlock> s21_G00_65 = blockStream3.collect(Collectors.toList());
		Stream<IMessageBlock> blockStream4 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageBlock> _s21_G00_62Stream  =
				blockStream4.map(b -> b.getBlock(3)).flatMap(Collection::stream).
						filter(Objects::nonNull);
		Stream<IMessageFieldDate> s21_G00_62_001Stream  =
				_s21_G00_62Stream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).
						map(IMessageFieldDate.class::cast).
						filter(Objects::nonNull);
		IMessageFieldDate s21_G00_62_001 = s21_G00_62_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> blockStream5 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageBlock> blockStream6 = blockStream5 == null ? Stream.empty() : blockStream5.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldDate> s21_G00_65_002Stream  =
				blockStream6.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).
						map(IMessageFieldDate.class::cast).
						filter(Objects::nonNull);
		Iterable<IMessageFieldDate> s21_G00_65_002 = s21_G00_65_002Stream.collect(Collectors.toList());
		Stream<IMessageBlock> blockStream7 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageBlock> _s21_G00_62Stream1  =
				blockStream7.map(b -> b.getBlock(3)).flatMap(Collection::stream).
						filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_62_002Stream  =
				_s21_G00_62Stream1.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).
						map(IMessageFieldAlphanum.class::cast).
						filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
		Stream<IMessageBlock> blockStream8 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageBlock> blockStream9 = blockStream8 == null ? Stream.empty() : blockStream8.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_65_001Stream  =
				blockStream9.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).
						map(IMessageFieldAlphanum.class::cast).
						filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_65_001 = s21_G00_65_001Stream.collect(Collectors.toList());
		IRuleResult ruleResult = null;
		Boolean result = false;
		// result is whatever Operators.every returns for the end block, given a predicate that
		// itself applies Operators.every over the suspension list.
		result = Operators.every(s21_G00_62, new java.util.function.Predicate<IMessageBlock>() {

			@Override
			public boolean test(final IMessageBlock x) {
				boolean result = Operators.every(s21_G00_65, new Predicate<IMessageBlock>() {

					@Override
					public boolean test(final IMessageBlock y) {
						// Example: take a suspension whose reason is not "998", starting one day
						// after an end date whose reason is not "099"; le is false, so the rule
						// fails. The same dates pass if either reason code matches, and equal
						// dates pass because le admits equality.
						boolean result = BuiltinFunctions.isPresent(s21_G00_62_001From(x)) && BuiltinFunctions.isPresent(s21_G00_65_002From(y)) && Operators.neq(s21_G00_62_002From(x), "099") && Operators.neq(s21_G00_65_001From(y), "998") ? Operators.le(s21_G00_65_002From(y), s21_G00_62_001From(x)) : true;
						return result;
					}
				});
				return result;
			}
		});
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			IMessageField<?> subject = null;
			// Each getSubject call returns a fresh Iterable, so hasNext and next need two separate
			// calls. The field reported is the first suspension date in the block, not necessarily
			// the one whose pair failed.
			subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
			if (subject == null) {
				// With no readable suspension date, a valueless field built from the subject
				// description is placed at the contract block's first line.
				subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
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

	@Override
	public String getCode() {
		return "S21.G00.65.002/CCH-13";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Exposes the description looked up from S21.G00.40, the same identifier used for the context
	 * block.
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
