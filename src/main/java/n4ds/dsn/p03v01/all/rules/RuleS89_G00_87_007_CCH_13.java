/*
 * Blocking check on an S89.G00.87 block that compares its alphanumeric field at index 6 with
 * values gathered elsewhere in the message. run climbs to the block's parent and walks down
 * through the child groups at indices 3, 1 and 6. It collects field 0 of every block reached. If
 * BuiltinFunctions.isPresent reports the index-6 field present, the rule passes only when
 * Operators.some accepts the collected values with a predicate comparing each one to it by
 * Operators.eq; otherwise it passes outright. Failures report the field found by getSubject, or a
 * null-valued placeholder at the block's first line when there is none.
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

@SuppressWarnings("Duplicates")
public class RuleS89_G00_87_007_CCH_13 implements IRuleWithId, StructureConstants
{
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 594;
    public static final String MESSAGE = "Vous avez renseign\u00e9 un Num\u00e9ro d'Inscription au R\u00e9pertoire diff\u00e9rent de celui d\u00e9clar\u00e9 dans la rubrique \"Num\u00e9ro d'inscription au r\u00e9pertoire - S21.G00.30.001\". Cette rubrique, si elle est renseign\u00e9e, doit \u00eatre valoris\u00e9e \u00e0 l'identique de la rubrique \"Num\u00e9ro d'inscription au r\u00e9pertoire - S21.G00.30.001\" de l'individu concern\u00e9.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS89_G00_87_007_CCH_13(StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription("S89.G00.87");
        this.subject = modelAccessor.getFieldDescription("S89.G00.87.007");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Unlike context, this is S20.G00.05, the name the run gives the parent level it climbs to
        // before descending.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId()
    {
        return ID;
    }

    public BlockDescription getContext()
    {
        return this.context;
    }

    public FieldDescription getSubject()
    {
        return this.subject;
    }

    @SuppressWarnings("unused")
    private IMessageFieldAlphanum getSubject(IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s89_G00_87_007 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s89_G00_87_007Stream = ctxtStream.map(b -> b.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s89_G00_87_007 = s89_G00_87_007Stream.findFirst().orElse(null);
        return s89_G00_87_007;
    }

    @SuppressWarnings("unused")
    private int getSubjectBestLineNumber(IMessageBlock context)
    {
        // Throws if context is null. It is reached only in a failure branch that also needs a
        // block to report against.
        return context.getFirstLine();
    }

	@SuppressWarnings({"unused","Convert2Lambda","Anonymous2MethodRef"})
    @Override
    public IRuleResult run(IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // Separate stream for the subject lookup. The parent walk below needs its own stream,
        // since each stream is consumed once.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s89_G00_87_007Stream = ctxtStream.map(b -> b.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s89_G00_87_007 = s89_G00_87_007Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Each hop drops nulls, so a block with no parent leaves every later stream empty and the
        // collected list empty.
        Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream1.map(b -> b.getParent())
                .filter(Objects::nonNull);
        // getBlock returns a collection per block. flatMap merges the index-3 children of all
        // parents into one stream, and the next hop does the same for index 1.
        Stream<IMessageBlock> _s21_G00_06Stream = _s20_G00_05Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream)
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream == null ? Stream.empty()
                : _s21_G00_11Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
        // Only field 0 of those blocks is kept, and only when it is alphanumeric. A block whose
        // field 0 is missing contributes nothing.
        Stream<IMessageFieldAlphanum> s21_G00_30_001Stream = _s21_G00_30Stream.map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        // Collected into a list because Operators.some takes an Iterable. Collecting also runs the
        // whole lazy chain once, here.
        Iterable<IMessageFieldAlphanum> s21_G00_30_001 = s21_G00_30_001Stream.collect(Collectors.toList());
        IRuleResult ruleResult = null;
        Boolean result = false;

                // For example, with the subject holding "A" and collected values "B" and "A", the
                // predicate is true for the second candidate. Whether any candidate matches
                // therefore decides the result.
                result = BuiltinFunctions.isPresent(s89_G00_87_007)?Operators.some(s21_G00_30_001,  new Predicate<IMessageFieldAlphanum>() {
                    @Override
                    public boolean test(IMessageFieldAlphanum candidate)
                    {
                        boolean result = Operators.eq((IMessageField) candidate, (IMessageField) s89_G00_87_007);
                        return result;
                    }
                }):true;
                if(result) {
                    ruleResult = IRule.SUCCESS;
                } else if(getSubject(context) == null) {
                    IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                    ruleResult = new RuleFailure(this, subject, context, MESSAGE);
                } else {
                    ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
                }

        return ruleResult;
    }

    public RuleCriticity getCriticity()
    {
        return this.ruleCriticity;
    }

	@Override
    public String getCode()
    {
        return "S89.G00.87.007/CCH-13";
    }

    public List<FieldDescription> getUsedData()
    {
        // Any call throws, so callers must not use this method on this rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor()
    {
        return this.deepestAncestor;
    }

}
