/*
 * Checks an S21.G00.82 block against blocks found under its parent. When the type the code names
 * S21.G00.82.002 lies in 001–020 or 036–040, or equals "046" or "090", the reference it names
 * S21.G00.82.005 must equal the index-4 value of at least one block that the parent's getBlock(1)
 * returns (named S21.G00.15). run climbs to the parent (named S21.G00.11), collects those values
 * into a list and tests the reference with Operators.some. A pass returns IRule.SUCCESS; otherwise
 * run returns a blocking RuleFailure carrying MESSAGE and the reference field, or a placeholder
 * when that field is absent.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;

import java.util.List;
import java.util.function.Predicate;

/**
 * Holds the descriptions resolved at construction; run reads them only on the failure path, and
 * the getters return them to the engine.
 */
public class RuleS21_G00_82_005_CCH_14 implements IRuleWithId , StructureConstants{

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Number returned by getUniqueId, distinct from the 528 and 530 of the neighbouring rules.
	 */
	public static final int ID =529;
	/**
	 * Attached to every failure run returns, whether the subject is the real 005 field or a
	 * placeholder.
	 */
	public static final String MESSAGE = "Vous avez renseigné la référence réglementaire ou contractuelle  avec une valeur qui n\'est identique à celle d\'aucun bloc adhésion prévoyance de la déclaration. Ceci n\'est pas admis si vous déclarez des cotisations dont les codes sont compris dans la plage de 001 à 020, de 036 à 040, ou égal à \"046\" ou \"090\".";
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_82_005_CCH_14(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.82");
		this.subject = modelAccessor.getFieldDescription("S21.G00.82.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Points at the S21.G00.11 level, the parent block that run climbs to when it gathers the
		// values to compare with.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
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
	public fr.brisalor.saturne.api.model.access.FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Returns index 4 of the block, named S21.G00.82.005. It returns null for a null block, or for
	 * a value that is null or not an IMessageFieldAlphanum.
	 */
	@SuppressWarnings("unused")
	private fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum getSubject(final fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
		
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_82_005 = null;
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty()
				: java.util.stream.Stream.of(ctxt);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_82_005Stream = ctxtStream.map(b -> b.getField(4))
				.filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast)
				.filter(java.util.Objects::nonNull);
		s21_G00_82_005 = s21_G00_82_005Stream.findFirst().orElse(null);

		return s21_G00_82_005;
	}

	/**
	 * First line of the block, used to place a placeholder subject when the 005 field is missing.
	 */
	private int getSubjectBestLineNumber(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * Runs on one S21.G00.82 block. It reads the type, the candidate values under the parent and
	 * the reference, each through its own one-shot stream, then combines them into one boolean.
	 */
	@Override
	public IRuleResult run(final IMessageBlock context) {
		final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
		
		fr.brisalor.saturne.validator.message.api.IMessageBlock root = ctxt;
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty()
				: java.util.stream.Stream.of(ctxt);
		// Index 1 is the type code named S21.G00.82.002; a null or non-alphanumeric value becomes
		// null.
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_82_002Stream = ctxtStream.map(b -> b.getField(1))
				.filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast)
				.filter(java.util.Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_82_002 = s21_G00_82_002Stream.findFirst().orElse(null);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream1 = ctxt == null ? java.util.stream.Stream.empty()
				: java.util.stream.Stream.of(ctxt);
		// The block's parent, with a null parent filtered out; a block without a parent therefore
		// gives an empty collection of candidate values below.
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _s21_G00_11Stream = ctxtStream1.map(b -> b.getParent())
				.filter(java.util.Objects::nonNull);
		// getBlock(1) returns a collection of the parent's child blocks; flatMap spreads it so
		// each child contributes its own index-4 value, which the code names S21.G00.15.005.
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _s21_G00_15Stream = _s21_G00_11Stream == null ? java.util.stream.Stream.empty()
				: _s21_G00_11Stream.map(b -> b.getBlock(1)).flatMap(java.util.Collection::stream).filter(java.util.Objects::nonNull);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_15_005Stream = _s21_G00_15Stream
				.map(b -> b.getField(4)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast)
				.filter(java.util.Objects::nonNull);
		// Collected into a list so it can be passed to Operators.some as an Iterable, which a
		// Stream is not.
		java.lang.Iterable<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_15_005 = s21_G00_15_005Stream
				.collect(java.util.stream.Collectors.toList());
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream2 = ctxt == null ? java.util.stream.Stream.empty()
				: java.util.stream.Stream.of(ctxt);
		// The reference value at index 4 of the checked block, compared against each collected
		// value.
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_82_005Stream = ctxtStream2.map(b -> b.getField(4))
				.filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast)
				.filter(java.util.Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_82_005 = s21_G00_82_005Stream.findFirst().orElse(null);

		fr.brisalor.saturne.validator.engine.IRuleResult ruleResult = null;
		java.lang.Boolean result = false;
		// Implication as a ternary. Because && binds tighter than ||, the condition reads
		// (001..020) or (036..040) or "046" or "090". Example: type "046" with reference "A1"
		// passes only if some collected value equals "A1", while a type outside those ranges
		// passes whatever the reference holds.
		result = fr.brisalor.saturne.validator.message.Operators.ge(s21_G00_82_002, "001")
				&& fr.brisalor.saturne.validator.message.Operators.le(s21_G00_82_002, "020")
						|| fr.brisalor.saturne.validator.message.Operators.ge(s21_G00_82_002, "036")
								&& fr.brisalor.saturne.validator.message.Operators.le(s21_G00_82_002, "040")
										|| fr.brisalor.saturne.validator.message.Operators.eq(s21_G00_82_002,
												"046")
												|| fr.brisalor.saturne.validator.message.Operators.eq(s21_G00_82_002, "090")
														? fr.brisalor.saturne.validator.message.Operators.some(s21_G00_15_005, new Predicate<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum>() {
															// Compares one collected value with the reference
															// through Operators.eq; the anonymous class can
															// capture s21_G00_82_005 because that local is
															// effectively final.
															@Override
															public boolean test(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum self) {
																boolean result = fr.brisalor.saturne.validator.message.Operators
																		.eq(self, s21_G00_82_005);
																return result;
															}
														})
														: true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// With no 005 field on the block, a null-valued field built from the subject
			// description is placed at the block's first line, so the failure still names the
			// field.
			if (this.getSubject(context) == null) {
				fr.brisalor.saturne.validator.message.api.IMessageField<?> subject = (fr.brisalor.saturne.validator.message.api.IMessageField<?>) messageElementFactory.createMessageField(
						this.getSubject().getFullQualifiedId(), null,
						new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
			}
		}

		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	/**
	 * Code shown with this rule's results, pairing the subject field id with the check name
	 * CCH-14.
	 */
	@Override
	public String getCode() {
		return "S21.G00.82.005/CCH-14";
	}

	/**
	 * Throws UnsupportedOperationException on every call, so nothing may rely on it for this rule.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
