/*
 * Checks, inside one S21.G00.11 block, that its S21.G00.82 child blocks come in matching pairs.
 * Every child whose code field is "065" needs another child coded "066" whose second and third
 * fields are equal to its own, and every "066" child needs a "065" partner in the same way. run
 * collects the children at block index 2, tests each one with Operators.every and nested
 * Operators.some searches, and returns IRule.SUCCESS or a RuleFailure carrying MESSAGE. The
 * remaining getters give callers the rule's id, code, criticity and model descriptions.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_82_002_CCH_22 implements IRuleWithId,StructureConstants {
	
	/**
	 * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	/**
	 * Description of block S21.G00.11, the block that run receives as its context.
	 */
	private final BlockDescription context;
	/**
	 * Description of field S21.G00.82.002. A failure uses its qualified id to build a placeholder
	 * field when no real code field can be reported.
	 */
	private final FieldDescription subject;
	// Backtrack reference
	private final MessageElementDescription deepestAncestor;
	// Rule data provider
	private final MessageElementFactory messageElementFactory;
	private final StandardAccessor modelAccessor;

	/**
	 * Every description is looked up once here by its identifier, so each call to run reuses the
	 * same objects.
	 */
	public RuleS21_G00_82_002_CCH_22(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.11");
		this.subject = modelAccessor.getFieldDescription("S21.G00.82.002");
		// Built from the same accessor. It is used only on failure, to create placeholder subject
		// fields.
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
		ruleCriticity = RuleCriticity.BLOCKING;
	}
	
	/**
	 * Constant id returned by getUniqueId.
	 */
	public static final int ID = 524;
	
	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() { return this.context;}
	public FieldDescription getSubject() { return this.subject;}
				/**
				 * Yields the code field (index 1) of each child block at index 2, skipping
				 * children whose field is missing or not alphanumeric. The returned Iterable wraps
				 * the iterator of a single stream, so it can be walked only once. That is why each
				 * pass calls this method again.
				 */
				private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
		
		
				
				
				
				
					IMessageBlock ctxt = (IMessageBlock) context;
				    
					Iterable<IMessageFieldAlphanum> s21_G00_82_002 = null;
					// For each s21_G00_82 (1/n)
					Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
					// That wraps for quantified node.
					Stream<IMessageBlock> _s21_G00_82Stream = (ctxtStream == null ) ? Stream.empty() : ctxtStream
						.map((b) -> b.getBlock(2))
						.flatMap(Collection::stream)
						.filter(Objects::nonNull);
					// That wraps for quantified node.
					Stream<IMessageFieldAlphanum> s21_G00_82_002Stream = _s21_G00_82Stream
						.map((b) -> b.getField(1))
						.filter(IMessageFieldAlphanum.class::isInstance)
						.map(IMessageFieldAlphanum.class::cast)
						.filter(Objects::nonNull);
					s21_G00_82_002 = s21_G00_82_002Stream::iterator;
				    return s21_G00_82_002;
				}
			
												
												/**
												 * Returns the context block's first line. It is used
												 * to place a placeholder subject when no code field
												 * can be reported.
												 */
												private int getSubjectBestLineNumber(IMessageBlock context) {
										    		
													IMessageBlock ctxt = (IMessageBlock) context;
										    		int lineNumber = ctxt.getFirstLine();
									    			
									    			
									    		// For each s21_G00_82 (1/n)
									    			Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
									    			
									    			return lineNumber;
									    			}
									    		
									    	/**
									    	 * Reads the code field (index 1) of one S21.G00.82
									    	 * block. It returns null when the block is null, or
									    	 * when the field is absent or not alphanumeric.
									    	 */
									    	private IMessageFieldAlphanum s21_G00_82_002From(IMessageBlock ctxt) {
									 	    	IMessageFieldAlphanum s21_G00_82_002 = null;
										    	// For each s21_G00_82 (1/n)
										    	Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
										    	Stream<IMessageFieldAlphanum> s21_G00_82_002Stream = 
										    	     ctxtStream
										    	     .map((b) -> b.getField(1))
										    	     .filter(IMessageFieldAlphanum.class::isInstance)
													 .map(IMessageFieldAlphanum.class::cast)
													 .filter(Objects::nonNull);
										    	s21_G00_82_002 = s21_G00_82_002Stream.findFirst().orElse(null);
										    	return s21_G00_82_002;
										    }
									    	/**
									    	 * Reads field index 2 of one S21.G00.82 block as a
									    	 * date field, or null when the block is null or the
									    	 * field is absent or not a date.
									    	 */
									    	private IMessageFieldDate s21_G00_82_003From(IMessageBlock ctxt) {
									 	    	IMessageFieldDate s21_G00_82_003 = null;
										    	// For each s21_G00_82 (1/n)
										    	Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
										    	Stream<IMessageFieldDate> s21_G00_82_003Stream = 
										    	     ctxtStream
										    	     .map((b) -> b.getField(2))
										    	     .filter(IMessageFieldDate.class::isInstance)
													 .map(IMessageFieldDate.class::cast)
													 .filter(Objects::nonNull);
										    	s21_G00_82_003 = s21_G00_82_003Stream.findFirst().orElse(null);
										    	return s21_G00_82_003;
										    }
									    	/**
									    	 * Reads field index 3 as a date field in the same way,
									    	 * with null for a null block or a missing or non-date
									    	 * field.
									    	 */
									    	private IMessageFieldDate s21_G00_82_004From(IMessageBlock ctxt) {
									 	    	IMessageFieldDate s21_G00_82_004 = null;
										    	// For each s21_G00_82 (1/n)
										    	Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
										    	Stream<IMessageFieldDate> s21_G00_82_004Stream = 
										    	     ctxtStream
										    	     .map((b) -> b.getField(3))
										    	     .filter(IMessageFieldDate.class::isInstance)
													 .map(IMessageFieldDate.class::cast)
													 .filter(Objects::nonNull);
										    	s21_G00_82_004 = s21_G00_82_004Stream.findFirst().orElse(null);
										    	return s21_G00_82_004;
										    }
										/**
										 * Takes the S21.G00.11 block and passes only if every
										 * S21.G00.82 child has a partner as described below.
										 */
										@Override
								public IRuleResult run(IMessageBlock context) {
														
														
										
										IMessageBlock ctxt = (IMessageBlock) context;
										IMessageBlock root = (IMessageBlock) ctxt;
										
										// For each s21_G00_82 (1/n)
										Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
										// That wraps for quantified node.
										Stream<IMessageBlock> s21_G00_82Stream = (ctxtStream == null ) ? Stream.empty() : ctxtStream
											.map((b) -> b.getBlock(2))
											.flatMap(Collection::stream)
											.filter(Objects::nonNull);
										// Collected into a list because it is walked once by the
										// outer every and again by each inner some call, which a
										// single stream could not serve.
										Iterable<IMessageBlock> s21_G00_82 = s21_G00_82Stream.collect(Collectors.toList());
										// For each s21_G00_82 (1/n)
										Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
										// That wraps for quantified node.
										Stream<IMessageBlock> _s21_G00_82Stream = (ctxtStream1 == null ) ? Stream.empty() : ctxtStream1
											.map((b) -> b.getBlock(2))
											.flatMap(Collection::stream)
											.filter(Objects::nonNull);
										// That wraps for quantified node.
										Stream<IMessageFieldAlphanum> s21_G00_82_002Stream = _s21_G00_82Stream
											.map((b) -> b.getField(1))
											.filter(IMessageFieldAlphanum.class::isInstance)
											.map(IMessageFieldAlphanum.class::cast)
											.filter(Objects::nonNull);
										Iterable<IMessageFieldAlphanum> s21_G00_82_002 = s21_G00_82_002Stream.collect(Collectors.toList());
										// For each s21_G00_82 (1/n)
										Stream<IMessageBlock> ctxtStream2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
										// That wraps for quantified node.
										Stream<IMessageBlock> _s21_G00_82Stream1 = (ctxtStream2 == null ) ? Stream.empty() : ctxtStream2
											.map((b) -> b.getBlock(2))
											.flatMap(Collection::stream)
											.filter(Objects::nonNull);
										// That wraps for quantified node.
										Stream<IMessageFieldDate> s21_G00_82_003Stream = _s21_G00_82Stream1
											.map((b) -> b.getField(2))
											.filter(IMessageFieldDate.class::isInstance)
											.map(IMessageFieldDate.class::cast)
											.filter(Objects::nonNull);
										Iterable<IMessageFieldDate> s21_G00_82_003 = s21_G00_82_003Stream.collect(Collectors.toList());
										// For each s21_G00_82 (1/n)
										Stream<IMessageBlock> ctxtStream3 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
										// That wraps for quantified node.
										Stream<IMessageBlock> _s21_G00_82Stream2 = (ctxtStream3 == null ) ? Stream.empty() : ctxtStream3
											.map((b) -> b.getBlock(2))
											.flatMap(Collection::stream)
											.filter(Objects::nonNull);
										// That wraps for quantified node.
										Stream<IMessageFieldDate> s21_G00_82_004Stream = _s21_G00_82Stream2
											.map((b) -> b.getField(3))
											.filter(IMessageFieldDate.class::isInstance)
											.map(IMessageFieldDate.class::cast)
											.filter(Objects::nonNull);
										Iterable<IMessageFieldDate> s21_G00_82_004 = s21_G00_82_004Stream.collect(Collectors.toList());
										
										IRuleResult ruleResult = null;
										Boolean result = false;
										// Worked case: children A(065, d1, d2) and B(066, d1, d2)
										// each find the other, so the rule passes. If B's third
										// field were d3, neither finds a partner and the rule
										// fails. The pairing is not one-to-one, so two "065"
										// children can share a single "066" partner.
										result = Operators.every(s21_G00_82,
												
												new Predicate<IMessageBlock>() {
						
							public boolean test(final IMessageBlock block) {
								
								
							
										
								// Two implications joined by &&. A child whose code is neither
								// "065" nor "066" takes both ": true" branches and always passes.
								boolean result = (
									((Operators.eq(s21_G00_82_002From(block), "065")) ? (
									Operators.some(s21_G00_82,
									
									new Predicate<IMessageBlock>() {
					
						public boolean test(final IMessageBlock other) {
							
							
						
							
							// The != compares references, so a child is never counted as its own
							// partner. The partner must carry the opposite code "066", and both
							// date fields must match through Operators.eq.
							boolean result = (
									block != other
										&&
											Operators.eq(s21_G00_82_002From(other), "066")
										&& 		
											Operators.eq(s21_G00_82_003From(block), s21_G00_82_003From(other))
										&& 		
											Operators.eq(s21_G00_82_004From(block), s21_G00_82_004From(other))		);
							return result;
						}
						
					})
											) : (true)
								)
										&&
											(
									(Operators.eq(s21_G00_82_002From(block), "066")) ? (
									Operators.some(s21_G00_82,
									
									new Predicate<IMessageBlock>() {
					
						public boolean test(final IMessageBlock other) {
							
							
						
							
							// Mirror of the search above: a "066" child needs a different child
							// coded "065" with equal fields at index 2 and index 3.
							boolean result = (
									block != other
										&&
											Operators.eq(s21_G00_82_002From(other), "065")
										&&
											Operators.eq(s21_G00_82_003From(block), s21_G00_82_003From(other))
										&& 		
											Operators.eq(s21_G00_82_004From(block), s21_G00_82_004From(other))		);
							return result;
						}
						
					})
											) : (true)
								)		);	
								return result;
							}
					
						});
								// A single unmatched child is enough to make result false.
								if (result) {
									ruleResult = IRule.SUCCESS;
								} else {											
										// There is no field to date fail message. Put null to make message constructor happy.
										if (getSubject(context) == null) {
											// Placeholder with a null value, localized at the
											// context's first line through SequentialLocalizer.
											IMessageField<?> subject = (IMessageField<?>) messageElementFactory.
											createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
											ruleResult = new RuleFailure((IRule) this, (IMessageField<?>) subject, context, 
													MESSAGE);
								} else {
									
						// Each getSubject call builds a fresh stream, so calling it twice here is
						// needed. The subject is the first code field in child order, or null when
						// no child has an alphanumeric code field.
						IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
						if (subject == null) {
							
							
							// When no code field exists, the failure points at a null-valued field
							// built from the subject description instead.
							subject = (IMessageField<?>) messageElementFactory.
								createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
							ruleResult = new RuleFailure((IRule) this, (IMessageField<?>) subject, context, 
								MESSAGE);
						} else {
							// The reported field is the first code field found, which may belong
							// to a child other than the one that failed the pairing check.
							ruleResult = new RuleFailure((IRule) this, (IMessageField<?>) subject, context, 
										MESSAGE);
									}
										}}
								return ruleResult;	
							}
		
		
		/**
		 * French failure text covering both directions: a "065" block declared without a "066"
		 * block, or a "066" block declared without a "065" block.
		 */
		public static final String MESSAGE = "Vous n'avez pas déclaré un autre bloc \"Cotisation établissement - S21.G00.82\" avec la valeur \"066 - Contribution OETH nette\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\", alors que vous avez déclaré un bloc \"Cotisation établissement - S21.G00.82\" avec la valeur \"065 - Contribution OETH brute avant déductions\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\".\n" +
"Ou inversement, vous n'avez pas déclaré un autre bloc \"Cotisation établissement - S21.G00.82\" avec la valeur \"065 - Contribution OETH brute avant déductions\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\", alors que vous avez déclaré un bloc \"Cotisation établissement - S21.G00.82\" avec la valeur \"066 - Contribution OETH nette\" au niveau de la rubrique \"Code de cotisation - S21.G00.82.002\".\n" +
"Ceci n'est pas admis.";
		
	
		/**
		 * Always returns the BLOCKING value set in the constructor.
		 */
		public RuleCriticity getCriticity() {
			return ruleCriticity;
		}
		
		@Override
		public String getCode() {
			// Rule code reported to callers: the subject field's id followed by the check name.
			return "S21.G00.82.002/CCH-22";
		}
		
		/**
		 * Callers must not use this method, because it always throws
		 * UnsupportedOperationException.
		 */
		public List<FieldDescription> getUsedData() {
			throw new UnsupportedOperationException("shouldn't be used");
		}
		
		/**
		 * Returns the description looked up from "S21.G00.11" in the constructor.
		 */
		public MessageElementDescription getDeepestAncestor() { return this.deepestAncestor;}
	
}
