/*
 * Implements a blocking validation rule on the S21.G00.40 block that rejects the value '99' in
 * field S21.G00.40.022. The engine calls run with one block. run reads the subject field from slot
 * 20 and passes when the field is absent or differs from '99'. Otherwise it builds a RuleFailure
 * carrying MESSAGE. The getters return the id, code, context, subject and criticity that the
 * constructor resolves once from the StandardAccessor, and no field changes between runs.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_022_CCH_11 implements IRuleWithId, StructureConstants {

    //==============================================================
    // COMPILED RULE ATTRIBUTES
    //==============================================================
    private final RuleCriticity ruleCriticity;
    /**
     * Description of the block this rule runs against, resolved once in the constructor and
     * returned by getContext.
     */
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    
    public static final int ID = 233;
    public static final String MESSAGE = "Vous avez renseigné la rubrique \"Code caisse professionnelle de congés payés - S21.G00.40.022\" avec la valeur \'99\'. Ceci n\'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Looks up the block and field descriptions by their text ids once, so every later run reuses
     * the same description objects.
     */
    public RuleS21_G00_40_022_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.022");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return RuleS21_G00_40_022_CCH_11.ID;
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
     * Reads the subject field from a block again. It returns null when the block is null, when
     * slot 20 is empty or when slot 20 holds a field that is not alphanumeric. run uses it to
     * choose how a failure is located.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        // Extract the subject field
        IMessageBlock root = context;
        IMessageFieldAlphanum s21_G00_40_022;
        Stream<IMessageBlock> root0 = Stream.ofNullable(root);
        // Stream.ofNullable turns a null block into an empty stream, and the isInstance filter
        // drops a non-alphanumeric field. Both cases therefore end as null after
        // findFirst().orElse(null).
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
        // An absent field passes. A present field passes only if its value is not '99': for
        // example '12' gives true and SUCCESS, while '99' gives false and a failure.
        result = BuiltinFunctions.isPresent(s21_G00_40_022)?Operators.neq(s21_G00_40_022, "99"):true;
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
        return "S21.G00.40.022/CCH-11";
    }

    /**
     * Every call throws, so callers cannot use this method to learn which data the rule reads.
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
