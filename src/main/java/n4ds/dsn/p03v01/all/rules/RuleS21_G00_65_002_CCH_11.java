/*
 * Checks one suspension block against the blocking rule that a suspension may not start before its
 * contract does. run reads the date at field index 1 of the checked block and the date at field
 * index 0 of that block's parent. It fails only when both dates are present and non-empty and the
 * first is earlier than the second. A failure carries the block's own date field, or a placeholder
 * field placed at the block's first line when that field cannot be read.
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

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * Vous avez déclaré une suspension du contrat dont le début est antérieur au
 * début du contrat. Ceci n'est pas admis.
 */
public class RuleS21_G00_65_002_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 455;
	public static final String MESSAGE = "Vous avez déclaré une suspension du contrat dont le début est antérieur au début du contrat. Ceci n'est pas admis.";
	/**
	 * Looked up from the identifier S21.G00.40 through getFieldDescription, and only exposed
	 * through getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_65_002_CCH_11(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.65");
		subject = modelAccessor.getFieldDescription("S21.G00.65.002");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Re-reads the same suspension date that run compares, so a failure can point at the real
	 * field. Returns null when the block is null or when field 1 is absent or not a date.
	 */
	private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageFieldDate s21_G00_65_002 = null;
		Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldDate> s21_G00_65_002Stream  =
				blockStream1.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).
						map(IMessageFieldDate.class::cast).
						filter(Objects::nonNull);
		s21_G00_65_002 = s21_G00_65_002Stream.findFirst().orElse(null);
		return s21_G00_65_002;
	}

	/**
	 * The placeholder subject is located at the start of the block, so context must not be null
	 * here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageBlock rootBlock = block;
		// Field index 1 of the context block is kept only when it is a date field; anything else
		// yields null rather than a cast failure.
		Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldDate> s21_G00_65_002Stream  =
				blockStream1.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).
						map(IMessageFieldDate.class::cast).
						filter(Objects::nonNull);
		IMessageFieldDate s21_G00_65_002 = s21_G00_65_002Stream.findFirst().orElse(null);
		// The comparison date comes from the parent block, field index 0; a block with no parent
		// leaves it null.
		Stream<IMessageBlock> blockStream2 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageBlock> _s21_G00_40Stream  =
				blockStream2.map(b -> b.getParent()).
						filter(Objects::nonNull);
		Stream<IMessageFieldDate> s21_G00_40_001Stream  =
				_s21_G00_40Stream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).
						map(IMessageFieldDate.class::cast).
						filter(Objects::nonNull);
		IMessageFieldDate s21_G00_40_001 = s21_G00_40_001Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Missing fields and empty dates both count as success, so only two real dates can make
		// the rule fail.
		if (BuiltinFunctions.isPresent(s21_G00_65_002) && BuiltinFunctions.isPresent(s21_G00_40_001)) {
			// Operators.ge admits equality. A suspension starting on the same day as the contract
			// passes, while one starting two days earlier makes result false and produces a
			// failure.
			result = ExternalFunctions.notEmptyDate(s21_G00_65_002 == null ? null : s21_G00_65_002) && ExternalFunctions.notEmptyDate(s21_G00_40_001 == null ? null : s21_G00_40_001) ? Operators.ge(s21_G00_65_002, s21_G00_40_001) : true;
		} else {
			result = true;
		}
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.65.002/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
