/*
 * Checks, for one parent block, that the child blocks in its child group 0 are covered by a
 * companion block whose field at index 1 equals "50". run collects the child blocks. For each
 * child block whose index-1 field is not "50", it looks for a different child block with equal
 * fields at indices 0, 3, 4 and 10 and an index-1 value of "50". The private ...From helpers each
 * read one field of one block for those comparisons. If any child block lacks such a partner, the
 * rule fails and reports the index-0 field of the first child block, or a placeholder field at the
 * parent block's first line when there is no child block.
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

public class RuleS89_G00_92_001_CCH_15 implements IRuleWithId, StructureConstants {
	/**
	 * Set once in the constructor to BLOCKING and returned by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;

	/**
	 * Parent block description, looked up by identifier in the constructor and exposed through
	 * getContext.
	 */
	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identifier returned by getUniqueId; the textual code comes separately from getCode.
	 */
	public final static int ID = 664;

	/**
	 * Failure text attached to every RuleFailure that run builds.
	 */
	public final static String MESSAGE =
		"Au moins un bloc \"Bases spécifiques individu non salarié - S89.G00.92\" portant la valeur \"50 - Assiette brute déplafonnée\" au niveau de la rubrique \"Code de base spécifique - S89.G00.92.002\" doit être déclaré pour un même type de code de base spécifique (S89.G00.92.001) déclaré, une même date de début de période de rattachement (S89.G00.92.004), une même date de fin de période de rattachement (S89.G00.92.005), une même date de versement (S89.G00.92.011) et un même individu non salarié (S89.G00.91).";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Resolves all descriptions from the accessor once, at construction. The factory built here is
	 * what run later uses to create placeholder subject fields.
	 */
	public RuleS89_G00_92_001_CCH_15(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.91");
		this.subject = modelAccessor.getFieldDescription("S89.G00.92.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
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
	 * Lazily lists the index-0 field of each child block in child group 0, skipping null blocks
	 * and fields that are not alphanumeric. The returned Iterable wraps a single stream, so it can
	 * be iterated only once; run calls this method again for each iterator it needs. A null block
	 * gives an empty sequence, and the result itself is never null.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;

		Iterable<IMessageFieldAlphanum> s89_G00_92_001 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> s89_G00_92_002Stream = (ctxtStream == null ? Stream.empty() : ctxtStream.

			map(b -> b.getBlock(0)).

			flatMap(Collection::stream).

			filter(Objects::nonNull)
		);

		Stream<IMessageFieldAlphanum> s89_G00_92_001Stream = s89_G00_92_002Stream.

			map(b -> b.getField(0)).

			filter(IMessageFieldAlphanum.class::isInstance).

			map(IMessageFieldAlphanum.class::cast).

			filter(Objects::nonNull);

		s89_G00_92_001 = s89_G00_92_001Stream::iterator;

		return s89_G00_92_001;
	}

	/**
	 * Line used to position a placeholder subject: the first line of the given block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		IMessageBlock ctxt = context;

		int lineNumber;
		lineNumber = ctxt.getFirstLine();
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		return lineNumber;
	}

	/**
	 * Returns the alphanumeric field at index 0 of the block, or null when the block is null or
	 * that field is missing or of another type. run compares this value between two child blocks.
	 */
	private IMessageFieldAlphanum s89_G00_92_001From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s89_G00_92_001 = null;

		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s89_G00_92_001Stream = ctxtStream.

			map(b -> b.getField(0)).

			filter(IMessageFieldAlphanum.class::isInstance).

			map(IMessageFieldAlphanum.class::cast).

			filter(Objects::nonNull);
		s89_G00_92_001 = s89_G00_92_001Stream.findFirst().orElse(null);
		return s89_G00_92_001;
	}

	/**
	 * Same lookup at index 1; run tests this value against "50" for both the checked block and its
	 * candidate partner.
	 */
	private IMessageFieldAlphanum s89_G00_92_002From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s89_G00_92_002 = null;

		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s89_G00_92_002Stream = ctxtStream.

			map(b -> b.getField(1)).

			filter(IMessageFieldAlphanum.class::isInstance).

			map(IMessageFieldAlphanum.class::cast).

			filter(Objects::nonNull);
		s89_G00_92_002 = s89_G00_92_002Stream.findFirst().orElse(null);
		return s89_G00_92_002;
	}

	/**
	 * Date field at index 3, or null; the first of three dates that must match between a block and
	 * its partner.
	 */
	private IMessageFieldDate s89_G00_92_004From(IMessageBlock ctxt) {
		IMessageFieldDate s89_G00_92_004 = null;

		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s89_G00_92_004Stream = ctxtStream.

			map(b -> b.getField(3)).

			filter(IMessageFieldDate.class::isInstance).

			map(IMessageFieldDate.class::cast).

			filter(Objects::nonNull);
		s89_G00_92_004 = s89_G00_92_004Stream.findFirst().orElse(null);
		return s89_G00_92_004;
	}

	/**
	 * Date field at index 4, or null, compared the same way.
	 */
	private IMessageFieldDate s89_G00_92_005From(IMessageBlock ctxt) {
		IMessageFieldDate s89_G00_92_005 = null;

		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s89_G00_92_005Stream = ctxtStream.

			map(b -> b.getField(4)).

			filter(IMessageFieldDate.class::isInstance).

			map(IMessageFieldDate.class::cast).

			filter(Objects::nonNull);
		s89_G00_92_005 = s89_G00_92_005Stream.findFirst().orElse(null);
		return s89_G00_92_005;
	}

	/**
	 * Date field at index 10, or null, the last of the matched dates.
	 */
	private IMessageFieldDate s89_G00_92_011From(IMessageBlock ctxt) {
		IMessageFieldDate s89_G00_92_011 = null;

		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s89_G00_92_011Stream = ctxtStream.

			map(b -> b.getField(10)).

			filter(IMessageFieldDate.class::isInstance).

			map(IMessageFieldDate.class::cast).

			filter(Objects::nonNull);
		s89_G00_92_011 = s89_G00_92_011Stream.findFirst().orElse(null);
		return s89_G00_92_011;
	}

	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;

		IMessageBlock root = ctxt;

		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		// Takes the child blocks of group 0 by flattening the collection returned by getBlock(0)
		// and dropping null entries. They are collected into a list because the predicates below
		// walk it once per child block.
		Stream<IMessageBlock> s89_G00_92_002Stream = (ctxtStream == null ? Stream.empty() : ctxtStream.

			map(b -> b.getBlock(0)).

			flatMap(Collection::stream).

			filter(Objects::nonNull)
		);

		Iterable<IMessageBlock> s89_G00_92 = s89_G00_92_002Stream.

			collect(Collectors.toList());
		// Each list is built from a new stream over the context, since a Java stream can be
		// consumed only once.
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> s89_G00_92_1Stream = (ctxtStream1 == null ? Stream.empty() : ctxtStream1.

			map(b -> b.getBlock(0)).

			flatMap(Collection::stream).

			filter(Objects::nonNull)
		);

		Stream<IMessageFieldAlphanum> s89_G00_92_0021Stream = s89_G00_92_1Stream.

			map(b -> b.getField(1)).

			filter(IMessageFieldAlphanum.class::isInstance).

			map(IMessageFieldAlphanum.class::cast).

			filter(Objects::nonNull);

		Iterable<IMessageFieldAlphanum> s89_G00_92_002 = s89_G00_92_0021Stream.

			collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> s89_G00_92_2Stream = (ctxtStream2 == null ? Stream.empty() : ctxtStream2.

			map(b -> b.getBlock(0)).

			flatMap(Collection::stream).

			filter(Objects::nonNull)
		);

		Stream<IMessageFieldAlphanum> s89_G00_92_0012Stream = s89_G00_92_2Stream.

			map(b -> b.getField(0)).

			filter(IMessageFieldAlphanum.class::isInstance).

			map(IMessageFieldAlphanum.class::cast).

			filter(Objects::nonNull);

		Iterable<IMessageFieldAlphanum> s89_G00_92_001 = s89_G00_92_0012Stream.

			collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> s89_G00_92_3Stream = (ctxtStream3 == null ? Stream.empty() : ctxtStream3.

			map(b -> b.getBlock(0)).

			flatMap(Collection::stream).

			filter(Objects::nonNull)
		);

		Stream<IMessageFieldDate> s89_G00_92_0043Stream = s89_G00_92_3Stream.

			map(b -> b.getField(3)).

			filter(IMessageFieldDate.class::isInstance).

			map(IMessageFieldDate.class::cast).

			filter(Objects::nonNull);

		Iterable<IMessageFieldDate> s89_G00_92_004 = s89_G00_92_0043Stream.

			collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> s89_G00_92_4Stream = (ctxtStream4 == null ? Stream.empty() : ctxtStream4.

			map(b -> b.getBlock(0)).

			flatMap(Collection::stream).

			filter(Objects::nonNull)
		);

		Stream<IMessageFieldDate> s89_G00_92_0054Stream = s89_G00_92_4Stream.

			map(b -> b.getField(4)).

			filter(IMessageFieldDate.class::isInstance).

			map(IMessageFieldDate.class::cast).

			filter(Objects::nonNull);

		Iterable<IMessageFieldDate> s89_G00_92_005 = s89_G00_92_0054Stream.

			collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream5 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageBlock> s89_G00_92_5Stream = (ctxtStream5 == null ? Stream.empty() : ctxtStream5.

			map(b -> b.getBlock(0)).

			flatMap(Collection::stream).

			filter(Objects::nonNull)
		);

		Stream<IMessageFieldDate> s89_G00_92_0115Stream = s89_G00_92_5Stream.

			map(b -> b.getField(10)).

			filter(IMessageFieldDate.class::isInstance).

			map(IMessageFieldDate.class::cast).

			filter(Objects::nonNull);

		Iterable<IMessageFieldDate> s89_G00_92_011 = s89_G00_92_0115Stream.

			collect(Collectors.toList());
		IRuleResult ruleResult = null;
		Boolean result = false;

		// Passes only when isPresent accepts the child list and every child block is either a "50"
		// block itself or has a partner. Example: A (index 1 "10") and B (index 1 "50") with equal
		// index 0, 3, 4 and 10 fields pass, A through B and B by its own value. If B's index-10
		// date is changed, A has no partner and the rule fails. The nested search costs on the
		// order of the square of the child count.
		result = ((BuiltinFunctions.isPresent(s89_G00_92) && Operators.every(s89_G00_92, new Predicate<IMessageBlock>() {
			public boolean test(IMessageBlock var_bs) {
				boolean result = (Operators.neq((IMessageField) s89_G00_92_002From(var_bs), "50") ? Operators.some(s89_G00_92, new Predicate<IMessageBlock>() {
					public boolean test(IMessageBlock var_bs2) {
						// Reference inequality keeps a block from being its own partner; all four
						// fields must match and the partner must carry "50".
						boolean result = var_bs != var_bs2 && Operators.eq((IMessageField) s89_G00_92_001From(var_bs), (IMessageField) s89_G00_92_001From(var_bs2)) && Operators
							.eq((IMessageField) s89_G00_92_004From(var_bs), (IMessageField) s89_G00_92_004From(var_bs2))
							&& Operators.eq((IMessageField) s89_G00_92_005From(var_bs), (IMessageField) s89_G00_92_005From(var_bs2)) && Operators
							.eq((IMessageField) s89_G00_92_011From(var_bs), (IMessageField) s89_G00_92_011From(var_bs2)) && Operators.eq((IMessageField) s89_G00_92_002From(var_bs2), "50");

						return result;
					}
				}) : true);

				return result;
			}
		})) || false);

		// On failure, the reported subject is the index-0 field of the first child block, read
		// through fresh getSubject calls.
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(ctxt) == null) {
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
				null, new SequentialLocalizer(getSubjectBestLineNumber(ctxt)));

			ruleResult = new RuleFailure(this, subject, root, MESSAGE);
		} else {
			// getSubject is called twice so that hasNext and next each get their own stream. When
			// no child block yields such a field, a placeholder with a null value is created at
			// the parent's first line instead.
			IMessageField<?> subject = getSubject(ctxt).iterator().hasNext()
				? getSubject(ctxt).iterator().next()
				: null;
			if (subject == null) {
				subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
					null, new SequentialLocalizer(getSubjectBestLineNumber(ctxt)));

				ruleResult = new RuleFailure(this, subject, root, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, subject, root, MESSAGE);
			}
		}

		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	public String getCode() {
		return "S89.G00.92.001/CCH-15";
	}

	/**
	 * Throws UnsupportedOperationException on every call.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
