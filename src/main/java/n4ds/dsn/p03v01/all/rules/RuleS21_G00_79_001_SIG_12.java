/*
 * Validates one S21.G00.79 block: when its type field (S21.G00.79.001, read from field position 0)
 * is present and holds "23", the amount field (S21.G00.79.004, field position 1) must equal 0, and
 * otherwise the block passes. The constructor resolves the block and field descriptions from the
 * model accessor once. run then reads both fields by position, evaluates the condition, and
 * returns either the shared success result or a non-blocking failure anchored on the type field.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.List;

public class RuleS21_G00_79_001_SIG_12 implements IRuleWithId, StructureConstants{

	@SuppressWarnings("unused")
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 443;
	public static final String MESSAGE = "Vous ne pouvez pas renseigner la rubrique \"Montant de composant de base assujettie - S21.G00.79.004\" d'une valeur différente de 0 si la rubrique « Type de composant de base assujettie - S21.G00.79.001 » est renseignée avec la valeur \"23 - Sans composant de base assujettie en paie\".";
	private final MessageElementDescription deepestAncestor;
	@SuppressWarnings("unused")
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_79_001_SIG_12(StandardAccessor modelAccessor){
		this.context = modelAccessor.getBlockDescription("S21.G00.79");
		this.subject = modelAccessor.getFieldDescription("S21.G00.79.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Uses the same element id as the context block, so the deepest ancestor reported for this
		// rule is the S21.G00.79 block itself.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.79");
		// Failures from this rule are reported as non-blocking, and getCriticity returns this
		// value.
		ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}

	@Override
	public int getUniqueId(){ return ID; }

	@Override
	public BlockDescription getContext(){
		return context;
	}

	@Override
	public FieldDescription getSubject(){
		return subject;
	}

	/**
	 * @return S21.G00.79.001 ** Type de composant de base assujettie
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
		IMessageBlock ctxt = context;		
		IMessageFieldAlphanum s21_G00_79_001 = null;
		// Position 0 of the block is the type field, and the cast assumes the model gives that
		// position an alphanumeric field; a null block yields null.
		s21_G00_79_001 = ctxt == null ? null : (IMessageFieldAlphanum) ctxt.getField(0);
		return s21_G00_79_001;
	}
	
	/**
	 * A synthesized field built for a failure is located at the block's first line, because a
	 * missing field has no line of its own.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}
	

	@Override
	public IRuleResult run(IMessageBlock context){
		IMessageBlock ctxt = context;
		@SuppressWarnings("unused")
		IMessageBlock root = ctxt;
		// Field positions follow the block layout: 0 is the type (.001) and 1 is the amount
		// (.004).
		IMessageFieldAlphanum s21_G00_79_001 = ctxt == null ? null : (IMessageFieldAlphanum) ctxt.getField(0);
		IMessageFieldNum s21_G00_79_004 = ctxt == null ? null : (IMessageFieldNum) ctxt.getField(1);
		IRuleResult ruleResult = null;
		Boolean result = false;
		
		// && binds before ?:, so the type must be both present and equal to "23" before the amount
		// is tested. Type "23" with amount 150 gives false, type "23" with amount 0 gives true,
		// and any other type or an absent type gives true whatever the amount.
		result = BuiltinFunctions.isPresent(s21_G00_79_001) && Operators.eq(s21_G00_79_001, "23") ? Operators.eq(s21_G00_79_004, BigDecimal.valueOf(0L)) : true;
		
		if(result){
			ruleResult = IRule.SUCCESS;
		} else if(getSubject(context) == null){
			IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		}else{
			// The failure is reported on the type field itself, not on the amount field that broke
			// the condition.
			ruleResult = new RuleFailure(this, getSubject(context),context, MESSAGE);
		}

		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity(){
		return ruleCriticity;
	}

	@Override
	public String getCode(){
		return "S21.G00.79.001/SIG-12";
	}

	@Override
	public List<FieldDescription> getUsedData(){
		// Throws instead of listing the fields it reads, so callers must not query this rule's
		// used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor(){
		return deepestAncestor;
	}

}
