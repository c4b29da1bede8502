/*
 * Checks that every bonus block under one S21.G00.30 block refers to a contract declared under
 * that same block. The check applies only when field 0 of the block three parents up equals "01";
 * otherwise the rule passes. run climbs to that ancestor and collects the S21.G00.52 blocks (two
 * levels down) and the S21.G00.40 blocks (one level down) into lists. For each bonus it searches
 * the contracts for one whose field 8 equals the bonus's field 4. On failure MESSAGE is reported
 * on the first bonus contract-number field found, or on a placeholder field when there is none.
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

/**
 * Blocking rule with ID 350. All state is set in the constructor and never changed afterwards.
 */
public class RuleS21_G00_52_006_CCH_11 implements IRuleWithId,StructureConstants{
	
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	public static final int ID = 350;
	
	public static final String MESSAGE = "Au moins une prime ou une indemnité porte un numéro de contrat inexistant parmi tous les contrats du  salarié déclarés.Ceci n'est pas admis.";
	
	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_52_006_CCH_11(StandardAccessor modelAccessor){
		// The rule runs on S21.G00.30 blocks but blames S21.G00.52.006. deepestAncestor names
		// S20.G00.05, the block whose field 0 decides whether the check applies.
		context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.52.006");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		ruleCriticity = RuleCriticity.BLOCKING;
	}
	
	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return context;
	}

	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * The returned Iterable is a method reference to a single stream's iterator, so it can be
	 * traversed only once. run therefore calls getSubject afresh each time it needs an iterator.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context){
		Iterable<IMessageFieldAlphanum> s21_G00_52_006 = null;
		{
			IMessageBlock ctxt = context;
			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			// Children at block slot 3 are flattened, then each one's children at slot 1 are
			// flattened. Null entries are dropped at each level, so the stream holds every
			// S21.G00.52 block under the context.
			Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream == null ? Stream.empty() : 
				ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
			Stream<IMessageBlock> _s21_G00_52Stream = _s21_G00_50Stream
				.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
			Stream<IMessageFieldAlphanum> s21_G00_52_006Stream = _s21_G00_52Stream
				.map(b -> b.getField(4))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
			s21_G00_52_006 = s21_G00_52_006Stream::iterator;
		}
		return s21_G00_52_006;
	}

	/**
	 * Only the context block's first line is used; the stream built below plays no part in the
	 * result.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		IMessageBlock ctxt = context;
		
		int lineNumber = ctxt.getFirstLine();
		
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		
		return lineNumber;
	}

	/**
	 * Reads a contract's number from position 8. It returns null when that field is missing or not
	 * alphanumeric, and the comparison in run receives that null as is.
	 */
	private IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock ctxt){
		IMessageFieldAlphanum s21_G00_40_009 = null;
		{
			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream
				.map(b -> b.getField(8))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
			s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
		}
		return s21_G00_40_009;
	}

	/**
	 * Same extraction for one bonus block, at position 4. It is applied to each bonus inside the
	 * every predicate.
	 */
	private IMessageFieldAlphanum s21_G00_52_006From(IMessageBlock ctxt){
		IMessageFieldAlphanum s21_G00_52_006 = null;
		{
			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			Stream<IMessageFieldAlphanum> s21_G00_52_006Stream = ctxtStream
				.map(b -> b.getField(4))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
			s21_G00_52_006 = s21_G00_52_006Stream.findFirst().orElse(null);
		}
		return s21_G00_52_006;
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		//-- Extract context dependent parts froms facts (variables, constants and sets)
		IMessageFieldAlphanum s20_G00_05_001 = null;
		Iterable<IMessageBlock> s21_G00_52 = null;
		Iterable<IMessageBlock> s21_G00_40;
		Iterable<IMessageFieldAlphanum> s21_G00_52_006 = null;
		Iterable<IMessageFieldAlphanum> s21_G00_40_009 = null;
		{
			IMessageBlock ctxt = context;
			IMessageBlock root = ctxt;
			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			// Three getParent steps reach the S20.G00.05 ancestor. A null parent at any step
			// empties the stream, leaving s20_G00_05_001 null, so the rule passes without checking
			// contracts.
			Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
			Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
			Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
			Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream
				.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
			s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
		}
		{
			// The bonuses are collected into a List and not kept as a stream. The every predicate
			// iterates them, and a stream could be consumed only once.
			Stream<IMessageBlock> ctxtStream = context == null ? Stream.empty() : Stream.of(context);
			Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream == null ? Stream.empty() : 
				ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
			Stream<IMessageBlock> s21_G00_52Stream = _s21_G00_50Stream
				.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
			s21_G00_52 = s21_G00_52Stream.collect(Collectors.toList());
		}
		{
			Stream<IMessageBlock> ctxtStream = context == null ? Stream.empty() : Stream.of(context);
			// Contracts are the direct children in block slot 2. They are listed because the some
			// predicate re-scans them once for every bonus.
			Stream<IMessageBlock> s21_G00_40Stream = ctxtStream == null ? Stream.empty() : 
				ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
			s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
		}
		{
			IMessageBlock ctxt = context;
			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream == null ? Stream.empty() : 
				ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
			Stream<IMessageBlock> _s21_G00_52Stream = _s21_G00_50Stream
				.map(b -> b.getBlock(1)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
			Stream<IMessageFieldAlphanum> s21_G00_52_006Stream = _s21_G00_52Stream
				.map(b -> b.getField(4))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
			s21_G00_52_006 = s21_G00_52_006Stream.collect(Collectors.toList());
		}
		{
			IMessageBlock ctxt = context;
			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream == null ? Stream.empty() : 
				ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
			Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream
				.map(b -> b.getField(8))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
			s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
		}
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Example: with field 0 equal to "01", bonuses numbered C1 and C2, and one contract
		// numbered C1, bonus C2 finds no match. every then returns false and the rule fails. With
		// field 0 equal to "02", the result is true with no lookup at all.
		result = BuiltinFunctions.isPresent(s20_G00_05_001) && Operators.eq(s20_G00_05_001, "01") ? Operators.every(s21_G00_52, new Predicate<IMessageBlock>(){
			@Override
			public boolean test(IMessageBlock prime){
				boolean result = Operators.some(s21_G00_40, new Predicate<IMessageBlock>(){
					@Override
					public boolean test(IMessageBlock contrat){
						boolean result = Operators.eq(s21_G00_52_006From(prime), s21_G00_40_009From(contrat));
						return result;
					}
				});
				return result;
			}
		}) : true;
		if(result) {
			ruleResult = IRule.SUCCESS;
		} else {
			if(getSubject(context) == null){
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				// A fresh getSubject call is made for each iterator(), since each Iterable serves
				// only one. The failure is anchored on the first bonus contract-number field under
				// the context, whichever bonus failed. If there is no such field, a placeholder
				// with a null value is placed at the context's first line.
				IMessageField<?> subject = (null ==  (getSubject(context).iterator().hasNext() ?  getSubject(context).iterator().next() : null) ? (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context))) :  getSubject(context).iterator().next());
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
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
		return "S21.G00.52.006/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Throws on every call; the engine must not rely on it for this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
