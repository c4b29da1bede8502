/*
 * Rejects a value of field S89.G00.91.021 (index 20 in the block) that contains whitespace, while
 * accepting the field when it is absent. run extracts the field with a stream over the single
 * block, filtering out anything that is not an IMessageFieldAlphanum. It then tests the value
 * against the pattern "[^\\s]*" through BuiltinFunctions.matchesString. The result is either
 * IRule.SUCCESS or a blocking RuleFailure whose located element is the real field or, when the
 * block has no such field, a synthesized one placed at the block's first line.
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

public class RuleS89_G00_91_021_CSL_15 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Identifier returned by getUniqueId.
     */
    public static final int ID = 645;
    /**
     * French failure text attached to each RuleFailure produced by run.
     */
    public static final String MESSAGE = "Le caractère « espace » est interdit dans la composition du numéro technique temporaire.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * The descriptions are fetched eagerly, so any identifier the accessor does not know affects
     * rule creation, not each run.
     */
    public RuleS89_G00_91_021_CSL_15(StandardAccessor modelAccessor){
        this.context = modelAccessor.getBlockDescription("S89.G00.91");
        this.subject = modelAccessor.getFieldDescription("S89.G00.91.021");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Private overload of getSubject that returns the concrete field in a block, unlike the public
     * one, which returns its description. It yields null for a null block, a missing field, or a
     * field that is not alphanumeric.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) { 
        IMessageBlock block = context;
        IMessageFieldAlphanum subjectField = null;
        Stream<IMessageBlock > blockStream = (block == null ? Stream.empty() : Stream.of(block));
        Stream<IMessageFieldAlphanum> subjectFieldStream = blockStream.map(b -> b.
            getField(20)).
            filter(IMessageFieldAlphanum.class::isInstance).
            map(IMessageFieldAlphanum.class::cast).
            filter(Objects::nonNull);
        subjectField = subjectFieldStream.findFirst().orElse(null);
        return subjectField; 
    }

    /**
     * Line number handed to SequentialLocalizer when no real field exists to carry a position.
     */
    private int getSubjectBestLineNumber(IMessageBlock context){
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock block = context;
        IMessageBlock root = block;
        Stream<IMessageBlock > blockStream = (block == null ? Stream.empty() : Stream.of(block));
        Stream<IMessageFieldAlphanum> subjectFieldStream = blockStream.map(b -> b.
            getField(20)).
            filter(IMessageFieldAlphanum.class::isInstance).
            map(IMessageFieldAlphanum.class::cast).
            filter(Objects::nonNull);
        IMessageFieldAlphanum subjectField = subjectFieldStream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // The "*" lets the pattern match zero characters, so an empty value is accepted. When
        // matchesString tests the whole value, "AB12" passes and "AB 12" fails, because the space
        // falls outside [^\s].
        result = 
            (BuiltinFunctions.isPresent(subjectField) ? 
                BuiltinFunctions.matchesString(subjectField, "[^\\s]*") :
                true);
        // The second lookup decides how the failure is located. A missing field is replaced by a
        // factory-made field with a null value at the block's first line, so the report always has
        // a position.
        if(result){
            ruleResult = IRule.SUCCESS;
        } else if(
            getSubject(context)==null
            ){
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),null,new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this,subject,context,MESSAGE);
        } else {
            ruleResult = new RuleFailure(this,this.getSubject(context),context,MESSAGE);
        }
        return ruleResult;
    }

    /**
     * Always BLOCKING, as fixed in the constructor.
     */
    public RuleCriticity getCriticity(){
        return this.ruleCriticity;
    }

    @Override
    public String getCode(){
        // Joins the subject field identifier and the rule label.
        return "S89.G00.91.021/CSL-15";
    }

    public List<FieldDescription> getUsedData(){
        // Throws on every call; this rule offers no list of used fields.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor(){
        // Resolved once from the block identifier "S89.G00.91" by way of getFieldDescription.
        return deepestAncestor;
    }
            
}
