/*
 * Checks one S21.G00.62 block. When the code read from its field at index 1 is "026" or "114", the
 * numeric field at index 8 must be present; any other code passes. The constructor resolves the
 * block and field descriptions once from the StandardAccessor, and run re-reads both fields from
 * the message block on every call. A failure names the field at index 8 as its subject. When that
 * field is absent, a placeholder field located at the block's first line stands in for it, so the
 * failure still carries a position.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_62_013_CCH_11  implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    /**
     * Description of the block the rule runs against, exposed through getContext.
     */
    private final BlockDescription context;
    /**
     * Description of the field a failure points at; its fully qualified id is reused to build the
     * placeholder field in run.
     */
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 436;
    public static final String MESSAGE = "Vous n'avez pas renseigné de montant d'indemnité de préavis qui aurait été versée pour un motif de rupture de contrat \"026 - rupture pour motif économique suite à l'acceptation d’un contrat de sécurisation professionnelle CSP\" ou \"114 - Rupture d’un commun accord pour entrée en PAP\". Ceci n'est pas admis.";
    /**
     * Returned unchanged by getDeepestAncestor; looked up as a field description under the id
     * S21.G00.62.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
        
    public RuleS21_G00_62_013_CCH_11(StandardAccessor modelAccessor){
        this.context = (BlockDescription)modelAccessor.getBlockDescription("S21.G00.62");
        this.subject = (FieldDescription)modelAccessor.getFieldDescription("S21.G00.62.013");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.62");
        ruleCriticity = RuleCriticity.BLOCKING;
    }
    
    public int getUniqueId() {
        return ID;
    }
    
    public BlockDescription getContext(){
        return this.context;
    }
    
    public FieldDescription getSubject(){
        return this.subject;
    }
    
    /**
     * Reads the field at index 8 of the block and returns it only if it is a numeric field,
     * otherwise null. A null block also gives null, because it becomes an empty stream. run calls
     * this again on its failure path rather than reusing its own earlier read.
     */
    private IMessageFieldNum getSubject(IMessageBlock context){
        IMessageBlock ctxt = context;
        IMessageFieldNum s21_G00_62_013 = null;
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldNum> s21_G00_62_013Stream = ctxtStream
            .map(b -> b.getField(8))
            .filter(IMessageFieldNum.class::isInstance) 
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull); 
        s21_G00_62_013 = s21_G00_62_013Stream.findFirst().orElse(null);
        return s21_G00_62_013;
    }

    /**
     * The block is dereferenced directly, so it must be non-null; this is only reached from run's
     * failure branches.
     */
    private int getSubjectBestLineNumber(IMessageBlock context){
    	return context.getFirstLine();
    }
    
    @Override
    public IRuleResult run(IMessageBlock context){
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // Wrapping the block in a stream of zero or one element means a null block yields null
        // field values here instead of an exception.
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = ctxtStream
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance) 
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull); 
        IMessageFieldAlphanum s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
        // A new stream is built for the second read because a Java stream can be consumed only
        // once.
        final Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldNum> s21_G00_62_013Stream1 = ctxtStream1
            .map(b -> b.getField(8))
            .filter(IMessageFieldNum.class::isInstance) 
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull); 
        IMessageFieldNum s21_G00_62_013 = s21_G00_62_013Stream1.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // The ternary expresses an implication. For code "026" or "114", the result is whatever
        // isPresent reports for the amount field; for any other code it is true. Example: code
        // "026" with no amount field gives false and a failure, while code "050" gives true
        // whatever the amount.
        result = (Operators.in((IMessageField) s21_G00_62_002, Arrays.asList("026", "114")) ? BuiltinFunctions.isPresent(s21_G00_62_013) : true);
        if (result) {
          ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
          // The placeholder has the subject's fully qualified id and a null value, and is
          // positioned at the block's first line.
          final IMessageField<?> subject  = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));        
          ruleResult = new RuleFailure(this, (IMessageField<?>) subject, context , "Vous n\'avez pas renseigné de montant d\'indemnité de préavis qui aurait été versée pour un motif de rupture de contrat " + "\"026 - rupture pour motif économique suite à l\'acceptation d’un contrat de sécurisation professionnelle CSP\" ou \"114 - Rupture d’un commun accord pour entrée en PAP\". Ceci n\'est pas admis.");
        } else {
          ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context , "Vous n\'avez pas renseigné de montant d\'indemnité de préavis qui aurait été versée pour un motif de rupture de contrat " + "\"026 - rupture pour motif économique suite à l\'acceptation d’un contrat de sécurisation professionnelle CSP\" ou \"114 - Rupture d’un commun accord pour entrée en PAP\". Ceci n\'est pas admis.");
        }
        return ruleResult;
    }
        
        
    public RuleCriticity getCriticity(){
        return ruleCriticity;
    }

    @Override
    public String getCode(){
        return "S21.G00.62.013/CCH-11";
    }
    
    public List<FieldDescription> getUsedData(){
        // Always throws, so callers cannot use this rule to list the data it reads.
        throw new UnsupportedOperationException("shouldn't be used");
    }

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
    
}
