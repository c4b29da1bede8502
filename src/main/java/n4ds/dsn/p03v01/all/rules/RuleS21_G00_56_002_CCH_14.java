/*
 * Checks one S21.G00.56 block: when the alphanumeric field at index 1 equals "03" and the numeric
 * fields at indexes 2 and 9 are both present, each of them must be zero or negative, otherwise a
 * blocking RuleFailure carrying MESSAGE is returned. Whether those two fields are present at all
 * is left to RuleS21_G00_56_002_CCH_13, so a missing one makes this rule pass. run reads each
 * field through a one-element stream and, on failure, attaches the index-1 field, or a value-less
 * field built from the subject description when that field cannot be read.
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
 * Rule identified by ID 379 and the code "S21.G00.56.002/CCH-14", with a fixed BLOCKING criticity.
 */
public class RuleS21_G00_56_002_CCH_14 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 379;
	/**
	 * Same text that run passes to RuleFailure on both failure paths, so an edit here must be
	 * repeated there.
	 */
	public static final String MESSAGE = "Vous avez déclaré la rubrique « Type d’erreur – S21.G00.56.002 » avec la valeur « 03 – cas d’indu avec rémunération nette fiscale du mois courant négative », sans renseigner au niveau des rubriques « Régularisation de la rémunération nette fiscale - S21.G00.56.003 » et « Régularisation du montant soumis au PAS - S21.G00.56.010 » un montant négatif ou nul. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_56_002_CCH_14(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.56");
		this.subject = modelAccessor.getFieldDescription("S21.G00.56.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.56");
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
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Returns the index-1 field, or null when the block is null, the field is missing or it is not
	 * an IMessageFieldAlphanum; run tests this null to choose how to attach the failure.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_56_002 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_56_002Stream  = ctxtStream.map(b -> b.getField(1))
						.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
						.filter(Objects::nonNull);
		s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);
		return s21_G00_56_002;
	}

	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		// A null block becomes an empty stream, so every lookup yields null without throwing; each
		// field gets its own stream because a stream can be consumed only once.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_56_002Stream  = ctxtStream.map(b -> b.getField(1))
						.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
						.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// A non-numeric field at this index is filtered out and ends up null, the same as a
		// missing one.
		Stream<IMessageFieldNum> s21_G00_56_003Stream  = ctxtStream1.map(b -> b.getField(2))
						.filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
						.filter(Objects::nonNull);
		IMessageFieldNum s21_G00_56_003 = s21_G00_56_003Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldNum> s21_G00_56_010Stream  = ctxtStream2.map(b -> b.getField(9))
						.filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
						.filter(Objects::nonNull);
		IMessageFieldNum s21_G00_56_010 = s21_G00_56_010Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Two nested conditions: without "03", or with either amount missing, the result is true.
		// Example: index 1 = "03", index 2 = -120.50, index 9 = 0 passes since both are <= 0;
		// index 2 = 15 with index 9 = -3 fails because 15 > 0.
		result = BuiltinFunctions.isPresent(s21_G00_56_002) && Operators.eq(s21_G00_56_002, "03") ? BuiltinFunctions.isPresent(s21_G00_56_003) && BuiltinFunctions.isPresent(s21_G00_56_010) ? Operators.le(s21_G00_56_003, BigDecimal.valueOf(0)) && Operators.le(s21_G00_56_010, BigDecimal.valueOf(0)) : true : true;
		if(result) {
			ruleResult = IRule.SUCCESS;
		} else 	if (this.getSubject(context) == null)
		{
            // Builds a field for the subject description with a null value, located at the block's
            // first line, so the failure still points at a position in the message.
            IMessageField<?> subject= (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, "Vous avez déclaré la rubrique « Type d’erreur – S21.G00.56.002 » avec la valeur « 03 – cas d’indu avec rémunération nette fiscale du mois courant négative », sans renseigner au niveau des rubriques « Régularisation de la rémunération nette fiscale - S21.G00.56.003 » et « Régularisation du montant soumis au PAS - S21.G00.56.010 » un montant négatif ou nul. Ceci n'est pas admis.");
		}
		else 
		{
			// Failure attached to the actual index-1 field read from the block.
			ruleResult = new RuleFailure(this, this.getSubject(context), context, "Vous avez déclaré la rubrique « Type d’erreur – S21.G00.56.002 » avec la valeur « 03 – cas d’indu avec rémunération nette fiscale du mois courant négative », sans renseigner au niveau des rubriques « Régularisation de la rémunération nette fiscale - S21.G00.56.003 » et « Régularisation du montant soumis au PAS - S21.G00.56.010 » un montant négatif ou nul. Ceci n'est pas admis.");
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.56.002/CCH-14";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Throws on every call, so no list of used fields can be obtained from this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
