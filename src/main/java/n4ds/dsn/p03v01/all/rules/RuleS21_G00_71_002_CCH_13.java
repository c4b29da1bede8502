/*
 * Checks one block: when its field 0 equals "RETC", field 2 of its parent block must be "01" or
 * "02", or fields 1 and 2 of the parent must both be "04"; any other value of field 0 passes. run
 * reads the three alphanumeric fields through separate streams, evaluates the condition with
 * Operators, and returns IRule.SUCCESS or a RuleFailure carrying MESSAGE, with BLOCKING criticity.
 * The failing field is the block's own field 0 from getSubject(IMessageBlock), or a null-valued
 * field created at the block's first line when that field is missing.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * <b>Règle:</b>
 * Si l’information "Adhésion" (S21.G00.71.002) est égale à "RETC" alors le champ S21.G00.40.003 du contrat <br/>
 * de rattachement doit être égal à «01» ou «02», ou alors les champs S21.G00.40.002 et S21.G00.40.003 <br/>
 * doivent tous deux être égaux à «04».
 * <br/><br/><b>Message:</b>
 * Vous avec déclaré une affiliation à la retraite complémentaire ARRCO et AGIRC sans préciser le statut <br/>
 * catégoriel du salarié parmi les statuts autorisés (Cadre article 4 et 4bis,  extension cadre pour retraite <br/>
 * complémentaire, non cadre pour un salarié dont le statut est "autre cadre au sens de la convention <br/>
 * collective (ou du statut pour les régimes spéciaux)). Ceci n'est pas admis.
 * <br/><br/><b>Constitution du champ contrôlé:</b>
 * S21.G00.71[CDtype=="RETC"].002
 */
public class RuleS21_G00_71_002_CCH_13 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 470;
	public static final String MESSAGE = "Vous avec déclaré une affiliation à la retraite complémentaire ARRCO et AGIRC sans préciser le statut catégoriel du salarié parmi les statuts autorisés (Cadre article 4 et 4bis,  extension cadre pour retraite complémentaire, non cadre pour un salarié dont le statut est \"autre cadre au sens de la convention collective (ou du statut pour les régimes spéciaux)). Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	@SuppressWarnings("unused")
	private final StandardAccessor modelAccessor;
	
	/**
	 * Descriptions are resolved once: the rule is evaluated on S21.G00.71 blocks, and the
	 * S21.G00.40 fields come from each block's parent.
	 */
	public RuleS21_G00_71_002_CCH_13(StandardAccessor modelAccessor){
		this.context = modelAccessor.getBlockDescription("S21.G00.71");
		this.subject = modelAccessor.getFieldDescription("S21.G00.71.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor= modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}
	
	public int getUniqueId(){
		return ID;
	}

	public BlockDescription getContext() {
		return this.context;
	}

	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Returns field 0 of the block when it is alphanumeric, or null when the block is null or the
	 * field is absent or of another type; the failure branch of run tests for that null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
			IMessageFieldAlphanum s21_G00_71_002 = null;
			Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
					
			Stream<IMessageFieldAlphanum> s21_G00_71_002Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_71_002 = s21_G00_71_002Stream.findFirst().orElse(null);
			return s21_G00_71_002;
	}
	/**
	 * Line used to locate the placeholder field created when the block has no field 0.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
			return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IRuleResult ruleResult = null;
		Boolean result = Boolean.valueOf(false);

		IMessageBlock root = context;


		Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
		Stream<IMessageFieldAlphanum> s21_G00_71_002Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

		// Null here when the field is missing or not alphanumeric; the comparisons below then
		// receive null.
		IMessageFieldAlphanum s21_G00_71_002 = s21_G00_71_002Stream.findFirst().orElse(null);
		
		Stream<IMessageBlock> blockStream1 = context == null ? Stream.empty() : Stream.of(context);
		// Each parent field is read through its own stream because a stream can be consumed only
		// once. A null parent is filtered out and leaves the field null.
		Stream<IMessageBlock> _s21_G00_40Stream = blockStream1.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_40_003Stream = _s21_G00_40Stream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

		IMessageFieldAlphanum s21_G00_40_003 = s21_G00_40_003Stream.findFirst().orElse(null);
		
		Stream<IMessageBlock> blockStream2 = context == null ? Stream.empty() : Stream.of(context);
		Stream<IMessageBlock> _s21_G00_40Stream1 = blockStream2.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_40_002Stream = _s21_G00_40Stream1.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

		IMessageFieldAlphanum s21_G00_40_002 = s21_G00_40_002Stream.findFirst().orElse(null);
		

	
		// Appel à l'algo.
		
		result = (Operators.eq((IMessageField) s21_G00_71_002, "RETC")) ? (Operators.in((IMessageField) s21_G00_40_003, Arrays.asList("01", "02") ) || ( Operators.eq((IMessageField) s21_G00_40_002, "04")) && (Operators.eq((IMessageField) s21_G00_40_003, "04"))) :
			true;
		
		

		
		// The condition groups as in(003, ["01","02"]) || (002 == "04" && 003 == "04") because &&
		// binds tighter than ||. Examples: "RETC" with parent 003 = "02" passes; "RETC" with 002 =
		// "04" and 003 = "04" passes; "RETC" with 002 = "01" and 003 = "04" fails; any other code
		// passes whatever the parent holds.
		if (result){
			ruleResult = IRule.SUCCESS;
		}
		else{
			// When field 0 is missing, a null-valued field for the subject description is created
			// at the block's first line, so the failure still points to a location.
			if (this.getSubject(context) == null){
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure((IRule)this, (IMessageField) subject, context, MESSAGE);
			}
			else{
				// Reports the existing field 0 as the failing field.
				ruleResult = new RuleFailure(this, (IMessageField) this.getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Textual code of the control, distinct from the numeric ID 470.
		return "S21.G00.71.002/CCH-13";
	}

	public List<FieldDescription> getUsedData() {
		// pas utilisé dans le cas présent.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	/**
	 * Returns the description resolved for "S21.G00.40" in the constructor.
	 */
	public MessageElementDescription getDeepestAncestor(){
		return deepestAncestor;
	}

}
