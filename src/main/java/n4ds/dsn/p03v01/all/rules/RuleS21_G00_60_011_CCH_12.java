/*
 * Rejects an S21.G00.60 block whose S21.G00.60.011 code equals "02" when the S20.G00.05.001 code,
 * read from the block five parent levels up, is not "01" or "07". run reads both values through
 * positional field lookups and a parent walk, then returns IRule.SUCCESS or a blocking RuleFailure
 * with MESSAGE. That failure points at the 011 field, or at a placeholder made by the factory when
 * that field cannot be read.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * règle S21.G00.60.011.CCH.12.
 */
public class RuleS21_G00_60_011_CCH_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Returned by getUniqueId; MESSAGE is attached to every failure and lists "01" and "07" as the
     * codes under which "02" is allowed.
     */
    public static final int ID = 416;

    public static final String MESSAGE = "Vous avez renseigné le motif « 02 - reprise temps partiel thérapeutique » dans la rubrique « Motif de la reprise - S21.G00.60.011 » pour une « Nature de la déclaration - S20.G00.05.001 » différente de « 01 - DSN Mensuelle » ou « 07 - Signalement Fin du contrat de travail Unique ». Ceci n'est pas admis.";

    /**
     * Describes S20.G00.05, the ancestor block five getParent steps above the context, from which
     * run reads the 001 code.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

	public RuleS21_G00_60_011_CCH_12(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.60");
	    this.subject = modelAccessor.getFieldDescription("S21.G00.60.011");
	    this.messageElementFactory = new MessageElementFactory(modelAccessor);
	    this.modelAccessor=modelAccessor;
        this.deepestAncestor = this.modelAccessor.getFieldDescription("S20.G00.05");
		// Failures of this rule are reported as BLOCKING, unlike the non-blocking date check on
		// the same block.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return RuleS21_G00_60_011_CCH_12.ID;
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
	 * Returns the S21.G00.60.011 field read at index 9, or null when the block is null, the slot
	 * is empty, or the field there is not alphanumeric; run relies on this null to choose the
	 * placeholder path.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_60_011 = null;
        {
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_60_011Stream = ctxtStream
                        .map(b -> b.getField(9)).filter(IMessageFieldAlphanum.class::isInstance)
                        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s21_G00_60_011 = s21_G00_60_011Stream.findFirst().orElse(null);
        }
		return s21_G00_60_011;
	}

	/**
	 * The placeholder has no source line, so it borrows the first line of the context block;
	 * context must be non-null here.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        IMessageFieldAlphanum s21_G00_60_011;
        {
        	// The zero-or-one element stream makes a null context produce a null field instead of
        	// an exception.
        	Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_60_011Stream = ctxtStream
                    .map(b -> b.getField(9)).filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s21_G00_60_011 = s21_G00_60_011Stream.findFirst().orElse(null);
        }
        IMessageFieldAlphanum s20_G00_05_001;
        {
            Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
            // Five getParent steps, each dropping a null parent, reach the block named S20.G00.05;
            // the step names say which block is expected at each level, but the code only checks
            // that each parent is non-null.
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
            // Index 0 of the ancestor is read as the 001 code; a missing ancestor or a field that
            // is not alphanumeric leaves s20_G00_05_001 null before the in test.
            Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream
                    .map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
        }
        IRuleResult _ruleResult = null;
        Boolean result = Boolean.valueOf(false);
        // The rule can only fail when 011 is present and the 001 code is outside {"01", "07"};
        // only then is 011 compared with "02". For example, 001 = "03" with 011 = "02" gives false
        // and a failure; 001 = "07" with 011 = "02", or an absent 011, gives true.
        result = BuiltinFunctions.isPresent(s21_G00_60_011)
        			&& 	!Operators.in((IMessageField) s20_G00_05_001, Arrays.asList(new String[] { "01", "07" }))
        				?	Operators.neq((IMessageField) s21_G00_60_011, "02")
        				:	true;
        if (result.booleanValue()) {
            _ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject;
            subject = (IMessageField<?>) this.messageElementFactory
                    .createMessageField(getSubject().getFullQualifiedId(), null,
                            new SequentialLocalizer(getSubjectBestLineNumber(context)));
            _ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_60_011_CCH_12.MESSAGE);
        } else {
            _ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, RuleS21_G00_60_011_CCH_12.MESSAGE);
        }
        return _ruleResult;
    }

    @Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.60.011/CCH-12";
	}

	/**
	 * Every call throws UnsupportedOperationException, so this rule provides no used-data list.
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
