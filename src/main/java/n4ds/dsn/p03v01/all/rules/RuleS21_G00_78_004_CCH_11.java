/*
 * Checks one block described as S21.G00.78: when its field at index 0 equals "31", its numeric
 * field at index 3 must equal zero, and any other value at index 0 passes. run reads both fields
 * from the block it is given and evaluates the condition through Operators. On failure it builds a
 * RuleFailure that points at the index-3 field, or at a field created with a null value at the
 * block's first line when that field is missing. The constructor resolves the context, subject and
 * ancestor descriptions from the accessor once, and the rule keeps no other state between calls.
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
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

@SuppressWarnings("unused")
public class RuleS21_G00_78_004_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * getUniqueId returns ID, and MESSAGE is the text attached to every failure this rule reports.
	 */
	public static final int ID = 493;
	public static final String MESSAGE = "Vous avez déclaré un montant de base assujettie différent de zéro pour une base assujettie de type \"31 - Eléments de cotisation Prévoyance, Santé, retraite supplémentaire\". Ceci n'est pas admis.";
	/**
	 * Resolved in the constructor through getFieldDescription with a block identifier, and
	 * returned unchanged by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/** Rule S21.G00.78.004/CCH-11 constructor */
	public RuleS21_G00_78_004_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.78");
		this.subject = modelAccessor.getFieldDescription("S21.G00.78.004");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.78");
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
	 * Get reference object for S21.G00.78.004 depending on context given
	 */
	private IMessageFieldNum getS21_G00_78_004(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldNum S21_G00_78_004 = null;
		// A null context gives an empty stream, so the lookup returns null instead of throwing; a
		// field at index 3 that is not an IMessageFieldNum is filtered out and also gives null.
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldNum> S21_G00_78_004Stream = ctxtStream.map((IMessageBlock b) -> b.getField(3))
				.filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		S21_G00_78_004 = S21_G00_78_004Stream.findFirst().orElse(null);
		return S21_G00_78_004;
	}

	/**
	 * Get reference line number for S21.G00.78.004 depending on context given
	 */
	private int getS21_G00_78_004BestLineNumber(IMessageBlock context) {
		// Unlike the lookup above, this reads the context directly and does not guard against
		// null.
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		// Each field read starts from a new stream over the context, because a Java stream can be
		// consumed only once.
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> S21_G00_78_001Stream = ctxtStream.map((IMessageBlock b) -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum S21_G00_78_001 = S21_G00_78_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldNum> S21_G00_78_004Stream = ctxtStream1.map((IMessageBlock b) -> b.getField(3))
				.filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		IMessageFieldNum S21_G00_78_004 = S21_G00_78_004Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
		Boolean result = false;

		// When field 0 equals "31", the result is whether field 3 equals zero; for any other value
		// the ternary yields true. Example: "31" with amount 0 passes, "31" with amount 150 fails,
		// and "2" with amount 150 passes.
		result = Operators.eq((IMessageField<String>) S21_G00_78_001, "31") ? Operators
				.<IMessageField<Number>, Number>eq((IMessageField) S21_G00_78_004, BigDecimal.valueOf(0)) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (this.getS21_G00_78_004(context) == null) {
			IMessageField<?> subject = messageElementFactory.createMessageField(
					this.getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getS21_G00_78_004BestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {

			ruleResult = new RuleFailure(this, this.getS21_G00_78_004(context), context, MESSAGE);
		}

		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.78.004/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Callers must not depend on this method, because it always throws.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
