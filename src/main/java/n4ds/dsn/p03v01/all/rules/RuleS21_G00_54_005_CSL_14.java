/*
 * Checks that the S21.G00.54.005 value of an S21.G00.54 block, when present, contains only
 * characters from an allowed set. run reads field index 4 of the block and tests it against a
 * regular expression. It returns SUCCESS, or a blocking RuleFailure whose message refers the
 * reader to the editorial. The failure points at the field itself, or at a placeholder built at
 * the block's first line when the field is missing. Each descriptor is resolved once in the
 * constructor and never changes afterwards.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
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

public class RuleS21_G00_54_005_CSL_14 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 371;

	public static final String MESSAGE = "Se reporter au paragraphe de l'éditorial traitant des contrôles appliqués sur les numéros de contrat.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Resolves the descriptions once; here the deepest ancestor is the S21.G00.54 context itself,
	 * looked up through getFieldDescription.
	 */
	public RuleS21_G00_54_005_CSL_14(StandardAccessor modelAccessor) {
		this.context = modelAccessor
				.getBlockDescription("S21.G00.54");
		this.subject = modelAccessor
				.getFieldDescription("S21.G00.54.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor
				.getFieldDescription("S21.G00.54");
		// Every instance of this rule is blocking.
		this.ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Re-reads field index 4 for the failure report; null when the block is null or the field is
	 * missing or not alphanumeric.
	 */
	private IMessageFieldAlphanum getSubject(
			IMessageBlock context) {
		IMessageBlock $ = context;
		IMessageFieldAlphanum s21_G00_54_005 = null;
		Stream<IMessageBlock> $Stream = $ == null ? Stream.empty() : Stream.of($); // context
		Stream<IMessageFieldAlphanum> s21_G00_54_005Stream = $Stream.map(b -> b.getField(4)) // S21.G00.54.005
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		s21_G00_54_005 = s21_G00_54_005Stream.findFirst().orElse(null);
		return s21_G00_54_005;
	}

	/**
	 * Line used to place a placeholder subject; requires a non-null block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock $ = context;
		IMessageBlock root = $ ;

		
		IRuleResult ruleResult = null;
		Boolean result = false;
		
		// The zero-or-one element stream makes a null block yield a null subject instead of an
		// exception.
		Stream<IMessageBlock> $Stream = $ == null ? Stream.empty() : Stream.of($); // context
		Stream<IMessageFieldAlphanum> s21_G00_54_005Stream = $Stream.map(b -> b.getField(4)) // S21.G00.54.005
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		IMessageFieldAlphanum s21_G00_54_005 = s21_G00_54_005Stream.findFirst().orElse(null);



		// An absent field passes. A present one is tested against a character class of letters,
		// digits, '-', '.', '/', '_', whitespace and some further escaped characters. Because of
		// '*', a value such as "AB-12/3" is made only of allowed characters, and an empty value
		// also fits the pattern.
		result = BuiltinFunctions.isPresent(s21_G00_54_005) ? BuiltinFunctions.matchesString(s21_G00_54_005 == null ? null : s21_G00_54_005, "[-a-zA-Z0-9.\\x40/_\u00e0\u00e9\u00e8\u00ea\u00eb\u00ef\u00f4\u00e7\\s]*") : true;

		if (result) {
			ruleResult = SUCCESS;
		} else { // performs post mortem
			// With no subject field, a null-valued field is built from the subject description at
			// the block's first line so the failure has something to point at.
			if (getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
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
		// Produces the code "S21.G00.54.005/CSL-14".
		return "S21.G00.54.005" + '/' + "CSL-14";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException; the used fields cannot be obtained through
		// this method.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
