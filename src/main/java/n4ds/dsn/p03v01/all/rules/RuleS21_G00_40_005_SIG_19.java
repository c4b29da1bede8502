/*
 * Checks, within one S21.G00.40 block, that field 004 holds a listed 546d spelling exactly when
 * field 005 holds a listed 546dN or 546dM spelling. The constructor resolves the descriptions once
 * from the accessor. run reads both fields by position and compares the two membership tests. It
 * then returns either the shared SUCCESS or a RuleFailure that carries MESSAGE and the field it
 * concerns.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

public class RuleS21_G00_40_005_SIG_19 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	
	private final BlockDescription context;
	
	private final FieldDescription subject;
	
	
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 184;

	public static final String MESSAGE = "Il n'est pas admis en DSN de renseigner le code PCS-ESE de la valeur 546d sans renseigner le complément PCS-ESE de la valeur 546dN ou de la valeur 546dM. De même, il n'est pas admis en DSN de renseigner le complément PCS-ESE de la valeur 546dN ou 546dM sans renseigner le code PCS-ESE de la valeur 546d.";

	/**
	 * Resolved from the same S21.G00.40 id as the context block.
	 */
	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_40_005_SIG_19(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}
	
	@Override
	public int getUniqueId() {
		return ID;
	}
	
	@Override
	public BlockDescription getContext() {
		return context;
	}
		
	@Override
	public FieldDescription getSubject() {
		return subject;
	}
	
	/**
	 * Reads field 005 at position 4, the same position run uses. For a null block it yields null,
	 * which makes run's failure branch build a placeholder field.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {		
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_40_005 = null;
		s21_G00_40_005 = ctxt == null ? null :(IMessageFieldAlphanum) ctxt.getField(4);
		return s21_G00_40_005;
	}
	
	/**
	 * Dereferences context, so it must only be reached with a non-null block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock context) {
		@SuppressWarnings("unused")
		IMessageBlock ctxt = context; // for all left closure var, the context declaration
		@SuppressWarnings("unused")
		IMessageBlock root = ctxt;
		IMessageFieldAlphanum s21_G00_40_004 = ctxt == null ? null :(IMessageFieldAlphanum) ctxt.getField(3);
IMessageFieldAlphanum s21_G00_40_005 = ctxt == null ? null :(IMessageFieldAlphanum) ctxt.getField(4);
		IRuleResult ruleResult = null;	// first initialize ruleResult
		Boolean result = false;
// Succeeds when both tests agree. 004 "546D" with 005 "546Dm" gives true == true and passes. 004
// "546d" with 005 "123" gives true == false and fails. When neither value is in its list, false ==
// false passes. Case variants match only as the exact strings listed.
result = (Operators.in(s21_G00_40_004, Arrays.asList("546d","546D"))) == (Operators.in(s21_G00_40_005, Arrays.asList("546dN","546dM","546dn","546dm","546DN","546DM","546Dn","546Dm")));
		
		if (result) { // rule success

		ruleResult = IRule.SUCCESS;
		} else {
			// rule failure

		if (getSubject(context) == null) {
		// When the block has no 005 field, a valueless field is built from the subject description
		// and placed at the block's first line, so the failure still names field 005 and a line.
		IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
			null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			 } else {
			  ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		}
		return ruleResult;
	}
	
	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.40.005/SIG-19";
	}
	
	/**
	 * Always throws, so the fields this rule reads are known only inside run.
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
