package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

/**
 * Rule that check the Validity of the distribution Line (S21.G00.06.004)
 */
public class RuleS21_G00_06_004_CSL_11 implements IRuleWithId,  StructureConstants {

	//Fields
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	//Rule constants
	public static final int ID = 68;
	public static final String MESSAGE = "Error";
	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	public static final String[] USED_DATA = {
		"S21.G00.06.004"
	};

	/**
	 * Constructor
	 * @param modelAccessor tool used to get data from the message structure
	 */
	public RuleS21_G00_06_004_CSL_11 (final StandardAccessor modelAccessor) {
		// Both descriptions are looked up once per rule instance from their DSN identifiers.
		this.context = modelAccessor.getBlockDescription("S21.G00.06");

		this.subject = modelAccessor.getFieldDescription("S21.G00.06.004");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// A failure of this rule is blocking.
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
	 * Not supported by this rule, required by IRuleWithId interface
	 *
	 * @throws UnsupportedOperationException always
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Required by IRuleWithId interface; never set by this rule
	 *
	 * @return the deepest ancestor for the scope of this rule
	 */
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}

	/**
	 * Getter for the context
	 * @return the context
	 */
	public BlockDescription getContext() {
		return this.context;
	}

	/**
	 * Getter for the criticity of this rule
	 * @return the criticity
	 */
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	/**
	 * Getter for the rule code
	 * @return the code
	 */
	@Override
	public String getCode() {
		return "S21.G00.06.004/CSL-11";
	}

	/**
	 * Getter for the subject
	 * @return the subject
	 */
	public FieldDescription getSubject() {
		return this.subject;
	}

/**
	 * Get target field instance for a given blockInstance
	 *
	 * @param context source instance of block (case)
	 * @return target field instance for given blockInstance
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context){
		final IMessageBlock block = context;
		Stream<IMessageBlock> blockStream = block == null? Stream.empty() : Stream.of(block);
		// Position 2 of the block is read as S21.G00.06.004. A null block or a field that is not
		// alphanumeric yields null.
		Stream<IMessageFieldAlphanum> distributionLineStream = blockStream
			.map(b -> (IMessageField<?>) b.getField(2))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

		IMessageFieldAlphanum distributionLine = distributionLineStream.findFirst().orElse(null);
		return distributionLine;
	}

	/**
	 * Get the line number used to locate the subject
	 *
	 * @param context source instance of block (case)
	 * @return best line number that matches given blockData
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context){
		// This throws if context is null.
		return context.getFirstLine();
	}

	/**
	 * Execute this rule
	 *
	 * @param context block instance that may satisfy this rule
	 * @return RuleResult instance
	 */

	@Override
	public IRuleResult run(IMessageBlock context) {

		// Step 1: Extract the field "S21.G00.06.004" from the current block
		IMessageField<?> rubriqueTraitee  = context.getField(2);  // Field "S21.G00.06.004" corresponds to index 2
		// A new controller is made on every run. It holds the result flag and the messages between
		// the control call and the reads below, so nothing is carried over from an earlier block.
		// run calls context.getField(2) with no null check, so the caller must pass a non-null
		// block. On failure, the text comes from the controller's messages rather than from
		// MESSAGE.
		LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();  // Instantiate the distribution line control utility
	
		// Step 2: Check if the field is not null and contains a valid value
		if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {  // Verify if the field is present and has a value
			// Perform the control on the field value
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());  // Call the validation method on the field value
	
			// Step 3: Check the result of the control and return the appropriate rule result
			if (!controleur.getResultatRetourControle()) {  // If the control fails (resultatRetourControle is false)
				// Return a failure with the corresponding error message
				return new RuleFailure(this, rubriqueTraitee, context, controleur.messagesRetourControleToString());
			} else {
				// If the control passes, return a success
				return IRule.SUCCESS;  // Use the predefined success instance from the IRule interface
			}
		} else {
			// If the field does not exist or has no value, consider it valid and return success
			return IRule.SUCCESS;  // Use the predefined success instance from the IRule interface
		}
	}
}
