/*
 * Checks one block of the type resolved as S21.G00.60: its date at field index 10 must be on or
 * after the date at field index 0 of its direct parent. A failure is NOT_BLOCKING. run reads both
 * dates through single-element streams, compares them with Operators.ge, and returns IRule.SUCCESS
 * or a RuleFailure carrying MESSAGE. The private getSubject overload reads the index-10 field
 * again to attach it to the failure. When that field is unreadable, a null-valued field placed at
 * the block's first line is attached instead.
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
public class RuleS21_G00_60_012_SIG_14 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public final static int ID = 419;

	public final static String MESSAGE = "Vous avez déclaré que la rubrique \"date de l'accident ou de la première constatation - S21.G00.60.012\" est inférieure ou égale à la \"Date de début du contrat - S21.G00.40.001\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_60_012_SIG_14(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.60");
		this.subject = modelAccessor.getFieldDescription("S21.G00.60.012");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Returned as-is by getDeepestAncestor. It is resolved by id like context and subject.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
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
	 * Gives the context's index-10 field only when it is a date field. Otherwise, or for a null
	 * context, it gives null, which sends run to the branch that builds a located null-valued
	 * field.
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
	 * Uses getFirstLine directly, so it must only be called with a non-null context, as run does
	 * on its failure paths.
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
		// Goes up exactly one level. A block with no parent yields an empty stream, so the parent
		// date stays null and the check below passes.
		Stream<IMessageBlock> S21G00_40Stream = ctxtStream_1.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldDate> s21G00400001Stream = S21G00_40Stream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldDate s21G00400001 = s21G00400001Stream.findFirst().orElse(null);
		Boolean result = (false);
		// The rule passes unless both dates are present and non-empty and the subject date is
		// earlier than the parent's index-0 date. Equal dates satisfy ge and pass. A subject date
		// one day before the parent date gives false and a failure.
		result = (BuiltinFunctions.isPresent(s21G0060012) && BuiltinFunctions.isPresent(s21G00400001))
				? (ExternalFunctions.notEmptyDate((s21G0060012 == null ? null : s21G0060012))
						&& ExternalFunctions.notEmptyDate((s21G00400001 == null ? null : s21G00400001))
								? (Operators.ge((s21G0060012), (s21G00400001))) : (true))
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
		return "S21.G00.60.012/SIG-14";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Throws on every call, so this rule offers no list of used fields.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
