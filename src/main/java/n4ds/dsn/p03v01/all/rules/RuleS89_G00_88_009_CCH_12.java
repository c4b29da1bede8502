/*
 * Checks that field 009 of the context block, read from slot 8, when present, matches a reference
 * value taken from elsewhere in the message. The substring obtained from it with arguments 2 and 9
 * must equal field 0 of the first block returned by getBlock(3) on the context block's parent that
 * holds an alphanumeric field there. An absent field 009 passes. The constructor resolves
 * descriptions once. run climbs to the parent, descends to the reference block, compares, and
 * returns the shared success result or a RuleFailure. That failure is anchored on field 009, or on
 * an empty field element created at the block's first line.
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

public class RuleS89_G00_88_009_CCH_12 implements IRuleWithId, StructureConstants {

	

	/**
	 * Fixed to BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public final static int ID = 611;

	/**
	 * Fixed text attached to every RuleFailure produced by run.
	 */
	public final static String MESSAGE = "Le NTT que vous avez renseigné n'est pas égal à la valeur déclarée dans la rubrique \"SIREN - S21.G00.06.001\" de la 2ème à la 10ème position. Ceci n'est pas admis.";

	/**
	 * Set to the S20.G00.05 description and only returned by getDeepestAncestor; the reference
	 * value read in run is reached through the context block's parent.
	 */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Descriptions are resolved once per rule instance, so repeated calls to run reuse them.
	 */
	public RuleS89_G00_88_009_CCH_12(StandardAccessor modelAccessor) {

		this.context = modelAccessor.getBlockDescription("S89.G00.88");

		this.subject = modelAccessor.getFieldDescription("S89.G00.88.009");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);

		this.modelAccessor = modelAccessor;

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
	public FieldDescription getSubject() {

		return subject;

	}

	/**
	 * Repeats the subject lookup because the stream built in run is already consumed. The literal
	 * 010 is octal and equals 8. The result is null when the block is null, the slot is empty or
	 * the field is not alphanumeric.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {

		IMessageBlock root = context;

		IMessageFieldAlphanum s89_G00_88_009 = null;

		/* let's retrieve the context of the rule */

		final Stream<IMessageBlock> ctxtStream = root == null ? Stream.empty() : Stream.of(root);

		final Stream<IMessageFieldAlphanum> s89_G00_88_009Stream = ctxtStream

				.map(b -> b.getField(010))

				.filter(IMessageFieldAlphanum.class::isInstance)

				.map(IMessageFieldAlphanum.class::cast)

				.filter(Objects::nonNull);

		s89_G00_88_009 = s89_G00_88_009Stream.findFirst().orElse(null);

		return s89_G00_88_009;

	}

	/** Returns the line number to display for the subject */
	private int getSubjectBestLineNumber(IMessageBlock context) {

		/* let's take first line */

		return context.getFirstLine();

	}

	@Override
	public IRuleResult run(IMessageBlock context) {

		IMessageBlock root = context;

		/* let's retrieve the context of the rule */

		/** {@code S89.G00.88.009} */

		Stream<IMessageBlock> ctxtStream = root == null ? Stream.empty() : Stream.of(root);

		// Same octal slot 8 as in getSubject; if the field position changes, both lookups must
		// change together or failures would point at a different element than the one evaluated.
		Stream<IMessageFieldAlphanum> s89_G00_88_009Stream = ctxtStream

				.map(b -> b.getField(010))

				.filter(IMessageFieldAlphanum.class::isInstance)

				.map(IMessageFieldAlphanum.class::cast)

				.filter(Objects::nonNull);

		IMessageFieldAlphanum s89_G00_88_009 = (IMessageFieldAlphanum) s89_G00_88_009Stream

				.findFirst()

				.orElse(null)

		;

		/** {@code S21.G00.06.001} */

		Stream<IMessageBlock> ctxtStream1 = root == null ? Stream.empty() : Stream.of(root);

		// Climbs one level. A block without a parent leaves this stream empty, as does a null
		// context, and the reference value then ends up null.
		Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);

		// getBlock(3) yields a collection of child blocks. flatMap walks them in order, and null
		// entries are dropped before their fields are read.
		Stream<IMessageBlock> _s21_G00_06Stream = _s20_G00_05Stream

				.map(b -> b.getBlock(3))

				.flatMap(Collection::stream)

				.filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = _s21_G00_06Stream

				.map(b -> b.getField(0))

				.filter(IMessageFieldAlphanum.class::isInstance)

				.map(IMessageFieldAlphanum.class::cast)

				.filter(Objects::nonNull);

		// Only the first match is kept, so when the parent holds several such blocks the later
		// ones never take part. No match leaves the reference null.
		IMessageFieldAlphanum s21_G00_06_001 = (IMessageFieldAlphanum) s21_G00_06_001Stream

				.findFirst()

				.orElse(null)

		;

		IRuleResult ruleResult = null;

		/* let's evaluate the rule */

		Boolean result;

		result = false;

		// If field 009 is absent the ternary yields true without using the reference field, even
		// when that field is missing too. Only a present 009 is cut with arguments 2 and 9 and
		// compared with the reference through Operators.eq.
		result =

		(BuiltinFunctions.isPresent(s89_G00_88_009)) ? (Operators.eq(

				(BuiltinFunctions.substring(s89_G00_88_009 == null ? (IMessageFieldAlphanum) null : s89_G00_88_009, BigDecimal.valueOf(2), BigDecimal.valueOf(9))),
				(IMessageField) s21_G00_06_001

		))
				: true;

		// Success reuses the shared IRule.SUCCESS instance instead of building a new result.
		if (result)

			ruleResult = IRule.SUCCESS;

		else {

			/* we create the subject field message element if it does not exist */

			if (getSubject(context) == null) {

				// A failure needs a field element to point at. When the block lacks field 009, an
				// empty one is created from the subject's fully qualified id and placed at the
				// block's first line.
				IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(

						this.getSubject().getFullQualifiedId(),

						null,

						new SequentialLocalizer(this.getSubjectBestLineNumber(context))

				);

				ruleResult = new RuleFailure(

						this,

						subject,

						context,

						MESSAGE);

			} else /* subject field message element already exists */

				ruleResult = new RuleFailure(

						this,

						(IMessageField<?>) this.getSubject(context),

						context,

						MESSAGE

				)

				;

		}

		return ruleResult;

	}

	@Override
	public RuleCriticity getCriticity() {

		return this.ruleCriticity;

	}

	@Override
	public String getCode() {

		return "S89.G00.88.009/CCH-12";

	}

	/**
	 * Always throws, so callers must not ask this rule for the fields it reads.
	 */
	@Override
	public List<FieldDescription> getUsedData() {

		throw new UnsupportedOperationException("shouldn't be used");

	}

	@Override
	public MessageElementDescription getDeepestAncestor() {

		return deepestAncestor;

	}

}
