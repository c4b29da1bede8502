/*
 * Validates the value at field index 8 of an S21.G00.85 block (S21.G00.85.009) through
 * LigneDistributionControleurUtil. run reads the field from the block and lets a missing field or
 * null string pass. Otherwise it checks the string with the controller and maps the result to
 * SUCCESS, or to a RuleFailure whose text is the controller's messages. The descriptions built in
 * the constructor are what the engine's metadata getters expose.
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

public class RuleS21_G00_85_009_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 44;
	public static final String MESSAGE = "Error";
	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	public static final String [] USED_DATA = {"S21.G00.85.009"};
	/**
	 * The context and subject descriptions are fetched once, by identifier, when the rule is
	 * constructed.
	 */
	public  RuleS21_G00_85_009_CSL_11 (final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.85");
		this.subject = modelAccessor.getFieldDescription("S21.G00.85.009");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		ruleCriticity = RuleCriticity.BLOCKING;
	}
	@Override
	public int getUniqueId() {
		return ID; 
	}
	@Override
	public List<FieldDescription> getUsedData(){
		throw new UnsupportedOperationException("shouldn't be used");

	}
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
	@Override
	public BlockDescription getContext() {
		return context;
	}
	
	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	@Override
	public String getCode() {
		return "S21.G00.85.009/CSL-11";
	}
	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}

	
	@SuppressWarnings("unused") 
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		{
			final IMessageBlock ctxt = context;
			final IMessageFieldAlphanum s21_G00_85_009;
			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			{
				 final Stream<IMessageFieldAlphanum> s21_G00_85_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull) ;
				s21_G00_85_009 = s21_G00_85_009Stream.findFirst().orElse(null);
			}
			return s21_G00_85_009;
		}
	}
	@SuppressWarnings("unused") 
	private int getSubjectBestLineNumber (IMessageBlock context) {
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock block) {
		// Code métier ici :
		// Récupération du champ à traiter
		final IMessageField<?> rubriqueTraitee = block.getField(8);

		// The controller holds the outcome of its last check, so creating it per call keeps each
		// verdict tied to this value.
		LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();

		// Missing fields and null values skip the check and succeed.
		if(Objects.nonNull(rubriqueTraitee) && Objects.nonNull(rubriqueTraitee.getValueAsString())){
			// Appliquer les contrôles
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
			// controleLigneDistribution has to run before the result is read. A false result fails
			// with the controller's message text rather than MESSAGE.
			if(controleur.getResultatRetourControle()){
				return SUCCESS;
			}
			else return new RuleFailure(this, (IMessageField) rubriqueTraitee, block, controleur.messagesRetourControleToString());
		}
		// Si champ vide, controle ignoré 
		return SUCCESS;
	}
}
