/*
 * Checks one S21.G00.30 block by comparing a slice of its alphanumeric field at index 19 with the
 * alphanumeric field at index 0 of the block two getParent hops above. It reports a non-blocking
 * failure when they differ. run reads both fields through single-element streams, so a null
 * context, a missing parent or a field of another type yields null instead of an exception. When
 * the index-19 field is not present the check passes outright. On failure the report is tied to
 * that field as getSubject finds it, or to a placeholder field built through MessageElementFactory
 * at the block's first line.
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
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_30_020_SIG_13 implements IRuleWithId,StructureConstants{
    private final RuleCriticity ruleCriticity;
    
    private final BlockDescription context;
    
    private final FieldDescription subject;
    
    private final MessageElementFactory messageElementFactory;
    
    public static final int ID = 148;
    
    /**
     * Fixed text passed to each RuleFailure that run builds.
     */
    public static final String MESSAGE = "Les caractères de la 2ème position à la 10ème position du NTT déclaré ne correspondent pas au SIREN de l\'employeur (S21.G00.06.001).";
    
    /**
     * Resolved once in the constructor and only handed back by getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    
    private final StandardAccessor modelAccessor;
    
    /**
     * Resolves the context, subject and ancestor descriptions by identifier once, so run does no
     * lookups; the criticity is fixed to NOT_BLOCKING.
     */
    public RuleS21_G00_30_020_SIG_13(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.020");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
    }
    
    @Override
    public int getUniqueId() {
        return ID;
    }
    
    @Override
    public BlockDescription getContext() {
        return this.context;
    }
    
    @Override
    public FieldDescription getSubject() {
        return this.subject;
    }
    
    /**
     * Repeats run's extraction of the index-19 field for the failure path; a null context, or a
     * field that is missing or not alphanumeric, gives null.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_30_020= null;
          
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // isInstance rejects null and fields of other types, so the cast that follows cannot
        // throw.
        Stream<IMessageFieldAlphanum> s21_G00_30_020Stream = ctxtStream.map((b) -> b.getField(19)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_30_020 = s21_G00_30_020Stream.findFirst().orElse(null); 
        return s21_G00_30_020;
    }
    
    /**
     * Line used to place a placeholder subject; the context must be non-null here.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }
    
    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;
        
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldAlphanum> s21_G00_30_020Stream = ctxtStream.map((b) -> b.getField(19)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_30_020 = s21_G00_30_020Stream.findFirst().orElse(null); 
        Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // Two parent hops up from the context block; a null parent at either hop empties the
        // stream, so s21_G00_06_001 ends up null.
        Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream1.map((b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map((b) -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = _s21_G00_06Stream.map((b) -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null); 
        IRuleResult ruleResult = null;
        Boolean result= false;
        // When the NTT is present, its 9 characters from position 2 must equal the employer SIREN
        result = (BuiltinFunctions.isPresent(s21_G00_30_020)?Operators.eq(BuiltinFunctions.substring(s21_G00_30_020 == null?null:s21_G00_30_020, 
        BigDecimal.valueOf(2), 
        BigDecimal.valueOf(9)),s21_G00_06_001):true);
        // IRule.SUCCESS is a shared constant, so a passing check builds no result object.
        if (result) {
            ruleResult = IRule.SUCCESS;
        }else{

        // getSubject is evaluated again here. When it finds nothing, a field with a null value is
        // created for the subject's qualified id and located at the context's first line, so the
        // failure still has a position.
        if(getSubject(context) == null){
        IMessageField<?> subject = (IMessageField) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),null,new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this,subject,context,MESSAGE);
        } else {
        ruleResult = new RuleFailure(this,getSubject(context),context,MESSAGE);
        }
        }
        return ruleResult;
    }
    
    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }
    
    @Override
    public String getCode() {
        return "S21.G00.30.020/SIG-13";
    }
    
    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws, so the engine must not ask this rule for its used data.
        throw new UnsupportedOperationException("shouldn't be used");
    }
    
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
