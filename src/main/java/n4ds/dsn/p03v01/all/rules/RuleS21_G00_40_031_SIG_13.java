/*
 * Checks that a date read at index 29 of an S21.G00.40 block is not later than a date read at
 * index 6 of the block four parent levels above, and reports a non-blocking failure otherwise. run
 * locates both fields through one-element streams and compares them only when both are present. It
 * returns the shared success result or a RuleFailure aimed at the index-29 field. The constructor
 * resolves descriptions once from the accessor, and the remaining getters return fixed identity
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_031_SIG_13 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 243;
	public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale à la date de constitution du fichier (S20.G00.05.007). Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_40_031_SIG_13(final StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.40");
		subject = modelAccessor.getFieldDescription("S21.G00.40.031");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Unlike the two CCH rules, the ancestor description names S20.G00.05, the level that run
		// climbs to for the comparison date.
		deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		// Failures of this rule are reported as not blocking, while both CCH rules block.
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
	 * Returns the date field at index 29 of the given block, or null when the block is null, the
	 * field is missing or it is not a date field.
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
	 * Gives the line used for a placeholder subject; it dereferences the block, so the block must
	 * not be null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock root = context;
		Stream<IMessageBlock> ctxtStream = root == null ? Stream.empty() : Stream.of(root);
		final Stream<IMessageFieldDate> denunciationDateStream = ctxtStream.map(b -> b.getField(29)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		final IMessageFieldDate denunciationDate = denunciationDateStream.findFirst().orElse(null);
		// The first stream was consumed by findFirst, so a fresh one is needed before climbing the
		// parents.
		ctxtStream = root == null ? Stream.empty() : Stream.of(root);
		// Walk up four parent levels to reach the S20.G00.05 block
		final Stream<IMessageBlock> parentStream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> grandparentStream = parentStream.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> greatGrandparentStream = grandparentStream.map(b -> b.getParent()).filter(Objects::nonNull);
		// Each level drops a missing parent, so a block with fewer than four ancestors yields an
		// empty stream and a null comparison date.
		final Stream<IMessageBlock> ancestorStream = greatGrandparentStream.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageFieldDate> constitutionDateStream = ancestorStream.map(b -> b.getField(6)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		final IMessageFieldDate constitutionDate = constitutionDateStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;

		Boolean result = false;
		// The check applies only when both dates exist; otherwise the rule passes. Example: a date
		// equal to the file date passes through le, a date one day later fails, and a missing file
		// date passes whatever the other date holds.
		result =  BuiltinFunctions.isPresent(denunciationDate) && BuiltinFunctions.isPresent(constitutionDate) ? Operators.le(denunciationDate, constitutionDate) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// Failing needs both dates present, so the block is non-null here; when the subject
			// lookup finds nothing, a placeholder field with a null value is built so the failure
			// still has a field and a line.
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
		return "S21.G00.40.031/SIG-13";
	}

	/**
	 * Always throws, so this method cannot be used to list the fields the rule reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
