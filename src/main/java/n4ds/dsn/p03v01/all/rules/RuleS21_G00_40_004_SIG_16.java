/*
 * Warns, without blocking, when a block's fields at index 3 and index 4 (held as s21_G00_40_004
 * and s21_G00_40_005) disagree: code "546d" must come with a complement of "546dN" or "546dM", and
 * either complement must come with that code. run reads both fields through null-tolerant streams,
 * turns each into a boolean and compares them. On a mismatch the failure is reported against the
 * index-3 field, or against an empty placeholder at the block's first line when that field cannot
 * be read. Descriptions are resolved once in the constructor.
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

public class RuleS21_G00_40_004_SIG_16 implements IRuleWithId, StructureConstants {
    
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 192;
    public static final String MESSAGE = "Il n'est pas admis en DSN de renseigner le code PCS-ESE \"546d\" sans renseigner le complément PCS-ESE \"546dN\" ou \"546dM\".\nDe même, il n'est pas admis en DSN de renseigner le complément PCS-ESE \"546dN\" ou \"546dM\" sans renseigner le code PCS-ESE \"546d\".";

    private final StandardAccessor modelAccessor;
    
    private final MessageElementDescription deepestAncestor;
    
    /**
     * The criticity is NOT_BLOCKING, so failures from this rule are warnings rather than
     * rejections.
     */
    public RuleS21_G00_40_004_SIG_16(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.004");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
     * null, the field is missing or has another type; run relies on that null to choose the
     * placeholder path.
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
     * Placeholder failures are located on the block's first line because an absent field has no
     * line of its own.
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
        
        Stream<IMessageBlock> ctxtStream =     ctxt == null ? 
            Stream.empty() : 
            Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_004Stream =     ctxtStream.map(b -> (b.getField(3)))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_40_004 = s21_G00_40_004Stream.findFirst()
            .orElse(null);

        // A second stream is built because the first was consumed by findFirst and a Java stream
        // cannot be traversed twice.
        IMessageFieldAlphanum s21_G00_40_005 = null;
        
        Stream<IMessageBlock> ctxtStream1 =     ctxt == null ? 
            Stream.empty() : 
            Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_005Stream =     ctxtStream1.map(b -> (b.getField(4)))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_40_005 = s21_G00_40_005Stream.findFirst()
            .orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        
        // Each side is false when its field is absent, and the rule passes only when both sides
        // are equal. For example, "546d" with no complement gives true == false, a failure; "424a"
        // with "S001" gives false == false, a pass; "546d" with "546dM" gives true == true, a
        // pass; no code with "546dN" gives false == true, a failure.
        result = ((BuiltinFunctions.isPresent(s21_G00_40_004)) ? Operators.eq(s21_G00_40_004, "546d") : false) == ((BuiltinFunctions.isPresent(s21_G00_40_005)) ? Operators.in(s21_G00_40_005, Arrays.asList("546dN","546dM")) : false);
        
        if (result == true) {
            ruleResult = IRule.SUCCESS;
        } else {
            
            
                // The failure always targets the index-3 field, even when the mismatch comes from
                // the complement; a placeholder with a null value stands in when that field cannot
                // be read.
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
        return "S21.G00.40.004/SIG-16";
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
