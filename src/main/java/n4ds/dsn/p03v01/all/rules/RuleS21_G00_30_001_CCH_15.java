/*
 * Checks one block against a condition drawn from its great-grandparent. When field 0 three parent
 * levels up equals "08" and the block's own field 0 is present, the rule passes only if that
 * ancestor holds no child blocks in its list at index 10. run gathers the three values through
 * single-element streams, combines them in one conditional expression, and returns IRule.SUCCESS
 * or a blocking RuleFailure with the fixed message. The constructor resolves the descriptions once
 * from the StandardAccessor, and the getters hand them to the engine unchanged.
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

/*
 * Rule: S21_G00_30_001/CCH-15
 */
public class RuleS21_G00_30_001_CCH_15 implements IRuleWithId, StructureConstants {
	/**
	 * Set to BLOCKING in the constructor and final, so getCriticity always reports a blocking
	 * rule.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 136;
	public static final String MESSAGE = "Vous avez déclaré deux individus dans votre signalement Amorçage des données variable. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_30_001_CCH_15(StandardAccessor modelAccessor) {
		super();
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.30.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
	 * Resolves the actual subject field of a block: field 0 if it is an IMessageFieldAlphanum,
	 * otherwise null. A null block or a field of another type also yields null. run uses it on the
	 * failure path to decide whether a placeholder field is needed.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		final IMessageBlock ctxt = context;

		IMessageFieldAlphanum s21_G00_30_001 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_30_001Stream = ctxtStream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_30_001 = s21_G00_30_001Stream.findFirst().orElse(null);
		return s21_G00_30_001;
	}

	/**
	 * Reads the block's first line without a null check, so the caller must pass a non-null block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		final IMessageBlock ctxt = context;
		final IMessageBlock root = ctxt;

		// A Java stream can be consumed only once, so each lookup below starts from a fresh stream
		// over the context. A null context gives an empty stream, and every value derived from it
		// ends up null or empty.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Climbs three parent links. The nonNull filters drop a missing parent, so a block fewer
		// than three levels deep yields no ancestor instead of throwing a NullPointerException.
		Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		// Takes the ancestor's field 0 only when it is an IMessageFieldAlphanum; a field of
		// another type is handled the same as an absent one.
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_30_001Stream = ctxtStream1.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_30_001 = s21_G00_30_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_11Stream1 = ctxtStream2.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream1 = _s21_G00_11Stream1.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream1 = _s21_G00_06Stream1.map(b -> b.getParent()).filter(Objects::nonNull);
		// getBlock(10) returns a collection of the ancestor's child blocks. flatMap flattens it,
		// so s89_G00_91 holds every non-null child found there, possibly none.
		Stream<IMessageBlock> s89_G00_91Stream = _s20_G00_05Stream1 == null ? Stream.empty()
				: _s20_G00_05Stream1.map(b -> b.getBlock(10)).flatMap(Collection::stream)
						.filter(Objects::nonNull);
		Iterable<IMessageBlock> s89_G00_91 = s89_G00_91Stream.collect(Collectors.toList());
		// end of data collection for the rule

		IRuleResult ruleResult = null;
		Boolean result = false; // defaults to false
		// The absence test applies only when both conditions hold; otherwise the rule passes.
		// Example: ancestor field "08", subject present, one child block at index 10: isAbsent is
		// false and the rule fails. With ancestor field "07" the result is true whatever the
		// children are.
		result = Operators.eq(s20_G00_05_001, "08") && BuiltinFunctions.isPresent(s21_G00_30_001)
				? BuiltinFunctions.isAbsent(s89_G00_91)
				: true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// When no alphanumeric field 0 exists, a field with a null value is built from the
			// subject's qualified id and placed at the block's first line. This gives the
			// RuleFailure a location in the message.
			if (this.getSubject(context) == null) {
				final IMessageField<?> subject = messageElementFactory.createMessageField(
						this.getSubject().getFullQualifiedId(), null,
						new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context,
						"Vous avez déclaré deux individus dans votre signalement Amorçage des données variable. Ceci n'est pas admis.");
			} else {
				// getSubject(context) repeats the field-0 lookup instead of reusing
				// s21_G00_30_001; both read the same field.
				ruleResult = new RuleFailure(this, getSubject(context), context,
						"Vous avez déclaré deux individus dans votre signalement Amorçage des données variable. Ceci n'est pas admis.");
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
		return "S21.G00.30.001/" + "CCH-15";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Throws on every call, so callers must not ask this rule for its used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		// Returns the description looked up in the constructor with the id "S20.G00.05".
		return deepestAncestor;
	}

}
