/*
 * Checks one S21.G00.20 block: when the field at index 0 holds a value found in one external
 * reference table and that value is neither "97" nor "98", the field at index 8 must equal "05";
 * every other block passes. The constructor resolves descriptions and the message factory from the
 * shared StandardAccessor, which run also uses for the lookup. Failures are blocking and attach to
 * the index-8 field, or to a placeholder when that field is absent.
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

public class RuleS21_G00_20_010_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
		
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 94;
  	/**
  	 * run passes its own literal copy of this text to RuleFailure, so editing MESSAGE alone does
  	 * not change what is reported.
  	 */
  	public static final String MESSAGE = "Vous avez renseigné un mode de paiement différent du télé-règlement de type A. Ceci n'est pas permis pour un versement à une caisse CIBTP.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	public RuleS21_G00_20_010_CCH_11(StandardAccessor modelAccessor) {

		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.010");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");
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
	 * Index 8 must stay equal to the index run compares with "05", so the failure points at the
	 * field actually tested.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_20_010 = null;
		s21_G00_20_010 = (ctxt == null) ? null : (IMessageFieldAlphanum) ctxt.getField(8);
		return s21_G00_20_010;
	}
	
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		IMessageFieldAlphanum s21_G00_20_001 = (ctxt == null) ? null : (IMessageFieldAlphanum) ctxt.getField(0);
		IMessageFieldAlphanum s21_G00_20_010 = (ctxt == null) ? null : (IMessageFieldAlphanum) ctxt.getField(8);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The guard needs both table membership and exclusion from the "97"/"98" pair, and &&
		// skips Operators.in when the lookup fails. Example: if index 0 holds "97" the guard is
		// false and the block passes whatever index 8 holds; if index 0 is listed, is outside that
		// pair, and index 8 holds "04", eq is false and the block fails.
		result = (BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP20-CPCP-P20V01#1", (s21_G00_20_001 == null) ? null : (String) s21_G00_20_001.getValue()) && !(Operators.in((IMessageField) s21_G00_20_001, Arrays.asList(new String[] { "97", "98" })))) ? Operators.eq((IMessageField) s21_G00_20_010, "05") : true;
		if(result){
			ruleResult = IRule.SUCCESS;
		} else {
			if(getSubject(context) == null) {// subject field absent: report on a placeholder field at the block's first line
				// The placeholder carries the subject's fully qualified id, a null value, and the
				// block's first line as its location.
				IMessageField subject = (IMessageField) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, "Vous avez renseigné un mode de paiement différent du télé-règlement de type A. Ceci n'est pas permis pour un versement à une caisse CIBTP.");
			} else {
				ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, "Vous avez renseigné un mode de paiement différent du télé-règlement de type A. Ceci n'est pas permis pour un versement à une caisse CIBTP.");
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
		return "S21.G00.20.010/CCH-11";
	}
    
  	public List<FieldDescription> getUsedData() {
  		throw new UnsupportedOperationException("shouldn't be used");
  	}
  	
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
