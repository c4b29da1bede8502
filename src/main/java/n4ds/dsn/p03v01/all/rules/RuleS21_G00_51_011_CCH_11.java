/*
 * Checks a declaration message tree for one blocking condition. When the context block's first
 * field is "01" or "09", any payment that carries a triggering remuneration code for a contract
 * must also carry codes 001, 002, 003 and 010 for that same contract. The constructor resolves the
 * context and subject descriptions from the accessor. run walks from the context block down to the
 * contracts, then from each contract's parent to its payments and their remuneration blocks. It
 * stops at the first offending payment and returns a failure pointing at its triggering code
 * field, otherwise IRule.SUCCESS; run writes no fields, so calls do not affect each other.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_51_011_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 61;
    public static final String MESSAGE = "Vous avez déclaré un contrat et un versement individu, sans renseigner de rémunération de type \"001 - Rémunération brute non plafonnée\", \"002 - Salaire brut servant aux calculs des droits de l'Assurance chômage\", \"003 - Salaire rétabli reconstitué\" et \"010 - Salaire de base\". Ceci n'est pas admis.";
    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    /**
     * Lists the data element codes the rule reads, as plain strings; getUsedData does not return
     * them and throws instead.
     */
    public static final String[] USED_DATA = {"S20.G00.05", "S20.G00.05.001", "S21.G00.40", "S21.G00.40.007",
            "S21.G00.40.009", "S21.G00.50", "S21.G00.51", "S21.G00.51.010", "S21.G00.51.011"};

    /**
     * Resolves the context block S20.G00.05 and the subject field S21.G00.51.011 once through the
     * accessor, and fixes the criticity at BLOCKING for every result of this rule.
     */
    public RuleS21_G00_51_011_CCH_11(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S20.G00.05");
        subject = modelAccessor.getFieldDescription("S21.G00.51.011");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException, so a caller that needs the data this rule
        // reads has to use USED_DATA.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.51.011/CCH-11";
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Lazily walks the context through child groups 3, 1, 6, 3 and 0 and exposes field 3 of each
     * remuneration block when that field is alphanumeric. The Iterable wraps a single stream, so
     * it can be iterated only once; a second iterator() call throws IllegalStateException.
     */
    private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        Iterable<IMessageFieldAlphanum> s21_G00_51_011 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream == null ? Stream.empty() : _s21_G00_11Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_30Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = _s21_G00_51Stream.map(b -> b.<IMessageField<?>>getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_51_011 = s21_G00_51_011Stream::iterator;

        return s21_G00_51_011;
    }

    private int getSubjectBestLineNumber(IMessageBlock context) {
        IMessageBlock ctxt = context;
        int lineNumber = ctxt.getFirstLine();

        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
        lineNumber = _s21_G00_06Stream == null ? lineNumber : _s21_G00_06Stream.map(b -> b.getFirstLine()).findFirst().orElse(lineNumber);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
        lineNumber = _s21_G00_11Stream == null ? lineNumber :  _s21_G00_11Stream.map(b -> b.getFirstLine()).findFirst().orElse(lineNumber);
        return lineNumber;
    }

    @Override
    public IRuleResult run(IMessageBlock block) {

        // Reads the first field of the context block; a null block or a non-alphanumeric field
        // leaves this null, and the rule then succeeds without checking anything.
        IMessageFieldAlphanum s20_G00_05_001 = null;
        Stream<IMessageBlock> ctxtStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = ctxtStream.map(b -> b.<IMessageField<?>>getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

        // Only the values "01" and "09" start the check; any other value, for example "02", goes
        // straight to the final SUCCESS.
        if (s20_G00_05_001 != null && ("01".equals(s20_G00_05_001.getValueAsString()) || "09".equals(s20_G00_05_001.getValueAsString()))) {
            // Codes whose presence on a payment for a given contract make the four required codes
            // mandatory. 001, 002, 003 and 010 are triggers themselves, so a payment carrying only
            // 001 for a contract still needs 002, 003 and 010.
            Set<String> codesDeclencheurs = new HashSet<>(Arrays.asList("001", "002", "003", "010", "012", "013",
                    "016", "017", "018", "019", "020", "021", "022", "023"));
            // The traversal follows child indexes 3, 1 and 6, then takes index 2 for the contracts.
            Stream<IMessageBlock> ctxtStream2 = block == null ? Stream.empty() : Stream.of(block);
            Stream<IMessageBlock> _s21_G00_06Stream1 = ctxtStream2 == null ? Stream.empty() : ctxtStream2.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
            Stream<IMessageBlock> _s21_G00_11Stream1 = _s21_G00_06Stream1.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
            Stream<IMessageBlock> _s21_G00_30Stream1 = _s21_G00_11Stream1.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
            Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
            // The contracts are gathered into a list before the loop, in the order the tree
            // returns individuals and their contracts.
            Iterable<IMessageBlock> s21_G00_40 = _s21_G00_40Stream.collect(Collectors.toList());

            // Contract numbers are matched only against the payments of the contract's own
            // individual.
            for (IMessageBlock contrat : s21_G00_40) {
                IMessageField f40_007 = contrat.getField(6);
                IMessageField f40_009 = contrat.getField(8);
                // A contract with no 40.009 field has no number to match payments against, and one
                // whose 40.007 value is "93" is exempt; both are skipped.
                if (f40_009 == null || (f40_007 != null && "93".equals(f40_007.getValueAsString()))) {
                    continue;
                }
                String numContrat = f40_009.getValueAsString();
                IMessageBlock badRef = null;

                // Each payment is judged on its own, so the four codes cannot be spread across two
                // payments. The contract's parent is its individual (S21.G00.30), whose group 3
                // holds that individual's payments.
                for (IMessageBlock ver : contrat.getParent().getBlock(3)) {
                    // A payment with no remuneration blocks gives an empty list, so it finds no
                    // trigger and is skipped.
                    List<IMessageBlock> refs = Optional.ofNullable(ver.getBlock(0)).orElse(Collections.emptyList());
                    boolean hasDeclencheur = false;
                    // Looks for the first remuneration block of this payment whose contract number
                    // equals numContrat and whose code is a trigger; that block becomes badRef,
                    // the one a failure will point at.
                    for (IMessageBlock ref : refs) {
                        IMessageField f010 = ref.getField(2);
                        IMessageField f011 = ref.getField(3);
                        if (f010 != null && f011 != null
                                && numContrat.equals(f010.getValueAsString())
                                && codesDeclencheurs.contains(f011.getValueAsString())) {
                            hasDeclencheur = true;
                            badRef = ref;
                            break;
                        }
                    }
                    if (!hasDeclencheur) continue;

                    // Worked example: a payment holding codes 012, 001, 002 and 003 for contract
                    // C1 triggers on 012 and passes the first three existsCode calls. It fails on
                    // 010, so ok is false and the failure points at the 012 block. Codes recorded
                    // under another contract number do not count.
                    boolean ok = existsCode(ver, numContrat, "001")
                            && existsCode(ver, numContrat, "002")
                            && existsCode(ver, numContrat, "003")
                            && existsCode(ver, numContrat, "010");

                    if (!ok) {
                        // badRef is non-null here because hasDeclencheur is only set together with
                        // it. The failure reports field 3 of that triggering block, the same field
                        // index getSubject exposes.
                        final IMessageField<?> subject = badRef.getField(3);

                        // Returns on the first failing payment, so later payments and contracts
                        // are not examined.
                        return new RuleFailure(this, subject, badRef, MESSAGE);
                    }
                }
            }
            return IRule.SUCCESS;

        }
        return IRule.SUCCESS;
    }

    /**
     * Scans the payment's remuneration blocks for one that pairs the given contract number with
     * exactly the given code, both compared as strings. A missing block list, or a null number or
     * code field, counts as absent. Each call rescans the whole list, so the four calls in run
     * make four passes.
     */
    private boolean existsCode(IMessageBlock versement, String numContrat, String codeRequis) {
        List<IMessageBlock> refs = Optional.ofNullable(versement.getBlock(0))
                .orElse(Collections.emptyList());
        for (IMessageBlock r : refs) {
            IMessageField f010 = r.getField(2);
            IMessageField f011 = r.getField(3);
            if (f010 != null && f011 != null
                    && numContrat.equals(f010.getValueAsString())
                    && codeRequis.equals(f011.getValueAsString())) {
                return true;
            }
        }
        return false;
    }

}
