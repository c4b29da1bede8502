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

@SuppressWarnings("unused")
public class RuleS21_G00_52_006_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 352;
	public static final String MESSAGE = "Se reporter au paragraphe de l'éditorial traitant des contrôles appliqués sur les numéros de contrat.";

	private final MessageElementDescription deepestAncestor;

	// Model accessor
	@SuppressWarnings("unused")
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_52_006_CSL_11(StandardAccessor modelAccessor) {
		// Both the context and the deepest ancestor are S21.G00.52, so the rule checks each prime
		// block on its own.
		this.context = modelAccessor.getBlockDescription("S21.G00.52");
		this.subject = modelAccessor.getFieldDescription("S21.G00.52.006");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.52");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		// This must stay equal to ID.
		return 352;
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
	 * Get the subject of the rule.
	 * @param context The context used to get the subject.
	 * @return The field from the parameter context used as the rule's subject
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		final IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_52_006 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_52_006Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_52_006 = s21_G00_52_006Stream.findFirst().orElse(null);
		return s21_G00_52_006;
	}

	/**
	 * Get the best line number we can achieve for the subject.
	 * @param context The context used to get the subject.
	 * @return The best line number we can achieve for the subject or first line
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		final IMessageBlock ctxt = context;
		return ctxt.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		// Start content
		final IMessageBlock root = context;
		final IMessageBlock ctxt = context;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Field index 4 of the S21.G00.52 context is read as S21.G00.52.006. A missing or
		// non-alphanumeric field gives null.
		Stream<IMessageFieldAlphanum> s21_G00_52_006Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_52_006 = s21_G00_52_006Stream.findFirst().orElse(null);
		// End content

		IRuleResult ruleResult = null;
		Boolean result = false;
		// The character class allows letters, digits, whitespace, the listed accented letters and
		// a few punctuation marks. Because of `*`, a value made of zero allowed characters is
		// accepted. Characters such as '#' or ';' are outside the class.
		result = BuiltinFunctions.matchesString(s21_G00_52_006 == null ? null : s21_G00_52_006, "[-a-zA-Z0-9.\\x40/_àéèêëïôç\\s]*");
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// When the field is absent, a placeholder field is created at the block's first line
			// so that the failure still has a location.
			if (getSubject(context) == null) {
			// The subject is generated
			@SuppressWarnings({ "rawtypes", "unchecked" }) final IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(
					getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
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

	/**
	 * Get the code of the rule, which is subject + "/" + rule code.
	 * @return the code of the rule, ie its critical field + the code.
	 */
	@Override
	public String getCode() {
		// The prefix must match the subject field that the constructor sets.
		return "S21.G00.52.006/CSL-11";
	}

	@Override
	public List<FieldDescription> getUsedData(){
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
