/*
 * Checks that field S10.G00.01.007 of block S10.G00.01 appears, when present, in an external
 * reference table, as blocking rule 8. run extracts the field at index 6 as an alphanumeric value,
 * asks BuiltinFunctions whether it is present and only then whether it is in the reference. On
 * failure it reports the fixed MESSAGE against that field. If the block holds no such field, it
 * reports instead against a value-less field that MessageElementFactory builds at the block's
 * first line.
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

/**
 * Vérifie que la rubrique S10.G00.01.007, lorsqu'elle est présente, figure dans le référentiel externe.
 */

public class RuleS10_G00_01_007_CRE_11 implements IRuleWithId , StructureConstants { 
	 
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 8;
	/**
	 * Same text for every failure, whatever value was rejected.
	 */
	public static final String MESSAGE = "La valeur renseignée n\'est pas présente dans la table Iso 3166-1-A2, ou est égale à l\'un des codes suivants : \'FR\' ,\'GP\', \'BL\', \'MF\', \'MQ\', \'GF\', \'RE\', \'PM\', \'YT\', \'WF\', \'PF\', \'NC\', \'MC\'. Ceci n\'est pas admis.";
	private final MessageElementDescription deepestAncestor;
    
	private final StandardAccessor modelAccessor;  


	/**
	 * Descriptions are resolved by dotted identifier, so the accessor must know S10.G00.01 and
	 * S10.G00.01.007.
	 */
	public RuleS10_G00_01_007_CRE_11(final StandardAccessor modelAccessor) {
		 
		this.context = modelAccessor.getBlockDescription("S10.G00.01"); 
		this.subject = modelAccessor.getFieldDescription("S10.G00.01.007");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
	   	this.modelAccessor = modelAccessor;
		
		this.deepestAncestor = modelAccessor.getFieldDescription("S10.G00.01");
		this.ruleCriticity = RuleCriticity.BLOCKING; 
	}
	
	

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
	 * A null block, a missing field or a non-alphanumeric field at index 6 all yield null; run
	 * uses that null to decide whether to build a field for the failure.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
	    IMessageBlock ctxt = context; 
	    IMessageFieldAlphanum s10_G00_01_007 = null;
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
		final Stream<IMessageFieldAlphanum> s10_G00_01_007Stream = ctxtStream.map(b -> b.getField(6)).
		                                                  filter(IMessageFieldAlphanum.class::isInstance) .
		                                                  map(IMessageFieldAlphanum.class::cast).
		                                                  filter(Objects::nonNull); 
		s10_G00_01_007 = s10_G00_01_007Stream.findFirst().orElse(null);
	return s10_G00_01_007;

	}


	/**
	 * Requires a non-null block; the block's first line gives a built subject a position in the
	 * message.
	 */
	private int getSubjectBestLineNumber( final IMessageBlock context){
		return  context.getFirstLine();

	}


	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context; 
	   	IMessageBlock var_root = null;
		var_root = ctxt;
		// A stream of zero or one block lets a null block, a missing field and a field of another
		// type all end as null without separate checks.
		final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
		final Stream<IMessageFieldAlphanum> s10_G00_01_007Stream = ctxtStream.map(b -> b.getField(6)).
		                                                  filter(IMessageFieldAlphanum.class::isInstance) .
		                                                  map(IMessageFieldAlphanum.class::cast).
		                                                  filter(Objects::nonNull); 
		final IMessageFieldAlphanum s10_G00_01_007 = s10_G00_01_007Stream.findFirst().orElse(null);
		IRuleResult ruleResult= null; 
		Boolean result= false; 
		
		// une rubrique absente est acceptée
		result = (BuiltinFunctions.isPresent(s10_G00_01_007) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-PAY-P27V01#1" , s10_G00_01_007 == null ? null : s10_G00_01_007) : true); 
		if (result) {
			ruleResult = IRule.SUCCESS; 
		}
		else {	
		    // The extraction above is repeated here; when it finds nothing, a field is created
		    // from the subject description with a null value so RuleFailure still has a field and
		    // a line to report.
		    if (getSubject(context) == null) {
		    	final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));

				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		   	}    
			else {
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE); 
			}
		}  
		
		
		return ruleResult;   
	} 
	
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}   
	
	
	@Override
	public String getCode() { 
		return "S10.G00.01.007/CRE-11"; 
	} 

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used"); 
	}	
 
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
	
}
