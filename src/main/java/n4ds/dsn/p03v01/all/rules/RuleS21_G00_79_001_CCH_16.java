/*
 * Validates one S21.G00.78 block: when its first field equals "31", no two distinct S21.G00.79
 * child blocks may share a first-field value among "10" to "16" or "24". The validation engine
 * calls run with the S21.G00.78 block as context, and run returns IRule.SUCCESS or a RuleFailure.
 * On failure, the failure is attached to the first child S21.G00.79.001 field if one exists.
 * Otherwise a field is created and placed at the context block's first line. The private helpers
 * share no state; each re-reads the block tree from the block it is given.
 */
package n4ds.dsn.p03v01.all.rules;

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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Rule with fixed id 501 and code "S21.G00.79.001/CCH-16", whose failures are BLOCKING.
 */
public class RuleS21_G00_79_001_CCH_16 implements IRuleWithId, StructureConstants{
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Unique numeric id returned by getUniqueId.
	 */
	public static final int ID=501;
	/**
	 * Failure text; run repeats the same literal instead of reading this constant.
	 */
	public static final String MESSAGE = "Vous avez d\u00e9clar\u00e9 plusieurs blocs \"Composants de base assujettie - S21.G00.79\" de types identiques pour au moins une des valeurs suivantes \"10\", \"11\", \"12\", \"13\", \"14\", \"15\" ou \"16\" au sein d'un m\u00eame bloc \"Base assujettie - S21.G00.78\" pour lequel la rubrique \"Code de base assujettie - S21.G00.78.001\" est aliment\u00e9e avec la valeur \"31 - El\u00e9ments de cotisation Pr\u00e9voyance, Sant\u00e9, retraite suppl\u00e9mentaire\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Resolves the context block description (S21.G00.78) and the subject field description
	 * (S21.G00.79.001) once through the accessor, so run only handles message instances.
	 */
	public RuleS21_G00_79_001_CCH_16(final StandardAccessor modelAccessor){
		context=modelAccessor.getBlockDescription("S21.G00.78");
		subject=modelAccessor.getFieldDescription("S21.G00.79.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor=modelAccessor.getFieldDescription("S21.G00.78");
		ruleCriticity=RuleCriticity.BLOCKING;
	}

	public int getUniqueId(){
		return ID;
	}
	public BlockDescription getContext() {
		return this.context;
	}
	public FieldDescription getSubject() {
		return this.subject;
	}
	/**
	 * Returns the first field of each S21.G00.79 child, keeping only alphanumeric fields. The
	 * children come from the collection at block index 0, with null entries dropped.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context){
		final IMessageBlock ctxt=context;
		Iterable<IMessageFieldAlphanum> s21_G00_79_001=null;
		Stream<IMessageBlock> ctxtStream=ctxt==null?Stream.empty():Stream.of(ctxt);
		final Stream<IMessageBlock> _s21_G00_79Stream=ctxtStream==null?Stream.empty():ctxtStream.map(b->b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_79_001Stream=_s21_G00_79Stream.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// The Iterable is bound to a single stream, so its iterator can be taken only once; run
		// therefore calls getSubject again for each use.
		s21_G00_79_001=s21_G00_79_001Stream::iterator;
		return s21_G00_79_001;
	}
	/**
	 * Line used to place a synthesized subject field when the context holds no S21.G00.79.001
	 * value.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context){
		final IMessageBlock ctxt=context;
		int lineNumber=ctxt.getFirstLine();
		Stream<IMessageBlock> ctxtStream=ctxt==null?Stream.empty():Stream.of(ctxt);
		return lineNumber;
	}
	/**
	 * Reads the first field of one S21.G00.79 block if it is alphanumeric, otherwise null; it is
	 * called twice per code inside the pairwise check.
	 */
	private IMessageFieldAlphanum s21_G00_79_001From(final IMessageBlock ctxt){
		IMessageFieldAlphanum s21_G00_79_001=null;
		Stream<IMessageBlock> ctxtStream=ctxt==null?Stream.empty():Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_79_001Stream=ctxtStream.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_79_001=s21_G00_79_001Stream.findFirst().orElse(null);
		return s21_G00_79_001;
	}
	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock ctxt=context;
		IMessageBlock root=ctxt;
		Stream<IMessageBlock> ctxtStream=ctxt==null?Stream.empty():Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_78_001Stream=ctxtStream.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// The parent code is the context's first field, or null when that field is absent or not
		// alphanumeric.
		final IMessageFieldAlphanum s21_G00_78_001=s21_G00_78_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1=ctxt==null?Stream.empty():Stream.of(ctxt);
		final Stream<IMessageBlock> s21_G00_79Stream=ctxtStream1==null?Stream.empty():ctxtStream1.map(b->b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		// Collected into a list because the nested every calls walk it once for each outer block,
		// and a stream can be consumed only once.
		Iterable<IMessageBlock> s21_G00_79=(Iterable<IMessageBlock>)s21_G00_79Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream2=ctxt==null?Stream.empty():Stream.of(ctxt);
		final Stream<IMessageBlock> _s21_G00_79Stream=ctxtStream2==null?Stream.empty():ctxtStream2.map(b->b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_79_001Stream=_s21_G00_79Stream.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_79_001=(Iterable<IMessageFieldAlphanum>)s21_G00_79_001Stream.collect(Collectors.toList());
		IRuleResult ruleResult=null;
		Boolean result=false;
		// When the parent code is not "31", the rule passes without examining the children.
		result=Operators.eq((IMessageField)s21_G00_78_001,"31")?Operators.every(s21_G00_79,new Predicate<IMessageBlock>(){
			@Override
			public boolean test(final IMessageBlock outerBlock) {
				boolean result=Operators.every(s21_G00_79,new Predicate<IMessageBlock>(){
					@Override
					public boolean test(final IMessageBlock innerBlock) {
						// For each code the clause reads "if outer has the code, inner must not".
						// Example: two children both valued "11" give eq(outer, "11") true and
						// neq(inner, "11") false, so the pair fails. Children valued "10" and "11"
						// pass every clause. The identity test skips comparing a block with
						// itself.
						boolean result=outerBlock!=innerBlock?(!Operators.eq((IMessageField)s21_G00_79_001From(outerBlock),"10")||Operators.neq((IMessageField)s21_G00_79_001From(innerBlock),"10")) && (!Operators.eq((IMessageField)s21_G00_79_001From(outerBlock),"11")||Operators.neq((IMessageField)s21_G00_79_001From(innerBlock),"11")) && (!Operators.eq((IMessageField)s21_G00_79_001From(outerBlock),"12")||Operators.neq((IMessageField)s21_G00_79_001From(innerBlock),"12")) && (!Operators.eq((IMessageField)s21_G00_79_001From(outerBlock),"13")||Operators.neq((IMessageField)s21_G00_79_001From(innerBlock),"13")) && (!Operators.eq((IMessageField)s21_G00_79_001From(outerBlock),"14")||Operators.neq((IMessageField)s21_G00_79_001From(innerBlock),"14")) && (!Operators.eq((IMessageField)s21_G00_79_001From(outerBlock),"15")||Operators.neq((IMessageField)s21_G00_79_001From(innerBlock),"15")) && (!Operators.eq((IMessageField)s21_G00_79_001From(outerBlock),"16")||Operators.neq((IMessageField)s21_G00_79_001From(innerBlock),"16")) && (!Operators.eq((IMessageField)s21_G00_79_001From(outerBlock),"24")||Operators.neq((IMessageField)s21_G00_79_001From(innerBlock),"24")):true;
						return result;
					}
				});
				return result;
			}
		}):true;
		// A failure must carry a subject field. The code prefers a real S21.G00.79.001 field and
		// otherwise builds one at the context's first line.
		if(result){
			ruleResult=IRule.SUCCESS;
		} else {
			if(this.getSubject(context)==null){
				IMessageField<?> subject=(IMessageField)messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult=new RuleFailure(this, (IMessageField)subject, context,"Vous avez d\u00e9clar\u00e9 plusieurs blocs \"Composants de base assujettie - S21.G00.79\" de types identiques pour au moins une des valeurs suivantes \"10\", \"11\", \"12\", \"13\", \"14\", \"15\" ou \"16\" au sein d'un m\u00eame bloc \"Base assujettie - S21.G00.78\" pour lequel la rubrique \"Code de base assujettie - S21.G00.78.001\" est aliment\u00e9e avec la valeur \"31 - El\u00e9ments de cotisation Pr\u00e9voyance, Sant\u00e9, retraite suppl\u00e9mentaire\". Ceci n'est pas admis.");
			} else {
				// Takes the first child S21.G00.79.001 field; each getSubject call builds a fresh
				// stream, so the hasNext and next calls do not share an iterator.
				IMessageField<?> subject=this.getSubject(context).iterator().hasNext()?this.getSubject(context).iterator().next():null;
				if(subject==null){
					subject=(IMessageField)messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
					ruleResult=new RuleFailure(this, (IMessageField)subject, context,"Vous avez d\u00e9clar\u00e9 plusieurs blocs \"Composants de base assujettie - S21.G00.79\" de types identiques pour au moins une des valeurs suivantes \"10\", \"11\", \"12\", \"13\", \"14\", \"15\" ou \"16\" au sein d'un m\u00eame bloc \"Base assujettie - S21.G00.78\" pour lequel la rubrique \"Code de base assujettie - S21.G00.78.001\" est aliment\u00e9e avec la valeur \"31 - El\u00e9ments de cotisation Pr\u00e9voyance, Sant\u00e9, retraite suppl\u00e9mentaire\". Ceci n'est pas admis.");
				} else {
					ruleResult=new RuleFailure(this, (IMessageField)subject, context,"Vous avez d\u00e9clar\u00e9 plusieurs blocs \"Composants de base assujettie - S21.G00.79\" de types identiques pour au moins une des valeurs suivantes \"10\", \"11\", \"12\", \"13\", \"14\", \"15\" ou \"16\" au sein d'un m\u00eame bloc \"Base assujettie - S21.G00.78\" pour lequel la rubrique \"Code de base assujettie - S21.G00.78.001\" est aliment\u00e9e avec la valeur \"31 - El\u00e9ments de cotisation Pr\u00e9voyance, Sant\u00e9, retraite suppl\u00e9mentaire\". Ceci n'est pas admis.");
				}
			}
		}
		return ruleResult;
	}
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	@Override
	public String getCode(){
		return "S21.G00.79.001/CCH-16";
	}
	@SuppressWarnings("unchecked")
	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException, so callers must not ask this rule for its
		// used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
