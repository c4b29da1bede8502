/*
 * Checks one S21.G00.20 block: when the fields at positions 5 and 6 both hold dates and the
 * position-0 code with the suffix "URS" is found by the external reference lookup, the two dates
 * must fall in the same month. The constructor resolves the model descriptions and sets the
 * criticity, and the engine then calls run once per block. run reads the three fields, evaluates
 * the condition and returns either the shared success result or a RuleFailure carrying MESSAGE.
 * That failure is attached to the position-5 field, or to a synthesized empty field when the block
 * lacks it.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_20_006_CCH_11 implements IRuleWithId, StructureConstants
{
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 104;
    public static final String MESSAGE = "Votre déclaration porte un ordre de télérèglement portant sur plusieurs mois civils. Ceci n'est pas admis dans le cadre d'un versement à une caisse Urssaf.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Constructor for object RuleS21_G00_20_006_CCH_11.
     * @param modelAccessor
     */
    public RuleS21_G00_20_006_CCH_11(final StandardAccessor modelAccessor)
    {
        // The descriptions are resolved once here; getContext reports the block description, and
        // run uses the field description to synthesize a placeholder subject.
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
        return RuleS21_G00_20_006_CCH_11.ID;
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
     * Returns the position-5 field as a date field, or null when the block is null, the field is
     * absent or it is not a date field; run uses this to pick where a failure is attached.
     */
    private IMessageFieldDate getSubject(final IMessageBlock context)
    {
    	final IMessageBlock block = (IMessageBlock) context;
    	IMessageFieldDate subject = null;

		// A zero-or-one element stream lets a null block fall through to null instead of throwing.
		final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);

		@SuppressWarnings("cast")
		final Stream<IMessageFieldDate> path = blockStream.map((b) -> b.getField(5)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		subject = path.findFirst().orElse(null);

    	return subject;
    }

    /**
     * The block's first line locates a synthesized subject; context must be non-null here.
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
		// The three lookups below repeat the same null-tolerant stream pattern, so a missing or
		// wrongly typed field leaves its variable null rather than raising an exception.
		IMessageFieldDate startDate1 = null;

		final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);

		final Stream<IMessageFieldDate> path = blockStream.map((b) -> b.getField(5)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		startDate1 = path.findFirst().orElse(null);
		IMessageFieldDate endDate1 = null;

		final Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);

		final Stream<IMessageFieldDate> path1 = blockStream1.map((b) -> b.getField(6)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		endDate1 = path1.findFirst().orElse(null);
		IMessageFieldAlphanum organizationCode1 = null;

		final Stream<IMessageBlock> blockStream2 = block == null ? Stream.empty() : Stream.of(block);

		final Stream<IMessageFieldAlphanum> path2 = blockStream2.map((b) -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		organizationCode1 = path2.findFirst().orElse(null);
    	IRuleResult ruleResult = null;

		Boolean result = false;

		// If either date is absent, the rule passes. Otherwise, when the code with "URS" appended
		// is found across the two referenced columns, the result is whether both dates share a
		// month; when it is not found, the rule passes. For example, a start on the 15th of one
		// month and an end on the 10th of the next month fails only if the lookup matches.
		result = BuiltinFunctions.isPresent(startDate1) && BuiltinFunctions.isPresent(endDate1) ? ExternalFunctions.isInExternalRefConcat("csv://NEODESP27-IVO-P27V01#1", "csv://NEODESP27-IVO-P27V01#3", BuiltinFunctions.concat(organizationCode1 == null ? null : organizationCode1, "URS")) ? BuiltinFunctions.sameMonth(startDate1 == null ? null : startDate1, endDate1 == null ? null : endDate1) : true : true;
		if( result )
		{
			ruleResult = IRule.SUCCESS;
		}
		else
		{
			// Without a position-5 date field, a field with a null value is created from the
			// subject description at the block's first line, so the failure still points to a
			// line.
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
        return "S21.G00.20.006/CCH-11";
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
