/*
 * Checks one numeric field of a block: when the field is present, its first digit must not exceed
 * its second digit, and when it is absent the check passes. The constructor resolves the block and
 * field descriptions once from the model accessor, and the getters hand them to the caller. run
 * then reads the field from a given block, evaluates the comparison, and returns either the shared
 * success result or a blocking failure. That failure carries the real field, or an empty field
 * placed at the block's first line when none is found.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
* Code de l'assertion : S20.G00.05.003/CSL-11
*
* Message d'erreur associé : "Vous avez déclaré un numéro de fraction (premier chiffre de la valeur) supérieur au nombre total de fractions (second chiffre de la valeur). Ceci n'est pas admis."
*/
public class RuleS20_G00_05_003_CSL_11 implements IRuleWithId,  StructureConstants {

    /**
     * Set once to BLOCKING in the constructor, and returned unchanged by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    /**
     * Used only on the failure path, to build a placeholder field when the block has no field to
     * point at.
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identity returned by getUniqueId, separate from the textual code returned by
     * getCode.
     */
    public static final int ID = 27;
    public static final String MESSAGE = "Vous avez d\u00e9clar\u00e9 un num\u00e9ro de fraction (premier chiffre de la valeur) sup\u00e9rieur au nombre total de fractions (second chiffre de la valeur). Ceci n'est pas admis.";

    /**
     * Descendant a minima requis :
     *
     * - Descendant a minima requis : S20.G00.05
     */
    private final MessageElementDescription deepestAncestor;

    /**
     * Post construction initialisation
     *
     * - Initialisation pour context : S20.G00.05
     *
     * - Initialisation pour subject : S20.G00.05.003
     */
    private final StandardAccessor modelAccessor;
    /**
     * All lookups happen here once, so every run call reuses the same descriptions.
     */
    public RuleS20_G00_05_003_CSL_11(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S20.G00.05");
        subject = modelAccessor.getFieldDescription("S20.G00.05.003");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        ruleCriticity = RuleCriticity.BLOCKING;

    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Repeats the lookup done in run. A null block gives an empty stream, otherwise the field at
     * index 2 is kept only if it is numeric, and the result is null when nothing qualifies.
     */
    private IMessageFieldNum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldNum s20_G00_05_003 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s20_G00_05_003Stream = ctxtStream.map(b -> b.getField(2))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
        s20_G00_05_003 = s20_G00_05_003Stream.findFirst().orElse(null);
        return s20_G00_05_003;
    }

    /**
     * Line at which a synthesized field is placed on failure: the first line of the block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }
    
    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // Wrapping a possibly null block in a stream lets it yield a null field instead of
        // throwing.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s20_G00_05_003Stream = ctxtStream.map(b -> b.getField(2))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldNum s20_G00_05_003 = s20_G00_05_003Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // An absent field passes. Otherwise the one-digit slices at positions 1 and 2 are compared
        // with less-or-equal. A value of 23 gives 2 ≤ 3 and passes, 32 gives 3 ≤ 2 and fails, and
        // 33 passes because equality is allowed.
        result =  (BuiltinFunctions.isPresent(s20_G00_05_003) ? Operators.le(BuiltinFunctions.digit((s20_G00_05_003 == null ? null : s20_G00_05_003), BigDecimal.valueOf(1), BigDecimal.valueOf(1)), BuiltinFunctions.digit((s20_G00_05_003 == null ? null : s20_G00_05_003), BigDecimal.valueOf(2), BigDecimal.valueOf(1))) : true);
        if (result)
            ruleResult = IRule.SUCCESS;
        else if (getSubject(context) == null){
            // The failure needs a field to point at, so one is built from the subject's qualified
            // id with a null value.
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S20.G00.05.003/CSL-11";
    }
    
    /**
     * Throws UnsupportedOperationException on every call, so callers cannot use it to list the
     * fields read.
     */
    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Returns the description resolved in the constructor from the id S20.G00.05.
     */
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
