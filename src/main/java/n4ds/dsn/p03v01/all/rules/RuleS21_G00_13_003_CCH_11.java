/*
 * Checks that, in a block described as S21.G00.13, field 1 (alphanumeric) and field 2 (numeric)
 * are either both filled or both empty, and raises a blocking failure otherwise. run reads both
 * fields from the same block and compares their presence. On failure it reports against field 2,
 * which the private getSubject locates again. When field 2 is missing, a placeholder field is
 * built from the subject description so the failure can still be positioned. The interface getters
 * expose the block, subject, code and criticity to the engine.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

// ----------------------------------------
// rule implementation class : S21.G00.13.003.CCH.11
// ----------------------------------------
public class RuleS21_G00_13_003_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 78;
    /**
     * One text covers both mismatch directions, because the check yields a single boolean and does
     * not record which side is empty.
     */
    public static final String MESSAGE = "Vous n'avez pas renseigné la rubrique \"Nombre BOETH externe - S21.G00.13.003\" alors que vous avez renseigné la rubrique \"Type BOETH - S21.G00.13.002\". Ou inversement, vous n'avez pas renseigné la rubrique \"Type BOETH - S21.G00.13.002\" alors que vous avez renseigné la rubrique \"Nombre BOETH externe - S21.G00.13.003\". Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    
    public RuleS21_G00_13_003_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.13");
        // Field 2 is the subject. Failures are attached to it whichever of the two fields is the
        // filled one.
        this.subject = modelAccessor.getFieldDescription("S21.G00.13.003");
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
     * Returns field 2 only when it is numeric. A non-numeric or null field, or a null block,
     * yields null, which run uses to decide whether a placeholder field is needed.
     */
    private IMessageFieldNum getSubject(IMessageBlock context) {
    	IMessageBlock ctxt = context;
    	IMessageFieldNum s21_G00_13_003 = null;
    	Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    	Stream<IMessageFieldNum> s21_G00_13_003Stream = ctxtStream
    			.map(b -> b.getField(2))
    			.filter(IMessageFieldNum.class::isInstance)
    			.map(IMessageFieldNum.class::cast)
    			.filter(Objects::nonNull);
    	s21_G00_13_003 = s21_G00_13_003Stream.findFirst().orElse(null);
    	return s21_G00_13_003;
    }
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
    	IMessageBlock ctxt = context;
    	IMessageBlock root = ctxt;
    	Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    	Stream<IMessageFieldAlphanum> s21_G00_13_002Stream = ctxtStream
    			.map(b -> b.getField(1))
    			.filter(IMessageFieldAlphanum.class::isInstance)
    			.map(IMessageFieldAlphanum.class::cast)
    			.filter(Objects::nonNull);
    	IMessageFieldAlphanum s21_G00_13_002 = s21_G00_13_002Stream.findFirst().orElse(null);
    	// A second stream is built over the block because the first was consumed by findFirst, and
    	// a Java stream cannot be traversed twice.
    	Stream<IMessageBlock> blockStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    	Stream<IMessageFieldNum> s21_G00_13_003Stream = blockStream
    			.map(b -> b.getField(2))
    			.filter(IMessageFieldNum.class::isInstance)
    			.map(IMessageFieldNum.class::cast)
    			.filter(Objects::nonNull);
    	IMessageFieldNum s21_G00_13_003 = s21_G00_13_003Stream.findFirst().orElse(null);
    	IRuleResult ruleResult = null;
    	Boolean result = false;
    		// Passes when presence matches on both sides, for example both fields filled or both
    		// empty. With field 1 filled and field 2 empty the first comparison is true == false,
    		// so result is false. The second conjunct repeats the test with isAbsent.
    		result = 
    				(BuiltinFunctions.isPresent(s21_G00_13_002) == BuiltinFunctions.isPresent(s21_G00_13_003)) 
    				&& 
    				(BuiltinFunctions.isAbsent(s21_G00_13_002) == BuiltinFunctions.isAbsent(s21_G00_13_003));
    	if(result) {
    		ruleResult = IRule.SUCCESS;
    	} else {
    		// With field 2 missing, the failure still needs a field to point at, so one is created
    		// at the block's first line. Otherwise the existing field 2 is reported.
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
        return "S21.G00.13.003/CCH-11";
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
