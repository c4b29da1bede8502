/*
 * Checks one S21.G00.40 block: when the field read as S21.G00.40.026 holds "06", the field read as
 * S21.G00.40.005 must be present and found in column 1 of the NEODESP26-NEHMED-P26V01 CSV
 * reference. Any other value of the first field lets the block pass. run reads both fields at
 * fixed indices and evaluates the condition. It returns IRule.SUCCESS or a blocking RuleFailure
 * attached to the subject field. The constructor resolves every description once from the
 * StandardAccessor, tying each instance to that model.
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

@SuppressWarnings({"serial","unchecked"})
/**
 *  conditions:  S21.G00.40.026 est égal à 06
  expected: et S21.G00.40.005 est présent et dans EXTERNALREF(NEODESP26-NEHMED-P26V01, 1)
 */

public class RuleS21_G00_40_005_CCH_16 implements IRuleWithId,
		StructureConstants {
	// Rule parameters according to the DSL
	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
	// Description of the "S21.G00.40" block that run receives; exposed through getContext.
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	// Numeric identifier returned by getUniqueId, distinct from the textual code returned by
	// getCode.
	public final static int ID = 188;
	public static final String MESSAGE = "Le code complément PCS-ESE du salarié du personnel médical hospitalier que vous avez renseigné n'est pas présent dans la table NEH. Ceci n'est pas permis si le statut d'emploi du salarié est \"Personnel médical hospitalier\".";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	// Resolves descriptions by dotted id and keeps the accessor, which run passes to the external
	// reference lookup.
	public RuleS21_G00_40_005_CCH_16(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = fr.brisalor.saturne.RuleCriticity.BLOCKING;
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
	// Returns the field at index 4 when it is alphanumeric, or null when the block is null, the
	// field is absent or of another type; run uses this to choose how to report a failure.
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum  S21_G00_40_005 = null;
		Stream <IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream <IMessageFieldAlphanum> S21_G00_40_005Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		S21_G00_40_005 = S21_G00_40_005Stream.findFirst().orElse(null);
		return S21_G00_40_005;
	}

	// Position used when the subject field does not exist: the block's first line.
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context .getFirstLine();
	}
	@Override
	public IRuleResult run(final IMessageBlock context ) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream <IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream <IMessageFieldAlphanum> S21_G00_40_026Stream = ctxtStream.map(b -> b.getField(24)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum S21_G00_40_026 = S21_G00_40_026Stream.findFirst().orElse(null);
		Stream <IMessageBlock> ctxtStreamB = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream <IMessageFieldAlphanum> S21_G00_40_005Stream = ctxtStreamB.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum S21_G00_40_005 = S21_G00_40_005Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result =false;
		// The ternary reads as "if condition then expected, else pass". With 026 = "06" and 005
		// listed in the reference the result is true; with 026 = "06" and 005 absent it is false;
		// with 026 = "01" it is true without looking at 005. The csv URI fragment selects column
		// 1.
		result = ( ( BuiltinFunctions.isPresent(S21_G00_40_026) && Operators.eq((IMessageField) S21_G00_40_026, "06") ) ?  ( BuiltinFunctions.isPresent(S21_G00_40_005) && (BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP26-NEHMED-P26V01#1", S21_G00_40_005) ) )  :  true) ;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else
		if (getSubject(context) == null) {
			// No subject field exists, so an empty field with the subject's full id, located at
			// the block's first line, is created to give the failure a field and a position.
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
		}
		else {
			// The subject exists, so the failure points at the field actually read from the block.
			ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
		}
		// Exactly one branch above assigns the result, so it is never null here.
		return ruleResult;
	}
	public fr.brisalor.saturne.RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}


	@Override
	public String getCode() {
		return "S21.G00.40.005/CCH-16";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	public MessageElementDescription getDeepestAncestor() {
			return this.deepestAncestor;
	}
}
