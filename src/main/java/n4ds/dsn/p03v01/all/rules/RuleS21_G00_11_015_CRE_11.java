/*
 * Checks that the field at position 7 of an S21.G00.11 block, when present, passes
 * BuiltinFunctions.isInExternalRef against the reference named by the csv string. If it does not,
 * the rule raises a blocking failure with the message text. run reads the field and decides the
 * result. On failure it attaches either that field or, when it does not exist, an empty field
 * built from the subject description and placed at the block's first line. The model accessor is
 * kept as a field because the reference lookup needs it at run time.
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

/**
 * <p>Bloc S21.G00.11.</p>
 * <br/>
 * <pre>
 * Code contrôle                                    CRE-11
 * Contrôle                                         La valeur renseignée n'est pas présente dans la table Iso 3166-1-A2, ou est égale à l'un des codes suivants : FR' ,'GP', 'BL', 'MF', 'MQ', 'GF', 'RE', 'PM', 'YT', 'WF', 'PF', 'NC', 'MC'. Ceci n'est pas admis.
 * Conditions d'application (data)                  S21.G00.11.015
 * </pre>
 */
public class RuleS21_G00_11_015_CRE_11 implements IRuleWithId, StructureConstants
{

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 61;
	public static final String MESSAGE = "La valeur renseignée n\'est pas présente dans la table Iso 3166-1-A2, ou est égale à l\'un des codes suivants : FR\' ,\'GP\', \'BL\', \'MF\', \'MQ\', \'GF\', \'RE\', \'PM\', \'YT\', \'WF\', \'PF\', \'NC\', \'MC\'. Ceci n\'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;

	public RuleS21_G00_11_015_CRE_11(StandardAccessor modelAccessor)
	{
		this.context = modelAccessor.getBlockDescription("S21.G00.11");
		this.subject = modelAccessor.getFieldDescription("S21.G00.11.015");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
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

	/**
	 * Returns the position-7 field only when the block is non-null and that field is an
	 * IMessageFieldAlphanum. Otherwise it returns null, which tells run to build a field for the
	 * failure.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context)
	{
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_11_015 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_11_015Stream = ctxtStream.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_11_015 = s21_G00_11_015Stream.findFirst().orElse(null);
		return s21_G00_11_015;
	}

	/**
	 * Gives the failure location when no subject field exists: the block's first line.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context)
	{
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context)
	{
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		// Wrapping a possibly null block in an empty or one-element stream yields a null field
		// instead of an exception.
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_11_015Stream = ctxtStream.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_11_015 = s21_G00_11_015Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// An absent field passes, because the reference check applies only to given values.
		// Example: field absent gives true and SUCCESS; field present gives whatever
		// isInExternalRef returns for it, and false leads to a failure.
		result =
				BuiltinFunctions.isPresent(s21_G00_11_015) ? BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP27-PAY-P27V01#1", s21_G00_11_015 == null ? null : s21_G00_11_015) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (this.getSubject(context) == null) {
			IMessageField<?> subject = messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// The field exists but its value was not accepted by the reference lookup, so the
			// failure points at that field itself.
			ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity()
	{
		return this.ruleCriticity;
	}

	@Override
	public String getCode()
	{
		return "S21.G00.11.015/CRE-11";
	}

	/**
	 * Throws UnsupportedOperationException on every call; callers must not use it to list the
	 * rule's inputs.
	 */
	public List<FieldDescription> getUsedData()
	{
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor()
	{
		return deepestAncestor;
	}

}
