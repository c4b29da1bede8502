/*
 * Checks a single S89.G00.92 block: when field 0, the type, is not one of "01", "02", "03" or
 * "05", field 1 must equal "50". run reads both fields once, each from a fresh single-element
 * stream, evaluates that condition, and returns IRule.SUCCESS or a RuleFailure. The failure points
 * at field 0 when it is present as an alphanumeric field. Otherwise it points at a placeholder
 * field placed at the block's first line.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_92_001_CCH_14 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 663;

	public static final String MESSAGE = "Vous avez déclaré un type de base spécifique d'une valeur différente de '01','02','03' ou '05' avec un code de base spécifique différent de \"50 - Assiette brute déplafonnée\". Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * The context is S89.G00.92 itself, so run reads fields straight from the block it receives
	 * and walks no children.
	 */
	public RuleS89_G00_92_001_CCH_14(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.92");
		this.subject = modelAccessor.getFieldDescription("S89.G00.92.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.92");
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
		return subject;
	}


	/**
	 * Returns field 0 of the block when it is a non-null alphanumeric field, otherwise null,
	 * including for a null block.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		final IMessageBlock ctxt = context;
		IMessageFieldAlphanum s89_G00_92_001 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s89_G00_92_001Stream =
			ctxtStream.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance).map(f -> (IMessageFieldAlphanum)f).filter(Objects::nonNull);
		s89_G00_92_001 = s89_G00_92_001Stream.findFirst().orElse(null);
		return s89_G00_92_001;

	}


	/**
	 * First line of the block, used to place the placeholder subject.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock ctxt = context;
		final IMessageBlock root = ctxt;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s89_G00_92_001Stream =
			ctxtStream.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance).map(f -> (IMessageFieldAlphanum)f).filter(Objects::nonNull);
		final IMessageFieldAlphanum s89_G00_92_001 = s89_G00_92_001Stream.findFirst().orElse(null);
		// A second stream is needed because the first one was consumed by findFirst.
		final Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s89_G00_92_002Stream =
			ctxtStream1.map(b -> b.getField(1))
			.filter(IMessageFieldAlphanum.class::isInstance).map(f -> (IMessageFieldAlphanum)f).filter(Objects::nonNull);
		final IMessageFieldAlphanum s89_G00_92_002 = s89_G00_92_002Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		// Examples: type "04" with code "51" fails, and type "04" with code "50" passes. Type "01"
		// passes whatever its code, because the ternary returns true for the listed types.
		Boolean result = false;
		// a type other than 01, 02, 03 or 05 requires the code "50"
		result = !Operators.in(s89_G00_92_001, Arrays.asList("01", "02", "03", "05")) ? Operators.eq(s89_G00_92_002, "50") : true;



		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// A missing or non-alphanumeric field 0 gets a placeholder with a null value at the
			// block's first line, so the failure still has a location.
			if (getSubject(context) == null) {
				IMessageField<?> subject;
				subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {

				// getSubject runs again here and reads field 0 from a new stream.
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}

		}

		return ruleResult;
	}

	/**
	 * @return {@link #ruleCriticity}
	 */
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	/**
	 * @return portion d'ID de la régle
	 */
	public String getCode() {
		// Code built from the subject field id and the check label; the numeric identifier is ID.
		return "S89.G00.92.001/CCH-14";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so callers must not ask this rule for its used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
