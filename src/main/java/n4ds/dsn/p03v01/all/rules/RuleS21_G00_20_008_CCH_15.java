/*
 * Checks one S21.G00.20 block against the blocking rule S21.G00.20.008/CCH-15. When both the
 * index-7 field (delegateCode) and the index-0 field (organismId) are present, the organism id
 * must appear in at least one of four external CSV reference lists. The constructor resolves
 * descriptions once. run reads both fields, evaluates the condition through BuiltinFunctions and
 * returns IRule.SUCCESS or a RuleFailure carrying MESSAGE. A failure is attached to the index-7
 * field, or to a placeholder built from the subject description when that field is absent.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_20_008_CCH_15 implements IRuleWithId,  StructureConstants  {

	private final RuleCriticity ruleCriticity ;
	private final BlockDescription context ;
	private final FieldDescription subject ;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric id returned by getUniqueId; the rules shown here use 113, 114 and 115.
	 */
	public static final int ID = 113;
	public static final String MESSAGE = "Un code délégataire de gestion (S21.G00.20.008) est autorisé seulement lorsque l'identifiant organisme de protection sociale (S21.G00.20.001) du versement correspond  à un organisme de Prévoyance.";
	private final MessageElementDescription deepestAncestor;
	/**
	 * Kept after construction because every isInExternalRef call in run needs it to resolve the
	 * external CSV lists.
	 */
	private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;

	/**
	 * Resolves the block and field descriptions once by their dotted ids, so run only reads
	 * message data; criticity is fixed to BLOCKING.
	 */
	public  RuleS21_G00_20_008_CCH_15 (StandardAccessor modelAccessor)   {
		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.008");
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
	 * Returns the block's index-7 field when it is alphanumeric, else null (null block, absent
	 * field or other field type). This is the same extraction run uses for delegateCode, so a
	 * failure points at the field that was checked.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum res = null;
		Stream<IMessageBlock> ctxtStream = ctxt != null
			? Stream.of(ctxt)
			: Stream.empty();
		Stream<IMessageFieldAlphanum> localStream = ctxtStream
			.map(b -> b.getField(7))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

		res = localStream.findFirst().orElse(null);
		return res;
	}
	/**
	 * Dereferences the block to find where a placeholder subject goes, so callers must pass a
	 * non-null block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine(); 
	}

	@Override
	public IRuleResult run(IMessageBlock context){
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		// A null block becomes an empty stream, so delegateCode and organismId end up null here
		// rather than throwing.
		Stream<IMessageBlock> ctxtStream = ctxt != null
			? Stream.of(ctxt)
			: Stream.empty();
		Stream<IMessageFieldAlphanum> localStream = ctxtStream
			.map(b -> b.getField(7))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

		IMessageFieldAlphanum delegateCode = localStream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = ctxt != null
			? Stream.of(ctxt)
			: Stream.empty();
		Stream<IMessageFieldAlphanum> localStream2 = ctxtStream1
			.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);

		IMessageFieldAlphanum organismId = localStream2.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The list check only applies when both fields are present; otherwise the rule passes.
		// Example: delegateCode present and organismId in none of the four lists gives false;
		// remove delegateCode and the same block passes.
		result = (BuiltinFunctions.isPresent(delegateCode) && BuiltinFunctions.isPresent(organismId) ? ((BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-PREV-P27V01#1", organismId == null ? null : organismId) || (BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-ASSU-P27V01#1", organismId == null ? null : organismId) || (BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-MUT-P27V01#1", organismId == null ? null : organismId) || BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-OCI-P27V01#1", organismId == null ? null : organismId))))) : true);;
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
		// Rule code returned alongside the numeric ID; it combines the subject field id with the
		// check name.
		return "S21.G00.20.008/CCH-15";
	}
	
	public List<FieldDescription> getUsedData() {
			throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
