/*
 * Validates field S10.G00.01.009 of block S10.G00.01 as a distribution line, as blocking rule 3.
 * run reads the field at index 8 and submits its string value to a fresh
 * LigneDistributionControleurUtil. The controller's verdict becomes IRule.SUCCESS or a RuleFailure
 * with the controller's messages. The constructor resolves the block and field descriptions once,
 * and the getters expose those fixed values.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

/**
 * Contrôle de ligne de distribution : rubrique S10.G00.01.009
 *
 * @BlocName S10.G00.01
 * @FieldPath S10.G00.01.009
 * @UniqueId 3
 *
 */
public class RuleS10_G00_01_009_CSL_11 implements IRuleWithId , StructureConstants {

	// members
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 3;

	public static final String MESSAGE = "Error";

	private MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Field path this rule reads, matching the subject description resolved in the constructor.
	 */
	public static final String[] USED_DATA = new String[] { "S10.G00.01.009"};

	/**
	 * Both S10.G00.01 and S10.G00.01.009 must be known to the accessor, as they are resolved by
	 * dotted identifier; criticity is fixed at BLOCKING.
	 */
	public RuleS10_G00_01_009_CSL_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S10.G00.01");
		this.subject = modelAccessor.getFieldDescription("S10.G00.01.009");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}

	/**
	 * Every call throws UnsupportedOperationException; the path read is listed in USED_DATA.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

	public BlockDescription getContext() {
		return context;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S10.G00.01.009/CSL-11";
	}

	public FieldDescription getSubject() {
		return subject;
	}
	
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		    IMessageBlock ctxt = context; 
		    IMessageFieldAlphanum s10_G00_01_009 = null;
			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
			final Stream<IMessageFieldAlphanum> s10_G00_01_009Stream = ctxtStream.map(b -> b.getField(8)).
			                                                  filter(IMessageFieldAlphanum.class::isInstance) .
			                                                  map(IMessageFieldAlphanum.class::cast).
			                                                  filter(Objects::nonNull); 
			s10_G00_01_009 = s10_G00_01_009Stream.findFirst().orElse(null);
		return s10_G00_01_009;

	}


	private int getSubjectBestLineNumber( final IMessageBlock context){
		return  context.getFirstLine();

	}
	
	

	@Override
	public IRuleResult run(final IMessageBlock block) {
		
		// Index 8 is the position paired here with S10.G00.01.009; block must be non-null because
		// getField is called on it directly.
		IMessageField<?> rubriqueTraitee = block.getField(8);
		// A fresh controller per call keeps verdicts and messages from one block out of the next.
		LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();
		// An absent field, or one with a null value, is accepted: the controller is skipped and
		// SUCCESS is returned.
		if ((rubriqueTraitee != null) && (rubriqueTraitee.getValueAsString() != null)) {										
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());						
			// The verdict is only meaningful after controleLigneDistribution has processed this
			// value; false selects failure.
			if (!controleur.getResultatRetourControle()) {										
					// The failure names the field and its block and uses the controller's messages
					// rather than MESSAGE.
					return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
			}
			else {									
				return IRule.SUCCESS;
			}
		}
		return IRule.SUCCESS;
	}

}
