/*
 * Checks, inside one parent block, which child blocks may carry field 24 (reported under the
 * S21.G00.41.028 identifier), based on each child's modality and on the date held in its field 0.
 * run walks every child in block list 0. getModaliteFromBloc takes a block's modality to be the
 * identifier of its first field listed in MODALITE_TYPE, and getOtherBlock41 collects the siblings
 * that share it. getOlderDate and getBlocksWithDate compare dates read through
 * getDateModifFromBlock. Within a modality, a child dated strictly before all its siblings must
 * carry field 24, a later one must not, and among children tied at the earliest date exactly one
 * must carry it; a child with no modality must never carry it.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_41_028_CCH_11
        implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    /**
     * The S21.G00.40 block description; run receives blocks of this level and inspects their
     * children, not the children themselves.
     */
    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 1;

    public static final String MESSAGE = "Vous n'avez pas d\u00e9clar\u00e9 la rubrique \"Profondeur de recalcul de la paie - S21.G00.41.028\" pour le bloc \"Changements Contrat - S21.G00.41\" pr\u00e9sentant la \"Date de la modification - S21.G00.41.001\" la plus ancienne, pour un m\u00eame contrat (S21.G00.40) et une m\u00eame modalit\u00e9 (se r\u00e9f\u00e9rer au principe (c) du paragraphe 4.4.14.2 : \u00ab Obligation ou interdiction de d\u00e9clarer la date de profondeur de recalcul de la paie pour le changement d\u2019une modalit\u00e9 \u00bb). Ceci n'est pas admis.";

    private MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public static final String[] USED_DATA = {
            "S21.G00.41.028", "S21.G00.40", "S21.G00.41", "S21.G00.41.002",
            "S21.G00.41.003", "S21.G00.41.004", "S21.G00.41.005",
            "S21.G00.41.006", "S21.G00.41.007", "S21.G00.41.008",
            "S21.G00.41.010", "S21.G00.41.011", "S21.G00.41.013",
            "S21.G00.41.016", "S21.G00.41.017", "S21.G00.41.018",
            "S21.G00.41.019", "S21.G00.41.020", "S21.G00.41.022",
            "S21.G00.41.023", "S21.G00.41.024", "S21.G00.41.025",
            "S21.G00.41.027", "S21.G00.41.029", "S21.G00.41.030",
            "S21.G00.41.016", "S21.G00.41.031", "S21.G00.41.032",
            "S21.G00.41.033", "S21.G00.41.034", "S21.G00.41.035",
            "S21.G00.41.036", "S21.G00.41.037", "S21.G00.41.038",
            "S21.G00.41.039", "S21.G00.41.040", "S21.G00.41.041",
            "S21.G00.41.042", "S21.G00.41.043", "S21.G00.41.016",
            "S21.G00.41.044", "S21.G00.41.045", "S21.G00.41.046",
            "S21.G00.41.047", "S21.G00.41.048", "S21.G00.41.049",
            "S21.G00.41.050", "S21.G00.41.051", "S21.G00.41.052",
            "S21.G00.41.053", "S21.G00.41.055", "S21.G00.41.056",
            "S21.G00.41.057", "S21.G00.41.058", "S21.G00.41.059",
            "S21.G00.41.060", "S21.G00.41.061", "S21.G00.41.062",
            "S21.G00.41.063", "S21.G00.41.064", "S21.G00.41.065",
            "S21.G00.41.066", "S21.G00.41.067", "S21.G00.41.068" };

    /**
     * A field whose full qualified identifier appears here gives its block a modality; lookups use
     * contains, so the order of this list never decides which modality a block gets, only the
     * order of the block's own fields does.
     */
    public static final ArrayList<String> MODALITE_TYPE = new ArrayList<>(
            Arrays.asList(
                    new String[] { "S21.G00.41.002", "S21.G00.41.003",
                            "S21.G00.41.004", "S21.G00.41.005",
                            "S21.G00.41.006", "S21.G00.41.007",
                            "S21.G00.41.008", "S21.G00.41.010",
                            "S21.G00.41.011", "S21.G00.41.013",
                            "S21.G00.41.016", "S21.G00.41.017",
                            "S21.G00.41.018", "S21.G00.41.019",
                            "S21.G00.41.020", "S21.G00.41.022",
                            "S21.G00.41.023", "S21.G00.41.024",
                            "S21.G00.41.025", "S21.G00.41.027",
                            "S21.G00.41.029", "S21.G00.41.030",
                            "S21.G00.41.016", "S21.G00.41.031",
                            "S21.G00.41.032", "S21.G00.41.033",
                            "S21.G00.41.034", "S21.G00.41.035",
                            "S21.G00.41.036", "S21.G00.41.037",
                            "S21.G00.41.038", "S21.G00.41.039",
                            "S21.G00.41.040", "S21.G00.41.041",
                            "S21.G00.41.042", "S21.G00.41.043",
                            "S21.G00.41.016", "S21.G00.41.044",
                            "S21.G00.41.045", "S21.G00.41.046",
                            "S21.G00.41.047", "S21.G00.41.048",
                            "S21.G00.41.049", "S21.G00.41.050",
                            "S21.G00.41.051", "S21.G00.41.052",
                            "S21.G00.41.053", "S21.G00.41.055",
                            "S21.G00.41.056", "S21.G00.41.057",
                            "S21.G00.41.058", "S21.G00.41.059",
                            "S21.G00.41.060", "S21.G00.41.061",
                            "S21.G00.41.062", "S21.G00.41.063",
                            "S21.G00.41.064", "S21.G00.41.065",
                            "S21.G00.41.066", "S21.G00.41.067",
                            "S21.G00.41.068" }));

    /**
     * Resolves the context and subject descriptions once from the accessor and fixes the criticity
     * to BLOCKING, so every failure of this rule is blocking.
     */
    public RuleS21_G00_41_028_CCH_11(StandardAccessor modelAccessor) {

        this.context = modelAccessor.getBlockDescription("S21.G00.40");

        this.subject = modelAccessor.getFieldDescription("S21.G00.41.028");

        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    /**
     * Throws UnsupportedOperationException on every call, so callers cannot obtain the used data
     * through this method; USED_DATA is the only listing held here.
     */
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
        return "S21.G00.41.028/CCH-11";
    }

    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Lazily gathers field 24 of each non-null child in block list 0 of the given block, keeping
     * only date-typed fields; a null block yields an empty sequence. The Iterable wraps a single
     * stream, so a second call to iterator() throws IllegalStateException.
     */
    private Iterable<IMessageFieldDate> getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;

        Iterable<IMessageFieldDate> s21_G00_41_028;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        Stream<IMessageBlock> _s21_G00_41Stream = ctxtStream == null ? Stream.empty()
                : ctxtStream
                        .map(b -> b.getBlock(0))
                        .flatMap(Collection::stream)
                        .filter(Objects::nonNull);

        Stream<IMessageFieldDate> s21_G00_41_028Stream = _s21_G00_41Stream
                .map(b -> b.getField(24))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);

        s21_G00_41_028 = s21_G00_41_028Stream::iterator;

        return s21_G00_41_028;
    }

    /**
     * Returns the block's first line; the block must be non-null, since getFirstLine is called
     * before any null check.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        IMessageBlock ctxt = context;

        int lineNumber;

        lineNumber = ctxt.getFirstLine();

        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        return lineNumber;
    }

    @Override
    public IRuleResult run(IMessageBlock block) {

        boolean result = true;

        IMessageBlock faultyBlock = null;

        I41: for (IMessageBlock block41 : block.getBlock(0)) {
            boolean isBlockWithModalite = false;
            // Scans all fields rather than stopping at the first match; any single field from
            // MODALITE_TYPE is enough to give the child a modality.
            for (IMessageField<?> field : block41.getFields()) {
                if (MODALITE_TYPE.contains(field.getStandardFieldDescription()
                        .getFullQualifiedId())) {
                    isBlockWithModalite = true;
                }
            }

            // A child without any modality field may never carry field 24; its presence fails the
            // rule.
            if (!isBlockWithModalite) {
                if (block41.getField(24) != null) {
                    result = false;
                    faultyBlock = block41;
                }
                continue I41;
            }

            // Siblings under the same parent whose first modality field has the same identifier,
            // the current child excluded.
            List<IMessageBlock> block41sSameModalite = getOtherBlock41(block41);

            // A child alone with its modality is its own earliest change, so it must carry field
            // 24.
            if (block41sSameModalite.isEmpty()) {
                if (block41.getField(24) == null) {
                    result = false;
                    faultyBlock = block41;
                }
                continue I41;
            }

            // The child's own date is compared with the earliest date among the other children of
            // the same modality, not with the whole group's minimum.
            Date block41DateModif = this.getDateModifFromBlock(block41);
            Date olderDate = this.getOlderDate(block41sSameModalite);

            // Example with dates 3, 5 and 3 on children A, B and C of one modality: for B the
            // others' earliest is 3, B is after it and must not carry field 24; for A and C the
            // others' earliest equals their own, so they fall through to the tie handling below.
            if (block41DateModif.before(olderDate)) {
                if (block41.getField(24) == null) {
                    result = false;
                    faultyBlock = block41;
                }
                continue I41;
            } else if (block41DateModif.after(olderDate)) {
                if (block41.getField(24) != null) {
                    result = false;
                    faultyBlock = block41;
                }
                continue I41;
            }

            // Tie case: only other children of the same modality dated exactly like this one are
            // examined for field 24.
            List<IMessageBlock> block41sSameDateAndSameModalite = this
                    .getBlocksWithDate(block41DateModif, block41sSameModalite);

            boolean isDateDefinedOnOtherBlock = false;
            for (IMessageBlock block41SameDateAndSameModalite : block41sSameDateAndSameModalite) {
                if (block41SameDateAndSameModalite
                        .getField(24) != null) {
                    isDateDefinedOnOtherBlock = true;
                }
            }

            // With A and C tied, if C already carries field 24 then A carrying it too fails; if
            // both carry it, each fails against the other.
            if (block41.getField(24) != null && isDateDefinedOnOtherBlock) {
                result = false;
                faultyBlock = block41;
                continue I41;
            }

            // If no tied child carries field 24, the absence fails for each of them, so a valid
            // tie needs exactly one carrier.
            if (block41.getField(24) == null && !isDateDefinedOnOtherBlock) {
                result = false;
                faultyBlock = block41;
            }
        }

        if (result) {
            return IRule.SUCCESS;
        }

        IMessageBlock targetBlock = faultyBlock != null ? faultyBlock : block;

        // Builds the reported subject from the last failing child's field 24: its value and best
        // line when present, otherwise a null value at that child's first line.
        IMessageField<?> subjectField = faultyBlock.getField(24);
        String subjectValue = subjectField != null
                ? subjectField.getValueAsString()
                : null;
        int lineNum = subjectField != null
                ? NumeroLigneChampEnErreurUtil
                        .getSubjectInErrorBestLineNumber(subjectField)
                : faultyBlock.getFirstLine();
        IMessageField<?> subject = (IMessageField<?>) messageElementFactory
                .createMessageField(
                        getSubject().getFullQualifiedId(), subjectValue,
                        new SequentialLocalizer(lineNum));

        // The failure is attached to the parent block, with the rebuilt subject locating the
        // offending child.
        return new RuleFailure(
                this, subject, block, MESSAGE);
    }

    /**
     * Keeps the blocks whose field 0 date equals the given date through Date.equals, which
     * compares to the millisecond; a null date yields an empty list.
     */
    private List<IMessageBlock> getBlocksWithDate(Date date,
            List<IMessageBlock> blocks) {
        List<IMessageBlock> blocksWithDate = new ArrayList<>();

        for (IMessageBlock block : blocks) {
            if (date != null && date.equals(getDateModifFromBlock(block))) {
                blocksWithDate.add(block);
            }
        }

        return blocksWithDate;
    }

    /**
     * Returns the earliest field 0 date in the list, or null for an empty list; run only calls it
     * with a non-empty list.
     */
    private Date getOlderDate(List<IMessageBlock> blocks) {
        Date olderDate = null;
        for (IMessageBlock block : blocks) {
            Date blockDate = this.getDateModifFromBlock(block);
            if (olderDate == null || blockDate.before(olderDate)) {
                olderDate = blockDate;
            }
        }

        return olderDate;
    }

    /**
     * Expects field 0 to be a date field and casts both the field and its value to Date without
     * any check.
     */
    private Date getDateModifFromBlock(IMessageBlock block) {
        IMessageFieldDate field = (IMessageFieldDate) block.getField(0);
        return (Date) field.getValue();
    }

    /**
     * Finds siblings through the child's parent, so the child must have a parent block; the child
     * itself is skipped by reference identity. A child without a modality gets an empty list.
     */
    private List<IMessageBlock> getOtherBlock41(IMessageBlock currentBlock41) {
        ArrayList<IMessageBlock> block41sSameModalite = new ArrayList<>();

        String currentModalite = this.getModaliteFromBloc(currentBlock41);
        List<IMessageBlock> block41s = currentBlock41.getParent().getBlock(0);
        I41other: for (IMessageBlock block41 : block41s) {
            if (block41 == currentBlock41) {
                continue I41other;
            }
            if (currentModalite != null
                    && currentModalite.equals(getModaliteFromBloc(block41))) {
                block41sSameModalite.add(block41);
            }
        }
        return block41sSameModalite;
    }

    /**
     * Returns the identifier of the first field, in the block's own field order, found in
     * MODALITE_TYPE, or null when none matches.
     */
    private String getModaliteFromBloc(IMessageBlock block) {
        for (IMessageField<?> field : block.getFields()) {
            String fieldFullQualifiedId = field.getStandardFieldDescription()
                    .getFullQualifiedId();
            if (MODALITE_TYPE.contains(fieldFullQualifiedId)) {
                return fieldFullQualifiedId;
            }
        }
        return null;
    }

}
