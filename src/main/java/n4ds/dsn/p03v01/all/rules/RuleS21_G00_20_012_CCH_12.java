/*
 * Checks one S21.G00.20 block. When field 010 is present and equals "06", field 012 must be
 * present and must differ from the first field of the grandparent block joined to the first field
 * of the parent block. Otherwise the block passes. run reads each value from the block and its
 * ancestors through null-tolerant streams and evaluates that condition. It returns IRule.SUCCESS,
 * or a RuleFailure carrying MESSAGE and field 012, or a placeholder when 012 is absent.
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

public class RuleS21_G00_20_012_CCH_12 implements IRuleWithId, StructureConstants
{

    /**
     * Returned by getUniqueId; MESSAGE is the text of every failure this rule reports.
     */
    public final static int ID = 119;
    public final static String MESSAGE = "Vous avez déclaré en rubrique \"Mode de paiement - S21.G00.20.010\" un versement dont le paiement est réalisé par un autre établissement. Il est obligatoire de renseigner le SIRET de l'établissement payeur en rubrique \"SIRET Payeur - S21.G00.20.012\".";


    /**
     * Fixed to BLOCKING by the constructor and returned unchanged by getCriticity.
     */
    private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
	@Override
    public int getUniqueId()
	{
		return ID; 
	}
	
	@Override
	public MessageElementDescription getDeepestAncestor()
	{
		return deepestAncestor;
	}
	
    /**
     * Resolved once in the constructor from the model accessor; the subject description also
     * supplies the qualified id for a placeholder field.
     */
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
  
    /**
     * Each description is fetched by string id, so these ids must exist in the accessor's model.
     */
    public RuleS21_G00_20_012_CCH_12(StandardAccessor modelAccessor)
    {
    	super();
    	this.context = modelAccessor.getBlockDescription("S21.G00.20");
    	this.subject = modelAccessor.getFieldDescription("S21.G00.20.012");
    	this.messageElementFactory = new MessageElementFactory(modelAccessor);
    	this.modelAccessor = modelAccessor;
    	this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
    	ruleCriticity = fr.brisalor.saturne.RuleCriticity.BLOCKING;
    }
    
    @Override
    public BlockDescription getContext()
    {
        return this.context;
    }
    
    @Override
    public FieldDescription getSubject()
    {
        return this.subject;
    }

    
    /**
     * Yields field index 10 when it is alphanumeric, and null when the block is null, the field is
     * absent or of another type.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    	IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_20_012 = null;
        Stream<IMessageBlock> ctxtStream = Objects.isNull(ctxt) ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_20_012Stream = ctxtStream.map(b -> (Object) b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_20_012 = s21_G00_20_012Stream.findFirst().orElse(null);
        return s21_G00_20_012;
    }
    
    

    
    
    /**
     * Dereferences the block directly, so the context must not be null here.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context)
        {
			IMessageBlock ctxt = context;
			IMessageBlock root = ctxt;
            // Each value needs a separate stream since a stream is single-use. A null context
            // empties every stream, so each value becomes null.
            Stream<IMessageBlock> ctxtStream = Objects.isNull(ctxt) ? Stream.empty() : Stream.of(ctxt);
            // Index 8 holds the payment mode field 010 tested against "06" below.
            Stream<IMessageFieldAlphanum> s21_G00_20_010Stream = ctxtStream.map(b -> (Object) b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            IMessageFieldAlphanum s21_G00_20_010 = s21_G00_20_010Stream.findFirst().orElse(null);
            Stream<IMessageBlock> ctxtStream1 = Objects.isNull(ctxt) ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_20_012Stream = ctxtStream1.map(b -> (Object) b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            IMessageFieldAlphanum s21_G00_20_012 = s21_G00_20_012Stream.findFirst().orElse(null);
            Stream<IMessageBlock> ctxtStream2 = Objects.isNull(ctxt) ? Stream.empty() : Stream.of(ctxt);
            // Two getParent steps. A missing parent or grandparent leaves s21_G00_06_001 null.
            Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream2.map(b -> b.getParent()).filter(Objects::nonNull);
            Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
            Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = _s21_G00_06Stream.map(b -> (Object) b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            IMessageFieldAlphanum s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null);
            Stream<IMessageBlock> ctxtStream3 = Objects.isNull(ctxt) ? Stream.empty() : Stream.of(ctxt);
            // One getParent step, so this is the direct parent's first field.
            Stream<IMessageBlock> _s21_G00_11Stream1 = ctxtStream3.map(b -> b.getParent()).filter(Objects::nonNull);
            Stream<IMessageFieldAlphanum> s21_G00_11_001Stream = _s21_G00_11Stream1.map(b -> (Object) b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            IMessageFieldAlphanum s21_G00_11_001 = s21_G00_11_001Stream.findFirst().orElse(null);
			IRuleResult ruleResult = null;
			
			Boolean result = false;
			// Example: 010 is "06" and 012 is absent, so isPresent fails and result is false.
			// Again with 010 "06", if 012 equals the joined value, for instance 12345678900012
			// from 123456789 and 00012, neq is false and the rule fails too. With 010 "02", the
			// ternary yields true without looking at 012.
			result = BuiltinFunctions.isPresent(s21_G00_20_010) && Operators.eq((IMessageField) s21_G00_20_010, "06") ? BuiltinFunctions.isPresent(s21_G00_20_012) && Operators.neq((IMessageField) s21_G00_20_012, BuiltinFunctions.concat(s21_G00_06_001 == null ? null : s21_G00_06_001, s21_G00_11_001 == null ? null : s21_G00_11_001)) : true;
			// Failures are pinned to field 012. When 012 is absent, the common failure here, a
			// substitute is created.
			if (result)
					ruleResult = IRule.SUCCESS;
			else if (getSubject(context) == null) {
					// A null-valued field with the subject's qualified id, located at the block's
					// first line, stands in for the missing 012.
					final IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
					ruleResult = new RuleFailure(this, (IMessageField<?>) subject, context, MESSAGE);
				} else
					ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject(context), context, MESSAGE);
			return ruleResult;
        }
    
    @Override
    public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
     
    @Override
    public String getCode()
    {
        // Readable rule code reported alongside the numeric ID.
        return "S21.G00.20.012/CCH-12";
    }
    
    @Override
    public List<FieldDescription> getUsedData()
    {
        // Always throws UnsupportedOperationException; this rule gives no list of used fields.
        throw new UnsupportedOperationException("shouldn't be used");
    }
 
}
