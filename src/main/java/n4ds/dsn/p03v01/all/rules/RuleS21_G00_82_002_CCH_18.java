/*
 * Cross-checks the S21.G00.82 child blocks of one S21.G00.11 block: every child whose code (field
 * position 1, S21.G00.82.002) is "038", "039" or "040" needs another child with code "037" that
 * carries the same reference (field position 4, S21.G00.82.005). The constructor resolves the
 * descriptions once. run builds lazy Guava views over the non-null children, evaluates a nested
 * every/some check, and on failure returns a blocking result. Private helpers read one field by
 * position from a single child, and getSubject supplies the first code field as the anchor for a
 * failure.
 */
package n4ds.dsn.p03v01.all.rules;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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
import java.util.Collections;
import java.util.List;

public class RuleS21_G00_82_002_CCH_18 implements IRuleWithId, StructureConstants{

	@SuppressWarnings("unused")
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 461;
	public static final String MESSAGE = "En présence de cotisations de code \"038 - Cotisation TTC  sur assiette sans  congés payés\",  \"039 - Cotisation TTC  sur assiette avec congés payés pour les salariés non soumis à la cotisation CCCA-BTP\" ou \"040 - Cotisation TTC  sur assiette hors congés payés pour les salariés non soumis à la cotisation CCCA-BTP\", une cotisation de code \"037 - Cotisation TTC sur assiette avec congés payés pour le secteur du BTP\" doit aussi être déclarée pour la même \"Référence réglementaire ou contractuelle - S21.G00.82.005\".";
	private final MessageElementDescription deepestAncestor;
	@SuppressWarnings("unused")
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_82_002_CCH_18(StandardAccessor modelAccessor){
		// The rule runs on the S21.G00.11 block rather than on each S21.G00.82 block, because the
		// check has to compare sibling children with each other.
		this.context = modelAccessor.getBlockDescription("S21.G00.11");
		this.subject = modelAccessor.getFieldDescription("S21.G00.82.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
		// A failure from this rule is reported as blocking.
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId(){ return ID; }

	@Override
	public BlockDescription getContext(){
		return context;
	}

	@Override
	public FieldDescription getSubject(){
		return subject;
	}

	/**
	 * @return S21.G00.82.002 fields of all S21.G00.82 blocks
	 */			
	private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context){
		IMessageBlock ctxt = context;		
		Iterable<IMessageFieldAlphanum> s21_G00_82_002 = null;
		// Child group 2 of the context holds the S21.G00.82 blocks. Null entries are dropped, and
		// a null context gives an empty sequence.
		Iterable<IMessageBlock> blocks = ctxt == null ? Collections.<IMessageBlock>emptyList() : Iterables.filter(Iterables.concat(ctxt.getBlock(2)), Predicates.<IMessageBlock>notNull());
		// transform and filter return lazy views, so field position 1 is read again each time the
		// result is iterated, and children without that field are skipped.
		s21_G00_82_002 = Iterables.filter(Iterables.concat(
			Iterables.transform(blocks, new Function<IMessageBlock, IMessageFieldAlphanum>(){
				@Override
				public IMessageFieldAlphanum apply(IMessageBlock arg0){
					return (IMessageFieldAlphanum) arg0.getField(1);
				}}
			)), Predicates.<IMessageFieldAlphanum>notNull());
		return s21_G00_82_002;
	}
	
	private int getSubjectBestLineNumber(IMessageBlock context){
		IMessageBlock ctxt = context;
		// The context's first line is the location given to a synthesized field when no real code
		// field can anchor a failure.
		int lineNumber = ctxt.getFirstLine();		
		Iterable<IMessageBlock> blocks = ctxt == null ? Collections.<IMessageBlock>emptyList() : Iterables.filter(Iterables.concat(ctxt.getBlock(2)), Predicates.<IMessageBlock>notNull());
		return lineNumber;
	}
	
	/**
	 * @return S21.G00.82.002 of the given block
	 */
	private IMessageFieldAlphanum s21_G00_82_002From(IMessageBlock ctxt){
		IMessageFieldAlphanum s21_G00_82_002 = null;
		// A null block yields null here instead of throwing.
		s21_G00_82_002 = ctxt == null ? null : (IMessageFieldAlphanum) ctxt.getField(1);
		return s21_G00_82_002;
	}

	/**
	 * @return S21.G00.82.005 ** Référence réglementaire ou contractuelle
	 */
	private IMessageFieldAlphanum s21_G00_82_005From(IMessageBlock ctxt){
		IMessageFieldAlphanum s21_G00_82_005 = null;
		// Position 4 holds the reference that pairs a 038/039/040 child with its 037 child.
		s21_G00_82_005 = ctxt == null ? null : (IMessageFieldAlphanum) ctxt.getField(4);
		return s21_G00_82_005;
	}

	@Override
	public IRuleResult run(IMessageBlock context){
		IMessageBlock ctxt = context;
		@SuppressWarnings("unused")
		IMessageBlock root = ctxt;
		// This view is walked by the outer every and again by the inner some for each matching
		// child, so with n children the check can examine up to n×n pairs.
		Iterable<IMessageBlock> s21_G00_82 = ctxt == null ? Collections.<IMessageBlock>emptyList() : Iterables.filter(Iterables.concat(ctxt.getBlock(2)), Predicates.<IMessageBlock>notNull());
		Iterable<IMessageBlock> blocks = ctxt == null ? Collections.<IMessageBlock>emptyList() : Iterables.filter(Iterables.concat(ctxt.getBlock(2)), Predicates.<IMessageBlock>notNull());
		Iterable<IMessageFieldAlphanum> s21_G00_82_002 = Iterables.filter(Iterables.concat(
		Iterables.transform(blocks, new Function<IMessageBlock, IMessageFieldAlphanum>(){
			@Override
			public IMessageFieldAlphanum apply(IMessageBlock arg0){
				return (IMessageFieldAlphanum) arg0.getField(1);
			}}
		)), Predicates.<IMessageFieldAlphanum>notNull());
		Iterable<IMessageBlock> blocksForCode = ctxt == null ? Collections.<IMessageBlock>emptyList() : Iterables.filter(Iterables.concat(ctxt.getBlock(2)), Predicates.<IMessageBlock>notNull());
		Iterable<IMessageFieldAlphanum> s21_G00_82_005 /* Référence réglementaire ou contractuelle */ = Iterables.filter(Iterables.concat(
		Iterables.transform(blocksForCode, new Function<IMessageBlock, IMessageFieldAlphanum>(){
			@Override
			public IMessageFieldAlphanum apply(IMessageBlock arg0){
				return (IMessageFieldAlphanum) arg0.getField(4);
			}}
		)), Predicates.<IMessageFieldAlphanum>notNull());
		IRuleResult ruleResult = null;
		Boolean result = false;
		
		// Worked case: children A(038, ref X) and B(037, ref X) pass. A(039, ref X) with B(037,
		// ref Y) fails, because no 037 child shares ref X. A child whose code is not 038, 039 or
		// 040 evaluates to true, so a context holding only such children passes.
		result =Operators.every(s21_G00_82, new Predicate<IMessageBlock>(){
			@Override
			public boolean apply(final IMessageBlock current){
				boolean result = Operators.in(s21_G00_82_002From(current), Arrays.asList("038", "039", "040")) ? Operators.some(s21_G00_82, new Predicate<IMessageBlock>(){
					@Override
					public boolean apply(final IMessageBlock other){
						// current != other compares object identity, so a child is never matched
						// against itself. A single 037 child with an equal reference is enough to
						// satisfy some.
						boolean result = current != other && Operators.eq(s21_G00_82_002From(other), "037") && Operators.eq(s21_G00_82_005From(current), s21_G00_82_005From(other));
						return result;
					}
				}
				) : true;
				return result;
			}
		}
		);
		
		if(result){
			ruleResult = IRule.SUCCESS;
		} else if(getSubject(context) == null){
			IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		}else{
			// The failure is anchored on the first code field among all the children. That field
			// may belong to a different child than the one missing its 037 partner.
			IMessageField subject = Iterables.getFirst(getSubject(context), null);
			if(subject == null){
				// No child carries a code field, so an empty field of the subject's description is
				// built at the context's first line to give the message a location.
				subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else{
				ruleResult = new RuleFailure(this, subject,context, MESSAGE);
			}
		}

		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity(){
		return ruleCriticity;
	}

	@Override
	public String getCode(){
		return "S21.G00.82.002/CCH-18";
	}

	@Override
	public List<FieldDescription> getUsedData(){
		// Throws instead of listing the fields it reads, so callers must not query this rule's
		// used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor(){
		return deepestAncestor;
	}

}
