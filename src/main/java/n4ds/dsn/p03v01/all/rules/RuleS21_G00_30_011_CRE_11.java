/*
 * Checks one field of a S21.G00.30 block against an external reference table and reports a
 * blocking failure when a present value is not found there. The engine reads the rule's identity
 * and scope through the getters, then calls run with a block. run takes the alphanumeric field at
 * index 10 and passes when it is absent; otherwise it looks the value up with
 * BuiltinFunctions.isInExternalRef. On failure the private getSubject reads the same field again
 * so the failure can point at it, or at a placeholder on the block's first line when it is
 * missing.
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

@SuppressWarnings("all")
public class RuleS21_G00_30_011_CRE_11 implements IRuleWithId, StructureConstants
{
	/**
	 * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 145;
	/**
	 * Attached to both kinds of RuleFailure that run can return.
	 */
	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table Iso 3166-1-A2, ou est égale à l'un des codes suivants : \'FR\' ,\'GP\', \'BL\', \'MF\', \'MQ\', \'GF\', \'RE\', \'PM\', \'YT\', \'WF\', \'PF\', \'NC\', \'MC\'. Ceci n'est pas admis.";

	/**
	 * Looked up with the block id S21.G00.30 and handed back as is by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;

	//Collection model accessor to access the metamodel informations
	private final StandardAccessor modelAccessor;

	/**
	 * Resolves every description from the accessor once, so run only reads message data. The
	 * accessor is also kept because run passes it to the external-reference lookup.
	 */
	public RuleS21_G00_30_011_CRE_11(StandardAccessor modelAccessor)
	{
		context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.30.011");

		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;

		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");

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
		return subject;
	}

	@SuppressWarnings("unchecked")
	private IMessageFieldAlphanum getSubject(IMessageBlock context)
	{
		IMessageFieldAlphanum _result = null;
		IMessageFieldAlphanum s21_G00_30_011;
		{
			Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);

			Stream<IMessageFieldAlphanum> s21_G00_30_011Stream = blockStream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_30_011 = s21_G00_30_011Stream.findFirst().orElse(null);
		}
		_result = s21_G00_30_011;

		return _result;
	}

	/**
	 * Gives the line where a placeholder subject is placed when the field cannot be read; context
	 * must be non-null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context)
	{
		return context.getFirstLine();
	}

	@Override
	@SuppressWarnings("unchecked")
	public IRuleResult run(IMessageBlock context)
	{
		IRuleResult _result = null;
		IMessageBlock _root = context;
		IMessageFieldAlphanum s21_G00_30_011;
		{
			// A null block becomes an empty stream, so the field ends up null instead of throwing.
			Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);

			Stream<IMessageFieldAlphanum> s21_G00_30_011Stream=blockStream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_30_011=s21_G00_30_011Stream.findFirst().orElse(null);
		}
		Boolean result = false;
		{
			// Only a present value is looked up in the reference named by the csv URI. An absent
			// value short-circuits to true, so an empty field never makes this rule fail.
			result=((Boolean)(BuiltinFunctions.isPresent((IMessageField<?>)s21_G00_30_011) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-PAY-P27V01#1" , s21_G00_30_011) : true));
		}


		if (result)
		{
			_result = IRule.SUCCESS;
		}
		else if (this.getSubject(context) == null)
		{		IMessageField<?> subject = messageElementFactory.createMessageField(
								this.getSubject().getFullQualifiedId(),
								null,
								new SequentialLocalizer(this.getSubjectBestLineNumber(context)));

			// The placeholder has a null value and sits at the block's first line, so the failure
			// can still be tied to a line when the field cannot be read.
			_result = new RuleFailure(this, subject, context, MESSAGE);
		}
		else
		{
			// Here the field could be read, so the failure points straight at it.
			_result = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
		}

		return _result;
	}

	@Override
	public RuleCriticity getCriticity()
	{
		return this.ruleCriticity;
	}

	@Override
	public String getCode()
	{
		return "S21.G00.30.011/CRE-11";
	}

	@Override
	public List<FieldDescription> getUsedData()
	{
		// This rule provides no used-data list; every call ends in UnsupportedOperationException.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor()
	{
		return this.deepestAncestor;
	}
}
