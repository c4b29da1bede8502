/*
 * Checks one S21.G00.40 block and fails, as a blocking error, when the field at index 27 holds one
 * of the codes 01, 02, 04 or 05 while a date field is filled at index 29. run reads both fields
 * through one-element streams and evaluates a nested condition. It returns the shared success
 * result or a RuleFailure aimed at the index-29 field. The constructor resolves the block and
 * field descriptions once from the accessor, so every run reuses them, and the remaining getters
 * return fixed identity values.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_031_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	/**
	 * Both descriptions are resolved by code in the constructor; getContext and getSubject return
	 * them unchanged.
	 */
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Number returned by getUniqueId; the other rules shown use 243 and 244, so each rule carries
	 * its own value.
	 */
	public static final int ID = 242;
	public static final String MESSAGE = "Vous avez renseigné une date de dénonciation alors que le type de gestion de l'Assurance chômage est valorisé à \"01 - employeur en auto-assurance\", \"02 - employeur ayant conclu une convention de gestion\", \"04 - employeur ayant adhéré au régime d'Assurance chômage (adhésion non révocable)\" ou \"05 - adhésion au régime particulier pour les apprentis du secteur public\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_40_031_CCH_11(final StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.40");
		subject = modelAccessor.getFieldDescription("S21.G00.40.031");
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
	 * Returns the date field at index 29 of the given block, or null when the block is null, the
	 * field is missing or it is not a date field; run uses this to decide whether a failure can
	 * point at a real field.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context) {
		final IMessageBlock root = context;
		IMessageFieldDate subjectField = null;

		Stream<IMessageBlock> ctxtStream = root == null ? Stream.empty() : Stream.of(root);
		final Stream<IMessageFieldDate> subjectFieldStream = ctxtStream.map(b -> b.getField(29)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		subjectField = subjectFieldStream.findFirst().orElse(null);
		return subjectField;
	}

	/**
	 * Gives the line where a failure is placed when no real subject field exists; it dereferences
	 * the block, so the block must not be null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock root = context;
		// Wrapping the block in a zero- or one-element stream turns a null block into a null field
		// instead of an exception.
		final Stream<IMessageBlock> ctxtStream = root == null ? Stream.empty() : Stream.of(root);
		final Stream<IMessageFieldAlphanum> managementTypeStream = ctxtStream.map(b -> b.getField(27)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum managementTypeField = managementTypeStream.findFirst().orElse(null);
		// A second stream is built because a Java stream can be consumed only once, and findFirst
		// has already used the first one.
		final Stream<IMessageBlock> ctxtStream1 = root == null ? Stream.empty() : Stream.of(root);
		final Stream<IMessageFieldDate> denunciationDateStream = ctxtStream1.map(b -> b.getField(29)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		final IMessageFieldDate denunciationDate = denunciationDateStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;

		Boolean result = false;
		// Passes when the type field is absent or holds a code outside the list; for a listed code
		// it passes only if the date is absent. Example: type "02" with a date fails, type "03"
		// with a date passes, type "04" without a date passes.
		result =  BuiltinFunctions.isPresent(managementTypeField) ? Operators.in(managementTypeField, Arrays.asList("01", "02", "04", "05")) ? BuiltinFunctions.isAbsent(denunciationDate) : true : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// Failing needs a present type field, hence a non-null block, so reading its first
			// line below is sound; without a real date field, a placeholder with a null value is
			// built from the subject description so the failure still names a field and a line.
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
		return "S21.G00.40.031/CCH-11";
	}

	/**
	 * Always throws, so callers cannot use this method to learn which fields the rule reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
