/*
 * Checks one S89.G00.93 block: when the alphanumeric field at index 1 is present and equals "04",
 * the numeric field at index 6 must equal zero. In every other case the rule passes. The
 * constructor resolves the descriptions once, and run reads the two fields and evaluates the
 * nested condition. On failure it builds a blocking RuleFailure with MESSAGE, attached to the
 * field at index 1 or, when that field is absent, to a placeholder created through the message
 * element factory.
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
import java.util.Optional;

/**
 * Every field is final and set in the constructor, and run keeps its per-block work in local
 * variables.
 */
public class RuleS89_G00_93_002_CCH_21 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	
	private final BlockDescription context;
	
	/**
	 * Description of S89.G00.93.002, whose full qualified id names the placeholder subject on
	 * failure.
	 */
	private final FieldDescription subject;
	
	private final MessageElementFactory messageElementFactory;
	
	/**
	 * Same lookups as the neighbouring rules; only the subject and the checked condition differ.
	 */
	public RuleS89_G00_93_002_CCH_21(StandardAccessor modelAccessor) {
		this.context=modelAccessor.getBlockDescription("S89.G00.93");
		this.subject=modelAccessor.getFieldDescription("S89.G00.93.002");
		this.messageElementFactory=new MessageElementFactory(modelAccessor);
		this.modelAccessor=modelAccessor;
		this.deepestAncestor=modelAccessor.getFieldDescription("S89.G00.93");
		this.ruleCriticity=RuleCriticity.BLOCKING;
	}

	/**
	 * Returned by getUniqueId; the neighbouring rules use 690 and 692.
	 */
	public static final int ID=691;
	/**
	 * Text attached to every RuleFailure this rule returns.
	 */
	public static final String MESSAGE="Vous avez déclaré une valeur non nulle au niveau de la rubrique  « Montant de la régularisation du prélèvement à la source - S89.G00.93.007 » alors que vous avez renseigné la rubrique « Type d’erreur – S89.G00.93.002 » avec la valeur « 04 - Rectification sur montant net fiscal du revenu versé sans PAS ». Ceci n'est pas admis.";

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
	 * Returns the alphanumeric field at index 1, or null for a null block, an absent field or a
	 * field of another type.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
		Optional<IMessageBlock> root = Optional.ofNullable(context);
		IMessageFieldAlphanum s89_G00_93_002 = null;
		Optional<IMessageFieldAlphanum> s89_G00_93_002Stream = root.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast);
		s89_G00_93_002 = s89_G00_93_002Stream.orElse((IMessageFieldAlphanum)null);
		return s89_G00_93_002;
	}

	/**
	 * Needs a non-null block, since it reads getFirstLine directly.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * The result is always either IRule.SUCCESS or a new RuleFailure, because both branches of the
	 * if assign it.
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
		Optional<IMessageBlock> root = Optional.ofNullable(context);
		IMessageFieldAlphanum s89_G00_93_002 = null;
		s89_G00_93_002 = root.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).orElse((IMessageFieldAlphanum)null);
		IMessageFieldNum s89_G00_93_007 = null;
		// Index 6 holds the amount tested against zero, following the id-minus-one layout (.007 at
		// 6).
		s89_G00_93_007 = root.map(b -> b.getField(6)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).orElse((IMessageFieldNum)null);

		IRuleResult ruleResult = null;
		Boolean result = false;
		// Two guards apply. An absent type field passes, and a type other than "04" passes. Only
		// type "04" tests the amount. For example, type "04" with amount 0 passes, while type "04"
		// with amount 120.50 fails.
		result=(BuiltinFunctions.isPresent(s89_G00_93_002))?((Operators.eq((IMessageField)s89_G00_93_002 , "04"))?(Operators.eq((IMessageField)s89_G00_93_007 , BigDecimal.valueOf(0.0))):(true)):(true);
		if(result){
			ruleResult = IRule.SUCCESS;
		} else {
			// If the block has no alphanumeric field at index 1, a field with the subject's id, a
			// null value and the block's first line stands in, so the failure still carries a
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
	 * Rule code reported alongside the numeric ID.
	 */
	@Override
	public String getCode() {
		return "S89.G00.93.002/CCH-21";
	}

	/**
	 * Always throws, so it cannot be used to list the fields read by run.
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
