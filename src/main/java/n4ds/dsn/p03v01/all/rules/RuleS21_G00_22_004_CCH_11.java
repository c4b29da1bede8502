/*
 * Checks that, in an S21.G00.22 block, the date at index 3 is not earlier than the date at index
 * 2, and passes whenever either date is missing. run reads both dates with null-tolerant
 * single-block streams, compares them with Operators.ge and returns the shared success result or a
 * blocking failure carrying MESSAGE. On failure the error is attached to the index-3 field found
 * by the private getSubject. When that field cannot be found, it goes instead to a null-valued
 * placeholder created from the subject description at the block's first line.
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

public class RuleS21_G00_22_004_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 127;
	public static final String MESSAGE = "Votre déclaration porte un bordereau de cotisations dont la date de fin de la période de rattachement est antérieure à la date de début."; 
	private final MessageElementDescription deepestAncestor;
	
	

	@SuppressWarnings("unused")
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_22_004_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.22");
		// This subject description matches the field getSubject reads at index 3; both are used
		// only when reporting a failure.
		this.subject = modelAccessor.getFieldDescription("S21.G00.22.004");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.22");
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
		// The same null-tolerant read is repeated for both dates, so a null context leaves both
		// variables null and the rule passes below.
		IMessageFieldDate s21_G00_22_004 = ((root) == null ? Stream.<IMessageBlock>empty() : Stream.of((root))).map(block -> block.getField(3)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
		IMessageFieldDate s21_G00_22_003 = ((root) == null ? Stream.<IMessageBlock>empty() : Stream.of((root))).map(block -> block.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
		// Equality passes: with a start on the 5th, an end on the 5th succeeds and an end on the
		// 4th fails. If either date is absent the comparison is skipped and the result is true.
		result = ((BuiltinFunctions.isPresent(s21_G00_22_004) && BuiltinFunctions.isPresent(s21_G00_22_003)) ? Operators.ge((IMessageField) s21_G00_22_004, (IMessageField) s21_G00_22_003) : true);
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		
		else {
			// The placeholder carries a null value and the subject's fully qualified id, so a
			// failure can still be reported against the expected field.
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
		return "S21.G00.22.004/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
