/*
 * Validates the value of the field at position 4 of an S21.G00.11 block with
 * LigneDistributionControleurUtil. When that checker rejects the value, the rule raises a blocking
 * failure whose text comes from the checker, not from MESSAGE. Only run performs the check; the
 * other members report the rule's identity (ID, code, criticity) and the descriptions resolved in
 * the constructor.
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

/**
 * <p>Bloc S21.G00.11.</p>
 * <br/>
 * <pre>
 * Code contrôle                                    CSL-11
 * Conditions d'application (data)                  S21.G00.11.006
 * </pre>
 */
public class RuleS21_G00_11_006_CSL_11 implements IRuleWithId, StructureConstants
{

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 64;
	public static final String MESSAGE = "Error";
	private MessageElementDescription deepestAncestor;
	private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;

	/**
	 * Looks up the block and subject descriptions by code once, and fixes the criticity to
	 * BLOCKING.
	 */
	public RuleS21_G00_11_006_CSL_11(StandardAccessor modelAccessor)
	{
		this.context = modelAccessor.getBlockDescription("S21.G00.11");
		this.subject = modelAccessor.getFieldDescription("S21.G00.11.006");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId()
	{
		return ID;
	}

	

	public fr.brisalor.saturne.api.model.access.BlockDescription getContext()
	{
		return context;
	}

	public fr.brisalor.saturne.api.model.access.FieldDescription getSubject()
	{
		return this.subject;
	}

	private IMessageFieldAlphanum getSubject(IMessageBlock context)
	{
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_11_006 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_11_006Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_11_006 = s21_G00_11_006Stream.findFirst().orElse(null);
		return s21_G00_11_006;
	}

	private int getSubjectBestLineNumber(IMessageBlock context)
	{
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock block)
	{
		IMessageField<?> rubriqueTraitee = block.getField(4);
		// A new checker is created for each call. Its result is read only after
		// controleLigneDistribution has processed the value.
		LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();
		if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null){

			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
			// When the check returns false, the failure points at the position-4 field and carries
			// the checker's messages joined into one string.
			if (controleur.getResultatRetourControle() == false){
				return new RuleFailure(this, rubriqueTraitee, block,controleur.messagesRetourControleToString());
			} else return SUCCESS;
		} else return SUCCESS;
	}

	public RuleCriticity getCriticity()
	{
		return this.ruleCriticity;
	}

	@Override
	public String getCode()
	{
		return "S21.G00.11.006/CSL-11";
	}

	/**
	 * Throws UnsupportedOperationException on every call; the static USED_DATA array below names
	 * the field this rule reads.
	 */
	public List<FieldDescription> getUsedData()
	{
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor()
	{
		return deepestAncestor;
	}

	/**
	 * Holds the single field code whose value run passes to the checker.
	 */
	public static final String[] USED_DATA = { "S21.G00.11.006" };
}
