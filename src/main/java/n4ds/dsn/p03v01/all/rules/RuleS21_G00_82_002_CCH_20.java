/*
 * Checks the converse pairing among the child blocks of an S21.G00.11 context. Wherever a "038"
 * block and a different "039" block share the same field 4 reference, some other block with code
 * "040" must carry that reference too. The constructor resolves model descriptions once. run
 * iterates every ordered pair of child blocks with two nested Operators.every calls, and only for
 * matching pairs searches with Operators.some for the "040" block. A failure is reported with the
 * first child code field, or with a synthesized field when none exists.
 */
package n4ds.dsn.p03v01.all.rules;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

import java.util.Arrays;
import java.util.List;

/**
 * Contrôle : des cotisations de code "038" et "039" de même "Référence réglementaire ou contractuelle - S21.G00.82.005" exigent une cotisation de code "040" de même référence.
 * Message : En l’absence de cotisations de code "040 - Cotisation TTC  sur assiette hors congés payés pour les salariés non soumis à la cotisation CCCA-BTP", des cotisations de code 038 - Cotisation TTC  sur assiette sans  congés payés" et "039 - Cotisation TTC  sur assiette avec congés payés pour les salariés non soumis à la cotisation CCCA-BTP" ne peuvent être déclarées simultanément pour une même "Référence réglementaire ou contractuelle - S21.G00.82.005".
 *
 * @see IRuleWithId
 */
public class RuleS21_G00_82_002_CCH_20 implements IRuleWithId, StructureConstants {

    /**
     * Set to BLOCKING in the constructor and exposed through getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identifier returned by getUniqueId; MESSAGE is attached to every RuleFailure from this rule.
     */
    public final static int ID = 463;
    public final static String MESSAGE = "En l’absence de cotisations de code \"040 - Cotisation TTC  sur assiette hors congés payés pour les salariés non soumis à la cotisation CCCA-BTP\", des cotisations de code 038 - Cotisation TTC  sur assiette sans  congés payés\" et \"039 - Cotisation TTC  sur assiette avec congés payés pour les salariés non soumis à la cotisation CCCA-BTP\" ne peuvent être déclarées simultanément pour une même \"Référence réglementaire ou contractuelle - S21.G00.82.005\".";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Resolves context, subject and deepestAncestor by dotted id. subject's qualified id is reused
     * when a failure field must be created.
     */
    public RuleS21_G00_82_002_CCH_20(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.11");
        this.subject = modelAccessor.getFieldDescription("S21.G00.82.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
        this.ruleCriticity = RuleCriticity.BLOCKING;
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
     * Gives the context's first line as the position for a synthesized subject field. context is
     * dereferenced directly, so it must be non-null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        @SuppressWarnings("hiding") IMessageBlock ctxt = context;
        final int lineNumber = ctxt.getFirstLine();
        final Iterable<IMessageBlock> _s21_G00_82 = (ctxt == null ? java.util.Collections.<IMessageBlock> emptyList() : Iterables.filter(Iterables.concat(ctxt.getBlock(2)),
                Predicates.notNull()));
        return lineNumber;
    }

    /**
     * Builds a lazy view of field 1 from each non-null child block, dropping null fields. With the
     * local override fixed at null, the view is what is returned each time.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
        @SuppressWarnings("hiding") IMessageBlock ctxt = context;
        final Iterable<IMessageFieldAlphanum> s21_G00_82_002 = null;
        final Iterable<IMessageBlock> _s21_G00_82 = (ctxt == null ? java.util.Collections.<IMessageBlock> emptyList() : Iterables.filter(Iterables.concat(ctxt.getBlock(2)),
                Predicates.notNull()));
        final Iterable<IMessageFieldAlphanum> _s21_G00_82_0021 = (s21_G00_82_002 == null ? Iterables.filter(Iterables.concat(Iterables.transform(_s21_G00_82,
                new Function<IMessageBlock, IMessageFieldAlphanum>() {

                    @Override
                    public IMessageFieldAlphanum apply(IMessageBlock block) {
                        return (IMessageFieldAlphanum) block.getField(1);
                    }
                })), Predicates.notNull()) : s21_G00_82_002);
        return _s21_G00_82_0021;
    }

    /**
     * Null-safe read of field 1, compared against "038", "039" and "040".
     */
    private IMessageFieldAlphanum s21_G00_82_002From(IMessageBlock ctxt) {
        final IMessageFieldAlphanum s21_G00_82_002 = (ctxt == null ? null : (IMessageFieldAlphanum) ctxt.getField(1));
        return s21_G00_82_002;
    }

    /**
     * Null-safe read of field 4, the reference the three blocks must share.
     */
    private IMessageFieldAlphanum s21_G00_82_005From(IMessageBlock ctxt) {
        final IMessageFieldAlphanum s21_G00_82_005 = (ctxt == null ? null : (IMessageFieldAlphanum) ctxt.getField(4));
        return s21_G00_82_005;
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        @SuppressWarnings("hiding") IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;
        // Lazy filtered view: the two nested every calls plus the inner some re-iterate it, giving
        // work up to the cube of the child-block count.
        final Iterable<IMessageBlock> s21_G00_82 = (ctxt == null ? java.util.Collections.<IMessageBlock> emptyList() : Iterables.filter(Iterables.concat(ctxt.getBlock(2)),
                Predicates.notNull()));
        final Iterable<IMessageBlock> _s21_G00_82 = (ctxt == null ? java.util.Collections.<IMessageBlock> emptyList() : Iterables.filter(Iterables.concat(ctxt.getBlock(2)),
                Predicates.notNull()));
        final Iterable<IMessageFieldAlphanum> _s21_G00_82_005 = Iterables.filter(Iterables.concat(Iterables.transform(_s21_G00_82, new Function<IMessageBlock, IMessageFieldAlphanum>() {

            @Override
            public IMessageFieldAlphanum apply(IMessageBlock block) {
                return (IMessageFieldAlphanum) block.getField(4);
            }
        })), Predicates.notNull());
        final Iterable<IMessageBlock> _s21_G00_821 = (ctxt == null ? java.util.Collections.<IMessageBlock> emptyList() : Iterables.filter(Iterables.concat(ctxt.getBlock(2)),
                Predicates.notNull()));
        final Iterable<IMessageFieldAlphanum> _s21_G00_8211 = Iterables.filter(Iterables.concat(Iterables.transform(_s21_G00_821, new Function<IMessageBlock, IMessageFieldAlphanum>() {

            @Override
            public IMessageFieldAlphanum apply(IMessageBlock block) {
                return (IMessageFieldAlphanum) block.getField(1);
            }
        })), Predicates.notNull());
        IRuleResult ruleResult = null;
        Boolean result = false;
        // For example, with B(038,R1) and C(039,R1) and no "040" block, the pair (B,C) matches and
        // no first is found, so the result is a failure. Adding A(040,R1) makes it succeed. With
        // B(038,R1) and C(039,R2), the references differ, so the pair is ignored and the result is
        // SUCCESS.
        result = Operators.every(s21_G00_82, new Predicate<IMessageBlock>() {

            @Override
            public boolean apply(final IMessageBlock second) {
                // Every ordered pair is visited, including (x,x) and the reversed pair. Only pairs
                // where second is "038", third is "039" and the references are equal impose a
                // requirement.
                boolean result = Operators.every(s21_G00_82, new Predicate<IMessageBlock>() {

                    @Override
                    public boolean apply(final IMessageBlock third) {
                        boolean result = (second != third && Operators.eq((IMessageField) s21_G00_82_005From(second), (IMessageField) s21_G00_82_005From(third)) && Operators.in((IMessageField) s21_G00_82_002From(second),
                                Arrays.asList("038")) && Operators.in((IMessageField) s21_G00_82_002From(third), Arrays.asList("039")));
                        // Pairs that do not match pass with true. Matching pairs need a "040"
                        // block.
                        result = (result ? Operators.some(s21_G00_82, new Predicate<IMessageBlock>() {

                            @Override
                            public boolean apply(final IMessageBlock first) {
                                // first is only required to differ from second. A first equal to
                                // third would need code "039" and so cannot also be "040". Both
                                // reference comparisons go through second.
                                boolean result = (first != second && second != third && Operators.eq((IMessageField) s21_G00_82_005From(first), (IMessageField) s21_G00_82_005From(second))
                                        && Operators.eq((IMessageField) s21_G00_82_005From(second), (IMessageField) s21_G00_82_005From(third)) && Operators.in((IMessageField) s21_G00_82_002From(first), Arrays.asList("040")));
                                return result;
                            }
                        }) : true);
                        return result;
                    }
                });
                return result;
            }
        });
        if (result) {

            // Every passing run returns the shared IRule.SUCCESS instance.
            ruleResult = IRule.SUCCESS;
        } else {
            // The failure subject is the first non-null code field among the child blocks, which
            // may belong to any block rather than the offending "038" or "039" pair.
            if (getSubject(context) == null) {
                final IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                IMessageField subject = Iterables.getFirst(getSubject(context), null);
                if (subject == null) {
                    // Without any child code field, a null-valued field is created under the
                    // subject's qualified id at the context's first line.
                    subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                    ruleResult = new RuleFailure(this, subject, context, MESSAGE);
                } else {
                    ruleResult = new RuleFailure(this, subject, context, MESSAGE);
                }
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // Human-readable rule code, distinct from the numeric ID.
        return "S21.G00.82.002/CCH-20";
    }

    public List<FieldDescription> getUsedData() {
        // Always throws, so callers cannot use it to list the fields this rule reads.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Description resolved in the constructor from the S21.G00.11 id via getFieldDescription.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
