/*
 * Checks an S89.G00.67 block, which must have at least one of its first two fields present: field
 * 0 (S89.G00.67.001) or field 1 (S89.G00.67.002). run reads both fields as alphanumeric fields and
 * reports a blocking RuleFailure only when the first is absent and the second is absent too. The
 * descriptions and criticity are set in the constructor and returned by the getters.
 * getSubject(context) and getSubjectBestLineNumber are used only to build the reported failure.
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

public class RuleS89_G00_67_001_CCH_14 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 578;
	public static final String MESSAGE = "Vous n'avez renseigné ni le \"Numéro d'inscription au répertoire - S89.G00.67.001\" ni le \"Numéro technique temporaire - S89.G00.67.002\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	public RuleS89_G00_67_001_CCH_14(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.67");
		this.subject = modelAccessor.getFieldDescription("S89.G00.67.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Here the deepest ancestor is the S89.G00.67 element itself.
		this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.67");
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
	 * Returns field 0 of the block when it is an IMessageFieldAlphanum, and null otherwise,
	 * including for a null block. A null result makes run build a new field for the failure.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		    
		IMessageFieldAlphanum s89_G00_67_001 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s89_G00_67_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s89_G00_67_001 = s89_G00_67_001Stream.findFirst().orElse(null);
		
	    return s89_G00_67_001;	}
	
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		
		IMessageBlock ctxt = context;
		    IMessageBlock root = ctxt;
		    
		    // A null context gives empty streams, so both fields read as null instead of throwing.
		    Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		
		    Stream<IMessageFieldAlphanum> s89_G00_67_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		    IMessageFieldAlphanum s89_G00_67_001 = s89_G00_67_001Stream.findFirst().orElse(null);
		
		    Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		
		    // Field index 1 is read the same way as index 0; a field of another type is dropped by
		    // the isInstance filter and counts as null.
		    Stream<IMessageFieldAlphanum> s89_G00_67_002Stream = ctxtStream1.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		    IMessageFieldAlphanum s89_G00_67_002 = s89_G00_67_002Stream.findFirst().orElse(null);
		
		    IRuleResult ruleResult = null;
		Boolean result = false;
				// If 001 is present the result is true whatever 002 holds. If 001 is absent and
				// 002 is present the result is true. If both are absent the result is false, which
				// is the only failing case.
				result = (BuiltinFunctions.isAbsent(s89_G00_67_001) ? BuiltinFunctions.isPresent(s89_G00_67_002) : true);
		
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject(context) == null) {
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}
	
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S89.G00.67.001/CCH-14";
	}

	/**
	 * Always throws UnsupportedOperationException; the rule does not expose its input list through
	 * this method.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
