/*
 * Checks one S21.G00.40 block and fails, as a blocking error, when a date is filled at index 30
 * while the field at index 27 is present with a code other than 02. run reads both fields through
 * one-element streams and evaluates a nested condition. It returns the shared success result or a
 * RuleFailure aimed at the index-30 field, and builds a placeholder when that field is missing.
 * The constructor resolves the descriptions once, and the remaining getters return fixed identity
 * values.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_032_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 244;
	public static final String MESSAGE = "Une date d'effet de convention de gestion ne peut être renseignée que pour un salarié couvert au titre du chômage dans le cadre d'une convention de gestion.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_40_032_CCH_11(final StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.40");
		subject = modelAccessor.getFieldDescription("S21.G00.40.032");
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
	 * Returns the date field at index 30, not 29 as in the other two rules, or null when the block
	 * is null, the field is missing or it is not a date field.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context) {
		final IMessageBlock root = context;
		IMessageFieldDate effectDateField = null;

		Stream<IMessageBlock> ctxtStream = root == null ? Stream.empty() : Stream.of(root);
		final Stream<IMessageFieldDate> effectDateFieldStream = ctxtStream.map(b -> b.getField(30)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		effectDateField = effectDateFieldStream.findFirst().orElse(null);
		return effectDateField;
	}

	/**
	 * Gives the line used for a placeholder subject; the block must not be null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock root = context;
		// A one-element stream turns a null block into a null field rather than an exception.
		final Stream<IMessageBlock> ctxtStream = root == null ? Stream.empty() : Stream.of(root);
		final Stream<IMessageFieldAlphanum> managementTypeStream = ctxtStream.map(b -> b.getField(27)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum managementTypeField = managementTypeStream.findFirst().orElse(null);
		// A fresh stream is needed because the first one was consumed by findFirst.
		final Stream<IMessageBlock> ctxtStream1 = root == null ? Stream.empty() : Stream.of(root);
		final Stream<IMessageFieldDate> effectDateStream = ctxtStream1.map(b -> b.getField(30)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		final IMessageFieldDate effectDate = effectDateStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;

		Boolean result = false;
		// Passes when the type field is absent or equals "02"; any other code requires the date to
		// be absent. Example: type "01" with a date fails, type "02" with a date passes, type "01"
		// without a date passes.
		result =  BuiltinFunctions.isPresent(managementTypeField) ? Operators.neq(managementTypeField, "02") ? BuiltinFunctions.isAbsent(effectDate) : true : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// Failing needs a present type field, hence a non-null block; with no real date field,
			// a placeholder with a null value is placed at the block's first line so the failure
			// can still be reported.
			if (getSubject(context) == null) {
				@SuppressWarnings("unchecked")
				final IMessageField<Object> subject = (IMessageField<Object>)messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.40.032/CCH-11";
	}

	/**
	 * Always throws, so callers cannot learn the rule's inputs through this method.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
