/*
 * Fails an S21.G00.31 block when its date field at index 0 is filled but none of the four fields
 * at indexes 1 to 4 (named here S21.G00.31.008 to .011) is. The constructor resolves the block and
 * field descriptions once from the model accessor. run reads each field from the block through its
 * own single-element stream and combines their presence into one boolean. It returns IRule.SUCCESS
 * or a blocking RuleFailure carrying MESSAGE, and on failure getSubject(IMessageBlock) and
 * getSubjectBestLineNumber choose the field or line the failure points at.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_31_001_CCH_12 implements IRuleWithId, StructureConstants {

	/**
	 * Fixed to BLOCKING by the constructor and exposed through getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	/**
	 * Numeric identity returned by getUniqueId; getCode gives the textual code separately.
	 */
	public static final int ID = 171;
	public static final String MESSAGE = "Dans le bloc \"Changements Individu - S21.G00.31\", seule la rubrique \"Date de la modification - S21.G00.31.001\" a été renseignée. Ceci n\'est pas admis.";
	
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_31_001_CCH_12(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.31");
		this.subject = modelAccessor.getFieldDescription("S21.G00.31.001");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Looked up through getFieldDescription with the block's own id, and returned unchanged by
		// getDeepestAncestor.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.31");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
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
	* Supports nullable values.
	*/

	private IMessageFieldDate getSubject(final IMessageBlock context) {
		// Context root
		IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_31_001 = null;
		// A null block gives an empty stream, so the lookup ends in null rather than throwing. A
		// field at index 0 that is not a date field is dropped by the isInstance filter and also
		// yields null.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_31_001Stream = ctxtStream
				.map(b -> b.getField(0))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		s21_G00_31_001 = s21_G00_31_001Stream.findFirst().orElse(null);
		return s21_G00_31_001;
	}

	/**
	* To be used when {@link RuleS21_G00_31_001_CCH_12#getSubject(IMessageBlock)} is
	* null.
	*/

	private int getSubjectBestLineNumber(final IMessageBlock context) {
		// Called only to place a failure when no date field object exists, so the report points at
		// the block's first line.
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		// Context root
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_31_001Stream = ctxtStream
				.map(b -> b.getField(0))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		final IMessageFieldDate s21_G00_31_001 = s21_G00_31_001Stream.findFirst().orElse(null);
		// A Stream can be consumed only once, so a new one is built from the block before each
		// lookup; reusing the spent stream would throw IllegalStateException.
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_31_008Stream = ctxtStream
				.map(b -> b.getField(1))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_31_008 = s21_G00_31_008Stream.findFirst().orElse(null);
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_31_009Stream = ctxtStream
				.map(b -> b.getField(2))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_31_009 = s21_G00_31_009Stream.findFirst().orElse(null);
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_31_010Stream = ctxtStream
				.map(b -> b.getField(3))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_31_010 = s21_G00_31_010Stream.findFirst().orElse(null);
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_31_011Stream = ctxtStream
				.map(b -> b.getField(4))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_31_011 = s21_G00_31_011Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Date alone fails, and date plus S21.G00.31.010 passes. A block with no date passes,
		// whatever the other fields hold.
		result = (!BuiltinFunctions.isPresent(s21_G00_31_001) || (BuiltinFunctions.isPresent(s21_G00_31_008) || BuiltinFunctions.isPresent(s21_G00_31_009) || BuiltinFunctions.isPresent(s21_G00_31_010) || BuiltinFunctions.isPresent(s21_G00_31_011)));
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// The date is looked up again here. When no date field object is found, a field with
			// no value is built from the subject description and placed at the block's first line,
			// so the failure still has a location.
			if (getSubject(context) == null) {
				// Subject is null
				// Searching for best line number
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
					getSubject().getFullQualifiedId(),
					null,
					new SequentialLocalizer(getSubjectBestLineNumber(context))
				);
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				// Reporting on subject
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.31.001/CCH-12";
	}

	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException, so any caller of getUsedData on this rule
		// fails.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
