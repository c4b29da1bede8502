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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

@SuppressWarnings({"serial","unchecked"})
/**
 *  conditions:  S21.G00.40.004 est dans (546d, 546D)
  expected: S21.G00.40.005 est dans (546dN, 546dM, 546dn, 546dm, 546DN, 546DM, 546Dn, 546Dm) si et seulement si S21.G00.40.004 est dans (546d, 546D)
 */

public class RuleS21_G00_40_005_SIG_20 implements IRuleWithId,
		StructureConstants {
	// Rule parameters according to the DSL
	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
	// Description of the "S21.G00.40" block that run receives; exposed through getContext.
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	// Numeric identifier of this rule, returned by getUniqueId.
	public final static int ID = 193;
	public static final String MESSAGE = "Vous avez déclaré un code complément PCS-ESE  égal à \"546dN\" ou \"546dM\" alors que le code profession et catégorie socioprofessionnelle (PCS-ESE) est différent de \"546d\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	// Resolves descriptions by dotted id. The criticity set here is NOT_BLOCKING, unlike rules
	// whose failures are blocking.
	public RuleS21_G00_40_005_SIG_20(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = fr.brisalor.saturne.RuleCriticity.NOT_BLOCKING;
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
	// Returns the alphanumeric field at index 4, or null when the block is null or that field is
	// absent or not alphanumeric.
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum  S21_G00_40_005 = null;
		Stream <IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream <IMessageFieldAlphanum> S21_G00_40_005Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		S21_G00_40_005 = S21_G00_40_005Stream.findFirst().orElse(null);
		return S21_G00_40_005;
	}

	// Position reported when the complement field is missing: the block's first line.
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context .getFirstLine();
	}
	@Override
	public IRuleResult run(final IMessageBlock context ) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream <IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Index 3 holds the code tested against "546d"/"546D"; index 4, read next from a fresh
		// stream, holds the complement.
		Stream <IMessageFieldAlphanum> S21_G00_40_004Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum S21_G00_40_004 = S21_G00_40_004Stream.findFirst().orElse(null);
		Stream <IMessageBlock> ctxtStreamB = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream <IMessageFieldAlphanum> S21_G00_40_005Stream = ctxtStreamB.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum S21_G00_40_005 = S21_G00_40_005Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result =false;
		// Comparing two booleans with == gives an "if and only if" test. 004 = "546d" with 005 =
		// "546dN" passes (true == true). 004 = "546a" with 005 = "999" passes (false == false).
		// 004 = "546a" with 005 = "546dM" fails, and so does 004 = "546D" with 005 = "546dX".
		// Every case spelling of the complement is listed explicitly.
		result =  ( (BuiltinFunctions.isPresent(S21_G00_40_004) && Operators.in((IMessageField) S21_G00_40_004, Arrays.asList("546d", "546D"))) == Operators.in((IMessageField) S21_G00_40_005, Arrays.asList("546dN", "546dM", "546dn", "546dm", "546DN", "546DM", "546Dn", "546Dm")));
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else
		if (getSubject(context) == null) {
			// With no complement field, an empty field carrying the subject's full id at the
			// block's first line is created so the failure can still be located.
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
		}
		else {
			// The complement exists, so the failure is attached to the field actually read.
			ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}
	public fr.brisalor.saturne.RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}


	@Override
	public String getCode() {
		// Textual identifier of this rule, pairing the subject field with the rule label.
		return "S21.G00.40.005/SIG-20";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	public MessageElementDescription getDeepestAncestor() {
			return this.deepestAncestor;
	}
}
