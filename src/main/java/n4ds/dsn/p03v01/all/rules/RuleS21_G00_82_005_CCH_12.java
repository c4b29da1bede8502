/*
 * Checks a single S21.G00.82 block. When the value the code names S21.G00.82.002 is "024" or
 * "054", the value it names S21.G00.82.005 must be one of the codes "01" to "37". Any other type
 * passes. The engine hands the block to run, which reads both fields by index from that block only
 * and tests them with Operators.in. It returns IRule.SUCCESS, or a blocking RuleFailure that
 * carries MESSAGE and the 005 field, or a placeholder for that field when it is absent.
 */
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

import java.util.List;

/**
 * Keeps the element descriptions it was built with and returns them unchanged through the
 * IRuleWithId getters, so each instance belongs to the StandardAccessor passed to its constructor.
 */
public class RuleS21_G00_82_005_CCH_12 implements IRuleWithId , StructureConstants{

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Number returned by getUniqueId; it differs from the 529 and 530 used by the other two rule
	 * classes in this package.
	 */
	public static final int ID =528;
	/**
	 * Text attached to every failure this rule returns, whichever failure branch of run builds it.
	 */
	public static final String MESSAGE = "Vous n\'avez pas renseigné la référence réglementaire ou contractuelle avec un code caisse CIBTP (codes 01 à 37 de la table RRC) alors que vous avez déclaré des cotisations de type \"024 - Cotisation assise sur le nombre d\'heures d\'intérim\" ou \"054 - Cotisation assise sur le chiffre d\'affaires\". Ceci n\'est pas admis.";
	/**
	 * Set in the constructor from getFieldDescription on the block id S21.G00.82 and returned as
	 * is by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Resolves every description once, at construction, so run only touches the model again
	 * through getSubject() when it builds a placeholder; the criticity is fixed to BLOCKING.
	 */
	public RuleS21_G00_82_005_CCH_12(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.82");
		this.subject = modelAccessor.getFieldDescription("S21.G00.82.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.82");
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
	public fr.brisalor.saturne.api.model.access.FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Returns the value at index 4 of the given block, the one the code names S21.G00.82.005. It
	 * returns null when the block is null, or when that value is null or not an
	 * IMessageFieldAlphanum; wrapping the block in a one-element stream turns each of these cases
	 * into an empty result.
	 */
	@SuppressWarnings("unused")
	private fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum getSubject(final fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
		
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_82_005 = null;
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty()
				: java.util.stream.Stream.of(ctxt);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_82_005Stream = ctxtStream.map(b -> b.getField(4))
				.filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast)
				.filter(java.util.Objects::nonNull);
		s21_G00_82_005 = s21_G00_82_005Stream.findFirst().orElse(null);

		return s21_G00_82_005;
	}

	/**
	 * Line used to place a placeholder subject when the real field is absent: the block's first
	 * line, since there is no field line to point at.
	 */
	private int getSubjectBestLineNumber(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * Evaluates the rule for one S21.G00.82 block; each field lookup repeats the null-tolerant
	 * stream pattern of getSubject on a fresh stream, because a Stream can be consumed only once.
	 */
	@Override
	public IRuleResult run(final IMessageBlock context) {
		final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
		
		fr.brisalor.saturne.validator.message.api.IMessageBlock root = ctxt;
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty()
				: java.util.stream.Stream.of(ctxt);
		// Index 1 holds the value the code names S21.G00.82.002, the type code tested below; a
		// null or non-alphanumeric value ends up as null.
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_82_002Stream = ctxtStream.map(b -> b.getField(1))
				.filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast)
				.filter(java.util.Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_82_002 = s21_G00_82_002Stream.findFirst().orElse(null);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream1 = ctxt == null ? java.util.stream.Stream.empty()
				: java.util.stream.Stream.of(ctxt);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_82_005Stream = ctxtStream1.map(b -> b.getField(4))
				.filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast)
				.filter(java.util.Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_82_005 = s21_G00_82_005Stream.findFirst().orElse(null);

		fr.brisalor.saturne.validator.engine.IRuleResult ruleResult = null;
		java.lang.Boolean result = false;
		// Implication written as a ternary: only types "024" and "054" require the 005 value to be
		// in the list "01".."37". For example, type "024" with 005 "12" passes, "024" with "38"
		// fails, and type "030" passes whatever 005 holds.
		result = fr.brisalor.saturne.validator.message.Operators.in(s21_G00_82_002, java.util.Arrays.asList("024", "054"))
				? fr.brisalor.saturne.validator.message.Operators.in(s21_G00_82_005, java.util.Arrays.asList("01", "02", "03",
						"04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20",
						"21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37"))
				: true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// When the 005 field is absent, a field with a null value is built from the subject
			// description and located at the block's first line, so the failure still names the
			// field it concerns.
			if (this.getSubject(context) == null) {
				fr.brisalor.saturne.validator.message.api.IMessageField<?> subject = (fr.brisalor.saturne.validator.message.api.IMessageField<?>) messageElementFactory.createMessageField(
						this.getSubject().getFullQualifiedId(), null,
						new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
			}
		}

		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	/**
	 * Code shown with this rule's results; it pairs the subject field id with the check name
	 * CCH-12.
	 */
	@Override
	public String getCode() {
		return "S21.G00.82.005/CCH-12";
	}

	/**
	 * Throws UnsupportedOperationException on every call, so nothing may rely on it for this rule.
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
