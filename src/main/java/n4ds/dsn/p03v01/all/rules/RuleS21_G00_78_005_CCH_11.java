/*
 * Checks one block described as S21.G00.78 by requiring two conditions to agree: whether field 0
 * equals "31", and whether field 4 is present and equal to the index-7 field of at least one block
 * reached through the hierarchy. run climbs two parents from the block, then descends through
 * child blocks at index 2 and their child blocks at index 6, and collects each index-7 field. The
 * rule passes only when both conditions are true or both are false. On failure it reports against
 * field 4, or against a field created with a null value at the block's first line when field 4 is
 * missing. Descriptions are resolved once in the constructor.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("unused")
public class RuleS21_G00_78_005_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 494;
	public static final String MESSAGE = "Vous devez obligatoirement renseigner un identifiant technique Affiliation si vous renseignez une base assujettie de type \"31 - Eléments de cotisation Prévoyance, Santé, retraite supplémentaire\".";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/** Rule S21.G00.78.005/CCH-11 constructor */
	public RuleS21_G00_78_005_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.78");
		this.subject = modelAccessor.getFieldDescription("S21.G00.78.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// The ancestor is resolved as "S21.G00.30", the block run reaches after climbing two
		// parents.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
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
	 * Get reference object for S21.G00.78.005 depending on context given
	 */
	private IMessageFieldAlphanum getS21_G00_78_005(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum S21_G00_78_005 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		// Field 4 is kept only if it is an IMessageFieldAlphanum, so a null context, a missing
		// field or a field of another kind all return null.
		Stream<IMessageFieldAlphanum> S21_G00_78_005Stream = ctxtStream.map((IMessageBlock b) -> b.getField(4))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		S21_G00_78_005 = S21_G00_78_005Stream.findFirst().orElse(null);
		return S21_G00_78_005;
	}

	/**
	 * Get reference line number for S21.G00.78.005 depending on context given
	 */
	private int getS21_G00_78_005BestLineNumber(IMessageBlock context) {
		// This reads the context directly, with no null guard.
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		// Each read opens its own stream over the context, because every stream can be consumed
		// only once.
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> S21_G00_78_001Stream = ctxtStream.map((IMessageBlock b) -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum S21_G00_78_001 = S21_G00_78_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> S21_G00_78_005Stream = ctxtStream1.map((IMessageBlock b) -> b.getField(4))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum S21_G00_78_005 = S21_G00_78_005Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		// The first getParent climbs to the stream named for S21.G00.50, and the second climbs to
		// the stream named for S21.G00.30; null parents are dropped, so a block without two
		// ancestors contributes no values.
		Stream<IMessageBlock> _S21_G00_50Stream = ctxtStream2.map((IMessageBlock b) -> b.getParent())
				.filter(Objects::nonNull);
		Stream<IMessageBlock> _S21_G00_30Stream = _S21_G00_50Stream.map((IMessageBlock b) -> b.getParent())
				.filter(Objects::nonNull);
		// Each grandparent's child blocks at index 2 are flattened into one stream, and the
		// children at index 6 of those blocks are flattened in the same way on the next line.
		Stream<IMessageBlock> _S21_G00_40Stream = _S21_G00_30Stream == null ? Stream.empty()
				: _S21_G00_30Stream.map((IMessageBlock b) -> b.getBlock(2)).flatMap(Collection::stream)
						.filter(Objects::nonNull);
		Stream<IMessageBlock> _S21_G00_70Stream = _S21_G00_40Stream.map((IMessageBlock b) -> b.getBlock(6))
				.flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> S21_G00_70_012Stream = _S21_G00_70Stream.map((IMessageBlock b) -> b.getField(7))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		// The values are collected into a list so that Operators.some can iterate them; the list
		// is empty when no such blocks exist.
		Iterable<IMessageFieldAlphanum> S21_G00_70_012 = S21_G00_70_012Stream.collect(Collectors.toList());

		IRuleResult ruleResult = null;
		Boolean result = false;

		// Both sides are booleans compared with ==. For example, "31" with field 4 "A1" and a
		// collected "A1" passes (true, true); "31" with field 4 missing fails (true, false); "2"
		// with a match fails (false, true); "2" with no match passes. The && skips the some call
		// whenever field 4 is reported absent.
		result = Operators.eq((IMessageField<String>) S21_G00_78_001, "31") == (BuiltinFunctions
				.isPresent((IMessageField<String>) S21_G00_78_005)
				&& Operators.some(S21_G00_70_012,
						new Predicate<IMessageFieldAlphanum>() {
							// Compares each collected index-7 value with field 4 from the
							// enclosing block, using the same Operators.eq as the code test.
							public boolean test(final IMessageFieldAlphanum element) {
								boolean result = Operators.eq((IMessageField<String>) element,
										(IMessageField<String>) S21_G00_78_005);
								return result;
							}
						}));
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (this.getS21_G00_78_005(context) == null) {
			IMessageField<?> subject = messageElementFactory.createMessageField(
					this.getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getS21_G00_78_005BestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {

			ruleResult = new RuleFailure(this, this.getS21_G00_78_005(context), context, MESSAGE);
		}

		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.78.005/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// This method always throws, so the engine must not call it for this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
