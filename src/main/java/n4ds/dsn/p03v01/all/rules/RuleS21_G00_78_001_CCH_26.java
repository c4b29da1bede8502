/*
 * Checks one block (the S21.G00.30 context) against the blocking rule coded S21.G00.78.001/CCH-26.
 * The check runs only when field 0 of the block's third ancestor equals "07". In that case, each
 * S21.G00.78 entry coded "20" gives a key: its own 78.006, or the enclosing S21.G00.51 block's
 * 51.010 when 78.006 is absent. Every S21.G00.40 child whose 40.009 equals that key must carry
 * 40.022. run() walks S21.G00.50 → S21.G00.51 → S21.G00.78 through the small positional ...From
 * helpers, which map a null context to null or an empty list. The first failing entry stops every
 * loop and becomes a RuleFailure pointing at an S21.G00.78.001 field.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_78_001_CCH_26 implements IRuleWithId, StructureConstants {
    private final RuleCriticity        ruleCriticity;
    /**
     * Description of the S21.G00.30 block this rule is evaluated against, resolved once in the
     * constructor.
     */
    private final BlockDescription     context;
    /**
     * Description of S21.G00.78.001; its qualified id names the placeholder field built when no
     * real 78.001 can be reported.
     */
    private final FieldDescription     subject;
    private final MessageElementFactory messageElementFactory;
    public static final int             ID = 12;
    /**
     * Attached to every RuleFailure that run() returns, whichever of its three failure paths is
     * taken.
     */
    public static final String          MESSAGE =
                                                "Vous avez déclaré des codes de base assujettie spécifiques aux caisses de congés payés CIBTP sans déclarer une affiliation de l'individu à une caisse de congés payés CIBTP. Ceci n'est pas admis.";
    private MessageElementDescription   deepestAncestor;
    private final StandardAccessor      modelAccessor;
    /**
     * Codes of the field and block this rule reads, exposed statically because getUsedData() does
     * not return them.
     */
    public static final String[]        USED_DATA = { "S21.G00.78.001", "S21.G00.30" };

    /**
     * Resolves the context and subject descriptions by code from the accessor, so that accessor
     * must know both codes; every failure from this rule is BLOCKING.
     */
    public RuleS21_G00_78_001_CCH_26(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.30");
        subject = modelAccessor.getFieldDescription("S21.G00.78.001");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    /**
     * Always throws UnsupportedOperationException; callers must read USED_DATA.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

    public BlockDescription getContext() {
        return context;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    public String getCode() {
        return "S21.G00.78.001/CCH-26";
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Builds a lazy chain: the block's children at index 3, their children at index 6, then field
     * 0 of each, keeping only alphanumeric non-null fields. The returned Iterable is backed by a
     * single stream, so its iterator() may be called once only; run() therefore calls this method
     * afresh each time it needs a new iterator.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        Iterable<IMessageFieldAlphanum> s21_G00_78_001 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
                                           Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_50Stream = ((ctxtStream) ==
                                                   null) ?
                                                  Stream.empty() :
                                                  ctxtStream.
                map((b) ->
                        b.getBlock(3)).
                flatMap(Collection::stream).
                filter
                (Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_78Stream = _s21_G00_50Stream.
                map((b) ->
                        b.getBlock(6)).
                flatMap(Collection::stream).
                filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_78_001Stream =
                _s21_G00_78Stream.
                        map((b) ->
                                b.getField(0)).
                        filter(IMessageFieldAlphanum.class::isInstance).
                        map(IMessageFieldAlphanum.class::cast).
                        filter(Objects::nonNull);
        s21_G00_78_001 = s21_G00_78_001Stream::iterator;
        return s21_G00_78_001;
    }

    /**
     * Uses the block's first line as the location of a placeholder subject field; the block must
     * be non-null because getFirstLine() is called before any null handling.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        IMessageBlock ctxt = context;
        int lineNumber = ctxt.getFirstLine();
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
                                           Stream.of(ctxt);
        return lineNumber;
    }

    /**
     * Returns IRule.SUCCESS unless some qualifying S21.G00.78 entry points, through its key, at an
     * S21.G00.40 block lacking 40.022.
     */
    public IRuleResult run(IMessageBlock block) {
        IMessageBlock ctxt = block;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
                                           Stream.of(ctxt);
        // Children at index 3 are materialised into a list before the loops start.
        Stream<IMessageBlock> s21_G00_50Stream = ((ctxtStream) == null) ?
                                                 Stream.empty() :
                                                 ctxtStream.
                map((b) ->
                        b.getBlock(3)).
                flatMap(Collection::stream).
                filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_50 =
                s21_G00_50Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() :
                                            Stream.of(ctxt);
        // Collected into a list, not kept as a stream, because the inner loops start a fresh
        // iterator over these blocks for every qualifying S21.G00.78 entry, and a stream can be
        // consumed only once.
        Stream<IMessageBlock> s21_G00_40Stream = ((ctxtStream1) ==
                                                  null) ?
                                                 Stream.empty() :
                                                 ctxtStream1.
                map((b) ->
                        b.getBlock(2)).
                flatMap(Collection::stream).
                filter
                (Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_40 =
                s21_G00_40Stream.collect(Collectors.toList());
        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() :
                                            Stream.of(ctxt);
        // Three getParent() steps reach the ancestor whose field 0 gates the rule. If any step
        // yields null, the filter drops it and the field ends up null, so isPresent fails and the
        // rule succeeds without looking further.
        Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream2.
                map((b) ->
                        b.getParent()).
                filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.
                map((b) ->
                        b.getParent()).
                filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.
                map((b) ->
                        b.getParent()).
                filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s20_G00_05_001Stream =
                _s20_G00_05Stream.
                        map((b) ->
                                b.getField(0)).
                        filter(IMessageFieldAlphanum.class::isInstance).
                        map(IMessageFieldAlphanum.class::cast).
                        filter(Objects::nonNull);
        IMessageFieldAlphanum s20_G00_05_001 =
                s20_G00_05_001Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = true;
        IMessageFieldAlphanum res = null;
        Iterator<IMessageBlock> blocks_50 = s21_G00_50.iterator();
        // Any other value of the ancestor field, or its absence, leaves result true and yields
        // SUCCESS.
        if (BuiltinFunctions.isPresent(s20_G00_05_001) &&
            Operators.eq((IMessageField) s20_G00_05_001, "07")) {
            // Every loop condition also tests result, so the first false value ends all four
            // levels of iteration.
            while (blocks_50.hasNext() && result) {
                IMessageBlock b_50 = blocks_50.next();
                // With no S21.G00.51 block under this S21.G00.50 block, its S21.G00.78 blocks are
                // still examined once, with no S21.G00.51.010 to match.
                Iterator<IMessageBlock> blocks_51 = s21_G00_51From(b_50).iterator();
                if (!blocks_51.hasNext()) {
                    blocks_51 = Arrays.asList((IMessageBlock) null).iterator();
                }
                while (blocks_51.hasNext() && result) {
                    IMessageBlock b_51 = blocks_51.next();
                    // The S21.G00.78 blocks are re-read from the same S21.G00.50 block for every
                    // S21.G00.51 block. With two 51 blocks whose 51.010 values are A and B, an
                    // entry coded "20" without 78.006 is checked once against A and once against
                    // B.
                    Iterator<IMessageBlock> blocks_78 = s21_G00_78From(b_50).iterator();
                    while (blocks_78.hasNext() && result) {
                        IMessageBlock b_78 = blocks_78.next();
                        // First case: code "20" with 78.006 present, which makes 78.006 itself the
                        // key and ignores the current 51 block.
                        if (Operators.eq((IMessageField) s21_G00_78_001From(b_78),
                                         "20") &&
                            BuiltinFunctions.isPresent(s21_G00_78_006From(b_78))) {
                            Iterator<IMessageBlock> blocks_40 = s21_G00_40.iterator();
                            while (blocks_40.hasNext() && result) {
                                IMessageBlock b_40 = blocks_40.next();
                                // Only S21.G00.40 blocks whose 40.009 equals the key are
                                // constrained, and the others yield true. Take 40 blocks with
                                // 40.009 values A and B, and 78.006 equal to A: only the first
                                // must have 40.022, and if it lacks it, result turns false.
                                result = Operators.
                                        eq((IMessageField) s21_G00_78_006From(b_78),
                                           (IMessageField) s21_G00_40_009From(b_40)) ?
                                         BuiltinFunctions.
                                                 isPresent(s21_G00_40_022From(b_40)) :
                                         true;
                            }
                        } else if (Operators.
                                eq((IMessageField) s21_G00_78_001From(b_78),
                                   "20") &&
                                   BuiltinFunctions.
                                           isAbsent(s21_G00_78_006From(b_78))) {
                            Iterator<IMessageBlock> blocks_40 = s21_G00_40.iterator();
                            while (blocks_40.hasNext() && result) {
                                IMessageBlock b_40 = blocks_40.next();
                                result = Operators.
                                        eq((IMessageField) s21_G00_51_010From(b_51),
                                           (IMessageField) s21_G00_40_009From(b_40)) ?
                                         BuiltinFunctions.
                                                 isPresent(s21_G00_40_022From(b_40)) :
                                         true;
                            }
                        }
                        // Keeps the failing entry's 78.001 field for the report; the break leaves
                        // the 78 loop, and the outer loops then end on their result test.
                        if (!result) {
                            res = s21_G00_78_001From(b_78);
                            break;
                        }
                    }
                }
            }
        }
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(block) == null) {
            IMessageField subject =
                    (IMessageField) messageElementFactory.createMessageField(getSubject().
                                                                                     getFullQualifiedId(),
                                                                             null,
                                                                             new SequentialLocalizer(getSubjectBestLineNumber(block)));
            ruleResult = new RuleFailure(this, subject, block, MESSAGE);
        } else {
            // Takes the first S21.G00.78.001 field anywhere under the context block. Each
            // getSubject(block) call builds a new stream, so the hasNext() test and the next()
            // call do not interfere.
            IMessageField subject = getSubject(block).iterator().hasNext() ?
                                    (IMessageField) getSubject(block).
                                            iterator().
                                            next() : null;
            // No 78.001 exists anywhere, so a valueless field with the subject's qualified id is
            // created, located at the context block's first line.
            if (subject == null) {
                subject =
                        (IMessageField) messageElementFactory.createMessageField(getSubject().
                                                                                         getFullQualifiedId(),
                                                                                 null,
                                                                                 new SequentialLocalizer(getSubjectBestLineNumber(block)));
                ruleResult = new RuleFailure(this, subject, block, MESSAGE)
                ;
            } else {
                // The reported field is res passed through inList, not the first subject found
                // above.
                IMessageFieldAlphanum firstErrorsValue = inList(res);
                ruleResult =
                        new RuleFailure(this, (IMessageField) firstErrorsValue,
                                        block, MESSAGE);
            }
        }
        return ruleResult;
    }

    /** Renvoie l'alphanum si sa valeur figure dans la liste des valeurs,
     sinon null. */
    private IMessageFieldAlphanum inList(IMessageFieldAlphanum alpha) {
        Set<Integer> set = new HashSet<>(Arrays.
                asList(new Integer[]{ 20 }));
        return alpha != null && !set.add(Integer.parseInt((String) alpha.getValue())) ?
               alpha : null;
    }

    /**
     * Returns the alphanumeric field at index 8 of ctxt, which run() compares as 40.009 against
     * the key. A null ctxt, a missing field or a non-alphanumeric field all give null.
     */
    private IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_40_009 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
                                           Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.
                map((b) ->
                        b.getField(8)).
                filter
                (IMessageFieldAlphanum.class::isInstance).
                map(IMessageFieldAlphanum.class::cast).
                filter(Objects::nonNull);
        s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
        return s21_G00_40_009;
    }

    /**
     * Returns the alphanumeric field at index 20 of ctxt, whose presence run() requires on every
     * matching S21.G00.40 block; otherwise returns null.
     */
    private IMessageFieldAlphanum s21_G00_40_022From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_40_022 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
                                           Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_022Stream = ctxtStream.
                map((b) ->
                        b.getField(20)).
                filter(IMessageFieldAlphanum.class::isInstance).
                map(IMessageFieldAlphanum.class::cast).
                filter
                (Objects::nonNull);
        s21_G00_40_022 = s21_G00_40_022Stream.findFirst().orElse(null);
        return s21_G00_40_022;
    }

    /**
     * Returns the alphanumeric field at index 20 of ctxt, or null, under the same rules as the
     * helper above.
     */
    private IMessageFieldAlphanum s21_G00_41_023From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_41_023 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
                                           Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_41_023Stream = ctxtStream.
                map((b) ->
                        b.getField(20)).
                filter(IMessageFieldAlphanum.class::isInstance).
                map(IMessageFieldAlphanum.class::cast).
                filter
                (Objects::nonNull);
        s21_G00_41_023 = s21_G00_41_023Stream.findFirst().orElse(null);
        return s21_G00_41_023;
    }

    /**
     * Lists the non-null child blocks at index 0 of ctxt. A null ctxt gives an empty list, which
     * run() replaces by a single null entry.
     */
    private Iterable<IMessageBlock> s21_G00_51From(IMessageBlock ctxt) {
        Iterable<IMessageBlock> s21_G00_51 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
                                           Stream.of(ctxt);
        Stream<IMessageBlock> s21_G00_51Stream = ctxtStream == null ?
                                                 Stream.empty() :
                                                 ctxtStream.map((b) ->
                                                                        b.
                                                                                getBlock(0)).
                        flatMap
                        (Collection::stream).
                        filter(Objects::nonNull);
        s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());
        return s21_G00_51;
    }

    /**
     * Returns the alphanumeric field at index 2 of ctxt, the fallback key used when 78.006 is
     * absent. A null ctxt, as in the pass made without any S21.G00.51 block, gives null.
     */
    private IMessageFieldAlphanum s21_G00_51_010From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_51_010 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
                                           Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = ctxtStream.
                map((b) ->
                        b.getField(2)).
                filter
                (IMessageFieldAlphanum.class::isInstance).
                map(IMessageFieldAlphanum.class::cast).
                filter(Objects::nonNull);
        s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
        return s21_G00_51_010;
    }

    /**
     * Lists the non-null child blocks at index 6 of ctxt as a fresh list on each call, so each
     * S21.G00.51 pass iterates its own copy.
     */
    private Iterable<IMessageBlock> s21_G00_78From(IMessageBlock ctxt) {
        Iterable<IMessageBlock> s21_G00_78 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
                                           Stream.of(ctxt);
        Stream<IMessageBlock> s21_G00_78Stream = ctxtStream == null ?
                                                 Stream.empty() :
                                                 ctxtStream.map((b) ->
                                                                        b.
                                                                                getBlock(6)).
                        flatMap
                        (Collection::stream).
                        filter(Objects::nonNull);
        s21_G00_78 = s21_G00_78Stream.collect(Collectors.toList());
        return s21_G00_78;
    }

    /**
     * Returns the alphanumeric field at index 0 of ctxt, the code compared with "20" and reported
     * on failure, or null.
     */
    private IMessageFieldAlphanum s21_G00_78_001From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_78_001 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
                                           Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = ctxtStream.
                map((b) ->
                        b.getField(0)).
                filter
                (IMessageFieldAlphanum.class::isInstance).
                map(IMessageFieldAlphanum.class::cast).
                filter(Objects::nonNull);
        s21_G00_78_001 = s21_G00_78_001Stream.findFirst().orElse(null);
        return s21_G00_78_001;
    }

    /**
     * Lists the non-null child blocks at index 0 of ctxt, the same positions that s21_G00_51From
     * reads; a null ctxt gives an empty list.
     */
    private Iterable<IMessageBlock> s21_G00_41From(IMessageBlock ctxt) {
        Iterable<IMessageBlock> s21_G00_41 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
                                           Stream.of(ctxt);
        Stream<IMessageBlock> s21_G00_41Stream = ctxtStream == null ?
                                                 Stream.empty() :
                                                 ctxtStream.map((b) ->
                                                                        b.
                                                                                getBlock(0)).
                        flatMap
                        (Collection::stream).
                        filter(Objects::nonNull);
        s21_G00_41 = s21_G00_41Stream.collect(Collectors.toList());
        return s21_G00_41;
    }

    /**
     * Returns the alphanumeric field at index 5 of ctxt or null. Its presence decides which of
     * run()'s two cases applies, and when present it is the key matched against 40.009.
     */
    private IMessageFieldAlphanum s21_G00_78_006From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_78_006 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
                                           Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_78_006Stream = ctxtStream.
                map((b) ->
                        b.getField(5)).
                filter
                (IMessageFieldAlphanum.class::isInstance).
                map(IMessageFieldAlphanum.class::cast).
                filter(Objects::nonNull);
        s21_G00_78_006 = s21_G00_78_006Stream.findFirst().orElse(null);
        return s21_G00_78_006;
    }
}
