/*
 * Checks that, within one block, the date field at index 4 is not below the date field at index 3.
 * run reads both fields and passes when isPresent does not accept both of them; otherwise the
 * outcome is Operators.ge applied to the index-4 field against the index-3 field. On failure it
 * reports the index-4 field, or a placeholder field at the block's first line when that field
 * cannot be read as a date.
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

public class RuleS89_G00_92_005_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public final static int ID = 665;

	public final static String MESSAGE = "La date de fin de rattachement doit être supérieure ou égale à la date de début de période de rattachement.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Resolves the block and field descriptions once; the factory is kept for building placeholder
	 * subjects in run.
	 */
	public RuleS89_G00_92_005_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.92");
		this.subject = modelAccessor.getFieldDescription("S89.G00.92.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.92");
		this.ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Returns the date field at index 4 of the block, or null when the block is null or that field
	 * is missing or not a date. run uses it both to choose the failure branch and as the reported
	 * subject.
	 */
	private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;

		IMessageFieldDate s89_G00_92_005 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s89_G00_92_005Stream = ctxtStream.

			map(b -> b.getField(4)).

			filter(IMessageFieldDate.class::isInstance).

			map(IMessageFieldDate.class::cast).

			filter(Objects::nonNull);
		s89_G00_92_005 = s89_G00_92_005Stream.findFirst().orElse(null);
		return s89_G00_92_005;
	}

	/**
	 * First line of the block, used to locate a placeholder subject.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		int lineNumber;
		lineNumber = context.getFirstLine();
		return lineNumber;
	}

	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;

		IMessageBlock root = ctxt;

		// A separate stream is built for each field because a stream can be consumed only once.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s89_G00_92_005Stream = ctxtStream.

			map(b -> b.getField(4)).

			filter(IMessageFieldDate.class::isInstance).

			map(IMessageFieldDate.class::cast).

			filter(Objects::nonNull);
		IMessageFieldDate s89_G00_92_005 = s89_G00_92_005Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s89_G00_92_004Stream = ctxtStream1.

			map(b -> b.getField(3)).

			filter(IMessageFieldDate.class::isInstance).

			map(IMessageFieldDate.class::cast).

			filter(Objects::nonNull);
		IMessageFieldDate s89_G00_92_004 = s89_G00_92_004Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;

		// If either date fails isPresent, result is true and the rule succeeds without comparing.
		// With both present, for example an index-3 date later than the index-4 date, result is
		// exactly what Operators.ge returns for the index-4 field against the index-3 field.
		result = ((BuiltinFunctions.isPresent(s89_G00_92_005) && BuiltinFunctions.isPresent(s89_G00_92_004)) ? Operators.ge((IMessageField) s89_G00_92_005,
			(IMessageField) s89_G00_92_004) : true);

		// On failure, getSubject decides between a placeholder field with a null value at the
		// block's first line and the index-4 field itself.
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(ctxt) == null) {
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
				null, new SequentialLocalizer(getSubjectBestLineNumber(ctxt)));

			ruleResult = new RuleFailure(this, subject, root, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, (IMessageField) getSubject(ctxt), root, MESSAGE);
		}

		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	public String getCode() {
		return "S89.G00.92.005/CCH-11";
	}

	/**
	 * Throws UnsupportedOperationException on every call.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
