/*
 * Checks that field 0 of a block described as S21.G00.13, read as an alphanumeric field, holds a
 * value listed in the external reference named in run, and raises a blocking failure when it does
 * not. The engine reaches the block, id, code and criticity through the interface getters and
 * calls run on each block. run extracts the field itself. The private getSubject repeats the same
 * extraction only on the failure path, to pick the field the failure points to. An empty field
 * passes, so only filled-in values are checked.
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

// ----------------------------------------
// rule implementation class : S21.G00.13.001.CRE.11
// ----------------------------------------
public class RuleS21_G00_13_001_CRE_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 77;
    /**
     * Text attached to every RuleFailure this rule produces.
     */
    public static final String MESSAGE = "Valeurs autorisées";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    
    public RuleS21_G00_13_001_CRE_11(StandardAccessor modelAccessor) {
        // The block and field descriptions are looked up once here and reused by every run. The
        // subject description is needed later to build a placeholder field when the block has
        // none.
        this.context = modelAccessor.getBlockDescription("S21.G00.13");
        this.subject = modelAccessor.getFieldDescription("S21.G00.13.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.13");
        this.ruleCriticity = RuleCriticity.BLOCKING;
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
     * Returns field 0 only when it is an alphanumeric field, else null. A null block gives an
     * empty stream and so null rather than an exception.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    	IMessageBlock ctxt = context;
    	IMessageFieldAlphanum s21_G00_13_001 = null;
    	Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    	Stream<IMessageFieldAlphanum> s21_G00_13_001Stream = ctxtStream
    			.map(b -> b.getField(0))
    			.filter(IMessageFieldAlphanum.class::isInstance)
    			.map(IMessageFieldAlphanum.class::cast)
    			.filter(Objects::nonNull);
    	s21_G00_13_001 = s21_G00_13_001Stream.findFirst().orElse(null);
    	return s21_G00_13_001;
    }
    /**
     * A failure on a missing field is placed at the block's first line because there is no field
     * line to use. This needs a non-null block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
    	IMessageBlock ctxt = context;
    	IMessageBlock root = ctxt;
    	// Wrapping the possibly null block in a stream lets a null context end in a null field
    	// instead of throwing.
    	Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    	Stream<IMessageFieldAlphanum> s21_G00_13_001Stream = ctxtStream
    			.map(b -> b.getField(0))
    			.filter(IMessageFieldAlphanum.class::isInstance)
    			.map(IMessageFieldAlphanum.class::cast)
    			.filter(Objects::nonNull);
    	IMessageFieldAlphanum s21_G00_13_001 = s21_G00_13_001Stream.findFirst().orElse(null);
    	IRuleResult ruleResult = null;
    	Boolean result = false;
    		// A present field passes only if its value is found in the external reference
    		// identified by the csv string. An absent field passes without any lookup.
    		result = BuiltinFunctions.isPresent(s21_G00_13_001) ? 
    				BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP27-AAETH-P27V01#1", s21_G00_13_001) : 
    				true; // ou si la donnée n'est pas présente, alors le test est OK
    	if(result) {
    		ruleResult = IRule.SUCCESS;
    	} else {
    		// A failure must point at a field. When the block has no alphanumeric field 0, a field
    		// is created from the subject's full id at the block's first line, so the failure
    		// still has a location.
    		if(this.getSubject(context) == null) {
    			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
    			// On passe à null pour signifier que ce champ a été crée (et donc vide)
    			ruleResult = new RuleFailure(this, subject, context, this.MESSAGE);
    		} else {
    			ruleResult = new RuleFailure(this, getSubject(context), context, this.MESSAGE);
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
        return "S21.G00.13.001/CRE-11";
    }
    
    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }
    
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
