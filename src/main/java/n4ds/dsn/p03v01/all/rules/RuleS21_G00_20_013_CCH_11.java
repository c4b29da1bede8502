/*
 * Implements the blocking rule S21.G00.20.013/CCH-11 (ID 122) for an S21.G00.20 block. run reads
 * alphanumeric field 11 and date fields 5 and 6 of the block. It also reads date field 4 of the
 * block three parents above it. When fields 11, 5 and 6 are all present, both dates must be
 * strictly less than the ancestor's date under Operators.lt. Otherwise the block passes. A failure
 * is attached to field 11, or to a placeholder at the block's first line when field 11 cannot be
 * read.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_20_013_CCH_11 implements IRuleWithId,StructureConstants{
  
  
	/**
	 * Always BLOCKING for this rule.
	 */
	private final RuleCriticity ruleCriticity;

	/**
	 * Description of the S21.G00.20 block the rule is run on.
	 */
	private final BlockDescription context;

	/**
	 * Description of S21.G00.20.013, used as the failure target and for placeholder creation.
	 */
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	/**
	 * Unique among the three rules here, which use 120, 121 and 122.
	 */
	public static final int ID=122;
	
	public static final String MESSAGE="Vous avez renseigné un identifiant de CRM à l'origine d'une régularisation dans un bloc dont la période de rattachement n'est pas inférieure au mois principal déclaré. Ceci n'est pas admis.";

	/**
	 * Resolved from id S20.G00.05, the same level as the third-generation ancestor whose date
	 * field run reads.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	
	/**
	 * All descriptions are looked up once here, so run only navigates message blocks.
	 */
	public RuleS21_G00_20_013_CCH_11(final StandardAccessor modelAccessor) {

		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.013");

		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
	 * Field at index 11 as alphanumeric, or null when the context is null, the slot is empty or
	 * the type differs.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {

		IMessageBlock ctxt=context;

		IMessageFieldAlphanum s21_G00_20_013=null;

		Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_20_013Stream=ctxtStream.map(b -> b.getField(11)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_20_013=s21_G00_20_013Stream.findFirst().orElse(null);

		return s21_G00_20_013;
  	} 
    
    /**
     * Reads the first line of context, so the block must not be null.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {

        return context.getFirstLine();
    }
    
  

    @Override
    public IRuleResult run(final IMessageBlock context) {



        		IMessageBlock ctxt=context;
		IMessageBlock root=ctxt;

		IMessageFieldAlphanum s21_G00_20_013=null;

		IMessageFieldDate s21_G00_20_006=null;

		IMessageFieldDate s21_G00_20_007=null;

		IMessageFieldDate s20_G00_05_005=null;

		// Each field read gets a fresh one-shot stream over the block; a null context gives empty
		// streams and null fields.
		Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_20_013Stream=ctxtStream.map(b -> b.getField(11)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_20_013=s21_G00_20_013Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		// Date fields are filtered by IMessageFieldDate, so a slot holding any other field type is
		// treated as missing.
		Stream<IMessageFieldDate> s21_G00_20_006Stream=ctxtStream1.map(b -> b.getField(5)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		s21_G00_20_006=s21_G00_20_006Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream2=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_20_007Stream=ctxtStream2.map(b -> b.getField(6)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		s21_G00_20_007=s21_G00_20_007Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream3=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		// Walks up three parents; a missing parent at any level empties the stream, and the
		// ancestor date becomes null.
		Stream<IMessageBlock> _s21_G00_11Stream=ctxtStream3.map(IMessageBlock::getParent).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream=_s21_G00_11Stream.map(IMessageBlock::getParent).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream=_s21_G00_06Stream.map(IMessageBlock::getParent).filter(Objects::nonNull);

		Stream<IMessageFieldDate> s20_G00_05_005Stream=_s20_G00_05Stream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		s20_G00_05_005=s20_G00_05_005Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		
        
		// The ancestor date is not part of the guard, so it is compared even if it could not be
		// found. Because lt is strict, a field 5 or field 6 date equal to the ancestor date makes
		// the result false. For example, when both dates fall before the ancestor date the block
		// passes, but if field 6 equals that date the block fails.
		result =(
((BuiltinFunctions.isPresent(s21_G00_20_013) &&( BuiltinFunctions.isPresent(s21_G00_20_006))) &&( BuiltinFunctions.isPresent(s21_G00_20_007)))?Operators.lt(s21_G00_20_006,s20_G00_05_005)&&(Operators.lt(s21_G00_20_007,s20_G00_05_005)):true);



		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// When field 11 is unreadable, an empty placeholder built from its description and
			// located at the block's first line carries the failure.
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
        // Returns the BLOCKING level fixed in the constructor.
        return ruleCriticity;
    }

    
    @Override
    public String getCode() {
		// Code string that identifies this rule, combining the field id with CCH-11.
		return "S21.G00.20.013/CCH-11";
    }

    
    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws, so callers must not use getUsedData for this rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }


	@Override
	public MessageElementDescription getDeepestAncestor() {
		// Returns the S20.G00.05 description resolved in the constructor.
		return deepestAncestor;
	}

}
