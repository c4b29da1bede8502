/*
 * Checks one S21.G00.20 block against the blocking rule S21.G00.20.010/CCH-12. When the index-8
 * field (paymentMode) is present and equals "05", the index-3 field (iban) must also be present.
 * run pulls both fields out of the block, evaluates the condition with BuiltinFunctions and
 * Operators, and returns IRule.SUCCESS or a RuleFailure carrying MESSAGE. The failure is attached
 * to the index-8 field, the one getSubject(IMessageBlock) reads, or to a placeholder built from
 * the S21.G00.20.010 description when that field is missing.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_20_010_CCH_12 implements IRuleWithId,  StructureConstants  {

	private final RuleCriticity ruleCriticity ;
	private final BlockDescription context ;
	private final FieldDescription subject ;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric id returned by getUniqueId; it must differ from the other rules' ids, such as 113
	 * and 115.
	 */
	public static final int ID = 114;
	public static final String MESSAGE = "Vous n'avez pas renseigné la rubrique  IBAN. Celle-ci est obligatoire pour les paiements par prélèvement SEPA.";
	private final MessageElementDescription deepestAncestor;
	private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;

	/**
	 * Looks up descriptions once by dotted id and fixes criticity to BLOCKING; the factory built
	 * here is only used to make placeholder fields on failure.
	 */
	public  RuleS21_G00_20_010_CCH_12 (StandardAccessor modelAccessor)   {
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
	 * Reads the index-8 field, the same one run treats as paymentMode. It returns null for a null
	 * block or for a missing or non-alphanumeric field.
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
	 * Dereferences the block, so it must only be reached with a non-null one.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine(); 
	}

	@Override
	public IRuleResult run(IMessageBlock context){
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		// A null block yields empty streams, so both fields come out null instead of throwing
		// here.
		Stream<IMessageBlock> ctxtStream = ctxt != null
			? Stream.of(ctxt)
			: Stream.empty();
		Stream<IMessageFieldAlphanum> localStream = ctxtStream
			.map(b -> b.getField(8))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

		IMessageFieldAlphanum paymentMode = localStream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = ctxt != null
			? Stream.of(ctxt)
			: Stream.empty();
		// Index 3 is read as the IBAN; only its presence is tested, never its content.
		Stream<IMessageFieldAlphanum> localStream2 = ctxtStream1
			.map(b -> b.getField(3))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

		IMessageFieldAlphanum iban = localStream2.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Worked cases: paymentMode "05" with no index-3 field gives false. "05" with that field
		// present gives true. Any other code, or no payment mode, gives true without looking at
		// the IBAN.
		result = (BuiltinFunctions.isPresent(paymentMode) && Operators.eq(paymentMode, "05") ? BuiltinFunctions.isPresent(iban) : true);;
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
		// Rule code paired with the numeric ID; it names the subject field and the check.
		return "S21.G00.20.010/CCH-12";
	}
	
	public List<FieldDescription> getUsedData() {
			throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
