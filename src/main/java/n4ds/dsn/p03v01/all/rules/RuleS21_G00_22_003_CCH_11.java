/*
 * Checks one S21.G00.22 block and fails only when all three conditions hold: both dates are
 * present, the key made from its first field plus "URS" is found in an external reference, and the
 * two dates fall in different months. The constructor resolves the block and field descriptions
 * once from the model accessor. run reads three fields straight from the block, evaluates the
 * condition and returns either the shared success result or a blocking failure carrying MESSAGE.
 * On failure, the private getSubject locates the index-2 field so the error points at it, and a
 * placeholder is built when that field cannot be found.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_22_003_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * The numeric identifier is returned by getUniqueId, and every failure this rule produces
	 * carries the MESSAGE text.
	 */
	public static final int ID = 126;
	public static final String MESSAGE = "Votre déclaration porte un bordereau de cotisations portant sur plusieurs mois civils. Cette disposition n\'est pas autorisée dans le cadre d\'un bordereau relatif à une caisse Urssaf."; 
	private final MessageElementDescription deepestAncestor;
	
	

	@SuppressWarnings("unused")
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_22_003_CCH_11(StandardAccessor modelAccessor) {
		// Descriptions are resolved once here, so run only reads message data; getSubject() later
		// supplies the full id used when a placeholder field has to be created.
		this.context = modelAccessor.getBlockDescription("S21.G00.22");
		this.subject = modelAccessor.getFieldDescription("S21.G00.22.003");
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
		// Wrapping the possibly null block in a zero- or one-element stream means a null context,
		// a missing field or a field that is not a date all end in null instead of an exception.
		IMessageBlock root = context;
		IMessageFieldDate s21_G00_22_003 = null;
		s21_G00_22_003 = ((root) == null ? Stream.<IMessageBlock>empty() : Stream.of((root)))
			.map(block -> block.getField(2))
			.filter(IMessageFieldDate.class::isInstance)
			.map(IMessageFieldDate.class::cast)
			.filter(Objects::nonNull)
			.findFirst()
			.orElse(null)
		;
		return s21_G00_22_003;
	}
	
	/**
	 *  Choose best line in subject to raise result field for rule (line default first indeed)
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		// Failures with no located field are anchored to the block's first line.
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context)
	{
		IRuleResult ruleResult;
		Boolean result = false;
		IMessageBlock root = context;
		// Index 2 and index 3 are read as dates and index 0 as alphanumeric, each with the same
		// null-tolerant stream used by getSubject.
		IMessageFieldDate s21_G00_22_003 = ((root) == null ? Stream.<IMessageBlock>empty() : Stream.of((root))).map(block -> block.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
		IMessageFieldDate s21_G00_22_004 = ((root) == null ? Stream.<IMessageBlock>empty() : Stream.of((root))).map(block -> block.getField(3)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
		IMessageFieldAlphanum s21_G00_22_001 = ((root) == null ? Stream.<IMessageBlock>empty() : Stream.of((root))).map(block -> block.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
		// When either date is absent the rule passes. Otherwise it passes if the concatenated key
		// is not found in the external reference, or if both dates lie in the same month. For
		// example, when the key is found, a start on the 1st and an end on the 20th of one month
		// pass, while an end in the following month fails.
		result = ((BuiltinFunctions.isPresent(s21_G00_22_003) && BuiltinFunctions.isPresent(s21_G00_22_004)) ? (!ExternalFunctions.isInExternalRefConcat("csv://NEODESP27-IVO-P27V01#1", "csv://NEODESP27-IVO-P27V01#3", BuiltinFunctions.concat(s21_G00_22_001, "URS")) || BuiltinFunctions.sameMonth(s21_G00_22_003, s21_G00_22_004)) : true);
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		
		else {
			// The placeholder has a null value and the subject's fully qualified id, so the
			// failure is still reported against the expected field and a line of the block.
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
		return "S21.G00.22.003/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
