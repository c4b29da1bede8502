/*
 * Checks one context block for a date range: it reads the date fields at index 2 (start) and index
 * 3 (end). It fails only when both are present, both pass ExternalFunctions.notEmptyDate, and
 * Operators.ge rejects the end compared with the start. run performs the check,
 * getSubject(IMessageBlock) re-reads the end date to attach to a failure, and
 * getSubjectBestLineNumber gives a fallback position. Failures carry MESSAGE and use BLOCKING
 * criticity; every other case returns IRule.SUCCESS.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_54_004_CCH_11 implements IRuleWithId, StructureConstants{


	private final RuleCriticity ruleCriticity ;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 367; 
	/**
	 * Attached to every failure produced by run.
	 */
	public static final String MESSAGE = "Vous avez déclaré une période de rattachement d'autre élément de revenu brut dont le début est ultérieur à la fin. Ceci n'est pas admis.";
	
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	/**
	 * Resolves the descriptions once from the accessor by fixed identifiers and fixes criticity to
	 * BLOCKING.
	 */
	public RuleS21_G00_54_004_CCH_11(StandardAccessor modelAccessor) {
		super() ;
		this.context = modelAccessor.getBlockDescription("S21.G00.54") ;
		this.subject = modelAccessor.getFieldDescription("S21.G00.54.004") ;
		this.messageElementFactory = new MessageElementFactory(modelAccessor) ;
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.54");
		
			
		
		this.ruleCriticity = RuleCriticity.BLOCKING;		
	}

	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return context ;
	}

	@Override
	public FieldDescription getSubject() {
		return subject;
	}
	/**
	 * Returns the date field at index 3, or null for a null block, an empty slot or a field of
	 * another type. run calls it only after a failed check, to pick the field the report points
	 * to.
	 */
	private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_54_004 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_54_004Stream = ctxtStream.map(b -> b.getField(3))
								.filter(IMessageFieldDate.class::isInstance)
								.map(IMessageFieldDate.class::cast)
								.filter(Objects::nonNull);
		
		s21_G00_54_004 = s21_G00_54_004Stream.findFirst().orElse(null); 
		return s21_G00_54_004 ;
	}
	/**
	 * Fallback position for the null-valued subject that run builds when the end date cannot be
	 * read.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine(); 
	}
	
	@Override
	public IRuleResult run(IMessageBlock context) {
		
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt ;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_54_004Stream = ctxtStream.map(b -> b.getField(3))
								.filter(IMessageFieldDate.class::isInstance)
								.map(IMessageFieldDate.class::cast)
								.filter(Objects::nonNull); 
		IMessageFieldDate s21_G00_54_004 = s21_G00_54_004Stream.findFirst().orElse(null) ;
		Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		// The start date comes from index 2 through the same null-tolerant pattern, on a new
		// stream because the previous one was consumed.
		Stream<IMessageFieldDate> s21_G00_54_003Stream = ctxtStream1.map(b -> b.getField(2))
								.filter(IMessageFieldDate.class::isInstance)
								.map(IMessageFieldDate.class::cast)
								.filter(Objects::nonNull); 
		IMessageFieldDate s21_G00_54_003 = s21_G00_54_003Stream.findFirst().orElse(null) ;
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The end date (004) must not precede the start date (003) when both are filled in
		result = BuiltinFunctions.isPresent(s21_G00_54_004) && BuiltinFunctions.isPresent(s21_G00_54_003) ? (ExternalFunctions.notEmptyDate(s21_G00_54_004==null ? null: s21_G00_54_004)&&ExternalFunctions.notEmptyDate(s21_G00_54_003==null ? null: s21_G00_54_003)?Operators.ge(s21_G00_54_004, s21_G00_54_003):true): true;
		if(result) {
			ruleResult = IRule.SUCCESS ;
		} else {
			// If the end-date field cannot be read, a null-valued placeholder at the block's first
			// line stands in, so the failure still has a located subject.
			if(this.getSubject(context)==null) {
		   		 final IMessageField<?> subject = messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context))); 
		   		 ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		    	} else { 
		    		ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		    	 }
		}
		return ruleResult;
	}

	/**
	 * Returns BLOCKING, which the constructor fixes for every instance.
	 */
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.54.004/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
