/*
 * Checks one block of the type resolved as S21.G00.60: its date at field index 10 must not be
 * later than the date at field index 6 of the ancestor five parent steps up. A failure is
 * NOT_BLOCKING. The engine calls run with the block. run reads both dates through single-element
 * streams, compares them with Operators.le, and returns IRule.SUCCESS or a RuleFailure carrying
 * MESSAGE. The private getSubject overload reads the index-10 field again, so the failure can
 * point at it, or at the block's first line when that field cannot be read.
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

@SuppressWarnings("all")
public class RuleS21_G00_60_012_SIG_13 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	/**
	 * The constructor resolves each description once from the accessor by its id string. The
	 * getters then return the same objects on every call.
	 */
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * getUniqueId returns this number. The other two rules here use 419 and 420.
	 */
	public final static int ID = 418;

	public final static String MESSAGE = "La date renseignée n'est pas inférieure ou égale à la date de constitution du fichier (S20.G00.05.007). Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_60_012_SIG_13(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.60");
		this.subject = modelAccessor.getFieldDescription("S21.G00.60.012");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
	 * Returns the context's field at index 10 only if it is a date field. A null context, a null
	 * field or a field of another type all give null. run calls this to decide how to locate a
	 * failure.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldDate s21G0060012 = null;

		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.< IMessageBlock > empty() : Stream.< IMessageBlock > of(ctxt));
		Stream<IMessageFieldDate> s21G0060012Stream = ctxtStream.map(b -> b.getField(10)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		s21G0060012 = s21G0060012Stream.findFirst().orElse(null);

		return s21G0060012;
	}

	/**
	 * Calls getFirstLine with no null check, so the context passed in must not be null.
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
		Stream<IMessageFieldDate> s21G0060012Stream = ctxtStream.map(b -> b.getField(10)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldDate s21G0060012 = s21G0060012Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream_1 = (ctxt == null ? Stream.< IMessageBlock > empty() : Stream.< IMessageBlock > of(ctxt));
		// Walks up five parents, one map per level. If any parent is null the stream becomes
		// empty, so the ancestor date read below ends up null.
		Stream<IMessageBlock> S21G00_40Stream = ctxtStream_1.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> S21G00_30Stream = S21G00_40Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> S21G00_11Stream = S21G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> S21G00_06Stream = S21G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> S20G00_05Stream = S21G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldDate> s20G0005007Stream = S20G00_05Stream.map(b -> b.getField(6)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldDate s20G0005007 = s20G0005007Stream.findFirst().orElse(null);
		Boolean result = (false);
		// The rule passes whenever either date is not present or not a non-empty date. Only when
		// both hold are they compared. For example, equal dates give le true and success, while a
		// subject date one day after the ancestor date gives false and a failure.
		result = (BuiltinFunctions.isPresent(s21G0060012) && BuiltinFunctions.isPresent(s20G0005007))
				? (ExternalFunctions.notEmptyDate((s21G0060012 == null ? null : s21G0060012))
						&& ExternalFunctions.notEmptyDate((s20G0005007 == null ? null : s20G0005007))
								? (Operators.le((s21G0060012), (s20G0005007))) : (true))
				: (true);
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
		return "S21.G00.60.012/SIG-13";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Throws on every call, so no caller can get a list of used fields from this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
