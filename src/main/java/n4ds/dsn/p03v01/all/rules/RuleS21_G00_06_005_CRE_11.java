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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Rule that checks S21.G00.06.005
 * When present, the value of the S21.G00.06.005 field must be present in the postal code file
 */
public class RuleS21_G00_06_005_CRE_11 implements IRuleWithId, StructureConstants {

	//Fields
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	//Rule constants
	public static final int ID = 49;
	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans le fichier hexaposte contenant le code postal des communes. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Constructor
	 * @param modelAccessor tool used to get data from the message structure
	 */
	public RuleS21_G00_06_005_CRE_11(final StandardAccessor modelAccessor) {
		// Descriptions are resolved once per rule instance from their DSN identifiers.
		this.context = modelAccessor.getBlockDescription("S21.G00.06");
		this.subject = modelAccessor.getFieldDescription("S21.G00.06.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor=modelAccessor.getFieldDescription("S21.G00.06");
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
		Stream<IMessageBlock> blockStream = block == null? Stream.empty() : Stream.of(block);
		// Position 3 is read as the postal code. A null block or a field that is not alphanumeric
		// yields null.
		Stream<IMessageFieldAlphanum> postalCodeStream = blockStream
			.map(b -> (IMessageField<?>) b.getField(3))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

		IMessageFieldAlphanum postalCode = postalCodeStream.findFirst().orElse(null);
		return postalCode;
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
		// Position 3 is read as the postal code, the same position getSubject uses. A missing or
		// non-alphanumeric field gives null.
		final Stream<IMessageFieldAlphanum> postalCodeStream = blockStream
			.map(b -> (IMessageField<?>) b.getField(3))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

			final IMessageFieldAlphanum postalCode = postalCodeStream.findFirst().orElse(null);
		Boolean result = false;
		// A missing postal code is accepted. Only a present value is looked up in the external
		// reference named by the string, so changing that string changes which table is consulted.
		// The conditional on postalCode passes the same reference either way.
		result = (BuiltinFunctions.isPresent(postalCode)) ? BuiltinFunctions.isInExternalRef(this.modelAccessor,"csv://NEODESP27-HEX-P27V01#1",postalCode ==null ? null : postalCode) : true;
		if (result) {ruleResult = IRule.SUCCESS;} else {
		// When no alphanumeric field is found at position 3, a valueless S21.G00.06.005 field
		// placed at the block's first line carries the failure.
		if (getSubject(context) == null){
			IMessageField<?> failureField = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, failureField, context, MESSAGE);

		} else {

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
		return "S21.G00.06.005/CRE-11";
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
