/*
 * Validation rule for a block described as S89.G00.67: when its alphanumeric field at index 1 is
 * present, the substring taken with arguments 1 and 1 must be one of the strings "1" or "2".
 * Unlike the neighbouring rules, run reads only the context block itself and never walks to a
 * parent or children. A passing check returns IRule.SUCCESS. A failing one returns a blocking
 * RuleFailure with MESSAGE, attached to the subject field or to a located placeholder.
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
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

@SuppressWarnings({"SuspiciousMethodCalls", "UnnecessaryUnboxing", "RedundantCast"})
public class RuleS89_G00_67_002_CSL_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	// Value returned by getUniqueId, distinct from the 580 and 581 used by the neighbouring rules.
	public static final int ID = 582;
	public static final String MESSAGE = "Le NTT que vous avez renseigné ne commence pas par un \"1\" ou un \"2\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS89_G00_67_002_CSL_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.67");
		this.subject = modelAccessor.getFieldDescription("S89.G00.67.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
        // Unlike the neighbouring rules, the deepest ancestor here is resolved from the same
        // identifier as the context block, since no other level is read.
        deepestAncestor = modelAccessor.getFieldDescription("S89.G00.67");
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

	// Returns field index 1 of the context as an alphanumeric field. It returns null when the
	// context is null, or when the field is missing or of another type. run uses it only when
	// building a failure.
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s89_G00_67_002 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s89_G00_67_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s89_G00_67_002 = s89_G00_67_002Stream.findFirst().orElse(null);
		return s89_G00_67_002;
	}

	// Precondition: context must be non-null, because its first line is read directly.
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
		IRuleResult ruleResult = null;
		final Boolean result;
		// A missing subject passes. Otherwise, Operators.in checks the substring against the list
		// "1", "2". Any other extracted value fails the rule.
		result = BuiltinFunctions.isPresent(s89_G00_67_002) ? Operators.in(BuiltinFunctions.substring(s89_G00_67_002, BigDecimal.valueOf(1), BigDecimal.valueOf(1)), Arrays.asList("1", "2")) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// If the subject field cannot be found, a field with a null value is built for the
			// subject description and localized at the context's first line, so the failure keeps
			// a position.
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
		return "S89.G00.67.002/CSL-11";
	}

	// Unconditionally throws, so callers must not request this rule's used data.
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
