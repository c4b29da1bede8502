/*
 * Checks one S21.G00.71 block against its parent block. When the parent's field at position 18
 * equals "140", the block's own field at position 0 must equal "90000"; any other parent value
 * passes. The constructor resolves the descriptions once from the accessor, and run is then called
 * per block and returns either IRule.SUCCESS or a non-blocking RuleFailure. The failure names the
 * block's own field, or an empty field built at the block's first line when that field is absent.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_71_002_SIG_14 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 472;
	public static final String MESSAGE = "Vous avez déclaré un régime de retraite complémentaire pour un salarié affilié à la CRPCEN pour le régime de base risque vieillesse. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_71_002_SIG_14(final StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.71");
		subject = modelAccessor.getFieldDescription("S21.G00.71.002");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// The deepest ancestor is the S21.G00.40 level, which is the parent block that run reads
		// through getParent.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
	 * Returns the block's field at position 0 only when it is alphanumeric. A null block, a
	 * missing field or a field of another type gives null, and run uses that null to decide
	 * whether to build an empty subject.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_71_002 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_71_002Stream = ctxtStream //
				.map(b -> b.getField(0)) //
				.filter(IMessageFieldAlphanum.class::isInstance) //
				.map(IMessageFieldAlphanum.class::cast) //
				.filter(Objects::nonNull);
		s21_G00_71_002 = s21_G00_71_002Stream.findFirst().orElse(null);
		return s21_G00_71_002;
	}

	/**
	 * Dereferences the block without a null check; it is only called on the failure path.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;

		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Goes up exactly one level. If the block or its parent is null, the stream is empty and
		// the parent field resolves to null.
		final Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream //
				.map(b -> b.getParent()) //
				.filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_40_020Stream = _s21_G00_40Stream //
				.map(b -> b.getField(18)) //
				.filter(IMessageFieldAlphanum.class::isInstance) //
				.map(IMessageFieldAlphanum.class::cast) //
				.filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_40_020 = s21_G00_40_020Stream.findFirst().orElse(null);

		// A second stream is opened because the first one was consumed by findFirst, and a Java
		// stream cannot be reused.
		final Stream<IMessageBlock> fieldCtxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_71_002Stream = fieldCtxtStream //
				.map(b -> b.getField(0)) //
				.filter(IMessageFieldAlphanum.class::isInstance) //
				.map(IMessageFieldAlphanum.class::cast) //
				.filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_71_002 = s21_G00_71_002Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		Boolean result = false;

		// The own field matters only when the parent holds "140". For example, parent "140" with
		// own "90000" passes, parent "140" with own "10000" fails, and parent "130" passes
		// whatever the own field holds.
		result = Operators.eq((IMessageField) s21_G00_40_020, "140") ? Operators.eq((IMessageField) s21_G00_71_002, "90000") : true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else {
			// A missing or non-alphanumeric own field is replaced by a field built for the
			// subject's qualified id with no value. It is located at the block's first line, so
			// the failure still points to a line.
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

	@Override
	public String getCode() {
		return "S21.G00.71.002/SIG-14";
	}

	/**
	 * Not supported: every call throws UnsupportedOperationException.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
