/*
 * Checks one S21.G00.56 block: when the alphanumeric field at index 1 equals "04", the numeric
 * fields at indexes 2 and 9 must both be present, and in any other case the block passes. The
 * constructor resolves the block and field descriptions from the StandardAccessor once. run reads
 * the three fields through one-element streams, evaluates the condition and returns either
 * IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE. The private getSubject(IMessageBlock)
 * repeats the index-1 lookup so that a failure can be attached to that field. When that field
 * cannot be found, a placeholder field positioned at the block's first line is built instead.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * The engine reads the id, code, context, subject and criticity through the IRuleWithId accessors,
 * and calls run to do the check.
 */
public class RuleS21_G00_56_002_CCH_26 implements IRuleWithId, StructureConstants {

private final RuleCriticity ruleCriticity;
private final BlockDescription context;
private final FieldDescription subject;
private final MessageElementFactory messageElementFactory;

/**
 * Numeric identity returned by getUniqueId; getCode returns the separate textual code.
 */
public static final int ID = 384;
/**
 * Both failure branches of run attach this French text unchanged.
 */
public static final String MESSAGE = "Vous n'avez pas déclaré les rubriques « Re\u0301gularisation de la re\u0301mune\u0301ration nette fiscale – S21.G00.56.003 » et « Re\u0301gularisation du montant soumis au PAS - S21.G00.56.010 » alors que vous avez renseigné la rubrique « Type d’erreur – S21.G00.56.002 » avec la valeur « 04 - Rectification sur rémunération nette fiscale sans PAS ». Ceci n'est pas admis.";
private final MessageElementDescription deepestAncestor;
private final StandardAccessor modelAccessor;

/**
 * Looks up the descriptions once, by their string identifiers. The accessor is also handed to the
 * MessageElementFactory that builds placeholder fields on failure.
 */
public RuleS21_G00_56_002_CCH_26(final StandardAccessor modelAccessor) {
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
 * Returns null when the context is null, the slot is empty, or the slot holds something that is
 * not alphanumeric. isInstance rejects null, so those cases drop out before the final nonNull
 * filter.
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
 * Gives the position for failures that have no concrete subject field: the block's first line.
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
	
	// Index 1 holds the value the local variable names S21.G00.56.002. The cast runs only after
	// the isInstance filter, so a field of another type yields null rather than a
	// ClassCastException.
	final Stream<IMessageFieldAlphanum> s21_G00_56_002Stream= ctxtStream.map(b -> b.getField(1))
	.filter(IMessageFieldAlphanum.class::isInstance)
	.map(IMessageFieldAlphanum.class::cast)
	.filter(Objects::nonNull);
	final IMessageFieldAlphanum s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);

	
	// Finding s21_G00_56_003 in context ctxt
	final Stream<IMessageBlock> ctxtStream1 = ((ctxt == null)? Stream.empty() : Stream.of(ctxt));
	
	final Stream<IMessageFieldNum> s21_G00_56_003Stream= ctxtStream1.map(b -> b.getField(2))
	.filter(IMessageFieldNum.class::isInstance)
	.map(IMessageFieldNum.class::cast)
	.filter(Objects::nonNull);
	final IMessageFieldNum s21_G00_56_003 = s21_G00_56_003Stream.findFirst().orElse(null);

	
	// Finding s21_G00_56_010 in context ctxt
	final Stream<IMessageBlock> ctxtStream2 = ((ctxt == null)? Stream.empty() : Stream.of(ctxt));
	
	final Stream<IMessageFieldNum> s21_G00_56_010Stream= ctxtStream2.map(b -> b.getField(9))
	.filter(IMessageFieldNum.class::isInstance)
	.map(IMessageFieldNum.class::cast)
	.filter(Objects::nonNull);
	final IMessageFieldNum s21_G00_56_010 = s21_G00_56_010Stream.findFirst().orElse(null);

	
	
	//region rule implementation and result return
	IRuleResult ruleResult = null;
	Boolean result = false;
	
	
	
	// A block must carry both .003 (index 2) and .010 (index 9) only if its .002 field is present
	// and equals "04". Example: .002="04" with .003 present and .010 absent gives false, so the
	// rule fails. With .002="01" the result is true, whatever the other fields hold.
	result=BuiltinFunctions.isPresent(s21_G00_56_002)?
	Operators.eq((IMessageField) s21_G00_56_002, "04")?
	BuiltinFunctions.isPresent(s21_G00_56_003) && BuiltinFunctions.isPresent(s21_G00_56_010)
	: true
	: true;
	
	if (result) {
	ruleResult = IRule.SUCCESS;
	} else {
	// The failure is attached to the .002 field when it can be read again. Otherwise a value-less
	// placeholder with the subject's qualified id stands in, located at the block's first line.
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
		return "S21.G00.56.002/CCH-26";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
