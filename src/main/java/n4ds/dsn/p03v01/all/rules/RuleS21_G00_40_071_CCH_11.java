/*
 * Blocking validation rule that rejects the value 000 in one alphanumeric field of an S21.G00.40
 * block. Descriptions are resolved once in the constructor. run reads the field from the given
 * block, lets an absent field pass, and compares a present one with "000" using Operators.neq. A
 * match produces a RuleFailure holding the field, the block and the fixed message; otherwise run
 * returns IRule.SUCCESS.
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
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Coefficient hiérarchique
 */
public class RuleS21_G00_40_071_CCH_11 implements IRuleWithId, StructureConstants {
	
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 280;
	/**
	 * The failure text comes from the literals in run, not from this constant, so both must be
	 * kept identical.
	 */
	public static final String MESSAGE = "Vous avez renseigné la rubrique \"Coefficient hiérarchique - S21.G00.40.071\" avec la valeur '000'. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_40_071_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.071");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		// Every failure from this rule is reported as BLOCKING, and the value is fixed at
		// construction.
		ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Re-fetches the subject for the failure branches using the same single-block stream as run. A
	 * null block, a missing field at getField(66), or a field that is not an IMessageFieldAlphanum
	 * all yield null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock s21_G00_40 = context;
		IMessageFieldAlphanum s21_G00_40_071 = null;
		Stream<IMessageBlock> s21_G00_40Stream = (s21_G00_40 == null) ? Stream.empty() : Stream.of(s21_G00_40);
		s21_G00_40_071 = s21_G00_40Stream.map(b -> b.getField(66))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull).findFirst().orElse(null);
		return s21_G00_40_071;
	} 
	
	/**
	 * Needs a non-null block. Its first line serves as the position of a field created for
	 * reporting.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock s21_G00_40 = context;
		IMessageBlock root = s21_G00_40;
		// Champ(s) utilisé(s)
		IMessageFieldAlphanum s21_G00_40_071 = null;
		Stream<IMessageBlock> s21_G00_40Stream = (s21_G00_40 == null) ? Stream.empty() : Stream.of(s21_G00_40);
		s21_G00_40_071 = s21_G00_40Stream.map(b -> b.getField(66))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull).findFirst().orElse(null);
		// Rule body
		IRuleResult analyseResult = null;
		Boolean result = false;
		// For example, a present field holding "000" makes neq false, so the rule fails. A value
		// of "001", or a field that is not present, gives true and passes.
		result = (BuiltinFunctions.isPresent(s21_G00_40_071)) ? Operators.neq(s21_G00_40_071, "000") : true;
		if (result) {
			analyseResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// The placeholder takes the subject's fully qualified id and a null value, so the
			// report names the expected field even though the block lacks it.
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			analyseResult = new RuleFailure(this, subject, context, "Vous avez renseigné la rubrique \"Coefficient hiérarchique - S21.G00.40.071\" avec la valeur '000'. Ceci n'est pas admis.");
		} else {
			analyseResult = new RuleFailure(this, getSubject(context), context, "Vous avez renseigné la rubrique \"Coefficient hiérarchique - S21.G00.40.071\" avec la valeur '000'. Ceci n'est pas admis.");
		}
		return analyseResult;
	}
	
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	
	@Override
	public String getCode() {
		return "S21.G00.40.071/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
