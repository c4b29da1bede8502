/*
 * Implements a blocking validation rule, run on one message block, that reads the first two fields
 * of that block's grandparent. When both fields are present and the first equals "08", it requires
 * exactly one of two block collections to hold a single block while the other is absent. The first
 * collection is the child blocks at index 6 of the context, and the second is the blocks at index
 * 10 of the grandparent. The constructor resolves descriptions from the StandardAccessor once, and
 * run rebuilds the parent chain several times because each stream can be used only once. On
 * failure, run reports against the grandparent's first field, or against a field it creates at the
 * best line it can find when that field is missing.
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
 * Identified by ID 19 and by the code from getCode; getContext, getSubject and getDeepestAncestor
 * hand back the descriptions resolved in the constructor.
 */
public class RuleS20_G00_05_001_CCH_11 implements IRuleWithId, StructureConstants {
    /**
     * Criticity of the rule implemented by RuleS20_G00_05_001_CCH_11.
     */
    private final RuleCriticity ruleCriticity;
    /**
     * Context (block) of the rule implemented by RuleS20_G00_05_001_CCH_11.
     */
    private final BlockDescription context;
    /**
     * Subject (IF) of the rule implemented by RuleS20_G00_05_001_CCH_11.
     */
    private final FieldDescription subject;
    /**
     * Message element factory to create objects of the rule
     * implemented by RuleS20_G00_05_001_CCH_11.
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Numerical id of the rule implemented by RuleS20_G00_05_001_CCH_11.
     */
    public static final int ID = 19;

    /**
     * Message of the rule implemented by RuleS20_G00_05_001_CCH_11.
     */
    public static final String MESSAGE =
            "Vous n'avez déclaré aucun bloc \"Individu - S21.G00.30\" ou \"Individu non salarié - S89.G00.91\"" +
            " pour un \"08 - Signalement Amorçage des données variables\". Ceci n\u2019est pas admis.";
    /**
     * Model gives us information about "brotherhood" of different message elements (which one
     * is the deepest ancestor of all the brothers). In this message element familly, the deepest
     * is a block.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Looks up each description by its identifier string in the given accessor, so the accessor
     * must know S21.G00.11, S20.G00.05.001 and S20.G00.05; run later uses the factory built here
     * to create a placeholder subject field.
     */
    public RuleS20_G00_05_001_CCH_11(
            final StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.11");
        subject = modelAccessor.getFieldDescription("S20.G00.05.001");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Only handed back through getDeepestAncestor; run does not read it.
        deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        // Fixed at BLOCKING for every instance; getCriticity returns it unchanged.
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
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
     * Get the IF which is one path ancestor of the target message element.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        final IMessageBlock ctxt = context;

        IMessageFieldAlphanum s20_G00_05_001 = null;

        // A null context gives an empty stream, so the method returns null instead of throwing.
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Climbs two levels, to the parent and then the parent's parent; a missing link at either
        // level empties the stream, and the method returns null.
        final Stream<IMessageBlock> s21_G00_0611Stream = ctxtStream.map(ctxt0 -> ctxt0.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> s20_G00_05Stream = s21_G00_0611Stream.map(ctxt00 -> ctxt00.getParent()).filter(Objects::nonNull);
        // Only field index 0 is taken, and it is kept only if it is an IMessageFieldAlphanum, so a
        // field of another type also leads to null.
        final Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = s20_G00_05Stream.map(ctxt000 -> ctxt000.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

        return s20_G00_05_001;
    }

    /**
     *
     *         <ul>
     *           <li>Global context : ctxt</li>
     *           <li>Context S21.G00.06</li>
     *         </ul>
     *       
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        // The context's own first line is the starting value, and it is read directly, so context
        // must be non-null here.
        int lineNumber = ctxt.getFirstLine();

        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageBlock> s21_G00_0611Stream = ctxtStream.map(ctxt0 -> ctxt0.getParent()).filter(Objects::nonNull);
        if (s21_G00_0611Stream != null) {
            // Replaced by the parent's first line when a parent exists.
            lineNumber = s21_G00_0611Stream.map(ctxt0 -> ctxt0.getFirstLine()).findFirst().orElse(lineNumber);
        }

        // A stream can only be traversed once, so the ancestor chain is walked again from the context
        final Stream<IMessageBlock> s20_G00_05Stream = (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt))
                .map(ctxt0 -> ctxt0.getParent()).filter(Objects::nonNull)
                .map(ctxt00 -> ctxt00.getParent()).filter(Objects::nonNull);
        if (s20_G00_05Stream != null) {
            lineNumber = s20_G00_05Stream.map(ctxt00 -> ctxt00.getFirstLine()).findFirst().orElse(lineNumber);
        }

        return lineNumber;
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        final IMessageBlock msg = ctxt;

        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageBlock> s21_G00_0611Stream = ctxtStream.map(ctxt0 -> ctxt0.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> s20_G00_05Stream = s21_G00_0611Stream.map(ctxt00 -> ctxt00.getParent()).filter(Objects::nonNull);
        final Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = s20_G00_05Stream.map(ctxt000 -> ctxt000.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        // Grandparent's field 0, the code compared with "08" below; this is the same lookup as
        // getSubject.
        final IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
        final Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageBlock> s21_G00_0611Stream1 = ctxtStream1.map(ctxt0 -> ctxt0.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> s20_G00_05Stream1 = s21_G00_0611Stream1.map(ctxt00 -> ctxt00.getParent()).filter(Objects::nonNull);
        final Stream<IMessageFieldAlphanum> s20_G00_05_001Stream1 = s20_G00_05Stream1.map(ctxt000 -> ctxt000.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        // Grandparent's field 1; it only has to be present for the check to apply, and its value
        // is never compared.
        final IMessageFieldAlphanum s20_G00_05_0011 = s20_G00_05_001Stream1.findFirst().orElse(null);
        final Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageBlock> blockStream = ctxtStream2 == null ? Stream.empty() : ctxtStream2.map(ctxt0 -> ctxt0.getBlock(6)).flatMap(Collection::stream);
        final Stream<IMessageBlock> nonNullMessageBlockStream = blockStream.filter(Objects::nonNull);
        // Child blocks at index 6 of the context itself rather than of an ancestor, collected into
        // a list so the nested predicates can iterate them more than once.
        final Iterable<IMessageBlock> s21_G00_30 = nonNullMessageBlockStream.collect(Collectors.toList());
        final Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageBlock> s21_G00_0611Stream2 = ctxtStream3.map(ctxt0 -> ctxt0.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> s20_G00_05Stream2 = s21_G00_0611Stream2.map(ctxt00 -> ctxt00.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> blockStream1 = s20_G00_05Stream2 == null ? Stream.empty() : s20_G00_05Stream2.map(ctxt00 -> ctxt00.getBlock(10)).flatMap(Collection::stream);
        final Stream<IMessageBlock> nonNullMessageBlockStream1 = blockStream1.filter(Objects::nonNull);
        // Blocks at index 10 of the grandparent, an empty list when the context has no
        // grandparent.
        final Iterable<IMessageBlock> s89_G00_91 = nonNullMessageBlockStream1.collect(Collectors.toList());
        IRuleResult ruleResult = null;
        Boolean result = false;
        // If either field is missing or field 0 is not "08", the result is true. Otherwise three
        // conditions must all hold. First, the index-6 blocks are not present, or they are one
        // block and the index-10 blocks are absent. Second, the same holds with the two
        // collections swapped. Third, at least one collection is present. The && inside each first
        // parenthesis binds tighter than the ||.
        result = BuiltinFunctions.isPresent(s20_G00_05_001) && BuiltinFunctions.isPresent(s20_G00_05_0011) ? Operators.eq((IMessageField) s20_G00_05_001, "08") ? ((!BuiltinFunctions.isPresent(s21_G00_30) || Operators.every(s21_G00_30, new Predicate<IMessageBlock>() {
            @Override
            public boolean test(final IMessageBlock candidate) {
                // Inner loop of a pairwise identity check that compares every block with every
                // other: for a list [x, x] each test is true, but for [x, y] the pair (x, y)
                // fails, and so does the outer every.
                boolean result = Operators.every(s21_G00_30, new Predicate<IMessageBlock>() {
                    @Override
                    public boolean test(final IMessageBlock candidate1) {
                        final boolean result = candidate == candidate1;
                        return result;
                    }
                });
                return result;
            }
        }) && BuiltinFunctions.isAbsent(s89_G00_91)) && (!BuiltinFunctions.isPresent(s89_G00_91) || Operators.every(s89_G00_91, new Predicate<IMessageBlock>() {
            @Override
            public boolean test(final IMessageBlock candidate) {
                // Same identity check for the index-10 blocks, so two distinct grandparent blocks
                // also make the rule fail.
                boolean result = Operators.every(s89_G00_91, new Predicate<IMessageBlock>() {
                    @Override
                    public boolean test(final IMessageBlock candidate1) {
                        final boolean result = candidate == candidate1;
                        return result;
                    }
                });
                return result;
            }
        }) && BuiltinFunctions.isAbsent(s21_G00_30)) && (BuiltinFunctions.isPresent(s21_G00_30) || BuiltinFunctions.isPresent(s89_G00_91))) : true : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        }
        else if (getSubject(context) == null) {
            // The grandparent's field 0 could not be found, so the rule creates a field with the
            // subject's full qualified id and a null value, placed at the line from
            // getSubjectBestLineNumber, so the failure still points at a line.
            IMessageField<?> subject = ((IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),null,new SequentialLocalizer(getSubjectBestLineNumber(context))));
            ruleResult = new RuleFailure(this, subject,context,MESSAGE);
        }
        else {
            // Reports against the real field found by getSubject, which walks the same parent
            // chain as run.
            ruleResult = new RuleFailure(this, getSubject(context),context,MESSAGE);
        }
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        // Fixed rule code, separate from the numeric ID returned by getUniqueId.
        return "S20.G00.05.001/CCH-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException, so callers must not ask this rule for its
        // used data.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
