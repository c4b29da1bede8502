/*
 * Checks, as a blocking rule, that the birth date S89.G00.32.018 of an S89.G00.32 block passes
 * ExternalFunctions.isDate, unless either two-character part tested by the rule is "99" or "00".
 * run reads the field at zero-based index 17 and evaluates one nested conditional. It then returns
 * IRule.SUCCESS or a RuleFailure carrying MESSAGE. On failure the actual field is reported, or a
 * value-less field localized at the block's first line if the block lacks it. Descriptors are
 * resolved in the constructor, and run holds no state between calls.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS89_G00_32_018_CSL_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;


    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identity returned by getUniqueId, next to the textual code from getCode.
     */
    public static final int ID = 573;

    public static final String MESSAGE = "La date de naissance n'est ni une date du calendrier, ni une exception tolérée par la norme.";

    private final MessageElementDescription deepestAncestor;

    @SuppressWarnings("unused")
    private final StandardAccessor modelAccessor;

    public RuleS89_G00_32_018_CSL_11(StandardAccessor modelAccessor) {

        this.context = modelAccessor.getBlockDescription("S89.G00.32");
        this.subject = modelAccessor.getFieldDescription("S89.G00.32.018");

        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.32");

        // Failures of this rule carry blocking criticity.
        this.ruleCriticity = RuleCriticity.BLOCKING;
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
     * Returns the birth date field instance of a block, whereas getSubject() without arguments
     * returns the field's descriptor. It gives null for a null block or a missing or
     * non-alphanumeric field.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;

        IMessageFieldAlphanum s89_G00_32_018 = null;


        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty(): Stream.of(ctxt);

        // Index 17 is field 018, since field 001 sits at index 0.
        Stream<IMessageFieldAlphanum> s89_G00_32_018Stream = ctxtStream.map(b -> b.getField(17)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        s89_G00_32_018  = s89_G00_32_018Stream.findFirst().orElse(null);


        return s89_G00_32_018;
    }
    private int getSubjectBestLineNumber(IMessageBlock context) {
        // Line number of the context block's first line
        return context.getFirstLine();
    }


    @Override
    public IRuleResult run(IMessageBlock context) {
        final IMessageBlock ctxt = context;

        // DECLARATIONS START
        IMessageBlock root = ctxt;

        // A null context gives an empty stream, so s89_G00_32_018 ends up null and the rule
        // passes.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty(): Stream.of(ctxt);

        Stream<IMessageFieldAlphanum> s89_G00_32_018Stream = ctxtStream.map(b -> b.getField(17)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s89_G00_32_018  = s89_G00_32_018Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;

        // The conditional below parses as present ? ((first pair not listed and second pair not
        // listed) ? isDate : true) : true. So an absent field always passes, and a value whose
        // substring at position 1 or at position 3 equals "99" or "00" passes without the date
        // check. Only the remaining values depend on isDate. For example, a value whose first pair
        // is "99" passes even if isDate would reject it.
        Boolean result = false;
        //	S89.G00.32.018 != NULL and
        //			substring(S89.G00.32.018,1,2) not-in (99,00) and
        //			substring(S89.G00.32.018,3,2) not-in (99,00) and
        //			not CUSTOM_DATE_OK(S89.G00.32.018)
        result = BuiltinFunctions.isPresent(s89_G00_32_018) ? !Operators.in(BuiltinFunctions.substring(s89_G00_32_018 == null ? null : s89_G00_32_018, BigDecimal.valueOf(1), BigDecimal.valueOf(2)), Arrays.asList(new String[]{"99", "00"})) && !Operators.in(BuiltinFunctions.substring(s89_G00_32_018 == null ? null : s89_G00_32_018, BigDecimal.valueOf(3), BigDecimal.valueOf(2)), Arrays.asList(new String[]{"99", "00"})) ? ExternalFunctions.isDate(s89_G00_32_018 == null ? null : s89_G00_32_018)  : true : true;
        if(result) {
            ruleResult = IRule.SUCCESS;
        } else {

            // With no field in the block, a null-valued field of the subject's descriptor is
            // created at the context's first line so the failure still has a location; this path
            // needs a non-null context.
            if(getSubject(context) == null) {
                IMessageField<?> subject  = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)))    ;
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);

        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S89.G00.32.018/CSL-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Not meant to be called on this rule; every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException("shouldn't be used");
    }


    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
