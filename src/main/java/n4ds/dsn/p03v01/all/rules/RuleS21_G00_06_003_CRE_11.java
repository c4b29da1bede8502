/*
 * Checks that an alphanumeric field of a block, when present, holds a value listed in an external
 * reference table. An absent field passes. The constructor resolves the block and field
 * descriptions and keeps the accessor, which run needs for the reference lookup. run finds the
 * field by index, queries the table, and returns the shared success result or a blocking failure.
 * That failure points at the field, or at an empty field placed at the block's first line.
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
* Code de l'assertion : S21.G00.06.003/CRE-11
*
* Message d'erreur associé : "Vous avez renseigné une valeur non présente dans la table NAF révision 2 de l'INSEE. Ceci n'est pas admis."
*/
public class RuleS21_G00_06_003_CRE_11 implements IRuleWithId,  StructureConstants {

    /**
     * Fixed to BLOCKING in the constructor, and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    /**
     * Needed only when a failure must be reported without a real field.
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identity returned by getUniqueId, independent of the textual code.
     */
    public static final int ID = 46;
    public static final String MESSAGE = "Vous avez renseign\u00e9 une valeur non pr\u00e9sente dans la table NAF r\u00e9vision 2 de l'INSEE. Ceci n'est pas admis.";

    /**
     * Descendant a minima requis :
     *
     * - Descendant a minima requis : S21.G00.06 
     */
    private final MessageElementDescription deepestAncestor;

    /**
     * Post construction initialisation
     *
     * - Initialisation pour context : S21.G00.06 
     *
     * - Initialisation pour subject : S21.G00.06.003
     */
    private final StandardAccessor modelAccessor;
    /**
     * Resolves descriptions once and keeps the accessor, because run passes it to the external
     * reference lookup.
     */
    public RuleS21_G00_06_003_CRE_11(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.06");
        subject = modelAccessor.getFieldDescription("S21.G00.06.003");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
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
     * Same lookup as in run: the field at index 2, filtered to the alphanumeric type. A field of
     * another type yields null, just like a missing one.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_06_003 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_06_003Stream = ctxtStream.map(b -> b.getField(2))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_06_003 = s21_G00_06_003Stream.findFirst().orElse(null);
        return s21_G00_06_003;
    }

    /**
     * Anchor line for a synthesized field: the block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }
    
    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // A null block becomes an empty stream, so the lookup ends with a null field rather than
        // an exception.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_06_003Stream = ctxtStream.map(b -> b.getField(2))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_06_003 = s21_G00_06_003Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // The accessor, the reference locator string and the field are handed to isInExternalRef,
        // and its answer decides the result. A missing field short-circuits to true, so it never
        // fails this rule.
        result =  (BuiltinFunctions.isPresent(s21_G00_06_003) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP26-NAF-P26V01#1", (s21_G00_06_003 == null ? null : s21_G00_06_003)) : true);
        if (result)
            ruleResult = IRule.SUCCESS;
        else if (getSubject(context) == null){
            // Builds a field with a null value from the subject's qualified id, so the failure
            // still names which field it concerns.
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
        return "S21.G00.06.003/CRE-11";
    }
    
    /**
     * Always throws UnsupportedOperationException, so the fields this rule reads cannot be listed
     * through it.
     */
    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Returns the description looked up in the constructor from the id S21.G00.06.
     */
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
