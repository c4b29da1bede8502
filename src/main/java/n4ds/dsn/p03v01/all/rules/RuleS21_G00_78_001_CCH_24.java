/*
 * Checks a S21.G00.30 block so that every S21.G00.40 block whose S21.G00.40.009 matches a base
 * with S21.G00.78.001 equal to "20" also carries S21.G00.40.022, or has a S21.G00.41.023 in one of
 * its S21.G00.41 children. run walks the S21.G00.50 children, then their S21.G00.51 and S21.G00.78
 * children, and compares each such base with the S21.G00.40 blocks. The match key is
 * S21.G00.78.006 when that field is present and S21.G00.51.010 otherwise. The private xxxFrom
 * helpers each read one child list or one field by position, turning a null block into an empty
 * list or a null field, so the loops can pass null blocks through. On the first mismatch run stops
 * and returns a blocking RuleFailure built from the S21.G00.78.001 field of the failing base.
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

/**
 * Every field except deepestAncestor is final, and run keeps all traversal state in locals, so
 * repeated calls on one instance do not affect each other.
 */
public class RuleS21_G00_78_001_CCH_24 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    /**
     * Description of S21.G00.30, the block whose children run walks; getContext exposes it.
     */
    private final BlockDescription context;
    /**
     * Description of S21.G00.78.001; its full qualified id names the field created when a failure
     * has no real S21.G00.78.001 to point at.
     */
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 2;
    /**
     * run repeats this same text inline instead of reading the constant, so both copies must be
     * edited together.
     */
    public static final String MESSAGE = "Vous avez renseigné la rubrique \"Code de base assujettie - S21.G00.78.001\" avec la valeur \"20 - Caisses de congés payés (CIBTP, Transport, Manutention portuaire) - Base brute de cotisations congés payés\" sans avoir renseigné la rubrique \"Code caisse professionnelle de congés payés - S21.G00.40.022\" ou \"Ancien code caisse professionnelle de congés payés - S21.G00.41.023\". Ceci n'est pas admis.";
    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    /**
     * Ids of the data the rule reads, from the S21.G00.30 context down to S21.G00.41.023.
     */
    public static final String[] USED_DATA = {"S21.G00.78.001", "S21.G00.30", "S21.G00.78", "S21.G00.50", "S21.G00.51", "S21.G00.78.006", "S21.G00.40", "S21.G00.40.009", "S21.G00.40.022", "S21.G00.51.010", "S21.G00.41.023"};

    /**
     * Resolves the context and subject descriptions once through the accessor and keeps the
     * accessor itself; criticity is fixed to BLOCKING.
     */
    public RuleS21_G00_78_001_CCH_24(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.78.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    /**
     * Returns the same value as ID.
     */
    public int getUniqueId() {
        return 2;
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

    public BlockDescription getContext() {
        return this.context;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        // The rule code joins the subject id with CCH-24.
        return "S21.G00.78.001/CCH-24";
    }

    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Lazily lists every S21.G00.78.001 under the context, in S21.G00.50 order and then S21.G00.78
     * order. The returned Iterable wraps a single stream, so only its first iterator() call works;
     * run therefore calls this method afresh each time it needs to iterate.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock var_root) {
        Iterable<IMessageFieldAlphanum> _res_s21_G00_78_001 = null;

        // from the S21.G00.30 context through S21.G00.50 and S21.G00.78 to S21.G00.78.001
        Stream<IMessageBlock> _rootStream = var_root == null ? Stream.empty() : Stream.of(var_root);
        // getBlock(3) of the context yields the S21.G00.50 blocks, the same index run uses.
        Stream<IMessageBlock> _s21_G00_50Stream = _rootStream == null ? Stream.empty() : _rootStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_78Stream = _s21_G00_50Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> _res_s21_G00_78_001Stream = _s21_G00_78Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        _res_s21_G00_78_001 = _res_s21_G00_78_001Stream::iterator;

        return _res_s21_G00_78_001;
    }

    /**
     * Returns the context's first line, which places the field created when no S21.G00.78.001
     * exists.
     */
    private int getSubjectBestLineNumber(IMessageBlock var_root) {
        int _res_s21_G00_78_ = var_root.getFirstLine();
        Stream<IMessageBlock> _s21_G00_50Stream = var_root == null ? Stream.empty() : Stream.of(var_root);
        return _res_s21_G00_78_;
    }

    @Override
    public IRuleResult run(IMessageBlock block) {
        IRuleResult ruleResult = null;
        boolean result = true;
        IMessageFieldAlphanum res = null;

        Stream<IMessageBlock> _rootStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageBlock> _s21_G00_50Stream = _rootStream == null ? Stream.empty() : _rootStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        // Both child lists are collected into lists because the S21.G00.40 blocks are scanned
        // again for every S21.G00.78 base, and a stream can be consumed only once.
        Iterable<IMessageBlock> var_S21_G00_50 = _s21_G00_50Stream.collect(Collectors.toList());
        Stream<IMessageBlock> _rootStream1 = block == null ? Stream.empty() : Stream.of(block);
        // getBlock(2) of the context yields the S21.G00.40 blocks.
        Stream<IMessageBlock> _s21_G00_40Stream = _rootStream1 == null ? Stream.empty() : _rootStream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        Iterable<IMessageBlock> var_S21_G00_40 = _s21_G00_40Stream.collect(Collectors.toList());

        // a base code "20" needs a S21.G00.40 block with the matching contract that has
        // S21.G00.40.022 or, in one of its S21.G00.41 blocks, S21.G00.41.023
        Iterator<IMessageBlock> blocks50 = var_S21_G00_50.iterator();
        // result doubles as the stop flag: every loop tests it, so the first failed match ends all
        // levels at once.
        while (blocks50.hasNext() && result) {
            IMessageBlock var_var_S21_G00_50 = blocks50.next();
            // With no S21.G00.51 block under this S21.G00.50 block, its S21.G00.78 blocks are
            // still examined once, with no S21.G00.51.010 to match.
            Iterator<IMessageBlock> blocks51 = this.s21_G00_51From(var_var_S21_G00_50).iterator();
            // An empty S21.G00.51 list becomes a list with one null entry, so the S21.G00.78 loop
            // below still runs once for this S21.G00.50 block.
            if (!blocks51.hasNext()) {
                blocks51 = Arrays.asList((IMessageBlock) null).iterator();
            }
            while (blocks51.hasNext() && result) {
                IMessageBlock var_var_S21_G00_51From = blocks51.next();
                // The S21.G00.78 list comes from the S21.G00.50 block, not from the S21.G00.51
                // one, so the same bases are checked once per S21.G00.51 child; for example, two
                // S21.G00.51 and three S21.G00.78 blocks give six passes.
                Iterator<IMessageBlock> blocks78 = this.s21_G00_78From(var_var_S21_G00_50).iterator();
                while (blocks78.hasNext() && result) {
                    IMessageBlock var_var_S21_G00_78_var_var_S21_G00_50From = blocks78.next();
                    // A base with code "20" and its own S21.G00.78.006 is matched against
                    // S21.G00.40.009 using that value.
                    if (Operators.eq((IMessageField) this.s21_G00_78_001From(var_var_S21_G00_78_var_var_S21_G00_50From), "20") && BuiltinFunctions.isPresent(this.s21_G00_78_006From(var_var_S21_G00_78_var_var_S21_G00_50From))) {
                        Iterator<IMessageBlock> blocks40 = var_S21_G00_40.iterator();
                        IMessageBlock var_var_S21_G00_40;
                        boolean var_fieldExists_S21_G00_41_023;
                        // The update clause runs after the body has set
                        // var_fieldExists_S21_G00_41_023 for the current S21.G00.40 block. A block
                        // whose S21.G00.40.009 equals the key fails unless it has S21.G00.40.022
                        // or a S21.G00.41.023; any other block leaves result true. Example: with
                        // key "A" and blocks with 40.009 "B" and then "A", where the second has
                        // neither field, result goes true and then false, and the loop ends.
                        for (; blocks40.hasNext() && result; result = Operators.eq((IMessageField) this.s21_G00_78_006From(var_var_S21_G00_78_var_var_S21_G00_50From), (IMessageField) this.s21_G00_40_009From(var_var_S21_G00_40)) ? BuiltinFunctions.isPresent(this.s21_G00_40_022From(var_var_S21_G00_40)) || var_fieldExists_S21_G00_41_023 : true) {
                            var_var_S21_G00_40 = blocks40.next();
                            Iterator<IMessageBlock> var_S21_G00_41 = this.s21_G00_41From(var_var_S21_G00_40).iterator();
                            // Reset for each S21.G00.40 block, so a S21.G00.41.023 found under an
                            // earlier block does not count for this one.
                            var_fieldExists_S21_G00_41_023 = false;
                            while (var_S21_G00_41.hasNext()) {
                                IMessageBlock var_var_S21_G00_41 = var_S21_G00_41.next();
                                var_fieldExists_S21_G00_41_023 = BuiltinFunctions.isPresent(this.s21_G00_41_023From(var_var_S21_G00_41));
                                // Stops at the first S21.G00.41 child that has the field; without
                                // the break, a later child lacking it would overwrite true with
                                // false.
                                if (var_fieldExists_S21_G00_41_023) {
                                    break;
                                }
                            }
                        }
                    } else if (Operators.eq((IMessageField) this.s21_G00_78_001From(var_var_S21_G00_78_var_var_S21_G00_50From), "20") && BuiltinFunctions.isAbsent(this.s21_G00_78_006From(var_var_S21_G00_78_var_var_S21_G00_50From))) {
                        Iterator<IMessageBlock> blocks40 = var_S21_G00_40.iterator();
                        IMessageBlock var_var_S21_G00_40;
                        boolean var_fieldExists_S21_G00_41_023;
                        // Same rule as the loop above, keyed on S21.G00.51.010 instead of
                        // S21.G00.78.006.
                        for (; blocks40.hasNext() && result; result = Operators.eq((IMessageField) this.s21_G00_51_010From(var_var_S21_G00_51From), (IMessageField) this.s21_G00_40_009From(var_var_S21_G00_40)) ? BuiltinFunctions.isPresent(this.s21_G00_40_022From(var_var_S21_G00_40)) || var_fieldExists_S21_G00_41_023 : true) {
                            var_var_S21_G00_40 = blocks40.next();
                            Iterator<IMessageBlock> var_S21_G00_41 = this.s21_G00_41From(var_var_S21_G00_40).iterator();
                            var_fieldExists_S21_G00_41_023 = false;
                            while (var_S21_G00_41.hasNext()) {
                                IMessageBlock var_var_S21_G00_41 = var_S21_G00_41.next();
                                var_fieldExists_S21_G00_41_023 = BuiltinFunctions.isPresent(this.s21_G00_41_023From(var_var_S21_G00_41));
                                if (var_fieldExists_S21_G00_41_023) {
                                    break;
                                }
                            }
                        }
                    }
                    // Keeps the S21.G00.78.001 of the failing base for the report; the break
                    // leaves the S21.G00.78 loop, and the outer loops end because result is false.
                    if (!result) {
                        res = this.s21_G00_78_001From(var_var_S21_G00_78_var_var_S21_G00_50From);
                        break;
                    }
                }
            }
        }

        // On failure, the first S21.G00.78.001 anywhere under the context only decides whether a
        // real field exists; the field actually reported is res.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (this.getSubject(block) == null) {
            IMessageField message = (IMessageField) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(block)));
            ruleResult = new RuleFailure(this, message, block, "Vous avez renseigné la rubrique \"Code de base assujettie - S21.G00.78.001\" avec la valeur \"20 - Caisses de congés payés (CIBTP, Transport, Manutention portuaire) - Base brute de cotisations congés payés\" sans avoir renseigné la rubrique \"Code caisse professionnelle de congés payés - S21.G00.40.022\" ou \"Ancien code caisse professionnelle de congés payés - S21.G00.41.023\". Ceci n'est pas admis.");
        } else {
            IMessageField message = this.getSubject(block).iterator().hasNext() ? (IMessageField) this.getSubject(block).iterator().next() : null;
            // With no S21.G00.78.001 under the context, a field is created at the context's first
            // line so the failure still has a location.
            if(message == null){
                message = (IMessageField) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(block)));
                ruleResult = new RuleFailure(this, message, block, "Vous avez renseigné la rubrique \"Code de base assujettie - S21.G00.78.001\" avec la valeur \"20 - Caisses de congés payés (CIBTP, Transport, Manutention portuaire) - Base brute de cotisations congés payés\" sans avoir renseigné la rubrique \"Code caisse professionnelle de congés payés - S21.G00.40.022\" ou \"Ancien code caisse professionnelle de congés payés - S21.G00.41.023\". Ceci n'est pas admis.");
            }else{
                // inList passes res through only when its value parses to 20; otherwise the
                // failure carries a null field.
                IMessageFieldAlphanum firstErrorsValue = this.inList(res);
                ruleResult = new RuleFailure(this, (IMessageField) firstErrorsValue, block, "Vous avez renseigné la rubrique \"Code de base assujettie - S21.G00.78.001\" avec la valeur \"20 - Caisses de congés payés (CIBTP, Transport, Manutention portuaire) - Base brute de cotisations congés payés\" sans avoir renseigné la rubrique \"Code caisse professionnelle de congés payés - S21.G00.40.022\" ou \"Ancien code caisse professionnelle de congés payés - S21.G00.41.023\". Ceci n'est pas admis.");
            }
        }

        return ruleResult;
    }

    /**
     * Returns alpha only when its value parses as the integer 20: the set already holds 20, so add
     * returns false exactly then. For example, "20" and "020" return alpha and "21" returns null.
     * A null alpha returns null, and a non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    private IMessageFieldAlphanum inList(IMessageFieldAlphanum alpha){
        Set<Integer> set = new HashSet<>(Arrays.asList(20));
        if(alpha != null && !set.add(Integer.parseInt((String) alpha.getValue()))){
            return alpha;
        }
        return null;
    }

    /**
     * Reads the field at position 8 of a S21.G00.40 block; a null block, a missing field or a
     * non-alphanumeric field gives null.
     */
    private IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock var_root) {
        IMessageFieldAlphanum _res_s21_G00_40_009 = null;
        Stream<IMessageBlock> _s21_G00_40_009Stream = var_root == null ? Stream.empty() : Stream.of(var_root);
        Stream<IMessageFieldAlphanum> _res_s21_G00_40_009Stream = _s21_G00_40_009Stream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        _res_s21_G00_40_009 = _res_s21_G00_40_009Stream.findFirst().orElse(null);
        return _res_s21_G00_40_009;
    }

    /**
     * Reads position 20 of a S21.G00.40 block, with the same null rules as the helper above.
     */
    private IMessageFieldAlphanum s21_G00_40_022From(IMessageBlock var_root) {
        IMessageFieldAlphanum _res_s21_G00_40_022 = null;
        Stream<IMessageBlock> _s21_G00_40_022Stream = var_root == null ? Stream.empty() : Stream.of(var_root);
        Stream<IMessageFieldAlphanum> _res_s21_G00_40_022Stream = _s21_G00_40_022Stream.map(b -> b.getField(20)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        _res_s21_G00_40_022 = _res_s21_G00_40_022Stream.findFirst().orElse(null);
        return _res_s21_G00_40_022;
    }

    /**
     * Reads position 20 of a S21.G00.41 block, with the same null rules.
     */
    private IMessageFieldAlphanum s21_G00_41_023From(IMessageBlock var_root) {
        IMessageFieldAlphanum _res_s21_G00_41_023 = null;
        Stream<IMessageBlock> _s21_G00_41_023Stream = var_root == null ? Stream.empty() : Stream.of(var_root);
        Stream<IMessageFieldAlphanum> _res_s21_G00_41_023Stream = _s21_G00_41_023Stream.map(b -> b.getField(20)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        _res_s21_G00_41_023 = _res_s21_G00_41_023Stream.findFirst().orElse(null);
        return _res_s21_G00_41_023;
    }

    /**
     * Child list 0 of a S21.G00.50 block; a null block gives an empty list, which run replaces
     * with a single null entry.
     */
    private Iterable<IMessageBlock> s21_G00_51From(IMessageBlock var_root) {
        Iterable<IMessageBlock> _res_s21_G00_51 = null;
        Stream<IMessageBlock> _s21_G00_51Stream = var_root == null ? Stream.empty() : Stream.of(var_root);
        Stream<IMessageBlock> _res_s21_G00_51Stream = _s21_G00_51Stream == null ? Stream.empty() : _s21_G00_51Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        _res_s21_G00_51 = _res_s21_G00_51Stream.collect(Collectors.toList());
        return _res_s21_G00_51;
    }

    /**
     * Reads position 2 of a S21.G00.51 block; the null entry run uses for an empty S21.G00.51 list
     * yields null here.
     */
    private IMessageFieldAlphanum s21_G00_51_010From(IMessageBlock var_root) {
        IMessageFieldAlphanum _res_s21_G00_51_010 = null;
        Stream<IMessageBlock> _s21_G00_51_010Stream = var_root == null ? Stream.empty() : Stream.of(var_root);
        Stream<IMessageFieldAlphanum> _res_s21_G00_51_010Stream = _s21_G00_51_010Stream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        _res_s21_G00_51_010 = _res_s21_G00_51_010Stream.findFirst().orElse(null);
        return _res_s21_G00_51_010;
    }

    /**
     * Child list 6 of a S21.G00.50 block; run calls this once per S21.G00.51 entry, so each call
     * builds a new list.
     */
    private Iterable<IMessageBlock> s21_G00_78From(IMessageBlock var_root) {
        Iterable<IMessageBlock> _res_s21_G00_78 = null;
        Stream<IMessageBlock> _s21_G00_78Stream = var_root == null ? Stream.empty() : Stream.of(var_root);
        Stream<IMessageBlock> _res_s21_G00_78Stream = _s21_G00_78Stream == null ? Stream.empty() : _s21_G00_78Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
        _res_s21_G00_78 = _res_s21_G00_78Stream.collect(Collectors.toList());
        return _res_s21_G00_78;
    }

    /**
     * Reads position 0 of a S21.G00.78 block; run compares it with "20" and reports it as the
     * failing field.
     */
    private IMessageFieldAlphanum s21_G00_78_001From(IMessageBlock var_root) {
        IMessageFieldAlphanum _res_s21_G00_78_001 = null;
        Stream<IMessageBlock> _s21_G00_78_001Stream = var_root == null ? Stream.empty() : Stream.of(var_root);
        Stream<IMessageFieldAlphanum> _res_s21_G00_78_001Stream = _s21_G00_78_001Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        _res_s21_G00_78_001 = _res_s21_G00_78_001Stream.findFirst().orElse(null);
        return _res_s21_G00_78_001;
    }

    /**
     * Child list 0 of a S21.G00.40 block; an empty list leaves var_fieldExists_S21_G00_41_023
     * false.
     */
    private Iterable<IMessageBlock> s21_G00_41From(IMessageBlock var_root) {
        Iterable<IMessageBlock> _res_s21_G00_41 = null;
        Stream<IMessageBlock> _s21_G00_41Stream = var_root == null ? Stream.empty() : Stream.of(var_root);
        Stream<IMessageBlock> _res_s21_G00_41Stream = _s21_G00_41Stream == null ? Stream.empty() : _s21_G00_41Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        _res_s21_G00_41 = _res_s21_G00_41Stream.collect(Collectors.toList());
        return _res_s21_G00_41;
    }

    /**
     * Reads position 5 of a S21.G00.78 block; whether this value is present decides which key run
     * compares with S21.G00.40.009.
     */
    private IMessageFieldAlphanum s21_G00_78_006From(IMessageBlock var_root) {
        IMessageFieldAlphanum _res_s21_G00_78_006 = null;
        Stream<IMessageBlock> _s21_G00_78_006Stream = var_root == null ? Stream.empty() : Stream.of(var_root);
        Stream<IMessageFieldAlphanum> _res_s21_G00_78_006Stream = _s21_G00_78_006Stream.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        _res_s21_G00_78_006 = _res_s21_G00_78_006Stream.findFirst().orElse(null);
        return _res_s21_G00_78_006;
    }
}
