/*
 * Validates one address block: the field at index 4 (the rule's subject, looked up as
 * S10.G00.01.005) must be filled exactly when the fields at indexes 6 and 7 are both empty, and
 * those two must be filled or empty together. The constructor resolves the block and field
 * descriptions once from the accessor. run then reads the three fields from the block it is given
 * and evaluates that condition. It returns the shared IRule.SUCCESS, or a RuleFailure anchored on
 * the subject field, or on an empty placeholder when the block lacks that field.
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

public class RuleS10_G00_01_005_CCH_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	/**
	 * Description of the block this rule is evaluated against, handed out by getContext.
	 */
	private final BlockDescription context;
	/**
	 * Description of the field failures are reported on; its full qualified id names the
	 * placeholder field built in run.
	 */
	private final FieldDescription subject;
	/**
	 * Builds the placeholder field that run needs when the block has no subject field to attach a
	 * failure to.
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * Unique ID of rule
	 */
	public final static int ID = 5;

	/**
	 * 	Rule's message constant
	 */
	public final static String MESSAGE = "Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne peuvent pas être renseignés simultanément. Si vous avez renseigné un code postal, vous ne devez renseigner ni le code pays, ni le code de distribution à l'étranger. Si vous avez renseigné un code pays et un code de distribution à l'étranger, vous ne pouvez pas renseigner un code postal. Si le code postal est absent, le code pays et le code de distribution à l’étranger doivent être présents simultanément.";

	/**
	 * Resolved through getFieldDescription with the context block's id and returned unchanged by
	 * getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS10_G00_01_005_CCH_12(StandardAccessor modelAccessor) {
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

		// Wrapping the block in a zero-or-one stream makes a null block, a missing field and a
		// non-alphanumeric field all end the same way, as null.
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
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
		// The lookup is repeated once per field with a fresh stream from the block, because a
		// Stream can be consumed only once.
		Stream<IMessageFieldAlphanum> s10_G00_01_005Stream = ctxtStream.map(b -> b.getField(4))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e -> e != null);
		IMessageFieldAlphanum s10_G00_01_005 = s10_G00_01_005Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s10_G00_01_007Stream = ctxtStream1.map(b -> b.getField(6))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e -> e != null);
		IMessageFieldAlphanum s10_G00_01_007 = s10_G00_01_007Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s10_G00_01_008Stream = ctxtStream2.map(b -> b.getField(7))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e -> e != null);
		IMessageFieldAlphanum s10_G00_01_008 = s10_G00_01_008Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		Boolean result = false;
		// Since == binds tighter than &&, this reads (present(4) == (absent(6) && absent(7))) &&
		// (present(6) == present(7)). Only field 4 filled gives true == true and false == false,
		// so success; fields 6 and 7 without 4 give false == false and true == true, success;
		// fields 4 and 6 give true == false, failure; nothing filled gives false == true, failure;
		// field 6 alone passes the first test but fails true == false.
		result = BuiltinFunctions.isPresent(s10_G00_01_005) == (BuiltinFunctions.isAbsent(s10_G00_01_007) && BuiltinFunctions.isAbsent(s10_G00_01_008)) &&
		    BuiltinFunctions.isPresent(s10_G00_01_007) == BuiltinFunctions.isPresent(s10_G00_01_008);

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// A failure must point at a field, so when the block has no alphanumeric field at
			// index 4 a null-valued field is created under the subject's qualified id and placed
			// at the block's first line.
			if (this.getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>)messageElementFactory.createMessageField(
						this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, (IMessageField<?>)subject, context, MESSAGE);
			} else {
				// Otherwise the failure is attached to the existing field, looked up again here.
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
		return "S10.G00.01.005/CCH-12";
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
