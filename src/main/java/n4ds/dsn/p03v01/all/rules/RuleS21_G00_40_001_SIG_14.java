/*
 * Checks that the date in the first field of an S21.G00.40 block is no later than the last day of
 * the month given by the fifth field of the block four parents above it. run reads both dates
 * through single-element streams, so a null context, a missing field or a field that is not a date
 * becomes null instead of throwing. It then evaluates the condition and returns IRule.SUCCESS or a
 * RuleFailure carrying MESSAGE. A missing or empty date on either side makes the rule pass, and a
 * failure is reported as non-blocking.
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

public class RuleS21_G00_40_001_SIG_14 implements IRuleWithId, StructureConstants {
	
	// rule details
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;

	// constants 
	public static final int ID = 180;
	/**
	 * Text attached to every RuleFailure this rule returns.
	 */
	public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";



	private final MessageElementFactory messageElementFactory;


	// the subject S21.G00.40.001 is the first field of the context block
	private IMessageFieldDate getSubject(IMessageBlock context) {
		// Wrapping a possibly null block in a stream lets a null context, an absent field at index
		// 0 or a non-date field all collapse to null without explicit checks.
		Stream<IMessageBlock> contextStream = context == null ? Stream.empty() : Stream.of(context);
		return contextStream.map(b -> b.getField(0))
			.filter(IMessageFieldDate.class::isInstance)
			.map(IMessageFieldDate.class::cast)
			.filter(Objects::nonNull)
			.findFirst()
			.orElse(null);
	}

	/**
	 * Dereferences context without a null check; run calls it only on failure, which needs both
	 * dates present and so a non-null block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	// accessor and parameters
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;


	public RuleS21_G00_40_001_SIG_14(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);

		this.modelAccessor = modelAccessor;
		// Records the outermost element the rule reads, S20.G00.05, which run reaches by walking
		// up from the context block.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		// Reported through getCriticity, so a failure here is a warning rather than a rejection.
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING; 
	}

	
	/**
	 * Returns the same value as ID; keep the two in step.
	 */
	public int getUniqueId() {
		return 180;
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}


	@Override
	public IRuleResult run(IMessageBlock context) {

		IRuleResult ruleResult = null;
		IMessageBlock root = null;
		Boolean ruleResultBool = false;

		IMessageFieldDate s21_G00_40_001 = null;
		IMessageFieldDate s20_G00_05_005 = null;

		root = context;
		Stream<IMessageBlock> rootStream = root == null ? Stream.empty() : Stream.of(root);
		// Index 0 is S21.G00.40.001; a value that is not a date gives null, which makes the rule
		// pass below.
		s21_G00_40_001 = rootStream.map(b -> b.getField(0))
			.filter(IMessageFieldDate.class::isInstance)
			.map(IMessageFieldDate.class::cast)
			.filter(Objects::nonNull)
			.findFirst()
			.orElse(null);
		// walk up S21.G00.30, S21.G00.11, S21.G00.06 to S20.G00.05
		Stream<IMessageBlock> ancestorStream = root == null ? Stream.empty() : Stream.of(root);
		// Each nonNull filter ends the walk when an ancestor is missing, so a block with fewer
		// than four ancestors gives null; getField(4) is the fifth field, S20.G00.05.005.
		s20_G00_05_005 = ancestorStream.map(b -> b.getParent()).filter(Objects::nonNull)
			.map(b -> b.getParent()).filter(Objects::nonNull)
			.map(b -> b.getParent()).filter(Objects::nonNull)
			.map(b -> b.getParent()).filter(Objects::nonNull)
			.map(b -> b.getField(4))
			.filter(IMessageFieldDate.class::isInstance)
			.map(IMessageFieldDate.class::cast)
			.filter(Objects::nonNull)
			.findFirst()
			.orElse(null);

		ruleResultBool = false;
		// If either date is absent or empty the result is true, so only two real dates can fail.
		// Example: if the declared month ends on day 30, a subject on day 30 of that month passes
		// and one on day 1 of the next month fails.
		ruleResultBool = (BuiltinFunctions.isPresent(s21_G00_40_001) && BuiltinFunctions.isPresent(s20_G00_05_005))
				? ((ExternalFunctions.notEmptyDate(s21_G00_40_001) == true) && (ExternalFunctions.notEmptyDate(s20_G00_05_005) == true)

						? Operators.le(s21_G00_40_001, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005))
						: true)
				: true;

		if (ruleResultBool) {
			ruleResult = IRule.SUCCESS;
		}
		else {
			// When the block has no date at index 0, a field with a null value is built at the
			// block's first line, so the failure still has a location to point to.
			if (this.getSubject(context) == null) {
				IMessageField subject = (IMessageField) messageElementFactory.createMessageField(
					this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context))
				);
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
		return "S21.G00.40.001/SIG-14";
	}

	/**
	 * Always throws; the engine must not rely on this rule to list its input fields.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}	

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
