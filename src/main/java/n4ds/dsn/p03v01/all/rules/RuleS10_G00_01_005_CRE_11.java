/*
 * Checks that, when the address block's field at index 4 (the rule's subject, S10.G00.01.005) is
 * filled, its value is found in an external reference that BuiltinFunctions.isInExternalRef
 * resolves through the model accessor; an empty or missing field passes. The constructor resolves
 * the block and field descriptions once. run reads the field from the given block, evaluates the
 * lookup and returns the shared IRule.SUCCESS or a RuleFailure carrying MESSAGE. That failure is
 * anchored on the subject field, or on an empty placeholder at the block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.stream.Stream;

public class RuleS10_G00_01_005_CRE_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Unique ID of rule
	 */
	public final static int ID = 6;

	/**
	 * 	Rule's message constant
	 */
	public final static String MESSAGE = "La valeur renseignée n'est pas présente dans le fichier hexaposte contenant le code postal des communes. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;
	/**
	 * Kept because run hands it to isInExternalRef, which needs the accessor to reach the
	 * reference data.
	 */
	private final StandardAccessor modelAccessor;

	public RuleS10_G00_01_005_CRE_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S10.G00.01");
		this.subject = modelAccessor.getFieldDescription("S10.G00.01.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;

		// getDeepestAncestor doit être retourné à partir du current node
		deepestAncestor = modelAccessor.getFieldDescription("S10.G00.01");
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * Returns unique ID of the rule
	 */
	@Override
	public int getUniqueId() {
		return ID;
	}

	/**
	 * Returns the context of the rule
	 */
	@Override
	public BlockDescription getContext() {
		return context;
	}

	/**
	 * Returns the subject field's description of the rule
	 */
	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns the subject field as a message element
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {

		IMessageBlock ctxt = context;

		IMessageFieldAlphanum s10_G00_01_005 = null;

		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		// A null block, a missing field and a non-alphanumeric field all leave the stream empty,
		// so each returns null.
		Stream<IMessageFieldAlphanum> s10_G00_01_005Stream = ctxtStream.map(b -> b.getField(4))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e -> e != null);
		s10_G00_01_005 = s10_G00_01_005Stream.findFirst().orElse(null);

		return s10_G00_01_005;
	}

	/**
	 * Returns the first line number of the context block
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {

		return context.getFirstLine();
	}

	/**
	 * Returns the result of the rule
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {

		IMessageBlock ctxt = context;

		IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		// Same lookup as getSubject; this one result feeds both the presence test and the
		// reference check.
		Stream<IMessageFieldAlphanum> s10_G00_01_005Stream = ctxtStream.map(b -> b.getField(4))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e -> e != null);
		IMessageFieldAlphanum s10_G00_01_005 = s10_G00_01_005Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		Boolean result = false;
		// The ternary guards the lookup: with field 4 absent the result is true without consulting
		// the reference. With it present, the result is whatever isInExternalRef reports for that
		// field against the reference named by the string, which is passed exactly as written.
		result = BuiltinFunctions.isPresent(s10_G00_01_005)? BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP27-HEX-P27V01#1", s10_G00_01_005 == null? null : s10_G00_01_005): true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// When the block holds no alphanumeric field at index 4, a null-valued field is
			// created under the subject's qualified id at the block's first line, so the failure
			// still has a field to point at.
			if (this.getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>)messageElementFactory.createMessageField(
						this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, (IMessageField<?>)subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, (IMessageField<?>)getSubject(context), context, MESSAGE);
			}
		}

		return ruleResult;
	}

	/**
	 * Returns the criticity of the rule
	 */
	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	/**
	 * Returns the code of the rule
	 */
	@Override
	public String getCode() {
		return "S10.G00.01.005/CRE-11";
	}

	/**
	 * Not supported: this method always throws an UnsupportedOperationException.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
