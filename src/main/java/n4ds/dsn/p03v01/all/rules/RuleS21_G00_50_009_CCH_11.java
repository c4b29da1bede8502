/*
 * Checks that the amount field (index 7) of one S21.G00.50 block agrees with the base amount
 * (index 10) times the rate (index 4) divided by 100. A gap of up to one unit either way is
 * accepted, and a wider gap fails with the blocking MESSAGE. The constructor resolves the
 * descriptors once from the accessor. run reads the three numeric fields and evaluates the
 * comparison, while the private getSubject helper reads the amount field again to attach it to a
 * failure. The check only takes effect when all three fields are present.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Auto-described rule for the basic rules.
 */
@SuppressWarnings("all")
public class RuleS21_G00_50_009_CCH_11 implements IRuleWithId, StructureConstants {

	/** The actual criticity of this rule. */
	private final RuleCriticity ruleCriticity;

	/** The context of this rule. */
	private final BlockDescription context;

	/** The subject of this rule. */
	private final FieldDescription subject;

	/** Specialized message element factory. */
	private final MessageElementFactory messageElementFactory;

	/** The unique ID of this rule. */
	public static final int ID = 324;

	/** The default message used when the rule fails. */
	public static final String MESSAGE = "Vous avez déclaré un montant qui n'est pas égal au montant présent dans la rubrique « Montant soumis au PAS – S21.G00.50.013 » multiplié par le taux du prélèvement à la source en pourcentage présent dans la rubrique « Taux de prélèvement à la source – S21.G00.50.006 » avec une tolérance de plus ou moins 1 euro. Ceci n'est pas admis.";

	/** The deepest ancestor of this rule. */
	private final MessageElementDescription deepestAncestor;

	/** The specialized accessor. */
	private final StandardAccessor modelAccessor;

	/**
	 * The subject is S21.G00.50.009, the amount being verified, so a mismatch is reported against
	 * the amount and not against the base or the rate. The criticity is fixed at BLOCKING.
	 */
	public RuleS21_G00_50_009_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.50");
		this.subject = modelAccessor.getFieldDescription("S21.G00.50.009");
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
	 * Returns the block's field at index 7 when it is numeric. It returns null for a null block, a
	 * missing field or a field of another type, and run uses that null to choose how the failure
	 * is built.
	 */
	private IMessageFieldNum getSubject(IMessageBlock context) {
		IMessageBlock root = context;
		IMessageFieldNum s21_G00_50_009 = null;
		Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
		Stream<IMessageFieldNum> s21_G00_50_009Stream = blockStream
				.map(b -> b.getField(7))
				.filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_50_009 = s21_G00_50_009Stream.findFirst().orElse(null);
		return s21_G00_50_009;
	}

	/**
	 * Line used for the failure when the amount field is absent; the block must not be null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		// The amount (index 7), base (index 10) and rate (index 4) each come from a separate
		// one-element stream, because a stream can be consumed only once. A field of the wrong
		// type reads as null, exactly like a missing one.
		IMessageBlock root = context;
		IMessageBlock rootBlock = root;
		Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
		Stream<IMessageFieldNum> s21_G00_50_009Stream = blockStream
				.map(b -> b.getField(7))
				.filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldNum s21_G00_50_009 = s21_G00_50_009Stream.findFirst().orElse(null);
		Stream<IMessageBlock> blockStream1 = root == null ? Stream.empty() : Stream.of(root);
		Stream<IMessageFieldNum> s21_G00_50_013Stream = blockStream1
				.map(b -> b.getField(10))
				.filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldNum s21_G00_50_013 = s21_G00_50_013Stream.findFirst().orElse(null);
		Stream<IMessageBlock> blockStream2 = root == null ? Stream.empty() : Stream.of(root);
		Stream<IMessageFieldNum> s21_G00_50_006Stream = blockStream2
				.map(b -> b.getField(4))
				.filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldNum s21_G00_50_006 = s21_G00_50_006Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The amount must equal base amount * rate / 100, within one unit either way
		result = 
		 (
			 BuiltinFunctions.isPresent(s21_G00_50_009) 
			 && 
			BuiltinFunctions.isPresent(s21_G00_50_013)
			&& 
			BuiltinFunctions.isPresent(s21_G00_50_006)
			 ? 
			 ( 
			Operators.ge(s21_G00_50_009.add(BigDecimal.valueOf(1)),s21_G00_50_013.multiply(s21_G00_50_006).divide(BigDecimal.valueOf(100)))
			&& 
			Operators.le(s21_G00_50_009.subtract(BigDecimal.valueOf(1)),s21_G00_50_013.multiply(s21_G00_50_006).divide(BigDecimal.valueOf(100)))
			)
			 : true 
			);
		// Example: base 1000 and rate 7.5 give 1000 * 7.5 / 100 = 75. An amount of 75.80 passes,
		// since 76.80 >= 75 and 74.80 <= 75. An amount of 73.90 fails, since 74.90 < 75. If any of
		// the three fields is missing, the block passes without any arithmetic.
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// The amount field is absent here. An empty field for the S21.G00.50.009 descriptor is
			// built with a null value at the block's first line, so the failure still names a
			// field and a line.
			IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_50_009_CCH_11.MESSAGE);
		} else {
			// The amount is present but out of tolerance, so the failure points at that field in
			// the block.
			ruleResult = new RuleFailure(this, getSubject(context), context, RuleS21_G00_50_009_CCH_11.MESSAGE);
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.50.009/CCH-11";
	}

	/**
	 * Throws on every call, so this rule cannot report the data it reads through this method.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
