/*
 * Checks one S21.G00.40 block: when its contract nature is 02 or 10 and its end date falls more
 * than 184 days after its start date, the trial-period field must be filled in. Otherwise the rule
 * returns a blocking failure. The constructor resolves the block and field descriptions once from
 * the StandardAccessor. run pulls each needed field out of the block by position, evaluates one
 * boolean expression, and returns either IRule.SUCCESS or a RuleFailure. The private getSubject
 * and getSubjectBestLineNumber helpers serve only the failure path, where they find or build the
 * field that the failure is attached to.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_082_CCH_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identifier returned by getUniqueId, kept separate from the textual code that getCode
	 * returns.
	 */
	public static final int ID = 291;
	/**
	 * Failure text. run repeats the same literal twice instead of using this constant, so a
	 * wording change must be made in all three places.
	 */
	public static final String MESSAGE = "Vous n'avez pas renseigné la rubrique « Nombre de jours de période d'essai - S21.G00.40.082 » alors que vous avez déclaré un contrat de nature (S21.G00.40.007) « 02 - Contrat de travail à durée déterminée de droit privé » ou « 10 - Contrat de travail à durée déterminée de droit public\u200b » de plus de 6 mois. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Resolves S21.G00.40 as the context block and S21.G00.40.082 as the subject. The subject
	 * description is reused in run to build a placeholder field when the block has none.
	 */
	public RuleS21_G00_40_082_CCH_12(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");

		this.subject = modelAccessor.getFieldDescription("S21.G00.40.082");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;

	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return this.context;
	}

	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Returns the field at position 77 when it is a numeric field. It returns null when the block
	 * is null, the slot is empty, or the slot holds another field type. run uses this null to
	 * choose between its two failure forms.
	 */
	private IMessageFieldNum getSubject(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageFieldNum s21_G00_40_082 = null;
		// Wrapping a possibly null block in a zero- or one-element stream lets a null block
		// produce a null field instead of throwing.
		Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldNum> s21_G00_40_082Stream = blockStream
			.map(b -> b.<IMessageFieldNum>getField(77))
			.filter(IMessageFieldNum.class::isInstance)
			.map(IMessageFieldNum.class::cast)
			.filter(Objects::nonNull);
		s21_G00_40_082 = s21_G00_40_082Stream
			.findFirst()
			.orElse(null);
		return s21_G00_40_082;
	}

	/**
	 * A field that is missing has no line of its own, so the failure is located at the first line
	 * of the block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageBlock root = block;
		// Each field is read through its own new stream because a Java Stream can be consumed only
		// once.
		Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
		// Position 6 is read as an alphanumeric field. If the slot holds another field type, the
		// isInstance filter drops it and the value becomes null.
		Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = blockStream
			.map(b -> b.<IMessageFieldAlphanum>getField(6))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_40_007 = s21_G00_40_007Stream
			.findFirst()
			.orElse(null);
		Stream<IMessageBlock> blockStream1 = (block == null) ? Stream.empty() : Stream.of(block);
		// Positions 0 and 9 hold the two dates compared below. A missing date, or one of another
		// type, yields null.
		Stream<IMessageFieldDate> s21_G00_40_001Stream = blockStream1
			.map(b -> b.<IMessageFieldDate>getField(0))
			.filter(IMessageFieldDate.class::isInstance)
			.map(IMessageFieldDate.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldDate s21_G00_40_001 = s21_G00_40_001Stream
			.findFirst()
			.orElse(null);
		Stream<IMessageBlock> blockStream2 = (block == null) ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldDate> s21_G00_40_010Stream = blockStream2
			.map(b -> b.<IMessageFieldDate>getField(9))
			.filter(IMessageFieldDate.class::isInstance)
			.map(IMessageFieldDate.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldDate s21_G00_40_010 = s21_G00_40_010Stream
			.findFirst()
			.orElse(null);
		Stream<IMessageBlock> blockStream3 = (block == null) ? Stream.empty() : Stream.of(block);
		// Position 77 is the same slot that getSubject(context) reads.
		Stream<IMessageFieldNum> s21_G00_40_082Stream = blockStream3
			.map(b -> b.<IMessageFieldNum>getField(77))
			.filter(IMessageFieldNum.class::isInstance)
			.map(IMessageFieldNum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldNum s21_G00_40_082 = s21_G00_40_082Stream
			.findFirst()
			.orElse(null);
		IRuleResult ruleResult = null;
		// Because ?: binds looser than &&, the whole five-part conjunction is the guard. If any
		// part is false (another nature, a missing date, or an end not past start plus 184 days),
		// result is true and the block passes. For example, nature 10 with an end 200 days after
		// the start and no field at position 77 makes the guard true, so result is false and the
		// rule fails.
		Boolean result = false;
		// A contract of nature 02 or 10 ending more than 184 days after its start must declare S21.G00.40.082
		result = BuiltinFunctions.isPresent(s21_G00_40_007) && Operators.in(s21_G00_40_007, Arrays.asList("02", "10")) && BuiltinFunctions.isPresent(s21_G00_40_001) && BuiltinFunctions.isPresent(s21_G00_40_010) && (Operators.lt(BuiltinFunctions.addDays((s21_G00_40_001 == null)?null:s21_G00_40_001, BigDecimal.valueOf(184)), s21_G00_40_010))?(BuiltinFunctions.isPresent(s21_G00_40_082)):(true);
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject(context) == null) {
			IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, "Vous n'avez pas renseigné la rubrique « Nombre de jours de période d'essai - S21.G00.40.082 » alors que vous avez déclaré un contrat de nature (S21.G00.40.007) « 02 - Contrat de travail à durée déterminée de droit privé » ou « 10 - Contrat de travail à durée déterminée de droit public\u200b » de plus de 6 mois. Ceci n'est pas admis.");
		}
		else {
			// The field exists but the check still failed, so the failure is attached to the real
			// field.
			ruleResult = new RuleFailure(this, getSubject(context), context, "Vous n'avez pas renseigné la rubrique « Nombre de jours de période d'essai - S21.G00.40.082 » alors que vous avez déclaré un contrat de nature (S21.G00.40.007) « 02 - Contrat de travail à durée déterminée de droit privé » ou « 10 - Contrat de travail à durée déterminée de droit public\u200b » de plus de 6 mois. Ceci n'est pas admis.");
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.40.082/CCH-12";
	}

	/**
	 * Always throws, so callers cannot ask this rule for the list of its inputs.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
