/*
 * Requires the field at index 61 to be present exactly when the field at index 6 is present and
 * holds "20" or "21". It fails the block for a mismatch in either direction. run reads both fields
 * through null-tolerant one-element streams and compares the two presence conditions with ==. On
 * mismatch it builds a RuleFailure on the index-61 field, or on a valueless placeholder at the
 * block's first line when that field is missing. Descriptions, criticity and code are fixed when
 * the instance is built.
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
 * Rule "S21.G00.40.066/CCH-11"
 * Soit vous n'avez pas renseigné la rubrique « Nature du contrat – S21.G00.40.007 » avec la valeur « 20 – Détachement d’un agent d’une Fonction Publique donnant lieu à pension (ECP) » ou la valeur « 21 – Détachement d’un agent d’une Fonction Publique ne donnant pas lieu à pension (ENCP) », dans ce cas vous ne pouvez pas remplir la rubrique « [FP] Type de détachement – S21.G00.40.066 ». 
Soit vous avez bien renseigné la rubrique « Nature du contrat – S21.G00.40.007 » avec la valeur « 20 – Détachement d’un agent d’une Fonction Publique donnant lieu à pension (ECP) » ou la valeur « 21 – Détachement d’un agent d’une Fonction Publique ne donnant pas lieu à pension (ENCP) » mais vous n’avez pas renseigné la rubrique « [FP] Type de détachement – S21.G00.40.066 », ceci n’est pas admis.
 */
public class RuleS21_G00_40_066_CCH_11 implements IRuleWithId, StructureConstants {

	/**
	 * Set to BLOCKING in the constructor and returned by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 278;
	/**
	 * Two sentences joined by a newline, one for each way the rule can fail. run uses the same
	 * text in its failures.
	 */
	public static final String MESSAGE = "Soit vous n'avez pas renseigné la rubrique « Nature du contrat – S21.G00.40.007 » avec la valeur « 20 – Détachement d’un agent d’une Fonction Publique donnant lieu à pension (ECP) » ou la valeur « 21 – Détachement d’un agent d’une Fonction Publique ne donnant pas lieu à pension (ENCP) », dans ce cas vous ne pouvez pas remplir la rubrique « [FP] Type de détachement – S21.G00.40.066 ». \n"
+"Soit vous avez bien renseigné la rubrique « Nature du contrat – S21.G00.40.007 » avec la valeur « 20 – Détachement d’un agent d’une Fonction Publique donnant lieu à pension (ECP) » ou la valeur « 21 – Détachement d’un agent d’une Fonction Publique ne donnant pas lieu à pension (ENCP) » mais vous n’avez pas renseigné la rubrique « [FP] Type de détachement – S21.G00.40.066 », ceci n’est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Resolves the block description and the subject description once by dotted identifier. The
	 * subject description is what a placeholder field is built from.
	 */
	public RuleS21_G00_40_066_CCH_11(final StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.40");
		subject = modelAccessor.getFieldDescription("S21.G00.40.066");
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
	 * Returns the alphanumeric field at index 61, or null when the block is null or the field is
	 * missing or not alphanumeric. run uses it to decide whether a placeholder is needed.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
	IMessageBlock block = context;
	IMessageFieldAlphanum detachmentTypeField = null;

				Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
			Stream<IMessageFieldAlphanum> detachmentTypeStream = blockStream
		.map((b) -> b.getField(61))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);
	detachmentTypeField =
		 detachmentTypeStream.findFirst().orElse(null);
	return detachmentTypeField;
	}

	/**
	 * Line used to locate a placeholder when the block has no field at index 61. Needs a non-null
	 * block.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
	IMessageBlock block = context;
	
	IMessageBlock root = block;

				// Field whose presence is being checked, read with the same stream pattern as
				// getSubject(IMessageBlock).
				Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
			Stream<IMessageFieldAlphanum> detachmentTypeStream = blockStream
		.map((b) -> b.getField(61))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);
	IMessageFieldAlphanum detachmentTypeField =
		 detachmentTypeStream.findFirst().orElse(null);

				// Field at index 6, whose value decides whether the field at index 61 is required
				// or forbidden.
				Stream<IMessageBlock> blockStream2 = block == null ? Stream.empty() : Stream.of(block);
			Stream<IMessageFieldAlphanum> natureStream = blockStream2
		.map((b) -> b.getField(6))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);
	IMessageFieldAlphanum natureField =
		 natureStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;

		Boolean result = false;
		// Equality of two booleans makes the rule two-sided. Nature "20" with a detachment type
		// gives true == true, which passes. Nature "20" without one gives false == true, which
		// fails. Nature "10" with one gives true == false, which fails. Both fields absent gives
		// false == false, which passes, so the nature field being missing does not fail the block
		// by itself.
		result = (BuiltinFunctions.isPresent(detachmentTypeField) == (BuiltinFunctions.isPresent(natureField)&&Operators.in((IMessageField) natureField, (Arrays.asList("20", "21")))));

if (result) {
		ruleResult = IRule.SUCCESS;
} else {
	// Reached when the block has no field at index 61, for example nature "21" with the detachment
	// type left out. The placeholder created from the subject description then gives the failure
	// the block's first line as its position.
	if (getSubject(context) == null) {
	IMessageField subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
	ruleResult = new RuleFailure(this, subject, context, "Soit vous n'avez pas renseigné la rubrique « Nature du contrat – S21.G00.40.007 » avec la valeur « 20 – Détachement d’un agent d’une Fonction Publique donnant lieu à pension (ECP) » ou la valeur « 21 – Détachement d’un agent d’une Fonction Publique ne donnant pas lieu à pension (ENCP) », dans ce cas vous ne pouvez pas remplir la rubrique « [FP] Type de détachement – S21.G00.40.066 ». \n"
+"Soit vous avez bien renseigné la rubrique « Nature du contrat – S21.G00.40.007 » avec la valeur « 20 – Détachement d’un agent d’une Fonction Publique donnant lieu à pension (ECP) » ou la valeur « 21 – Détachement d’un agent d’une Fonction Publique ne donnant pas lieu à pension (ENCP) » mais vous n’avez pas renseigné la rubrique « [FP] Type de détachement – S21.G00.40.066 », ceci n’est pas admis.");
	}
	else {
	// The field exists, as when a detachment type is given while nature is not "20" or "21". The
	// failure is attached to that field directly.
	ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, "Soit vous n'avez pas renseigné la rubrique « Nature du contrat – S21.G00.40.007 » avec la valeur « 20 – Détachement d’un agent d’une Fonction Publique donnant lieu à pension (ECP) » ou la valeur « 21 – Détachement d’un agent d’une Fonction Publique ne donnant pas lieu à pension (ENCP) », dans ce cas vous ne pouvez pas remplir la rubrique « [FP] Type de détachement – S21.G00.40.066 ». \n"
+"Soit vous avez bien renseigné la rubrique « Nature du contrat – S21.G00.40.007 » avec la valeur « 20 – Détachement d’un agent d’une Fonction Publique donnant lieu à pension (ECP) » ou la valeur « 21 – Détachement d’un agent d’une Fonction Publique ne donnant pas lieu à pension (ENCP) » mais vous n’avez pas renseigné la rubrique « [FP] Type de détachement – S21.G00.40.066 », ceci n’est pas admis.");
	}
}
return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Rule code returned to the engine, matching the class description.
		return "S21.G00.40.066/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
	   return deepestAncestor;
	}
	

}
