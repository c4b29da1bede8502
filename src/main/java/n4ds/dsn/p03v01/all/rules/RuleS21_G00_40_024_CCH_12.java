/*
 * Checks one S21.G00.40 block against a field two levels up: if the grandparent block's field at
 * index 8 is absent, the block's own field at index 22 must not equal "02". run climbs from the
 * block to its parent and then to that parent's parent, named after S21.G00.30 and S21.G00.11 in
 * the code, and reads one field at each end. Failures are blocking and attach to the index-22
 * field, or to a placeholder when it is absent.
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

public class RuleS21_G00_40_024_CCH_12 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
		
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 196;
  	/**
  	 * run passes its own literal copy of this text to RuleFailure, so editing MESSAGE alone does
  	 * not change what is reported.
  	 */
  	public static final String MESSAGE = "Vous avez renseigné la valeur \"02 - Expatrié\" au niveau de la rubrique \"Travailleur à l'étranger au sens du code de la Sécurité Sociale - S21.G00.40.024\" sans renseigner la rubrique \"Type de rémunération soumise à contributions d'Assurance chômage pour expatriés - S21.G00.11.009\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	public RuleS21_G00_40_024_CCH_12(StandardAccessor modelAccessor) {

		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.024");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Points at S21.G00.11, the grandparent block whose field run reads, rather than at the
		// S21.G00.40 context block.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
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
	
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_40_024 = null;
		// Same index 22 that run compares with "02"; keep them in step so failures point at the
		// tested field.
		s21_G00_40_024 = (ctxt == null) ? null : (IMessageFieldAlphanum) ctxt.getField(22);
		return s21_G00_40_024;
	}
	
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		// ctxt and its parent are dereferenced with no null check, so run needs a non-null block
		// that has a parent; only the grandparent is null-guarded before its field is read.
		IMessageBlock _s21_G00_30 = ctxt.getParent();
		IMessageBlock _s21_G00_11 = _s21_G00_30.getParent();
		IMessageFieldAlphanum s21_G00_11_009 = (_s21_G00_11 == null) ? null : (IMessageFieldAlphanum) _s21_G00_11.getField(8);
		IMessageFieldAlphanum s21_G00_40_024 = (ctxt == null) ? null : (IMessageFieldAlphanum) ctxt.getField(22);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// When the grandparent field is present the block passes without its own value being read.
		// When it is absent, neq decides: a value of "02" makes result false and produces a
		// failure, while another value such as "01" passes.
		result = BuiltinFunctions.isAbsent(s21_G00_11_009) ? Operators.neq((IMessageField) s21_G00_40_024, "02") : true;
		if(result){
			ruleResult = IRule.SUCCESS;
		} else {
			if(getSubject(context) == null) {// subject field absent: report on a placeholder field at the block's first line
				// The placeholder carries the subject's fully qualified id, a null value, and the
				// block's first line as its location.
				IMessageField subject = (IMessageField) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, "Vous avez renseigné la valeur \"02 - Expatrié\" au niveau de la rubrique \"Travailleur à l'étranger au sens du code de la Sécurité Sociale - S21.G00.40.024\" sans renseigner la rubrique \"Type de rémunération soumise à contributions d'Assurance chômage pour expatriés - S21.G00.11.009\". Ceci n'est pas admis.");
			} else {
				ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, "Vous avez renseigné la valeur \"02 - Expatrié\" au niveau de la rubrique \"Travailleur à l'étranger au sens du code de la Sécurité Sociale - S21.G00.40.024\" sans renseigner la rubrique \"Type de rémunération soumise à contributions d'Assurance chômage pour expatriés - S21.G00.11.009\". Ceci n'est pas admis.");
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
		return "S21.G00.40.024/CCH-12";
	}
    
  	public List<FieldDescription> getUsedData() {
  		throw new UnsupportedOperationException("shouldn't be used");
  	}
  	
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
