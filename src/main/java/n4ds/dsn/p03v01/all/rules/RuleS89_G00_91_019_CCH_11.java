/*
 * Checks one S89.G00.91 block: when the alphanumeric field at index 18 is present, its code is
 * tested against a number derived from the field at index 5, and certain codes are accepted only
 * on one side of the 1976 or 1968 thresholds. run looks up both fields, computes a Boolean, and
 * turns it into IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE. On failure the private
 * getSubject overload looks the field up again so the failure can point at it.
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
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

public class RuleS89_G00_91_019_CCH_11 implements  IRuleWithId, StructureConstants {

	/** The rule criticity. */
	private final RuleCriticity ruleCriticity;

	/** The context. */
	private final BlockDescription context;

	/** The subject. */
	private final FieldDescription subject;

	/** The message element factory. */
	private final MessageElementFactory messageElementFactory;

	/**
	 * Kept equal to the literal that getUniqueId returns.
	 */
	public static final int ID = 639;

	public static final String MESSAGE = "Les valeurs 2A et 2B ne sont accept\u00e9es que pour les personnes n\u00e9es \u00e0 partir de 1976\n- La valeur 20 n'est accept\u00e9e que pour les personnes n\u00e9es avant 1976\n- La valeur 96 n'est accept\u00e9e que pour les personnes n\u00e9es avant 1968\nL\'ann\u00e9e utilis\u00e9e doit \u00eatre extraite de la rubrique \"Date de naissance\nS89.G00.91.006\".";

	/** The message element description. */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS89_G00_91_019_CCH_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.91");
		this.subject = modelAccessor.getFieldDescription("S89.G00.91.019");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return 639;
	}

	/** {@inheritDoc} */
	public BlockDescription getContext() {
		return this.context;
	}

	/** {@inheritDoc} */
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Returns the field at index 18 only if the block is non-null and that field is alphanumeric;
	 * a null block, a missing field or a field of another type all give null.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;

		// getting subject
		IMessageFieldAlphanum s89_G00_91_019 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s89_G00_91_019Stream = ctxtStream.map(b -> b.getField(18))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s89_G00_91_019 = s89_G00_91_019Stream.findFirst().orElse(null);

		return s89_G00_91_019;
	}

	/**
	 * A field that cannot be found has no line of its own, so the block's first line locates the
	 * placeholder; the block must be non-null here.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	/** {@inheritDoc} */
	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;

		IMessageBlock root = ctxt;

		// getting subject
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Wrapping the possibly null block in a zero- or one-element stream makes a null block and
		// a non-alphanumeric field both end as null instead of throwing.
		Stream<IMessageFieldAlphanum> s89_G00_91_019Stream = ctxtStream.map(b -> b.getField(18))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s89_G00_91_019 = s89_G00_91_019Stream.findFirst().orElse(null);

		// getting S89.G00.91.006
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// The field at index 5 may be null and is passed on as null to digitStr.
		Stream<IMessageFieldAlphanum> s89_G00_91_006Stream = ctxtStream1.map(b -> b.getField(5))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s89_G00_91_006 = s89_G00_91_006Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		Boolean result = false;
		// An absent code passes outright. Otherwise the code is bound as code and the number from
		// digitStr (index-5 field, 5, 4) as year. The rule fails for 2A or 2B with a year below
		// 1976, for 20 with a year of 1976 or later, and for 96 with a year of 1968 or later.
		// Example: code 96 with year 1970 gives !lt(1970, 1968) true, so false; code 20 with year
		// 1975 passes.
		result = BuiltinFunctions.isPresent(s89_G00_91_019) ? Operators.let(s89_G00_91_019, new Function<IMessageField, Boolean>() {
			@Override
			public Boolean apply(IMessageField code) {
				return Operators.let(BuiltinFunctions
						.digitStr(s89_G00_91_006 == null ? null : s89_G00_91_006, BigDecimal.valueOf(5L), BigDecimal.valueOf(4L)),
						new Function<BigDecimal, Boolean>() {
					@Override
					public Boolean apply(BigDecimal year) {
						// fails when the code is not allowed for the birth year
						if (
								Operators.in(code, Arrays.asList("2A","2B")) && !Operators.ge(year, BigDecimal.valueOf(1976L))
								|| Operators.eq(code, "20") && !Operators.lt(year, BigDecimal.valueOf(1976L))
								|| Operators.eq(code, "96") && !Operators.lt(year, BigDecimal.valueOf(1968L))
								) {
							return false;
						}
						return true;
					}
				});

			}
			})
			:
			true;

				// On failure the reported field is the real one when the lookup finds it.
				// Otherwise it is a new field for the subject's full qualified id with a null
				// value at the block's first line, so RuleFailure always receives a field.
				if (result) {
					ruleResult = IRule.SUCCESS;
				} else if (this.getSubject(context) == null) {
					IMessageField subject = (IMessageField) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
					ruleResult = new RuleFailure(this, subject, context, MESSAGE);
				} else {
					ruleResult = new RuleFailure(this, (IMessageField) this.getSubject(context), context, MESSAGE);
				}
				return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	/** {@inheritDoc} */
	@Override
	public String getCode() {
		return "S89.G00.91.019/CCH-11";
	}

	/** {@inheritDoc} */
	public List<FieldDescription> getUsedData() {
		// Callers must not ask this rule for its used data, because the call always throws.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/** {@inheritDoc} */
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}

}
