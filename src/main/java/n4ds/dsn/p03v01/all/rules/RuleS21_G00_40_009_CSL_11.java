/*
 * Checks the character set of the context block's field at index 8. run extracts the field and
 * treats an absent value as passing. Otherwise it matches the value against a pattern of allowed
 * characters. A failed match produces a blocking RuleFailure carrying MESSAGE. The failure is
 * attached to that field, or to a value-less field created at the block's first line when the
 * field is missing.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_009_CSL_11 implements IRuleWithId, StructureConstants
{
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identifier returned by getUniqueId; the neighbouring rules use 207 and 208.
     */
    public static final int ID = 209;
    /**
     * Failure text; it refers the declarant to the editorial section on the checks applied to
     * contract numbers instead of naming the faulty character.
     */
    public static final String MESSAGE = "Se reporter au paragraphe de l'éditorial traitant des contrôles appliqués sur les numéros de contrat.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_40_009_CSL_11 (StandardAccessor modelAccessor)
    {
        context = modelAccessor.getBlockDescription("S21.G00.40");
        subject = modelAccessor.getFieldDescription("S21.G00.40.009");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Same qualified id as the context block description.
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext()
    {
        return context;
    }

    @Override
    public FieldDescription getSubject()
    {
        return subject;
    }

    /**
     * Reads field index 8 as an alphanumeric field. It returns null when context is null or the
     * field is missing or of another type, and the failure branch in run tests exactly that.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_40_009 = null;
        
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
                final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map( b -> (IMessageField) b.getField(8))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
                s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
                
                return s21_G00_40_009;
    }

    /**
     * Dereferences context directly, so it must be non-null; the line locates the value-less
     * subject field.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }
    
    @Override
    public IRuleResult run(IMessageBlock context) {
        IRuleResult ruleResult;
        final IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;
        
                final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
                final Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map( b -> (IMessageField) b.getField(8))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
                // Null when the context is null or its field index 8 is absent or not
                // alphanumeric.
                final IMessageFieldAlphanum s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);

        IRuleResult ruleResult_ = null;
        Boolean result_ = false;
        // An absent value passes without any pattern check. The class allows '-', ASCII letters
        // and digits, '.', '@', '/', '_', whitespace and à é è ê ë ï ô ç. The '-' comes first in
        // the class, so it is literal. For example, "AB-12/3" uses only these characters, while a
        // value holding '#' has one outside the class.
        result_ = BuiltinFunctions.isPresent(s21_G00_40_009)
                ? BuiltinFunctions.matchesString(s21_G00_40_009, "[-a-zA-Z0-9.@/_àéèêëïôç\\s]*")
                : true;
        if (result_) {
            ruleResult_ = IRule.SUCCESS;
        }  else {
            // When field index 8 is missing, a field with no value is created under the subject's
            // qualified id at the block's first line, so the failure still points somewhere.
            if (getSubject(context) == null) {
                // subject is optional, create a dummy one at the nearest avaliable line
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
                        getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult_ = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult_ = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        ruleResult = ruleResult_;
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.009/CSL-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException; the used-field list is not available from
        // this rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
