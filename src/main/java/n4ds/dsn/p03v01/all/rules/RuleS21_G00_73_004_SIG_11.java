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

public class RuleS21_G00_73_004_SIG_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 474;
	public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_73_004_SIG_11(final StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.73");
		subject = modelAccessor.getFieldDescription("S21.G00.73.004");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// The deepest ancestor is the S20.G00.05 level, the top of the six-step parent chain
		// walked in run.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
	 * Returns the block's field at position 3 only when it is a date field, otherwise null. Run
	 * uses this null to decide whether an empty subject must be built.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_73_004 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldDate> s21_G00_73_004Stream = ctxtStream //
				.map(b -> b.getField(3)) //
				.filter(IMessageFieldDate.class::isInstance) //
				.map(IMessageFieldDate.class::cast) //
				.filter(Objects::nonNull);
		s21_G00_73_004 = s21_G00_73_004Stream.findFirst().orElse(null);
		return s21_G00_73_004;
	}

	/**
	 * Dereferences the block without a null check; it is reached only when the rule fails.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;

		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Reads the own date first, from a stream that findFirst then consumes.
		final Stream<IMessageFieldDate> s21_G00_73_004Stream = ctxtStream //
				.map(b -> b.getField(3)) //
				.filter(IMessageFieldDate.class::isInstance) //
				.map(IMessageFieldDate.class::cast) //
				.filter(Objects::nonNull);
		final IMessageFieldDate s21_G00_73_004 = s21_G00_73_004Stream.findFirst().orElse(null);

		// A separate stream is needed for the parent chain because the earlier one can no longer
		// be used.
		final Stream<IMessageBlock> parentCtxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Each step calls getParent once, through the levels named by the stream variables, for
		// six steps in total. A null at any step empties the stream, and the reference date then
		// resolves to null.
		final Stream<IMessageBlock> _s21_G00_70Stream = parentCtxtStream //
				.map(b -> b.getParent()) //
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_70Stream //
				.map(b -> b.getParent()) //
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_40Stream //
				.map(b -> b.getParent()) //
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream //
				.map(b -> b.getParent()) //
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream //
				.map(b -> b.getParent()) //
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream //
				.map(b -> b.getParent()) //
				.filter(Objects::nonNull);
		// The reference date is the field at position 4 of the top block, kept only if it is a
		// date field.
		final Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream //
				.map(b -> b.getField(4)) //
				.filter(IMessageFieldDate.class::isInstance) //
				.map(IMessageFieldDate.class::cast) //
				.filter(Objects::nonNull);
		final IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		Boolean result = false;

		// The date comparison is reached only when both fields pass isPresent and notEmptyDate.
		// For example, an own date on the last day of the reference month passes, and one on the
		// first day of the following month fails. The day of the month within the reference date
		// does not matter, only its month.
		result = BuiltinFunctions.isPresent(s21_G00_73_004) && BuiltinFunctions.isPresent(s20_G00_05_005)
				? ExternalFunctions.notEmptyDate(s21_G00_73_004) && ExternalFunctions.notEmptyDate(s20_G00_05_005)
						? Operators.le((IMessageField) s21_G00_73_004, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005)) : true
				: true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else {
			// A missing or non-date own field is replaced by a valueless field for the subject's
			// qualified id, located at the block's first line.
			if (this.getSubject(context) == null) {
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),
						null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			}
			else {
				ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
			}
		}

		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.73.004/SIG-11";
	}

	/**
	 * Not supported: every call throws UnsupportedOperationException.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Returns the S20.G00.05 description resolved once in the constructor.
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
