/*
 * Blocking check on an S21.G00.40 block: when the field read at index 24 holds "99", the field
 * read at index 47 must be absent. The engine calls run with the block. run pulls both fields out
 * through single-element streams, evaluates the condition, and returns IRule.SUCCESS or a
 * RuleFailure carrying the MESSAGE text. On failure, the private getSubject(IMessageBlock) reads
 * the index-47 field again to attach it to the failure. When that lookup yields null, a
 * null-valued field is built from the subject description and located at the block's first line.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Si le statut d'emploi est valorisé à "99", le code complément PCS-ESE ne doit pas être valorisé.
 */
public class RuleS21_G00_40_052_CCH_11 implements IRuleWithId, StructureConstants {



	/**
	 * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;

	/** The context. */
	private final BlockDescription context;

	/** The subject. */
	private final FieldDescription subject;

	/** The message element factory. */
	private final MessageElementFactory messageElementFactory;

	/** The Constant ID. */
	public final static int ID = 259;

	/** The message. */
	public final static String MESSAGE = "Vous avez renseigné un code complément PCS-ESE pour la Fonction publique d'Etat alors que le statut d'emploi du salarié est valorisé à \"99 - Non concerné\". Ceci n'est pas admis.";

	/** Constant deepestAncestor. Used for unknown elements localization */
	private final MessageElementDescription deepestAncestor;

	/** The model accessor field (for external ref). */
	private final StandardAccessor modelAccessor;

	/**
	 * Instantiates a new rule S 21 G 00 40 052 CCH 11.
	 *
	 * @param modelAccessor the model accessor
	 */
	public RuleS21_G00_40_052_CCH_11(StandardAccessor modelAccessor) {
		super();
		// Context and deepest ancestor are both resolved from the same "S21.G00.40" identifier;
		// the subject description is the field this rule reports failures against.
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.052");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		// Returns the same number as the ID constant, but as a separate literal, so the two need
		// to be updated together.
		return 259;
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

		IMessageFieldAlphanum s21_G00_40_052 = null;

		// A null block yields an empty stream, so the method returns null instead of throwing; a
		// non-null block gives a stream of exactly one element.
		final Stream<IMessageBlock> s21_G00_40Stream = block == null ? Stream.empty() : Stream.of(block);
		// Index 47 is the same field that run reads into s21_G00_40_052; a field that is not
		// alphanumeric is dropped by the instance filter and also ends as null.
		final Stream<IMessageFieldAlphanum> s21_G00_40_052Stream = s21_G00_40Stream
			.map(b -> b.getField(47))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

		s21_G00_40_052 = s21_G00_40_052Stream.findFirst().orElse(null);

		return s21_G00_40_052;
	}

	private int getSubjectBestLineNumber(IMessageBlock context) {
		// Failures are located at the block's first line; context must be non-null here or this
		// call throws.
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

		// Each field lookup builds its own stream because a Java stream can be consumed only once.
		final Stream<IMessageBlock> s21_G00_40Stream = block == null ? Stream.empty() : Stream.of(block);
		// The field at index 24 is the status value that the condition compares against "99".
		final Stream<IMessageFieldAlphanum> s21_G00_40_026Stream = s21_G00_40Stream
			.map(b -> b.getField(24))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_40_026 = s21_G00_40_026Stream.findFirst().orElse(null);

		final Stream<IMessageBlock> s21_G00_40Stream_ = block == null ? Stream.empty() : Stream.of(block);
		final Stream<IMessageFieldAlphanum> s21_G00_40_052Stream = s21_G00_40Stream_
			.map(b -> b.getField(47))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_40_052 = s21_G00_40_052Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		// The condition parses as (present && equals "99") ? isAbsent(index-47 field) : true, so
		// any other status, or a missing one, passes. Example: status "99" with field 47 filled
		// makes isAbsent false, so the rule fails; status "01" gives true without looking at field
		// 47.
		Boolean result = false;
		// Evaluate condition
		result = BuiltinFunctions.isPresent(s21_G00_40_026) && Operators.eq((IMessageField) s21_G00_40_026, "99") ? BuiltinFunctions.isAbsent(s21_G00_40_052) : true;

		// Action
		if(result) {
			ruleResult = IRule.SUCCESS;

		} else {

			// When the re-read field is null, a field with a null value is created from the
			// subject description's full qualified id, so the failure still names the subject
			// field and points at the block's first line.
			if(getSubject(context) == null) {
				final IMessageField<?> subject =
					(IMessageField) messageElementFactory.createMessageField(
						getSubject().getFullQualifiedId(),
						null,
						new SequentialLocalizer(getSubjectBestLineNumber(context)));

				ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context,
					"Vous avez renseigné un code complément PCS-ESE pour la Fonction publique d'Etat alors que le statut d'emploi du salarié est valorisé à \"99 - Non concerné\". Ceci n'est pas admis.");

			} else {

				// Otherwise the failure carries the field object actually found in the block.
				ruleResult = new RuleFailure(this,
					(IMessageField) getSubject(context), context,
					"Vous avez renseigné un code complément PCS-ESE pour la Fonction publique d'Etat alors que le statut d'emploi du salarié est valorisé à \"99 - Non concerné\". Ceci n'est pas admis.");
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
		return "S21.G00.40.052/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Callers get an UnsupportedOperationException instead of a list of fields.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
