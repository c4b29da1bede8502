/*
 * Checks that, under one context block, period-type entries come in matching pairs. The child
 * blocks at index 6 of the context each carry a type code in field 0 and two dates in fields 1 and
 * 2. A reference date is read from field 4 of the block four parents above the context. Any child
 * with code "02" whose two dates fall in the reference month and year needs another child with
 * code "03" that has the same two dates, and the reverse. run builds these inputs from the
 * context, applies Operators.every over the children, and on failure returns a non-blocking
 * RuleFailure attached to the first field 0 found, or to a placeholder field.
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

public class RuleS21_G00_78_001_SIG_19 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Unique numeric id of this rule, returned by getUniqueId.
	 */
	public static final int ID = 486;

	public static final String MESSAGE = "Vous n'avez pas d\u00e9clar\u00e9, sous un m\u00eame bloc \"Versement individu - S21.G00.50\" parent, de blocs \"Base assujettie - S21.G00.78\" de type \"02 - assiette brute plafonn\u00e9e\" et \"03 - assiette brute d\u00e9plafonn\u00e9e\" portant des p\u00e9riodes de rattachement identiques et incluses dans le mois principal d\u00e9clar\u00e9. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_78_001_SIG_19(StandardAccessor modelAccessor) {
		super();

		// The context and subject descriptions are looked up once by id here and then handed out
		// unchanged by getContext and getSubject.
		this.context = modelAccessor.getBlockDescription("S21.G00.50");
		this.subject = modelAccessor.getFieldDescription("S21.G00.78.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);

		this.modelAccessor = modelAccessor;
		// Description returned by getDeepestAncestor; run itself reaches its reference date by
		// walking four parents up from the context.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");

		// A failure of this rule is reported as NOT_BLOCKING, while the companion date-order rule
		// is BLOCKING.
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;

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
	 * Gathers field 0 of every non-null child block at index 6, keeping only alphanumeric fields;
	 * a null context gives an empty sequence rather than null.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context) {

		IMessageBlock block = context;
		Iterable<IMessageFieldAlphanum> s21_G00_78_001 = null;

		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageBlock> _s21_G00_78Stream = (blockStream == null ? Stream.empty()
				: blockStream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull));
		Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = _s21_G00_78Stream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		// The Iterable wraps a single stream's iterator, so it can be walked only once; run calls
		// getSubject(context) again each time it needs a fresh iterator.
		s21_G00_78_001 = s21_G00_78_001Stream::iterator;

		return s21_G00_78_001;
	}

	/**
	 * Failures with no real subject field are located at the first line of the context block.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {

		IMessageBlock block = context;
		int lineNumber = block.getFirstLine();

		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);

		return lineNumber;
	}

	/**
	 * Returns field 0 of one child block if it is alphanumeric, or null when the block is null or
	 * the field is absent or of another type; the helpers for fields 1 and 2 below follow the same
	 * pattern for dates.
	 */
	private IMessageFieldAlphanum s21_G00_78_001From(final IMessageBlock block) {

		IMessageFieldAlphanum s21_G00_78_001 = null;

		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = blockStream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_78_001 = s21_G00_78_001Stream.findFirst().orElse(null);

		return s21_G00_78_001;
	}

	/**
	 * Date at index 1 of the given child block, or null; the pair check compares it between two
	 * children.
	 */
	private IMessageFieldDate s21_G00_78_002From(final IMessageBlock block) {

		IMessageFieldDate s21_G00_78_002 = null;

		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldDate> s21_G00_78_002Stream = blockStream.map(b -> b.getField(1))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		s21_G00_78_002 = s21_G00_78_002Stream.findFirst().orElse(null);

		return s21_G00_78_002;
	}

	/**
	 * Date at index 2 of the given child block, or null; checked the same way as the index 1 date.
	 */
	private IMessageFieldDate s21_G00_78_003From(final IMessageBlock block) {

		IMessageFieldDate s21_G00_78_003 = null;

		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldDate> s21_G00_78_003Stream = blockStream.map(b -> b.getField(2))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		s21_G00_78_003 = s21_G00_78_003Stream.findFirst().orElse(null);

		return s21_G00_78_003;
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageBlock root = block;
		Stream<IMessageBlock> blockStream = block == null ? Stream.<IMessageBlock>empty() : Stream.of(block);
		Stream<IMessageBlock> s21_G00_78Stream = (blockStream == null ? Stream.empty()
				: blockStream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull));
		// Collected into a list because the nested every and some calls walk the children many
		// times, which a single-use stream could not support.
		Iterable<IMessageBlock> s21_G00_78 = s21_G00_78Stream.collect(Collectors.toList());
		Stream<IMessageBlock> blockStream2 = block == null ? Stream.<IMessageBlock>empty() : Stream.of(block);
		Stream<IMessageBlock> _s21_G00_78Stream = (blockStream2 == null ? Stream.empty()
				: blockStream2.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull));
		Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = _s21_G00_78Stream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_78_001 = s21_G00_78_001Stream.collect(Collectors.toList());
		Stream<IMessageBlock> blockStream3 = block == null ? Stream.<IMessageBlock>empty() : Stream.of(block);
		Stream<IMessageBlock> _s21_G00_78Stream2 = (blockStream3 == null ? Stream.empty()
				: blockStream3.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull));
		Stream<IMessageFieldDate> s21_G00_78_002Stream = _s21_G00_78Stream2.map(b -> b.getField(1))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		Iterable<IMessageFieldDate> s21_G00_78_002 = s21_G00_78_002Stream.collect(Collectors.toList());
		// Climbs four parents from the context, dropping the chain as soon as a parent is null, so
		// a shallower tree leaves the reference date null.
		Stream<IMessageBlock> blockStream4 = block == null ? Stream.<IMessageBlock>empty() : Stream.of(block);
		Stream<IMessageBlock> _s21_G00_30Stream = blockStream4.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		// Reference date shared by every comparison below; only its month and year are used.
		IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
		Stream<IMessageBlock> blockStream5 = block == null ? Stream.<IMessageBlock>empty() : Stream.of(block);
		Stream<IMessageBlock> _s21_G00_78Stream3 = (blockStream5 == null ? Stream.empty()
				: blockStream5.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull));
		Stream<IMessageFieldDate> s21_G00_78_003Stream = _s21_G00_78Stream3.map(b -> b.getField(2))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		Iterable<IMessageFieldDate> s21_G00_78_003 = s21_G00_78_003Stream.collect(Collectors.toList());

		IRuleResult ruleResult = null;
		Boolean result = false;

		// Each child must pass both halves: an "02" entry in the reference month needs an "03"
		// partner, and an "03" entry needs an "02" partner.
		result = Operators.every(s21_G00_78, new Predicate<IMessageBlock>() {

			@Override
			public boolean test(IMessageBlock first) {

				// A child escapes this half if it is not "02", or if either date falls outside the
				// reference month and year; for example, with a reference date in March and an
				// "02" entry running from March 1 to March 31, a partner is required, but not for
				// one starting in February.
				boolean result = (!Operators.eq((IMessageField) s21_G00_78_001From(first), "02")
						|| !Operators.eq(BuiltinFunctions
								.monthAndYear(s21_G00_78_002From(first) == null ? null : s21_G00_78_002From(first)),
								BuiltinFunctions.monthAndYear(s20_G00_05_005 == null ? null : s20_G00_05_005))
						|| !Operators.eq(BuiltinFunctions
								.monthAndYear(s21_G00_78_003From(first) == null ? null : s21_G00_78_003From(first)),
								BuiltinFunctions.monthAndYear(s20_G00_05_005 == null ? null : s20_G00_05_005))
						|| Operators.some(s21_G00_78, new Predicate<IMessageBlock>() {

							@Override
							public boolean test(IMessageBlock second) {

								// The identity check stops a child from pairing with itself, and
								// both dates must be equal between the two children, not merely in
								// the same month.
								boolean result = (first != second
										&& Operators.eq((IMessageField) s21_G00_78_001From(second), "03")
										&& Operators.eq((IMessageField) s21_G00_78_002From(first),
												(IMessageField) s21_G00_78_002From(second))
										&& Operators.eq((IMessageField) s21_G00_78_003From(first),
												(IMessageField) s21_G00_78_003From(second)));
								return result;
							}

						}))
						&& (!Operators.eq((IMessageField) s21_G00_78_001From(first), "03")
								|| !Operators.eq(BuiltinFunctions
										.monthAndYear(s21_G00_78_002From(first) == null ? null : s21_G00_78_002From(first)),
										BuiltinFunctions.monthAndYear(s20_G00_05_005 == null ? null : s20_G00_05_005))
								|| !Operators.eq(BuiltinFunctions.monthAndYear(s21_G00_78_003From(first) == null ? null : s21_G00_78_003From(first)),
										BuiltinFunctions.monthAndYear(s20_G00_05_005 == null ? null : s20_G00_05_005))
								|| Operators.some(s21_G00_78, new Predicate<IMessageBlock>() {

									@Override
									public boolean test(IMessageBlock second) {

										boolean result = (first != second
												&& Operators.eq((IMessageField) s21_G00_78_001From(second), "02")
												&& Operators.eq((IMessageField) s21_G00_78_002From(first),
														(IMessageField) s21_G00_78_002From(second))
												&& Operators.eq((IMessageField) s21_G00_78_003From(first),
														(IMessageField) s21_G00_78_003From(second)));
										return result;
									}

								}));
				return result;
			}

		});

		// Success needs no subject; on failure the code picks a field to attach the message to.
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {

			IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(
					getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, ((MESSAGE)));
		} else {

			// Attaches the failure to field 0 of the first child found, not necessarily the child
			// that failed the pair check.
			IMessageField<?> subject = getSubject(context).iterator().hasNext()
					? getSubject(context).iterator().next()
					: null;

			if (subject == null) {

				// With no child fields present, a placeholder field for the subject description is
				// created with a null value at the context's first line.
				subject = (IMessageField) messageElementFactory.createMessageField(
						getSubject().getFullQualifiedId(), null,
						new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, ((MESSAGE)));
			} else {

				ruleResult = new RuleFailure(this, subject, context, ((MESSAGE)));
			}
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Rule code made of the subject field id and the check label.
		return "S21.G00.78.001/SIG-19";
	}

	/**
	 * Always throws, so callers cannot ask this rule which fields it reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
