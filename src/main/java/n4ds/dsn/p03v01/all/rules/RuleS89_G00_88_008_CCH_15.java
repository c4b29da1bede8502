/*
 * Enforces one check on field 008 of the context block, which is read from field slot 7. When the
 * field is present and exactly 13 characters long, the substring taken with arguments 8 and 6 must
 * not equal "999999". Any other case passes. The constructor resolves the block and field
 * descriptions once. run then finds the field in the given block, evaluates the condition, and
 * returns either the shared success result or a RuleFailure. That failure is anchored on the
 * existing field element, or on an empty one created at the block's first line.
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
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_88_008_CCH_15 implements IRuleWithId, StructureConstants {

	

	/**
	 * Fixed to BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public final static int ID = 610;

	/**
	 * Fixed text attached to every RuleFailure this rule builds, whichever failure branch of run
	 * creates it.
	 */
	public final static String MESSAGE = "Pour cet individu, vous avez renseigné un NIR  avec plus de cinq caractères '9' à la suite en fin de chaîne. Ceci n'est pas admis.";

	/**
	 * Resolved with getFieldDescription from the block identifier S89.G00.88 and only handed out
	 * by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Every description is looked up once here, so run needs no model lookup except when the
	 * factory must create a missing field element.
	 */
	public RuleS89_G00_88_008_CCH_15(StandardAccessor modelAccessor) {

		this.context = modelAccessor.getBlockDescription("S89.G00.88");

		this.subject = modelAccessor.getFieldDescription("S89.G00.88.008");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);

		this.modelAccessor = modelAccessor;

		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.88");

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
	 * Repeats the lookup done in run because a Stream can be consumed only once. It returns null
	 * when the block is null, the slot is empty or the field there is not alphanumeric.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {

		IMessageBlock root = context;

		IMessageFieldAlphanum s89_G00_88_008 = null;

		/* let's retrieve the context of the rule */

		final Stream<IMessageBlock> ctxtStream = root == null ? Stream.empty() : Stream.of(root);

		// The literal 007 is octal and equals 7, so this reads slot 7; a literal such as 08 would
		// not compile, because 8 is not an octal digit.
		final Stream<IMessageFieldAlphanum> s89_G00_88_008Stream = ctxtStream

				.map(b -> b.getField(007))

				.filter(IMessageFieldAlphanum.class::isInstance)

				.map(IMessageFieldAlphanum.class::cast)

				.filter(Objects::nonNull);

		s89_G00_88_008 = s89_G00_88_008Stream.findFirst().orElse(null);

		return s89_G00_88_008;

	}

	/** Returns the line number to display for the subject */
	private int getSubjectBestLineNumber(IMessageBlock context) {

		/* let's take first line */

		return context.getFirstLine();

	}

	/**
	 * A null block gives an empty stream and therefore a null field, which is then handed to
	 * isPresent; the condition only reaches the content checks through isPresent.
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {

		IMessageBlock root = context;

		/* let's retrieve the context of the rule */

		/** {@code S89.G00.88.008} */

		Stream<IMessageBlock> ctxtStream = root == null ? Stream.empty() : Stream.of(root);

		Stream<IMessageFieldAlphanum> s89_G00_88_008Stream = ctxtStream

				.map(b -> b.getField(007))

				.filter(IMessageFieldAlphanum.class::isInstance)

				.map(IMessageFieldAlphanum.class::cast)

				.filter(Objects::nonNull);

		IMessageFieldAlphanum s89_G00_88_008 = (IMessageFieldAlphanum) s89_G00_88_008Stream

				.findFirst()

				.orElse(null)

		;

		IRuleResult ruleResult = null;

		/* let's evaluate the rule */

		Boolean result;

		result = false;

		// Only a present field of length exactly 13 is inspected. A 12-character or 14-character
		// value makes the ternary yield true without any substring being taken. For a 13-character
		// value, the rule fails only when the substring obtained with arguments 8 and 6 equals
		// "999999".
		result =

		(BuiltinFunctions.isPresent(s89_G00_88_008) && Operators.eq((BuiltinFunctions.stringLength(s89_G00_88_008 == null ? (IMessageFieldAlphanum) null : s89_G00_88_008)),

						(BigDecimal.valueOf(13)))) ? (Operators.neq(

								(BuiltinFunctions.substring(s89_G00_88_008 == null ? (IMessageFieldAlphanum) null : s89_G00_88_008, 
										BigDecimal.valueOf(8), 
										BigDecimal.valueOf(6)

						)),
						("999999")

				))
				: true;

		// Success reuses the shared IRule.SUCCESS instance instead of building a new result.
		if (result)

			ruleResult = IRule.SUCCESS;

		else {

			/* we create the subject field message element if it does not exist */

			if (getSubject(context) == null) {

				// A failure needs a field element to point at. When the block has none, one is
				// built from the subject's fully qualified id with a null value and placed at the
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

		return "S89.G00.88.008/CCH-15";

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
