/*
 * Checks one alphanumeric value of a block against external code references and reports a
 * non-blocking failure when a present value matches none of them. The engine calls run with the
 * block. run reads the field at index 1, evaluates the test, and returns either the shared success
 * result or a RuleFailure. The private getSubject(IMessageBlock) repeats the same lookup so the
 * failure can point at the field. getSubjectBestLineNumber gives a location when that field is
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

public class RuleS21_G00_16_002_CRE_11 implements IRuleWithId, StructureConstants
{
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identifier returned by getUniqueId, alongside the textual code returned by getCode.
	 */
	public static final int ID = 91;

	/**
	 * run passes an identical literal to RuleFailure rather than this constant, so editing only
	 * this constant does not change the reported text.
	 */
	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans les référentiels externes des codes des institutions de prévoyance, des mutuelles, des société d’assurance ou des organismes OC isolés. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;


/**
 * Resolves the block and field descriptions once by qualified id; the accessor is kept because run
 * needs it for every external reference lookup.
 */
public RuleS21_G00_16_002_CRE_11(StandardAccessor modelAccessor)
{
	this.context = modelAccessor.getBlockDescription("S21.G00.16");
	this.subject = modelAccessor.getFieldDescription("S21.G00.16.002");
	this.messageElementFactory = new MessageElementFactory(modelAccessor);
	this.modelAccessor = modelAccessor;
	//ASSERT context is parent of subject
	this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.16");


	// Failures of this rule are reported as non-blocking.
	this.ruleCriticity = RuleCriticity.NOT_BLOCKING;

}

public int getUniqueId()
{
	return ID;
}

public BlockDescription getContext()
{
	return context;
}

public FieldDescription getSubject()
{
	return subject;
}

/**
 * A null block gives an empty stream, and a field at index 1 that is missing or not alphanumeric
 * is filtered out before the cast, so the result is either the field or null.
 */
private IMessageFieldAlphanum getSubject(IMessageBlock context)
{
	IMessageFieldAlphanum s21_G00_16_002 = null;
	{
		// Access data
		IMessageBlock ctxt = context;
		// Build stream
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_16_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// Consume stream (avoid null iterators)
		s21_G00_16_002 = s21_G00_16_002Stream.findFirst().orElse(null);
	}
	return s21_G00_16_002;
}

/**
 * Line used to place a synthesized subject when the block lacks the field; it needs a non-null
 * block.
 */
private int getSubjectBestLineNumber(IMessageBlock context)
{
	return context.getFirstLine();
}

@Override
public IRuleResult run(IMessageBlock context)
{
	IMessageBlock root = context;

	// Access data
	IMessageFieldAlphanum s21_G00_16_002 = null;
	{
		// Access data
		IMessageBlock ctxt = context;
		// Build stream
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Same lookup as getSubject(IMessageBlock), done inline so the test below works on a local
		// value.
		final Stream<IMessageFieldAlphanum> s21_G00_16_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// Consume stream (avoid null iterators)
		s21_G00_16_002 = s21_G00_16_002Stream.findFirst().orElse(null);
	}

	// Perform test, if no datas: succeed !!
	IRuleResult ruleResult = null;
	Boolean result = false;
		// A present value passes if any of the four references contains it, checked left to right
		// and stopping at the first match; an absent value passes outright.
		result = BuiltinFunctions.isPresent(s21_G00_16_002) ? 
				BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-PREV-P27V01#1", (s21_G00_16_002 == null ? null :s21_G00_16_002)) 
				|| BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-MUT-P27V01#1", (s21_G00_16_002 == null ? null :s21_G00_16_002))
				|| BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-ASSU-P27V01#1", (s21_G00_16_002 == null ? null :s21_G00_16_002))
				|| BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-OCI-P27V01#1", (s21_G00_16_002 == null ? null :s21_G00_16_002)) 
				: true;


	if (result)
	{

		ruleResult = IRule.SUCCESS;
	}
	else
	{

		// Without a usable field, a placeholder with a null value is created at the block's first
		// line so the failure still has a location.
		if ( getSubject(context) == null )
		{
			final IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, "La valeur renseignée n'est pas présente dans les référentiels externes des codes des institutions de prévoyance, des mutuelles, des société d’assurance ou des organismes OC isolés. Ceci n'est pas admis.");
		}
		else
		{
			ruleResult = new RuleFailure(this, getSubject(context), context, "La valeur renseignée n'est pas présente dans les référentiels externes des codes des institutions de prévoyance, des mutuelles, des société d’assurance ou des organismes OC isolés. Ceci n'est pas admis.");
		}
	}
	return ruleResult;
}

public RuleCriticity getCriticity() {
	return ruleCriticity;
}

@Override
public String getCode() {
	return "S21.G00.16.002/CRE-11";
}

/**
 * Throws on every call; callers cannot use it to learn which fields the rule reads.
 */
public List<FieldDescription> getUsedData() {
	throw new UnsupportedOperationException("shouldn't be used");
}

public MessageElementDescription getDeepestAncestor() {
	return this.deepestAncestor;
}
}
