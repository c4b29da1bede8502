/*
 * Validates one field of an S21.G00.81 block against an external reference table. run reads the
 * block's alphanumeric child at index 4 and passes when that child is absent. Otherwise it asks
 * BuiltinFunctions.isInExternalRef whether the value appears in the CSV reference resource named
 * in the call. The constructor resolves the block and field descriptions once through the shared
 * StandardAccessor, which run also passes to the lookup. A failure becomes a blocking RuleFailure
 * carrying MESSAGE, located on the field or, when the field cannot be found, on the block's first
 * line.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_81_005_CRE_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric identifier returned by getUniqueId; getCode gives the textual rule code.
	 */
	public static final int ID = 520;
	/**
	 * Text attached to every RuleFailure that run produces.
	 */
	public static final String MESSAGE = "La valeur renseignée n\'est pas présente dans le fichier hexaposte contenant le code postal des communes. Ceci n\'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_81_005_CRE_11(StandardAccessor modelAccessor) {
		super();
		this.context = modelAccessor.getBlockDescription("S21.G00.81");
		this.subject = modelAccessor.getFieldDescription("S21.G00.81.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.81");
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
	 * Reads the child at index 4 again for failure reporting: a null block, or a child that is not
	 * alphanumeric, gives null rather than a ClassCastException.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock current = context;
		IMessageFieldAlphanum s21_G00_81_005 = null;
		final Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of(current);
		final Stream<IMessageFieldAlphanum> s21_G00_81_005Stream = currentStream.map(b -> b.getField((short) 4))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_81_005 = s21_G00_81_005Stream.findFirst().orElse(null);
		return s21_G00_81_005;
	}

	/**
	 * Line used to place a placeholder subject when the block has no such field; the block must
	 * not be null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock current = context;
		IMessageBlock root = current;
		// A null context becomes an empty stream, so the field resolves to null instead of
		// throwing.
		final Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of(current);
		final Stream<IMessageFieldAlphanum> s21_G00_81_005Stream = currentStream.map(b -> b.getField((short) 4))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_81_005 = s21_G00_81_005Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Absence counts as success: only a present value is looked up in the external reference,
		// and a value missing from it makes result false.
		result = BuiltinFunctions.isPresent(s21_G00_81_005) ? BuiltinFunctions.isInExternalRef(this.modelAccessor,
				"csv://NEODESP27-INSEE-P27V01#1",
				(IMessageFieldAlphanum) (s21_G00_81_005 == null ? null : s21_G00_81_005)) : true;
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
		return "S21.G00.81.005/CRE-11";
	}

	/**
	 * Always throws, so callers cannot ask this rule for the list of data it reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
