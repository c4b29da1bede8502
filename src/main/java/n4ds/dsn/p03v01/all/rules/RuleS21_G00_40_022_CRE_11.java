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

public class RuleS21_G00_40_022_CRE_11 implements IRuleWithId, StructureConstants {

    //==============================================================
    // COMPILED RULE ATTRIBUTES
    //==============================================================
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    
    public static final int ID = 234;
    public static final String MESSAGE = "La valeur renseignée n\'est pas présente dans le fichier des codes des caisses professionnelles de congés payés. Ceci n\'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    /**
     * Passed to isInExternalRef in run, which needs the accessor to reach the reference data.
     */
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_40_022_CRE_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.022");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return RuleS21_G00_40_022_CRE_11.ID;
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
     * Repeats the extraction done at the start of run, so the failure branches can tell a field
     * that cannot be read apart from one whose value failed the lookup.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        // Extract the subject field
        IMessageBlock root = context;
        IMessageFieldAlphanum s21_G00_40_022;
        Stream<IMessageBlock> root0 = Stream.ofNullable(root);
        Stream<IMessageFieldAlphanum> subject = root0.map(b -> b.getField(20)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_40_022 = subject.findFirst().orElse(null);
        return s21_G00_40_022;
    }
    
    // Gives the context block's first line number, used to locate a missing subject field.
    private int getSubjectBestLineNumber(IMessageBlock context) {
        Integer bestLineNumber = null;
        bestLineNumber = context.getFirstLine();
        return bestLineNumber;
    }
    
    @Override
    public IRuleResult run(IMessageBlock context) {
        
        // Extract the subject field
        IMessageBlock root = context;
        Stream<IMessageBlock> root0 = Stream.ofNullable(root);
        Stream<IMessageFieldAlphanum> subject = root0.map(b -> b.getField(20)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_022 = subject.findFirst().orElse(null);
        
        IRuleResult ruleResult = null;

        // Main rule test
        Boolean result = Boolean.FALSE;
        // Absent fields and the value '99' pass here without any lookup; RuleS21_G00_40_022_CCH_11
        // is the rule that rejects '99'. Any other value is cut with substring using the arguments
        // 1 and 2, as BuiltinFunctions defines them, and only that piece is looked up. A present
        // value whose piece is not in the table therefore fails.
        result = BuiltinFunctions.isPresent(s21_G00_40_022) && Operators.neq(s21_G00_40_022, "99")?BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP27-CPCP-P27V01#1",BuiltinFunctions.substring(s21_G00_40_022,BigDecimal.valueOf(1),BigDecimal.valueOf(2))):true;
        if (result) { ruleResult = IRule.SUCCESS; }
        
        else if (getSubject(context) == null) {
            IMessageField<?> subjectField = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context))); 
            ruleResult = new RuleFailure(this, subjectField, context, MESSAGE);
        }
        else { ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE); }
            
        return ruleResult;
    }
    
    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.022/CRE-11";
    }

    /**
     * Every call throws UnsupportedOperationException, so this rule cannot report its inputs
     * through this method.
     */
    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
	}
}
