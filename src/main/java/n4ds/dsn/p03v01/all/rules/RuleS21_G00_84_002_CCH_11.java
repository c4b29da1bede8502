/*
 * Checks one S21.G00.84 block by comparing two dates: the one at field index 1 of the block and
 * the one at field index 0 of its parent block. It fails with MESSAGE when both are present and
 * Operators.ge between them returns false. The constructor resolves the block and field
 * descriptions once from the StandardAccessor, and run then works only on the IMessageBlock it is
 * given. On failure, run reports against the subject field found by the private getSubject. If
 * that field is missing, it reports against a placeholder field that the factory builds and places
 * on the block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Règle bloquante "S21.G00.84.002/CCH-11" : Date de début de période de rattachement de la base
 * déclarée à tort
 */
public class RuleS21_G00_84_002_CCH_11 implements IRuleWithId, StructureConstants {

    /**
     * La sévérité de la règle
     */
    private final RuleCriticity ruleCriticity;
    /**
     * Le contexte d'application de la règle
     */
    private final BlockDescription context;
    /**
     * Le sujet de la règle
     */
    private final FieldDescription subject;
    /**
     * Builds placeholder message fields for failures whose subject date is absent from the block.
     * It is created from the same accessor as the descriptions.
     */
    private final fr.brisalor.saturne.validator.message.MessageElementFactory messageElementFactory;

    /**
     * The unique rule id
     */
    public static final int ID = 534;

    /**
     * The error message
     */
    public static final String MESSAGE = "Vous avez renseigné une date inférieure à la \"Date de début de période déclarée à tort - S21.G00.83.001\". Ceci n'est pas admis.";

    /**
     * Returned by getDeepestAncestor; it is resolved from the "S21.G00.83" identifier, the parent
     * level whose first field run reads.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Contructor
     *
     * @param modelAccessor the model accessor
     */
    public RuleS21_G00_84_002_CCH_11(final StandardAccessor modelAccessor) {
        // Descriptions are looked up once here, so every run call reuses them instead of querying
        // the accessor again.
        context = modelAccessor.getBlockDescription("S21.G00.84");
        subject = modelAccessor.getFieldDescription("S21.G00.84.002");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.83");

        // The severity is fixed at blocking and returned unchanged by getCriticity.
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
     * Get access to the subject of the rule
     *
     * @param context : the context
     * @return the field or null
     */
    private IMessageFieldDate getSubject(final IMessageBlock context) {
        IMessageBlock block = context;
        IMessageFieldDate s21_G00_84_002 = null;

        // A stream of zero or one block turns a null context into an empty stream, so the method
        // returns null instead of throwing.
        Stream<IMessageBlock> blockStream =
               (block == null) ? Stream.empty() : Stream.of(block);
        // Index 1 is the second field, matching the .002 suffix. A missing field, or one that is
        // not a date field, is filtered out and the result is null; for example, a null context
        // gives an empty stream and a null result.
        Stream<IMessageFieldDate> s21_G00_84_002Stream =
               blockStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance)
                       .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_84_002 = s21_G00_84_002Stream.findFirst().orElse(null);

        return s21_G00_84_002;
    }

    /**
     * Get the best line number to use for the subject
     *
     * @param context : the context
     * @return the best line number
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        // Dereferences context, so it needs a non-null block.
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock block = context;
        IMessageBlock root = block;
        Stream<IMessageBlock> blockStream =
               (block == null) ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldDate> s21_G00_84_002Stream =
               blockStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance)
                       .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_84_002 = s21_G00_84_002Stream.findFirst().orElse(null);
        Stream<IMessageBlock> blockStream1 =
               (block == null) ? Stream.empty() : Stream.of(block);
        // The reference date comes from the parent block at index 0, its first field. A block with
        // no parent empties the stream, which leaves the reference date null.
        Stream<IMessageBlock> s21_G00_83_block = blockStream1.map(b -> b.getParent());
        Stream<IMessageBlock> s21_G00_83_blockNonNull =
               s21_G00_83_block.filter(Objects::nonNull);
        Stream<IMessageFieldDate> s21_G00_83_001Stream =
               s21_G00_83_blockNonNull.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance)
                       .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_83_001 = s21_G00_83_001Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;

        Boolean result = false;
        // When either date is absent the comparison is skipped and the check passes, so only a
        // pair of present dates can fail.
        result =
               ((BuiltinFunctions.isPresent(s21_G00_84_002) && BuiltinFunctions.isPresent(s21_G00_83_001))
                      ? Operators.ge((IMessageField) s21_G00_84_002, (IMessageField) s21_G00_83_001)
                      : true);

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            // With no subject field to point at, a null-valued field is created for the subject's
            // fully qualified id and located on the block's first line, so the failure still
            // carries a position.
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                   null,
                   new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult =
                   new RuleFailure((IRule) this, subject, context, MESSAGE);
        } else {
            ruleResult =
                   new RuleFailure(this, getSubject(context), context, MESSAGE);
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // This code string names the rule in results, alongside the numeric ID 534.
        return "S21.G00.84.002/CCH-11";
    }

    public List<FieldDescription> getUsedData() {
        // Always throws, so callers must not use this method to learn which data the rule reads.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
