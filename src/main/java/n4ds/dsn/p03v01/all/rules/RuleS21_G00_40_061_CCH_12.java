/*
 * Checks one S21.G00.40 block and rejects it, with blocking criticity, when field S21.G00.40.061
 * holds one of the spellings "ZZ9", "zZ9" or "Zz9". run pulls the field out of the block by its
 * slot index. It passes when the field is absent and otherwise fails with MESSAGE. A failure is
 * attached to the field itself, or to a null-valued placeholder located at the block's first line
 * when the field cannot be found. The private getSubject overload repeats run's lookup so the
 * failure points at the same field.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * rule for rule with code S21.G00.40.061 and quality CCH and code number 12
 */
public class RuleS21_G00_40_061_CCH_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	/**
	 * Block type this rule is declared against, looked up by id in the model at construction and
	 * returned by getContext.
	 */
	private final BlockDescription context;

	/**
	 * Description of S21.G00.40.061; its fully qualified id names the placeholder field built when
	 * a failure has no actual field to point at.
	 */
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identity reported by getUniqueId; the textual code is returned separately by
	 * getCode.
	 */
	public static final int ID = 270;

	public static final String MESSAGE = "Vous avez renseigné la rubrique \"[FP] Indice brut de cotisation dans un emploi supérieur (article 15) - S21.G00.40.061\" avec la valeur 'ZZ9'. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_40_061_CCH_12(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.061");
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
	 * Returns the S21.G00.40.061 field of the block, or null when the block is null, the slot is
	 * empty or the slot holds a field that is not alphanumeric, since isInstance rejects both null
	 * and other field types.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock block = context;
		IMessageFieldAlphanum s21_G00_40_061 = null;

		Stream<IMessageBlock> blockStream;

		if (block == null) {
			blockStream = Stream.empty();
		}
		else {
			blockStream = Stream.of(block);
		}

		// field index of S21.G00.40.061
		final Stream<IMessageFieldAlphanum> s21_G00_40_061Stream = blockStream.map(b -> b.getField(56))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		s21_G00_40_061 = s21_G00_40_061Stream.findFirst().orElse(null);

		return s21_G00_40_061;
	}

	/**
	 * Line used to locate a placeholder field; the block must not be null, which holds in run
	 * because a null block leads to success before this is reached.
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

		// Wrapping a possibly null block in a stream of zero or one element lets the lookup below
		// yield null instead of throwing when no block is given.
		if (block == null) {
			blockStream = Stream.empty();
		}
		else {
			blockStream = Stream.of(block);
		}

		final Stream<IMessageFieldAlphanum> s21_G00_40_061Stream = blockStream.map(b -> b.getField(56))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		final IMessageFieldAlphanum s21_G00_40_061 = s21_G00_40_061Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
		Boolean result = false;

		// A missing field passes, and a present one passes only when it is outside the list.
		// Example: "ZZ9" is in the list, so result is false and a failure is built; "123" is not,
		// so result is true.
		result = BuiltinFunctions.isPresent(s21_G00_40_061) ? !Operators.in(s21_G00_40_061, Arrays.asList("ZZ9", "zZ9", "Zz9")) : true;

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
		return "S21.G00.40.061/CCH-12";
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
