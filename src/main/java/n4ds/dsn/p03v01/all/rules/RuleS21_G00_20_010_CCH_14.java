/*
 * Checks one S21.G00.20 block against the blocking rule S21.G00.20.010/CCH-14. When the index-0
 * field (organismId) is present and equals "DGFIP", the index-8 field (paymentMode) must hold "05"
 * or "06". run extracts both fields, evaluates the condition with Operators.eq and Operators.in,
 * and returns IRule.SUCCESS or a RuleFailure carrying MESSAGE. The failure is reported on the
 * payment mode field, which getSubject(IMessageBlock) reads too, or on a placeholder created from
 * the S21.G00.20.010 description when the block has no such field.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_20_010_CCH_14 implements IRuleWithId,  StructureConstants  {

	private final RuleCriticity ruleCriticity ;
	private final BlockDescription context ;
	private final FieldDescription subject ;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric id returned by getUniqueId, next after 114 in the rules shown.
	 */
	public static final int ID = 115;
	public static final String MESSAGE = "Vous n'avez pas déclaré  la valeur « 05 - prélèvement SEPA » ou « 06 - versement réalisé par un autre établissement » au sein de la rubrique  « Mode de paiement - S21.G00.20.010 » alors que vous avez renseigné la rubrique « Identifiant Organisme de Protection Sociale - S21.G00.20.001 » avec la valeur « DGFIP ». Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;

	/**
	 * Resolves the block and subject descriptions once by dotted id, so run works only on message
	 * data; criticity is fixed to BLOCKING.
	 */
	public  RuleS21_G00_20_010_CCH_14 (StandardAccessor modelAccessor)   {
		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.010");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor =  modelAccessor.getFieldDescription("S21.G00.20");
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
	 * Returns the index-8 payment mode field when it is alphanumeric, or null for a null block, a
	 * missing field or another field type.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum res = null;
		Stream<IMessageBlock> ctxtStream = ctxt != null
			? Stream.of(ctxt)
			: Stream.empty();
		Stream<IMessageFieldAlphanum> localStream = ctxtStream
			.map(b -> b.getField(8))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

		res = localStream.findFirst().orElse(null);
		return res;
	}
	/**
	 * Dereferences the block to get its first line, so it needs a non-null block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine(); 
	}

	@Override
	public IRuleResult run(IMessageBlock context){
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = ctxt != null
			? Stream.of(ctxt)
			: Stream.empty();
		// Index 0 is the organism identifier compared against "DGFIP"; index 8, read next, is the
		// payment mode that is checked.
		Stream<IMessageFieldAlphanum> localStream = ctxtStream
			.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

		IMessageFieldAlphanum organismId = localStream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = ctxt != null
			? Stream.of(ctxt)
			: Stream.empty();
		Stream<IMessageFieldAlphanum> localStream2 = ctxtStream1
			.map(b -> b.getField(8))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

		IMessageFieldAlphanum paymentMode = localStream2.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Worked cases: "DGFIP" with "05" or "06" passes, while "DGFIP" with "01" fails. Any other
		// organism id, or none, passes whatever the payment mode holds.
		result = (BuiltinFunctions.isPresent(organismId) && Operators.eq(organismId, "DGFIP") ? Operators.in(paymentMode, Arrays.asList("05", "06")) : true);;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (this.getSubject(context) == null) {
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode(){
		// Rule code paired with the numeric ID; it shares the subject field prefix with the CCH-12
		// rule, which tests the same field.
		return "S21.G00.20.010/CCH-14";
	}
	
	public List<FieldDescription> getUsedData() {
			throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
