/*
 * Checks one S21.G00.40 block: when the field at index 9 of its grandparent block holds "02" or
 * "03", the block's own field at index 27, read here as S21.G00.40.029, must be present. The
 * engine hands run the block. run reads both fields through single-element streams that tolerate a
 * null block or missing ancestors, reduces them to one boolean, and turns that into IRule.SUCCESS
 * or a RuleFailure carrying a fixed message. The getters expose descriptions resolved once in the
 * constructor, plus the code, id and criticity that identify the rule.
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

public class RuleS21_G00_40_029_SIG_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    
    private final BlockDescription context;
    
    private final FieldDescription subject;
    
    private final MessageElementFactory messageElementFactory;
    
    /**
     * Numeric identity returned by getUniqueId. It is distinct from the 240 and 241 used by the
     * two S21.G00.40.030 rules alongside it.
     */
    public static final int ID = 239;
    
    /**
     * run passes its own literal copy of this text to RuleFailure, so editing MESSAGE alone does
     * not change what a failure reports.
     */
    public static final String MESSAGE = "Vous avez déclaré que la nature juridique de l'établissement est publique ou qu'il s'agit d'un établissement privé à capitaux majoritaires publics sans renseigner la rubrique \"Type de gestion de l'Assurance chômage - S21.G00.40.029\". Ceci n'est pas admis.";
    
    private final MessageElementDescription deepestAncestor;
    
    private final StandardAccessor modelAccessor;
    
    /**
     * Descriptions are looked up by dotted identifier once here and reused on every run. Criticity
     * is fixed as NOT_BLOCKING, and no method changes it.
     */
    public RuleS21_G00_40_029_SIG_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.029");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
    }
    
    public int getUniqueId() {
        return ID;
    }
    
    public BlockDescription getContext() {
        return this.context;
    }
    
    public FieldDescription getSubject() {
        return this.subject;
    }
    
    /**
     * Re-reads the subject for the failure branches of run. It yields null when context is null or
     * when index 27 holds no alphanumeric field, and that null is what makes run synthesize a
     * field.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageFieldAlphanum s21_G00_40_029 = null;
        Stream<IMessageBlock> ctxtStream = context == null ? Stream.empty() : Stream.of(context);
        s21_G00_40_029 = ctxtStream.map(b -> b.getField(27))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
        return s21_G00_40_029;
    }
    
    /**
     * A synthesized field has no line of its own, so the failure is located at the block's first
     * line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }
    
    @Override
    public fr.brisalor.saturne.validator.engine.IRuleResult run(IMessageBlock context) {
        IMessageBlock root = context;
        IMessageFieldAlphanum s21_G00_11_017 = null;
        // Field S21.G00.11.017 of the grand-parent block (S21.G00.40 -> S21.G00.30 -> S21.G00.11)
        Stream<IMessageBlock> ctxtStream = context == null ? Stream.empty() : Stream.of(context);
        // Each getParent is followed by a nonNull filter, so a block with no parent or grandparent
        // gives an empty stream and a null field instead of an exception. A non-alphanumeric field
        // at index 9 is dropped the same way.
        s21_G00_11_017 = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull)
                .map(b -> b.getParent()).filter(Objects::nonNull)
                .map(b -> b.getField(9))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
        IMessageFieldAlphanum s21_G00_40_029 = null;
        Stream<IMessageBlock> ctxtStream1 = context == null ? Stream.empty() : Stream.of(context);
        s21_G00_40_029 = ctxtStream1.map(b -> b.getField(27))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
        fr.brisalor.saturne.validator.engine.IRuleResult ruleResult = null;
        
        Boolean result = false;
        
        // Reads as an implication: the presence of 029 decides only when the grandparent value is
        // "02" or "03". For example, 017 = "02" with 029 absent gives false and a failure, while
        // 017 = "01" passes whatever 029 holds.
        result = 
            (Operators.in(s21_G00_11_017 ,Arrays.asList("02", "03")) ? BuiltinFunctions.isPresent(s21_G00_40_029) : true);
        
        if(result) ruleResult = IRule.SUCCESS;
        else if(getSubject(context) == null) {
           IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField( 
                this.getSubject().getFullQualifiedId(), 
                null, 
                new SequentialLocalizer(getSubjectBestLineNumber(context))
            );
            ruleResult = new RuleFailure(
                this,
                subject,
                context,
                "Vous avez déclaré que la nature juridique de l'établissement est publique ou qu'il s'agit d'un établissement privé à capitaux majoritaires publics sans renseigner la rubrique \"Type de gestion de l'Assurance chômage - S21.G00.40.029\". Ceci n'est pas admis."
            );
        }
        else {
            // When the field object exists but the check still failed, that actual field is
            // reported as the subject.
            ruleResult = new RuleFailure(
                this,
                getSubject(context),
                context,
                "Vous avez déclaré que la nature juridique de l'établissement est publique ou qu'il s'agit d'un établissement privé à capitaux majoritaires publics sans renseigner la rubrique \"Type de gestion de l'Assurance chômage - S21.G00.40.029\". Ceci n'est pas admis."
            );
        }
        return ruleResult;
    }
    
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }
    
    @Override
    public String getCode() {
        return "S21.G00.40.029/SIG-12";
    }
    
    /**
     * Always throws, so callers cannot ask this rule for the list of data it reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }
    
    /**
     * The description resolved from "S21.G00.11", which is the grandparent level that run climbs
     * to.
     */
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
