/*
 * Enforces that the S21.G00.60.012 date is present exactly when the S21.G00.60.001 code of the
 * same block is "04", "05" or "06", and absent otherwise. run reads both values from the context
 * block only, compares the two truth values, and returns IRule.SUCCESS or a blocking RuleFailure
 * with MESSAGE. When 012 is required but missing, the failure points at a placeholder built by the
 * factory; when 012 is present but not allowed, it points at the real field.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * règle S21.G00.60.012.CCH.11.
 */
public class RuleS21_G00_60_012_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Returned by getUniqueId; MESSAGE covers both failure cases, the 012 date being required and
     * the 012 date being forbidden.
     */
    public static final int ID = 417;

    public static final String MESSAGE = "Si la rubrique « Motif de l’arrêt – S21.G00.60.001 » est égale à « 04 - congé suite à un accident de trajet » ou « 05 - congé suite à maladie professionnelle » ou « 06 - congé suite à accident de travail ou de service », alors la présente rubrique (S21.G00.60.012) est obligatoire. Dans le cas contraire, elle est interdite.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

	public RuleS21_G00_60_012_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.60");
	    this.subject = modelAccessor.getFieldDescription("S21.G00.60.012");
	    this.messageElementFactory = new MessageElementFactory(modelAccessor);
	    this.modelAccessor=modelAccessor;
        // The deepest ancestor is S21.G00.60 itself, since run never climbs above the context
        // block, unlike the S21.G00.60.010 and S21.G00.60.011 rules that reach S20.G00.05.
        this.deepestAncestor = this.modelAccessor.getFieldDescription("S21.G00.60");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return RuleS21_G00_60_012_CCH_11.ID;
	}

	@Override
	public BlockDescription getContext() {
		return this.context;
	}

	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Returns the S21.G00.60.012 date at index 10, or null when the block is null, the slot is
	 * empty, or the field there is not a date.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context) {
        IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_60_012 = null;
        {
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldDate> s21_G00_60_012Stream = ctxtStream
                        .map(b -> b.getField(10)).filter(IMessageFieldDate.class::isInstance)
                        .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
            s21_G00_60_012 = s21_G00_60_012Stream.findFirst().orElse(null);
        }
		return s21_G00_60_012;
	}

	/**
	 * Used only for the placeholder subject, which takes the context block's first line; context
	 * must be non-null.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        IMessageFieldAlphanum s21_G00_60_001;
        {
        	// Index 0 of the same block is read as the 001 code; if it is missing or not
        	// alphanumeric, s21_G00_60_001 is null when passed to Operators.in.
        	Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_60_001Stream = ctxtStream
                    .map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s21_G00_60_001 = s21_G00_60_001Stream.findFirst().orElse(null);
        }
        IMessageFieldDate s21_G00_60_012;
        {
        	Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            // Same index-10 lookup as getSubject(IMessageBlock), giving the 012 date or null.
            Stream<IMessageFieldDate> s21_G00_60_012Stream = ctxtStream
                    .map(b -> b.getField(10)).filter(IMessageFieldDate.class::isInstance)
                    .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
            s21_G00_60_012 = s21_G00_60_012Stream.findFirst().orElse(null);
        }
        IRuleResult _ruleResult = null;
        Boolean result = Boolean.valueOf(false);
        // Compares two booleans, so the rule passes when both hold or both fail. For example, 001
        // = "05" with 012 present passes, and 001 = "01" with 012 absent passes. 001 = "05" with
        // 012 absent fails, and so does 001 = "01" with 012 present.
        result = Operators.in((IMessageField) s21_G00_60_001, Arrays.asList(new String[] { "04", "05", "06" })) == BuiltinFunctions
                .isPresent(s21_G00_60_012);
        if (result.booleanValue()) {
            _ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject;
            subject = (IMessageField<?>) this.messageElementFactory
                    .createMessageField(getSubject().getFullQualifiedId(), null,
                            new SequentialLocalizer(getSubjectBestLineNumber(context)));
            _ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_60_012_CCH_11.MESSAGE);
        } else {
            // This branch covers the forbidden-but-present case, where the existing 012 field
            // itself is reported.
            _ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, RuleS21_G00_60_012_CCH_11.MESSAGE);
        }
        return _ruleResult;
    }

    @Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.60.012/CCH-11";
	}

	/**
	 * Every call throws, so this rule provides no used-data list.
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
