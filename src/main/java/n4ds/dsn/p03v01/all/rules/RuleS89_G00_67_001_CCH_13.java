/*
 * Checks an S89.G00.67 block: if its S89.G00.67.001 value is filled, it must equal the
 * S21.G00.30.001 field of at least one block reached from the context block's parent, and
 * otherwise a blocking failure is reported. The constructor fixes the descriptions, criticity and
 * factory from the StandardAccessor, and the engine-facing getters return them. run reads field 0
 * of the context block, walks parent → getBlock(3) → getBlock(1) → getBlock(6) to gather candidate
 * blocks, and compares each candidate through s21_G00_30_001From. On failure, getSubject(context)
 * and getSubjectBestLineNumber choose the field the RuleFailure points at.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS89_G00_67_001_CCH_13 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * getUniqueId returns ID, and every RuleFailure this rule builds carries MESSAGE as its text.
	 */
	public static final int ID = 577;
	public static final String MESSAGE = "Vous avez renseigné un Numéro d'Inscription au Répertoire différent de celui déclaré dans la rubrique \"Numéro d'inscription au répertoire - S21.G00.30.001\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	/**
	 * Resolves the block and field descriptions once by their string codes. run and getSubject
	 * assume the block passed in is an S89.G00.67 block, so that field index 0 holds the checked
	 * value.
	 */
	public RuleS89_G00_67_001_CCH_13(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S89.G00.67");
		this.subject = modelAccessor.getFieldDescription("S89.G00.67.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// The deepest ancestor is resolved as S20.G00.05, whereas the other rules in this document
		// use S89.G00.67 itself.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}
	
	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return this.context;
	}

	public FieldDescription getSubject() {
		return this.subject;
	}
	
	/**
	 * Returns field 0 of the block when it is an IMessageFieldAlphanum, and null otherwise; a null
	 * block or a field of another type also gives null. run relies on that null to decide whether
	 * the failure needs a newly built field.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		    
		IMessageFieldAlphanum s89_G00_67_001 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s89_G00_67_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s89_G00_67_001 = s89_G00_67_001Stream.findFirst().orElse(null);
		
	    return s89_G00_67_001;	}
	
	/**
	 * Gives the line used to locate a built field; the block must not be null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * Does the same extraction as getSubject on one candidate block: field 0 as an alphanumeric
	 * field, or null.
	 */
	private IMessageFieldAlphanum s21_G00_30_001From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_30_001 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s21_G00_30_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_30_001 = s21_G00_30_001Stream.findFirst().orElse(null);
		return s21_G00_30_001;
	}
	
	@Override
	public IRuleResult run(IMessageBlock context) {
		
		IMessageBlock ctxt = context;
		    IMessageBlock root = ctxt;
		     // Wrapping the context in a zero- or one-element stream makes a null context yield no
		     // value instead of throwing a NullPointerException.
		     Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		
		    Stream<IMessageFieldAlphanum> s89_G00_67_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		    IMessageFieldAlphanum s89_G00_67_001 = s89_G00_67_001Stream.findFirst().orElse(null);
		
		    Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		
		    // Walks from the context's parent through every block in its getBlock(3) list, then
		    // every block in their getBlock(1) lists, then every getBlock(6) block, dropping null
		    // entries at each level. For example, a parent with two getBlock(3) blocks, each
		    // holding one getBlock(1) block that has three getBlock(6) blocks, gives six
		    // candidates.
		    Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
		    Stream<IMessageBlock> _s21_G00_06Stream = _s20_G00_05Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		    Stream<IMessageBlock> s21_G00_30Stream = (_s21_G00_11Stream == null ? Stream.empty() : _s21_G00_11Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull));
		    // The candidates are collected into a list because a Java stream can be consumed only
		    // once, and Operators.some must iterate them.
		    Iterable<IMessageBlock> s21_G00_30 = s21_G00_30Stream.collect(Collectors.toList());
		
		    Stream<IMessageBlock> ctxtStream2 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		
		    Stream<IMessageBlock> _s20_G00_05Stream1 = ctxtStream2.map(b -> b.getParent()).filter(Objects::nonNull);
		    Stream<IMessageBlock> _s21_G00_06Stream1 = _s20_G00_05Stream1.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		    Stream<IMessageBlock> _s21_G00_11Stream1 = _s21_G00_06Stream1.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		    Stream<IMessageBlock> _s21_G00_30Stream = (_s21_G00_11Stream1 == null ? Stream.empty() : _s21_G00_11Stream1.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull));
		    Stream<IMessageFieldAlphanum> s21_G00_30_001Stream = _s21_G00_30Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		    Iterable<IMessageFieldAlphanum> s21_G00_30_001 = s21_G00_30_001Stream.collect(Collectors.toList());
		
		    IRuleResult ruleResult = null;
		Boolean result = false;
				// An absent S89.G00.67.001 passes outright. A present one passes only when at
				// least one candidate block's field 0 is equal to it under Operators.eq.
				result = (BuiltinFunctions.isPresent(s89_G00_67_001) ? Operators.some(s21_G00_30, new Predicate<IMessageBlock>() {
			      @Override
			      public boolean test(IMessageBlock element) {
			    	  // Both operands are cast to IMessageField so that Operators.eq compares them
			    	  // as message fields; a candidate without an alphanumeric field 0 is passed
			    	  // as null.
			    	  boolean result = Operators.eq((IMessageField) s89_G00_67_001, (IMessageField)s21_G00_30_001From(element));
			          return result;
			      }
			    }) : true);
		
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject(context) == null) {
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}
	
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S89.G00.67.001/CCH-13";
	}

	/**
	 * Always throws UnsupportedOperationException, so callers cannot get this rule's input list
	 * from it.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
