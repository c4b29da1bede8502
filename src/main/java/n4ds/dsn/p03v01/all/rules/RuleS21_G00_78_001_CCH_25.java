/*
 * Checks one context block and fails it, as a blocking error, when a coded child entry is one of
 * six listed codes but the block it links to carries no field whose leading characters fall
 * between "01" and "37". run collects two lists of child blocks and reads a field from the block
 * three parents up. It applies the check only when that field equals "07", then walks nested child
 * blocks and links each coded entry to a listed block by comparing identifier fields. It stops at
 * the first failure. Private helpers each pull one child list or one alphanumeric field from a
 * block, giving an empty list or null when the block is missing.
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
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_78_001_CCH_25 implements IRuleWithId, StructureConstants {

	/**
	 * Set once in the constructor to BLOCKING and returned by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	
	/**
	 * Block description that run is expected to receive, looked up by its element code.
	 */
	private final BlockDescription context;
	
	/**
	 * Field description used to build a located placeholder field when a failure has no real field
	 * to point at.
	 */
	private final FieldDescription subject;
	
	private final MessageElementFactory messageElementFactory;
   
	
	/**
	 * Identifier returned by getUniqueId.
	 */
	public static final int ID = 46;
	
	public static final String MESSAGE = "Vous avez d\u00E9clar\u00E9 des codes de base assujettie sp\u00E9cifiques aux caisses de cong\u00E9s pay\u00E9s CIBTP sans d\u00E9clarer une affiliation de l'individu \u00E0 une caisse de cong\u00E9s pay\u00E9s CIBTP. Ceci n'est pas admis.";
       
	private  MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	/**
	 * Element codes the rule reads, kept as a public array while getUsedData throws instead of
	 * returning them.
	 */
	public static final String[] USED_DATA= {
		"S20.G00.05.001", "S21.G00.78.001", "S21.G00.30", "S21.G00.50", "S21.G00.51", "S21.G00.40", "S21.G00.40.009", "S21.G00.40.022", "S21.G00.51.010"};
	
	
	/**
	* Builds a rule.
	*/
	public RuleS21_G00_78_001_CCH_25(StandardAccessor modelAccessor) {
		// Both descriptions are resolved from the accessor here, so a rule instance is bound to
		// the model it was built with.
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.78.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor=modelAccessor;
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}
	
	
	public int getUniqueId() {
		return ID;
	}
	
	public List<FieldDescription> getUsedData() {
		// Callers must not ask for used data through this method; it always throws.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return  deepestAncestor;
	}
	
	public BlockDescription getContext() {
		return context;
	}
	
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	
	@Override
	public String getCode() {
		return "S21.G00.78.001/CCH-25";
	}
	
	public FieldDescription getSubject() {
		return subject;
	}
	
	/**
	* Returns all subject occurrences in a context block.
	*/
	private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock ctxt) {
		// The returned Iterable wraps a single stream, so iterator() may be called on it only
		// once; run calls getSubject afresh each time it needs an iterator.
		Iterable<IMessageFieldAlphanum> s21_G00_78_001 = null;
		
		
		// A null block becomes an empty stream, so a null context yields no subjects instead of an
		// exception.
		Stream<IMessageBlock> ctxtStream = (ctxt) == null ? Stream.empty() : Stream.of(ctxt);
				 
		Stream<IMessageBlock> _s21_G00_50Stream = (ctxtStream) == null ? Stream.empty() : (ctxtStream)
		.map(b -> b.getBlock(3))
		.flatMap(Collection::stream)
		.filter(Objects::nonNull);	 
		
		
		Stream<IMessageBlock> _s21_G00_78Stream = (_s21_G00_50Stream)
		.map(b -> b.getBlock(6))
		.flatMap(Collection::stream)
		.filter(Objects::nonNull);	 
		
		
		Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = (_s21_G00_78Stream)
		.map(b -> b.getField(0))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);	 
		
		
		s21_G00_78_001 = (()->s21_G00_78_001Stream.iterator());
		return s21_G00_78_001;
		
	}
	
	/**
	* Returns the first line number of the context block.
	*/
	private int getSubjectBestLineNumber(IMessageBlock ctxt) {
		// Dereferences ctxt directly, so the block must not be null; the result is the block's
		// first line and is used to place placeholder fields.
		int lineNumber = ctxt.getFirstLine();
   
		Stream<IMessageBlock> ctxtStream = (ctxt) == null ? Stream.empty() : Stream.of(ctxt);
		return lineNumber;
	}
	
	@Override
	public IRuleResult run(IMessageBlock block) {
		IMessageBlock rootBlock = (block);
		IRuleResult ruleResult = null;
		// Starts true so that a block with no matching data, or a declaration not coded "07",
		// succeeds.
		Boolean result = true;
		Stream<IMessageBlock> ctxtStream = (block) == null ? Stream.empty() : Stream.of(block);
				 
		Stream<IMessageBlock> s21_G00_50Stream = (ctxtStream) == null ? Stream.empty() : (ctxtStream)
		.map(b -> b.getBlock(3))
		.flatMap(Collection::stream)
		.filter(Objects::nonNull);	 
		
		// Collected into lists because these blocks are iterated again for every nested entry, and
		// a stream could be consumed only once.
		Iterable<IMessageBlock> s21_G00_50 = (s21_G00_50Stream)	
		.collect(Collectors.toList());
		
		
		
		Stream<IMessageBlock> ctxtStream1 = (block) == null ? Stream.empty() : Stream.of(block);
				 
		Stream<IMessageBlock> s21_G00_40Stream = (ctxtStream1) == null ? Stream.empty() : (ctxtStream1)
		.map(b -> b.getBlock(2))
		.flatMap(Collection::stream)
		.filter(Objects::nonNull);	 
		
		Iterable<IMessageBlock> s21_G00_40 = (s21_G00_40Stream)	
		.collect(Collectors.toList());
		
		
		
		Stream<IMessageBlock> ctxtStream2 = (block) == null ? Stream.empty() : Stream.of(block);
				 
		// Three parent hops climb to an ancestor block, and field 0 of that ancestor selects
		// whether the check applies.
		Stream<IMessageBlock> _s21_G00_11Stream = (ctxtStream2)
		.map(b -> b.getParent())
		.filter(Objects::nonNull);	 
		
		
		Stream<IMessageBlock> _s21_G00_06Stream = (_s21_G00_11Stream)
		.map(b -> b.getParent())
		.filter(Objects::nonNull);	 
		
		
		Stream<IMessageBlock> _s20_G00_05Stream = (_s21_G00_06Stream)
		.map(b -> b.getParent())
		.filter(Objects::nonNull);	 
		
		
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = (_s20_G00_05Stream)
		.map(b -> b.getField(0))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);	 
		
		IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream
		.findFirst()
		.orElse(null);
		
		
		
		IMessageFieldAlphanum res = null;
		
		// Only declarations whose ancestor field equals "07" are checked; for any other value
		// result stays true and the rule succeeds.
		if (BuiltinFunctions.isPresent(s20_G00_05_001) && Operators.eq((IMessageField) s20_G00_05_001, "07")) {
			
		
			// Accepted values for the leading part of the linked block's field: "01" through "37"
			// as two-character strings.
			List l = Arrays.asList("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37");
			Iterator<IMessageBlock> blocks_50 = s21_G00_50.iterator();
			
				// The condition reads as hasNext and result, so every loop stops as soon as one
				// failure is recorded.
				while (((!blocks_50.hasNext())==false)&& result) {
					IMessageBlock b_50 = blocks_50.next();
					
					Iterator<IMessageBlock> blocks_51 = ( s21_G00_51From(b_50)).iterator();
					// When the block has no children at index 0, a single null stands in so the
					// inner loop still runs once; the else branch below guards against that null.
					if (!blocks_51.hasNext()) {
						blocks_51 = Arrays.asList((IMessageBlock) null).iterator();
					}
					
					outer:
					while (((!blocks_51.hasNext())==false)&& result) {
						IMessageBlock b_51 = blocks_51.next();
						// Coded entries are read from the outer block, not from b_51, so they are
						// re-walked for each b_51.
						Iterator<IMessageBlock> blocks_78 = ( s21_G00_78From(b_50)).iterator();
						while (((!blocks_78.hasNext())==false)&& result) {
							IMessageBlock b_78 = blocks_78.next();
							
							// Case one: the code is listed and field 5 is present, so field 5
							// itself identifies which index-2 block to check.
							if (Operators.in((IMessageField) s21_G00_78_001From(b_78), Arrays.asList("21", "34", "35", "36", "39", "40")) && BuiltinFunctions.isPresent(s21_G00_78_006From(b_78))) {
								
							
								Iterator<IMessageBlock> blocks_40 = s21_G00_40.iterator();
								
									while (((!blocks_40.hasNext())==false)&& result) {
										IMessageBlock b_40 = blocks_40.next();
										if(Operators.eq((IMessageField) s21_G00_78_006From(b_78), (IMessageField) s21_G00_40_009From(b_40))) {
											
										
											
											// Overwritten for each matching block, but the loop
											// stops at the first false, so a failure found on one
											// match is never undone. With no matching block,
											// result keeps its earlier value. For example, a field
											// reading "38…" fails because "38" is not in l.
											result = BuiltinFunctions.isPresent(s21_G00_40_022From(b_40)) && Operators.in(BuiltinFunctions.substring(s21_G00_40_022From(b_40)==null?null:(String) s21_G00_40_022From(b_40).getValue(),BigDecimal.valueOf(1L),BigDecimal.valueOf(2L)), l);
											}
										
										}
									
								} else {	
									// Case two: the code is listed, field 5 is absent, and a real
									// b_51 exists, so field 2 of b_51 identifies the block to
									// check instead.
									if (b_51 != null && Operators.in((IMessageField) s21_G00_78_001From(b_78), Arrays.asList("21", "34", "35", "36", "39", "40")) && BuiltinFunctions.isAbsent(s21_G00_78_006From(b_78))) {
										
									
										Iterator<IMessageBlock> blocks_40 = s21_G00_40.iterator();
										
											while (((!blocks_40.hasNext())==false)&& result) {
												IMessageBlock b_40 = blocks_40.next();
												if(Operators.eq((IMessageField) s21_G00_51_010From(b_51), (IMessageField) s21_G00_40_009From(b_40))) {
													
												
													
													result = BuiltinFunctions.isPresent(s21_G00_40_022From(b_40)) && Operators.in(BuiltinFunctions.substring(s21_G00_40_022From(b_40)==null?null:(String) s21_G00_40_022From(b_40).getValue(),BigDecimal.valueOf(1L),BigDecimal.valueOf(2L)), l);
													}
												
												}
											
									
									} 
									}
								
								// Sits after both cases so a failure from either records the
								// offending code field; break outer leaves the b_51 loop, and the
								// outer loop ends because result is false.
								if (result==false) {
									res = s21_G00_78_001From(b_78);
									break outer;
									}
								
							}
						
						}
					
				}
			
			
		}
	
		
		
		if ( result )
		{
			ruleResult =  IRule.SUCCESS;
		}
		else if(getSubject(block) == null)
		{
		   // Builds a placeholder field with no value, located at the context block's first line,
		   // so the failure still has a position.
		   IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
		   		   null, new SequentialLocalizer(getSubjectBestLineNumber(block)));
		   ruleResult = new RuleFailure(this, subject, block, MESSAGE);
		}
		else
		{
			IMessageField subject = null;
			// Takes the first code field found under the context block; each getSubject call
			// builds fresh streams, which keeps the two iterator() calls apart.
			subject = (getSubject(block)).iterator().hasNext() ? (IMessageField) (getSubject(block)).iterator().next() : null;
			
			if(subject == null)
			{
				subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(block)));
				ruleResult = new RuleFailure(this, subject, block, MESSAGE);
			}
			else
			{
				// The failure is reported on the code field recorded during the walk, after inList
				// screens it.
				IMessageFieldAlphanum firstErrorsValue = inList( res);
				ruleResult =  new RuleFailure(this, (IMessageField) firstErrorsValue, block, MESSAGE);
			}
		}
		
		
		return ruleResult;
		}
	
	/**
	 * Returns the field only when its value parses to one of the six listed codes. HashSet.add
	 * returns false for a value already in the set: "34" gives false and the field is kept, while
	 * "22" gives true and null is returned. The set is rebuilt on each call, so earlier calls
	 * leave nothing behind.
	 */
	private IMessageFieldAlphanum inList(IMessageFieldAlphanum in) {
		Set<Integer> set = new HashSet<Integer>(Arrays.asList(21,34,35,36,39,40));
		IMessageFieldAlphanum res = null;
		if (in!=null && !set.add(Integer.parseInt((String) in.getValue())))
			res = in;
		
		return res;
	}
	
	/**
	 * Field helpers share one pattern: wrap the block in a stream of zero or one, take one field
	 * by index, keep it only if alphanumeric, and return it or null. This one reads index 8, the
	 * identifier matched against in run.
	 */
	private IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_009 = null;
		
		
		Stream<IMessageBlock> ctxtStream = (ctxt) == null ? Stream.empty() : Stream.of(ctxt);
				 
		Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = (ctxtStream)
		.map(b -> b.getField(8))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);	 
		
		s21_G00_40_009 = s21_G00_40_009Stream
		.findFirst()
		.orElse(null);
		
		return s21_G00_40_009;
		
	}
	
	
	/**
	 * Reads index 20, the field whose leading characters run compares against "01" to "37".
	 */
	private IMessageFieldAlphanum s21_G00_40_022From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_022 = null;
		
		
		Stream<IMessageBlock> ctxtStream = (ctxt) == null ? Stream.empty() : Stream.of(ctxt);
				 
		Stream<IMessageFieldAlphanum> s21_G00_40_022Stream = (ctxtStream)
		.map(b -> b.getField(20))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);	 
		
		s21_G00_40_022 = s21_G00_40_022Stream
		.findFirst()
		.orElse(null);
		
		return s21_G00_40_022;
		
	}
	
	
	
	/**
	 * Returns the children at index 0 as a list, which is empty for a null block.
	 */
	private Iterable<IMessageBlock> s21_G00_41From(IMessageBlock ctxt) {
		Iterable<IMessageBlock> s21_G00_41 = null;
		
		
		Stream<IMessageBlock> ctxtStream = (ctxt) == null ? Stream.empty() : Stream.of(ctxt);
				 
		Stream<IMessageBlock> s21_G00_41Stream = (ctxtStream) == null ? Stream.empty() : (ctxtStream)
		.map(b -> b.getBlock(0))
		.flatMap(Collection::stream)
		.filter(Objects::nonNull);	 
		
		s21_G00_41 = (s21_G00_41Stream)	
		.collect(Collectors.toList());
		
		return s21_G00_41;
		
	}
	
	
	/**
	 * Reads index 20 of the given block through the same null-tolerant pattern.
	 */
	private IMessageFieldAlphanum s21_G00_41_023From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_41_023 = null;
		
		
		Stream<IMessageBlock> ctxtStream = (ctxt) == null ? Stream.empty() : Stream.of(ctxt);
				 
		Stream<IMessageFieldAlphanum> s21_G00_41_023Stream = (ctxtStream)
		.map(b -> b.getField(20))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);	 
		
		s21_G00_41_023 = s21_G00_41_023Stream
		.findFirst()
		.orElse(null);
		
		return s21_G00_41_023;
		
	}
	
	
	
	/**
	 * Returns the children at index 0 of the outer block; run substitutes a single null when this
	 * list is empty.
	 */
	private Iterable<IMessageBlock> s21_G00_51From(IMessageBlock ctxt) {
		Iterable<IMessageBlock> s21_G00_51 = null;
		
		
		Stream<IMessageBlock> ctxtStream = (ctxt) == null ? Stream.empty() : Stream.of(ctxt);
				 
		Stream<IMessageBlock> s21_G00_51Stream = (ctxtStream) == null ? Stream.empty() : (ctxtStream)
		.map(b -> b.getBlock(0))
		.flatMap(Collection::stream)
		.filter(Objects::nonNull);	 
		
		s21_G00_51 = (s21_G00_51Stream)	
		.collect(Collectors.toList());
		
		return s21_G00_51;
		
	}
	
	
	/**
	 * Reads index 2, the identifier run uses in case two to find the linked block.
	 */
	private IMessageFieldAlphanum s21_G00_51_010From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_51_010 = null;
		
		
		Stream<IMessageBlock> ctxtStream = (ctxt) == null ? Stream.empty() : Stream.of(ctxt);
				 
		Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = (ctxtStream)
		.map(b -> b.getField(2))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);	 
		
		s21_G00_51_010 = s21_G00_51_010Stream
		.findFirst()
		.orElse(null);
		
		return s21_G00_51_010;
		
	}
	
	
	
	/**
	 * Returns the coded entries, taken from the children at index 6.
	 */
	private Iterable<IMessageBlock> s21_G00_78From(IMessageBlock ctxt) {
		Iterable<IMessageBlock> s21_G00_78 = null;
		
		
		Stream<IMessageBlock> ctxtStream = (ctxt) == null ? Stream.empty() : Stream.of(ctxt);
				 
		Stream<IMessageBlock> s21_G00_78Stream = (ctxtStream) == null ? Stream.empty() : (ctxtStream)
		.map(b -> b.getBlock(6))
		.flatMap(Collection::stream)
		.filter(Objects::nonNull);	 
		
		s21_G00_78 = (s21_G00_78Stream)	
		.collect(Collectors.toList());
		
		return s21_G00_78;
		
	}
	
	
	/**
	 * Reads index 0, the code tested against the six listed values.
	 */
	private IMessageFieldAlphanum s21_G00_78_001From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_78_001 = null;
		
		
		Stream<IMessageBlock> ctxtStream = (ctxt) == null ? Stream.empty() : Stream.of(ctxt);
				 
		Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = (ctxtStream)
		.map(b -> b.getField(0))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);	 
		
		s21_G00_78_001 = s21_G00_78_001Stream
		.findFirst()
		.orElse(null);
		
		return s21_G00_78_001;
		
	}
	
	
	/**
	 * Reads index 5, whose presence or absence decides which identifier run uses to find the
	 * linked block.
	 */
	private IMessageFieldAlphanum s21_G00_78_006From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_78_006 = null;
		
		
		Stream<IMessageBlock> ctxtStream = (ctxt) == null ? Stream.empty() : Stream.of(ctxt);
				 
		Stream<IMessageFieldAlphanum> s21_G00_78_006Stream = (ctxtStream)
		.map(b -> b.getField(5))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);	 
		
		s21_G00_78_006 = s21_G00_78_006Stream
		.findFirst()
		.orElse(null);
		
		return s21_G00_78_006;
		
	}
}
