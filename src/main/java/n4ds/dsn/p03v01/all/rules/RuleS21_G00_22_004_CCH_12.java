/*
 * Checks that the date at index 3 of an S21.G00.22 block does not fall after the last day of the
 * month of a reference date, read at index 4 of the block three parent levels up. run walks the
 * parents and reads both dates, comparing them only when both are present and both pass
 * ExternalFunctions.notEmptyDate; any other combination passes. The outcome is the shared success
 * result or a blocking failure with MESSAGE. That failure is attached to the index-3 field, or to
 * a null-valued placeholder at the block's first line when the field cannot be located.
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

public class RuleS21_G00_22_004_CCH_12 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 128;
	public static final String MESSAGE = "La date renseignée n\'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n\'est pas admis."; 
	private final MessageElementDescription deepestAncestor;
	
	

	@SuppressWarnings("unused")
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_22_004_CCH_12(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.22");
		this.subject = modelAccessor.getFieldDescription("S21.G00.22.004");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Unlike the context and subject, the deepest ancestor here is S20.G00.05, and
		// getDeepestAncestor reports it.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.BLOCKING;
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
	 *  Raises result field for rule
	 */
	private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock root = context;
		IMessageFieldDate s21_G00_22_004 = null;
		// A null block, an absent field or a non-date field at index 3 each yield null here rather
		// than throwing.
		s21_G00_22_004 = ((root) == null ? Stream.<IMessageBlock>empty() : Stream.of((root)))
			.map(block -> block.getField(3))
			.filter(IMessageFieldDate.class::isInstance)
			.map(IMessageFieldDate.class::cast)
			.filter(Objects::nonNull)
			.findFirst()
			.orElse(null)
		;
		return s21_G00_22_004;
	}
	
	/**
	 *  Choose best line in subject to raise result field for rule (line default first indeed)
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		// Failures whose field cannot be located are anchored to the block's first line.
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context)
	{
		IRuleResult ruleResult;
		Boolean result = false;
		IMessageBlock root = context;
		IMessageFieldDate s21_G00_22_004 = ((root) == null ? Stream.<IMessageBlock>empty() : Stream.of((root))).map(block -> block.getField(3)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
		// A null filter follows each getParent hop, so a block with fewer than three ancestors
		// gives an empty stream and a null reference date instead of an exception. The date is
		// taken from index 4 of the third ancestor, not from the block itself.
		IMessageFieldDate s20_G00_05_005 = (((root) == null ? Stream.<IMessageBlock>empty() : Stream.of((root))).map(block -> block.getParent()).filter(Objects::nonNull).map(block -> block.getParent()).filter(Objects::nonNull).map(block -> block.getParent()).filter(Objects::nonNull)).map(block -> block.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
		// The reference date is moved to its month's last day before the comparison, so any
		// reference day in that month sets the same bound. With a reference on the 10th of a
		// 30-day month, an end on the 30th passes and one on the 1st of the next month fails.
		// Missing or empty dates on either side pass.
		result = ((BuiltinFunctions.isPresent(s21_G00_22_004) && BuiltinFunctions.isPresent(s20_G00_05_005)) ? (ExternalFunctions.notEmptyDate(s21_G00_22_004) && ExternalFunctions.notEmptyDate(s20_G00_05_005) ? Operators.le((IMessageField) s21_G00_22_004, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005)) : true) : true);
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		
		else {
			// The placeholder carries a null value and the subject's fully qualified id, so a
			// failure can still be reported against the expected field and a line of the block.
			if (this.getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			}
			else {
				ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}
	
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	
	@Override
	public String getCode() {
		// This code identifies the rule in reports, separately from the numeric ID.
		return "S21.G00.22.004/CCH-12";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
