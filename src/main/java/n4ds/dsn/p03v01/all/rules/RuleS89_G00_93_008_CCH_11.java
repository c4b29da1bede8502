/*
 * Checks one S89.G00.93 block: when the numeric field at index 7 is present, the numeric fields at
 * indexes 2 and 8 must both be present as well. The constructor resolves descriptions for the
 * block and for the subject S89.G00.93.008 once. run reads the three fields and evaluates the
 * implication. It returns IRule.SUCCESS or a blocking RuleFailure with MESSAGE, attached to the
 * index 7 field or to a placeholder with that id.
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
import java.util.Optional;

/**
 * Every field is final and set in the constructor, and run keeps its per-block work in local
 * variables.
 */
public class RuleS89_G00_93_008_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	
	private final BlockDescription context;
	
	/**
	 * Subject is S89.G00.93.008, unlike the other two rules here, whose subject is S89.G00.93.002.
	 */
	private final FieldDescription subject;
	
	private final MessageElementFactory messageElementFactory;
	
	/**
	 * Same lookups as the neighbouring rules except the subject id.
	 */
	public RuleS89_G00_93_008_CCH_11(StandardAccessor modelAccessor) {
		this.context=modelAccessor.getBlockDescription("S89.G00.93");
		this.subject=modelAccessor.getFieldDescription("S89.G00.93.008");
		this.messageElementFactory=new MessageElementFactory(modelAccessor);
		this.modelAccessor=modelAccessor;
		this.deepestAncestor=modelAccessor.getFieldDescription("S89.G00.93");
		this.ruleCriticity=RuleCriticity.BLOCKING;
	}

	/**
	 * Returned by getUniqueId; the neighbouring rules use 690 and 691.
	 */
	public static final int ID=692;
	/**
	 * Text attached to every RuleFailure this rule returns.
	 */
	public static final String MESSAGE="Vous avez déclaré  une \"Régularisation du montant de la part non imposable du revenu - S89.G00.93.008\" sans renseigner les  rubriques \"Régularisation du montant net fiscal du revenu versé - S89.G00.93.003\" et \"Régularisation du montant soumis au PAS - S89.G00.93.009\". Ceci n'est pas admis.";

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
	 * Returns the field at index 7 only if it is numeric, so the subject type here is
	 * IMessageFieldNum rather than alphanumeric. A null block, an absent field or another type
	 * gives null.
	 */
	private IMessageFieldNum getSubject(IMessageBlock context){
		Optional<IMessageBlock> root = Optional.ofNullable(context);
		IMessageFieldNum s89_G00_93_008 = null;
		Optional<IMessageFieldNum> s89_G00_93_008Stream = root.map(b -> b.getField(7)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast);
		s89_G00_93_008 = s89_G00_93_008Stream.orElse((IMessageFieldNum)null);
		return s89_G00_93_008;
	}

	/**
	 * Reads getFirstLine directly, so the block must be non-null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * ruleResult is assigned on both branches, so this returns either IRule.SUCCESS or a new
	 * RuleFailure.
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
		Optional<IMessageBlock> root = Optional.ofNullable(context);
		IMessageFieldNum s89_G00_93_008 = null;
		// Index 7 is the trigger field, following the id-minus-one layout (.008 at 7, .003 at 2,
		// .009 at 8).
		s89_G00_93_008 = root.map(b -> b.getField(7)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).orElse((IMessageFieldNum)null);
		IMessageFieldNum s89_G00_93_003 = null;
		s89_G00_93_003 = root.map(b -> b.getField(2)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).orElse((IMessageFieldNum)null);
		IMessageFieldNum s89_G00_93_009 = null;
		s89_G00_93_009 = root.map(b -> b.getField(8)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).orElse((IMessageFieldNum)null);

		IRuleResult ruleResult = null;
		Boolean result = false;
		// Presence of the index 7 amount demands both other amounts, and its absence passes. For
		// example, index 7 present with index 2 absent gives false and a failure, while all three
		// present gives true.
		result=(BuiltinFunctions.isPresent(s89_G00_93_008))?(BuiltinFunctions.isPresent(s89_G00_93_003) && BuiltinFunctions.isPresent(s89_G00_93_009)):(true);
		if(result){
			ruleResult = IRule.SUCCESS;
		} else {
			// When the block lacks a numeric field at index 7, a field with the subject's id, a
			// null value and the block's first line is created so that the failure has a location.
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
		return "S89.G00.93.008/CCH-11";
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
