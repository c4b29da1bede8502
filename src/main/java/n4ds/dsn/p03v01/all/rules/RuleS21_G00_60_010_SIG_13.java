/*
 * Checks, for each S21.G00.60 block passed to run, that its S21.G00.60.010 date is less than or
 * equal to the S20.G00.05.007 date held by the block five parent levels up, as judged by
 * Operators.le. The check applies only when that ancestor's S20.G00.05.001 code is present and
 * differs from "01". The constructor resolves the block and field descriptions once from the
 * accessor. run reads the three values through parent walks and positional field lookups, then
 * returns either IRule.SUCCESS or a RuleFailure carrying MESSAGE. That failure points at the
 * S21.G00.60.010 field, or at a placeholder built through the factory when the field is absent.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * règle S21.G00.60.010.SIG.13.
 */
public class RuleS21_G00_60_010_SIG_13 implements IRuleWithId, StructureConstants {

    /**
     * Set once to NOT_BLOCKING in the constructor and returned by getCriticity, so a failure of
     * this rule is reported as non-blocking.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    /**
     * Used only on the failure path, to build a placeholder field with no value when the subject
     * field is absent from the block.
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Returned by getUniqueId; MESSAGE below is the text attached to every RuleFailure this rule
     * produces.
     */
    public static final int ID = 415;

    public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale à la date de constitution du fichier (S20.G00.05.007). Ceci n'est pas admis.";

    /**
     * Describes S20.G00.05, the outermost element this rule reads from; two of its three values
     * come from the block five getParent steps above the context.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

	public RuleS21_G00_60_010_SIG_13(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.60");
	    this.subject = modelAccessor.getFieldDescription("S21.G00.60.010");
	    this.messageElementFactory = new MessageElementFactory(modelAccessor);
	    this.modelAccessor=modelAccessor;
        this.deepestAncestor = this.modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return RuleS21_G00_60_010_SIG_13.ID;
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
	 * Returns the S21.G00.60.010 field of the given block, or null when the block is null, when
	 * index 8 is empty, or when index 8 holds a field that is not a date; run uses that null to
	 * decide whether a placeholder subject is needed.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context) {
        IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_60_010 = null;
        {
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            // isInstance also rejects null, so a missing field and a field of the wrong type both
            // end in orElse(null).
            Stream<IMessageFieldDate> s21_G00_60_010Stream = ctxtStream.map(b -> b.getField(8))
                        .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                        .filter(Objects::nonNull);
            s21_G00_60_010 = s21_G00_60_010Stream.findFirst().orElse(null);
        }
		return s21_G00_60_010;
	}

	/**
	 * The absent field has no line of its own, so the placeholder is placed at the context block's
	 * first line; context is dereferenced directly and must be non-null here.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        IMessageFieldAlphanum s20_G00_05_001;
        {
        	// The context is wrapped in a stream of zero or one element, so a null context or a
        	// null parent at any level empties the stream and yields null instead of throwing.
        	Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            // Five getParent steps climb from the context to the block that the local names label
            // S20.G00.05; the intermediate names record the block expected at each level, but the
            // code only checks that each parent is non-null, not its kind.
            Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream.map(b -> b.getParent())
                    .filter(Objects::nonNull);
            Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_40Stream.map(b -> b.getParent())
                    .filter(Objects::nonNull);
            Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent())
                    .filter(Objects::nonNull);
            Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent())
                    .filter(Objects::nonNull);
            Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent())
                    .filter(Objects::nonNull);
            // Index 0 of that ancestor is read as the S20.G00.05.001 code; a field there that is
            // not alphanumeric counts as absent.
            Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream
                    .map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
        }
        IMessageFieldDate s21_G00_60_010;
        {
        	Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            // Index 8 is read as the S21.G00.60.010 date, the same lookup as
            // getSubject(IMessageBlock); the index is a position in the block, not the code
            // suffix.
            Stream<IMessageFieldDate> s21_G00_60_010Stream = ctxtStream
                    .map(b -> b.getField(8)).filter(IMessageFieldDate.class::isInstance)
                    .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
            s21_G00_60_010 = s21_G00_60_010Stream.findFirst().orElse(null);
        }
        IMessageFieldDate s20_G00_05_007;
        {
        	Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream.map(b -> b.getParent())
                    .filter(Objects::nonNull);
            Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_40Stream.map(b -> b.getParent())
                    .filter(Objects::nonNull);
            Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent())
                    .filter(Objects::nonNull);
            Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent())
                    .filter(Objects::nonNull);
            Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent())
                    .filter(Objects::nonNull);
            // Same five-level climb as above, after which index 6 of the ancestor is read as the
            // S20.G00.05.007 date.
            Stream<IMessageFieldDate> s20_G00_05_007Stream = _s20_G00_05Stream
                    .map(b -> b.getField(6)).filter(IMessageFieldDate.class::isInstance)
                    .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
            s20_G00_05_007 = s20_G00_05_007Stream.findFirst().orElse(null);
        }
        IRuleResult _ruleResult = null;
        Boolean result = Boolean.valueOf(false);
        // The date comparison runs only when the 001 code is present and not "01", both dates are
        // present, and notEmptyDate accepts both; if any of these guards fails, the result is
        // true. For example, with 001 = "02" and Operators.le finding 010 later than 007, the
        // result is false and a failure follows; with 001 = "01", the same dates pass.
        result = BuiltinFunctions.isPresent(s20_G00_05_001)
                    	&& Operators.neq((IMessageField) s20_G00_05_001, "01")
                        && BuiltinFunctions.isPresent(s21_G00_60_010)
                        	&& BuiltinFunctions.isPresent(s20_G00_05_007)
                        		? 	Boolean.valueOf(ExternalFunctions.notEmptyDate(s21_G00_60_010==null?null:s21_G00_60_010) && ExternalFunctions.notEmptyDate(s20_G00_05_007==null?null:s20_G00_05_007)
                        				? Operators.le((IMessageField) s21_G00_60_010, (IMessageField) s20_G00_05_007)
                        				: true) 
                        		: 	true;
        if (result.booleanValue()) {
            _ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject;
            subject = (IMessageField<?>) this.messageElementFactory
                    .createMessageField(getSubject().getFullQualifiedId(), null,
                            new SequentialLocalizer(getSubjectBestLineNumber(context)));
            _ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_60_010_SIG_13.MESSAGE);
        } else {
            // The subject is looked up again through getSubject(IMessageBlock); that lookup reads
            // index 8 of the same block that s21_G00_60_010 came from.
            _ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, RuleS21_G00_60_010_SIG_13.MESSAGE);
        }
        return _ruleResult;
    }

    @Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.60.010/SIG-13";
	}

	/**
	 * Every call throws, so this rule provides no used-data list and no caller can obtain one from
	 * it.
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
