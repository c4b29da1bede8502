/*
 * Checks, within one S21.G00.11 block, that each child block taken from its block list at index 2
 * whose code (field 1) is "068" has another child block with code "065" and the same period (date
 * fields 2 and 3), and the reverse for "065". The run method collects the child blocks into a
 * list, and Operators.every tests each one through two Operators.some searches over that same
 * list, using the three small extractor methods to read code and dates. On success it returns
 * IRule.SUCCESS. Otherwise it returns a RuleFailure anchored on the first code field found, or on
 * a placeholder field created through the message factory at the context's first line when none
 * exists. All descriptions are resolved once in the constructor and are only read afterwards.
 */
package n4ds.dsn.p03v01.all.rules;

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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <p>
 * <b>Code de la règle : CCH-24</b>
 * </p>
 * <p>
 * <b>Contrôle effectué :</b>
 * </p>
 * <p>
 * Vous contrôlez que : si vous avez déclaré un autre bloc S21.G00.82 avec la
 * même période avec la valeur 065 dans la rubrique S21.G00.82.002, alors il
 * faut aussi déclaré un bloc S21.G00.82 avec la valeur 068 dans la rubrique
 * S21.G00.82.002 Ou inversement, si vous avez déclaré un autre bloc S21.G00.82
 * avec la même période avec la valeur 068 dans la rubrique S21.G00.82.002, alors
 * il faut aussi déclaré un bloc S21.G00.82 avec la valeur 065 dans la rubrique
 * S21.G00.82.002
 * </p>
 */
public class RuleS21_G00_82_002_CCH_24 implements IRuleWithId, StructureConstants {

    // Criticité de la règle
    private final RuleCriticity		ruleCriticity;

    // Objet décrivant le contexte de validation de la règle
    private final BlockDescription	context;

    // Objet décrivant le sujet de la règle
    private final FieldDescription	subject;

    // Fabrique de messages d'erreur
    private final MessageElementFactory messageElementFactory;

    /**
     * Identifiant de la règle dans le référentiel
     */
    public static final int ID = 525;
    /**
     * Valeur du message
     */
    public static final String MESSAGE = "Vous n'avez pas déclaré un autre bloc \"Cotisation établissement - S21.G00.82\" avec la même période (S21.G00.82.003 et S21.G00.82.004) avec la valeur \"065 - Contribution OETH brute avant déductions\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\", alors que vous avez déclaré un bloc \"Cotisation établissement - S21.G00.82\" avec la valeur \"068 - Contribution OETH réelle due\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\".\nOu inversement, vous n'avez pas déclaré un autre bloc \"Cotisation établissement - S21.G00.82\" avec la même période (S21.G00.82.003 et S21.G00.82.004) avec la valeur \"068 - Contribution OETH réelle due\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\", alors que vous avez déclaré un bloc \"Cotisation établissement - S21.G00.82\" avec la valeur \"065 - Contribution OETH brute avant déductions\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\".\nCeci n'est pas admis.";

    /**
     * Description looked up under the same id as the context, returned as is by
     * getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;

    /**
     * Accessor kept from construction, the same one the descriptions and the message factory were
     * built from.
     */
    private final StandardAccessor modelAccessor;

    /**
     * Constructeur
     *
     * @param modelAccessor Objet accesseur permettant de récupérer les différents objets
     *                      décrivant le modèle de données
     */
    public RuleS21_G00_82_002_CCH_24(final StandardAccessor modelAccessor) {
        super();

        // Initialisation des différents objets décrivant le modèle de données
        this.context = modelAccessor.getBlockDescription("S21.G00.11");
        // The code field; its full qualified id names the placeholder field created when a failure
        // has no real code field to point at.
        this.subject = modelAccessor.getFieldDescription("S21.G00.82.002");

        // Initialisation de la fabrique de messages
        this.messageElementFactory = new MessageElementFactory(modelAccessor);

        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");

        // Initialisation de la criticité de la règle
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    /**
     * getter de l'identifiant unique de la régle dans le référentiel
     */
    public int getUniqueId() {
        // Returns the constant 525, the rule's identifier in the referential.
        return RuleS21_G00_82_002_CCH_24.ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Builds a lazy pipeline from the context's child blocks (list 2) to their field 1, kept only
     * when alphanumeric. The returned Iterable is a method reference to the stream's iterator, so
     * it can be iterated a single time; callers needing another pass must call this method again.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context) {

        final IMessageBlock ctxt = context;

        Iterable<IMessageFieldAlphanum> s21_G00_82_002 = null;
        // A null context gives an empty stream, so the result then yields no field.
        final Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
        final Stream<IMessageBlock> _s21_G00_82Stream = (ctxtStream == null ? Stream.<IMessageBlock>empty()
                : ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull));
        // The isInstance filter drops both absent fields and fields of another type before the
        // cast.
        final Stream<IMessageFieldAlphanum> s21_G00_82_002Stream = _s21_G00_82Stream.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);

        s21_G00_82_002 = s21_G00_82_002Stream::iterator;
        return s21_G00_82_002;
    }

    /**
     * Gives the line used to localize a placeholder subject: the first line of the context block,
     * so context must not be null here.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {

        final IMessageBlock ctxt = context;

        int lineNumber = ctxt.getFirstLine();
        final Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));

        return lineNumber;
    }

    /**
     * Reads field 1 of one block as an alphanumeric field, or null when the block is null, the
     * field is absent or it has another type; findFirst sees at most one element.
     */
    private IMessageFieldAlphanum s21_G00_82_002From(final IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_82_002 = null;
        final Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
        final Stream<IMessageFieldAlphanum> s21_G00_82_002Stream = ctxtStream.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_82_002 = s21_G00_82_002Stream.findFirst().orElse(null);
        return s21_G00_82_002;
    }

    /**
     * Same pattern for date field 2, the first half of the period compared between blocks.
     */
    private IMessageFieldDate s21_G00_82_003From(final IMessageBlock ctxt) {
        IMessageFieldDate s21_G00_82_003 = null;
        final Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
        final Stream<IMessageFieldDate> s21_G00_82_003Stream = ctxtStream.map(b -> b.getField(2))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        s21_G00_82_003 = s21_G00_82_003Stream.findFirst().orElse(null);
        return s21_G00_82_003;
    }

    /**
     * Same pattern for date field 3, the second half of the period.
     */
    private IMessageFieldDate s21_G00_82_004From(final IMessageBlock ctxt) {
        IMessageFieldDate s21_G00_82_004 = null;
        final Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
        final Stream<IMessageFieldDate> s21_G00_82_004Stream = ctxtStream.map(b -> b.getField(3))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        s21_G00_82_004 = s21_G00_82_004Stream.findFirst().orElse(null);
        return s21_G00_82_004;
    }

    /**
     * Receives the S21.G00.11 block; every check below is limited to its child blocks, so blocks
     * under another context are never compared.
     */
    @Override
    public IRuleResult run(final IMessageBlock context) {

        final IMessageBlock ctxt = context;

        final IMessageBlock root = ctxt;

        // collection de blocs colleague
        final Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
        // Collected into a list because the nested predicates scan all child blocks once per
        // tested block; a stream could be consumed only once.
        final Stream<IMessageBlock> s21_G00_82Stream = (ctxtStream == null ? Stream.<IMessageBlock>empty()
                : ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull));
        final Iterable<IMessageBlock> s21_G00_82 = s21_G00_82Stream.collect(Collectors.toList());

        // récupération du champ sujet
        final Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
        final Stream<IMessageBlock> _s21_G00_82Stream = (ctxtStream1 == null ? Stream.<IMessageBlock>empty()
                : ctxtStream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull));
        final Stream<IMessageFieldAlphanum> s21_G00_82_002Stream = _s21_G00_82Stream.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        final Iterable<IMessageFieldAlphanum> s21_G00_82_002 = s21_G00_82_002Stream.collect(Collectors.toList());

        // collection de champs de donnée

        final Stream<IMessageBlock> ctxtStream2 = (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
        final Stream<IMessageBlock> _s21_G00_82Stream1 = (ctxtStream2 == null ? Stream.<IMessageBlock>empty()
                : ctxtStream2.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull));
        final Stream<IMessageFieldDate> s21_G00_82_003Stream = _s21_G00_82Stream1.map(b -> b.getField(2))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        final Iterable<IMessageFieldDate> s21_G00_82_003 = s21_G00_82_003Stream.collect(Collectors.toList());

        // collection de champs de donnée

        final Stream<IMessageBlock> ctxtStream3 = (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
        final Stream<IMessageBlock> _s21_G00_82Stream2 = (ctxtStream3 == null ? Stream.<IMessageBlock>empty()
                : ctxtStream3.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull));
        final Stream<IMessageFieldDate> s21_G00_82_004Stream = _s21_G00_82Stream2.map(b -> b.getField(3))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        final Iterable<IMessageFieldDate> s21_G00_82_004 = s21_G00_82_004Stream.collect(Collectors.toList());

        IRuleResult ruleResult = null;

        Boolean result = false;

        // Example: A has code 068 and period P1, B has code 065 and period P1; A passes by finding
        // B, B passes by finding A. If B had period P2, A would find no match and result would be
        // false.
        result = Operators.every(s21_G00_82, new Predicate<IMessageBlock>() {
            @Override
            public boolean test(final IMessageBlock block) {
                // Blocks whose code is not "068" pass this half at once; a "068" block needs some
                // match in the list.
                boolean r = !Operators.eq(s21_G00_82_002From(block), "068") || Operators.some(s21_G00_82, new Predicate<IMessageBlock>() {
                    @Override
                    public boolean test(final IMessageBlock other) {
                        // The identity test block != other keeps a block from matching itself; the
                        // period matches only when both date fields are equal under Operators.eq.
                        final boolean result = block != other && Operators.eq(s21_G00_82_002From(other), "065") && Operators.eq(s21_G00_82_003From(block), s21_G00_82_003From(other)) && Operators.eq(s21_G00_82_004From(block), s21_G00_82_004From(other));
                        return result;
                    }
                });

                // The && short-circuits, so a block already failing the first half skips this
                // search; a "068" block passes this half without searching, since its code is not
                // "065".
                r = r && (!Operators.eq(s21_G00_82_002From(block), "065") || Operators.some(s21_G00_82, new Predicate<IMessageBlock>() {
                    @Override
                    public boolean test(final IMessageBlock counterpart) {
                        final boolean result = block != counterpart && Operators.eq(s21_G00_82_002From(counterpart), "068") && Operators.eq(s21_G00_82_003From(block), s21_G00_82_003From(counterpart)) && Operators.eq(s21_G00_82_004From(block), s21_G00_82_004From(counterpart));
                        return result;
                    }
                }));
                return r;
            }
        });

        // Success only when every child block satisfied both halves.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            // Builds a field with a null value, located by SequentialLocalizer at the context's
            // first line, so the failure still points somewhere.
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                    null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_82_002_CCH_24.MESSAGE);
        } else {
            // Each getSubject call builds a fresh stream, so hasNext and next work on separate
            // iterables; the failure is tied to the first child block's code field, not
            // necessarily to the block that broke the rule.
            IMessageField<?> subject = getSubject(context).iterator().hasNext()
                    ? getSubject(context).iterator().next() : null;
            // Reached when no child block has an alphanumeric field 1, for example when the
            // context has no child blocks in list 2.
            if (subject == null) {
                subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                        new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_82_002_CCH_24.MESSAGE);
            } else {
                // Normal failure path, reporting the shared message against the real code field.
                ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_82_002_CCH_24.MESSAGE);
            }
        }

        return ruleResult;
    }

    /**
     * Always BLOCKING, as fixed in the constructor.
     */
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // Joins the subject field id and the rule code with a slash.
        return "S21.G00.82.002/CCH-24";
    }

    public List<FieldDescription> getUsedData() {
        // Every call throws UnsupportedOperationException, so callers must not depend on this
        // method for the rule's data.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Returns the description resolved in the constructor.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
