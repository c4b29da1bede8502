/*
 * Blocking validation rule that requires the localité field S21.G00.30.010 whenever the postal
 * code field S21.G00.30.009 of the same S21.G00.30 block is present. run extracts both fields as
 * alphanumeric fields from the block given by the rule executor and applies
 * BuiltinFunctions.isPresent to each. It then returns SUCCESS or a RuleFailure carrying MESSAGE.
 * The rule's subject is the localité, so the private getSubject reads field 010 to attach it to a
 * failure. When that field is missing, an empty one located at the block's first line is built in
 * its place.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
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

public class RuleS21_G00_30_010_CCH_11 implements  IRuleWithId,StructureConstants{
    /**
    * Attributs génériques d'une règle
    */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identifier reported by getUniqueId; getCode gives the textual code.
     */
    public static final int ID=144;
    public static final String MESSAGE = "Vous avez renseigné un code postal pour cette adresse sans renseigner la localité correspondante. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Descriptions are resolved once and shared by every run call; the subject is the localité
     * field, not the postal code that triggers the check.
     */
    public RuleS21_G00_30_010_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.010");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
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
        return this.subject;
    }

    /**
    * This function uses a IMessageBlock as a context and return a typed subject (alphanum field)
    * @param context The message block operated by the rule executor
    * @return A typed subject (alphanum field)
    */
    private IMessageFieldAlphanum getSubject(IMessageBlock context)
    {
        IMessageFieldAlphanum localite = null;

        Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
        // Only an IMessageFieldAlphanum survives the isInstance filter, so a null or differently
        // typed 010 field, or a null context, makes this return null.
        Stream<IMessageFieldAlphanum> localiteStream = blockStream.map(b -> b.getField(S21_G00_30_010)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        localite = localiteStream.findFirst().orElse(null);
        return localite;
    }
    
    /**
    * This function uses a IMessageBlock as a context and return a best line number for subject 
    * @param context The message block operated by the rule executor
    * @return line number for subject
    */
    private int getSubjectBestLineNumber(IMessageBlock context)
    {
        // context must be non-null, since getFirstLine is called on it directly.
        return context.getFirstLine();
    }
    
    @Override
    public IRuleResult run(IMessageBlock root) {
        IMessageFieldAlphanum codePostal = null;
        Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
        // A null root gives an empty stream and leaves codePostal null; a 009 field that is not
        // alphanumeric is likewise treated as missing.
        Stream<IMessageFieldAlphanum> codePostalStream = blockStream.map(b -> b.getField(S21_G00_30_009)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        codePostal = codePostalStream.findFirst().orElse(null);
        IMessageFieldAlphanum localite = null;
        // A second source stream is needed because the first was consumed by findFirst, and a Java
        // stream cannot be traversed twice.
        Stream<IMessageBlock> blockStream2 = root == null ? Stream.empty() : Stream.of(root);
        Stream<IMessageFieldAlphanum> localiteStream = blockStream2.map(b -> b.getField(S21_G00_30_010)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        localite = localiteStream.findFirst().orElse(null);
        IRuleResult ruleResult =null;
        Boolean result = false;
        // Example: if isPresent accepts codePostal but not localite, result is false and a failure
        // follows; if codePostal is not accepted, the rule passes whatever localite holds.
        if(BuiltinFunctions.isPresent(codePostal)) {
            result = BuiltinFunctions.isPresent(localite);
        }else {
            result = true;
            
        }
        if(result) {
            ruleResult = SUCCESS;
        }else {
            // On failure the localité may be absent from the block; then a field with a null value
            // is created from the subject description at the block's first line, so the failure
            // has a location.
            if(this.getSubject(root) == null) {
                IMessageField<?> rubriqueTraitee = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null,
                            new SequentialLocalizer(this.getSubjectBestLineNumber(root)));
		  			        ruleResult = new RuleFailure(this, rubriqueTraitee, root, MESSAGE);
            }else {
                // When the localité field exists, the failure is attached to that field.
                ruleResult = new RuleFailure(this,getSubject(root), root, MESSAGE);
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
        
        return "S21.G00.30.010/CCH-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException, so callers must not query this rule's used
        // data.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
    
}
