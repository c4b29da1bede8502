/*
 * Rejects an S21.G00.41 block whose only content is the modification date and the
 * recalculation-depth field. run reads positions 0 and 24 of the block through single-use streams.
 * When both are present, it passes the whole block and the two ids to
 * ExternalFunctions.otherFieldinConteneur, and that boolean answer becomes the outcome. A false
 * outcome produces a blocking RuleFailure. The failure is attached to the real date field or, if
 * that field is absent, to a placeholder built from the subject description and pinned to the
 * block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_41_001_CCH_14 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identifier returned by getUniqueId.
	 */
	public static final int ID = 293;
	/**
	 * Failure text. run repeats the same literal twice instead of using this constant, so a
	 * wording change must be made in all three places.
	 */
	public static final String MESSAGE = "Un bloc \"Changements Contrat - S21.G00.41\" qui n'est renseigné qu'avec les rubriques \"Date de la modification - S21.G00.41.001\" et \"Profondeur de recalcul de la paie - S21.G00.41.028\" est interdit.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Resolves S21.G00.41 as the context block and S21.G00.41.001 as the subject. The subject
	 * description is reused in run for the placeholder failure field.
	 */
	public RuleS21_G00_41_001_CCH_14(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.41");

		this.subject = modelAccessor.getFieldDescription("S21.G00.41.001");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.41");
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
		return this.subject;
	}

	/**
	 * Returns the date field at position 0, or null when the block is null or the slot holds no
	 * date field. run uses this null to pick a failure form.
	 */
	private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageFieldDate s21_G00_41_001 = null;
		Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldDate> s21_G00_41_001Stream = blockStream
			.map(b -> b.<IMessageFieldDate>getField(0))
			.filter(IMessageFieldDate.class::isInstance)
			.map(IMessageFieldDate.class::cast)
			.filter(Objects::nonNull);
		s21_G00_41_001 = s21_G00_41_001Stream
			.findFirst()
			.orElse(null);
		return s21_G00_41_001;
	}

	/**
	 * A field that is missing has no line of its own, so the failure is located at the first line
	 * of the block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageBlock root = block;
		// A null block becomes an empty stream, so the field read from it is null instead of an
		// exception being thrown.
		Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldDate> s21_G00_41_001Stream = blockStream
			.map(b -> b.<IMessageFieldDate>getField(0))
			.filter(IMessageFieldDate.class::isInstance)
			.map(IMessageFieldDate.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldDate s21_G00_41_001 = s21_G00_41_001Stream
			.findFirst()
			.orElse(null);
		Stream<IMessageBlock> blockStream1 = (block == null) ? Stream.empty() : Stream.of(block);
		// Position 24 is read as a date field. A field of another type in that slot is filtered
		// out and becomes null.
		Stream<IMessageFieldDate> s21_G00_41_028Stream = blockStream1
			.map(b -> b.<IMessageFieldDate>getField(24))
			.filter(IMessageFieldDate.class::isInstance)
			.map(IMessageFieldDate.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldDate s21_G00_41_028 = s21_G00_41_028Stream
			.findFirst()
			.orElse(null);
		IRuleResult ruleResult = null;
		// ?: binds looser than &&, so the external check runs only when both fields are present;
		// otherwise result is true and the block passes. root is the same block, passed whole so
		// the check sees every field. For example, a block holding only S21.G00.41.001 and
		// S21.G00.41.028 fails exactly when otherFieldinConteneur returns false for it.
		Boolean result = false;
		// When both fields are present, the block must contain some other field
		result = BuiltinFunctions.isPresent(s21_G00_41_001) && BuiltinFunctions.isPresent(s21_G00_41_028)?(ExternalFunctions.otherFieldinConteneur(root, "S21.G00.41.001", "S21.G00.41.028")):(true);
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject(context) == null) {
			IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, "Un bloc \"Changements Contrat - S21.G00.41\" qui n'est renseigné qu'avec les rubriques \"Date de la modification - S21.G00.41.001\" et \"Profondeur de recalcul de la paie - S21.G00.41.028\" est interdit.");
		}
		else {
			// The date field exists, so the failure is attached to it directly.
			ruleResult = new RuleFailure(this, getSubject(context), context, "Un bloc \"Changements Contrat - S21.G00.41\" qui n'est renseigné qu'avec les rubriques \"Date de la modification - S21.G00.41.001\" et \"Profondeur de recalcul de la paie - S21.G00.41.028\" est interdit.");
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.41.001/CCH-14";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so callers cannot ask this rule for the list of its inputs.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		// Returns the description resolved in the constructor from the id S21.G00.41.
		return this.deepestAncestor;
	}
}
