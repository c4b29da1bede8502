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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Blocking check on block S21.G00.40: field S21.G00.40.059 must be absent when field
 * S21.G00.40.026 holds "99". It is reported under ID 266 and code "S21.G00.40.059/CCH-11".
 */
public class RuleS21_G00_40_059_CCH_11 implements IRuleWithId, StructureConstants {
    /** Criticity of this rule. */
    private final RuleCriticity ruleCriticity;
    
    /** Context of this rule. */
    private final BlockDescription context;
    
    /** Subject of this rule. */
    private final FieldDescription subject;
    
    /** MessageElement validator factory. */
    private final MessageElementFactory messageElementFactory;
    
    /** Identifier for this rule. */
    public static final int ID = 266;
    
    /** Message used if the rule is violated. */
    public static final String MESSAGE = "Vous avez déclaré une rubrique \"[FP] Nouvelle bonification indiciaire (NBI) - S21.G00.40.059\" alors que le statut d'emploi du salarié est renseigné avec la valeur \"99 - Non concerné\". Ceci n'est pas admis." ;
   
    /** Most specialized ancestor of this rule. */
    private final MessageElementDescription deepestAncestor;
    
    /**
     * default constructor.
     * 
     * @param modelAccessor gives access to the model descriptions
     */
    public RuleS21_G00_40_059_CCH_11(StandardAccessor modelAccessor){
        // Model descriptions are looked up once here and reused for every run of this rule.
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.059");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    /** Helper to access model informations. */
    private final StandardAccessor modelAccessor;
    
    /** {@inheritDoc} */
    @Override
    public int getUniqueId() {
        return ID;
    }

    /** {@inheritDoc} */
    @Override
    public BlockDescription getContext() {
        return this.context;
    }

    /** {@inheritDoc} */
    @Override
    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Used to get a field contained in the subject.
     * 
     * @param context is the message context on which to check the rule.
     * @return the subject field retrieved in the context.
     */
    private IMessageFieldNum getSubject(IMessageBlock context) {
        // Returns the field at index 54 of the block, or null when the block is null or that field
        // is not numeric. The index must stay equal to the one read in run, so the failure points
        // at the field that was tested.
        IMessageBlock ctxt = context;
        IMessageFieldNum s21_G00_40_059 = null ;
        Stream<IMessageBlock> ctxtStream = Stream.empty() ;
        if (ctxt != null) {
            ctxtStream = Stream.of(ctxt) ;
        }
        Stream<IMessageFieldNum> s21_G00_40_059Stream = ctxtStream.map(b -> (IMessageField<?>) b.getField(54)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        s21_G00_40_059 = s21_G00_40_059Stream.findFirst().orElse(null) ;
        
        return s21_G00_40_059;
    }
    
    /**
     * Retrieves the line number where to localize the subject: the first line
     * of the message block.
     * 
     * @param context of this rule where the subject was searched for.
     * @return a line number where to put the subject error localizer.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        // Requires a non-null block. It is only called from the failure branch of run.
        return context.getFirstLine();
    }
    
    /** {@inheritDoc} */
    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt ;
        Stream<IMessageBlock> ctxtStream = Stream.empty() ;
        if (ctxt != null) {
            ctxtStream = Stream.of(ctxt) ;
        }
        // Retrieving field values
        Stream<IMessageFieldAlphanum> s21_G00_40_026Stream = ctxtStream.map(b -> (IMessageField<?>) b.getField(24)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_40_026 = s21_G00_40_026Stream.findFirst().orElse(null) ;
        
        // A second stream is needed because a Java stream can be consumed only once. ctxtStream
        // was already used up by findFirst above, and reusing it would throw
        // IllegalStateException.
        Stream<IMessageBlock> ctxtStream1 = Stream.empty() ;
        if (ctxt != null) {
            ctxtStream1 = Stream.of(ctxt) ;
        }
        Stream<IMessageFieldNum> s21_G00_40_059Stream = ctxtStream1.map(b -> (IMessageField<?>) b.getField(54)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
        final IMessageFieldNum s21_G00_40_059 = s21_G00_40_059Stream.findFirst().orElse(null) ;
        

        IRuleResult ruleResult = null;
        Boolean result = false;
        // The rule fails only when field 026 is present, equals "99", and field 059 is present.
        // For example, 026 = "99" with 059 present fails, and 026 = "99" with 059 missing passes.
        // Any other 026 value, or a missing 026, passes whatever 059 holds.
        result = (((BuiltinFunctions.isPresent(s21_G00_40_026) && Operators.eq(s21_G00_40_026,"99"))) ? BuiltinFunctions.isAbsent(s21_G00_40_059) : true)  ;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When the subject field cannot be found, a field with no value is built from the
            // subject's id and placed on the block's first line, so the failure always names a
            // field and a line.
            if (this.getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
            }
        }
        
        return ruleResult;
    }
    
    /** {@inheritDoc} */
    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }
    
    /** {@inheritDoc} */
    @Override
    public String getCode() {
        return "S21.G00.40.059/CCH-11";
    }

    /** {@inheritDoc} */
    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws, so callers must not ask this rule for its used data.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /** {@inheritDoc} */
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
