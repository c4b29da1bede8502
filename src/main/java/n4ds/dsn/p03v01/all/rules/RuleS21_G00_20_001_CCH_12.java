/*
 * Checks a block whose first field holds a code. When that code is found in one of three external
 * references, and the block's amount is non-zero or its field at index 10 is absent or equals two
 * ancestor values joined together, the block must have child blocks; otherwise the rule passes.
 * run gathers six values from the block, its parent and its grandparent, evaluates one boolean
 * expression, and returns either the shared success result or a blocking RuleFailure.
 * getSubject(IMessageBlock) repeats the subject lookup to anchor that failure.
 * getSubjectBestLineNumber locates a placeholder when the subject is missing.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_20_001_CCH_12 implements IRuleWithId, StructureConstants
{
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 92;

	/**
	 * run passes an identical literal to RuleFailure rather than this constant, so changing only
	 * this constant leaves the reported text unchanged.
	 */
	public static final String MESSAGE = "Vous avez déclaré un versement à un organisme de Prévoyance sans y rattacher de composant(s) de versement (S21.G00.55) alors que le montant déclaré est non nul, ou bien le SIRET Payeur n'est pas renseigné ou renseigné du SIRET de l'établissement d'affectation. Ceci n'est pas permis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;


/**
 * Resolves descriptions once by qualified id; the accessor is kept for the external reference
 * lookups in run.
 */
public RuleS21_G00_20_001_CCH_12(StandardAccessor modelAccessor)
{
	this.context = modelAccessor.getBlockDescription("S21.G00.20");
	this.subject = modelAccessor.getFieldDescription("S21.G00.20.001");
	this.messageElementFactory = new MessageElementFactory(modelAccessor);
	this.modelAccessor = modelAccessor;
	//ASSERT context is parent of subject
	this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");


	// A failure here is reported as blocking.
	this.ruleCriticity = RuleCriticity.BLOCKING;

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
 * Returns the field at index 0 if it is alphanumeric, otherwise null; a null block also yields
 * null through the empty stream.
 */
private IMessageFieldAlphanum getSubject(IMessageBlock context)
{
	IMessageFieldAlphanum s21_G00_20_001 = null;
	{
		// Access data
		IMessageBlock ctxt = context;
		// Build stream
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// Consume stream (avoid null iterators)
		s21_G00_20_001 = s21_G00_20_001Stream.findFirst().orElse(null);
	}
	return s21_G00_20_001;
}

/**
 * Line for a synthesized subject when the block has no usable field at index 0; it requires a
 * non-null block.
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
	IMessageFieldAlphanum s21_G00_20_001 = null;
	{
		// Access data
		IMessageBlock ctxt = context;
		// Build stream
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// The subject lookup, repeated inline so the test below uses a local value.
		final Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// Consume stream (avoid null iterators)
		s21_G00_20_001 = s21_G00_20_001Stream.findFirst().orElse(null);
	}

	// Access data
	IMessageFieldNum s21_G00_20_005 = null;
	{
		// Access data
		IMessageBlock ctxt = context;
		// Build stream
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// The amount is read as a numeric field at index 4; a missing or non-numeric field leaves
		// it null, and Operators.neq then decides how null compares to zero.
		final Stream<IMessageFieldNum> s21_G00_20_005Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		// Consume stream (avoid null iterators)
		s21_G00_20_005 = s21_G00_20_005Stream.findFirst().orElse(null);
	}

	// Access data
	IMessageFieldAlphanum s21_G00_20_012 = null;
	{
		// Access data
		IMessageBlock ctxt = context;
		// Build stream
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Alphanumeric field at index 10, compared below with the joined ancestor values.
		final Stream<IMessageFieldAlphanum> s21_G00_20_012Stream = ctxtStream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// Consume stream (avoid null iterators)
		s21_G00_20_012 = s21_G00_20_012Stream.findFirst().orElse(null);
	}

	// Access data
	IMessageFieldAlphanum s21_G00_06_001 = null;
	{
		// Access data
		IMessageBlock ctxt = context;
		// Build stream
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Walks up two levels; if the parent or grandparent is missing the stream empties and the
		// value stays null, which then goes into concat.
		final Stream<IMessageBlock> s21_G00_11Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_06Stream = s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = s21_G00_06Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// Consume stream (avoid null iterators)
		s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null);
	}

	// Access data
	IMessageFieldAlphanum s21_G00_11_001 = null;
	{
		// Access data
		IMessageBlock ctxt = context;
		// Build stream
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// One level up: the parent's field at index 0 is the second half of the joined value.
		final Stream<IMessageBlock> s21_G00_11Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_11_001Stream = s21_G00_11Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// Consume stream (avoid null iterators)
		s21_G00_11_001 = s21_G00_11_001Stream.findFirst().orElse(null);
	}

	// Access data
	Iterable<IMessageBlock> s21_G00_55 = null;
	{
		// Access data
		IMessageBlock ctxt = context;
		// Build stream
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Each context's child collection at block index 0 is flattened and its null entries
		// dropped; collecting into a list gives an empty list, never null, when there are no
		// children.
		final Stream<IMessageBlock> s21_G00_55Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.<IMessageBlock>getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		// Consume stream (avoid null iterators)
		s21_G00_55 = s21_G00_55Stream.collect(Collectors.toList());
	}

	// Perform test, if no datas: succeed !!
	IRuleResult ruleResult = null;
	Boolean result = false;
		// Because ?: binds more loosely than && and ||, the whole conjunction is the condition,
		// and only when it holds must the child list be present. For example, take a subject found
		// in the second reference, amount 0, and field 10 equal to the joined ancestors ("ABC" and
		// "01" giving "ABC01"). The condition holds, so a block with no children fails. With
		// amount 0 and field 10 holding another value, the block passes whatever its children.
		result = BuiltinFunctions.isPresent(s21_G00_20_001) && (BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-PREV-P27V01#1",(s21_G00_20_001 == null ? null :s21_G00_20_001)) 
				|| BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-ASSU-P27V01#1",(s21_G00_20_001 == null ? null :s21_G00_20_001)) 
				|| BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-MUT-P27V01#1",(s21_G00_20_001 == null ? null :s21_G00_20_001))) && (Operators.neq(s21_G00_20_005, BigDecimal.valueOf(0L)) || BuiltinFunctions.isAbsent(s21_G00_20_012) || Operators.eq(s21_G00_20_012, 
						BuiltinFunctions.concat((s21_G00_06_001 == null ? null :s21_G00_06_001),(s21_G00_11_001 == null ? null :s21_G00_11_001)))) ? BuiltinFunctions.isPresent(s21_G00_55) : true;


	if (result)
	{

		ruleResult = IRule.SUCCESS;
	}
	else
	{

		// A missing subject still gets a location: a null-valued placeholder is placed at the
		// block's first line.
		if ( getSubject(context) == null )
		{
			final IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, "Vous avez déclaré un versement à un organisme de Prévoyance sans y rattacher de composant(s) de versement (S21.G00.55) alors que le montant déclaré est non nul, ou bien le SIRET Payeur n'est pas renseigné ou renseigné du SIRET de l'établissement d'affectation. Ceci n'est pas permis.");
		}
		else
		{
			ruleResult = new RuleFailure(this, getSubject(context), context, "Vous avez déclaré un versement à un organisme de Prévoyance sans y rattacher de composant(s) de versement (S21.G00.55) alors que le montant déclaré est non nul, ou bien le SIRET Payeur n'est pas renseigné ou renseigné du SIRET de l'établissement d'affectation. Ceci n'est pas permis.");
		}
	}
	return ruleResult;
}

public RuleCriticity getCriticity() {
	return ruleCriticity;
}

@Override
public String getCode() {
	return "S21.G00.20.001/CCH-12";
}

/**
 * Throws on every call; callers cannot use it to list the fields this rule reads.
 */
public List<FieldDescription> getUsedData() {
	throw new UnsupportedOperationException("shouldn't be used");
}

public MessageElementDescription getDeepestAncestor() {
	return this.deepestAncestor;
}
}
