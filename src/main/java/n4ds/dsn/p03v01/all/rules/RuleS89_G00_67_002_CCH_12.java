/*
 * Validation rule for a block described as S89.G00.67: when its alphanumeric field at index 1 is
 * present, it must equal at least one field at index 19 among all blocks reached from its parent.
 * The path runs through child blocks at index 3, then 1, then 6. Unlike a single lookup, run
 * gathers every candidate from every branch of that path into a list. Operators.some then tests
 * each candidate with Operators.eq against the subject. A match returns IRule.SUCCESS, and no
 * match returns a blocking RuleFailure carrying MESSAGE.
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

@SuppressWarnings({"SuspiciousMethodCalls", "UnnecessaryUnboxing", "RedundantCast"})
public class RuleS89_G00_67_002_CCH_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	// Value returned by getUniqueId, kept distinct from the neighbouring rules' 580 and 582.
	public static final int ID = 581;
	public static final String MESSAGE = "Vous avez renseigné un Numéro technique temporaire différent de celui déclaré dans la rubrique \"Numéro technique temporaire - S21.G00.30.020\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS89_G00_67_002_CCH_12(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.67");
		this.subject = modelAccessor.getFieldDescription("S89.G00.67.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
        // Returned by getDeepestAncestor; it names the same level as the parent stream that run
        // climbs to first.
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

	// Same lookup as in run, returning null for a null context, or for a field that is missing or
	// not alphanumeric. Only the failure branch of run uses it.
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s89_G00_67_002 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s89_G00_67_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s89_G00_67_002 = s89_G00_67_002Stream.findFirst().orElse(null);
		return s89_G00_67_002;
	}

	// Requires a non-null context, since getFirstLine is called on it without a check.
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
		// The streams stay lazy until collect below. Each step flattens the child lists at one
		// index and drops null entries, so one parent can yield many candidates, for example two
		// blocks at index 3 with three blocks each at index 1.
		final Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_06Stream = _s20_G00_05Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream == null ? Stream.empty() : _s21_G00_11Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_30_020Stream = _s21_G00_30Stream.map(b -> b.getField(19)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// Collecting to a list gives Operators.some an Iterable it can test element by element.
		@SuppressWarnings("rawtypes") final Iterable<IMessageFieldAlphanum> s21_G00_30_020 = s21_G00_30_020Stream.collect(Collectors.toList());
		IRuleResult ruleResult = null;
		final Boolean result;
		// When the subject is absent, the rule passes without looking at the collected fields.
		result = BuiltinFunctions.isPresent(s89_G00_67_002) ? Operators.some(s21_G00_30_020, new Predicate<IMessageFieldAlphanum>() {
		
			@Override
			public boolean test(@SuppressWarnings("rawtypes") IMessageFieldAlphanum element) {
				// Compares one candidate with the subject through Operators.eq; some succeeds as
				// soon as any candidate satisfies this.
				boolean result = Operators.eq((IMessageField) element, (IMessageField) s89_G00_67_002);
				return result;
			}
		
		}) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// When no subject field exists, a field with a null value is created for the subject
			// description and localized at the context's first line, so the failure has something
			// to point at.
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
		return "S89.G00.67.002/CCH-12";
	}

	// Always throws UnsupportedOperationException, so no caller may rely on this method.
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
