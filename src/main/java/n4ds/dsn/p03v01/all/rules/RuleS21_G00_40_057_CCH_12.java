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

/**
 * Blocking check on block S21.G00.40: field S21.G00.40.057 must not hold any of the three values
 * listed in run. It is reported under ID 264 and code "S21.G00.40.057/CCH-12".
 */
public class RuleS21_G00_40_057_CCH_12 implements IRuleWithId, StructureConstants {
    /** Criticity of this rule. */
    private final RuleCriticity ruleCriticity;
    
    /** Context of this rule. */
    private final BlockDescription context;
    
    /** Subject of this rule. */
    private final FieldDescription subject;
    
    /** MessageElement validator factory. */
    private final MessageElementFactory messageElementFactory;
    
    /** Identifier for this rule. */
    public static final int ID = 264;
    
    /** Message used if the rule is violated. */
    public static final String MESSAGE = "Vous avez renseigné la rubrique \"[FP] Indice brut - S21.G00.40.057\" avec la valeur 'ZZ9'. Ceci n'est pas admis." ;
   
    /** Most specialized ancestor of this rule. */
    private final MessageElementDescription deepestAncestor;
    
    /**
     * default constructor.
     * 
     * @param modelAccessor gives access to the model descriptions
     */
    public RuleS21_G00_40_057_CCH_12(StandardAccessor modelAccessor){
        // Model descriptions are looked up once here and reused for every run of this rule.
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.057");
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
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        // Returns the field at index 52 of the block, or null when the block is null or that field
        // is not alphanumeric. The index must stay equal to the one read in run, or failures get
        // pinned to a different field.
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_40_057 = null ;
        Stream<IMessageBlock> ctxtStream = Stream.empty() ;
        if (ctxt != null) {
            ctxtStream = Stream.of(ctxt) ;
        }
        Stream<IMessageFieldAlphanum> s21_G00_40_057Stream = ctxtStream.map(b -> (IMessageField<?>) b.getField(52)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_40_057 = s21_G00_40_057Stream.findFirst().orElse(null) ;
        
        return s21_G00_40_057;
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
        // A null block gives an empty stream, so the field reads as null rather than throwing
        // here.
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt ;
        Stream<IMessageBlock> ctxtStream = Stream.empty() ;
        if (ctxt != null) {
            ctxtStream = Stream.of(ctxt) ;
        }
        // Retrieving field values
        Stream<IMessageFieldAlphanum> s21_G00_40_057Stream = ctxtStream.map(b -> (IMessageField<?>) b.getField(52)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_40_057 = s21_G00_40_057Stream.findFirst().orElse(null) ;
        

        IRuleResult ruleResult = null;
        Boolean result = false;
        // Passes when the field is absent. When the field is present it fails only if its value
        // matches one of the listed spellings. For example, "ZZ9" or "zZ9" fails, and any other
        // value passes.
        result = (BuiltinFunctions.isPresent(s21_G00_40_057) ? !Operators.in(s21_G00_40_057,Arrays.asList("ZZ9","zZ9","Zz9")) : true) ;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When no field can be found, a field with no value is built from the subject's id and
            // placed on the block's first line, so the failure still points at a field and a line.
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
        return "S21.G00.40.057/CCH-12";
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
