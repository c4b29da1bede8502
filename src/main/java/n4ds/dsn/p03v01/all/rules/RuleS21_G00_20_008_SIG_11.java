/*
 * Checks one S21.G00.20 block: when the field read at index 7 is present, the value of the field
 * at index 0 must appear in at least one of four external reference tables, otherwise a
 * non-blocking failure is reported. The constructor resolves the block and field descriptions once
 * from the shared StandardAccessor, and run reuses that same accessor for the table lookups. On
 * failure, run attaches the result to the subject field, or to a placeholder field built by the
 * MessageElementFactory when the subject is missing from the block.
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

public class RuleS21_G00_20_008_SIG_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
		
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric identity returned by getUniqueId, separate from the textual code returned by
	 * getCode.
	 */
	public static final int ID = 93;
  	/**
  	 * run passes its own literal copy of this text to RuleFailure, so changing MESSAGE alone does
  	 * not change the reported message.
  	 */
  	public static final String MESSAGE = "Un code délégataire de gestion (S21.G00.20.008) est autorisé seulement lorsque l'identifiant organisme de protection sociale (S21.G00.20.001) du versement correspond  à un organisme de Prévoyance.";
	/**
	 * Resolved through getFieldDescription with the same id as the context block.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	public RuleS21_G00_20_008_SIG_11(StandardAccessor modelAccessor) {

		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.008");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");
		// Failures of this rule are reported with NOT_BLOCKING criticity through getCriticity.
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
	 * Reads the same index 7 as run, so both must change together or a failure would point at a
	 * field other than the one tested.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_20_008 = null;
		s21_G00_20_008 = (ctxt == null) ? null : (IMessageFieldAlphanum) ctxt.getField(7);
		return s21_G00_20_008;
	}
	
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		IMessageFieldAlphanum s21_G00_20_008 = (ctxt == null) ? null : (IMessageFieldAlphanum) ctxt.getField(7);
		// Both reads are guarded against a null block; the index-0 value is what the tables are
		// searched for.
		IMessageFieldAlphanum s21_G00_20_001 = (ctxt == null) ? null : (IMessageFieldAlphanum) ctxt.getField(0);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// An absent subject means success with no lookup at all. When it is present, the four
		// isInExternalRef calls are joined by ||, so lookups stop at the first table holding the
		// index-0 value: a value found only in the second table costs two lookups and yields true,
		// while a value in none of the four yields false and a failure.
		result = BuiltinFunctions.isPresent(s21_G00_20_008) ? (BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP20-PREV-P20V01#1", (s21_G00_20_001 == null) ? null : (String) s21_G00_20_001.getValue()) || BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP20-ASSU-P20V01#1", (s21_G00_20_001 == null) ? null : (String) s21_G00_20_001.getValue()) || BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP20-MUT-P20V01#1", (s21_G00_20_001 == null) ? null : (String) s21_G00_20_001.getValue()) || BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP20-OCI-P20V01#1", (s21_G00_20_001 == null) ? null : (String) s21_G00_20_001.getValue())) : true;
		if(result){
			ruleResult = IRule.SUCCESS;
		} else {
			if(getSubject(context) == null) {// subject field absent: report on a placeholder field at the block's first line
				// The placeholder carries the subject's fully qualified id, a null value, and the
				// block's first line as its location.
				IMessageField subject = (IMessageField) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, "Un code délégataire de gestion (S21.G00.20.008) est autorisé seulement lorsque l'identifiant organisme de protection sociale (S21.G00.20.001) du versement correspond  à un organisme de Prévoyance.");
			} else {
				ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, "Un code délégataire de gestion (S21.G00.20.008) est autorisé seulement lorsque l'identifiant organisme de protection sociale (S21.G00.20.001) du versement correspond  à un organisme de Prévoyance.");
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
		return "S21.G00.20.008/SIG-11";
	}
    
  	public List<FieldDescription> getUsedData() {
  		throw new UnsupportedOperationException("shouldn't be used");
  	}
  	
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
