/*
 * Rejects a block whose child blocks (the list from getBlock(6), labelled S21.G00.70) contain two
 * entries sharing the same values for fields 004, 005 and 013. run collects the child blocks once,
 * then compares every ordered pair of distinct entries through the single-field readers
 * s21_G00_70_004From, s21_G00_70_005From and s21_G00_70_013From. When a pair matches, it builds a
 * blocking RuleFailure carrying MESSAGE. That failure is attached to the first 013 field that
 * getSubject(IMessageBlock) finds, or to a field created at the block's first line when there is
 * none.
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

public class RuleS21_G00_70_013_CCH_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 464;

    /**
     * Failure text for every RuleFailure this rule builds; in French, it says several S21.G00.70
     * sub-groups share the same 004/005/013 triplet within one contract.
     */
    public static final String MESSAGE = 
"Vous avez renseigné plusieurs sous-groupes \"Affiliation Prévoyance - S21.G00.70\" avec le même triplet \"Code option retenue par le salarié - S21.G00.70.004\", \"Code population de rattachement - S21.G00.70.005\" et \"Identifiant technique Adhésion - S21.G00.70.013\". Ceci n'est pas admis pour un même contrat.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Resolves all model descriptions once from the accessor; the context is block S21.G00.40 and
     * the subject is field S21.G00.70.013, whose fully qualified id names any placeholder field
     * created on failure.
     */
    public RuleS21_G00_70_013_CCH_12(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.40");
        subject = modelAccessor.getFieldDescription("S21.G00.70.013");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns a lazy Iterable over the alphanumeric field at index 8 of each non-null child block
     * from getBlock(6); a null context gives an empty Iterable, never null. The Iterable wraps a
     * single stream, so a second iterator() call on the same returned object throws
     * IllegalStateException; run therefore calls this method again for each iterator it takes.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
        IMessageBlock scope = context;
        Iterable<IMessageFieldAlphanum> s21_G00_70_013 = null;
        Stream<IMessageBlock> scopeStream = scope == null ? Stream.empty() : Stream.of(scope);
        Stream<IMessageBlock> s21_G00_70Blocks = scopeStream == null ? Stream.empty() : scopeStream.map((IMessageBlock b) -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_70_013Stream = s21_G00_70Blocks.map((IMessageBlock b) -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_70_013 = s21_G00_70_013Stream::iterator;
        return s21_G00_70_013;
    }

    /**
     * Location for a placeholder subject field: the context block's first line. context must not
     * be null, since getFirstLine is called on it directly.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        IMessageBlock scope = context;
        int lineNumber = scope.getFirstLine();
        Stream<IMessageBlock> scopeStream = scope == null ? Stream.empty() : Stream.of(scope);
        return lineNumber;
    }

    /**
     * Reads field index 0 (labelled 004) of one block, returning it only when it is an
     * IMessageFieldAlphanum; a null block, a missing field or a field of another type all give
     * null.
     */
    private IMessageFieldAlphanum s21_G00_70_004From(IMessageBlock scope) {
        IMessageFieldAlphanum s21_G00_70_004 = null;
        Stream<IMessageBlock> scopeStream = scope == null ? Stream.empty() : Stream.of(scope);
        Stream<IMessageFieldAlphanum> s21_G00_70_004Stream = scopeStream.map((IMessageBlock b) -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_70_004 = s21_G00_70_004Stream.findFirst().orElse(null);
        return s21_G00_70_004;
    }

    /**
     * Same lookup as the 004 reader, for field index 1 (labelled 005).
     */
    private IMessageFieldAlphanum s21_G00_70_005From(IMessageBlock scope) {
        IMessageFieldAlphanum s21_G00_70_005 = null;
        Stream<IMessageBlock> scopeStream = scope == null ? Stream.empty() : Stream.of(scope);
        Stream<IMessageFieldAlphanum> s21_G00_70_005Stream = scopeStream.map((IMessageBlock b) -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_70_005 = s21_G00_70_005Stream.findFirst().orElse(null);
        return s21_G00_70_005;
    }

    /**
     * Same lookup for field index 8 (labelled 013), applied to one block rather than to all
     * children.
     */
    private IMessageFieldAlphanum s21_G00_70_013From(IMessageBlock scope) {
        IMessageFieldAlphanum s21_G00_70_013 = null;
        Stream<IMessageBlock> scopeStream = scope == null ? Stream.empty() : Stream.of(scope);
        Stream<IMessageFieldAlphanum> s21_G00_70_013Stream = scopeStream.map((IMessageBlock b) -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_70_013 = s21_G00_70_013Stream.findFirst().orElse(null);
        return s21_G00_70_013;
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock scope = context;
        IMessageBlock rootBlock = scope;
        Stream<IMessageBlock> scopeStream = scope == null ? Stream.empty() : Stream.of(scope);
        // Child blocks at index 6 with nulls dropped, collected into a list because the pairwise
        // check iterates it once per left element, which a single stream could not do.
        Stream<IMessageBlock> s21_G00_70Stream = scopeStream == null ? Stream.empty() : scopeStream.map((IMessageBlock b) -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_70 = s21_G00_70Stream.collect(Collectors.toList());
        Stream<IMessageBlock> scopeStream1 = scope == null ? Stream.empty() : Stream.of(scope);
        Stream<IMessageBlock> s21_G00_70Blocks = scopeStream1 == null ? Stream.empty() : scopeStream1.map((IMessageBlock b) -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_70_013Stream = s21_G00_70Blocks.map((IMessageBlock b) -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_70_013 = s21_G00_70_013Stream.collect(Collectors.toList());
        Stream<IMessageBlock> scopeStream2 = scope == null ? Stream.empty() : Stream.of(scope);
        Stream<IMessageBlock> s21_G00_70Blocks1 = scopeStream2 == null ? Stream.empty() : scopeStream2.map((IMessageBlock b) -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_70_004Stream = s21_G00_70Blocks1.map((IMessageBlock b) -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_70_004 = s21_G00_70_004Stream.collect(Collectors.toList());
        Stream<IMessageBlock> scopeStream3 = scope == null ? Stream.empty() : Stream.of(scope);
        Stream<IMessageBlock> s21_G00_70Blocks2 = scopeStream3 == null ? Stream.empty() : scopeStream3.map((IMessageBlock b) -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_70_005Stream = s21_G00_70Blocks2.map((IMessageBlock b) -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_70_005 = s21_G00_70_005Stream.collect(Collectors.toList());
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Every pair of distinct S21.G00.70 blocks must differ on the 004/005/013 triplet
        result = Operators.every(s21_G00_70, new Predicate<IMessageBlock>() {

            @Override
            public boolean test(IMessageBlock left) {
                // Inner pass over the same list, so each unordered pair is tested in both orders
                // and the left-side presence tests below are applied from each side.
                boolean result = Operators.every(s21_G00_70, new Predicate<IMessageBlock>() {

                    @Override
                    public boolean test(IMessageBlock right) {
                        // Same object means no conflict; otherwise the pair passes if neq finds
                        // the 013 fields different, or if 004 or 005 tells them apart. A field
                        // matches when the left value is present and eq to the right, or when the
                        // left is absent and the right is not present. Example: equal 013 and 004,
                        // left 005 absent, right 005 present passes, because the absent branch
                        // needs the right value absent too.
                        boolean result = (left != right ? Operators.neq((IMessageField) s21_G00_70_013From(left), (IMessageField) s21_G00_70_013From(right)) || (!BuiltinFunctions.isPresent(s21_G00_70_004From(left)) || !Operators.eq((IMessageField) s21_G00_70_004From(left), (IMessageField) s21_G00_70_004From(right)) || (!BuiltinFunctions.isPresent(s21_G00_70_005From(left)) || !Operators.eq((IMessageField) s21_G00_70_005From(left), (IMessageField) s21_G00_70_005From(right))) && (!BuiltinFunctions.isAbsent(s21_G00_70_005From(left)) || BuiltinFunctions.isPresent(s21_G00_70_005From(right)))) && (!BuiltinFunctions.isAbsent(s21_G00_70_004From(left)) || BuiltinFunctions.isPresent(s21_G00_70_004From(right)) || (!BuiltinFunctions.isPresent(s21_G00_70_005From(left)) || !Operators.eq((IMessageField) s21_G00_70_005From(left), (IMessageField) s21_G00_70_005From(right))) && (!BuiltinFunctions.isAbsent(s21_G00_70_005From(left)) || BuiltinFunctions.isPresent(s21_G00_70_005From(right)))) : true);
                        return result;
                    }
                });
                return result;
            }
        });
        // On success the shared IRule.SUCCESS is returned and no subject lookup is done.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
        } else {
            // The first 013 field among all children marks the failure, whichever pair matched;
            // hasNext and next each come from a fresh getSubject call, so they run on separate
            // iterators.
            IMessageField<?> subject = getSubject(context).iterator().hasNext() ? (IMessageField) getSubject(context).iterator().next() : null;
            if (subject == null) {
                // No child has an alphanumeric 013 field, so a null-valued field is created under
                // the subject id at the context's first line to give the failure a location.
                subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.70.013/CCH-12";
    }

    public List<FieldDescription> getUsedData() {
        // Callers must not use this; it always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
