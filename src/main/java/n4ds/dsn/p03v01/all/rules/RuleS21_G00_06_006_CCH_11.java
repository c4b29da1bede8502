/*
 * Checks that the field at index 4 of a block is present whenever the field at index 3 is present,
 * and returns a BLOCKING failure with the fixed MESSAGE otherwise. run fetches both fields through
 * identical stream lookups and decides with BuiltinFunctions.isPresent. On failure it uses
 * getSubject(IMessageBlock) to attach the error to field 4. When that field cannot be obtained, it
 * creates an empty message field from the subject description and locates it at the block's first
 * line. The descriptions and criticity are set in the constructor and only read afterwards.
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

/**
 * Contrôle de présence de la localité lorsque le code postal est renseigné {CCH-11}
 */
public class RuleS21_G00_06_006_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 50;
	public static final String MESSAGE = "Vous avez renseigné le code postal de l'émetteur sans renseigner la localité correspondante.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	public RuleS21_G00_06_006_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.06");
		this.subject = modelAccessor.getFieldDescription("S21.G00.06.006");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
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
	 * Gives field index 4 of the block, or null when the block is null, the field is absent, or
	 * the field is not an IMessageFieldAlphanum; run relies on this null to pick which kind of
	 * failure to build.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctx = context;
		IMessageFieldAlphanum s21_G00_06_006 = null;
		Stream<IMessageBlock> ctxStream = ctx == null ? Stream.empty() : Stream.of(ctx);
		Stream<IMessageFieldAlphanum> s21_G00_06_006Stream = ctxStream.map(b -> b.getField(4)) //
				.filter(IMessageFieldAlphanum.class::isInstance) //
				.map(IMessageFieldAlphanum.class::cast) //
				.filter(Objects::nonNull);
				s21_G00_06_006 = s21_G00_06_006Stream.findFirst().orElse(null);
		return s21_G00_06_006;
	}

	/**
	 * The block's first line is the position given to a created field when no real field exists to
	 * point at.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctx = context;
		IMessageBlock rootCtx = ctx;
		Stream<IMessageBlock> ctxStream = ctx == null ? Stream.empty() : Stream.of(ctx);
		// Field index 3, kept only if alphanumeric; a field of another type counts as missing and,
		// with the implication below, makes the rule pass.
		Stream<IMessageFieldAlphanum> s21_G00_06_005Stream = ctxStream.map(b -> b.getField(3)) //
				.filter(IMessageFieldAlphanum.class::isInstance) //
				.map(IMessageFieldAlphanum.class::cast) //
				.filter(Objects::nonNull);
				IMessageFieldAlphanum s21_G00_06_005 = s21_G00_06_005Stream.findFirst().orElse(null);
		// A second stream is needed because a Java stream can be traversed once, and ctxStream was
		// already consumed by findFirst.
		Stream<IMessageBlock> ctxStream2 = ctx == null ? Stream.empty() : Stream.of(ctx);
		Stream<IMessageFieldAlphanum> s21_G00_06_006Stream = ctxStream2.map(b -> b.getField(4)) //
				.filter(IMessageFieldAlphanum.class::isInstance) //
				.map(IMessageFieldAlphanum.class::cast) //
				.filter(Objects::nonNull);
				IMessageFieldAlphanum s21_G00_06_006 = s21_G00_06_006Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Implication "index 3 present implies index 4 present": both present gives true, index 3
		// absent gives true whatever index 4 holds, and index 3 present with index 4 absent gives
		// false.
		result = BuiltinFunctions.isPresent(s21_G00_06_005) ? BuiltinFunctions.isPresent(s21_G00_06_006) : true;
		if ( result ) {
			ruleResult = IRule.SUCCESS;
		} else if ( getSubject(context) == null ) {
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField( //
					getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.06.006/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
