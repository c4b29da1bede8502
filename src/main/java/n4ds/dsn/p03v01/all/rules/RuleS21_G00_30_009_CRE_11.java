/*
 * Blocking validation rule that checks the postal code field S21.G00.30.009 of an S21.G00.30 block
 * against an external CSV reference through BuiltinFunctions.isInExternalRef. The constructor
 * resolves the block and field descriptions once from the StandardAccessor. run then pulls the
 * field out of the block handed in by the rule executor and passes when isPresent does not accept
 * it; otherwise it returns SUCCESS or a RuleFailure carrying MESSAGE. On failure the private
 * getSubject re-reads the field to attach it to the failure, and falls back to an empty field
 * placed on the block's first line.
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

public class RuleS21_G00_30_009_CRE_11 implements IRuleWithId,StructureConstants{

    /**
    * Attributs génériques d'une règle
    */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identifier returned by getUniqueId; the textual rule code comes from getCode
     * instead.
     */
    public static final int ID=143;
    public static final String MESSAGE = "La valeur renseignée n'est pas présente dans le fichier hexaposte contenant le code postal des communes. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * The descriptions are looked up once here and reused by every run call; the accessor itself
     * is kept because run passes it to the external-reference lookup.
     */
    public RuleS21_G00_30_009_CRE_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.009");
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
        IMessageFieldAlphanum codePostal = null;

        // A null block becomes an empty stream, so the method returns null instead of raising an
        // exception.
        Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
        // isInstance drops both a null field and a field of any other type, so a non-alphanumeric
        // value in 009 counts as absent.
        Stream<IMessageFieldAlphanum> codePostalStream = blockStream.map(b -> b.getField(S21_G00_30_009)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        codePostal = codePostalStream.findFirst().orElse(null);
        return codePostal;
    }
    
    /**
    * This function uses a IMessageBlock as a context and return a best line number for subject 
    * @param context The message block operated by the rule executor
    * @return line number for subject
    */
    private int getSubjectBestLineNumber(IMessageBlock context)
    {
        // getFirstLine is called directly, so context must be non-null; run only reaches this on
        // the failure path, with the block it was given.
        return context.getFirstLine();
    }
    
    @Override
    public IRuleResult run(IMessageBlock root) {
        IMessageFieldAlphanum codePostal = null;

        // Same extraction as getSubject; with a null root, codePostal stays null.
        Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
        Stream<IMessageFieldAlphanum> codePostalStream = blockStream.map(b -> b.getField(S21_G00_30_009)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        codePostal = codePostalStream.findFirst().orElse(null);
        IRuleResult ruleResult =null;
        Boolean result = false;
        // When isPresent does not accept the field, the rule passes without consulting the
        // external reference; only an accepted value is looked up.
        if(BuiltinFunctions.isPresent(codePostal)) {
            result = BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-HEX-P27V01#1", codePostal == null ? null : codePostal);
        }else {
            result = true;
            
        }
        if(result) {
            ruleResult = SUCCESS;
        }else {
            // getSubject re-reads the same field; if it comes back null, a field with a null value
            // is built from the subject description and located at the block's first line, so the
            // failure still points at a position.
            if(this.getSubject(root) == null) {
                IMessageField<?> rubriqueTraitee = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null,
                            new SequentialLocalizer(this.getSubjectBestLineNumber(root)));
		  			        ruleResult = new RuleFailure(this, rubriqueTraitee, root, MESSAGE);
            }else {
                // Otherwise the real field from the block is attached to the failure.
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
        
        return "S21.G00.30.009/CRE-11";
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
