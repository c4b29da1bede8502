/*
 * Checks one S21.G00.50 block: when the type field holds "99", the rate and amount fields must
 * both be present and equal to zero, or the block fails with the blocking MESSAGE. The constructor
 * resolves the block and subject descriptors once from the accessor. run reads the three fields
 * from the block it is given and evaluates the condition. On failure, the private getSubject
 * helper reads the subject field again so the failure can be attached to it. The instance keeps no
 * per-run state, so the same object can check block after block.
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

/**
 * Auto-described rule for the basic rules.
 */
@SuppressWarnings("all")
public class RuleS21_G00_50_007_CCH_11 implements IRuleWithId, StructureConstants {

	/** The actual criticity of this rule. */
	private final RuleCriticity ruleCriticity;

	/** The context of this rule. */
	private final BlockDescription context;

	/** The subject of this rule. */
	private final FieldDescription subject;

	/** Specialized message element factory. */
	private final MessageElementFactory messageElementFactory;

	/** The unique ID of this rule. */
	public static final int ID = 322;

	/** The default message used when the rule fails. */
	public static final String MESSAGE = "Vous avez déclaré une valeur non nulle au niveau de la rubrique « Taux de prélèvement à la source - S21.G00.50.006 » et/ou de la rubrique « Montant de prélèvement à la source - S21.G00.50.009 », alors que vous avez renseigné la rubrique « Type du taux de prélèvement à la source - S21.G00.50.007 » avec la valeur « 99 - Indu relatif à un exercice antérieur - pas de taux PAS ». Ceci n'est pas admis.";

	/** The deepest ancestor of this rule. */
	private final MessageElementDescription deepestAncestor;

	/** The specialized accessor. */
	private final StandardAccessor modelAccessor;

	/**
	 * Resolves descriptors by qualified id once per instance. The subject, S21.G00.50.007, is the
	 * field a failure is reported against, and the criticity is fixed at BLOCKING.
	 */
	public RuleS21_G00_50_007_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.50");
		this.subject = modelAccessor.getFieldDescription("S21.G00.50.007");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.50");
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
	 * Returns the block's field at index 5 when it is an alphanumeric field. It returns null for a
	 * null block, a missing field or a field of another type, and run relies on that null case to
	 * choose how to build its failure.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock root = context;
		IMessageFieldAlphanum s21_G00_50_007 = null;
		Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
		Stream<IMessageFieldAlphanum> s21_G00_50_007Stream = blockStream
				.map(b -> b.getField(5))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_50_007 = s21_G00_50_007Stream.findFirst().orElse(null);
		return s21_G00_50_007;
	}

	/**
	 * Gives the line a failure is placed on when the subject field is absent. It reads the block
	 * directly, so the block must not be null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		// The type is read at index 5 (alphanumeric), the rate at index 4 (numeric) and the amount
		// at index 7 (numeric). Each lookup builds its own one-element stream because a Stream can
		// be consumed only once, and each yields null when the field is missing or has another
		// type.
		IMessageBlock root = context;
		IMessageBlock rootBlock = root;
		Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
		Stream<IMessageFieldAlphanum> s21_G00_50_007Stream = blockStream
				.map(b -> b.getField(5))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_50_007 = s21_G00_50_007Stream.findFirst().orElse(null);
		Stream<IMessageBlock> blockStream1 = root == null ? Stream.empty() : Stream.of(root);
		Stream<IMessageFieldNum> s21_G00_50_006Stream = blockStream1
				.map(b -> b.getField(4))
				.filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldNum s21_G00_50_006 = s21_G00_50_006Stream.findFirst().orElse(null);
		Stream<IMessageBlock> blockStream2 = root == null ? Stream.empty() : Stream.of(root);
		Stream<IMessageFieldNum> s21_G00_50_009Stream = blockStream2
				.map(b -> b.getField(7))
				.filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldNum s21_G00_50_009 = s21_G00_50_009Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// When the rate type is "99", both the rate and the amount must be present and equal to zero
		result = 
		 (
			 BuiltinFunctions.isPresent(s21_G00_50_007) 
			 && 
			Operators.eq((IMessageField) s21_G00_50_007,"99")
			 ? 
			 ( 
			BuiltinFunctions.isPresent(s21_G00_50_006)
			&& 
			Operators.eq((IMessageField) s21_G00_50_006,BigDecimal.valueOf(0))
			&& 
			BuiltinFunctions.isPresent(s21_G00_50_009)
			&& 
			Operators.eq((IMessageField) s21_G00_50_009,BigDecimal.valueOf(0))
			)
			 : true 
			);
		// Example: type "99" with rate 0 and amount 0 passes. Type "99" with rate 0 and no amount
		// fails, and so does a non-zero amount. Any other type, or no type at all, passes without
		// the rate or amount being looked at.
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// The subject field is absent, so an empty field for the S21.G00.50.007 descriptor is
			// built with a null value at the block's first line. This lets the failure still name
			// a field and a line.
			IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_50_007_CCH_11.MESSAGE);
		} else {
			// The subject field exists, so the failure points at the actual field found in the
			// block.
			ruleResult = new RuleFailure(this, getSubject(context), context, RuleS21_G00_50_007_CCH_11.MESSAGE);
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.50.007/CCH-11";
	}

	/**
	 * Throws on every call, so no caller can use this rule to list the data it reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
