/*
 * Checks one S21.G00.56 block: when the alphanumeric field at index 1 equals "04", the numeric
 * field at index 6 must compare equal to zero through Operators.eq, and in any other case the
 * block passes. Descriptions come from the StandardAccessor at construction. run extracts the two
 * fields with one-element streams, evaluates the condition and returns IRule.SUCCESS or a blocking
 * RuleFailure carrying MESSAGE. On failure, the private getSubject(IMessageBlock) locates the
 * index-1 field again so the report can point at it. A placeholder at the block's first line is
 * used if that field is not found.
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
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Shares its context block, subject field and failure handling with the other .002 rule; only the
 * tested condition and the message differ.
 */
public class RuleS21_G00_56_002_CCH_27 implements IRuleWithId, StructureConstants {

private final RuleCriticity ruleCriticity;
private final BlockDescription context;
private final FieldDescription subject;
private final MessageElementFactory messageElementFactory;

/**
 * Numeric identity returned by getUniqueId; getCode returns the separate textual code.
 */
public static final int ID = 385;
public static final String MESSAGE = "Vous avez déclaré une valeur non nulle au niveau de la rubrique  « Montant de la régularisation du prélèvement à la source – S21.G00.56.007 » alors que vous avez renseigné la rubrique « Type d’erreur – S21.G00.56.002 » avec la valeur « 04 - Rectification sur rémunération nette fiscale sans PAS ». Ceci n'est pas admis.";
private final MessageElementDescription deepestAncestor;
private final StandardAccessor modelAccessor;

/**
 * Resolves the context block and the .002 subject description once, by their string identifiers.
 */
public RuleS21_G00_56_002_CCH_27(final StandardAccessor modelAccessor) {
	this.context = modelAccessor.getBlockDescription("S21.G00.56");
	this.subject = modelAccessor.getFieldDescription("S21.G00.56.002");
	this.messageElementFactory = new MessageElementFactory(modelAccessor);
	this.modelAccessor = modelAccessor;
	this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.56");
	this.ruleCriticity = RuleCriticity.BLOCKING;
}

	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return this.context;
	}

	public FieldDescription getSubject() {
		return this.subject;
	}

/**
 * Returns null for a null context, an empty slot, or a non-alphanumeric value, because isInstance
 * rejects all three before the cast.
 */
private IMessageFieldAlphanum getSubject(IMessageBlock context) {
	 IMessageBlock ctxt = context;

	IMessageFieldAlphanum s21_G00_56_002 = null;
	// Finding s21_G00_56_002 in context ctxt
	final Stream<IMessageBlock> ctxtStream = ((ctxt == null)? Stream.empty() : Stream.of(ctxt));
	
	final Stream<IMessageFieldAlphanum> s21_G00_56_002Stream= ctxtStream.map(b -> b.getField(1))
	.filter(IMessageFieldAlphanum.class::isInstance)
	.map(IMessageFieldAlphanum.class::cast)
	.filter(Objects::nonNull);
	s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);

	return  s21_G00_56_002;
}

/**
 * Failures without a concrete subject field are placed at the block's first line.
 */
private int getSubjectBestLineNumber(IMessageBlock context) {
return context.getFirstLine();
}

@Override
public IRuleResult run(IMessageBlock context) {
	IMessageBlock ctxt = context;
	IMessageBlock root = ctxt;

	// Finding s21_G00_56_002 in context ctxt
	final Stream<IMessageBlock> ctxtStream = ((ctxt == null)? Stream.empty() : Stream.of(ctxt));
	
	// Index 1 is read as the .002 value; a field of another type is filtered out rather than cast.
	final Stream<IMessageFieldAlphanum> s21_G00_56_002Stream= ctxtStream.map(b -> b.getField(1))
	.filter(IMessageFieldAlphanum.class::isInstance)
	.map(IMessageFieldAlphanum.class::cast)
	.filter(Objects::nonNull);
	final IMessageFieldAlphanum s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);

	
	// Finding s21_G00_56_007 in context ctxt
	final Stream<IMessageBlock> ctxtStream1 = ((ctxt == null)? Stream.empty() : Stream.of(ctxt));
	
	// Index 6 is read as the .007 amount, kept only if it is numeric.
	final Stream<IMessageFieldNum> s21_G00_56_007Stream= ctxtStream1.map(b -> b.getField(6))
	.filter(IMessageFieldNum.class::isInstance)
	.map(IMessageFieldNum.class::cast)
	.filter(Objects::nonNull);
	final IMessageFieldNum s21_G00_56_007 = s21_G00_56_007Stream.findFirst().orElse(null);

	
	
	//region rule implementation and result return
	IRuleResult ruleResult = null;
	Boolean result = false;
	
	
	
	// When .002 is present and equals "04", the rule passes only if .007 equals the BigDecimal 0.0
	// under Operators.eq; any other .002 passes. Example: .002="04" with .007=12.50 gives false
	// and the rule fails. With .002="03" the result is true, whatever .007 holds.
	result=BuiltinFunctions.isPresent(s21_G00_56_002)?
	Operators.eq((IMessageField) s21_G00_56_002, "04")?
	Operators.eq((IMessageField) s21_G00_56_007, BigDecimal.valueOf(0.0))
	: true
	: true;
	
	if (result) {
	ruleResult = IRule.SUCCESS;
	} else {
	// A missing subject is replaced by a value-less field built from the subject's qualified id
	// and the block's first line, so the failure still has a location.
	if (getSubject(context) == null) {
	
	IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(
	            this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
	ruleResult = new RuleFailure(this, subject, context, MESSAGE); 
	} else  {
	ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject(context), context, MESSAGE);
	}
	}

	return ruleResult;
//endregion
}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.56.002/CCH-27";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
