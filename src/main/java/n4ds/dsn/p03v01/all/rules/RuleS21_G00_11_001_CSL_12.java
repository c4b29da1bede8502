package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * Blocking rule on block S21.G00.11 whose subject is field 001. It passes when
 * ExternalFunctions.isSiret_WithSirenNic accepts the pair (siren, nic). Otherwise it fails with
 * the NIC key message.
 */
public class RuleS21_G00_11_001_CSL_12 implements IRuleWithId ,StructureConstants
{
	// Attributs
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric id returned by getUniqueId. It differs from 56, used by the other rule on field 001
	 * of the same block.
	 */
	public static final int ID = 57;
	public static final String MESSAGE = "Le NIC de l'établissement ne respecte pas la clé NIC.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	/**
	 * Crée une nouvelle {@link RuleS21_G00_11_001_CSL_12}.
	 */
	public RuleS21_G00_11_001_CSL_12(StandardAccessor modelAccessor)
	{     
		// Every description is resolved once from the accessor. run keeps its work in locals, so
		// no state is carried from one block to the next.
		context = modelAccessor.getBlockDescription("S21.G00.11");
		this.subject = modelAccessor.getFieldDescription("S21.G00.11.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06") ; 
		// Fixed criticity: every failure of this rule is reported as BLOCKING.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override 
	public int getUniqueId()
	{
		return ID;
	}

	@Override
	public BlockDescription getContext() 
	{
		return this.context;
	}

	@Override
	public FieldDescription getSubject() 
	{
		return this.subject;
	}

	/**
	 * Récupère la variable "subject" de la règle pour le bloc passé en contexte.
	 *
	 * @param context, le bloc pour lequel on souhaite obtenir le subject.
	 * @return le subject pour le bloc passé en contexte.
	 */
	private IMessageFieldAlphanum  getSubject(final IMessageBlock context) 
	{
		// A null block gives an empty stream, so this returns null instead of throwing. A field at
		// index 0 that is not alphanumeric is filtered out and also gives null.
		IMessageBlock self_context = context;
		IMessageFieldAlphanum  subject = null;
		Stream<IMessageBlock> context_strm = (self_context == null)?Stream.empty():Stream.of(self_context);
		Stream<IMessageFieldAlphanum > mt_field = context_strm.map(block -> block.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		subject = mt_field.findFirst().orElse(null);
		return subject;
	}

	/**
	 * Récupère la ligne la plus proche possible du subject de la règle pour le bloc passé en contexte.
	 *
	 * @param context, le bloc pour lequel on souhaite obtenir le subject.
	 * @return le numéro de ligne du subject pour le bloc passé en contexte.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context)
	{
		// Failures with no field instance are placed on the first line of the block. The block
		// must not be null here.
		return context.getFirstLine();
	}



	@Override
	@SuppressWarnings("unused")
	public IRuleResult run(final IMessageBlock context)
	{
		final IMessageBlock self_context = context;
		//Bloc Racine
		final IMessageBlock contextRuleRoot = self_context;
		//Initialisations des variables
		IMessageBlock tmp_context = contextRuleRoot;
		Stream<IMessageBlock> contextRuleRoot_strm = (tmp_context == null)?Stream.empty():Stream.of(tmp_context);
		// siren comes from index 0 of the parent block, not from this block. A null block, a
		// missing parent or a non-alphanumeric field leaves siren null, and it is still passed on.
		Stream<IMessageBlock> parent_strm = contextRuleRoot_strm.map(block -> block.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> siren_mt = parent_strm.map(block -> block.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum siren = siren_mt.findFirst().orElse(null);
		// A Stream can be consumed only once, and the one above was used by the siren lookup. A
		// second stream is therefore built for nic.
		Stream<IMessageBlock> contextRuleRoot_strm2 = (tmp_context == null)?Stream.empty():Stream.of(tmp_context);
        // nic comes from index 0 of this block itself. It is null under the same conditions as
        // siren.
        Stream<IMessageFieldAlphanum> nic_mt = contextRuleRoot_strm2.map(block -> block.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum nic = nic_mt.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Calcul de la règle
		result =  ExternalFunctions.isSiret_WithSirenNic(siren, nic);
		// Traitement à effectuer si la règle est vérifiée:
		if (result)
		{
			// The rule is satisfied only when the external check returns true for siren and nic.
			ruleResult = IRule.SUCCESS;
		}
		else if (this.getSubject(context) == null)
		{
			/* Si le champ concerné par la règle n'est pas présent,
			 *  création d'un RuleFailure avec un MessageElement, configuré pour mettre en erreur le champ "SUBJECT" 
			 */
			@SuppressWarnings("unused")
			final IMessageField<?> p_ruleSubject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null,new SequentialLocalizer(getSubjectBestLineNumber(context)));
			// With no field in the message, a field is built from the subject description with a
			// null value and placed on the block's first line. This gives the failure an element
			// to point at.
			ruleResult = new RuleFailure(this, p_ruleSubject, context,MESSAGE);
		}
		else
		{
			//Si le champs est présent, création d'un RuleFailure
			ruleResult = new RuleFailure(this, getSubject(context), context,MESSAGE);
		}
		return ruleResult;
	}   

	@Override
	public RuleCriticity getCriticity() 
	{
		return this.ruleCriticity;
	}

	@Override
	public String getCode()
	{
		// Rule code, written as field id, then "/", then the check code.
		return "S21.G00.11.001/CSL-12";
	}

	@Override
	public List<FieldDescription> getUsedData()
	{
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor()
	{
		return this.deepestAncestor;
	}

}
