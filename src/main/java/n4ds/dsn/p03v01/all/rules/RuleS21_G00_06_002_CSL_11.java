package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * Rule that checks S21.G00.06.002
 * The head office NIC (S21.G00.06.002) must form a valid SIRET together with
 * the SIREN (S21.G00.06.001)
 */
public class RuleS21_G00_06_002_CSL_11 implements IRuleWithId, StructureConstants {

	//Fields
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	//Rule constants
	public static final int ID = 47;
	public static final String MESSAGE = "Le NIC du siège ne respecte pas la clé NIC.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Constructor
	 * @param modelAccessor tool used to get data from the message structure
	 */
	public RuleS21_G00_06_002_CSL_11(final StandardAccessor modelAccessor) {
		// Descriptions are resolved once per rule instance from their DSN identifiers, not on
		// every run.
		this.context = modelAccessor.getBlockDescription("S21.G00.06");
		this.subject = modelAccessor.getFieldDescription("S21.G00.06.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor=modelAccessor.getFieldDescription("S21.G00.06");
		// A failure of this rule is blocking, not a warning.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * Getter of the rule ID
	 * @return the rule ID
	 */
	public int getUniqueId() {
		return ID;
	}

	/**
	 * Getter for the context
	 * @return the context
	 */
	public BlockDescription getContext() {
		return context;
	}

	/**
	 * Getter for the subject
	 * @return the subject
	 */
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Get target field instance for a given blockInstance
	 *
	 * @param context source instance of block (case)
	 * @return target field instance for given blockInstance
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context){
		final IMessageBlock block = context;
		// A null block becomes an empty stream, so the lookup yields null instead of throwing.
		// Position 1 of the block is read as the NIC. A field that is not alphanumeric is dropped
		// and also gives null.
		Stream<IMessageBlock> blockStream = block == null? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldAlphanum> nicStream = blockStream
			.map(b -> (IMessageField<?>) b.getField(1))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

		IMessageFieldAlphanum nic = nicStream.findFirst().orElse(null);
		return nic;
	}

	/**
	 * Get the line number used to locate the subject
	 *
	 * @param context source instance of block (case)
	 * @return best line number that matches given blockData
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context){
		// Failures that have no field instance are placed on the block's first line. This throws
		// if context is null.
		return context.getFirstLine();
	}

	/**
	 * Execute this rule
	 * @param context block instance that may satisfy this rule
	 * @return RuleResult instance
	 */
	@Override
	@SuppressWarnings("boxing")
	public IRuleResult run(final IMessageBlock context){
		IRuleResult ruleResult = null;
		final IMessageBlock block = context;
		final IMessageBlock withBlock0 = block;
		final Stream<IMessageBlock> blockStream = withBlock0 == null? Stream.empty() : Stream.of(withBlock0);
		// Position 0 is read as the SIREN and position 1 below as the NIC. Each read builds its
		// own stream because a Java stream can be consumed only once.
		final Stream<IMessageFieldAlphanum> sirenStream = blockStream
			.map(b -> (IMessageField<?>) b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

			final IMessageFieldAlphanum siren = sirenStream.findFirst().orElse(null);
		final Stream<IMessageBlock> blockStream0 = block == null? Stream.empty() : Stream.of(block);
		final Stream<IMessageFieldAlphanum> nicStream = blockStream0
			.map(b -> (IMessageField<?>) b.getField(1))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

			final IMessageFieldAlphanum nic = nicStream.findFirst().orElse(null);
		Boolean result = false;
		// Either argument is null when its field is missing or not alphanumeric. The conditionals
		// pass the same reference either way.
		result = ExternalFunctions.isSiret_WithSirenNic(siren ==null ? null : siren, nic ==null ? null : nic);
		if (result) {ruleResult = IRule.SUCCESS;} else {
		// When the NIC is missing, a field with no value is built for S21.G00.06.002 and located
		// at the block's first line, so the failure still names the subject.
		if (getSubject(context) == null){
			IMessageField<?> failureField = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, failureField, context, MESSAGE);

		} else {

			// getSubject(context) re-reads position 1, the same field already held in nic.
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);

			}
		}
		return ruleResult ;
	}

	/**
	 * Getter for the criticity of this rule
	 * @return the criticity
	 */
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	/**
	 * Getter for the rule code
	 * @return the code
	 */
	@Override
	public String getCode() {
		return "S21.G00.06.002/CSL-11";
	}

	/**
	 * Not supported by this rule, required by IRuleWithId interface
	 *
	 * @throws UnsupportedOperationException always
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Required by IRuleWithId interface
	 *
	 * @return the deepest ancestor for the scope of this rule
	 */
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
