/*
 * Requires an amount in the fourth field of an S21.G00.81 block when its first field holds code
 * 059, and reports a blocking failure when it is missing. run reads both fields by position,
 * evaluates the condition, and returns the shared success result or a RuleFailure with MESSAGE.
 * The failure is tied to the amount field, or to a placeholder at the block's first line when that
 * field cannot be found.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_81_004_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identity for getUniqueId. getCode supplies the textual code.
	 */
	public static final int ID = 516;

	public static final String MESSAGE = "Vous devez obligatoirement renseigner un montant de cotisation si vous déclarez une cotisation de type \"059 - Cotisation individuelle Prévoyance-Assurance-Mutuelle pour la période et l'affiliation concernées\".";
		
	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	/**
	 * The subject is the amount at S21.G00.81.004, unlike the neighbouring rules that check
	 * S21.G00.81.003.
	 */
	public RuleS21_G00_81_004_CCH_11(final StandardAccessor modelAccessor) {

		this.context = modelAccessor.getBlockDescription("S21.G00.81");
		this.subject = modelAccessor.getFieldDescription("S21.G00.81.004");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.81");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}
	
	public BlockDescription getContext() {
		return this.context;
	}

	public FieldDescription getSubject() {
		return this.subject;
	}

	@Override
	public IRuleResult run(final IMessageBlock context)  {
		final IRuleResult ruleResult;
		final Boolean result;
		
		// Index 0 is the type code, read as alphanumeric. A null block or a field of another type
		// gives null.
		final IMessageFieldAlphanum S21_G00_81_001 = (context != null ? Stream.of(context) : Stream.<IMessageBlock>empty())
				.map(block -> block.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
		
		// Index 3 is read as numeric, so a field of another type counts as null.
		final IMessageFieldNum S21_G00_81_004 = (context != null ? Stream.of(context) : Stream.<IMessageBlock>empty())
				.map(block -> block.getField(3))
				.filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
			// Only code 059 triggers the check. For example, 059 with no amount makes isPresent
			// false and the rule fails, while code 060 with no amount passes.
			result = (Boolean)((Operators.eq(S21_G00_81_001, "059")) ? BuiltinFunctions.isPresent(S21_G00_81_004) : true); 
		
		
		
		
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}

		return ruleResult;	
	}

	/**
	 * Uses the same index and type filter as run, so the failure names the field that was checked.
	 */
	private IMessageFieldNum getSubject(final IMessageBlock context) {
		return (context != null ? Stream.of(context) : Stream.<IMessageBlock>empty())
				.map(block -> block.getField(3))
				.filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
	}

	/**
	 * Provides the line for a placeholder subject.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}
	
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		// Pairs the amount field id with this check's label.
		return "S21.G00.81.004/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
