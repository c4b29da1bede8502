/*
 * Checks a single S21.G00.82 block. When the value the code names S21.G00.82.006 and the dates it
 * names S21.G00.82.003 and S21.G00.82.004 are all present, each date must be earlier than the date
 * at index 4 of the block three parent levels up (named S20.G00.05.005). run reads the three
 * fields from the block and climbs the parent chain through levels named S21.G00.11 and
 * S21.G00.06. It then combines the results with BuiltinFunctions.isPresent and Operators.lt. A
 * block without any one of the three fields passes; a failing block yields a blocking RuleFailure
 * with MESSAGE tied to the 006 field, or a placeholder for it.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;

import java.util.List;

/**
 * Stores the descriptions resolved once at construction; run uses them only to build the failure
 * subject, and the getters return them to the engine.
 */
public class RuleS21_G00_82_006_CCH_11 implements IRuleWithId , StructureConstants{

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Number returned by getUniqueId, distinct from the 528 and 529 of the neighbouring rules.
	 */
	public static final int ID =530;
	/**
	 * Attached to every failure run returns, whichever failure branch builds it.
	 */
	public static final String MESSAGE = "Vous avez renseigné un identifiant de CRM à l\'origine d\'une régularisation dans un bloc dont la période de rattachement n\'est pas inférieure au mois principal déclaré. Ceci n\'est pas admis.";
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_82_006_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.82");
		this.subject = modelAccessor.getFieldDescription("S21.G00.82.006");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Points at the S20.G00.05 level, the topmost ancestor run reads its comparison date from.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
	public fr.brisalor.saturne.api.model.access.FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Returns index 5 of the block, named S21.G00.82.006. It returns null for a null block, or for
	 * a value that is null or not an IMessageFieldAlphanum.
	 */
	@SuppressWarnings("unused")
	private fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum getSubject(final fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
		
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_82_006 = null;
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty()
				: java.util.stream.Stream.of(ctxt);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_82_006Stream = ctxtStream.map(b -> b.getField(5))
				.filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast)
				.filter(java.util.Objects::nonNull);
		s21_G00_82_006 = s21_G00_82_006Stream.findFirst().orElse(null);

		return s21_G00_82_006;
	}

	/**
	 * First line of the block; it places the placeholder subject when the 006 field is missing.
	 */
	private int getSubjectBestLineNumber(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * Evaluates one S21.G00.82 block. Each of the four lookups builds its own stream from the
	 * block, because a Stream cannot be reused once consumed.
	 */
	@Override
	public IRuleResult run(final IMessageBlock context) {
		final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
		
		fr.brisalor.saturne.validator.message.api.IMessageBlock root = ctxt;
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty()
				: java.util.stream.Stream.of(ctxt);
		// Index 5, named S21.G00.82.006; this field is tested only for presence, never compared.
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_82_006Stream = ctxtStream.map(b -> b.getField(5))
				.filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast)
				.filter(java.util.Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_82_006 = s21_G00_82_006Stream.findFirst().orElse(null);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream1 = ctxt == null ? java.util.stream.Stream.empty()
				: java.util.stream.Stream.of(ctxt);
		// Indexes 2 and 3 are read as IMessageFieldDate; a value of another type is filtered out
		// and ends as null, like a missing field.
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldDate> s21_G00_82_003Stream = ctxtStream1.map(b -> b.getField(2))
				.filter(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::cast)
				.filter(java.util.Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldDate s21_G00_82_003 = s21_G00_82_003Stream.findFirst().orElse(null);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream2 = ctxt == null ? java.util.stream.Stream.empty()
				: java.util.stream.Stream.of(ctxt);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldDate> s21_G00_82_004Stream = ctxtStream2.map(b -> b.getField(3))
				.filter(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::cast)
				.filter(java.util.Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldDate s21_G00_82_004 = s21_G00_82_004Stream.findFirst().orElse(null);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream3 = ctxt == null ? java.util.stream.Stream.empty()
				: java.util.stream.Stream.of(ctxt);
		// Three getParent steps, each dropping a null parent, lead from the block to the level
		// named S20.G00.05. If the chain is shorter, the stream ends up empty and the comparison
		// date is null.
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _s21_G00_11Stream = ctxtStream3.map(b -> b.getParent())
				.filter(java.util.Objects::nonNull);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent())
				.filter(java.util.Objects::nonNull);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent())
				.filter(java.util.Objects::nonNull);
		// Field index 4 of that ancestor, read as a date, is the bound that both block dates must
		// precede.
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream
				.map(b -> b.getField(4)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::cast)
				.filter(java.util.Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);

		fr.brisalor.saturne.validator.engine.IRuleResult ruleResult = null;
		java.lang.Boolean result = false;
		// Implication as a ternary: only a block with 006, 003 and 004 all present has to pass
		// both strict comparisons. Example: if 003 precedes the bound but 004 does not, the second
		// lt makes the result false and the block fails. Without a 006 value, the dates are not
		// compared at all.
		result = fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.isPresent(s21_G00_82_006)
				&& fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.isPresent(s21_G00_82_003)
				&& fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.isPresent(s21_G00_82_004)
						? fr.brisalor.saturne.validator.message.Operators.lt(s21_G00_82_003, s20_G00_05_005)
						&& fr.brisalor.saturne.validator.message.Operators.lt(s21_G00_82_004,
								s20_G00_05_005)
								: true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// With no 006 field on the block, a null-valued field built from the subject
			// description is placed at the block's first line, so the failure still refers to that
			// field.
			if (this.getSubject(context) == null) {
				fr.brisalor.saturne.validator.message.api.IMessageField<?> subject = (fr.brisalor.saturne.validator.message.api.IMessageField<?>) messageElementFactory.createMessageField(
						this.getSubject().getFullQualifiedId(), null,
						new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
			}
		}

		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	/**
	 * Code shown with this rule's results, pairing the subject field id with the check name
	 * CCH-11.
	 */
	@Override
	public String getCode() {
		return "S21.G00.82.006/CCH-11";
	}

	/**
	 * Throws UnsupportedOperationException on every call, so nothing may rely on it for this rule.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
