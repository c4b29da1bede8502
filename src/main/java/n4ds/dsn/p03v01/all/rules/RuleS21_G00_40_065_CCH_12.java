/*
 * Rejects a block whose field at index 60 is present and matches one of the listed 'ZZ9'
 * spellings. The block is accepted otherwise, including when that field is absent. The constructor
 * resolves the descriptions once, and run reads the field through a null-tolerant one-element
 * stream. On rejection it returns a RuleFailure that points at the real field, or at a valueless
 * placeholder placed at the block's first line.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Rule "S21.G00.40.065/CCH-12"
 * Vous avez renseigné la rubrique "[FP] Maintien du traitement d'origine d'un contractuel titulaire - S21.G00.40.065" avec la valeur 'ZZ9'. Ceci n'est pas admis.
 */
public class RuleS21_G00_40_065_CCH_12 implements IRuleWithId, StructureConstants {

	/**
	 * Set to BLOCKING in the constructor and returned by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 277;
	public static final String MESSAGE = "Vous avez renseigné la rubrique \"[FP] Maintien du traitement d'origine d'un contractuel titulaire - S21.G00.40.065\" avec la valeur 'ZZ9'. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Looks up the block and subject descriptions once per instance. The factory is kept for
	 * building placeholder fields in run.
	 */
	public RuleS21_G00_40_065_CCH_12(final StandardAccessor modelAccessor) {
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
	 * Same lookup as in run: field index 60, kept only if alphanumeric. It returns null for a null
	 * block or a missing field.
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
	 * Gives the placeholder subject the block's first line. Needs a non-null block.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
	IMessageBlock block = context;
	
	IMessageBlock root = block;

				Stream<IMessageBlock> blockStream2 = block == null ? Stream.empty() : Stream.of(block);
			Stream<IMessageFieldAlphanum> subjectStream = blockStream2
		.map((b) -> b.getField(60))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);
	IMessageFieldAlphanum subjectField =
		 subjectStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;

		Boolean result = false;
		// An absent subject always passes. A present one fails when it is in the three-entry list.
		// Example: "ZZ9" makes in true, the negation gives false, and a failure is returned. "AB1"
		// makes in false, so result is true.
		result = (BuiltinFunctions.isPresent(subjectField)? !Operators.in((IMessageField) subjectField, (Arrays.asList("ZZ9", "zZ9", "Zz9"))): true);

if (result) {
		ruleResult = IRule.SUCCESS;
} else {
	// Fallback for when no alphanumeric field at index 60 exists. It creates a field with a null
	// value from the subject description so the failure can still be located at the block's first
	// line.
	if (getSubject(context) == null) {
	IMessageField subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
	ruleResult = new RuleFailure(this, subject, context, "Vous avez renseigné la rubrique \"[FP] Maintien du traitement d'origine d'un contractuel titulaire - S21.G00.40.065\" avec la valeur 'ZZ9'. Ceci n'est pas admis.");
	}
	else {
	// Normal case: the failure is attached to the offending field itself.
	ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, "Vous avez renseigné la rubrique \"[FP] Maintien du traitement d'origine d'un contractuel titulaire - S21.G00.40.065\" avec la valeur 'ZZ9'. Ceci n'est pas admis.");
	}
}
return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Rule code returned to the engine.
		return "S21.G00.40.065/CCH-12";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
	   return deepestAncestor;
	}
	

}
