/*
 * Checks one S89.G00.93 block: when the alphanumeric field at index 1 equals "04", the numeric
 * fields at indexes 2 and 8 must both be present, and any other value passes. The constructor
 * looks up the block and subject descriptions once. run then reads the three fields and evaluates
 * the condition. It returns either the shared IRule.SUCCESS or a blocking RuleFailure carrying
 * MESSAGE, anchored on the subject field or on a placeholder built for it.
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
import java.util.Optional;

/**
 * Every field is final and set in the constructor, and run keeps its per-block work in local
 * variables.
 */
public class RuleS89_G00_93_002_CCH_20 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	
	private final BlockDescription context;
	
	/**
	 * Description of S89.G00.93.002; its full qualified id names the placeholder field that run
	 * builds when the block lacks that field.
	 */
	private final FieldDescription subject;
	
	/**
	 * Used only on the failure path, to create the placeholder subject field.
	 */
	private final MessageElementFactory messageElementFactory;
	
	/**
	 * Descriptions are resolved by dotted id once here rather than on every run; the criticity is
	 * fixed at BLOCKING.
	 */
	public RuleS89_G00_93_002_CCH_20(StandardAccessor modelAccessor) {
		this.context=modelAccessor.getBlockDescription("S89.G00.93");
		this.subject=modelAccessor.getFieldDescription("S89.G00.93.002");
		this.messageElementFactory=new MessageElementFactory(modelAccessor);
		this.modelAccessor=modelAccessor;
		this.deepestAncestor=modelAccessor.getFieldDescription("S89.G00.93");
		this.ruleCriticity=RuleCriticity.BLOCKING;
	}

	/**
	 * Returned by getUniqueId; the other rules in this package use 691 and 692.
	 */
	public static final int ID=690;
	/**
	 * Text attached to every RuleFailure this rule returns.
	 */
	public static final String MESSAGE="Vous n'avez pas déclaré les rubriques « Régularisation du montant net fiscal du revenu versé - S89.G00.93.003 » et  « Régularisation du montant soumis au PAS - S89.G00.93.009 » alors que vous avez renseigné la rubrique « Type d’erreur – S89.G00.93.002 » avec la valeur « 04 - Rectification sur montant net fiscal du revenu versé sans PAS ». Ceci n'est pas admis.";

	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns the block's field at index 1 only if it is alphanumeric. A null block, an absent
	 * field or a field of another type all give null, which tells run to build a placeholder.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
		Optional<IMessageBlock> root = Optional.ofNullable(context);
		IMessageFieldAlphanum s89_G00_93_002 = null;
		Optional<IMessageFieldAlphanum> s89_G00_93_002Stream = root.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast);
		s89_G00_93_002 = s89_G00_93_002Stream.orElse((IMessageFieldAlphanum)null);
		return s89_G00_93_002;
	}

	/**
	 * Dereferences the block directly, so it needs a non-null block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Both branches assign ruleResult, so the result is either IRule.SUCCESS or a new RuleFailure,
	 * never the initial null.
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
		Optional<IMessageBlock> root = Optional.ofNullable(context);
		IMessageFieldAlphanum s89_G00_93_002 = null;
		// Wrapping the block in an Optional turns a null block or a field of the wrong type into
		// null instead of a ClassCastException or NullPointerException.
		s89_G00_93_002 = root.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).orElse((IMessageFieldAlphanum)null);
		IMessageFieldNum s89_G00_93_003 = null;
		s89_G00_93_003 = root.map(b -> b.getField(2)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).orElse((IMessageFieldNum)null);
		IMessageFieldNum s89_G00_93_009 = null;
		// Field indexes are the last part of the id minus one: .002 at 1, .003 at 2, .009 at 8.
		s89_G00_93_009 = root.map(b -> b.getField(8)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).orElse((IMessageFieldNum)null);

		IRuleResult ruleResult = null;
		Boolean result = false;
		// An implication: type "04" demands both amounts, and any other type passes. For example,
		// field 1 = "04" with field 2 present and field 8 absent gives false, so the rule fails;
		// field 1 = "01" gives true whatever the amounts.
		result=(Operators.eq((IMessageField)s89_G00_93_002 , "04"))?(BuiltinFunctions.isPresent(s89_G00_93_003) && BuiltinFunctions.isPresent(s89_G00_93_009)):(true);
		if(result){
			ruleResult = IRule.SUCCESS;
		} else {
			// When no alphanumeric field sits at index 1, a field is created with the subject's
			// id, a null value and the block's first line, so the failure still points at a
			// location.
			if(getSubject(context)==null){
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject , context, MESSAGE);
			} else {ruleResult = new RuleFailure(this, getSubject(context) , context, MESSAGE);}
		}
		return ruleResult;
	}

	/**
	 * Always BLOCKING, as set in the constructor.
	 */
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}
	
	/**
	 * Human-readable rule code, distinct from the numeric ID.
	 */
	@Override
	public String getCode() {
		return "S89.G00.93.002/CCH-20";
	}

	/**
	 * Always throws, so callers cannot use it to learn which fields this rule reads.
	 */
	public List<FieldDescription> getUsedData(){
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Holds the description looked up with "S89.G00.93" in the constructor.
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
