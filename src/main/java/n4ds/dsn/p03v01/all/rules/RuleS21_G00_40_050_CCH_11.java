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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * La rubrique "Numéro objet spectacle - S21.G00.40.050" n'est autorisée que si la rubrique "Nature du contrat -
 * S21.G00.40.007" est renseignée avec la valeur "02 - Contrat de travail à durée déterminée de droit privé" ou "10 -
 * Contrat de travail à durée déterminée de droit public".
 */
public class RuleS21_G00_40_050_CCH_11 implements IRuleWithId, StructureConstants {



	/**
	 * Set to BLOCKING in the constructor and never changed; getCriticity returns this value.
	 */
	private final RuleCriticity ruleCriticity;

	/** The context. */
	private final BlockDescription context;

	/** The subject. */
	private final FieldDescription subject;

	/** The message element factory. */
	private final MessageElementFactory messageElementFactory;

	/** The Constant ID. */
	public final static int ID = 258;

	/** The message. */
	public final static String MESSAGE = "La rubrique \"Numéro objet spectacle - S21.G00.40.050\" n'est autorisée que si la rubrique \"Nature du contrat - S21.G00.40.007\" est renseignée avec la valeur \"02 - Contrat de travail à durée déterminée de droit privé\" ou \"10 - Contrat de travail à durée déterminée de droit public\".";

	/** Constant deepestAncestor. Used for unknown elements localization */
	private final MessageElementDescription deepestAncestor;

	/** The model accessor field (for external ref). */
	private final StandardAccessor modelAccessor;

	/**
	 * Instantiates a new rule S 21 G 00 40 050 CCH 11.
	 *
	 * @param modelAccessor the model accessor
	 */
	public RuleS21_G00_40_050_CCH_11(StandardAccessor modelAccessor) {
		super();
		// Both descriptions are looked up once, at construction. The accessor must already know
		// these identifiers when the rule is built.
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.050");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		// Must equal the ID constant (258). The literal is repeated here rather than read from ID,
		// so change both together.
		return 258;
	}

	/* (non-Javadoc)
	 * @see fr.brisalor.saturne.validator.engine.IRule#getContext()
	 */
	@Override
	public BlockDescription getContext() {
		return this.context;
	}

	/* (non-Javadoc)
	 * @see fr.brisalor.saturne.validator.engine.IRule#getSubject()
	 */
	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Extract, from provided context, the value to be validated.
	 *
	 * @param context of execution
	 * @return the value to be validated
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock block = context;

		IMessageFieldAlphanum s21_G00_40_050 = null;

		// A null block gives an empty stream, so the method returns null instead of throwing.
		final Stream<IMessageBlock> s21_G00_40Stream = block == null ? Stream.empty() : Stream.of(block);
		// Reads index 45, the same index run uses for s21_G00_40_050. Keep the two in step, so the
		// field reported on failure is the one the condition tested.
		final Stream<IMessageFieldAlphanum> s21_G00_40_050Stream = s21_G00_40Stream
			.map(b -> b.getField(45))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

		s21_G00_40_050 = s21_G00_40_050Stream.findFirst().orElse(null);

		return s21_G00_40_050;
	}

	/**
	 * Dereferences context, so this must only be called with a non-null block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * Run the rule, and create the messages elements descriptions if rule is violated.
	 *
	 * @param context of execution
	 * @return the rule result
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
	    IMessageBlock block = context;
		IMessageBlock root = block;

		final Stream<IMessageBlock> s21_G00_40Stream = block == null ? Stream.empty() : Stream.of(block);
		// A field that is not alphanumeric fails the isInstance filter and ends as null, the same
		// as a missing one.
		final Stream<IMessageFieldAlphanum> s21_G00_40_050Stream = s21_G00_40Stream
			.map(b -> b.getField(45))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_40_050 = s21_G00_40_050Stream.findFirst().orElse(null);

		// A Stream can be consumed only once, and findFirst above has consumed the first one. Each
		// field read therefore needs a fresh stream over the same block.
		final Stream<IMessageBlock> s21_G00_40Stream_ = block == null ? Stream.empty() : Stream.of(block);
		final Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = s21_G00_40Stream_
			.map(b -> b.getField(6))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		// The rule passes whenever 050 is absent. Only a present 050 requires 007 to be "02" or
		// "10". Example: 050 filled with 007 "01" fails; 050 empty with 007 "01" passes.
		Boolean result = false;
		// Evaluate condition
		result = BuiltinFunctions.isPresent(s21_G00_40_050) ? Operators.in((IMessageField) s21_G00_40_007, Arrays.asList(new String[]{"02", "10"})) : true;

		// Action
		if(result) {
			ruleResult = IRule.SUCCESS;

		} else {

			// If the subject field is not in the block, a placeholder field is built so the
			// failure can still be located, at the block's first line.
			if(getSubject(context) == null) {
				final IMessageField<?> subject =
					(IMessageField) messageElementFactory.createMessageField(
						getSubject().getFullQualifiedId(),
						null,
						new SequentialLocalizer(getSubjectBestLineNumber(context)));

				// This text repeats MESSAGE word for word; keep both identical.
				ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context,
					"La rubrique \"Numéro objet spectacle - S21.G00.40.050\" n'est autorisée que si la rubrique \"Nature du contrat - S21.G00.40.007\" est renseignée avec la valeur \"02 - Contrat de travail à durée déterminée de droit privé\" ou \"10 - Contrat de travail à durée déterminée de droit public\".");

			} else {

				ruleResult = new RuleFailure(this,
					(IMessageField) getSubject(context), context,
					"La rubrique \"Numéro objet spectacle - S21.G00.40.050\" n'est autorisée que si la rubrique \"Nature du contrat - S21.G00.40.007\" est renseignée avec la valeur \"02 - Contrat de travail à durée déterminée de droit privé\" ou \"10 - Contrat de travail à durée déterminée de droit public\".");
			}
		}

		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.40.050/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so no caller may rely on this rule to list the data it reads.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
