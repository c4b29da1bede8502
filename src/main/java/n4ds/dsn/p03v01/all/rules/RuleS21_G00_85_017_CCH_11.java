/*
 * Validates one S21.G00.85 block: run reads the alphanumeric fields at indices 9 and 16 and checks
 * that the first equalling "05" goes together with the second being present. It returns SUCCESS or
 * a blocking RuleFailure carrying MESSAGE. The failure points at the index-16 field when it
 * exists, otherwise at a field with no value created through the MessageElementFactory on the
 * block's first line. The constructor resolves every description once from the StandardAccessor,
 * so run depends only on the block it is given.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_85_017_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * getUniqueId returns ID, and every RuleFailure built in run carries MESSAGE.
	 */
	public static final int ID = 521 ;
	public static final String MESSAGE = "Soit vous n'avez pas renseigné la rubrique « Nature juridique - S21.G00.85.010 » avec la valeur « 05 - Particulier employeur », dans ce cas vous ne pouvez pas renseigner la rubrique « Lieu de naissance - S21.G00.85.017 », soit vous avez renseigné la rubrique « Nature juridique - S21.G00.85.010 » avec la valeur « 05 - Particulier employeur » mais vous n’avez pas renseigné la rubrique « Lieu de naissance - S21.G00.85.017 ». Ceci n’est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_85_017_CCH_11(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.85");
		subject = modelAccessor.getFieldDescription("S21.G00.85.017");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.85");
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

	/**
	 * Yields the index-16 field only when the block is non-null and that field is alphanumeric; a
	 * null block, an absent field or a field of another type all give null, which run uses to
	 * choose between reporting the real field and a created one.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
IMessageBlock ctxt = context;
IMessageFieldAlphanum s21_G00_85_017 = null;
Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
Stream<IMessageFieldAlphanum> s21_G00_85_017Stream = ctxtStream.map(b -> (IMessageField)b.getField(16)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
s21_G00_85_017 = s21_G00_85_017Stream.findFirst().orElse(null);
		return s21_G00_85_017;
	}

	/**
	 * Only reached on the failure path; a null block makes both fields null, so run compares false
	 * with false and succeeds before this could be called with null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock context) {
IMessageBlock ctxt = context;
IMessageBlock root = ctxt;
Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
// Wrapping the block in a stream of zero or one element lets a null block, an absent field and a
// non-alphanumeric field all end as null without separate checks.
Stream<IMessageFieldAlphanum> s21_G00_85_010Stream = ctxtStream.map(b -> (IMessageField)b.getField(9)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
IMessageFieldAlphanum s21_G00_85_010 = s21_G00_85_010Stream.findFirst().orElse(null);
Stream<IMessageBlock> subjectCtxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
Stream<IMessageFieldAlphanum> s21_G00_85_017Stream = subjectCtxtStream.map(b -> (IMessageField)b.getField(16)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
IMessageFieldAlphanum s21_G00_85_017 = s21_G00_85_017Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The birthplace must be present exactly when the legal nature is "05" (private employer)
result = (BuiltinFunctions.isPresent(s21_G00_85_010) && Operators.eq((IMessageField) s21_G00_85_010, "05")) == BuiltinFunctions.isPresent(s21_G00_85_017);
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// The index-16 field exists here, so the failure is reported against it directly.
			ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.85.017/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
