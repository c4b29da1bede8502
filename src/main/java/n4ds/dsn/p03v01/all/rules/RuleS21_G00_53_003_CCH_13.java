/*
 * Checks that an activity quantity stays within a ceiling of 3250. When the block's alphanumeric
 * field at index 2 is present and equals "10" or "21", its numeric field at index 1, if present,
 * must be at most 3250. In every other case the rule passes. `run` reads both fields straight from
 * the block it receives and returns `IRule.SUCCESS` or a blocking `RuleFailure` carrying
 * `MESSAGE`.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_53_003_CCH_13 implements IRuleWithId,StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 361;
    /**
     * Text attached to every failure; its 3250 matches the bound used in `run`.
     */
    public static final String MESSAGE = "Vous avez renseigné une mesure d'activité en heures ou en forfait heure supérieure à « 3250.00 ». Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Descriptions are resolved once here; the criticity is fixed to `BLOCKING`.
     */
    public  RuleS21_G00_53_003_CCH_13 (StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.53");
        this.subject = modelAccessor.getFieldDescription("S21.G00.53.003");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.53");;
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
     * Field at index 2 if it is alphanumeric, otherwise null, also null for a null block; decides
     * which failure shape `run` builds.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        final IMessageBlock block = context;
        IMessageFieldAlphanum s21_G00_53_003 = null;
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_53_003Stream = blockStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_53_003 = s21_G00_53_003Stream.findFirst().orElse(null);
        return s21_G00_53_003;
    }

    /**
     * Line used to locate a synthetic subject field; the block must not be null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        final IMessageBlock block = context;
        final IMessageBlock root = block;
        // Each read gets its own stream because a Java `Stream` cannot be consumed twice.
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_53_003Stream = blockStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_53_003 = s21_G00_53_003Stream.findFirst().orElse(null);
        Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
        // The quantity is read as `IMessageFieldNum`; a field at index 1 of another type is
        // filtered out and left null.
        Stream<IMessageFieldNum> s21_G00_53_002Stream = blockStream1.map(b -> b.getField(1)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        IMessageFieldNum s21_G00_53_002 = s21_G00_53_002Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Both presence checks must hold before the bound is tested. For example, code "10" with
        // quantity 4000 fails, code "10" with 100 passes, and code "30" passes whatever the
        // quantity.
        result = ((BuiltinFunctions.isPresent(s21_G00_53_003) && Operators.in(s21_G00_53_003, Arrays.asList("10", "21"))) ? (BuiltinFunctions.isPresent(s21_G00_53_002) ? Operators.le(s21_G00_53_002, BigDecimal.valueOf(3250l)) : true) : true);
        if (result) {
            ruleResult = IRule.SUCCESS;
        }
        else if (getSubject(context) == null) {
            IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        }
        else {
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.53.003/CCH-13";
    }

    /**
     * Throws on every call; this rule does not report the data it uses.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
