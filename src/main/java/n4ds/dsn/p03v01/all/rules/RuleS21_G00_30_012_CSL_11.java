/*
 * Validates one field of a S21.G00.30 block by handing its text to LigneDistributionControleurUtil
 * and turning that helper's verdict into a blocking rule result. run reads the field at index 11
 * directly from the block and passes when the field or its text is null. Otherwise it runs the
 * helper's check, reads its boolean verdict and, on failure, uses its collected messages as the
 * failure text. The other getters only expose the identity, scope and criticity fixed in the
 * constructor.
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

@SuppressWarnings("all")
public class RuleS21_G00_30_012_CSL_11 implements IRuleWithId, StructureConstants
{
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 41;
	public static final String MESSAGE = "Error";

	/**
	 * Names the single field that run inspects, the one read at index 11.
	 */
	public static final String[] USED_DATA = { "S21.G00.30.012" };
	private MessageElementDescription deepestAncestor;

	//Collection model accessor to access the metamodel informations
	private final StandardAccessor modelAccessor;

	/**
	 * Resolves the block and field descriptions once and fixes the criticity to BLOCKING.
	 */
	public RuleS21_G00_30_012_CSL_11(StandardAccessor modelAccessor)
	{
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.30.012");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId()
	{
		return ID;
	}

	@Override
	public List<FieldDescription> getUsedData()
	{
		// No used-data list is provided; any call throws UnsupportedOperationException.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor()
	{
		return deepestAncestor;
	}

	@Override
	public BlockDescription getContext()
	{
		return this.context;
	}

	@Override
	public RuleCriticity getCriticity()
	{
		return this.ruleCriticity;
	}

	@Override
	public String getCode()
	{
		return "S21.G00.30.012/CSL-11";
	}

	@Override
	public FieldDescription getSubject()
	{
		return this.subject;
	}

	@SuppressWarnings("unchecked")
	private IMessageFieldAlphanum getSubject(IMessageBlock context)
	{
		IMessageFieldAlphanum _result = null;
		IMessageFieldAlphanum s21_G00_30_012;
		{
			Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);

			Stream<IMessageFieldAlphanum> s21_G00_30_012Stream = blockStream.map(b -> b.getField(11)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_30_012 = s21_G00_30_012Stream.findFirst().orElse(null);
		}
		_result = s21_G00_30_012;

		return _result;
	}

	private int getSubjectBestLineNumber(IMessageBlock context)
	{
		return context.getFirstLine();
	}

	@SuppressWarnings("unchecked")
	@Override
	public IRuleResult run(IMessageBlock context)
	{
		IRuleResult _result = null;
		// The block is dereferenced directly, so run expects a non-null context.
		IMessageField<?> rubriqueTraitee = context.getField(11);
		// A new helper is created on every call, so the verdict and messages read below belong to
		// this check only.
		final LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();
		// A missing field or missing text counts as success. An empty string is not singled out
		// here and goes on to the check.
		if (rubriqueTraitee == null || rubriqueTraitee.getValueAsString() == null)
		{
			_result = IRule.SUCCESS;
		}
		else
		{
			// The check must run before its verdict and messages are read below.
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
			if (controleur.getResultatRetourControle())
			{
				_result = IRule.SUCCESS;
			}
			else
			{
				// The failure text comes from the helper's messages rather than from MESSAGE, so
				// it describes what the check actually found.
				_result = new RuleFailure(this, rubriqueTraitee, context, controleur.messagesRetourControleToString());
			}
		}

		return _result;
	}

}
