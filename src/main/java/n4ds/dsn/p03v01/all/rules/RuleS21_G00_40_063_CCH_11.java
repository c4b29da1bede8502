/*
 * Checks one S21.G00.40 block and requires fields S21.G00.40.063 and S21.G00.40.062 to be either
 * both present or both absent, reporting a blocking failure otherwise. run reads each field from
 * the block by slot index, compares their presence, and returns SUCCESS or a RuleFailure carrying
 * MESSAGE. The failure is attached to the S21.G00.40.063 field when it exists. When only
 * S21.G00.40.062 is present, a null-valued placeholder for S21.G00.40.063, located at the block's
 * first line, takes its place.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * rule for rule with code S21.G00.40.063 and quality CCH and code number 11
 */
public class RuleS21_G00_40_063_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	/**
	 * Description of S21.G00.40.063; its fully qualified id names the placeholder used when that
	 * field is the one missing.
	 */
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identity from getUniqueId; getCode returns the textual code.
	 */
	public static final int ID = 272;

	public static final String MESSAGE = "Soit vous avez déclaré la rubrique \"[FP] Indice brut d’origine ancien employeur public - S21.G00.40.063\" alors que la rubrique \"[FP] Ancien employeur public - S21.G00.040.062\" n'est pas renseignée, soit vous n'avez pas renseigné la rubrique \"[FP] Indice brut d’origine ancien employeur public - S21.G00.40.063\" alors que la rubrique \"[FP] Ancien employeur public - S21.G00.040.062\" est renseignée. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_40_063_CCH_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.063");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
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
	 * Repeats run's lookup of slot 58 and returns null for a null block, an empty slot or a field
	 * that is not alphanumeric.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock block = context;
		IMessageFieldAlphanum s21_G00_40_063 = null;

		Stream<IMessageBlock> blockStream;

		if (block == null) {
			blockStream = Stream.empty();
		}
		else {
			blockStream = Stream.of(block);
		}

		// field index of S21.G00.40.063
		final Stream<IMessageFieldAlphanum> s21_G00_40_063Stream = blockStream.map(b -> b.getField(58))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		s21_G00_40_063 = s21_G00_40_063Stream.findFirst().orElse(null);

		return s21_G00_40_063;
	}

	/**
	 * Needs a non-null block; run reaches it only on failure, which requires one field present and
	 * therefore a block.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock block = context;
		IMessageBlock root;

		root = block;

		Stream<IMessageBlock> blockStream;

		// With a null block both lookups yield null, both fields count as absent, and the rule
		// passes.
		if (block == null) {
			blockStream = Stream.empty();
		}
		else {
			blockStream = Stream.of(block);
		}

		final Stream<IMessageFieldAlphanum> s21_G00_40_063Stream = blockStream.map(b -> b.getField(58))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		final IMessageFieldAlphanum s21_G00_40_063 = s21_G00_40_063Stream.findFirst().orElse(null);

		// findFirst consumed the first stream and Java streams are single use, so the block is
		// wrapped again before reading S21.G00.40.062.
		if (block == null) {
			blockStream = Stream.empty();
		}
		else {
			blockStream = Stream.of(block);
		}

		// field index of S21.G00.40.062
		final Stream<IMessageFieldAlphanum> s21_G00_40_062Stream = blockStream.map(b -> b.getField(57))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		final IMessageFieldAlphanum s21_G00_40_062 = s21_G00_40_062Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
		Boolean result = false;

		// Passes exactly when presence matches. Example: both present or both absent gives true;
		// S21.G00.40.063 present without S21.G00.40.062 gives false and a failure on the existing
		// field; the reverse gives false with no S21.G00.40.063 to point at.
		result = BuiltinFunctions.isPresent(s21_G00_40_063) == BuiltinFunctions.isPresent(s21_G00_40_062);

		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else if (this.getSubject(context) == null) {
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
					this.getSubject().getFullQualifiedId(),
					null,
					new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		}
		else {
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}

		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.40.063/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
