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

public class RuleS21_G00_72_001_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 473;
	public static final String MESSAGE = "Vous avez déclaré une valeur en rubrique « Code régime Retraite Complémentaire déclaré à tort - S21.G00.72.001 »  identique au « Code régime Retraite Complémentaire - S21.G00.71.002 ». Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_72_001_CCH_11(final StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.72");
		subject = modelAccessor.getFieldDescription("S21.G00.72.001");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// The deepest ancestor is the S21.G00.71 level, the parent whose field run compares
		// against.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.71");
		ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Gives the block's field at position 0 when it is alphanumeric, otherwise null. Run relies on
	 * this null to build an empty subject.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_72_001 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_72_001Stream = ctxtStream //
				.map(b -> b.getField(0)) //
				.filter(IMessageFieldAlphanum.class::isInstance) //
				.map(IMessageFieldAlphanum.class::cast) //
				.filter(Objects::nonNull);
		s21_G00_72_001 = s21_G00_72_001Stream.findFirst().orElse(null);
		return s21_G00_72_001;
	}

	/**
	 * Dereferences the block directly, so a null block is not handled here.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;

		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Goes up one level to the parent. A null block or null parent leaves the stream empty,
		// and the parent field then resolves to null.
		final Stream<IMessageBlock> _s21_G00_71Stream = ctxtStream //
				.map(b -> b.getParent()) //
				.filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_71_002Stream = _s21_G00_71Stream //
				.map(b -> b.getField(0)) //
				.filter(IMessageFieldAlphanum.class::isInstance) //
				.map(IMessageFieldAlphanum.class::cast) //
				.filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_71_002 = s21_G00_71_002Stream.findFirst().orElse(null);

		// A fresh stream is built from the same block because the previous one was consumed by
		// findFirst.
		final Stream<IMessageBlock> fieldCtxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_72_001Stream = fieldCtxtStream //
				.map(b -> b.getField(0)) //
				.filter(IMessageFieldAlphanum.class::isInstance) //
				.map(IMessageFieldAlphanum.class::cast) //
				.filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_72_001 = s21_G00_72_001Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		Boolean result = false;

		// The nested ternaries are evaluated in order. An absent parent field passes. A parent
		// field equal to the excluded code passes. An absent own field passes. Otherwise the two
		// fields must differ. For example, parent "A1" with own "A1" fails, while own "B2" or no
		// own field passes.
		result = BuiltinFunctions.isPresent(s21_G00_71_002)
				? Operators.neq((IMessageField) s21_G00_71_002, "IRCANTEC") ? BuiltinFunctions.isPresent(s21_G00_72_001) ? Operators.neq((IMessageField) s21_G00_72_001, (IMessageField) s21_G00_71_002) : true : true
				: true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else {
			// When no alphanumeric own field exists, the factory creates a valueless field for the
			// subject's qualified id at the block's first line, so the failure can still be
			// located.
			if (this.getSubject(context) == null) {
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),
						null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			}
			else {
				ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
			}
		}

		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	/**
	 * The rule code string reported alongside the numeric ID 473.
	 */
	@Override
	public String getCode() {
		return "S21.G00.72.001/CCH-11";
	}

	/**
	 * Unsupported by design of the code: any call throws.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
