/*
 * Checks one S21.G00.20 block: when the position-0 code with the suffix "AAR" is found by the
 * external reference lookup, the dates at positions 5 and 6 must have the same year. The
 * constructor fixes the block context, the subject description and a blocking criticity, and the
 * engine then calls run for each block. run reads the code and both dates, evaluates the
 * condition, and returns either the shared success result or a RuleFailure with MESSAGE. The
 * failure is attached to the position-5 field, or to an empty field synthesized at the block's
 * first line.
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

public class RuleS21_G00_20_006_CCH_12 implements IRuleWithId, StructureConstants
{
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 105;
    public static final String MESSAGE = "Les dates de début et de fin de période de rattachement que vous avez renseignées ne font pas partie du même exercice civil. Ceci n'est pas permis pour les versement aux organismes de retraite complémentaire AGIRC-ARRCO.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Constructor for object RuleS21_G00_20_006_CCH_12.
     * @param modelAccessor
     */
    public RuleS21_G00_20_006_CCH_12(final StandardAccessor modelAccessor)
    {
        // The descriptions are looked up once; the field description later names a placeholder
        // subject when the block has no position-5 date.
        this.context = modelAccessor.getBlockDescription("S21.G00.20");
        this.subject = modelAccessor.getFieldDescription("S21.G00.20.006");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId()
    {
        return RuleS21_G00_20_006_CCH_12.ID;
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
     * Returns the position-5 field when it is a date field, otherwise null, including for a null
     * block; run uses it only on failure to choose the reported field.
     */
    private IMessageFieldDate getSubject(final IMessageBlock context)
    {
    	final IMessageBlock block = (IMessageBlock) context;
    	IMessageFieldDate subject = null;

		// Wrapping the block in a zero-or-one element stream turns a null block into a null
		// result.
		final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);

		@SuppressWarnings("cast")
		final Stream<IMessageFieldDate> path = blockStream.map((b) -> b.getField(5)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		subject = path.findFirst().orElse(null);

    	return subject;
    }

    /**
     * The synthesized subject is placed on the block's first line, which requires a non-null
     * block.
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
		// Each lookup below uses the same stream pattern, so an absent field or one of another
		// type leaves its variable null.
		IMessageFieldAlphanum organizationCode2 = null;

		final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);

		final Stream<IMessageFieldAlphanum> path = blockStream.map((b) -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		organizationCode2 = path.findFirst().orElse(null);
		IMessageFieldDate startDate1 = null;

		final Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);

		final Stream<IMessageFieldDate> path1 = blockStream1.map((b) -> b.getField(5)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		startDate1 = path1.findFirst().orElse(null);
		IMessageFieldDate endDate1 = null;

		final Stream<IMessageBlock> blockStream2 = block == null ? Stream.empty() : Stream.of(block);

		final Stream<IMessageFieldDate> path2 = blockStream2.map((b) -> b.getField(6)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		endDate1 = path2.findFirst().orElse(null);
    	IRuleResult ruleResult = null;

		Boolean result = false;

		// Unlike the month rule, this one has no presence guard on the dates: the year comparison
		// runs whenever the code with "AAR" appended is found across the two referenced columns,
		// and an unmatched code passes. For example, a start in December of one year and an end in
		// January of the next gives two different years, so the rule fails if the lookup matches.
		result = ExternalFunctions.isInExternalRefConcat("csv://NEODESP27-IVO-P27V01#1", "csv://NEODESP27-IVO-P27V01#3", BuiltinFunctions.concat(organizationCode2 == null ? null : organizationCode2, "AAR")) ? Operators.eq(BuiltinFunctions.yearFromDate(startDate1 == null ? null : startDate1), BuiltinFunctions.yearFromDate(endDate1 == null ? null : endDate1)) : true;
		if( result )
		{
			ruleResult = IRule.SUCCESS;
		}
		else
		{
			// With no position-5 date field to point at, a field with a null value is created from
			// the subject description and located on the block's first line.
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
        return "S21.G00.20.006/CCH-12";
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
