/*
 * Checks one block of the type resolved as S21.G00.62. When its date at field index 3 is present,
 * the date at field index 0 must be strictly later than it. A failure is BLOCKING. Unlike the two
 * rules above, both dates come from the context block itself, with no walk to a parent. There is
 * also no non-empty date check before the comparison. run returns IRule.SUCCESS or a RuleFailure
 * with MESSAGE, attached to the index-0 field or, when that is unreadable, to a null-valued field
 * at the block's first line.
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

@SuppressWarnings("all")
public class RuleS21_G00_62_001_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public final static int ID = 420;

	public final static String MESSAGE = "Vous ne pouvez déclarer avoir signé une convention de rupture à une date ultérieure à la date de fin de contrat.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_62_001_CCH_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.62");
		this.subject = modelAccessor.getFieldDescription("S21.G00.62.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.62");
		// This rule uses BLOCKING, whereas the two S21.G00.60 rules use NOT_BLOCKING.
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
	 * Returns the index-0 field when it is a date field. Otherwise, or for a null context, it
	 * returns null. run uses this to pick which field the failure points at.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldDate s21G0062001 = null;

		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.< IMessageBlock > empty() : Stream.< IMessageBlock > of(ctxt));
		Stream<IMessageFieldDate> s21G0062001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		s21G0062001 = s21G0062001Stream.findFirst().orElse(null);

		return s21G0062001;
	}

	/**
	 * Reads getFirstLine without a null check. run only reaches it after the context has given a
	 * failing result.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IRuleResult ruleResult = null;
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;

		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.< IMessageBlock > empty() : Stream.< IMessageBlock > of(ctxt));
		// Reads the index-3 date, the one whose presence alone decides whether the comparison
		// happens at all.
		Stream<IMessageFieldDate> s21G0062004Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldDate s21G0062004 = s21G0062004Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream_1 = (ctxt == null ? Stream.< IMessageBlock > empty() : Stream.< IMessageBlock > of(ctxt));
		Stream<IMessageFieldDate> s21G0062001Stream = ctxtStream_1.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldDate s21G0062001 = s21G0062001Stream.findFirst().orElse(null);
		Boolean result = (false);
		// If the index-3 date is absent, the rule passes with no comparison. Otherwise it needs
		// gt, so an index-0 date one day after index 3 passes, while equal dates fail. The inner
		// isPresent test repeats the outer one and never changes the outcome.
		result = (BuiltinFunctions.isPresent(s21G0062004)
				? (BuiltinFunctions.isPresent(s21G0062004) && (Operators.gt((s21G0062001), (s21G0062004)))) : (true));
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			IMessageField< ? > subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.62.001/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Throws on every call, so this rule gives no list of used fields.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
