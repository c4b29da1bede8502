/*
 * Checks the field at index 5 of an S21.G00.81 block against dates held higher in the message
 * tree. run gathers that alphanumeric child, the two date children at indexes 1 and 2 of the
 * block's parent, and the date child at index 4 of the ancestor six levels up. When the index-5
 * field and both parent dates are present, both dates must be strictly earlier than the ancestor
 * date; every other combination passes. Descriptions are resolved once in the constructor.
 * Failures are blocking RuleFailures carrying MESSAGE, located on the field or on the block's
 * first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_81_006_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 521;
	/**
	 * Text attached to every RuleFailure that run produces.
	 */
	public static final String MESSAGE = "Vous avez renseigné un identifiant de CRM à l\'origine d\'une régularisation dans un bloc dont la période de rattachement n\'est pas inférieure au mois principal déclaré. Ceci n\'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_81_006_CCH_11(StandardAccessor modelAccessor) {
		super();
		this.context = modelAccessor.getBlockDescription("S21.G00.81");
		this.subject = modelAccessor.getFieldDescription("S21.G00.81.006");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Returned by getDeepestAncestor; it names S20.G00.05 here, not the context block.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Reads the child at index 5 again for failure reporting; a null block or a non-alphanumeric
	 * child gives null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock current = context;
		IMessageFieldAlphanum s21_G00_81_006 = null;
		final Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of(current);
		final Stream<IMessageFieldAlphanum> s21_G00_81_006Stream = currentStream.map(b -> b.getField((short) 5))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_81_006 = s21_G00_81_006Stream.findFirst().orElse(null);
		return s21_G00_81_006;
	}

	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock current = context;
		IMessageBlock root = current;
		// Each value below is read through its own freshly built stream, because a Java stream can
		// be consumed only once; a null context leaves every stream empty and every value null.
		final Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of(current);
		final Stream<IMessageFieldAlphanum> s21_G00_81_006Stream = currentStream.map(b -> b.getField((short) 5))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_81_006 = s21_G00_81_006Stream.findFirst().orElse(null);
		// Parent's date child at index 1, the first bound in the comparison; a block without a
		// parent gives null.
		final Stream<IMessageBlock> currentStream1 = current == null ? Stream.empty() : Stream.of(current);
		final Stream<IMessageBlock> _s21_G00_78Stream = currentStream1.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageFieldDate> s21_G00_78_002Stream = _s21_G00_78Stream.map(b -> b.getField((short) 1))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		final IMessageFieldDate s21_G00_78_002 = s21_G00_78_002Stream.findFirst().orElse(null);
		// Parent's date child at index 2, the second bound in the comparison.
		final Stream<IMessageBlock> currentStream2 = current == null ? Stream.empty() : Stream.of(current);
		final Stream<IMessageBlock> _s21_G00_78Stream1 = currentStream2.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageFieldDate> s21_G00_78_003Stream = _s21_G00_78Stream1.map(b -> b.getField((short) 2))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		final IMessageFieldDate s21_G00_78_003 = s21_G00_78_003Stream.findFirst().orElse(null);
		// Climbs six parents from the context block, the direct parent and then five more, and
		// reads the date child at index 4 there; a missing block at any level yields null.
		final Stream<IMessageBlock> currentStream3 = current == null ? Stream.empty() : Stream.of(current);
		final Stream<IMessageBlock> _s21_G00_78Stream2 = currentStream3.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_78Stream2.map(b -> b.getParent())
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent())
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent())
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent())
				.filter(Objects::nonNull);
		final Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent())
				.filter(Objects::nonNull);
		final Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField((short) 4))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		final IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Both parent dates must be strictly less than the ancestor date, so a parent whose start
		// date is earlier but whose end date equals the ancestor date fails. If the index-5 field
		// or either parent date is absent, the block passes without any comparison.
		result = BuiltinFunctions.isPresent(s21_G00_81_006) && BuiltinFunctions.isPresent(s21_G00_78_002)
				&& BuiltinFunctions.isPresent(s21_G00_78_003)
				? (Operators.lt(s21_G00_78_002, s20_G00_05_005) && Operators.lt(s21_G00_78_003, s20_G00_05_005))
				: true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			final IMessageField<?> subject = this.messageElementFactory
					.createMessageField(getSubject().getFullQualifiedId(), null,
							new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.81.006/CCH-11";
	}

	/**
	 * Always throws UnsupportedOperationException, so callers cannot ask this rule for the list of
	 * data it reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
