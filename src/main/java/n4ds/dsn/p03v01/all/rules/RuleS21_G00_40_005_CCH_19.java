/*
 * Enforces, as a blocking rule, that when a block's field at index 4 (held as s21_G00_40_005)
 * equals "S001", its field at index 3 (held as s21_G00_40_004) equals "424a". The subject here is
 * the index-4 field: failures are reported against it, or against an empty placeholder at the
 * block's first line when it cannot be read. run reads both fields through null-tolerant streams
 * before evaluating a single conditional expression. The constructor resolves descriptions once
 * from the StandardAccessor and fixes the criticity.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_005_CCH_19 implements IRuleWithId, StructureConstants {
    
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 193;
    public static final String MESSAGE = "Vous avez déclaré le complément PCS-ESE avec la valeur \"S001 - Sportif professionnel dont le contrat de travail relève des articles L. 222-2-3 et suivants du code du sport\" sans renseigner le code PCS-ESE avec la valeur \"424a\". Ceci n'est pas admis.";

    private final StandardAccessor modelAccessor;
    
    private final MessageElementDescription deepestAncestor;
    
    /**
     * The subject description is the index-4 field, which the placeholder path uses for its
     * qualified id.
     */
    public RuleS21_G00_40_005_CCH_19(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.005");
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
     * Returns the block's field at index 4 when it is alphanumeric, and null when the block is
     * null, the field is missing or has another type.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock p_ctxt)  {
        IMessageBlock ctxt = p_ctxt;
        IMessageFieldAlphanum s21_G00_40_005 = null;
        
        Stream<IMessageBlock> ctxtStream =     ctxt == null ? 
            Stream.empty() : 
            Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_005Stream =     ctxtStream.map(b -> (b.getField(4)))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_40_005 = s21_G00_40_005Stream.findFirst()
            .orElse(null);
        return s21_G00_40_005; 
    }

    /**
     * An absent field has no line of its own, so the block's first line locates the failure.
     */
    private int getSubjectBestLineNumber(IMessageBlock p_ctxt)  {
        IMessageBlock ctxt = p_ctxt;
        

        return ctxt.getFirstLine();
        
    }

    @Override
    public IRuleResult run(IMessageBlock p_ctxt)  {
        IMessageBlock ctxt = p_ctxt;
        IMessageBlock root = ctxt;
        IMessageFieldAlphanum s21_G00_40_005 = null;
        
        Stream<IMessageBlock> ctxtStream =     ctxt == null ? 
            Stream.empty() : 
            Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_005Stream =     ctxtStream.map(b -> (b.getField(4)))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_40_005 = s21_G00_40_005Stream.findFirst()
            .orElse(null);

        IMessageFieldAlphanum s21_G00_40_004 = null;
        
        // A fresh stream is needed because the first one was consumed by findFirst and cannot be
        // reused.
        Stream<IMessageBlock> ctxtStream1 =     ctxt == null ? 
            Stream.empty() : 
            Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_004Stream =     ctxtStream1.map(b -> (b.getField(3)))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_40_004 = s21_G00_40_004Stream.findFirst()
            .orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        
        // Only "S001" makes the result depend on index 3; any other complement passes. For
        // example, "S001" with "424a" passes, "S001" with "421b" fails, and "S002" passes whatever
        // index 3 holds. There is no isPresent guard here, so how an absent field compares is left
        // to Operators.eq.
        result = Operators.eq(s21_G00_40_005, "S001") ? Operators.eq(s21_G00_40_004, "424a") : true;
        
        if (result == true) {
            ruleResult = IRule.SUCCESS;
        } else {
            
            
                // When the index-4 field cannot be read, an empty field is built from the
                // subject's qualified id so the failure still has a location.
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
        return "S21.G00.40.005/CCH-19";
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
