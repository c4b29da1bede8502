/*
 * Implements a non-blocking validation rule, coded S21.G00.65.001/SIG-11 with id 454, that checks
 * one S21.G00.30 message block. run climbs three parent levels to read field index 0 of the
 * S20.G00.05 ancestor, and checks the block's children only when that field equals "01". The check
 * covers every S21.G00.40 child, and every S21.G00.65 block under it whose field index 0 is "507"
 * or "602". For each such block, some S21.G00.51 block under the context must carry "019" or "025"
 * in field index 3. That same S21.G00.51 block must also hold, in field index 2, the S21.G00.40
 * block's field index 8. The private ...From helpers each read one field or child list of a given
 * block, and a failure names the first S21.G00.65.001 field found, or a placeholder positioned at
 * the context's first line.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Dans une DSN mensuelle, vous avez déclaré une suspension de contrat au motif "507 - chômage intempéries" ou
 * "602 - chômage sans rupture de contrat" sans renseigner au moins un type de rémunération
 * "019 - Heures d'activité partielle" ou "025 - Heures correspondant à du chômage intempéries" en rubrique
 * "Type - S21.G00.51.011".<br/>
 * Ceci n'est pas admis.
 */
public class RuleS21_G00_65_001_SIG_11 implements IRuleWithId, StructureConstants {
    /**
     * Fixed to NOT_BLOCKING in the constructor and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    /**
     * Description of the S21.G00.30 block type, returned by getContext.
     */
    private final BlockDescription context;
    /**
     * Description of field S21.G00.65.001; its fully qualified id names the placeholder field
     * created when a failure has no real field to point at.
     */
    private final FieldDescription subject;
    /**
     * Builds those placeholder fields from the model accessor passed to the constructor.
     */
    private final MessageElementFactory messageElementFactory;
    
    /**
     * Numeric id returned by getUniqueId.
     */
    public static final int ID = 454;
    /**
     * Text attached to every failure that run returns; it repeats the class description.
     */
    public static final String MESSAGE = "Dans une DSN mensuelle, vous avez déclaré une suspension de contrat au motif \"507 - chômage intempéries\" ou \"602 - chômage sans rupture de contrat\" sans renseigner au moins un type de rémunération \"019 - Heures d'activité partielle\" ou" +
                " \"025 - Heures correspondant à du chômage intempéries\" en rubrique \"Type - S21.G00.51.011\". " +
                "Ceci n'est pas admis.";
    /**
     * Description looked up as S20.G00.05 and exposed through getDeepestAncestor; run reaches that
     * ancestor by three getParent calls from the context.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    
/**
 * Resolves all descriptions once, by identifier, from the given accessor; run only reads these
 * fields and keeps its working data in locals.
 */
public RuleS21_G00_65_001_SIG_11(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.65.001");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}
	
	/**
	 * Lazily yields field index 0 of every index-4 child block under every index-2 child block of
	 * the context, that is, all S21.G00.65.001 fields. The Iterable is backed by a single stream,
	 * so it can be iterated only once; each call builds a new stream, which is why run calls this
	 * method again rather than reusing one result. A null context yields an empty sequence.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		Iterable<IMessageFieldAlphanum> s21_G00_65_001 = null;		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);		Stream<IMessageBlock> _s21_G00_40Stream = (ctxtStream == null) ? Stream.empty() : ctxtStream.map((b) -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);		Stream<IMessageBlock> _s21_G00_65Stream = _s21_G00_40Stream.map((b) -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);		Stream<IMessageFieldAlphanum> s21_G00_65_001Stream = _s21_G00_65Stream.map((b) -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);				s21_G00_65_001 = s21_G00_65_001Stream::iterator;
		return s21_G00_65_001;
	}

	/**
	 * Returns the first line of the context block, used to position a placeholder subject.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		int lineNumber = ctxt.getFirstLine();		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);		return lineNumber;
	}

	/**
	 * Field index 8 of one S21.G00.40 block when it is alphanumeric, else null; also null for a
	 * null block.
	 */
	private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_40_009 = null;		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);		Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map((b) -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);		s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);		return s21_G00_40_009;
	}

	/**
	 * Field index 2 of one S21.G00.51 block, compared with the value from s21_G00_40_009From; null
	 * when absent or not alphanumeric.
	 */
	private IMessageFieldAlphanum s21_G00_51_010From(final IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_51_010 = null;		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);		Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = ctxtStream.map((b) -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);		s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);		return s21_G00_51_010;
	}

	/**
	 * Field index 3 of one S21.G00.51 block, the type tested against "019" and "025".
	 */
	private IMessageFieldAlphanum s21_G00_51_011From(final IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_51_011 = null;		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);		Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = ctxtStream.map((b) -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);		s21_G00_51_011 = s21_G00_51_011Stream.findFirst().orElse(null);		return s21_G00_51_011;
	}

	/**
	 * Collects the index-4 children of one S21.G00.40 block into a list, so the nested every walks
	 * only that block's own S21.G00.65 children; empty for a null block.
	 */
	private Iterable<IMessageBlock> s21_G00_65From(final IMessageBlock ctxt) {
		Iterable<IMessageBlock> s21_G00_65 = null;		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);		Stream<IMessageBlock> s21_G00_65Stream = (ctxtStream == null) ? Stream.empty() : ctxtStream.map((b) -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);		s21_G00_65 = s21_G00_65Stream.collect(Collectors.toList());		return s21_G00_65;
	}

	/**
	 * Field index 0 of one S21.G00.65 block, the reason tested against "507" and "602".
	 */
	private IMessageFieldAlphanum s21_G00_65_001From(final IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_65_001 = null;		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);		Stream<IMessageFieldAlphanum> s21_G00_65_001Stream = ctxtStream.map((b) -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);		s21_G00_65_001 = s21_G00_65_001Stream.findFirst().orElse(null);		return s21_G00_65_001;
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		// Climbs three getParent levels to the S20.G00.05 ancestor and reads its field index 0,
		// then gathers by child index the S21.G00.40 blocks (index 2), their S21.G00.65 children
		// (index 4), and the S21.G00.51 blocks (index 0 under each index-3 S21.G00.50 block). A
		// Java stream can be consumed only once, so each path starts from its own one-element
		// stream of the context, and collect materialises the lists. A missing parent at any level
		// empties the stream, leaving s20_G00_05_001 null.
		IMessageBlock root = ctxt;		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);		Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map((ctxt2) -> ctxt2.getParent()).filter(Objects::nonNull);		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map((ctxt2) -> ctxt2.getParent()).filter(Objects::nonNull);		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map((ctxt2) -> ctxt2.getParent()).filter(Objects::nonNull);		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map((ctxt2) -> ctxt2.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);		IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);		Stream<IMessageBlock> ctxtStream2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);		Stream<IMessageBlock> s21_G00_40Stream = (ctxtStream2 == null) ? Stream.empty() : ctxtStream2.map((ctxt2) -> ctxt2.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);		Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());		Stream<IMessageBlock> ctxtStream3 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);		Stream<IMessageBlock> _s21_G00_40Stream = (ctxtStream3 == null) ? Stream.empty() : ctxtStream3.map((ctxt2) -> ctxt2.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);		Stream<IMessageBlock> s21_G00_65Stream = _s21_G00_40Stream.map((ctxt2) -> ctxt2.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);		Iterable<IMessageBlock> s21_G00_65 = s21_G00_65Stream.collect(Collectors.toList());		Stream<IMessageBlock> ctxtStream4 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);		Stream<IMessageBlock> _s21_G00_40Stream2 = (ctxtStream4 == null) ? Stream.empty() : ctxtStream4.map((ctxt2) -> ctxt2.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);		Stream<IMessageBlock> _s21_G00_65Stream = _s21_G00_40Stream2.map((ctxt2) -> ctxt2.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);		Stream<IMessageFieldAlphanum> s21_G00_65_001Stream = _s21_G00_65Stream.map((ctxt2) -> ctxt2.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);		Iterable<IMessageFieldAlphanum> s21_G00_65_001 = s21_G00_65_001Stream.collect(Collectors.toList());		Stream<IMessageBlock> ctxtStream5 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);		Stream<IMessageBlock> _s21_G00_50Stream = (ctxtStream5 == null) ? Stream.empty() : ctxtStream5.map((ctxt2) -> ctxt2.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);		Stream<IMessageBlock> s21_G00_51Stream = _s21_G00_50Stream.map((ctxt2) -> ctxt2.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);		Iterable<IMessageBlock> s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());		Stream<IMessageBlock> ctxtStream6 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);		Stream<IMessageBlock> _s21_G00_50Stream2 = (ctxtStream6 == null) ? Stream.empty() : ctxtStream6.map((ctxt2) -> ctxt2.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);		Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream2.map((ctxt2) -> ctxt2.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);		Stream<IMessageFieldAlphanum> s21_G00_51_011Stream = _s21_G00_51Stream.map((ctxt2) -> ctxt2.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);		Iterable<IMessageFieldAlphanum> s21_G00_51_011 = s21_G00_51_011Stream.collect(Collectors.toList());		Stream<IMessageBlock> ctxtStream7 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);		Stream<IMessageBlock> _s21_G00_50Stream3 = (ctxtStream7 == null) ? Stream.empty() : ctxtStream7.map((ctxt2) -> ctxt2.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);		Stream<IMessageBlock> _s21_G00_51Stream2 = _s21_G00_50Stream3.map((ctxt2) -> ctxt2.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);		Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = _s21_G00_51Stream2.map((ctxt2) -> ctxt2.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);		Iterable<IMessageFieldAlphanum> s21_G00_51_010 = s21_G00_51_010Stream.collect(Collectors.toList());		Stream<IMessageBlock> ctxtStream8 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);		Stream<IMessageBlock> _s21_G00_40Stream3 = (ctxtStream8 == null) ? Stream.empty() : ctxtStream8.map((ctxt2) -> ctxt2.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);		Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream3.map((ctxt2) -> ctxt2.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);		Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());		IRuleResult ruleResult = null;		Boolean result = false;		
		// The gate: only when the S20.G00.05 field equals "01" is the nested check evaluated; any
		// other value makes result true, so the rule succeeds without inspecting the children.
		result = Operators.eq((IMessageField) s20_G00_05_001, "01") ? Operators.every(s21_G00_40, new Predicate<IMessageBlock>() { 
		@Override 
		public boolean test(final IMessageBlock s21G0040Block) { 
			// For this S21.G00.40 block, each of its own S21.G00.65 children must pass.
			boolean result = Operators.every(s21_G00_65From(s21G0040Block), new Predicate<IMessageBlock>() { 
		@Override 
		public boolean test(final IMessageBlock s21G0065Block) { 
			// Reasons other than "507" and "602" pass at once. Otherwise the search spans all
			// S21.G00.51 blocks gathered from the context, not only those tied to this S21.G00.40
			// block, so the link is made by the value comparison below.
			boolean result = Operators.in((IMessageField) s21_G00_65_001From(s21G0065Block), Arrays.asList("507", "602")) ? Operators.some(s21_G00_51, new Predicate<IMessageBlock>() { 
		@Override 
		public boolean test(final IMessageBlock s21G0051Block) { 
			// Example: a 40 block with "A1" at field index 8 and a 65 child of reason "602" passes
			// if some 51 block has type "025" and "A1" at field index 2. If the only "025" block
			// holds "B2" there, result becomes false and a failure is returned.
			boolean result = Operators.in((IMessageField) s21_G00_51_011From(s21G0051Block), Arrays.asList("019", "025")) && Operators.eq((IMessageField) s21_G00_51_010From(s21G0051Block), (IMessageField) s21_G00_40_009From(s21G0040Block));  
			return result; 
		} 
}) : true;  
			return result; 
		} 
}); 
			return result; 
		} 
}) : true;		
		// Success when the gate is off or every qualifying suspension found a matching
		// remuneration; otherwise a RuleFailure carrying MESSAGE and the context block is built
		// below.
		if (result) {
		ruleResult = IRule.SUCCESS;
		} else {
		if(getSubject(context) == null) {
		IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
		ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
		} else {
		// Reports the first S21.G00.65.001 field under the context, which may belong to a
		// different S21.G00.40 block than the one that failed. Each getSubject call builds a fresh
		// stream, so hasNext and next do not share an exhausted iterator.
		IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next(): null;
		if (subject == null) {
		// No such field exists, so a field with no value is created under the S21.G00.65.001 id
		// and located at the context's first line, giving the failure a position.
		subject = (IMessageField) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
		ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
		} else {
		ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
		}
		}
		}		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
@Override
	public String getCode() {
		return "S21.G00.65.001/SIG-11";
	}

	/**
	 * Always throws UnsupportedOperationException, so callers cannot use it to list the fields
	 * this rule reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Returns the S20.G00.05 description set in the constructor, the ancestor whose field index 0
	 * gates the whole check in run.
	 */
	public MessageElementDescription getDeepestAncestor() {
	return deepestAncestor;
}

}
