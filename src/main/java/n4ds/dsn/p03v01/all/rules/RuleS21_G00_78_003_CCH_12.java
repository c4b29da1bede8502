/*
 * Rejects an entry whose end date at field 2 lies before its start date at field 1. run reads both
 * dates from the context block. When both are present and notEmptyDate accepts both, it requires
 * field 2 to be on or after field 1; any other case passes. On failure it returns a blocking
 * RuleFailure attached to field 2, or to a placeholder field at the block's first line when field
 * 2 is missing.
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

public class RuleS21_G00_78_003_CCH_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Unique id reported by getUniqueId.
	 */
	public static final int ID = 488;

	public static final String MESSAGE = "Vous avez d\u00e9clar\u00e9 une date de fin de rattachement ant\u00e9rieure \u00e0 la date de d\u00e9but de p\u00e9riode de rattachement. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_78_003_CCH_12(StandardAccessor modelAccessor) {
		super();

		// Here the context is the dated block itself, so both dates come straight from its own
		// fields without walking to parents or children.
		this.context = modelAccessor.getBlockDescription("S21.G00.78");
		this.subject = modelAccessor.getFieldDescription("S21.G00.78.003");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);

		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.78");

		// A date-order failure is BLOCKING, unlike the non-blocking pairing rule.
		this.ruleCriticity = RuleCriticity.BLOCKING;

	}

	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return this.context;
	}

	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Returns field 2 of the context if it is a date field, else null; run uses it both for the
	 * check and as the failure subject.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context) {

		IMessageBlock block = context;
		IMessageFieldDate s21_G00_78_003 = null;

		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldDate> s21_G00_78_003Stream = blockStream.map(b -> b.getField(2))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		s21_G00_78_003 = s21_G00_78_003Stream.findFirst().orElse(null);

		return s21_G00_78_003;
	}

	private int getSubjectBestLineNumber(final IMessageBlock context) {
		// Placeholder subject fields are located at the block's first line.
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageBlock root = block;
		Stream<IMessageBlock> blockStream = block == null ? Stream.<IMessageBlock>empty() : Stream.of(block);
		Stream<IMessageFieldDate> s21_G00_78_003Stream = blockStream.map(b -> b.getField(2))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldDate s21_G00_78_003 = s21_G00_78_003Stream.findFirst().orElse(null);
		Stream<IMessageBlock> blockStream2 = block == null ? Stream.<IMessageBlock>empty() : Stream.of(block);
		Stream<IMessageFieldDate> s21_G00_78_002Stream = blockStream2.map(b -> b.getField(1))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldDate s21_G00_78_002 = s21_G00_78_002Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;

		// The order check runs only when both dates are present and non-empty; otherwise the rule
		// passes. For example, a start of the 10th and an end of the 5th makes ge false and the
		// rule fails, while equal dates pass because ge accepts equality.
		result = ((BuiltinFunctions.isPresent(s21_G00_78_003) && BuiltinFunctions.isPresent(s21_G00_78_002))
				? ExternalFunctions.notEmptyDate(s21_G00_78_003 == null ? null : s21_G00_78_003)
						&& ExternalFunctions.notEmptyDate(s21_G00_78_002 == null ? null : s21_G00_78_002)
								? Operators.ge((IMessageField) s21_G00_78_003, (IMessageField) s21_G00_78_002)
								: true
				: true);

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {

			// Without a real field 2, a placeholder with a null value is built from the subject
			// description so the failure still points at a line.
			IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(
					getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, ((MESSAGE)));
		} else {

			// The failure points at the actual end-date field of the block.
			ruleResult = new RuleFailure(this, getSubject(context), context, ((MESSAGE)));
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.78.003/CCH-12";
	}

	public List<FieldDescription> getUsedData() {
		// Always throws, so used-data lookups are not served by this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
