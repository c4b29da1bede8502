/*
 * Checks that field 009 of the context block, read from slot 8, when present, equals at least one
 * reference field collected from the rest of the message. Starting from the context block's
 * parent, run descends through getBlock(3), then getBlock(1) on each result, then getBlock(6) on
 * each of those. It collects field 19 of every reached block where that field is alphanumeric. The
 * rule passes when field 009 is absent or when Operators.some finds a candidate equal to it.
 * Otherwise it returns a RuleFailure anchored on field 009, creating an empty field element at the
 * block's first line if the block has none.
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

public class RuleS89_G00_88_009_CCH_13 implements IRuleWithId, StructureConstants {

	

	/**
	 * Fixed to BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public final static int ID = 612;

	/**
	 * Fixed text attached to every RuleFailure produced by run.
	 */
	public final static String MESSAGE = "Vous avez renseigné un Numéro technique temporaire différent de celui déclaré dans la rubrique \"Numéro technique temporaire - S21.G00.30.020\".Cette rubrique, si elle est renseignée, doit être valorisée à l'identique de la rubrique  \"Numéro technique temporaire - S21.G00.30.020\" de l'individu concerné.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS89_G00_88_009_CCH_13(StandardAccessor modelAccessor) {

		this.context = modelAccessor.getBlockDescription("S89.G00.88");

		this.subject = modelAccessor.getFieldDescription("S89.G00.88.009");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);

		this.modelAccessor = modelAccessor;

		// Set to the S20.G00.05 description and only returned by getDeepestAncestor; the candidate
		// fields read in run are reached through the context block's parent.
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
	 * Repeats the subject lookup because the stream built in run is already consumed. The octal
	 * literal 010 equals 8. The result is null for a null block, an empty slot or a
	 * non-alphanumeric field.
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

		// Same octal slot 8 as in getSubject; both lookups must stay in step so a failure points
		// at the field that was evaluated.
		Stream<IMessageFieldAlphanum> s89_G00_88_009Stream = ctxtStream

				.map(b -> b.getField(010))

				.filter(IMessageFieldAlphanum.class::isInstance)

				.map(IMessageFieldAlphanum.class::cast)

				.filter(Objects::nonNull);

		IMessageFieldAlphanum s89_G00_88_009 = (IMessageFieldAlphanum) s89_G00_88_009Stream

				.findFirst()

				.orElse(null)

		;

		/** {@code S21.G00.30.020} */

		Stream<IMessageBlock> ctxtStream1 = root == null ? Stream.empty() : Stream.of(root);

		// Climbs one level. A null context or a block without a parent leaves every later stream
		// empty, so the candidate list ends up empty.
		Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);

		// The three getBlock levels fan out rather than pick one branch. Every block under
		// getBlock(3) contributes all of its getBlock(1) children, and each of those contributes
		// all of its getBlock(6) children.
		Stream<IMessageBlock> _s21_G00_06Stream = _s20_G00_05Stream

				.map(b -> b.getBlock(3))

				.flatMap(Collection::stream)

				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream

				.map(b -> b.getBlock(1))

				.flatMap(Collection::stream)

				.filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream == null ? Stream.empty() : _s21_G00_11Stream

				.map(b -> b.getBlock(6))

				.flatMap(Collection::stream)

				.filter(Objects::nonNull);

		// Slot 19 is written in decimal here, unlike the octal 010 used for the subject field.
		Stream<IMessageFieldAlphanum> s21_G00_30_020Stream = _s21_G00_30Stream

				.map(b -> b.getField(19))

				.filter(IMessageFieldAlphanum.class::isInstance)

				.map(IMessageFieldAlphanum.class::cast)

				.filter(Objects::nonNull);

		// Collecting into a list makes the whole lazy chain run here, before evaluation, and gives
		// Operators.some a reusable Iterable of candidates in traversal order.
		Iterable<IMessageFieldAlphanum> s21_G00_30_020 = s21_G00_30_020Stream.collect(Collectors.toList());

		IRuleResult ruleResult = null;

		/* let's evaluate the rule */

		Boolean result;

		result = false;

		// Suppose field 009 is present and the list holds two candidates. The rule passes if
		// either one equals 009 under Operators.eq and fails if neither does. With 009 absent it
		// passes without inspecting the list.
		result =

		(BuiltinFunctions.isPresent(s89_G00_88_009)) ? (Operators.some(

				s21_G00_30_020,

				new Predicate<IMessageFieldAlphanum>() {

					@Override

					public boolean test(IMessageFieldAlphanum candidate) {

						// This local is separate from run's own result. An anonymous class may
						// redeclare the name, but a lambda in this position could not, so
						// converting the predicate would need a rename.
						boolean result;

						result = Operators.eq((IMessageField) (candidate),

								(IMessageField) s89_G00_88_009);

						return result;

					}

				}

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

		return "S89.G00.88.009/CCH-13";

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
