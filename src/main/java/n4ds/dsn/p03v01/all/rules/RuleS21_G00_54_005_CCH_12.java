/*
 * Checks, for an S21.G00.54 block, that its S21.G00.54.005 value matches one of the contract
 * values found in the surrounding structure, but only when the ancestor five levels up holds "07"
 * in its first field. run builds each input by walking the block tree through streams of zero or
 * one element. These inputs are the subject, that ancestor field and two lists of candidate
 * values. It then combines them into one boolean. A pass returns SUCCESS. A failure returns a
 * blocking RuleFailure tied to the subject field, or to a placeholder at the block's first line
 * when the field is absent.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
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

public class RuleS21_G00_54_005_CCH_12 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 370;

	public static final String MESSAGE = "Au moins un autre élément de revenu brut porte un numéro de contrat inexistant dans les rubriques « Numéro du contrat - S21.G00.40.009 » et « Numéro du contrat déclaré précédemment - S21.G00.45.002 ». Ceci n'est pas admis";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Resolves the block, field and ancestor descriptions once, so run and the getters reuse them
	 * without further lookups.
	 */
	public RuleS21_G00_54_005_CCH_12(StandardAccessor modelAccessor) {
		this.context = modelAccessor
				.getBlockDescription("S21.G00.54");
		this.subject = modelAccessor
				.getFieldDescription("S21.G00.54.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor
				.getFieldDescription("S20.G00.05");
		// Every instance of this rule is blocking; no constructor argument changes it.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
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
	 * Re-reads field index 4 of the block for the failure report, returning null when the block is
	 * null or that field is missing or not alphanumeric.
	 */
	private IMessageFieldAlphanum getSubject(
			IMessageBlock context) {
		IMessageBlock $ = context;
		IMessageFieldAlphanum s21_G00_54_005 = null;
		Stream<IMessageBlock> $Stream = $ == null ? Stream.empty() : Stream.of($); // context
		Stream<IMessageFieldAlphanum> s21_G00_54_005Stream = $Stream.map(b -> b.getField(4)) // S21.G00.54.005
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		s21_G00_54_005 = s21_G00_54_005Stream.findFirst().orElse(null);
		return s21_G00_54_005;
	}

	/**
	 * Gives the line used to place a placeholder subject; the block passed in must be non-null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock $ = context;
		IMessageBlock root = $ ;

		
		IRuleResult ruleResult = null;
		Boolean result = false;
		
		// Wrapping the possibly-null block in a zero-or-one element stream lets every lookup chain
		// end in null or an empty list instead of throwing on a null block.
		Stream<IMessageBlock> $Stream = $ == null ? Stream.empty() : Stream.of($); // context
		Stream<IMessageFieldAlphanum> s21_G00_54_005Stream = $Stream.map(b -> b.getField(4)) // S21.G00.54.005
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		IMessageFieldAlphanum s21_G00_54_005 = s21_G00_54_005Stream.findFirst().orElse(null);

		// Climbs five parents from the block and reads field index 0 of the block reached; if any
		// parent is missing the stream empties and the value becomes null.
		Stream<IMessageBlock> $Stream1 = $ == null ? Stream.empty() : Stream.of($); // context
		Stream<IMessageBlock> _s21_G00_50Stream = $Stream1.map(b -> b.getParent()).filter(Objects::nonNull); // S21.G00.54 ?
		Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(Objects::nonNull); // S21.G00.50 ?
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull); // S21.G00.30 ?
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull); // S21.G00.11 ?
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull); // S21.G00.06 ?
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0)) // S20.G00.05.001
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

		// Goes up two parents, takes every child block in group index 2 and reads field index 8 of
		// each, giving the first candidate list, which may be empty.
		Stream<IMessageBlock> $Stream2 = $ == null ? Stream.empty() : Stream.of($); // context
		Stream<IMessageBlock> _s21_G00_50Stream1 = $Stream2.map(b -> b.getParent()).filter(Objects::nonNull); // S21.G00.54 ?
		Stream<IMessageBlock> _s21_G00_30Stream1 = _s21_G00_50Stream1.map(b -> b.getParent()).filter(Objects::nonNull); // S21.G00.50 ?
		Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream1 == null ? Stream.empty() : _s21_G00_30Stream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull); // S21.G00.30 *
		Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream.map(b -> b.getField(8)) // S21.G00.40.009
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());


		// Same two-parent climb and group index 2, then one level further down through group index
		// 1 of each child, collecting field index 1 as the second candidate list.
		Stream<IMessageBlock> $Stream3 = $ == null ? Stream.empty() : Stream.of($); // context
		Stream<IMessageBlock> _s21_G00_50Stream2 = $Stream3.map(b -> b.getParent()).filter(Objects::nonNull); // S21.G00.54 ?
		Stream<IMessageBlock> _s21_G00_30Stream2 = _s21_G00_50Stream2.map(b -> b.getParent()).filter(Objects::nonNull); // S21.G00.50 ?
		Stream<IMessageBlock> _s21_G00_40Stream1 = _s21_G00_30Stream2 == null ? Stream.empty() : _s21_G00_30Stream2.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull); // S21.G00.30 *
		Stream<IMessageBlock> _s21_G00_45Stream = _s21_G00_40Stream1.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull); // S21.G00.40 *
		Stream<IMessageFieldAlphanum> s21_G00_45_002Stream = _s21_G00_45Stream.map(b -> b.getField(1)) // S21.G00.45.002
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		Iterable<IMessageFieldAlphanum> s21_G00_45_002 = s21_G00_45_002Stream.collect(Collectors.toList());


		// The check runs only when the subject and the ancestor field are both present and the
		// ancestor equals "07"; in every other case the rule passes. Example: ancestor "07",
		// subject "C1", first list ["C2"], second list ["C1"] gives true through the second list.
		// With ancestor "01" the result is true without reading either list. Because of ||, the
		// second list is read only when no value in the first list matches.
		result = BuiltinFunctions.isPresent(s21_G00_54_005) && BuiltinFunctions.isPresent(s20_G00_05_001) && Operators.eq((IMessageField) s20_G00_05_001, "07") ? Operators.some(s21_G00_40_009, new Predicate<IMessageFieldAlphanum>() {
				@Override
				public boolean test(IMessageFieldAlphanum $current) {
				// Each .40.009 value is compared with the subject. The .45.002 list is
				// consulted separately, after the .40.009 list.
				boolean result = Operators.eq((IMessageField) s21_G00_54_005, (IMessageField) $current);
				return result;
};}) || Operators.some(s21_G00_45_002, new Predicate<IMessageFieldAlphanum>() {
                    @Override
                    public boolean test(IMessageFieldAlphanum $current) {
                    boolean result = Operators.eq((IMessageField) $current, (IMessageField) s21_G00_54_005);
					return result;
};}): true;

		if (result) {
			ruleResult = SUCCESS;
		} else { // performs post mortem
			// When the subject field is absent, a field with a null value is built from the
			// subject description at the block's first line, so the failure still has a field to
			// point at.
			if (getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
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
		return "S21.G00.54.005" + '/' + "CCH-12";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Callers get an UnsupportedOperationException instead of a list of the fields this rule
		// reads.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Returns the S20.G00.05 description resolved in the constructor, the level reached by the
	 * five-parent climb in run.
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
