/*
 * Checks one block at a time. It fails when the block's status field (index 24) equals "99" while
 * the field at index 60 is present, and succeeds in every other case. The constructor resolves the
 * block and subject descriptions once from the accessor. run then reads both fields from the given
 * block and evaluates the condition. On failure it builds a RuleFailure on the field returned by
 * getSubject(IMessageBlock), or on a valueless field placed at the block's first line when that
 * field is missing.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Rule "S21.G00.40.065/CCH-11"
 * Vous avez déclaré une rubrique "[FP] Maintien du traitement d'origine d'un contractuel titulaire - S21.G00.40.065" alors que le statut d'emploi du salarié est renseigné avec la valeur "99 - Non concerné". Ceci n'est pas admis.
 */
public class RuleS21_G00_40_065_CCH_11 implements IRuleWithId, StructureConstants {

	/**
	 * Set to BLOCKING in the constructor and returned by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric identifier returned by getUniqueId.
	 */
	public static final int ID = 276;
	public static final String MESSAGE = "Vous avez déclaré une rubrique \"[FP] Maintien du traitement d'origine d'un contractuel titulaire - S21.G00.40.065\" alors que le statut d'emploi du salarié est renseigné avec la valeur \"99 - Non concerné\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Resolves descriptions by dotted identifier once per instance. The factory built from the
	 * same accessor is used only by run, to create a placeholder subject.
	 */
	public RuleS21_G00_40_065_CCH_11(final StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.40");
		subject = modelAccessor.getFieldDescription("S21.G00.40.065");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		ruleCriticity = fr.brisalor.saturne.RuleCriticity.BLOCKING; 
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
	 * Returns the block's field at index 60 as an alphanumeric field. It returns null when the
	 * block is null, when getField yields nothing, or when the field is not alphanumeric. The
	 * one-element stream turns each of these cases into an empty result.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
	IMessageBlock block = context;
	IMessageFieldAlphanum subjectField = null;

				Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
			Stream<IMessageFieldAlphanum> subjectStream = blockStream
		.map((b) -> b.getField(60))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);
	subjectField =
		 subjectStream.findFirst().orElse(null);
	return subjectField;
	}

	/**
	 * Position given to a placeholder subject. Requires a non-null block.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
	IMessageBlock block = context;
	
	IMessageBlock root = block;

				// Status field, read with the same null-tolerant stream pattern as
				// getSubject(IMessageBlock).
				Stream<IMessageBlock> blockStream2 = block == null ? Stream.empty() : Stream.of(block);
			Stream<IMessageFieldAlphanum> statusStream = blockStream2
		.map((b) -> b.getField(24))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);
	IMessageFieldAlphanum statusField =
		 statusStream.findFirst().orElse(null);

				Stream<IMessageBlock> blockStream3 = block == null ? Stream.empty() : Stream.of(block);
			Stream<IMessageFieldAlphanum> subjectStream = blockStream3
		.map((b) -> b.getField(60))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);
	IMessageFieldAlphanum subjectField =
		 subjectStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;

		Boolean result = false;
		// The rule fails only when status is present, equals "99" and the subject is present.
		// Example: status "99" with subject "01" makes isAbsent false, so result is false and a
		// failure is built. Status "10" skips the subject test and yields true.
		result = ((BuiltinFunctions.isPresent(statusField) && (Operators.eq((IMessageField) statusField, ("99")))? BuiltinFunctions.isAbsent(subjectField): true));

if (result) {
		ruleResult = IRule.SUCCESS;
} else {
	// If the field cannot be found, a field with a null value is created from the subject
	// description and located at the block's first line, so the failure still carries a position.
	if (getSubject(context) == null) {
	IMessageField subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
	ruleResult = new RuleFailure(this, subject, context, "Vous avez déclaré une rubrique \"[FP] Maintien du traitement d'origine d'un contractuel titulaire - S21.G00.40.065\" alors que le statut d'emploi du salarié est renseigné avec la valeur \"99 - Non concerné\". Ceci n'est pas admis.");
	}
	else {
	ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, "Vous avez déclaré une rubrique \"[FP] Maintien du traitement d'origine d'un contractuel titulaire - S21.G00.40.065\" alors que le statut d'emploi du salarié est renseigné avec la valeur \"99 - Non concerné\". Ceci n'est pas admis.");
	}
}
return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Rule code, matching the one in the class description.
		return "S21.G00.40.065/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
	   return deepestAncestor;
	}
	

}
