/*
 * Checks one S21.G00.20 block. The check applies when field 012 is present, field 001 is in one of
 * four external reference lists or is one of three spellings of DGFIP, and 012 differs from the
 * first field of the grandparent block joined to the first field of the parent block. In that case
 * the numeric field 005 must equal zero. run reads each value from the block and its ancestors
 * through null-tolerant streams, then evaluates the condition. It returns IRule.SUCCESS, or a
 * RuleFailure carrying MESSAGE and the 012 field, or a placeholder for that field.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_20_012_CCH_11 implements IRuleWithId, StructureConstants
{

    /**
     * Returned by getUniqueId; MESSAGE is the text attached to every RuleFailure this rule builds.
     */
    public final static int ID = 118;
    public final static String MESSAGE = "Pour les versements relatifs aux organismes de prévoyance et à la DGFIP, dont le montant renseigné en rubrique S21.G00.20.005 est différent de zéro, vous ne pouvez pas déclarer un SIRET payeur différent de celui de l'établissement d'affectation.";


    /**
     * Set to BLOCKING in the constructor and never changed, so getCriticity always returns
     * BLOCKING.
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
     * All five fields are resolved once in the constructor from the model accessor and are
     * read-only afterwards.
     */
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
  
    /**
     * Looks up each description by its string id, so the accessor must already know these ids when
     * the rule is built.
     */
    public RuleS21_G00_20_012_CCH_11(StandardAccessor modelAccessor)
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
     * Returns the block's field at index 10 only when it is alphanumeric. It returns null for a
     * null block, a missing field or a field of another type, because wrapping the block in a
     * zero- or one-element stream turns each of these cases into an empty stream.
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
     * Unlike the stream lookups, this dereferences the block directly, so it needs a non-null
     * context.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context)
        {
			IMessageBlock ctxt = context;
			IMessageBlock root = ctxt;
            // Each value gets its own stream because a Java stream can be consumed only once. A
            // null context makes every stream empty, so every looked-up value becomes null instead
            // of throwing.
            Stream<IMessageBlock> ctxtStream = Objects.isNull(ctxt) ? Stream.empty() : Stream.of(ctxt);
            // Index 10 is the subject field 012, read the same way as in getSubject.
            Stream<IMessageFieldAlphanum> s21_G00_20_012Stream = ctxtStream.map(b -> (Object) b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            IMessageFieldAlphanum s21_G00_20_012 = s21_G00_20_012Stream.findFirst().orElse(null);
            Stream<IMessageBlock> ctxtStream1 = Objects.isNull(ctxt) ? Stream.empty() : Stream.of(ctxt);
            Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream1.map(b -> (Object) b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            IMessageFieldAlphanum s21_G00_20_001 = s21_G00_20_001Stream.findFirst().orElse(null);
            Stream<IMessageBlock> ctxtStream2 = Objects.isNull(ctxt) ? Stream.empty() : Stream.of(ctxt);
            // Climbs two levels through getParent. If the parent or the grandparent is missing,
            // the stream empties and s21_G00_06_001 ends up null.
            Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream2.map(b -> b.getParent()).filter(Objects::nonNull);
            Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
            Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = _s21_G00_06Stream.map(b -> (Object) b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            IMessageFieldAlphanum s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null);
            Stream<IMessageBlock> ctxtStream3 = Objects.isNull(ctxt) ? Stream.empty() : Stream.of(ctxt);
            // Climbs only one level, so s21_G00_11_001 is the first field of the direct parent.
            Stream<IMessageBlock> _s21_G00_11Stream1 = ctxtStream3.map(b -> b.getParent()).filter(Objects::nonNull);
            Stream<IMessageFieldAlphanum> s21_G00_11_001Stream = _s21_G00_11Stream1.map(b -> (Object) b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            IMessageFieldAlphanum s21_G00_11_001 = s21_G00_11_001Stream.findFirst().orElse(null);
            Stream<IMessageBlock> ctxtStream4 = Objects.isNull(ctxt) ? Stream.empty() : Stream.of(ctxt);
            // Field 005 is taken only if it is numeric; an alphanumeric field at index 4 is
            // filtered out and yields null.
            Stream<IMessageFieldNum> s21_G00_20_005Stream = ctxtStream4.map(b -> (Object) b.getField(4)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
            IMessageFieldNum s21_G00_20_005 = s21_G00_20_005Stream.findFirst().orElse(null);
			IRuleResult ruleResult = null;
			
			Boolean result = false;
			// Example: the grandparent's field is 123456789 and the parent's is 00012, so the
			// joined value is 12345678900012. If 012 holds exactly that, the ternary takes the
			// true branch and the rule passes whatever 005 holds. If 012 is 98765432100011 and 001
			// is DGFIP, the rule passes only when 005 equals zero.
			result = (
                BuiltinFunctions.isPresent(s21_G00_20_012)
                 && (
                    BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-PREV-P27V01#1", s21_G00_20_001 == null ? null : s21_G00_20_001)
                    || BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-ASSU-P27V01#1", s21_G00_20_001 == null ? null : s21_G00_20_001)
                    || BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-MUT-P27V01#1", s21_G00_20_001 == null ? null : s21_G00_20_001)
                    || BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-OCI-P27V01#1", s21_G00_20_001 == null ? null : s21_G00_20_001)
                    || Operators.in((IMessageField) s21_G00_20_001, Arrays.asList("DGFIP", "dgfip", "DGFiP")))
                 && Operators.neq((IMessageField) s21_G00_20_012, BuiltinFunctions.concat(s21_G00_06_001 == null ? null : s21_G00_06_001, s21_G00_11_001 == null ? null : s21_G00_11_001))
                ) ? Operators.eq((IMessageField) s21_G00_20_005, BigDecimal.valueOf(0.0)) : true;
			// A failure is reported against field 012 so it can be located. When that field cannot
			// be read from the block, a substitute is built.
			if (result)
					ruleResult = IRule.SUCCESS;
			else if (getSubject(context) == null) {
					// Builds a null-valued field with the subject's qualified id, located at the
					// block's first line, so the failure still points somewhere in the message.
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
        // Readable rule code, distinct from the numeric ID.
        return "S21.G00.20.012/CCH-11";
    }
    
    @Override
    public List<FieldDescription> getUsedData()
    {
        // Always throws UnsupportedOperationException, so callers cannot get the list of used
        // fields from this rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }
 
}
