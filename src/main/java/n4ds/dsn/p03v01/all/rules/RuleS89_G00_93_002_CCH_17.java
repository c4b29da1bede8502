/*
 * Checks one S89.G00.93 block against its S20.G00.05 ancestor and reports a blocking failure with
 * MESSAGE when the check fails. run reads fields 0 and 1 of the block, then climbs three parents
 * and reads field 4 of that ancestor as a date. The check applies only when field 1 is "01" or
 * "02" and the date's month is "01". The number drawn from field 0 must then equal the date's year
 * minus one. Every other case passes. The descriptions are resolved in the constructor and only
 * read afterwards.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Instances keep no state that depends on a message, so a single instance can check many blocks;
 * ID and the string from getCode identify the rule.
 */
public class RuleS89_G00_93_002_CCH_17 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    /**
     * Description of S89.G00.93, the kind of block that run is given.
     */
    private final BlockDescription context;

    /**
     * Its fully qualified id is used for the null-valued field that run creates when the block
     * lacks a usable field 1.
     */
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 687;

    public static final String MESSAGE = "Vous avez déclaré, pour une \"Date du mois principal déclaré - S20.G00.05.005\" d'une valeur correspondant au mois de janvier, un \"Type d’erreur - S89.G00.93.002\" d'une valeur \"01 - Rectification sur montant net fiscal du revenu versé\" ou \"02 - Rectification sur taux\" avec une date du \"Mois de l’erreur - S89.G00.93.001\", dont l'année du mois principal déclaré (S20.G00.05.005) est différente de l'année N-1. Ceci n'est pas admis.";

    /**
     * Description of S20.G00.05, the ancestor three getParent steps above the checked block.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * All descriptions are fetched from the accessor by identifier, once, at construction.
     */
    public RuleS89_G00_93_002_CCH_17(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.93");
        this.subject = modelAccessor.getFieldDescription("S89.G00.93.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");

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
     * Returns null for a null block or when field 1 is not alphanumeric, which includes a null
     * field; run calls it to decide whether a failure can use a real field as its subject.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageFieldAlphanum s89_G00_93_002 = null;

        Stream<IMessageBlock> stream = context == null ? Stream.empty() : Stream.of(context);

        Stream<IMessageFieldAlphanum> s89_G00_93_002Stream = stream
                .map(v -> v.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s89_G00_93_002 = s89_G00_93_002Stream.findFirst().orElse(null);

        return s89_G00_93_002;
    }

    /**
     * The first line of the block locates a placeholder subject.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock root = context;

        // A null block gives an empty stream, so each read below yields null rather than an
        // exception.
        Stream<IMessageBlock> stream = context == null ? Stream.empty() : Stream.of(context);

        Stream<IMessageFieldAlphanum> s89_G00_93_002Stream = stream
                .map(v -> v.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s89_G00_93_002 = s89_G00_93_002Stream.findFirst().orElse(null);

        // Java streams are single-use, so every independent read starts from a newly built stream.
        stream = context == null ? Stream.empty() : Stream.of(context);

        // Nulls are filtered after each getParent, so any missing level leaves the date null
        // instead of failing inside the following lambda.
        Stream<IMessageBlock> _s89_G00_92Stream = stream
                .map(v -> v.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s89_G00_91Stream = _s89_G00_92Stream
                .map(v -> v.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = _s89_G00_91Stream
                .map(v -> v.getParent())
                .filter(Objects::nonNull);
        // Only a date field at index 4 of the third ancestor is kept; anything else leaves the
        // date null.
        Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream
                .map(v -> v.getField(4))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);

        stream = context == null ? Stream.empty() : Stream.of(context);

        Stream<IMessageFieldAlphanum> s89_G00_93_001Stream = stream
                .map(v -> v.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s89_G00_93_001 = s89_G00_93_001Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;

        // && binds tighter than ?:, so all three conjuncts form the condition, and a false
        // conjunct makes the rule pass. Example: field 1 is "02" and the date falls in January
        // 2024, so the check applies. yearFromDate gives 2024, and subtracting 1 gives 2023. The
        // rule passes only if digitStr over substring(field 0, 3, 4) equals 2023. With a March
        // date, the check is skipped. Unlike the length test in the sibling check, the length of
        // field 0 is not tested here.
        result = BuiltinFunctions.isPresent(s89_G00_93_002)
                && Operators.in(s89_G00_93_002, Arrays.asList("01", "02"))
                && Operators.eq(BuiltinFunctions.month(s20_G00_05_005), "01")
                ? Operators.eq(BuiltinFunctions.digitStr(BuiltinFunctions.substring(s89_G00_93_001, BigDecimal.valueOf(3), BigDecimal.valueOf(4)), BigDecimal.valueOf(1), BigDecimal.valueOf(4)),
                        BuiltinFunctions.yearFromDate(s20_G00_05_005).subtract(BigDecimal.valueOf(1)))
                : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // With no usable field 1, a null-valued field under the subject's id is created at the
            // block's first line, so the failure still names a subject.
            if (getSubject(context) == null) {
                IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                // Otherwise the failure points at field 1 of the block, which is read again here.
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.93.002/CCH-17";
    }

    /**
     * Every call throws UnsupportedOperationException, so this method cannot provide the list of
     * used fields.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
