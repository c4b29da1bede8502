/*
 * Validates one S21.G00.79 block. If its first field is present and its parent S21.G00.78 block's
 * first field equals "31", the value must not be one of "01", "02", "03", "04", "05", "06", "22",
 * "90" or "91". The engine calls run with the S21.G00.79 block as context. run reads the block's
 * own field and its parent's field, then returns IRule.SUCCESS or a BLOCKING RuleFailure. The
 * failure is attached to the block's own S21.G00.79.001 field, or to a field created at the
 * block's first line when that field is missing.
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

public class RuleS21_G00_79_001_CCH_17 implements IRuleWithId, StructureConstants{
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Unique numeric id returned by getUniqueId; the check code is "S21.G00.79.001/CCH-17".
	 */
	public static final int ID=502;
	public static final String MESSAGE = "Vous avez renseign\u00e9 un \"Type de composant de base assujettie - S21.G00.79.001\", enfant d'un bloc \"Base assujettie - S21.G00.78\" consacr\u00e9 aux \u00e9l\u00e9ments de cotisation Pre\u0301voyance, Sante\u0301, retraite suppl\u00e9mentaire, avec une valeur \"01\", \"02\", \"03\", \"04\", \"05\", \"06\", \"22\", \"90\" ou \"91\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * The context here is the S21.G00.79 block itself, not its parent, so run reaches the parent
	 * code through getParent.
	 */
	public RuleS21_G00_79_001_CCH_17(final StandardAccessor modelAccessor){
		context=modelAccessor.getBlockDescription("S21.G00.79");
		subject=modelAccessor.getFieldDescription("S21.G00.79.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor=modelAccessor.getFieldDescription("S21.G00.78");
		ruleCriticity=RuleCriticity.BLOCKING;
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
	 * First field of the given block when it is alphanumeric, otherwise null; run uses it to pick
	 * the failure subject.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context){
		final IMessageBlock ctxt=context;
		IMessageFieldAlphanum s21_G00_79_001=null;
		Stream<IMessageBlock> ctxtStream=ctxt==null?Stream.empty():Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_79_001Stream=ctxtStream.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_79_001=s21_G00_79_001Stream.findFirst().orElse(null);
		return s21_G00_79_001;
	}
	/**
	 * Line used to place a synthesized subject field when the block has no S21.G00.79.001 value.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context){
		return context.getFirstLine();
	}
	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock ctxt=context;
		IMessageBlock root=ctxt;
		Stream<IMessageBlock> ctxtStream=ctxt==null?Stream.empty():Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_79_001Stream=ctxtStream.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_79_001=s21_G00_79_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1=ctxt==null?Stream.empty():Stream.of(ctxt);
		// When the block has no parent, the parent-code stream is empty and s21_G00_78_001 stays
		// null.
		final Stream<IMessageBlock> _s21_G00_78Stream=ctxtStream1.map(b->b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_78_001Stream=_s21_G00_78Stream.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_78_001=s21_G00_78_001Stream.findFirst().orElse(null);
		IRuleResult ruleResult=null;
		Boolean result=false;
		// The rule passes unless the field is present, the parent code is "31" and the value is in
		// the forbidden list. Example: parent "31" with value "03" fails, parent "31" with value
		// "10" passes, and parent "11" with value "03" passes.
		result=BuiltinFunctions.isPresent(s21_G00_79_001)&&Operators.eq((IMessageField)s21_G00_78_001,"31")?!Operators.in((IMessageField)s21_G00_79_001,Arrays.asList("01","02","03","04","05","06","22","90","91")):true;
		if(result){
			ruleResult=IRule.SUCCESS;
		} else {
			// A failure needs a field to point at: the block's own field when present, otherwise
			// one created at the block's first line.
			if(this.getSubject(context)==null){
				IMessageField<?> subject=(IMessageField)messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult=new RuleFailure(this, (IMessageField)subject, context,"Vous avez renseign\u00e9 un \"Type de composant de base assujettie - S21.G00.79.001\", enfant d'un bloc \"Base assujettie - S21.G00.78\" consacr\u00e9 aux \u00e9l\u00e9ments de cotisation Pre\u0301voyance, Sante\u0301, retraite suppl\u00e9mentaire, avec une valeur \"01\", \"02\", \"03\", \"04\", \"05\", \"06\", \"22\", \"90\" ou \"91\". Ceci n'est pas admis.");
			} else {
				ruleResult=new RuleFailure(this, (IMessageField)this.getSubject(context), context,"Vous avez renseign\u00e9 un \"Type de composant de base assujettie - S21.G00.79.001\", enfant d'un bloc \"Base assujettie - S21.G00.78\" consacr\u00e9 aux \u00e9l\u00e9ments de cotisation Pre\u0301voyance, Sante\u0301, retraite suppl\u00e9mentaire, avec une valeur \"01\", \"02\", \"03\", \"04\", \"05\", \"06\", \"22\", \"90\" ou \"91\". Ceci n'est pas admis.");
			}
		}
		return ruleResult;
	}
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	@Override
	public String getCode(){
		return "S21.G00.79.001/CCH-17";
	}
	@SuppressWarnings("unchecked")
	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException, so callers must not ask this rule for its
		// used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
