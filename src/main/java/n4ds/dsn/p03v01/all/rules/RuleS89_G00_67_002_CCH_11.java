/*
 * Validation rule for a block described as S89.G00.67: when its alphanumeric field at index 1 is
 * present, a substring of that field must equal the field at index 0 of the first block found
 * among the parent's child blocks at index 3. run builds both values through single-element
 * streams, so a null context yields no values there instead of throwing. A passing check returns
 * the shared IRule.SUCCESS. A failing one returns a blocking RuleFailure that carries MESSAGE and
 * points at the subject field. The constructor resolves the descriptions once, and the getters
 * return them unchanged.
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

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

@SuppressWarnings({"SuspiciousMethodCalls", "UnnecessaryUnboxing", "RedundantCast"})
public class RuleS89_G00_67_002_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	// Value returned by getUniqueId; the other rules in this package use 581 and 582, so each
	// stays distinguishable.
	public static final int ID = 580;
	public static final String MESSAGE = "Vous avez déclaré des caractères allant de la 2ème position à la 10ème position du NTT qui ne correspondent pas au SIREN de l'employeur (S21.G00.06.001). Ceci n'est pas admis.";
	// Returned by getDeepestAncestor; it is resolved from the identifier S20.G00.05, which is also
	// the name of the parent stream that run walks to reach the compared value.
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	// The constructor looks up every description once by identifier, and each run call reuses
	// them.
	public RuleS89_G00_67_002_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.67");
		this.subject = modelAccessor.getFieldDescription("S89.G00.67.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return context;
	}

	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	// Re-reads field index 1 of the context the same way run does. It returns null when the
	// context is null, or when that field is missing or not alphanumeric. run calls it only on
	// failure, to choose what the failure points at.
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s89_G00_67_002 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s89_G00_67_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s89_G00_67_002 = s89_G00_67_002Stream.findFirst().orElse(null);
		return s89_G00_67_002;
	}

	// Precondition: context is non-null, because getFirstLine is called on it directly.
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s89_G00_67_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum s89_G00_67_002 = s89_G00_67_002Stream.findFirst().orElse(null);
		final Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Climbs to the parent, then fans out over every child block at index 3. findFirst below
		// keeps only the first block's field at index 0, so any later blocks at that index are
		// never compared.
		final Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_06Stream = _s20_G00_05Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = _s21_G00_06Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		final Boolean result;
		// An absent subject passes outright. Otherwise, the substring taken with arguments 2 and 9
		// must equal the field found above under Operators.eq.
		result = BuiltinFunctions.isPresent(s89_G00_67_002) ? Operators.eq(BuiltinFunctions.substring(s89_G00_67_002, BigDecimal.valueOf(2), BigDecimal.valueOf(9)), (IMessageField) s21_G00_06_001) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// With no subject field, a field with a null value is made for the subject description
			// and placed at the context's first line, so the failure still has a location.
			if (getSubject(context) == null) {
				@SuppressWarnings("rawtypes") final IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
		}
		 return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S89.G00.67.002/CCH-11";
	}

	// Always throws, so callers must not ask this rule for its data list.
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
