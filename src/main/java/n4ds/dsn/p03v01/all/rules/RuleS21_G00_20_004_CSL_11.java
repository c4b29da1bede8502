/*
 * Checks the field at index 3 of an S21.G00.20 block with ExternalFunctions.isIban when it is
 * present, and reports a blocking failure if that check returns false. An absent field passes. The
 * constructor resolves descriptions once. run reads the field through a one-element stream, then
 * returns IRule.SUCCESS or a RuleFailure carrying MESSAGE, anchored on that field.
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
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * Les coordonnées bancaires doivent respecter le contrôle de la clé IBAN (International Bank Account Number)
 */
public class RuleS21_G00_20_004_CSL_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID=100;

	/**
	 * Text attached to every RuleFailure built by run.
	 */
	public static final String MESSAGE="Les coordonnées bancaires du compte visé par le télérèglement des cotisations sociales ne respectent pas la clé IBAN.";
	

	/**
	 * Resolved from "S21.G00.20", the same id as context, since only the block's own field is
	 * read.
	 */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_20_004_CSL_11(StandardAccessor modelAccessor) {
		context=modelAccessor.getBlockDescription("S21.G00.20");
		subject=modelAccessor.getFieldDescription("S21.G00.20.004");
		messageElementFactory=new MessageElementFactory(modelAccessor);
		this.modelAccessor=modelAccessor;
		deepestAncestor=modelAccessor.getFieldDescription("S21.G00.20");
		ruleCriticity=RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns the index-3 field, or null for a null block or a missing or non-alphanumeric field.
	 * It is called again on failure instead of reusing run's local value.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_20_004 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s21_G00_20_004Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_20_004 = s21_G00_20_004Stream.findFirst().orElse(null);
		return s21_G00_20_004;
	}

	/**
	 * Places a created subject field at the block's first line, so the block must not be null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine(); 	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock rootContext = ctxt;
		// A null block yields an empty stream, so the value is null and the absent case applies.
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s21_G00_20_004Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_20_004 = s21_G00_20_004Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;
		
		Boolean result = false;
		// Only a present value reaches isIban, so an empty or missing field never fails this rule.
		// If isIban returns false for a present value, result is false and a failure follows.
		result = (BuiltinFunctions.isPresent( s21_G00_20_004)? (ExternalFunctions.isIban( s21_G00_20_004 == null ? null: s21_G00_20_004)): true);
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context)==null) {
			// Handles a failure where getSubject finds no alphanumeric field: a null-valued field
			// is created under the subject's fully qualified id at the block's first line.
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null,new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context,MESSAGE);
		} else {
			// Normal failure path, reporting the field that failed the check.
			ruleResult = new RuleFailure(this, getSubject(context), context,MESSAGE);
		}
		return ruleResult;
		
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	
	@Override 
	public String getCode() {
		return "S21.G00.20.004/CSL-11";
	}

	/**
	 * Always throws UnsupportedOperationException, so callers cannot query the fields this rule
	 * reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
