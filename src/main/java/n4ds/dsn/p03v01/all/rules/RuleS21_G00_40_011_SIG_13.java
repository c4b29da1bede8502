/*
 * Checks that, in an S21.G00.40 block, field 011 may equal "32" only when field 005 equals "49".
 * The constructor resolves the block and subject descriptions once. run reads both fields by
 * position and evaluates the condition. It returns the shared SUCCESS or a RuleFailure with
 * MESSAGE, attached to field 011 or to a placeholder for it.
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

public class RuleS21_G00_40_011_SIG_13 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	
	private final BlockDescription context;
	
	private final FieldDescription subject;
	
	
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 200;

	public static final String MESSAGE = "Vous avez indiqué que la vacation est l'unité de mesure du contrat de travail déclaré. Or, cette unité de mesure n'est admise que si le code complément PCS-ESE de l'indivu est \"49 - dockers avec carte G\".";

	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_40_011_SIG_13(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.011");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		// Every failure this rule reports carries NOT_BLOCKING criticity through getCriticity.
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
	 * Reads field 011 at position 10, matching the read in run, so the failure points at the field
	 * the condition tested.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {		
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_40_011 = null;
		s21_G00_40_011 = ctxt == null ? null :(IMessageFieldAlphanum) ctxt.getField(10);
		return s21_G00_40_011;
	}
	
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	
	/**
	 * On success it returns IRule.SUCCESS itself, so callers receive that same reference for every
	 * passing block.
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
		@SuppressWarnings("unused")
		IMessageBlock ctxt = context; // for all left closure var, the context declaration
		@SuppressWarnings("unused")
		IMessageBlock root = ctxt;
		IMessageFieldAlphanum s21_G00_40_011 = ctxt == null ? null :(IMessageFieldAlphanum) ctxt.getField(10);
IMessageFieldAlphanum s21_G00_40_005 = ctxt == null ? null :(IMessageFieldAlphanum) ctxt.getField(4);
		IRuleResult ruleResult = null;	// first initialize ruleResult
		Boolean result = false;
// The ternary groups as (present && equals "32") ? 005 equals "49" : true, so only the value "32"
// constrains 005. 011 "32" with 005 "48" fails, and 011 "32" with 005 "49" passes. 011 "10" or
// absent passes whatever 005 holds.
result = BuiltinFunctions.isPresent(s21_G00_40_011) && Operators.eq(s21_G00_40_011, "32") ? Operators.eq(s21_G00_40_005, "49") : true;
		
		if (result) { // rule success

		ruleResult = IRule.SUCCESS;
		} else {
			// rule failure

		if (getSubject(context) == null) {
		// When the block holds no 011 field, a valueless field is created from the subject
		// description at the block's first line, which gives the failure a location.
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
		return "S21.G00.40.011/SIG-13";
	}
	
	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so the fields used, 011 and 005, are not exposed through this method.
		throw new UnsupportedOperationException("shouldn't be used");
	}	
	
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
