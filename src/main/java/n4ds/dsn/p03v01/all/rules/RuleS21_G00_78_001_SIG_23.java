/*
 * Checks one S21.G00.50 block by comparing every pair of its base child blocks and fails when two
 * of them collide. Each helper walks from a block to a child field or child-block list by a fixed
 * slot position and returns null or an empty list when that path is missing. run builds the base
 * and contract lists once, then evaluates a nested predicate over pairs of bases, contracts,
 * affiliations and contributions. Two bases collide when both carry code "31", equal start date,
 * end date and affiliation id, and contributions of matching sign, unless the affiliation ids are
 * tied to a contract whose nature field is "03". All fields are final and set in the constructor,
 * so run keeps no state between calls.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Exposes its ID, code, context, subject and criticity through IRuleWithId, and does all of its
 * checking in run.
 */
public class RuleS21_G00_78_001_SIG_23 implements IRuleWithId, StructureConstants {

    /**
     * Set to NOT_BLOCKING in the constructor and returned by getCriticity; no other value is ever
     * assigned.
     */
    private final RuleCriticity ruleCriticity;

    /**
     * Description of the S21.G00.50 block that run receives as its context; returned by
     * getContext.
     */
    private final BlockDescription context;

    /**
     * Description of field S21.G00.78.001; run also uses it to build a placeholder subject when a
     * failure has no real field to point at.
     */
    private final FieldDescription subject;

    /**
     * Builds that placeholder message field, with a null value, when no code field can be found in
     * the context.
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identity returned by getUniqueId, kept apart from the textual code that getCode
     * returns.
     */
    public static final int ID = 487;

    /**
     * French text attached to every RuleFailure this rule produces; it is the same whichever pair
     * of bases failed.
     */
    public static final String MESSAGE = "Vous avez déclaré dans une DSN mensuelle ou une fraction de DSN mensuelle, " +
            "pour un individu donné (S21.G00.30), au sein d’un même bloc « Versement individu - S21.G00.50 », " +
            "deux blocs « Base assujettie - S21.G00.78 » renseignés avec un « Code base assujettie – S21.G00.78.001 » " +
            "égal à « 31 – Eléments de cotisation Prévoyance, Santé, Retraite supplémentaire » " +
            "avec la même période de rattachement (« Date de début de période de rattachement - S21.G00.78.002 » " +
            "- « Date de fin de période de rattachement - S21.G00.78.003 »), " +
            "le même « Identifiant technique affiliation - S21.G00.78.005 » " +
            "et des montants de cotisation individuelle de même signe au niveau de la rubrique « Montant de cotisation - S21.G00.81.004 », " +
            "alors que ces identifiants techniques d'affiliation (S21.G00.78.005) " +
            "ne sont pas rattachés à au moins un contrat de mission " +
            "(rubrique « Nature du contrat - S21.G00.40.007 » égale à « 03 - Contrat de mission »). " +
            "Ceci n'est pas admis.";

    /**
     * Description looked up under S21.G00.30 and returned unchanged by getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Resolves each description once from the accessor by its code and creates a factory over the
     * same accessor; no message data is read here.
     */
    public RuleS21_G00_78_001_SIG_23(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.50");
        this.subject = modelAccessor.getFieldDescription("S21.G00.78.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
     * Returns a lazy view of the slot-0 alphanumeric fields of the context's slot-6 child blocks.
     * The Iterable wraps a single stream, so it can be walked only once, and a caller that needs a
     * second pass must call this method again. A null context gives an empty stream, so the result
     * itself is never null.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        Iterable<IMessageFieldAlphanum> s21_G00_78_001 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageBlock> baseStream = (ctxtStream == null) ? Stream.empty()
                : ctxtStream.map((b) -> b.getBlock(6)).flatMap(Collection::stream)
                        .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = baseStream.map((b) -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_78_001 = s21_G00_78_001Stream::iterator;
        return s21_G00_78_001;
    }

    /**
     * Returns the context block's first line, which run uses to locate a placeholder subject field
     * when no real one exists.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        IMessageBlock ctxt = context;
        int lineNumber = ctxt.getFirstLine();
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        return lineNumber;
    }

    /**
     * Wraps the block in a zero-or-one stream, so a null contract yields null instead of throwing.
     * The slot-6 field is returned only if it is alphanumeric and null otherwise; run compares it
     * with "03".
     */
    private IMessageFieldAlphanum s21_G00_40_007From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_40_007 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = ctxtStream.map((b) -> b.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);
        return s21_G00_40_007;
    }

    /**
     * Collects a contract's slot-6 children into a List, so the affiliation search can be repeated
     * for every pair without reusing a consumed stream. A null contract gives an empty list.
     */
    private Iterable<IMessageBlock> s21_G00_70From(IMessageBlock ctxt) {
        Iterable<IMessageBlock> s21_G00_70 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageBlock> s21_G00_70Stream = (ctxtStream == null) ? Stream.empty()
                : ctxtStream.map((b) -> b.getBlock(6)).flatMap(Collection::stream)
                        .filter(Objects::nonNull);
        s21_G00_70 = s21_G00_70Stream.collect(Collectors.toList());
        return s21_G00_70;
    }

    /**
     * Returns the slot-7 alphanumeric field of an affiliation block, or null; run matches it
     * against a base's slot-4 affiliation id.
     */
    private IMessageFieldAlphanum s21_G00_70_012From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_70_012 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_70_012Stream = ctxtStream.map((b) -> b.getField(7))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_70_012 = s21_G00_70_012Stream.findFirst().orElse(null);
        return s21_G00_70_012;
    }

    /**
     * Returns the slot-0 code field of a base block, or null when it is missing or not
     * alphanumeric; both bases of a pair must equal "31" for the detailed check to run.
     */
    private IMessageFieldAlphanum s21_G00_78_001From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_78_001 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = ctxtStream.map((b) -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_78_001 = s21_G00_78_001Stream.findFirst().orElse(null);
        return s21_G00_78_001;
    }

    /**
     * Returns the start-date field (slot 1) of a base block, or null when it is missing or is not
     * a date field.
     */
    private IMessageFieldDate s21_G00_78_002From(IMessageBlock ctxt) {
        IMessageFieldDate s21_G00_78_002 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_78_002Stream = ctxtStream.map((b) -> b.getField(1))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        s21_G00_78_002 = s21_G00_78_002Stream.findFirst().orElse(null);
        return s21_G00_78_002;
    }

    /**
     * Returns the end-date field (slot 2) of a base block, with the same null handling as the
     * start date.
     */
    private IMessageFieldDate s21_G00_78_003From(IMessageBlock ctxt) {
        IMessageFieldDate s21_G00_78_003 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_78_003Stream = ctxtStream.map((b) -> b.getField(2))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        s21_G00_78_003 = s21_G00_78_003Stream.findFirst().orElse(null);
        return s21_G00_78_003;
    }

    /**
     * Returns the slot-4 alphanumeric field of a base block, or null. It is compared between the
     * two bases and also looked up among contract affiliations.
     */
    private IMessageFieldAlphanum s21_G00_78_005From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_78_005 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_78_005Stream = ctxtStream.map((b) -> b.getField(4))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_78_005 = s21_G00_78_005Stream.findFirst().orElse(null);
        return s21_G00_78_005;
    }

    /**
     * Collects a base block's slot-1 children into a List. run calls it again for each outer
     * contribution, so every inner pass gets a fresh list.
     */
    private Iterable<IMessageBlock> s21_G00_81From(IMessageBlock ctxt) {
        Iterable<IMessageBlock> s21_G00_81 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageBlock> s21_G00_81Stream = (ctxtStream == null) ? Stream.empty()
                : ctxtStream.map((b) -> b.getBlock(1)).flatMap(Collection::stream)
                        .filter(Objects::nonNull);
        s21_G00_81 = s21_G00_81Stream.collect(Collectors.toList());
        return s21_G00_81;
    }

    /**
     * Returns the slot-3 numeric field of a contribution block, or null; this is the amount whose
     * sign is compared with a zero BigDecimal.
     */
    private IMessageFieldNum s21_G00_81_004From(IMessageBlock ctxt) {
        IMessageFieldNum s21_G00_81_004 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageFieldNum> s21_G00_81_004Stream = ctxtStream.map((b) -> b.getField(3))
                .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_81_004 = s21_G00_81_004Stream.findFirst().orElse(null);
        return s21_G00_81_004;
    }

    /**
     * Gathers the context's base and contract lists, tests every ordered pair of distinct bases,
     * and turns the combined Boolean into SUCCESS or a single RuleFailure.
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        
        // Each path starts from its own zero-or-one stream because a Java stream can be consumed
        // only once; sharing one stream across the collections below would throw
        // IllegalStateException.
        Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageBlock> s21_G00_78Stream = (ctxtStream == null) ? Stream.empty()
                : ctxtStream.map((b) -> b.getBlock(6)).flatMap(Collection::stream)
                        .filter(Objects::nonNull);
        // Materialised as a List because the pair check walks it in two nested loops, and a
        // stream-backed Iterable would be exhausted after the first pass.
        Iterable<IMessageBlock> s21_G00_78 = s21_G00_78Stream.collect(Collectors.toList());
        
        Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        // Contracts come from the context's parent, not from the context itself: they are the
        // parent's slot-2 children. A context with no parent gives an empty contract list, so no
        // base can be linked to a "03" contract.
        Stream<IMessageBlock> parentStream = ctxtStream1.map((b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_40Stream = (parentStream == null) ? Stream.empty()
                : parentStream.map((b) -> b.getBlock(2)).flatMap(Collection::stream)
                        .filter(Objects::nonNull);
        // Also a List, since the contract search is repeated for every pair of bases and is nested
        // inside itself.
        Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
        
        Stream<IMessageBlock> ctxtStream2 = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageBlock> parentStream2 = ctxtStream2.map((b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> contractStream = (parentStream2 == null) ? Stream.empty()
                : parentStream2.map((b) -> b.getBlock(2)).flatMap(Collection::stream)
                        .filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_70Stream = contractStream.map((b) -> b.getBlock(6))
                .flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_70 = s21_G00_70Stream.collect(Collectors.toList());
        
        Stream<IMessageBlock> ctxtStream3 = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageBlock> baseStream = (ctxtStream3 == null) ? Stream.empty()
                : ctxtStream3.map((b) -> b.getBlock(6)).flatMap(Collection::stream)
                        .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_78_005Stream = baseStream.map((b) -> b.getField(4))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_78_005 = s21_G00_78_005Stream.collect(Collectors.toList());
        
        Stream<IMessageBlock> ctxtStream4 = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageBlock> parentStream4 = ctxtStream4.map((b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> contractStream1 = (parentStream4 == null) ? Stream.empty()
                : parentStream4.map((b) -> b.getBlock(2)).flatMap(Collection::stream)
                        .filter(Objects::nonNull);
        Stream<IMessageBlock> affiliationStream = contractStream1.map((b) -> b.getBlock(6))
                .flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_70_012Stream = affiliationStream.map((b) -> b.getField(7))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_70_012 = s21_G00_70_012Stream.collect(Collectors.toList());
        
        Stream<IMessageBlock> ctxtStream5 = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageBlock> parentStream6 = ctxtStream5.map((b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> contractStream3 = (parentStream6 == null) ? Stream.empty()
                : parentStream6.map((b) -> b.getBlock(2)).flatMap(Collection::stream)
                        .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = contractStream3.map((b) -> b.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_40_007 = s21_G00_40_007Stream.collect(Collectors.toList());
        
        Stream<IMessageBlock> ctxtStream6 = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageBlock> baseStream1 = (ctxtStream6 == null) ? Stream.empty()
                : ctxtStream6.map((b) -> b.getBlock(6)).flatMap(Collection::stream)
                        .filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = baseStream1.map((b) -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_78_001 = s21_G00_78_001Stream.collect(Collectors.toList());
        
        Stream<IMessageBlock> ctxtStream7 = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageBlock> baseStream2 = (ctxtStream7 == null) ? Stream.empty()
                : ctxtStream7.map((b) -> b.getBlock(6)).flatMap(Collection::stream)
                        .filter(Objects::nonNull);
        Stream<IMessageFieldDate> s21_G00_78_002Stream = baseStream2.map((b) -> b.getField(1))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        Iterable<IMessageFieldDate> s21_G00_78_002 = s21_G00_78_002Stream.collect(Collectors.toList());
        
        Stream<IMessageBlock> ctxtStream8 = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageBlock> baseStream3 = (ctxtStream8 == null) ? Stream.empty()
                : ctxtStream8.map((b) -> b.getBlock(6)).flatMap(Collection::stream)
                        .filter(Objects::nonNull);
        Stream<IMessageFieldDate> s21_G00_78_003Stream = baseStream3.map((b) -> b.getField(2))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        Iterable<IMessageFieldDate> s21_G00_78_003 = s21_G00_78_003Stream.collect(Collectors.toList());
        
        Stream<IMessageBlock> ctxtStream9 = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageBlock> baseStream4 = (ctxtStream9 == null) ? Stream.empty()
                : ctxtStream9.map((b) -> b.getBlock(6)).flatMap(Collection::stream)
                        .filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_81Stream = baseStream4.map((b) -> b.getBlock(1))
                .flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_81 = s21_G00_81Stream.collect(Collectors.toList());
        
        Stream<IMessageBlock> ctxtStream10 = (ctxt == null) ? Stream.empty()
                : Stream.of(ctxt);
        Stream<IMessageBlock> baseStream6 = (ctxtStream10 == null) ? Stream.empty()
                : ctxtStream10.map((b) -> b.getBlock(6)).flatMap(Collection::stream)
                        .filter(Objects::nonNull);
        Stream<IMessageBlock> contributionStream = baseStream6.map((b) -> b.getBlock(1))
                .flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldNum> s21_G00_81_004Stream = contributionStream.map((b) -> b.getField(3))
                .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        Iterable<IMessageFieldNum> s21_G00_81_004 = s21_G00_81_004Stream.collect(Collectors.toList());
        
        IRuleResult ruleResult = null;
        
        Boolean result = false;
        // every pair of distinct base blocks is checked: the pair fails only when the contract condition holds,
        // both codes are "31", period and affiliation are present and equal, and some contributions share a sign
        result = Operators.every(s21_G00_78, new Predicate<IMessageBlock>() {

            // Outer loop over the first base of a pair; this base passes only if its inner loop
            // accepts every second base.
            @Override
            public boolean test(IMessageBlock baseBlock1) {
                boolean result;
                // Inner loop over the second base. Together with the outer loop it makes n × n
                // evaluations for n base blocks, and each evaluation may scan all contracts and
                // contributions.
                result = Operators.every(s21_G00_78, new Predicate<IMessageBlock>() {
                    @Override
                    public boolean test(IMessageBlock baseBlock2) {
                        boolean result;
                        // != compares references, so a block is never paired with itself, while
                        // two distinct blocks holding identical values still are. With exactly one
                        // base block the only pair is (b, b), so the rule passes. Each unordered
                        // pair is visited in both orders, which matters for the sign test below.
                        result = (baseBlock1 != baseBlock2)
                                ? (!Operators.some(s21_G00_40, new Predicate<IMessageBlock>() {
                                    @Override
                                    public boolean test(IMessageBlock contractBlock1) {
                                        boolean result;
                                        // The second search, joined by &&, runs only for a
                                        // contract where base1's link was found, and it scans all
                                        // contracts again rather than only this one.
                                        result = Operators.some(s21_G00_70From(contractBlock1), new Predicate<IMessageBlock>() {
                                            @Override
                                            public boolean test(IMessageBlock affiliationBlock1) {
                                                boolean result;
                                                // Both tests must hold within the same contract: an
                                                // id match under a contract whose nature is not "03"
                                                // does not count.
                                                result = Operators.eq(s21_G00_78_005From(baseBlock1), s21_G00_70_012From(affiliationBlock1))
                                                        && Operators.eq(s21_G00_40_007From(contractBlock1), "03");
                                                return result;
                                            }
                                        }) && Operators.some(s21_G00_40, new Predicate<IMessageBlock>() {
                                            @Override
                                            public boolean test(IMessageBlock contractBlock2) {
                                                boolean result;
                                                result = Operators.some(s21_G00_70From(contractBlock2), new Predicate<IMessageBlock>() {
                                                    @Override
                                                    public boolean test(IMessageBlock affiliationBlock2) {
                                                        boolean result;
                                                        // Mirrors the base1 test; base2 may be linked
                                                        // through a different contract than base1.
                                                        result = Operators.eq(s21_G00_78_005From(baseBlock2), s21_G00_70_012From(affiliationBlock2))
                                                                && Operators.eq(s21_G00_40_007From(contractBlock2), "03");
                                                        return result;
                                                    }
                                                });
                                                return result;
                                            }
                                        });
                                        return result;
                                    }
                                })
                                        ? ((Operators.eq(s21_G00_78_001From(baseBlock1), "31")
                                                && Operators.eq(s21_G00_78_001From(baseBlock2), "31"))
                                                ? (!BuiltinFunctions.isPresent(s21_G00_78_002From(baseBlock1))
                                                        || !BuiltinFunctions.isPresent(s21_G00_78_002From(baseBlock2))
                                                        || Operators.neq(s21_G00_78_002From(baseBlock1), s21_G00_78_002From(baseBlock2))
                                                        || !BuiltinFunctions.isPresent(s21_G00_78_003From(baseBlock1))
                                                        || !BuiltinFunctions.isPresent(s21_G00_78_003From(baseBlock2))
                                                        || Operators.neq(s21_G00_78_003From(baseBlock1), s21_G00_78_003From(baseBlock2))
                                                        || !BuiltinFunctions.isPresent(s21_G00_78_005From(baseBlock1))
                                                        || !BuiltinFunctions.isPresent(s21_G00_78_005From(baseBlock2))
                                                        || Operators.neq(s21_G00_78_005From(baseBlock1), s21_G00_78_005From(baseBlock2))
                                                        || Operators.every(s21_G00_81From(baseBlock1), new Predicate<IMessageBlock>() {
                                                            // Reached only when both codes are "31" and both
                                                            // start dates, end dates and affiliation ids are
                                                            // present and equal pair by pair. If the codes
                                                            // differ the pair passes, and any missing or
                                                            // differing value passes it before contributions are
                                                            // read. Otherwise the pair passes only if no
                                                            // contribution of base1 clashes in sign with any
                                                            // contribution of base2.
                                                            @Override
                                                            public boolean test(IMessageBlock contributionBlock1) {
                                                                boolean result;
                                                                // For each contribution of base1, base2's
                                                                // contributions are fetched again and all must be
                                                                // compatible with it; one clashing pair of amounts
                                                                // fails the whole base pair.
                                                                result = Operators.every(s21_G00_81From(baseBlock2), new Predicate<IMessageBlock>() {
                                                                    @Override
                                                                    public boolean test(IMessageBlock contributionBlock2) {
                                                                        boolean result;
                                                                        // There is one clause per sign of amount1. amount1 >
                                                                        // 0 clashes with a present amount2 that is not < 0,
                                                                        // amount1 < 0 clashes with a present amount2 that is
                                                                        // not > 0, and amount1 = 0 clashes with a present
                                                                        // amount2 = 0. If amount1 is not present or amount2
                                                                        // is absent, no clause fails. Example: 120 against
                                                                        // 45 fails the first clause, while 120 against -30
                                                                        // passes all three. 0 against 120 passes here, but
                                                                        // 120 against 0 fails, so the reverse order of the
                                                                        // pair is what catches it.
                                                                        result = (!BuiltinFunctions.isPresent(s21_G00_81_004From(contributionBlock1))
                                                                                || !Operators.gt(s21_G00_81_004From(contributionBlock1), BigDecimal.valueOf(0L))
                                                                                || BuiltinFunctions.isAbsent(s21_G00_81_004From(contributionBlock2))
                                                                                || Operators.lt(s21_G00_81_004From(contributionBlock2), BigDecimal.valueOf(0L)))
                                                                                && (!BuiltinFunctions.isPresent(s21_G00_81_004From(contributionBlock1))
                                                                                || !Operators.lt(s21_G00_81_004From(contributionBlock1), BigDecimal.valueOf(0L))
                                                                                || BuiltinFunctions.isAbsent(s21_G00_81_004From(contributionBlock2))
                                                                                || Operators.gt(s21_G00_81_004From(contributionBlock2), BigDecimal.valueOf(0L)))
                                                                                && (!BuiltinFunctions.isPresent(s21_G00_81_004From(contributionBlock1))
                                                                                || !Operators.eq(s21_G00_81_004From(contributionBlock1), BigDecimal.valueOf(0L))
                                                                                || BuiltinFunctions.isAbsent(s21_G00_81_004From(contributionBlock2))
                                                                                || Operators.neq(s21_G00_81_004From(contributionBlock2), BigDecimal.valueOf(0L)));
                                                                        return result;
                                                                    }
                                                                });
                                                                return result;
                                                            }
                                                        }))
                                                : true)
                                        : true)
                                : true;
                        return result;
                    }
                });
                return result;
            }
        });
        
        // result is false as soon as any ordered pair fails, and only one failure is produced per
        // context however many pairs collide.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            if (getSubject(context) == null) {
                IMessageField<?> subject = messageElementFactory.createMessageField(getSubject()
                        .getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(
                                context)));
                ruleResult = new RuleFailure(this, subject, context,
                        MESSAGE);
            } else {
                // getSubject is called twice because its Iterable wraps a single-use stream, and
                // the second call builds a fresh stream for next(). The reported field is the
                // first slot-0 code in the context, not necessarily one from the failing pair.
                IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(
                        context).iterator().next() : null;
                // When no code field is found, a placeholder with a null value is built from the
                // subject description and placed at the context's first line, so the failure still
                // carries a subject.
                if (subject == null) {
                    subject = messageElementFactory
                            .createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(
                                    getSubjectBestLineNumber(context)));
                    ruleResult = new RuleFailure(this, subject, context,
                            MESSAGE);
                } else {
                    ruleResult = new RuleFailure(this, subject, context,
                            MESSAGE);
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
        return "S21.G00.78.001/SIG-23";
    }

    /**
     * Always throws UnsupportedOperationException, so callers cannot ask this rule for the list of
     * fields it reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
