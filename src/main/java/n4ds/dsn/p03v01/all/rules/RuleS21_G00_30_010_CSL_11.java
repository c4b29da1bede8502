/*
 * Blocking validation rule that hands the localité field S21.G00.30.010 of an S21.G00.30 block to
 * LigneDistributionControleurUtil and turns its verdict into a rule result. run reads the field
 * straight from the block and asks the controller to check its string value. It returns SUCCESS,
 * or a RuleFailure whose message is the controller's collected messages. Blocks without the field,
 * or with a null string value, pass without being checked.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

public class RuleS21_G00_30_010_CSL_11 implements  IRuleWithId,StructureConstants {
	
	    /**
	    * Attributs génériques d'une règle
	    */
	    private final RuleCriticity ruleCriticity;
	    private final BlockDescription context;
	    private final FieldDescription subject;
	    private final MessageElementFactory messageElementFactory;
	    /**
	     * Identifier returned by getUniqueId; getCode returns the textual code.
	     */
	    public static final int ID=9;
	    public static final String MESSAGE = "Error";
	    /**
	     * Lists, as a string, the field identifier the rule reads; getUsedData does not expose it
	     * and throws instead.
	     */
	    public static final String[] USED_DATA = { "S21.G00.30.010" };
	    private MessageElementDescription deepestAncestor;

	    private final StandardAccessor modelAccessor;

	    public RuleS21_G00_30_010_CSL_11(StandardAccessor modelAccessor) {
	        this.context = modelAccessor.getBlockDescription("S21.G00.30");
	        this.subject = modelAccessor.getFieldDescription("S21.G00.30.010");
	        this.messageElementFactory = new MessageElementFactory(modelAccessor);
	        this.modelAccessor = modelAccessor;
	        this.ruleCriticity = RuleCriticity.BLOCKING;
	    }

	    @Override
	    public int getUniqueId() {
	        return ID;
	    }

	    @Override
	    public List<FieldDescription> getUsedData() {
	    	throw new UnsupportedOperationException("shouldn't be used");
	    }

	    @Override
	    public MessageElementDescription getDeepestAncestor() {
	        // deepestAncestor is never assigned in this class, so this returns null.
	        return this.deepestAncestor;
	    }

	    @Override
	    public BlockDescription getContext() {
	        return context;
	    }

	    @Override
	    public RuleCriticity getCriticity() {
	        return this.ruleCriticity;
	    }

	    @Override
	    public String getCode() {
	        
	        return "S21.G00.30.010/CSL-11";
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
	        // A null context yields an empty stream, and a field that is not alphanumeric is
	        // filtered out, so both cases return null.
	        Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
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
	        // context must be non-null because getFirstLine is called on it directly.
	        return context.getFirstLine();
	    }
	    
	    @Override
	    public IRuleResult run(IMessageBlock block) {

	        // block must be non-null: getField is called on it without a check, unlike the
	        // stream-based lookups.
	        IMessageField<?> rubriqueTraitee = block.getField(S21_G00_30_010);

	        // A fresh controller is created on each call, so this instance carries nothing from
	        // one block to the next.
	        LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();

	        // Any missing piece (no block description, no field, or a null string value) makes the
	        // rule pass without running the check.
	        if (this.context != null && rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
	            // The controller must run on the value before its result and messages are read
	            // below.
	            controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());

	            if (!controleur.getResultatRetourControle()) {
	                // The failure text comes from the controller's messages rather than from the
	                // MESSAGE constant.
	                return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
	            } else {
	                return SUCCESS;
	            }
	        } else {
	            return SUCCESS;
	        }
	    }
	    

	}
