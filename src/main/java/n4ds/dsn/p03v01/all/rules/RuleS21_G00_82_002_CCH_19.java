/*
 * Checks that, among the child blocks the S21.G00.11 context yields through getBlock(2), every
 * block with code "040" in field 1 has a "038" block and a "039" block with the same field 4
 * reference. The constructor resolves the model descriptions once from the StandardAccessor. The
 * engine then calls run with an S21.G00.11 block. run walks the child blocks with nested
 * Operators.every and Operators.some predicates. It returns either IRule.SUCCESS or a RuleFailure
 * whose subject comes from getSubject(context), or a field built by the MessageElementFactory when
 * that yields nothing.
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
 * Contrôle : toute cotisation de code "040" doit être accompagnée de cotisations de code "038" et "039" de même "Référence réglementaire ou contractuelle - S21.G00.82.005".
 * Message : En présence de cotisations de code "040 - Cotisation TTC  sur assiette hors congés payés pour les salariés non soumis à la cotisation CCCA-BTP", des cotisations de code "038 - Cotisation TTC  sur assiette sans  congés payés" et "039 - Cotisation TTC  sur assiette avec congés payés pour les salariés non soumis à la cotisation CCCA-BTP" doivent aussi être déclarées pour la même "Référence réglementaire ou contractuelle - S21.G00.82.005".
 *
 * @see IRuleWithId
 */
public class RuleS21_G00_82_002_CCH_19 implements IRuleWithId, StructureConstants {

    /**
     * Set to BLOCKING in the constructor and exposed through getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identifier returned by getUniqueId; MESSAGE is the text attached to every RuleFailure this
     * rule produces.
     */
    public final static int ID = 462;
    public final static String MESSAGE = "En présence de cotisations de code \"040 - Cotisation TTC  sur assiette hors congés payés pour les salariés non soumis à la cotisation CCCA-BTP\", des cotisations de code \"038 - Cotisation TTC  sur assiette sans  congés payés\" et \"039 - Cotisation TTC  sur assiette avec congés payés pour les salariés non soumis à la cotisation CCCA-BTP\" doivent aussi être déclarées pour la même \"Référence réglementaire ou contractuelle - S21.G00.82.005\".";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Looks up the descriptions by dotted id. context is the block the engine runs the rule on.
     * subject supplies the fully qualified id used when a failure field has to be synthesized.
     */
    public RuleS21_G00_82_002_CCH_19(StandardAccessor modelAccessor) {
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
     * Returns the context's first line, which becomes the SequentialLocalizer position of a
     * synthesized subject field. getFirstLine is called before any null test, so context must be
     * non-null here.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        @SuppressWarnings("hiding") IMessageBlock ctxt = context;
        final int lineNumber = ctxt.getFirstLine();
        final Iterable<IMessageBlock> _s21_G00_82 = (ctxt == null ? java.util.Collections.<IMessageBlock> emptyList() : Iterables.filter(Iterables.concat(ctxt.getBlock(2)),
                Predicates.notNull()));
        return lineNumber;
    }

    /**
     * Returns a lazy Guava view of field 1 of each non-null child block, with null fields dropped.
     * Because the local override is initialised to null, the view branch is always the one
     * returned. The view is rebuilt on every call.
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
     * Null-safe read of field 1, the value tested against "040", "038" and "039".
     */
    private IMessageFieldAlphanum s21_G00_82_002From(IMessageBlock ctxt) {
        final IMessageFieldAlphanum s21_G00_82_002 = (ctxt == null ? null : (IMessageFieldAlphanum) ctxt.getField(1));
        return s21_G00_82_002;
    }

    /**
     * Null-safe read of field 4, the reference that must match between the "040" block and its
     * "038" and "039" partners.
     */
    private IMessageFieldAlphanum s21_G00_82_005From(IMessageBlock ctxt) {
        final IMessageFieldAlphanum s21_G00_82_005 = (ctxt == null ? null : (IMessageFieldAlphanum) ctxt.getField(4));
        return s21_G00_82_005;
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        @SuppressWarnings("hiding") IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;
        // Lazy filtered view: each nested every/some below iterates it again, so the check can
        // cost up to the cube of the number of child blocks.
        final Iterable<IMessageBlock> s21_G00_82 = (ctxt == null ? java.util.Collections.<IMessageBlock> emptyList() : Iterables.filter(Iterables.concat(ctxt.getBlock(2)),
                Predicates.notNull()));
        final Iterable<IMessageBlock> _s21_G00_82 = (ctxt == null ? java.util.Collections.<IMessageBlock> emptyList() : Iterables.filter(Iterables.concat(ctxt.getBlock(2)),
                Predicates.notNull()));
        final Iterable<IMessageFieldAlphanum> _s21_G00_82_002 = Iterables.filter(Iterables.concat(Iterables.transform(_s21_G00_82, new Function<IMessageBlock, IMessageFieldAlphanum>() {

            @Override
            public IMessageFieldAlphanum apply(IMessageBlock block) {
                return (IMessageFieldAlphanum) block.getField(1);
            }
        })), Predicates.notNull());
        final Iterable<IMessageBlock> _s21_G00_821 = (ctxt == null ? java.util.Collections.<IMessageBlock> emptyList() : Iterables.filter(Iterables.concat(ctxt.getBlock(2)),
                Predicates.notNull()));
        final Iterable<IMessageFieldAlphanum> _s21_G00_8211 = Iterables.filter(Iterables.concat(Iterables.transform(_s21_G00_821, new Function<IMessageBlock, IMessageFieldAlphanum>() {

            @Override
            public IMessageFieldAlphanum apply(IMessageBlock block) {
                return (IMessageFieldAlphanum) block.getField(4);
            }
        })), Predicates.notNull());
        IRuleResult ruleResult = null;
        Boolean result = false;
        // For example, with blocks A(040,R1), B(038,R1) and C(039,R1), block A finds B and then C,
        // and B and C pass because they are not "040", so the result is SUCCESS. Changing C's
        // reference to R2 makes A fail, and the rule reports a failure.
        result = Operators.every(s21_G00_82, new Predicate<IMessageBlock>() {

            @Override
            public boolean apply(final IMessageBlock first) {
                boolean result = Operators.in((IMessageField) s21_G00_82_002From(first), Arrays.asList("040"));
                // A block whose code is not "040" is not constrained and passes directly.
                result = (result ? Operators.some(s21_G00_82, new Predicate<IMessageBlock>() {

                    @Override
                    public boolean apply(IMessageBlock second) {
                        // The reference test excludes the same block instance and requires the
                        // candidate's field 4 to equal the "040" block's field 4, compared with
                        // Operators.eq.
                        boolean result = (first != second && Operators.in((IMessageField) s21_G00_82_002From(second), Arrays.asList("038")) && Operators.eq((IMessageField) s21_G00_82_005From(first),
                                (IMessageField) s21_G00_82_005From(second)));
                        // The "039" search only starts once a matching "038" block is found, and
                        // it compares references with first, not with second. Any "039" block
                        // sharing first's reference therefore satisfies it.
                        result = (result ? Operators.some(s21_G00_82, new Predicate<IMessageBlock>() {

                            @Override
                            public boolean apply(IMessageBlock third) {
                                boolean result = (first != third && Operators.in((IMessageField) s21_G00_82_002From(third), Arrays.asList("039")) && Operators.eq((IMessageField) s21_G00_82_005From(first),
                                        (IMessageField) s21_G00_82_005From(third)));
                                return result;
                            }
                        }) : result);
                        return result;
                    }
                }) : true);
                return result;
            }
        });
        if (result) {

            // Every passing run returns the shared IRule.SUCCESS instance.
            ruleResult = IRule.SUCCESS;
        } else {
            // The failure is attached to the first non-null code field among the child blocks.
            // This is not necessarily the "040" block that failed: in the example above it could
            // be A, B or C, depending on the order of getBlock(2).
            if (getSubject(context) == null) {
                final IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                IMessageField subject = Iterables.getFirst(getSubject(context), null);
                if (subject == null) {
                    // When no child block has a code field, a null-valued field is created under
                    // the subject's qualified id, positioned at the context's first line.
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
        return "S21.G00.82.002/CCH-19";
    }

    public List<FieldDescription> getUsedData() {
        // Always throws, so callers must not use it to find the fields this rule reads.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Description built in the constructor from the S21.G00.11 id through getFieldDescription.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
