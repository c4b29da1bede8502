/*
 * Checks that the date at position 24 of an S21.G00.41 block is not before the contract start
 * date, which is the date at position 0 of its parent block, by testing it with Operators.ge. Both
 * dates are fetched with null-tolerant single-element streams. If the block is null, has no
 * parent, or either position lacks a date field, that date is null and the rule succeeds. On a
 * failed comparison, run builds a RuleFailure with MESSAGE, tied to the date field it finds or to
 * a placeholder field at the block's first line. getCode and getUniqueId give the fixed
 * identifiers the engine reports, and getUsedData refuses every call.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * All state is final and set up once from the StandardAccessor, so run can be called repeatedly on
 * different blocks.
 */
public class RuleS21_G00_41_028_CCH_14 implements IRuleWithId, StructureConstants {
	
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Sits between 306 for CCH-13 and 308 for CCH-15 in this package.
	 */
	public final static int ID = 307;
	public final static String MESSAGE = "La \"Profondeur de recalcul de la paie - S21.G00.41.028\" doit obligatoirement être supérieure ou égale à la \"Date de début du contrat - S21.G00.40.001\".";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_41_028_CCH_14(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.41");
		subject = modelAccessor.getFieldDescription("S21.G00.41.028");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// The deepest ancestor here is the parent S21.G00.40 code, the same block that run reads
		// the start date from.
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Second lookup of position 24, used only on the failure path. It returns null when the block
	 * is null or the position holds something other than a date field.
	 */
	private IMessageFieldDate getSubject(
		final IMessageBlock ___context___)  {
		IMessageBlock block = ___context___;
		IMessageFieldDate subjectField = null;
		Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
		Stream<IMessageFieldDate> subjectStream = blockStream.map(b -> b.getField(24)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		subjectField = subjectStream.findFirst().orElse(null);
		return subjectField;
	}

	private int getSubjectBestLineNumber(
		final IMessageBlock ___context___)  {
		// The caller must pass a non-null block; a failing check can only occur when the block
		// exists.
		return ___context___.getFirstLine();
	}
	@Override
	public IRuleResult run(final IMessageBlock ___context___)
	{
		IMessageBlock block = ___context___;
		IMessageBlock root = block;
		// Getting subject
		Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
		Stream<IMessageFieldDate> subjectStream = blockStream.map(b -> b.getField(24)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate subjectField = subjectStream.findFirst().orElse(null);
		// Getting contract start date from the parent block
		Stream<IMessageBlock> ancestorSourceStream = (block == null ? Stream.empty() : Stream.of(block));
		Stream<IMessageBlock> parentStream = ancestorSourceStream.map(b -> b.getParent()).filter(Objects::nonNull);
		// The start date is position 0 of the parent, not of the block itself. Using the block's
		// own position 0 would compare against the modification date instead, as CCH-15 does.
		Stream<IMessageFieldDate> startDateStream = parentStream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate startDateField = startDateStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		// We fallback on the rule function when the optional elements of the rule are there
		Boolean result = false;
		// Example: if the subject is present but the parent has no date at position 0, isPresent
		// on the start date is false and the result is true. Only when both dates are present does
		// the ge outcome decide the result.
		result = BuiltinFunctions.isPresent(subjectField) && BuiltinFunctions.isPresent(startDateField) ? Operators.ge(subjectField, startDateField) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(___context___) == null) {
			// A value-less field for the S21.G00.41.028 description, placed at the block's first
			// line, stands in when no subject field object can be found.
			IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(___context___)));
			ruleResult = new RuleFailure(this, subject, ___context___, MESSAGE);
		} else ruleResult = new RuleFailure(this, getSubject(___context___), ___context___, MESSAGE);
		return ruleResult;
	}
	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	@Override
	public String getCode() {
		return "S21.G00.41.028/CCH-14";
	}
	@Override
	public List<FieldDescription> getUsedData() {
		// Every call throws UnsupportedOperationException.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
