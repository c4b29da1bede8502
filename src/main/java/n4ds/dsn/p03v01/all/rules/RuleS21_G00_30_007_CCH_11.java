/*
 * Checks one S21.G00.30 block: when Operators.neq reports the field read into s21_G00_30_014 as
 * different from "99", the field read into s21_G00_30_007 must be present, else the rule fails
 * with a blocking result. The constructor resolves the block and field descriptions once from the
 * StandardAccessor. run reads both fields from the block passed in, evaluates the condition and
 * returns either IRule.SUCCESS or a RuleFailure. On failure, the private getSubject decides
 * whether the failure points at the real 007 field or at a placeholder field located at the
 * block's first line.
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

/**
*     :  Vous avez renseigné la rubrique « Code département de naissance - S21.G00.30.014 » avec une valeur différente de « 99 » sans renseigner la rubrique « Lieu de naissance - S21.G00.30.007 ». Ceci n'est pas admis.
*     :  Si la rubrique « Code département - S21.G00.30.014 » est renseignée avec une valeur différente de « 99 », alors la rubrique « Lieu de naissance - S21.G00.30.007 » doit être renseignée.
**/
public class RuleS21_G00_30_007_CCH_11 implements IRuleWithId, StructureConstants
{
	/**
	 * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private  final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Returned by getUniqueId as this rule's numeric identifier, alongside the text code given by
	 * getCode.
	 */
	public final static int ID=141;

	/**
	 * Text attached to the RuleFailure built on either failure branch of run.
	 */
	public final static String MESSAGE="Vous avez renseigné la rubrique « Code département de naissance - S21.G00.30.014 » avec une valeur différente de « 99 » sans renseigner la rubrique « Lieu de naissance - S21.G00.30.007 ». Ceci n\'est pas admis.";
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;
	public RuleS21_G00_30_007_CCH_11(StandardAccessor modelAccessor)
	{
		this.context=modelAccessor.getBlockDescription("S21.G00.30");
		this.subject=modelAccessor.getFieldDescription("S21.G00.30.007");
		this.messageElementFactory=new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
		this.ruleCriticity=RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId()
	{
		return ID;
	}

	@Override
	public BlockDescription getContext()
	{
		return context;
	}

	@Override
	public FieldDescription getSubject()
	{
		return subject;
	}

	/**
	 * Returns the block's field at index 6, the same one run reads as s21_G00_30_007, when it is
	 * an IMessageFieldAlphanum. It returns null for a null block, a missing field or a field of
	 * another type, and run uses that null to choose between its two failure branches.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock contextT)
	{
		final IMessageBlock ctxt=contextT; IMessageFieldAlphanum Zero=null ;
		Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_30_007Stream=ctxtStream.map(b->b.getField(6))
			  
			  	.filter(IMessageFieldAlphanum.class::isInstance)
			  	.map(IMessageFieldAlphanum.class::cast)
			  	.filter(Objects::nonNull);
		Zero=s21_G00_30_007Stream.findFirst().orElse(null);
		return Zero;


	}

	/**
	 * Gives the line a placeholder subject is located at, namely the block's first line; it calls
	 * getFirstLine on the block, so the block must not be null.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock contextT)

	{
		return contextT.getFirstLine()	;
	}


	@Override
	public IRuleResult run(IMessageBlock contextT)
	{
		
		final IMessageBlock ctxt=contextT; final IMessageBlock root=ctxt;

		// Wrapping the block in a zero- or one-element stream lets a null block yield a null field
		// instead of throwing; the isInstance filter likewise turns a field of any other type into
		// null.
		Stream<IMessageBlock> ctxtStream=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_30_014Stream=ctxtStream.map(b->b.getField(13))
			  
			  	.filter(IMessageFieldAlphanum.class::isInstance)
			  	.map(IMessageFieldAlphanum.class::cast)
			  	.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_30_014=s21_G00_30_014Stream.findFirst().orElse(null);

		// A Java stream can be consumed only once, so a fresh stream over the same block is built
		// before reading the second field.
		ctxtStream=(ctxt==null)?Stream.empty():Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_30_007Stream=ctxtStream.map(b->b.getField(6))
			  
			  	.filter(IMessageFieldAlphanum.class::isInstance)
			  	.map(IMessageFieldAlphanum.class::cast)
			  	.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_30_007=s21_G00_30_007Stream.findFirst().orElse(null);

		
		IRuleResult ruleResult=null;
		Boolean result=false;
		
		// When neq is true, the result is whether 007 is present; when neq is false, the check
		// passes outright. For instance, neq true with 007 absent gives false and a failure, while
		// neq false gives true whatever 007 holds.
		result = Operators.neq(s21_G00_30_014, "99")?BuiltinFunctions.isPresent(s21_G00_30_007):true;

		 if(result)
        {
            //si ok
			ruleResult = IRule.SUCCESS;
        }       
        else if(getSubject(contextT)==null)
        {
            //si ko et subject == null dans le contexte
			IMessageField<?> subject =(IMessageField<?>)messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                null,
                new SequentialLocalizer(getSubjectBestLineNumber(contextT))
            );
			// The placeholder built above has a null value and carries only the subject's id and a
			// SequentialLocalizer, so the failure can still be placed at a line when the 007 field
			// is missing from the block.
			ruleResult=new RuleFailure(this,
										subject,
										contextT, 
										MESSAGE);
        }
        else
        {
            //si ko et subject != null dans le contexte
			ruleResult=new RuleFailure(this, 
									  (IMessageField<?>)getSubject(contextT), 
									  contextT, MESSAGE);

        }

		return ruleResult;

	}

	@Override
	public RuleCriticity getCriticity()
	{
		return ruleCriticity;
	}

	@Override
	public String getCode()
	{
		return "S21.G00.30.007/CCH-11";
	}

	/**
	 * getUsedData throws UnsupportedOperationException on every call, so callers cannot get the
	 * used fields from it.
	 */
	@Override
	public List<FieldDescription> getUsedData()
	{
		throw new UnsupportedOperationException("shouldn't be used");
	}

  	@Override
  	public MessageElementDescription getDeepestAncestor() {
    	return deepestAncestor;
	}



}
