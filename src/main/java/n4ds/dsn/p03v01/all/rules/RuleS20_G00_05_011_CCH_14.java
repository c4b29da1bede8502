/*
 * Checks a block whose field at index 10 holds the event nature. When that value equals "07", the
 * block must have no contract blocks and no seniority blocks under it; otherwise the rule returns
 * a blocking failure. The constructor resolves the context, subject and ancestor descriptions once
 * from the model accessor. run reads the event nature, gathers both block lists by walking the
 * same child path, and folds everything into one boolean. On failure it reports against the
 * existing field, or against a value-less field built at the block's first line when that field is
 * absent.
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS20_G00_05_011_CCH_14 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Fixed identifier returned by getUniqueId, separate from the textual code returned by
     * getCode.
     */
    public static final int ID = 38;

    /**
     * Text attached unchanged to every RuleFailure this rule produces; nothing is substituted into
     * it.
     */
    public static final String MESSAGE = "Vous avez déclaré un contrat (S21.G00.40) ou une ancienneté (S21.G00.86) alors que vous avez renseigné une nature de l'événement déclencheur du signalement (S20.G00.05.011) avec la valeur \"07 - Changement de tiers déclarant ou changement de logiciel déclaratif\". Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS20_G00_05_011_CCH_14(final StandardAccessor modelAccessor) {

        this.context = modelAccessor.getBlockDescription("S20.G00.05");
        this.subject = modelAccessor.getFieldDescription("S20.G00.05.011");
        // Kept so run can build a placeholder subject field when the checked field is missing from
        // the block.
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        // Every result from this rule carries blocking criticity; getCriticity only returns this
        // value.
        ruleCriticity = RuleCriticity.BLOCKING;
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
     * Reads the field at index 10 of the given block, the same read run performs for the event
     * nature. A null block, a missing field, or a field that is not alphanumeric all yield null,
     * and run uses that null to decide whether it must build a placeholder subject.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> eventNatureStream =
                ctxtStream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance)
                        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        return eventNatureStream.findFirst().orElse(null);
    }

    /**
     * Position given to a placeholder subject: the block's first line. The block must be non-null
     * when this is called.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;
        // Both branches of the check below assign either SUCCESS or a RuleFailure, so run never
        // returns this initial null.
        IRuleResult ruleResult = null;
        {
            final IMessageBlock localCtxt = root;
            IMessageFieldAlphanum eventNature;
            {
                final IMessageBlock ctxt1 = localCtxt;
                // Wrapping the block in a zero- or one-element stream lets a null context flow
                // through as empty instead of throwing.
                final Stream<IMessageBlock> ctxtStream = ctxt1 == null ? Stream.empty() : Stream.of(ctxt1);
                final Stream<IMessageFieldAlphanum> eventNatureStream =
                        ctxtStream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance)
                                .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                eventNature = eventNatureStream.findFirst().orElse(null);
            }

            Iterable<IMessageBlock> contracts;
            {
                final IMessageBlock ctxt1 = localCtxt;
                final Stream<IMessageBlock> ctxtStream = ctxt1 == null ? Stream.empty() : Stream.of(ctxt1);
                // Walks the child path from the context: the blocks at index 3, then index 1 of
                // each, then index 6, then index 2. Each getBlock returns a collection that is
                // flattened, and null entries are dropped at every level. For example, two
                // first-level blocks that each hold one block at every following level yield two
                // contracts.
                final Stream<IMessageBlock> s21G00_06Stream =
                        ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
                final Stream<IMessageBlock> s21G00_11Stream =
                        s21G00_06Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
                final Stream<IMessageBlock> s21G00_30Stream = s21G00_11Stream == null ? Stream.empty()
                        : s21G00_11Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
                final Stream<IMessageBlock> s21G00_40Stream =
                        s21G00_30Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
                // Collected into a list because a stream can be consumed only once, and isAbsent
                // needs a finished Iterable.
                contracts = s21G00_40Stream.collect(Collectors.toList());
            }

            Iterable<IMessageBlock> seniorities;
            {
                final IMessageBlock ctxt1 = localCtxt;
                final Stream<IMessageBlock> ctxtStream = ctxt1 == null ? Stream.empty() : Stream.of(ctxt1);
                final Stream<IMessageBlock> s21G00_06Stream =
                        ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
                final Stream<IMessageBlock> s21G00_11Stream =
                        s21G00_06Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
                final Stream<IMessageBlock> s21G00_30Stream = s21G00_11Stream == null ? Stream.empty()
                        : s21G00_11Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
                // Uses the same first three levels as the contract walk, but the last step takes
                // index 4 instead of 2.
                final Stream<IMessageBlock> s21G00_86Stream =
                        s21G00_30Stream.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
                seniorities = s21G00_86Stream.collect(Collectors.toList());
            }

            Boolean result = false;
            // Only the value "07" constrains the lists. With "07", one contract and no seniority,
            // isAbsent(contracts) is false, so result is false and the rule fails. Any other value
            // yields true without looking at the lists.
            result = Operators.eq((IMessageField) eventNature, "07") ? BuiltinFunctions.isAbsent(contracts)
                    && BuiltinFunctions.isAbsent(seniorities) : true;
            if (result) {
                ruleResult = IRule.SUCCESS;
            } else {
                // When the field is missing, a field with a null value is created under the
                // subject's qualified id and placed at the block's first line. This lets the
                // failure still point to a location in the message.
                if (getSubject(context) == null) {
                    final IMessageField<?> subject =
                            (IMessageField<?>) this.messageElementFactory.createMessageField(
                                    this.getSubject().getFullQualifiedId(), null,
                                    new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
                    ruleResult = new RuleFailure(this, subject, context, MESSAGE);
                } else {
                    ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
                }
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
        // Textual rule code reported alongside the numeric ID.
        return "S20.G00.05.011/CCH-14";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws, so no caller can obtain the list of data this rule reads.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
