/*
 * Implements the blocking rule S21.G00.20.012/CCH-14 (ID 121) for an S21.G00.20 block. run reads
 * fields 0 and 10 of the block and field 0 of the block two parents above it. When field 0 of the
 * block is a DGFIP spelling and field 10 is present, the substrings taken with arguments 1 and 9
 * from field 10 and from the ancestor's field must be equal. Any other block passes. Failures are
 * reported against field 10, or against a placeholder field positioned at the block's first line.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_20_012_CCH_14 implements IRuleWithId,StructureConstants{
  
  
	/**
	 * Always BLOCKING for this rule.
	 */
	private final RuleCriticity ruleCriticity;

	/**
	 * The S21.G00.20 block description this rule runs on.
	 */
	private final BlockDescription context;

	/**
	 * Description of S21.G00.20.012, the field reported when the check fails.
	 */
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Distinct from the IDs 120 and 122 used by the neighbouring rules.
	 */
	public static final int ID=121;
	
	public static final String MESSAGE="La racine SIREN du SIRET payeur, déclaré en rubrique \"SIRET Payeur - S21.G00.20.012\", est différente de celle de l’établissement redevable (établissement déclaré), alors que vous avez déclaré la rubrique \"Identifiant Organisme de Protection Sociale - S21.G00.20.001\"  avec la valeur \"DGFIP\". Ceci n'est pas admis.";

	/**
	 * Resolved from id S21.G00.06, matching the ancestor whose field 0 run compares against.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	
	/**
	 * Resolves block, field and ancestor descriptions up front from the shared model accessor.
	 */
	public RuleS21_G00_20_012_CCH_14(final StandardAccessor modelAccessor) {

		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.012");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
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
	 * Field at index 10 as an alphanumeric field; null for a null context, a missing slot or
	 * another field type.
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
     * Needs a non-null context because it reads the block's first line directly.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {

        return context.getFirstLine();
    }
    
  

    @Override
    public IRuleResult run(final IMessageBlock context) {



        		IMessageBlock ctxt=context;
		IMessageBlock root=ctxt;

		IMessageFieldAlphanum s21_G00_20_001=null;

		IMessageFieldAlphanum s21_G00_20_012=null;

		IMessageFieldAlphanum s21_G00_06_001=null;

		// Separate single-use streams per lookup, since a stream cannot be traversed twice.
		Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_20_001Stream=ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_20_001=s21_G00_20_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_20_012Stream=ctxtStream1.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_20_012=s21_G00_20_012Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream2=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		// Climbs two parents from the context; if either getParent returns null the stream empties
		// and the ancestor field becomes null.
		Stream<IMessageBlock> _s21_G00_11Stream=ctxtStream2.map(IMessageBlock::getParent).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream=_s21_G00_11Stream.map(IMessageBlock::getParent).filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> s21_G00_06_001Stream=_s21_G00_06Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_06_001=s21_G00_06_001Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		
        
		// The guard only tests field 0 and field 10 of the current block, not the ancestor field.
		// So a DGFIP block with field 10 set is compared even when the grandparent or its field 0
		// could not be found.
		result =(
((BuiltinFunctions.isPresent(s21_G00_20_001) &&( Operators.in(s21_G00_20_001,Arrays.asList("DGFIP", "dgfip", "DGFiP")))) &&(BuiltinFunctions.isPresent(s21_G00_20_012))) )?
(
(Operators.eq(BuiltinFunctions.substring(s21_G00_20_012,BigDecimal.valueOf(1),BigDecimal.valueOf(9)),BuiltinFunctions.substring(s21_G00_06_001,BigDecimal.valueOf(1),BigDecimal.valueOf(9))))
)
:(
true
);



		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// Creates an empty S21.G00.20.012 field at the block's first line when the real one is
			// absent, so the failure still has a location.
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
		return "S21.G00.20.012/CCH-14";
    }

    
    @Override
    public List<FieldDescription> getUsedData() {
        // Unsupported here. Any caller of getUsedData gets an UnsupportedOperationException.
        throw new UnsupportedOperationException("shouldn't be used");
    }


	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
