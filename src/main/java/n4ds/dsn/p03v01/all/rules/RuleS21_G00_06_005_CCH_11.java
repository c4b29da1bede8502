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
 * Rule that checks S21.G00.06.005 / CCH-11
 * Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne
 * peuvent pas être renseignés simultanément. Si vous avez renseigné un code postal, vous ne devez
 * renseigner ni le code pays ni le code de distribution à l’étranger. Si vous avez renseigné un code
 * pays et un code de distribution à l'étranger, vous ne pouvez pas renseigner un code postal. Si le
 * code postal est absent le code pays et le code de distribution à l’étranger doivent être présents
 * simultanément
 */
public class RuleS21_G00_06_005_CCH_11 implements IRuleWithId, StructureConstants {

	//Fields
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	//Rule constants
	public static final int ID = 48;
	/**
	 * The message restates the whole rule, so it names every allowed layout whichever condition
	 * failed.
	 */
	public static final String MESSAGE = "Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne peuvent pas être renseignés simultanément. Si vous avez renseigné un code postal, vous ne devez renseigner ni le code pays, ni le code de distribution à l'étranger. Si vous avez renseigné un code pays et un code de distribution à l'étranger, vous ne pouvez pas renseigner un code postal. Si le code postal est absent, le code pays et le code de distribution à l’étranger doivent être présents simultanément.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Constructor
	 * @param modelAccessor tool used to get data from the message structure
	 */
	public RuleS21_G00_06_005_CCH_11(final StandardAccessor modelAccessor) {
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
		// Position 3 is read as the postal code, the same position that run uses for the subject
		// S21.G00.06.005.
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
	public IRuleResult run(final IMessageBlock context){
		IRuleResult ruleResult = null;
		final IMessageBlock block = context;
		final IMessageBlock withBlock0 = block;
		final Stream<IMessageBlock> blockStream = withBlock0 == null? Stream.empty() : Stream.of(withBlock0);
		// Positions 3, 7 and 8 are read as postal code, country code and foreign distribution
		// code. Each read gets its own stream because a Java stream can be consumed only once. A
		// missing or non-alphanumeric field gives null.
		final Stream<IMessageFieldAlphanum> postalCodeStream = blockStream
			.map(b -> (IMessageField<?>) b.getField(3))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

			final IMessageFieldAlphanum postalCode = postalCodeStream.findFirst().orElse(null);
		final Stream<IMessageBlock> blockStream0 = block == null? Stream.empty() : Stream.of(block);
		final Stream<IMessageFieldAlphanum> countryCodeStream = blockStream0
			.map(b -> (IMessageField<?>) b.getField(7))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

			final IMessageFieldAlphanum countryCode = countryCodeStream.findFirst().orElse(null);
		final Stream<IMessageBlock> blockStream1 = block == null? Stream.empty() : Stream.of(block);
		final Stream<IMessageFieldAlphanum> foreignDistributionCodeStream = blockStream1
			.map(b -> (IMessageField<?>) b.getField(8))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

			final IMessageFieldAlphanum foreignDistributionCode = foreignDistributionCodeStream.findFirst().orElse(null);
		Boolean result = false;
		// Only two layouts pass: a postal code alone, or a country code and a foreign distribution
		// code together with no postal code. Write P, C and F for presence. P alone gives (true ==
		// true) && (false == false), so it passes. C with F gives (false == false) && (true ==
		// true), so it passes. Nothing at all gives false == true and fails. P with C fails the
		// first test. C alone passes the first test but fails C == F.
		result = ((BuiltinFunctions.isPresent(postalCode)) == ((BuiltinFunctions.isAbsent(countryCode)) && (BuiltinFunctions.isAbsent(foreignDistributionCode)))) && ((BuiltinFunctions.isPresent(countryCode)) == (BuiltinFunctions.isPresent(foreignDistributionCode)));
		if (result) {ruleResult = IRule.SUCCESS;} else {
		// The failure is always pinned on the postal code field, even when the fault lies in the
		// country fields. With no postal code, a valueless S21.G00.06.005 field is placed on the
		// block's first line.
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
		return "S21.G00.06.005/CCH-11";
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
