/*
 * Requires the field at index 5 of an address block (the rule's subject, S10.G00.01.006) to be
 * filled whenever the field at index 4 is filled. With index 4 empty, the block passes whatever
 * index 5 holds. The constructor resolves the descriptions once. run reads both fields from the
 * given block, applies that implication and returns the shared IRule.SUCCESS or a RuleFailure with
 * MESSAGE. That failure is anchored on the index 5 field, or on a null-valued placeholder at the
 * block's first line when that field is missing.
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

public class RuleS10_G00_01_006_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Unique ID of rule
	 */
	public final static int ID = 7;

	/**
	 * 	Rule's message constant
	 */
	public final static String MESSAGE = "Vous avez renseigné un code postal pour cette adresse sans renseigner la localité correspondante. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS10_G00_01_006_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S10.G00.01");
		// Unlike the rules on .005, the subject here is the .006 field, so failures point at the
		// field that is expected but lacking.
		this.subject = modelAccessor.getFieldDescription("S10.G00.01.006");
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

		IMessageFieldAlphanum s10_G00_01_006 = null;

		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		// Reads index 5, the subject's position, and yields null for a null block, a missing field
		// or a non-alphanumeric one.
		Stream<IMessageFieldAlphanum> s10_G00_01_006Stream = ctxtStream.map(b -> b.getField(5))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e -> e != null);
		s10_G00_01_006 = s10_G00_01_006Stream.findFirst().orElse(null);

		return s10_G00_01_006;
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
		// Each field gets its own stream from the block because a Stream cannot be traversed
		// twice.
		Stream<IMessageFieldAlphanum> s10_G00_01_005Stream = ctxtStream.map(b -> b.getField(4))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e -> e != null);
		IMessageFieldAlphanum s10_G00_01_005 = s10_G00_01_005Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s10_G00_01_006Stream = ctxtStream1.map(b -> b.getField(5))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e -> e != null);
		IMessageFieldAlphanum s10_G00_01_006 = s10_G00_01_006Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		Boolean result = false;
		// An implication: field 4 absent gives true at once; field 4 present makes the result
		// equal to isPresent of field 5. So field 4 filled with field 5 not present is the only
		// failing combination, for example a block with index 4 set and index 5 missing.
		result = BuiltinFunctions.isPresent(s10_G00_01_005)? BuiltinFunctions.isPresent(s10_G00_01_006): true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// A failure needs field 5 to be not present. When the block has no alphanumeric field
			// at index 5, a null-valued field is built under the .006 qualified id and placed at
			// the block's first line.
			if (this.getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>)messageElementFactory.createMessageField(
						this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, (IMessageField<?>)subject, context, MESSAGE);
			} else {
				// Otherwise the failure is attached to the field found at index 5.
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
		return "S10.G00.01.006/CCH-11";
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
