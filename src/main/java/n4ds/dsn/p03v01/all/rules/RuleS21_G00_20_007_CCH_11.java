/*
 * Checks one S21.G00.20 block: when the fields at positions 5 and 6 both hold dates, the
 * position-6 date must be on or after the position-5 date. The constructor fixes the context, the
 * subject description and a blocking criticity, and the engine calls run for each block. run reads
 * both dates, compares them, and returns the shared success result or a RuleFailure with MESSAGE.
 * Unlike the other S21.G00.20 rules, the failure is attached to the position-6 field, or to an
 * empty field synthesized at the block's first line when that field is missing.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_20_007_CCH_11 implements IRuleWithId, StructureConstants
{
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 106;
    public static final String MESSAGE = "Votre déclaration porte un ordre de télérèglement dont la date de fin de la période de rattachement est antérieure à la date de début.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Constructor for object RuleS21_G00_20_007_CCH_11.
     * @param modelAccessor
     */
    public RuleS21_G00_20_007_CCH_11(final StandardAccessor modelAccessor)
    {
        // The subject description resolved here is the one used in run to synthesize a placeholder
        // when the position-6 date is missing.
        this.context = modelAccessor.getBlockDescription("S21.G00.20");
        this.subject = modelAccessor.getFieldDescription("S21.G00.20.007");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId()
    {
        return RuleS21_G00_20_007_CCH_11.ID;
    }

    @Override
    public BlockDescription getContext()
    {
        return this.context;
    }

    @Override
    public FieldDescription getSubject()
    {
        return this.subject;
    }

    /**
     * Returns the position-6 field as a date field, or null when the block is null or the field is
     * missing or of another type; run uses it to decide where a failure is attached.
     */
    private IMessageFieldDate getSubject(final IMessageBlock context)
    {
    	final IMessageBlock block = (IMessageBlock) context;
    	IMessageFieldDate subject = null;

		// A stream of zero or one block makes a null block yield null instead of an exception.
		final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);

		@SuppressWarnings("cast")
		final Stream<IMessageFieldDate> path = blockStream.map((b) -> b.getField(6)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		subject = path.findFirst().orElse(null);

    	return subject;
    }

    /**
     * The block's first line locates a synthesized subject, so the block must be non-null.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context)
    {
        return context.getFirstLine();
    }

    @Override
	public IRuleResult run(final IMessageBlock context)
	{
    	final IMessageBlock block = (IMessageBlock) context;
    	final IMessageBlock root = block;
		// Both lookups use the same null-tolerant stream pattern, leaving a variable null when its
		// field is absent or not a date.
		IMessageFieldDate endDate1 = null;

		final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);

		final Stream<IMessageFieldDate> path = blockStream.map((b) -> b.getField(6)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		endDate1 = path.findFirst().orElse(null);
		IMessageFieldDate startDate1 = null;

		final Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);

		final Stream<IMessageFieldDate> path1 = blockStream1.map((b) -> b.getField(5)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		startDate1 = path1.findFirst().orElse(null);
    	IRuleResult ruleResult = null;

		Boolean result = false;

		// The rule passes when either date is absent; otherwise Operators.ge compares the two
		// fields, so equal dates pass. For example, a position-6 date on the 3rd of a month and a
		// position-5 date on the 10th of that month give false, and the rule fails.
		result = BuiltinFunctions.isPresent(endDate1) && BuiltinFunctions.isPresent(startDate1) ? Operators.ge((IMessageField) endDate1, (IMessageField) startDate1) : true;
		if( result )
		{
			ruleResult = IRule.SUCCESS;
		}
		else
		{
			// Without a position-6 date field, a null-valued field built from the subject
			// description at the block's first line gives the failure a location.
			if(getSubject(context) == null)
			{
				final IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			}
			else
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}

		return ruleResult;

	}

    @Override
    public RuleCriticity getCriticity()
    {
        return this.ruleCriticity;
    }

    @Override
    public String getCode()
    {
        return "S21.G00.20.007/CCH-11";
    }

    @Override
    public List<FieldDescription> getUsedData()
    {
        // Always throws; this rule exposes no used-data list.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor()
    {
        return deepestAncestor;
    }

}
