/*
 * Checks that when an S89.G00.89 block has a value in its alphanumeric field at index 6, the same
 * value appears among the candidate fields found from the block's parent. The candidates come from
 * a walk that goes up to the parent, down through the child lists at indexes 3, 1 and 6, and takes
 * field 0 of each block reached. The constructor looks up the descriptions once from the
 * StandardAccessor. run builds one stream per navigation step, reduces them to a single subject
 * value and a candidate list, and evaluates the rule. On failure it reports the found field, or a
 * new field placed at the block's first line when none exists.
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
 * Rubrique S89.G00.89.007/CCH-13
 * Vous avez renseigné un Numéro d'inscription au répertoire différent de celui déclaré dans la rubrique "Numéro d'inscription au répertoire - S21.G00.30.001".
 * Cette rubrique, si elle est renseignée, doit être valorisée à l'identique de la rubrique "Numéro d'inscription au répertoire - S21.G00.30.001"
 * de l'individu concerné.
 */
public class RuleS89_G00_89_007_CCH_13 implements IRuleWithId, StructureConstants {

    /**
     * The level of criticity of the rule
     */
    private final RuleCriticity ruleCriticity;
    /**
     * Block container of the rule
     */
    private final BlockDescription context;
    /**
     * Field linked to the rule
     */
    private final FieldDescription subject;
    /**
     * Factory for message elements
     */
    private final MessageElementFactory messageElementFactory;
    /**
     * Unique Id of the rule
     */
    public static final int ID = 619;

    /**
     * Message of the rule
     */
    public static final String MESSAGE = "Vous avez renseigné un Numéro d'inscription au répertoire différent de celui déclaré dans la rubrique \"Numéro d'inscription au répertoire - S21.G00.30.001\". Cette rubrique, si elle est renseignée, doit être valorisée à l'identique de la rubrique \"Numéro d'inscription au répertoire - S21.G00.30.001\" de l'individu concerné.";

    /**
     * Returned by getDeepestAncestor; in this rule it is looked up from S20.G00.05, not from the
     * rule's own block.
     */
    private final MessageElementDescription deepestAncestor;

    /**
     * Model accessor
     */
    private final StandardAccessor modelAccessor;

    /**
     * Every description is looked up here, so the accessor must already know S89.G00.89,
     * S89.G00.89.007 and S20.G00.05 when the rule is built; the severity is fixed to BLOCKING.
     */
    public RuleS89_G00_89_007_CCH_13(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.89");
        this.subject = modelAccessor.getFieldDescription("S89.G00.89.007");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Gets subject (if found)
     * @return null or found mpe
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock ctx) {
        // A null block gives an empty stream, so the method returns null instead of throwing; a
        // field at index 6 that is not alphanumeric is also treated as missing.
        Stream<IMessageBlock> localCtx = (ctx == null) ? Stream.empty() : Stream.of(ctx);
        final Stream<IMessageFieldAlphanum> result = localCtx
                .map(i -> i.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);

        return result.findFirst().orElse(null);
    }

    /**
     * Gets the subject best line number
     * @param ctx the found context
     * @return the first line of the context
     */
    private int getSubjectBestLineNumber(IMessageBlock ctx) {
        // Reads ctx without a null check; run calls it only in its failure branch, passing the
        // block being checked.
        return ctx.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock root = context;
        // Each navigation path starts from its own stream because a Java stream can be consumed
        // only once; findFirst uses this one up.
        final Stream<IMessageBlock> ctxFor0 = (context == null) ? Stream.empty() : Stream.of(context);
        final Stream<IMessageFieldAlphanum> resultOfFPath1 = ctxFor0
                .map(i -> i.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        // Null when the block is null, or when its field at index 6 is missing or not
        // alphanumeric; getSubject repeats this same lookup.
        final IMessageFieldAlphanum s89_G00_89_007 = resultOfFPath1.findFirst().orElse(null);
        // Collect every S21.G00.30.001 reachable from the parent block
        final Stream<IMessageBlock> ctxFor1 = (context == null) ? Stream.empty() : Stream.of(context);
        // Goes up to the block's parent; a block without a parent yields no candidates.
        final Stream<IMessageBlock> resultOfFPath2 = ctxFor1
                .map(i -> i.getParent())
                .filter(Objects::nonNull);
        final Stream<IMessageBlock> ctxFor2 = resultOfFPath2;
        // getBlock returns a collection of children, and flatMap makes sure every child is
        // visited, here and at indexes 1 and 6 below; a parent with two children at index 3, each
        // holding two at index 1, fans out to four blocks.
        final Stream<IMessageBlock> resultOfFPath3 = ctxFor2
                .map(i -> i.getBlock(3))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
        final Stream<IMessageBlock> ctxFor3 = resultOfFPath3;
        final Stream<IMessageBlock> resultOfFPath4 = ctxFor3
                .map(i -> i.getBlock(1))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
        final Stream<IMessageBlock> ctxFor4 = resultOfFPath4;
        final Stream<IMessageBlock> resultOfFPath5 = (ctxFor4 == null) ? Stream.empty() : ctxFor4
                .map(i -> i.getBlock(6))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
        final Stream<IMessageBlock> ctxFor5 = resultOfFPath5;
        final Stream<IMessageFieldAlphanum> resultOfFPath6 = ctxFor5
                .map(i -> i.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        // The candidates are collected into a list because Operators.some takes an Iterable; none
        // of the lazy streams above does any work until this collect runs.
        final Iterable<IMessageFieldAlphanum> s21_G00_30_001 = resultOfFPath6
                .collect(Collectors.toList());
        IRuleResult ruleResult = null;
        // The false default is overwritten by the evaluation below. When the subject is absent the
        // rule passes at once; otherwise it passes only if Operators.some finds a candidate equal
        // to it. For example, subject "ABC" with candidates ["XYZ","ABC"] passes, and with ["XYZ"]
        // fails.
        Boolean result = false;

        //Evaluate expression
        result = BuiltinFunctions.isPresent(s89_G00_89_007) ? Operators.some(s21_G00_30_001, new Predicate<IMessageFieldAlphanum>() {

            @Override
            public boolean test(final IMessageFieldAlphanum element) {
                // Both sides are cast to the raw IMessageField type to match the Operators.eq
                // overload used here.
                boolean result = Operators.eq((IMessageField) element, (IMessageField) s89_G00_89_007);
                return result;
            }
        }) : true;

        // A true result means the rule passed
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // Try to build a more precise localizer (and mpe) to use
            if (getSubject(context) == null) {
                // When there is no field at index 6 to point at, the factory creates one with the
                // subject's qualified id and a null value. A SequentialLocalizer places it at the
                // block's first line, so the failure still points to a line.
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                // Otherwise use the found mpe
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }

        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.89.007" + "/" + "CCH-13";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws, so callers must never ask this rule for its used data.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
