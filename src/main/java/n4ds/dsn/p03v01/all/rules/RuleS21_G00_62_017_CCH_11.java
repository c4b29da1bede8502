/*
 * Checks one S21.G00.62 block against values in its parent block. The text field at index 11 must
 * be present when four things hold: the parent's field at index 6 is "02" or "10", the parent's
 * field at index 19 is "05", the block's field at index 1 is not "099", and its date field at
 * index 0 is present. The constructor resolves descriptions once from the StandardAccessor,
 * including S21.G00.40 as the deepest ancestor, which matches the parent lookup in run. Each call
 * to run re-reads all five fields. On failure, the field at index 11 becomes the subject, or a
 * placeholder at the block's first line stands in when that field is absent.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_62_017_CCH_11  implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    /**
     * Description of the block the rule runs against, exposed through getContext.
     */
    private final BlockDescription context;
    /**
     * Description of the field at index 11; its fully qualified id is reused for the placeholder
     * field when that field is missing.
     */
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 437;
    public static final String MESSAGE = "Vous n'avez pas déclaré la modalité de déclaration de la fin du contrat d'usage alors que vous avez renseigné une nature de contrat à \"02 - Contrat de travail à durée déterminée de droit privé\" ou \"10 - Contrat de travail à durée déterminée de droit public\", un motif de recours à \"05 - Contrat d’usage\", une date de fin de contrat et un motif de rupture du contrat différent de \"099 - Annulation\". Ceci n'est pas admis.";
    /**
     * Returned by getDeepestAncestor; points at the parent level that run climbs to with
     * getParent.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
        
    public RuleS21_G00_62_017_CCH_11(StandardAccessor modelAccessor){
        this.context = (BlockDescription)modelAccessor.getBlockDescription("S21.G00.62");
        this.subject = (FieldDescription)modelAccessor.getFieldDescription("S21.G00.62.017");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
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
     * Returns the block's field at index 11 only if it is an alphanumeric field. Otherwise it
     * returns null, as it also does for a null block. run calls this again on failure instead of
     * reusing its own read.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context){
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_62_017 = null;
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> s21_G00_62_017Stream = ctxtStream
            .map(b -> b.getField(11))
            .filter(IMessageFieldAlphanum.class::isInstance) 
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull); 
        s21_G00_62_017 = s21_G00_62_017Stream.findFirst().orElse(null);
        return s21_G00_62_017;
    }

    /**
     * Dereferences the block directly, so it needs a non-null block; only run's failure branches
     * call it.
     */
    private int getSubjectBestLineNumber(IMessageBlock context){
    	return context.getFirstLine();
    }
    
    @Override
    public IRuleResult run(IMessageBlock context){
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Climbs one level to the parent block. A block without a parent drops out of the stream,
        // so both parent fields then read as null.
        final Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream
            .map(b -> b.getParent())
            .filter(Objects::nonNull);
        final Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = _s21_G00_40Stream
            .map(b -> b.getField(6))
            .filter(IMessageFieldAlphanum.class::isInstance) 
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull); 
        IMessageFieldAlphanum s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);
        // Every field read builds its own stream, because a Java stream can be consumed only once;
        // five reads need five streams.
        final Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageBlock> _s21_G00_40Stream1 = ctxtStream1
            .map(b -> b.getParent())
            .filter(Objects::nonNull);
        final Stream<IMessageFieldAlphanum> s21_G00_40_021Stream = _s21_G00_40Stream1
            .map(b -> b.getField(19))
            .filter(IMessageFieldAlphanum.class::isInstance) 
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull); 
        IMessageFieldAlphanum s21_G00_40_021 = s21_G00_40_021Stream.findFirst().orElse(null);
        final Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> s21_G00_62_002Stream = ctxtStream2
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance) 
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull); 
        IMessageFieldAlphanum s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
        final Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // The date is kept only if the field at index 0 is a date field; any other field type
        // counts as absent.
        final Stream<IMessageFieldDate> s21_G00_62_001Stream = ctxtStream3
            .map(b -> b.getField(0))
            .filter(IMessageFieldDate.class::isInstance) 
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull); 
        IMessageFieldDate s21_G00_62_001 = s21_G00_62_001Stream.findFirst().orElse(null);
        final Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> s21_G00_62_017Stream = ctxtStream4
            .map(b -> b.getField(11))
            .filter(IMessageFieldAlphanum.class::isInstance) 
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull); 
        IMessageFieldAlphanum s21_G00_62_017 = s21_G00_62_017Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Operator precedence makes the whole && chain the condition of the ternary. The rule
        // therefore only demands the field at index 11 when all four tests hold, and is true
        // otherwise. Example: parent values "02" and "05", break code "034", date present and no
        // field at index 11 give false and a failure. Changing the break code to "099" makes the
        // condition false and the result true.
        result = ((Operators.in((IMessageField) s21_G00_40_007, Arrays.asList("02", "10")) && Operators.eq((IMessageField) s21_G00_40_021, "05")) && Operators.neq((IMessageField) s21_G00_62_002, "099")) && BuiltinFunctions.isPresent(s21_G00_62_001) ? BuiltinFunctions.isPresent(s21_G00_62_017) : true;
        if (result) {
          ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
          // The placeholder has the subject's fully qualified id and a null value, and is located
          // at the first line of the checked block, not the parent.
          final IMessageField<?> subject  = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));        
          ruleResult = new RuleFailure(this, (IMessageField<?>) subject, context , "Vous n\'avez pas déclaré la modalité de déclaration de la fin du contrat d\'usage alors que vous avez renseigné une nature de contrat à " + "\"02 - Contrat de travail à durée déterminée de droit privé\" ou \"10 - Contrat de travail à durée déterminée de droit public\", un motif de recours à \"05 - Contrat d’usage\", une date de fin de contrat et un motif de rupture du contrat différent de \"099 - Annulation\". Ceci n\'est pas admis.");
        } else {
          // The field exists but failed the check, so the real field is reported and keeps its own
          // position.
          ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context , "Vous n\'avez pas déclaré la modalité de déclaration de la fin du contrat d\'usage alors que vous avez renseigné une nature de contrat à " + "\"02 - Contrat de travail à durée déterminée de droit privé\" ou \"10 - Contrat de travail à durée déterminée de droit public\", un motif de recours à \"05 - Contrat d’usage\", une date de fin de contrat et un motif de rupture du contrat différent de \"099 - Annulation\". Ceci n\'est pas admis.");
        }
        return ruleResult;
    }
        
        
    public RuleCriticity getCriticity(){
        return ruleCriticity;
    }

    @Override
    public String getCode(){
        // Code string that identifies this rule alongside its numeric ID.
        return "S21.G00.62.017/CCH-11";
    }
    
    public List<FieldDescription> getUsedData(){
        // Always throws, so this rule cannot be asked for the list of data it reads.
        throw new UnsupportedOperationException("shouldn't be used");
    }

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
    
}
