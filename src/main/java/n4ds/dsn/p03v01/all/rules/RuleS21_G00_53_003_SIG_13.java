/*
 * Checks one context block: when its alphanumeric field at index 2 holds "32", it climbs three
 * parent levels, takes the child blocks that getBlock(2) returns there, and needs at least one of
 * them to carry "49" in its field at index 4. run does the whole check. getSubject(IMessageBlock)
 * and s21_G00_40_005From each pull one typed field out of a block, and getSubjectBestLineNumber
 * gives a line for reports. A failure becomes a RuleFailure carrying MESSAGE with NOT_BLOCKING
 * criticity; every other outcome returns the shared IRule.SUCCESS. All descriptions are resolved
 * once in the constructor and never change afterwards.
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

public class RuleS21_G00_53_003_SIG_13 implements IRuleWithId, StructureConstants{


	private final RuleCriticity ruleCriticity ;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 366; 
	/**
	 * Text attached to every RuleFailure built in run, whether the reported subject is the real
	 * field or a placeholder.
	 */
	public static final String MESSAGE = "Vous avez indiqué que la vacation est l'unité de mesure de l'activité déclarée. Or, cette unité de mesure n'est admise que si le code complément PCS-ESE de l'indivu est \"49 - dockers avec carte G\".";
	
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	/**
	 * Looks up the block and field descriptions once, by fixed identifiers, so every instance
	 * built on the same accessor holds the same descriptions.
	 */
	public RuleS21_G00_53_003_SIG_13(StandardAccessor modelAccessor) {
		super() ;
		this.context = modelAccessor.getBlockDescription("S21.G00.53") ;
		this.subject = modelAccessor.getFieldDescription("S21.G00.53.003") ;
		this.messageElementFactory = new MessageElementFactory(modelAccessor) ;
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
		
			
		
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;		
	}

	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return context ;
	}

	@Override
	public FieldDescription getSubject() {
		return subject;
	}
	/**
	 * Returns the alphanumeric field at index 2 of the block, or null when the block is null, the
	 * slot is empty, or it holds another field type. The one-element stream folds all of those
	 * cases into orElse(null).
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_53_003 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_53_003Stream = ctxtStream.map(b -> b.getField(2))
								.filter(IMessageFieldAlphanum.class::isInstance)
								.map(IMessageFieldAlphanum.class::cast)
								.filter(Objects::nonNull);
		
		s21_G00_53_003 = s21_G00_53_003Stream.findFirst().orElse(null); 
		return s21_G00_53_003 ;
	}
	/**
	 * Position given to the null-valued placeholder subject that run builds when the real field
	 * cannot be read.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine(); 
	}
	
	/**
	 * Same extraction pattern as getSubject, but for the field at index 4. It is called once per
	 * candidate child block from the predicate in run and returns null for blocks with no
	 * alphanumeric value there.
	 */
	private  IMessageFieldAlphanum s21_G00_40_005From( IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_005 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_005Stream = ctxtStream.map(b->b.getField(4))
															.filter(IMessageFieldAlphanum.class::isInstance)
															.map(IMessageFieldAlphanum.class::cast)
															.filter(Objects::nonNull) ;
		s21_G00_40_005 = s21_G00_40_005Stream.findFirst().orElse(null);

		return s21_G00_40_005 ;

	}
	@Override
	public IRuleResult run(IMessageBlock context) {
		
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt ;
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		// The subject is read here directly rather than through getSubject; this is the value
		// tested against "32".
		Stream<IMessageFieldAlphanum> s21_G00_53_003Stream = ctxtStream.map(b -> b.getField(2))
								.filter(IMessageFieldAlphanum.class::isInstance)
								.map(IMessageFieldAlphanum.class::cast)
								.filter(Objects::nonNull); 
		IMessageFieldAlphanum s21_G00_53_003 = s21_G00_53_003Stream.findFirst().orElse(null) ;
		// A fresh stream is needed because findFirst has already consumed the first one, and a
		// Java stream cannot be traversed twice; the same reason forces the parent walk to be
		// rebuilt from ctxtStream2 below.
		Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		// Each getParent step drops null parents, so a context that sits fewer than three levels
		// deep leaves the stream empty and no child blocks are found.
		Stream<IMessageBlock> _s21_G00_51Stream = ctxtStream1.map(b->b.getParent())
																.filter(Objects::nonNull) ;
		Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_51Stream.map(b->b.getParent())
																													.filter(Objects::nonNull) ;
		Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b->b.getParent())
																													.filter(Objects::nonNull) ;
																													
		// getBlock(2) on the ancestor returns a collection of child blocks, flattened so that
		// every repetition becomes a candidate for the "49" check.
		Stream<IMessageBlock> s21_G00_40Stream = (_s21_G00_30Stream == null) ? Stream.empty() : _s21_G00_30Stream.map(b-> b.getBlock(2))
																 .flatMap(Collection::stream)
																 .filter(Objects::nonNull);
																							
		// Collected into a list because Operators.some takes an Iterable.
		Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
		
		Stream<IMessageBlock> ctxtStream2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_51Stream1 = ctxtStream2.map(b->b.getParent())
																.filter(Objects::nonNull) ;
		Stream<IMessageBlock> _s21_G00_50Stream1 = _s21_G00_51Stream1.map(b->b.getParent())
																													.filter(Objects::nonNull) ;
		Stream<IMessageBlock> _s21_G00_30Stream1 = _s21_G00_50Stream1.map(b->b.getParent())
																													.filter(Objects::nonNull) ;
																													
		Stream<IMessageBlock> _s21_G00_40Stream = (_s21_G00_30Stream1 == null) ? Stream.empty() : _s21_G00_30Stream1.map(b-> b.getBlock(2))
																 .flatMap(Collection::stream)
																 .filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_40_005Stream = _s21_G00_40Stream.map(b->b.getField(4))
															.filter(IMessageFieldAlphanum.class::isInstance)
															.map(IMessageFieldAlphanum.class::cast)
															.filter(Objects::nonNull) ;																										
		Iterable<IMessageFieldAlphanum> s21_G00_40_005 = s21_G00_40_005Stream.collect(Collectors.toList());
		IRuleResult ruleResult = null;
		Boolean result = false;
		// When the unit is "32", at least one S21.G00.40 block must carry the code "49"
		result = BuiltinFunctions.isPresent(s21_G00_53_003) && Operators.eq(s21_G00_53_003, "32") ? (Operators.some(s21_G00_40, new Predicate<IMessageBlock>(){
			@Override
			public boolean test(IMessageBlock block) {
				// RuleS21_G00_53_003_SIG_13.this lets the anonymous predicate reach the enclosing
				// rule's private helper.
				final  boolean result = Operators.eq(RuleS21_G00_53_003_SIG_13.this.s21_G00_40_005From(block), "49") ;
				return result;
			}
		})): true;
		if(result) {
			ruleResult = IRule.SUCCESS ;
		} else {
			// When the subject cannot be read, a field with a null value is built from the subject
			// description and the block's first line, so the failure still points at a location.
			if(this.getSubject(context)==null) {
		   		 final IMessageField<?> subject = messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context))); 
		   		 ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		    	} else { 
		    		ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		    	 }
		}
		return ruleResult;
	}

	/**
	 * Returns NOT_BLOCKING, which the constructor fixes for every instance.
	 */
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.53.003/SIG-13";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
