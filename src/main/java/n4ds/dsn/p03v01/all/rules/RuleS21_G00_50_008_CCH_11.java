/*
 * Checks one S21.G00.50 block for the rate field at index 6 against the type field at index 5: a
 * block fails with the blocking MESSAGE when the rate is missing under type "01" or given under
 * any other type. The constructor resolves the descriptors once from the accessor, and run reads
 * both fields and evaluates the condition. On failure, the private getSubject helper reads the
 * rate field again so the failure can be tied to it. No state changes between runs.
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

/**
 * Auto-described rule for the basic rules.
 */
@SuppressWarnings("all")
public class RuleS21_G00_50_008_CCH_11 implements IRuleWithId, StructureConstants {

	/** The actual criticity of this rule. */
	private final RuleCriticity ruleCriticity;

	/** The context of this rule. */
	private final BlockDescription context;

	/** The subject of this rule. */
	private final FieldDescription subject;

	/** Specialized message element factory. */
	private final MessageElementFactory messageElementFactory;

	/** The unique ID of this rule. */
	public static final int ID = 323;

	/** The default message used when the rule fails. */
	public static final String MESSAGE = "Vous devez déclarer cette rubrique si le « Type du taux de prélèvement à la source – S21.G00.50.007 » est égal à « 01 – Taux transmis par la DGFIP », dans le cas contraire elle est interdite.";

	/** The deepest ancestor of this rule. */
	private final MessageElementDescription deepestAncestor;

	/** The specialized accessor. */
	private final StandardAccessor modelAccessor;

	/**
	 * The subject here is S21.G00.50.008, the rate itself, so a failure points at the rate rather
	 * than at the type that governs it. The criticity is fixed at BLOCKING.
	 */
	public RuleS21_G00_50_008_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.50");
		this.subject = modelAccessor.getFieldDescription("S21.G00.50.008");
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
	 * Returns the block's field at index 6 when it is numeric. It returns null for a null block, a
	 * missing field or a field of another type, which is how run tells an absent rate from a
	 * present one when building the failure.
	 */
	private IMessageFieldNum getSubject(IMessageBlock context) {
		IMessageBlock root = context;
		IMessageFieldNum s21_G00_50_008 = null;
		Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
		Stream<IMessageFieldNum> s21_G00_50_008Stream = blockStream
				.map(b -> b.getField(6))
				.filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_50_008 = s21_G00_50_008Stream.findFirst().orElse(null);
		return s21_G00_50_008;
	}

	/**
	 * Line used to place the failure when there is no rate field to point at; the block must not
	 * be null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		// Each field comes from a fresh one-element stream over the same block, because one stream
		// cannot be read twice. A field of the wrong type is treated the same as a missing one.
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
		Stream<IMessageFieldNum> s21_G00_50_008Stream = blockStream1
				.map(b -> b.getField(6))
				.filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldNum s21_G00_50_008 = s21_G00_50_008Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		// Only type "01" makes the rate required. With no type or any other type, the rule fails
		// when S21.G00.50.008 is given. Under "01", the only cause of failure is the
		// rate failing isPresent.
		Boolean result = false;
		// When the rate type is "01", the rate transmitted by the tax office must be present
		result = 
		 (
			 BuiltinFunctions.isPresent(s21_G00_50_007) 
			 && 
			Operators.eq((IMessageField) s21_G00_50_007,"01")
			 ? 
			 ( 
			BuiltinFunctions.isPresent(s21_G00_50_008)
			)
			 : !BuiltinFunctions.isPresent(s21_G00_50_008) 
			);
		// Example: type "01" with a rate passes and without one fails. Type "02" with a rate fails
		// and without one passes. A block with no type and no rate passes.
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// Reached when the rate is absent, which under type "01" is the failing case. An empty
			// field for the S21.G00.50.008 descriptor is built with a null value at the block's
			// first line, so the failure still has a field and a line.
			IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_50_008_CCH_11.MESSAGE);
		} else {
			// The rate is present under a type other than "01", so the failure is tied to that
			// field.
			ruleResult = new RuleFailure(this, getSubject(context), context, RuleS21_G00_50_008_CCH_11.MESSAGE);
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.50.008/CCH-11";
	}

	/**
	 * Throws on every call, so the data read by this rule cannot be listed through it.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
