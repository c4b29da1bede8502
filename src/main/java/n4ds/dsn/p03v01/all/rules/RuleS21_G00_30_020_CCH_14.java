/*
 * Checks that no temporary number (field 19 of the S21.G00.30 blocks) appears twice in a whole
 * declaration, running once per S20.G00.05 root block. getSubject walks down from the root through
 * the child lists at indexes 3, 1 and 6 and lazily streams every alphanumeric field 19 it finds.
 * run hands that sequence to unique, which stops at the first repeated value and returns that
 * field as the failure subject. The sequence is built fresh on each run call and can be traversed
 * only once.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The declared temporary technical number must be unique within the declaration
 */
public class RuleS21_G00_30_020_CCH_14 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public final static int ID = 26;
    public final static String MESSAGE = "Dans une même déclaration, vous avez renseigné au moins deux fois un même numéro technique temporaire. Ceci n'est pas admis.";
    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    /**
     * Qualified ids of the data this rule reads, kept as a constant while getUsedData itself
     * refuses to answer.
     */
    public final static String[] USED_DATA = {
        "S21.G00.30.020",
        "S20.G00.05"
    };

    public RuleS21_G00_30_020_CCH_14(StandardAccessor modelAccessor) {
        // The context is the declaration root rather than a single S21.G00.30 block, because
        // duplicates can only be found by comparing blocks across the whole declaration.
        this.context = modelAccessor.getBlockDescription("S20.G00.05");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.020");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.30.020/CCH-14";
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Every child at each of the three levels is visited, not only the first, so all S21.G00.30
     * blocks of the declaration are included; null entries are dropped at each level.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
        Iterable<IMessageFieldAlphanum> subject = null;
        Stream<IMessageBlock> contextStream = context == null ? Stream.empty() : Stream.of(context);
        Stream<IMessageFieldAlphanum> fieldStream = contextStream
            .map(block -> block.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull)
            .map(block -> block.getBlock(1))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull)
            .map(block -> block.getBlock(6))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull)
            .map(block -> block.getField(19))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        // The Iterable is backed by a single stream, so only its first iterator() call works. A
        // second call throws IllegalStateException because a Java stream cannot be traversed
        // twice.
        subject = fieldStream::iterator;

        return subject;
    }

    private int getSubjectBestLineNumber(IMessageBlock context) {
        int lineNumber = context.getFirstLine();

        Stream<IMessageBlock> streamStopper1 = Stream.of(context)
            .map(block -> block.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);

        if (streamStopper1 != null) {
            lineNumber = streamStopper1
                .map(block -> block.getFirstLine())
                .findFirst().orElse(lineNumber);
        }

        Stream<IMessageBlock> streamStopper2 = Stream.of(context)
            .map(block -> block.getBlock(3))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull)
            .map(block -> block.getBlock(1))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);

        if (streamStopper2 != null) {
            lineNumber = streamStopper2
                .map(block -> block.getFirstLine())
                .findFirst().orElse(lineNumber);
        }
        return lineNumber;
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IRuleResult ruleResult = null;
        final IMessageBlock data = context;
        final IMessageBlock context2 = data;
        // Values are compared in document order across the whole declaration, so the second
        // occurrence of a repeated number is the one reported.
        final IMessageFieldAlphanum unique = unique(getSubject(context));
        if(unique!=null) {
            // Only the first duplicate is reported, even when several values repeat.
            ruleResult = new RuleFailure(this, (IMessageField)unique, context2, MESSAGE);
        }
        else {
            ruleResult = IRule.SUCCESS;
        }
        return ruleResult;
    }

    /** Returns the first field whose value has already been seen, or null if all values are distinct. */
    private IMessageFieldAlphanum unique(final Iterable<? extends IMessageFieldAlphanum> iterable) {
        // A null iterable is treated as having no values, so run reports success, as it does for
        // an empty one.
        if(iterable != null) {
            final Set<String> set = new HashSet<String>();
            for(final IMessageFieldAlphanum elem : iterable) {
                // HashSet.add returns false for a value already held, so matching is exact and
                // case-sensitive, and two null values also count as a duplicate. Example: values
                // A, B, A add A and B, then the second A is rejected and its field is returned.
                if(!set.add((String)elem.getValue())) {
                    return elem;
                }
            }
        }
        return null;
    }
}
