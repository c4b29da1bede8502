/*
 * Implements a blocking check on one S21.G00.20 message block, identified by code
 * S21.G00.20.012/CCH-13 and ID 120. run reads three alphanumeric fields from the block, at indexes
 * 0, 8 and 10. If field 0 is one of the DGFIP spellings and field 8 equals "05", field 10 must be
 * absent. A failure is reported against field 10. When that field does not exist, a placeholder
 * field is created at the block's first line and used instead.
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

public class RuleS21_G00_20_012_CCH_13 implements IRuleWithId,StructureConstants{
  
  
	/**
	 * Set to BLOCKING in the constructor and returned by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;

	/**
	 * Description of the S21.G00.20 block that this rule is evaluated against, resolved once from
	 * the model accessor.
	 */
	private final BlockDescription context;

	/**
	 * Description of S21.G00.20.012. Besides being returned by getSubject(), its qualified id
	 * names the placeholder field built when a failure has no real field to point at.
	 */
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identity of this rule returned by getUniqueId; the two following rules use 121 and
	 * 122.
	 */
	public static final int ID=120;
	
	public static final String MESSAGE="Vous avez déclaré un SIRET payeur différent de celui de l'établissement d'affectation. Ceci n'est pas permis pour les versements relatifs à la DGFIP pour lequel le mode de paiement est le prélèvement SEPA.";

	/**
	 * Model element returned by getDeepestAncestor, looked up here under the id of the context
	 * block itself.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	
	/**
	 * Resolves every model description once at construction, so run does no lookups by id.
	 */
	public RuleS21_G00_20_012_CCH_13(final StandardAccessor modelAccessor) {

		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.012");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");
		this.ruleCriticity = RuleCriticity.BLOCKING;

	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return this.context;
	}

	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}




	/**
	 * Returns the field at index 10 of the block, or null when the context is null, the slot is
	 * empty or the field is not alphanumeric.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {

		IMessageBlock ctxt=context;

		IMessageFieldAlphanum s21_G00_20_012=null;

		Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_20_012Stream=ctxtStream.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_20_012=s21_G00_20_012Stream.findFirst().orElse(null);

		return s21_G00_20_012;
  	} 
    
    /**
     * Dereferences context, so it must only be called with a non-null block.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {

        return context.getFirstLine();
    }
    
  

    @Override
    public IRuleResult run(final IMessageBlock context) {



        		IMessageBlock ctxt=context;
		IMessageBlock root=ctxt;

		IMessageFieldAlphanum s21_G00_20_001=null;

		IMessageFieldAlphanum s21_G00_20_010=null;

		IMessageFieldAlphanum s21_G00_20_012=null;

		// Each lookup wraps the block in its own single-use stream because a Java stream cannot be
		// consumed twice; a null context yields an empty stream and therefore a null field.
		Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_20_001Stream=ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_20_001=s21_G00_20_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_20_010Stream=ctxtStream1.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_20_010=s21_G00_20_010Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream2=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_20_012Stream=ctxtStream2.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_20_012=s21_G00_20_012Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		
        
		// Blocks without a DGFIP spelling in field 0 or without "05" in field 8 pass
		// unconditionally. For example, field 0 = "dgfip", field 8 = "05" and a filled field 10
		// give false.
		result =(
((BuiltinFunctions.isPresent(s21_G00_20_001) &&( Operators.in(s21_G00_20_001,Arrays.asList("DGFIP", "dgfip", "DGFiP")))) &&(BuiltinFunctions.isPresent(s21_G00_20_010) &&( Operators.eq(s21_G00_20_010,"05")))) )?
(
(BuiltinFunctions.isAbsent(s21_G00_20_012))
)
:(
true
);



		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// The failure needs a field to point at, so if field 10 cannot be read, an empty one
			// is created from the subject description at the block's first line.
			if (this.getSubject(context) == null) {
				IMessageField subjectField = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
						null,new SequentialLocalizer(this.getSubjectBestLineNumber(context)));

				ruleResult = new RuleFailure(this, subjectField, context,MESSAGE);
			}else {
				ruleResult = new RuleFailure(this,  (IMessageField<?>)this.getSubject(context), context,MESSAGE);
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
		return "S21.G00.20.012/CCH-13";
    }

    
    @Override
    public List<FieldDescription> getUsedData() {
        // Callers must not rely on this method, since it always throws.
        throw new UnsupportedOperationException("shouldn't be used");
    }


	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
