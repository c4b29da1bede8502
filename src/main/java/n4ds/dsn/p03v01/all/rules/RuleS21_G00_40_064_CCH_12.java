/*
 * Defines a blocking validation rule for one S21.G00.40 block: the alphanumeric field at position
 * 59 must not hold "ZZ9", "zZ9" or "Zz9". run extracts that field, tests it against the list and
 * returns IRule.SUCCESS or a RuleFailure with a fixed French message attached to the field. If the
 * field cannot be found, a null-valued field is created from the S21.G00.40.064 description and
 * positioned at the block's first line. The rule reads the same field position as the cross-field
 * rule on S21.G00.40.064 but checks its value instead of its presence.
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
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Immutable after construction; one instance can serve any number of blocks.
 */
public class RuleS21_G00_40_064_CCH_12 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Looks up block and subject descriptions once by id; criticity is always BLOCKING.
     */
    public RuleS21_G00_40_064_CCH_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.064");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    /**
     * Kept equal to the ID constant.
     */
    public int getUniqueId() {
        return 275;
    }

    public fr.brisalor.saturne.api.model.access.BlockDescription getContext() {
        return this.context;
    }

    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * A null block, a missing field or a non-alphanumeric field at position 59 all yield null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock $self = context;
        IMessageFieldAlphanum indexField = null;
        Stream<IMessageBlock> blockStream = $self == null ? Stream.empty() : Stream.of($self);
        Stream<IMessageFieldAlphanum> indexFieldStream = blockStream.map((block) -> block.getField(59)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        indexField = indexFieldStream.findFirst().orElse(null);
        return indexField;
    }

    /**
     * Gives the location for a synthesized subject field.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock block = context;
        IMessageBlock $root = block;
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        // Same extraction as getSubject(IMessageBlock), done inline to obtain the value under
        // test.
        Stream<IMessageFieldAlphanum> indexFieldStream = blockStream.map((b) -> {
            return b.getField(59);
        }).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum indexField = indexFieldStream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Absence passes. "Zz9" matches a listed spelling, so the result is false and the rule
        // fails, while "123" passes.
        result = BuiltinFunctions.isPresent(indexField) ? !Operators.in(indexField, Arrays.asList("ZZ9", "zZ9", "Zz9")) : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (this.getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, "Vous avez renseigné la rubrique \"[FP] Indice brut d’origine sapeur-pompier professionnel (SPP) - S21.G00.40.064\" avec la valeur 'ZZ9'. Ceci n'est pas admis.");
        } else {
            ruleResult = new RuleFailure(this, this.getSubject(context), context, "Vous avez renseigné la rubrique \"[FP] Indice brut d’origine sapeur-pompier professionnel (SPP) - S21.G00.40.064\" avec la valeur 'ZZ9'. Ceci n'est pas admis.");
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.064/CCH-12";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public static final int ID = 275;
    /**
     * Same text as the failure literals in run; change them together.
     */
    public static final String MESSAGE = "Vous avez renseigné la rubrique \"[FP] Indice brut d’origine sapeur-pompier professionnel (SPP) - S21.G00.40.064\" avec la valeur 'ZZ9'. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Returns the description looked up with the block id "S21.G00.40" in the constructor.
     */
    public fr.brisalor.saturne.api.model.access.MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
