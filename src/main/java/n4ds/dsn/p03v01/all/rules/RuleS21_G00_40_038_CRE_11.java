/*
 * Checks that the field at index 35 of an S21.G00.40 block, when present, holds a value listed in
 * one external reference table; a block without that field passes. The constructor resolves
 * descriptions from the shared StandardAccessor, which run also uses for the table lookup.
 * Failures are blocking and attach to the field, or to a placeholder built at the block's first
 * line when the field is missing.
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

public class RuleS21_G00_40_038_CRE_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
		
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 208;
  	/**
  	 * run passes its own literal copy of this text to RuleFailure, so editing MESSAGE alone does
  	 * not change what is reported.
  	 */
  	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table de nomenclature des conventions collectives du BTP. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	public RuleS21_G00_40_038_CRE_11(StandardAccessor modelAccessor) {

		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.038");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		// Failures of this rule are reported as BLOCKING through getCriticity.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return this.subject;
	}
	
	/**
	 * Index 35 must match the index run reads, or failures would point at a different field than
	 * the one looked up.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_40_038 = null;
		s21_G00_40_038 = (ctxt == null) ? null : (IMessageFieldAlphanum) ctxt.getField(35);
		return s21_G00_40_038;
	}
	
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		IMessageFieldAlphanum s21_G00_40_038 = (ctxt == null) ? null : (IMessageFieldAlphanum) ctxt.getField(35);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Presence gates the lookup, so only a filled-in field is checked; for example, a value
		// the table does not list makes isInExternalRef false and produces a failure on that
		// field.
		result = BuiltinFunctions.isPresent(s21_G00_40_038) ? BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP20-CMET-P20V01#1", (s21_G00_40_038 == null) ? null : (String) s21_G00_40_038.getValue()) : true;
		if(result){
			ruleResult = IRule.SUCCESS;
		} else {
			// Reached only when isPresent held and the lookup returned false; the subject is read
			// again from the block here rather than reused from run.
			if(getSubject(context) == null) {// subject field absent: report on a placeholder field at the block's first line
				// The placeholder carries the subject's fully qualified id, a null value, and the
				// block's first line as its location.
				IMessageField subject = (IMessageField) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, "La valeur renseignée n'est pas présente dans la table de nomenclature des conventions collectives du BTP. Ceci n'est pas admis.");
			} else {
				ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, "La valeur renseignée n'est pas présente dans la table de nomenclature des conventions collectives du BTP. Ceci n'est pas admis.");
			}
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	@Override
	public String getCode() {
		// Textual rule code; getUniqueId returns the numeric ID instead.
		return "S21.G00.40.038/CRE-11";
	}
    
  	public List<FieldDescription> getUsedData() {
  		throw new UnsupportedOperationException("shouldn't be used");
  	}
  	
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
