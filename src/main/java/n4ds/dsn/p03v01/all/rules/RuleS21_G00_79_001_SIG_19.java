/*
 * Checks one S21.G00.79 block and fails when its type code, field 0, is present and equal to "23"
 * while its amount, field 1, is not equal to zero. run reads both fields by position, keeping each
 * only if it has the expected alphanumeric or numeric type. It passes outright for any other code.
 * On failure the type field is reported as the subject. When that field is missing, a placeholder
 * is created at the block's first line.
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
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_79_001_SIG_19 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public final static int ID = 504;

	/**
	 * run repeats this text inline for both failure paths, so edits here must be copied there.
	 */
	public final static String MESSAGE = "Vous avez renseigné la rubrique \"Montant de composant de base assujettie - S21.G00.79.004\" avec une valeur différente de 0 alors que la rubrique « Type de composant de base assujettie - S21.G00.79.001 » est renseignée avec la valeur \"23 - Sans composant de base assujettie en paie\". Ceci n'est pas admis.";

	/**
	 * Looked up through getFieldDescription with the block id S21.G00.79 and only returned by
	 * getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_79_001_SIG_19(StandardAccessor modelAccessor) {

		// run receives one S21.G00.79 block and reads its fields at index 0 and index 1.
		context = modelAccessor.getBlockDescription("S21.G00.79");
		subject = modelAccessor.getFieldDescription("S21.G00.79.001");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.79");
		ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return RuleS21_G00_79_001_SIG_19.ID;
	}

	@Override
	public BlockDescription getContext() {
		return context;
	}

	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns field 0 only when it is alphanumeric; a null block or a field of another type gives
	 * null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_79_001 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_79_001Stream = ctxtStream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_79_001 = s21_G00_79_001Stream.findFirst().orElse(null);
		return s21_G00_79_001;
	}

	/**
	 * Placement for the placeholder subject when the type field is absent.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {

		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Index 0 is read as the alphanumeric type code and index 1 as the numeric amount; a field
		// of the wrong type is filtered out and leaves the variable null.
		Stream<IMessageFieldAlphanum> s21_G00_79_001Stream = ctxtStream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_79_001 = s21_G00_79_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldNum> s21_G00_79_004Stream = ctxtStream1.map(b -> b.getField(1))
				.filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		IMessageFieldNum s21_G00_79_004 = s21_G00_79_004Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Example: code "23" with amount 150 compares unequal to zero and fails; code "23" with
		// amount 0 passes; code "01" with amount 150 passes, since the amount is checked only for
		// "23".
		result = BuiltinFunctions.isPresent(s21_G00_79_001) && Operators.eq((IMessageField) s21_G00_79_001, "23")
				? Operators.eq((IMessageField) s21_G00_79_004, (BigDecimal.valueOf((long) 0)))
				: true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// Without a type field the failure still needs a positioned subject, so an empty field
			// is created at the block's first line.
			if (getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
						null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context,
						"Vous avez renseigné la rubrique \"Montant de composant de base assujettie - S21.G00.79.004\" avec une valeur différente de 0 alors que la rubrique « Type de composant de base assujettie - S21.G00.79.001 » est renseignée avec la valeur \"23 - Sans composant de base assujettie en paie\". Ceci n'est pas admis.");
			} else {
				// The type field is reported even though the amount is the value that differs from
				// zero.
				ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context,
						"Vous avez renseigné la rubrique \"Montant de composant de base assujettie - S21.G00.79.004\" avec une valeur différente de 0 alors que la rubrique « Type de composant de base assujettie - S21.G00.79.001 » est renseignée avec la valeur \"23 - Sans composant de base assujettie en paie\". Ceci n'est pas admis.");
			}
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.79.001/SIG-19";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Callers must not request used data from this rule; the call always throws.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
