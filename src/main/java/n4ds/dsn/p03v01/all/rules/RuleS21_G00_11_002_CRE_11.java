/*
 * Validates that an alphanumeric field of a block, when filled, is found in an external reference
 * table. An empty or absent field is accepted. The constructor resolves the descriptions once and
 * stores the accessor, which run passes to the table lookup. run reads the field at index 1,
 * evaluates membership, and returns the shared success result or a blocking failure. That failure
 * points at the field, or at a synthesized empty field at the block's first line.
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

/**
* Code de l'assertion : S21.G00.11.002/CRE-11
*
* Message d'erreur associé : "La valeur renseignée n'est pas présente dans la table NAF révision 2 de l'INSEE. Ceci n'est pas admis."
*/
public class RuleS21_G00_11_002_CRE_11 implements IRuleWithId,  StructureConstants {

    /**
     * Assigned BLOCKING in the constructor and exposed through getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identity returned by getUniqueId, separate from the code returned by getCode.
     */
    public static final int ID = 56;
    public static final String MESSAGE = "La valeur renseign\u00e9e n'est pas pr\u00e9sente dans la table NAF r\u00e9vision 2 de l'INSEE. Ceci n'est pas admis.";

    /**
     * Descendant a minima requis :
     *
     * - Descendant a minima requis : S21.G00.11  
     */
    private final MessageElementDescription deepestAncestor;

    /**
     * Post construction initialisation
     *
     * - Initialisation pour context : S21.G00.11  
     *
     * - Initialisation pour subject : S21.G00.11.002
     */
    private final StandardAccessor modelAccessor;
    /**
     * Description lookups run once per rule instance, and the accessor is kept for the reference
     * check in run.
     */
    public RuleS21_G00_11_002_CRE_11(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.11");
        subject = modelAccessor.getFieldDescription("S21.G00.11.002");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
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
     * Mirrors the lookup in run: index 1 of the block, alphanumeric only. It returns null for a
     * null block, a missing field or a field of another type.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_11_002 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_11_002Stream = ctxtStream.map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_11_002 = s21_G00_11_002Stream.findFirst().orElse(null);
        return s21_G00_11_002;
    }

    /**
     * Placement for a synthesized field: the first line of the block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }
    
    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // Streaming the possibly null block keeps a null block from throwing during the lookup.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_11_002Stream = ctxtStream.map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_11_002 = s21_G00_11_002Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // When the field is present, isInExternalRef decides membership using the stored accessor
        // and the locator string. When it is absent, the expression is true and the block passes.
        result =  (BuiltinFunctions.isPresent(s21_G00_11_002) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP26-NAF-P26V01#1", (s21_G00_11_002 == null ? null : s21_G00_11_002)) : true);
        if (result)
            ruleResult = IRule.SUCCESS;
        else if (getSubject(context) == null){
            // The failure still has to name a field, so one with a null value is built from the
            // subject's qualified id.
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
        return "S21.G00.11.002/CRE-11";
    }
    
    /**
     * Throws UnsupportedOperationException on every call, so the rule's input fields are not
     * listed through it.
     */
    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Returns the description resolved in the constructor from the id S21.G00.11.
     */
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
