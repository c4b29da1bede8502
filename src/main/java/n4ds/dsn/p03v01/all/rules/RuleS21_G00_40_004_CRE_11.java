/*
 * Checks that a block's alphanumeric field at index 3 (held as s21_G00_40_004) appears in an
 * external reference table, and reports a blocking failure when it does not. The constructor
 * resolves the block and field descriptions once from the StandardAccessor. run reads the field
 * through a null-tolerant stream, decides the outcome, and on failure attaches either the real
 * field or an empty placeholder field located at the block's first line. An absent field passes,
 * so the rule only judges values that are actually filled in.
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

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_40_004_CRE_11 implements IRuleWithId, StructureConstants {
    
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 191;
    public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table de nomenclature des Professions et Catégories Socioprofessionnelle de l'INSEE. Ceci n'est pas admis.";

    private final StandardAccessor modelAccessor;
    
    private final MessageElementDescription deepestAncestor;
    
    /**
     * Descriptions are looked up by id once here, so each run only reads message fields; every
     * failure this rule produces carries the BLOCKING criticity set below.
     */
    public RuleS21_G00_40_004_CRE_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.004");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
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
     * Returns the block's field at index 3 when it is alphanumeric, and null when the block is
     * null, the field is missing or it has another type; run uses that null to decide whether to
     * build a placeholder subject.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock p_ctxt)  {
        IMessageBlock ctxt = p_ctxt;
        IMessageFieldAlphanum s21_G00_40_004 = null;
        
        Stream<IMessageBlock> ctxtStream =     ctxt == null ? 
            Stream.empty() : 
            Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_004Stream =     ctxtStream.map(b -> (b.getField(3)))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_40_004 = s21_G00_40_004Stream.findFirst()
            .orElse(null);
        return s21_G00_40_004; 
    }

    /**
     * An absent field has no line of its own, so failures are located on the first line of the
     * enclosing block.
     */
    private int getSubjectBestLineNumber(IMessageBlock p_ctxt)  {
        IMessageBlock ctxt = p_ctxt;
        

        return ctxt.getFirstLine();
        
    }

    @Override
    public IRuleResult run(IMessageBlock p_ctxt)  {
        IMessageBlock ctxt = p_ctxt;
        IMessageBlock root = ctxt;
        IMessageFieldAlphanum s21_G00_40_004 = null;
        
        // Wrapping a possibly null block in an empty stream makes findFirst yield null instead of
        // throwing, so a missing block is handled like a missing field.
        Stream<IMessageBlock> ctxtStream =     ctxt == null ? 
            Stream.empty() : 
            Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_004Stream =     ctxtStream.map(b -> (b.getField(3)))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_40_004 = s21_G00_40_004Stream.findFirst()
            .orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        
        // An absent field yields true and passes; a present value is lowercased before the lookup,
        // so "ABCD" and "abcd" are checked against the table in the same way.
        result = (BuiltinFunctions.isPresent(s21_G00_40_004)) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-PCSESE-P27V01#1", ExternalFunctions.toLowerCase(s21_G00_40_004)) : true;
        
        if (result == true) {
            ruleResult = IRule.SUCCESS;
        } else {
            
            
                // A failure still needs a field to point at, so when the field cannot be read one
                // is created from the subject's qualified id with a null value and a localizer on
                // the block's first line.
                if (getSubject(p_ctxt) == null) {
                    IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(p_ctxt)));
                    ruleResult = new RuleFailure(this, subject, p_ctxt, MESSAGE);
                } else {
                    ruleResult = new RuleFailure(this, getSubject(p_ctxt), p_ctxt, MESSAGE);
                }
            
            
        }
        
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.004/CRE-11";
    }

    /**
     * Any call throws UnsupportedOperationException, so callers cannot ask this rule for its
     * inputs.
     */
    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
