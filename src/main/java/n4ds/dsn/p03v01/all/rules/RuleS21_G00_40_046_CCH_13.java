/*
 * Verifies that a value present in the index-42 field of an S21.G00.40 block is backed by a
 * matching block elsewhere in the message. run reads that field, climbs four parent levels from
 * the block, gathers the child blocks returned by getBlock(4) on that ancestor, and asks whether
 * any of them holds an equal value in its index-0 field. An absent field passes outright; a
 * present value with no match yields a blocking RuleFailure on the field, or on a placeholder at
 * the block's first line when the field cannot be read. Id 257, the code and the descriptions are
 * fixed at construction.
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

/**
 * Règle S21.G00.40.046/CCH-13
 */
public class RuleS21_G00_40_046_CCH_13 implements IRuleWithId, StructureConstants
{

    /**
     * Like the other final fields, set once in the constructor and never changed by run.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 257;

    /**
     * run repeats this text as literals in both failure branches, so edits must keep all copies in
     * step.
     */
    public static final String MESSAGE = "Vous avez renseigné un identifiant d'établissement utilisateur sans déclarer un établissement utilisateur associé (« Lieu de travail ou établissement utilisateur - S21.G00.85 »)."; // $NON-NLS-1$

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Resolves descriptions once; criticity is BLOCKING for every result.
     */
    public RuleS21_G00_40_046_CCH_13(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S21.G00.40"); // $NON-NLS-1$
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.046"); // $NON-NLS-1$
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Unlike the context and subject, the deepest ancestor is S20.G00.05, because run reads
        // blocks above its own context block.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId()
    {
        return ID;
    }

    @Override
    public BlockDescription getContext()
    {
        return context;
    }

    @Override
    public FieldDescription getSubject()
    {
        return this.subject;
    }

    /**
     * Null block, missing field or non-alphanumeric field all give null, which steers run toward
     * the placeholder branch.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_40_046 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_046Stream =
            ctxtStream.map(b -> b.getField(42)).filter(IMessageFieldAlphanum.class::isInstance) //
                .map(IMessageFieldAlphanum.class::cast) //
                .filter(java.util.Objects::nonNull);
        s21_G00_40_046 = s21_G00_40_046Stream.findFirst().orElse(null);
        return s21_G00_40_046;
    }

    /**
     * The first line of the block stands in for a position when the field itself is missing.
     */
    private int getSubjectBestLineNumber(IMessageBlock context)
    {
        return context.getFirstLine();
    }

    /**
     * Reads the index-0 field of one candidate block with the same null-tolerant stream, giving
     * null when the block is null or the field is missing or not alphanumeric; called once per
     * candidate inside the predicate in run.
     */
    private IMessageFieldAlphanum s21_G00_85_001From(IMessageBlock ctxt)
    {
        IMessageFieldAlphanum s21_G00_85_001 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_85_001Stream =
            ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance) //
                .map(IMessageFieldAlphanum.class::cast) //
                .filter(java.util.Objects::nonNull);
        s21_G00_85_001 = s21_G00_85_001Stream.findFirst().orElse(null);
        return s21_G00_85_001;
    }

    @Override
    public IRuleResult run(IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_046Stream =
            ctxtStream.map(b -> b.getField(42)).filter(IMessageFieldAlphanum.class::isInstance) //
                .map(IMessageFieldAlphanum.class::cast) //
                .filter(java.util.Objects::nonNull);
        // This local value is the one compared against each candidate, and its presence decides
        // whether the match is required at all.
        IMessageFieldAlphanum s21_G00_40_046 = s21_G00_40_046Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream_1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        
        // Four getParent steps, each filtering out a null parent, so a chain shorter than four
        // levels leaves the stream, and the candidate list below, empty instead of throwing.
        Stream<IMessageBlock> _s21_G00_30Stream = ctxtStream_1.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        // getBlock(4) on the ancestor returns a collection; flatMap turns all of them into one
        // stream of candidate blocks, dropping null entries.
        Stream<IMessageBlock> s21_G00_85Stream =
            _s20_G00_05Stream == null ? Stream.empty() : _s20_G00_05Stream.map(b -> b.getBlock(4)).flatMap(Collection::stream)  //
                .filter(java.util.Objects::nonNull);
        // Collected into a list, which is the Iterable form Operators.some takes.
        Iterable<IMessageBlock> s21_G00_85 = s21_G00_85Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream_2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        
        Stream<IMessageBlock> _s21_G00_30Stream_1 = ctxtStream_2.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream_1 = _s21_G00_30Stream_1.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream_1 = _s21_G00_11Stream_1.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream_1 = _s21_G00_06Stream_1.map(b -> b.getParent()).filter(java.util.Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_85Stream =
            _s20_G00_05Stream_1 == null ? Stream.empty() : _s20_G00_05Stream_1.map(b -> b.getBlock(4)).flatMap(Collection::stream)  //
                .filter(java.util.Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_85_001Stream =
            _s21_G00_85Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance) //
                .map(IMessageFieldAlphanum.class::cast) //
                .filter(java.util.Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_85_001 = s21_G00_85_001Stream.collect(Collectors.toList());

        IRuleResult ruleResult = null;
        // Condition
        Boolean result = Boolean.FALSE;
        // Example: index 42 = "A" with candidates whose index-0 values are "B" then "A" gives true
        // at the second block and success; candidates holding only "B" give false and a failure.
        // An absent index-42 field skips the search and gives true.
        result = BuiltinFunctions.isPresent(s21_G00_40_046) ? Operators.some(s21_G00_85, new Predicate<IMessageBlock>()
            {

                @Override
                public boolean test(IMessageBlock block)
                {
                    // Each candidate's index-0 field is read afresh and compared to the context
                    // field with Operators.eq.
                    boolean result = Operators.eq(s21_G00_85_001From(block), s21_G00_40_046);
                    return result;
                }
            }) : true;
        // Consequence
        if (!result)
        {
            // Looked up again, so the failure points at the real field whenever getSubject can
            // read it.
            if (getSubject(context) == null)
            {
                // Placeholder carries the subject's fully qualified id, a null value and the first
                // line of the block, so the failure still has a position.
                IMessageField<?> tmpMsgField = messageElementFactory.createMessageField(
                    getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult =
                    new RuleFailure(this, tmpMsgField, context, "Vous avez renseigné un identifiant d'établissement utilisateur sans déclarer un établissement utilisateur associé (« Lieu de travail ou établissement utilisateur - S21.G00.85 »).");
            }
            else
            {
                ruleResult =
                    new RuleFailure(this, getSubject(context), context, "Vous avez renseigné un identifiant d'établissement utilisateur sans déclarer un établissement utilisateur associé (« Lieu de travail ou établissement utilisateur - S21.G00.85 »).");
            }
        }
        else
        {
            // Either the field was absent or some candidate block matched it.
            ruleResult = IRule.SUCCESS;
        }
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity()
    {
        return ruleCriticity;
    }

    @Override
    public String getCode()
    {
        // Gives S21.G00.40.046/CCH-13, the subject identifier followed by the check name.
        return "S21.G00.40.046/" + "CCH-13"; // $NON-NLS-1$
    }

    @Override
    public List<FieldDescription> getUsedData()
    {
        // This rule offers no list of used data: the call always throws
        // UnsupportedOperationException.
        throw new java.lang.UnsupportedOperationException("shouldn't be used"); // $NON-NLS-1$
    }

    @Override
    public MessageElementDescription getDeepestAncestor()
    {
        return deepestAncestor;
    }

}
