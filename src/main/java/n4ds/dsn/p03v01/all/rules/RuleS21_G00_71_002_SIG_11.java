/*
 * Checks one block: when its field 0 equals "CRPCEN", field 14 of its parent block must equal
 * "01"; any other value of field 0 passes. run reads both alphanumeric fields through separate
 * streams, evaluates the condition with Operators, and returns IRule.SUCCESS or a RuleFailure
 * carrying MESSAGE. getCriticity reports NOT_BLOCKING for this rule. The failing field is the
 * block's own field 0, or a null-valued field created at the block's first line when that field is
 * missing.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * <b>Règle:</b>
 * Le code adhésion ne peut pas être égal à CRPCEN si celle-ci n'est pas cohérente avec le champ Adhésion <br/>
 * régime local ("01")" présent dans le contrat de rattachement du salarié (S21.G00.40.016) 
 * <br/><br/><b>Message:</b>
 * Vous avez déclaré la CRPCEN en tant que régime de retraite complémentaire du salarié, <br/>
 * alors que celui-ci ne bénéficie pas du régime local Alsace Moselle. Ceci n'est pas admis.
 * <br/><br/><b>Constitution du champ contrôlé:</b>
 * S21.G00.71.002 si il vaut CRPCEN alors il faut que 	S21.G00.40.016 soit égal à 01 
 */
public class RuleS21_G00_71_002_SIG_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 471;
	public static final String MESSAGE = "Vous avez déclaré la CRPCEN en tant que régime de retraite complémentaire du salarié, alors que celui-ci ne bénéficie pas du régime local Alsace Moselle. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	@SuppressWarnings("unused")
	private final StandardAccessor modelAccessor;
	
	/**
	 * Descriptions are resolved once; the context is the S21.G00.71 block description, and
	 * failures of this rule are marked NOT_BLOCKING.
	 */
	public RuleS21_G00_71_002_SIG_11(StandardAccessor modelAccessor){
		this.context = modelAccessor.getBlockDescription("S21.G00.71");
		this.subject = modelAccessor.getFieldDescription("S21.G00.71.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor= modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
	 * Returns field 0 of the block when it is alphanumeric, otherwise null; the failure branch of
	 * run uses that null to decide whether to build a placeholder.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
			IMessageFieldAlphanum s21_G00_71_002 = null;
			Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
					
			Stream<IMessageFieldAlphanum> s21_G00_71_002Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_71_002 = s21_G00_71_002Stream.findFirst().orElse(null);
			return s21_G00_71_002;
	}
	/**
	 * First line of the block, used to locate the placeholder field.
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

		IMessageFieldAlphanum s21_G00_71_002 = s21_G00_71_002Stream.findFirst().orElse(null);
		
		Stream<IMessageBlock> blockStream1 = context == null ? Stream.empty() : Stream.of(context);
		// The parent is read from a fresh stream because the first one has been consumed. A null
		// parent, or a field 14 that is missing or not alphanumeric, leaves s21_G00_40_016 null.
		Stream<IMessageBlock> _s21_G00_40Stream = blockStream1.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_40_016Stream = _s21_G00_40Stream.map(b -> b.getField(14)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

		IMessageFieldAlphanum s21_G00_40_016 = s21_G00_40_016Stream.findFirst().orElse(null);
		

	
		// Appel à l'algo.
		
		result = (Operators.eq((IMessageField) s21_G00_71_002, "CRPCEN")) ? Operators.eq((IMessageField) s21_G00_40_016, "01") :
			true;
		
		

		
		// Example: code "CRPCEN" with parent field 14 = "01" passes; "CRPCEN" with "02" fails;
		// "RETC" passes whatever field 14 holds.
		if (result){
			ruleResult = IRule.SUCCESS;
		}
		else{
			// A missing field 0 is replaced by a null-valued field for the subject description,
			// placed at the block's first line.
			if (this.getSubject(context) == null){
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure((IRule)this, (IMessageField) subject, context, MESSAGE);
			}
			else{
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
		// Textual code of the control; the numeric identifier is ID, 471.
		return "S21.G00.71.002/SIG-11";
	}

	public List<FieldDescription> getUsedData() {
		// pas utilisé dans le cas présent.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor(){
		return deepestAncestor;
	}

}
