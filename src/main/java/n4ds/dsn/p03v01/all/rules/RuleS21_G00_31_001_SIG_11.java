/*
 * Compares the change date at index 0 of an S21.G00.31 block, using Operators.le, with
 * BuiltinFunctions.lastDayOfMonth of the date at index 4 of the block four parent levels up, named
 * here S20.G00.05. run reads the local date, climbs the parent chain through streams and combines
 * both dates into one boolean. It returns IRule.SUCCESS or a non-blocking RuleFailure carrying
 * MESSAGE. The private getSubject and getSubjectBestLineNumber decide where a failure is reported.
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

public class RuleS21_G00_31_001_SIG_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	public static final int ID = 172;
	public static final String MESSAGE = "La date renseignée n\'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n\'est pas admis.";
	
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_31_001_SIG_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.31");
		this.subject = modelAccessor.getFieldDescription("S21.G00.31.001");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Resolved from the S20.G00.05 id, the ancestor block the rule climbs to, and returned by
		// getDeepestAncestor.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		// Non-blocking, so a failure of this rule is reported with this criticity rather than
		// BLOCKING.
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}

	@Override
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
	* Supports nullable values.
	*/

	private IMessageFieldDate getSubject(final IMessageBlock context) {
		// Context root
		IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_31_001 = null;
		// A null block yields an empty stream and so a null result. A non-date field at index 0 is
		// filtered out and also yields null.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_31_001Stream = ctxtStream
				.map(b -> b.getField(0))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		s21_G00_31_001 = s21_G00_31_001Stream.findFirst().orElse(null);
		return s21_G00_31_001;
	}

	/**
	* To be used when {@link RuleS21_G00_31_001_SIG_11#getSubject(IMessageBlock)} is
	* null.
	*/

	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		// Context root
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_31_001Stream = ctxtStream
				.map(b -> b.getField(0))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		final IMessageFieldDate s21_G00_31_001 = s21_G00_31_001Stream.findFirst().orElse(null);
		// A fresh stream is needed because the first lookup consumed the previous one.
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Four getParent steps climb from S21.G00.31 through S21.G00.30, S21.G00.11 and S21.G00.06
		// to S20.G00.05, as the stream names give them. A missing parent at any level empties the
		// stream, so the reference date ends up null.
		Stream<IMessageBlock> _s21_G00_30Stream = ctxtStream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		// Index 4 of the top block is read as S20.G00.05.005; if it is not a date field it is
		// treated as absent.
		Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream
				.map(b -> b.getField(4))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		final IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The comparison is made only when both dates pass isPresent and
		// ExternalFunctions.notEmptyDate. Any missing or empty date makes the result true, so the
		// rule never fails for lack of data.
		result = BuiltinFunctions.isPresent(s21_G00_31_001) &&  BuiltinFunctions.isPresent(s20_G00_05_005)
			? ExternalFunctions.notEmptyDate(s21_G00_31_001) &&  ExternalFunctions.notEmptyDate(s20_G00_05_005)
				? Operators.le((IMessageField) s21_G00_31_001, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005))
			: true
		: true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// When no date field object is found, a placeholder field with a null value, located
			// at the block's first line, stands in as the reported subject.
			if (getSubject(context) == null) {
				// Subject is null
				// Searching for best line number
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
					getSubject().getFullQualifiedId(),
					null,
					new SequentialLocalizer(getSubjectBestLineNumber(context))
				);
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				// Reporting on subject
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.31.001/SIG-11";
	}

	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException, whatever the rule's state.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
