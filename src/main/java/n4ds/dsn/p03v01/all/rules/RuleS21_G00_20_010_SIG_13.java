/*
 * Checks one S21.G00.20 block as a non-blocking rule: when its field at index 8 is present and
 * equals "05", its field at index 2 must also be present, otherwise run returns a RuleFailure
 * carrying MESSAGE. The constructor resolves the block and field descriptions from the
 * StandardAccessor once. run then reads both fields from the block it is given, evaluates the
 * condition through BuiltinFunctions and Operators, and chooses which element the failure points
 * at. Any other index-8 value, or an absent index-8 field, yields IRule.SUCCESS.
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

@SuppressWarnings("unused") 
public class RuleS21_G00_20_010_SIG_13 implements IRuleWithId , StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 116 ;
	public static final String MESSAGE = "Vous n’avez pas déclaré de BIC. Nous attirons votre attention que pour certaines banques cela pourrait faire échec de votre paiement et la responsabilité de cet échec vous sera imputable." ; 
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
    
    /**
     * Returns the block's field at index 8 only when it is an IMessageFieldAlphanum; a null block,
     * a missing field or a field of another type all give null, which run treats as an absent
     * subject.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
       	IMessageBlock ctxt = context ;
        IMessageFieldAlphanum s21_G00_20_010 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_20_010Stream = ctxtStream
            .map(b -> b.getField(8))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        s21_G00_20_010 = s21_G00_20_010Stream.findFirst().orElse(null);
        return s21_G00_20_010 ;
    }
	
    /**
     * Gives the line where a synthesized subject is placed; the block must be non-null because it
     * is dereferenced directly.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
    	return context.getFirstLine();
    }

    
    /**
     * Every description is looked up by its dotted identifier here, so the accessor must already
     * know S21.G00.20 and S21.G00.20.010 before the rule is built.
     */
    public RuleS21_G00_20_010_SIG_13(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.010");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = 
				modelAccessor.getFieldDescription("S21.G00.20");
		// Failures from this rule are reported with non-blocking criticity.
		ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID ;
	}

	@Override
	public BlockDescription getContext() {
		return context;
	}
	
	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	@SuppressWarnings("null") 
	@Override
	public IRuleResult run(IMessageBlock context) {
		
	   	IMessageBlock ctxt = context ;
	   	IMessageBlock root = ctxt ;

        // A separate stream is built for each field because a Java stream can be consumed only
        // once; a null block gives an empty stream, so both lookups end as null instead of
        // throwing.
        Stream<IMessageBlock> ctxtStream = ctxt == null? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_20_010Stream = ctxtStream
            .map(b -> b.getField(8))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_20_010 = s21_G00_20_010Stream.findFirst().orElse(null);
        
        Stream<IMessageBlock> ctxtStream1 = ctxt == null? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_20_003Stream = ctxtStream1
            .map(b -> b.getField(2))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_20_003 = s21_G00_20_003Stream.findFirst().orElse(null);       
        
		IRuleResult ruleResult ;
		
		Boolean result = false;
		// Payment mode "05" requires field S21.G00.20.003 to be present
		result = BuiltinFunctions.isPresent(s21_G00_20_010) && (Operators.eq((IMessageField) s21_G00_20_010, "05" )) ? (BuiltinFunctions.isPresent(s21_G00_20_003)) : true;
		if (result) {
			ruleResult = IRule.SUCCESS ;
		} else {
			// If the subject field cannot be read, a field for S21.G00.20.010 with a null value is
			// created and located at the block's first line, so the failure still points at a line
			// of the message.
			if (getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context))) ;
		         ruleResult = new RuleFailure(this, subject, context, MESSAGE); 
			} else {
	            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
	        } 
	    }
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// The code joins the subject field identifier with the rule tag; getUniqueId reports the
		// numeric counterpart, 116.
		return "S21.G00.20.010/SIG-13";
	}
	
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used") ;
	}
	
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
