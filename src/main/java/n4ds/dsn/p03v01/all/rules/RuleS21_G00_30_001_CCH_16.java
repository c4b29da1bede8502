/*
 * Checks field 0 of a block: when it is present and exactly 13 characters long, the slice taken by
 * BuiltinFunctions.substring with arguments 8 and 6 must not be "999999". run reads that field
 * through a single-element stream, evaluates one conditional expression, and returns IRule.SUCCESS
 * or a blocking RuleFailure carrying the fixed message. The descriptions resolved in the
 * constructor are returned unchanged by the getters.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/*
 * Rule: S21_G00_30_001/CCH-16
 */
public class RuleS21_G00_30_001_CCH_16 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 137;
	public static final String MESSAGE = "Pour cet individu, vous avez renseigné un NIR avec plus de cinq caractères '9' à la suite en fin de chaîne. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_30_001_CCH_16(StandardAccessor modelAccessor) {
		super();
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.30.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Uses the context block's own id, so the rule reports at the level of the checked block
		// itself.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
		// Final and only set here, so every run of this rule is blocking.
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
	 * Returns field 0 of the block when it is alphanumeric. It returns null for a null block, a
	 * missing field or a field of another type, and run uses this to choose between the real field
	 * and a placeholder.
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
	 * Has no null check, so it requires a non-null block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		final IMessageBlock ctxt = context;
		final IMessageBlock root = ctxt;

		// A null context gives an empty stream, so the value found below becomes null.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_30_001Stream = ctxtStream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_30_001 = s21_G00_30_001Stream.findFirst().orElse(null);
		// end of data collection for the rule

		IRuleResult ruleResult = null;
		Boolean result = false; // defaults to false
		// Values that are absent or not 13 characters long skip the slice comparison and pass.
		// Example: a 12-character value passes without a check. A 13-character value whose slice
		// for 8 and 6 reads "999999" makes result false, and any other slice, such as "123456",
		// passes.
		result = BuiltinFunctions.isPresent(s21_G00_30_001)
				&& Operators.eq(BuiltinFunctions.stringLength(s21_G00_30_001 == null ? null : s21_G00_30_001),
						java.math.BigDecimal.valueOf(13))
								? Operators.neq(
										BuiltinFunctions.substring(s21_G00_30_001 == null ? null : s21_G00_30_001,
												java.math.BigDecimal.valueOf(8), java.math.BigDecimal.valueOf(6)),
										"999999")
								: true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// Without an alphanumeric field 0, a null-valued field is built from the subject's
			// qualified id at the block's first line, so the failure still points at a line.
			if (this.getSubject(context) == null) {
				final IMessageField<?> subject = messageElementFactory.createMessageField(
						this.getSubject().getFullQualifiedId(), null,
						new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context,
						"Pour cet individu, vous avez renseigné un NIR avec plus de cinq caractères '9' à la suite en fin de chaîne. Ceci n'est pas admis.");
			} else {
				ruleResult = new RuleFailure(this, getSubject(context), context,
						"Pour cet individu, vous avez renseigné un NIR avec plus de cinq caractères '9' à la suite en fin de chaîne. Ceci n'est pas admis.");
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
		return "S21.G00.30.001/" + "CCH-16";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so the engine must not request this rule's used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
