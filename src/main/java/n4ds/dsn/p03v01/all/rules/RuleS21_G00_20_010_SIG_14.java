/*
 * Checks an S21.G00.20 block: when its field at index 10 is present and differs from the index-0
 * fields of its grandparent and parent blocks joined by concat, the index-8 field must be present
 * and equal "06". Otherwise run returns a non-blocking RuleFailure with MESSAGE. run builds each
 * input through its own stream walk from the block it receives, climbing through getParent for the
 * two ancestor values. It then combines those values with BuiltinFunctions and Operators.
 * Descriptions are resolved from the StandardAccessor at construction, and getDeepestAncestor
 * reports S21.G00.06, the highest block the check reads.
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
public class RuleS21_G00_20_010_SIG_14 implements IRuleWithId , StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 117 ;
	public static final String MESSAGE = "Vous avez déclaré un SIRET payeur différent de celui de l'établissement d'affectation. Vous devez renseigner la rubrique \"Mode de paiement - S21.G00.20.010\" avec la valeur \"06 - versement réalisé par un autre établissement\"." ; 
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
    
    /**
     * Returns the index-8 field only when it is an IMessageFieldAlphanum; a null block, a missing
     * field or another field type all give null, and run uses that null to decide whether a
     * placeholder subject is needed.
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
     * The block must be non-null, because its first line is read directly to place a synthesized
     * subject.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
    	return context.getFirstLine();
    }

    
    public RuleS21_G00_20_010_SIG_14(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.010");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// S21.G00.06 is used here because run reads a field two levels above the context block.
		this.deepestAncestor = 
				modelAccessor.getFieldDescription("S21.G00.06");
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

        Stream<IMessageBlock> ctxtStream = ctxt == null? Stream.empty() : Stream.of(ctxt);
        // Each stream is created from a fresh Stream.of(ctxt), since a stream cannot be reused
        // after findFirst consumes it.
        Stream<IMessageFieldAlphanum> s21_G00_20_012Stream = ctxtStream
            .map(b -> b.getField(10))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_20_012 = s21_G00_20_012Stream.findFirst().orElse(null);
        
        // Go up two levels: S21.G00.20 -> S21.G00.11 -> S21.G00.06
        Stream<IMessageBlock> ctxtStream1 = ctxt == null? Stream.empty() : Stream.of(ctxt);
        // Null parents are filtered out after each getParent call, so a block with no parent or
        // grandparent leaves s21_G00_06_001 null instead of throwing.
        Stream<IMessageBlock> ctxtStream1prim = ctxtStream1.map(ctx -> ctx.getParent());
        Stream<IMessageBlock> s21_G00_11_Stream = ctxtStream1prim.filter(Objects::nonNull) ;
        Stream<IMessageBlock> ctxtStream2 = s21_G00_11_Stream.map(ctx -> ctx.getParent());
        Stream<IMessageBlock> s21_G00_06_Stream = ctxtStream2.filter(Objects::nonNull) ;
        Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = s21_G00_06_Stream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null);       
        
        Stream<IMessageBlock> ctxtStream3 = ctxt == null? Stream.empty() : Stream.of(ctxt);
        // This walk climbs only one level, to the parent block, and takes its index-0 field.
        Stream<IMessageBlock> ctxtStream4prim = ctxtStream3.map(ctx -> ctx.getParent());
        Stream<IMessageBlock> s21_G00_11_Stream1 = ctxtStream4prim.filter(Objects::nonNull) ;
        Stream<IMessageFieldAlphanum> s21_G00_11_001Stream = s21_G00_11_Stream1
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_11_001 = s21_G00_11_001Stream.findFirst().orElse(null);       
        
        Stream<IMessageBlock> ctxtStream5 = ctxt == null? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_20_010Stream = ctxtStream5
            .map(b -> b.getField(8))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_20_010 = s21_G00_20_010Stream.findFirst().orElse(null);
        
        
		IRuleResult ruleResult ;
		
		Boolean result = false;
		// A payer SIRET differing from the assignment establishment's SIRET requires payment mode "06"
		result = BuiltinFunctions.isPresent(s21_G00_20_012) && (Operators.neq((IMessageField) s21_G00_20_012, BuiltinFunctions.concat(s21_G00_06_001, s21_G00_11_001 ))) ? BuiltinFunctions.isPresent(s21_G00_20_010) && (Operators.eq((IMessageField) s21_G00_20_010, "06" )) : true;
		if (result) {
			ruleResult = IRule.SUCCESS ;
		} else {
			// This branch is hit when mode "06" was required but the index-8 field is missing. The
			// failure then gets a null-valued S21.G00.20.010 field placed at the block's first
			// line.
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
		// The code pairs the subject field identifier with the rule tag; getUniqueId reports the
		// numeric counterpart, 117.
		return "S21.G00.20.010/SIG-14";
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
