/*
 * Checks one S21.G00.56 block: when the numeric field at index 7 is present, the numeric fields at
 * indexes 2 and 9 must also be present, and otherwise the block passes. The constructor resolves
 * the descriptions from the StandardAccessor. run pulls the three fields from the block with
 * one-element streams, evaluates the implication and returns IRule.SUCCESS or a blocking
 * RuleFailure carrying MESSAGE. On failure, the private getSubject(IMessageBlock) finds the
 * index-7 field again so the report points at it. When that field cannot be found, a placeholder
 * positioned at the block's first line stands in.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Unlike the .002 rules, the subject here is numeric, so both getSubject overloads deal with .008
 * rather than .002.
 */
public class RuleS21_G00_56_008_CCH_11 implements IRuleWithId, StructureConstants {

private final RuleCriticity ruleCriticity;
private final BlockDescription context;
private final FieldDescription subject;
private final MessageElementFactory messageElementFactory;

/**
 * Numeric identity returned by getUniqueId; getCode returns the separate textual code.
 */
public static final int ID = 386;
public static final String MESSAGE = "Vous avez déclaré  une \"Régularisation du montant de la part non imposable du revenu - S21.G00.56.008\" sans renseigner les rubriques \"Régularisation de la rémunération nette fiscale - S21.G00.56.003\" et \"Régularisation du montant soumis au PAS - S21.G00.56.010\". Ceci n'est pas admis.";
private final MessageElementDescription deepestAncestor;
private final StandardAccessor modelAccessor;

/**
 * The subject description is .008, matching the field that failures are attached to.
 */
public RuleS21_G00_56_008_CCH_11(final StandardAccessor modelAccessor) {
	this.context = modelAccessor.getBlockDescription("S21.G00.56");
	this.subject = modelAccessor.getFieldDescription("S21.G00.56.008");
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
 * Returns the numeric field at index 7, or null when the context is null, the slot is empty, or
 * the value is not numeric.
 */
private IMessageFieldNum getSubject(IMessageBlock context) {
	 IMessageBlock ctxt = context;

	IMessageFieldNum s21_G00_56_008 = null;
	// Finding s21_G00_56_008 in context ctxt
	final Stream<IMessageBlock> ctxtStream = ((ctxt == null)? Stream.empty() : Stream.of(ctxt));
	
	final Stream<IMessageFieldNum> s21_G00_56_008Stream= ctxtStream.map(b -> b.getField(7))
	.filter(IMessageFieldNum.class::isInstance)
	.map(IMessageFieldNum.class::cast)
	.filter(Objects::nonNull);
	s21_G00_56_008 = s21_G00_56_008Stream.findFirst().orElse(null);

	return  s21_G00_56_008;
}

/**
 * Gives the location used when no concrete subject field exists: the block's first line.
 */
private int getSubjectBestLineNumber(IMessageBlock context) {
return context.getFirstLine();
}

@Override
public IRuleResult run(IMessageBlock context) {
	IMessageBlock ctxt = context;
	IMessageBlock root = ctxt;

	// Finding s21_G00_56_008 in context ctxt
	final Stream<IMessageBlock> ctxtStream = ((ctxt == null)? Stream.empty() : Stream.of(ctxt));
	
	// Index 7 is read as the .008 amount; the isInstance filter comes before the cast, so a field
	// of another type yields null rather than an exception.
	final Stream<IMessageFieldNum> s21_G00_56_008Stream= ctxtStream.map(b -> b.getField(7))
	.filter(IMessageFieldNum.class::isInstance)
	.map(IMessageFieldNum.class::cast)
	.filter(Objects::nonNull);
	final IMessageFieldNum s21_G00_56_008 = s21_G00_56_008Stream.findFirst().orElse(null);

	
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
	
	
	
	// This is an implication: if .008 is present, .003 (index 2) and .010 (index 9) must both be
	// present; an absent .008 passes. Example: .008 present, .003 present and .010 absent gives
	// false, so the rule fails. With .008 absent the result is true, even if both other fields are
	// missing.
	result=BuiltinFunctions.isPresent(s21_G00_56_008)?
	BuiltinFunctions.isPresent(s21_G00_56_003) && BuiltinFunctions.isPresent(s21_G00_56_010)
	: true;
	
	if (result) {
	ruleResult = IRule.SUCCESS;
	} else {
	// The failure is attached to the .008 field if it is read again successfully. Otherwise a
	// value-less placeholder with the subject's qualified id, positioned at the block's first
	// line, is reported.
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
		return "S21.G00.56.008/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
