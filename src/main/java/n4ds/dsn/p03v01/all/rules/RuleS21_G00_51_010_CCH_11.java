/*
 * Checks that every remuneration under an S21.G00.30 block refers to an existing contract.
 * Remunerations are the S21.G00.51 blocks, reached through child list 3 and then each S21.G00.50
 * child's list 0. Each one with a contract number present at field index 2 must match the field at
 * index 8 of at least one S21.G00.40 block in child list 2. The check runs only when the field at
 * index 0 of the S20.G00.05 ancestor, three parent levels up, equals "01" or "09"; otherwise the
 * rule passes. run collects the blocks, evaluates nested every/some predicates with the two
 * per-block extractors, and returns IRule.SUCCESS or a blocking RuleFailure with MESSAGE.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * After construction, instances only read their final fields, so one instance can be run against
 * many S21.G00.30 blocks.
 */
public class RuleS21_G00_51_010_CCH_11 implements IRuleWithId,StructureConstants
{

	//Contexte
	final private RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	//Constantes 
	public final static int ID = 329;
	public final static String MESSAGE =  "Au moins une rémunération porte un numéro de contrat inexistant parmi tous les contrats du salarié déclarés. Ceci n'est pas admis.";

	//Accesseur vers le profondeur maximum de l'ASD
	private final MessageElementDescription deepestAncestor;

	//Accesseur vers le modèle.
	private final StandardAccessor modelAccessor;

	/**
	 * The context is the S21.G00.30 block, so a single run covers all remunerations and contracts
	 * beneath it, while the subject field sits two block levels lower.
	 */
	public RuleS21_G00_51_010_CCH_11(StandardAccessor modelAccessor)
	{
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.51.010");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		// Failures of this rule carry the BLOCKING criticity that getCriticity returns.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}



	@Override
	public int getUniqueId()
	{
		return ID;
	}

	public BlockDescription getContext()
	{
		return context;
	}

	public FieldDescription getSubject()
	{
		return subject;
	}

	/**
	 * Builds a fresh stream over all S21.G00.51.010 fields under the context and exposes its
	 * iterator method as an Iterable. A stream can be traversed only once, so each returned
	 * Iterable supports a single iterator() call. This is why run calls this method anew each time
	 * it needs the sequence. Missing blocks and non-alphanumeric fields are skipped.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context)
	{
		IMessageBlock ctxt = context;
		Iterable<IMessageFieldAlphanum> s21_G00_51_010 = null;
		Stream<IMessageBlock> ctxtStream =  ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b->b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream.map(b->b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = _s21_G00_51Stream.map(b->b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_51_010 = s21_G00_51_010Stream::iterator;
		return s21_G00_51_010;
	}


	/**
	 * Gives the line used to place a placeholder subject: the first line of the context block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context)
	{
		IMessageBlock ctxt = context;
		int lineNumber = ctxt.getFirstLine();
		Stream<IMessageBlock> ctxtStream =  ctxt == null ? Stream.empty() : Stream.of(ctxt);
		return lineNumber;
	}


	/**
	 * Returns the contract number of one S21.G00.40 contract block: its field at index 8 when
	 * alphanumeric, else null. It is called once per contract inside the some predicate, for every
	 * remuneration tested.
	 */
	private IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock ctxt)
	{

		IMessageFieldAlphanum s21_G00_40_009 = null;
		Stream<IMessageBlock> ctxtStream =  ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = ctxtStream.map(b->b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
		return s21_G00_40_009;
	}

	/**
	 * Returns the contract number carried by one S21.G00.51 remuneration block: its field at index
	 * 2, or null when missing or of another type. It serves both to skip remunerations without a
	 * number and as the value matched against each contract.
	 */
	private IMessageFieldAlphanum s21_G00_51_010From(IMessageBlock ctxt)
	{

		IMessageFieldAlphanum s21_G00_51_010 = null;
		Stream<IMessageBlock> ctxtStream =  ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = ctxtStream.map(b->b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
		return s21_G00_51_010;
	}

	@Override
	public IRuleResult run(IMessageBlock context)
	{
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Three parent steps lead from S21.G00.30 to S20.G00.05. A null parent empties the stream,
		// and the activation field below then resolves to null.
		Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map(b->b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b->b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b->b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream1 == null ? Stream.empty() : ctxtStream1.map(b->b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> s21_G00_51Stream = _s21_G00_50Stream.map(b->b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		// Both block sequences are collected into lists because every and some traverse them, and
		// the contract list is traversed again for each remuneration; a stream could be consumed
		// only once.
		Iterable<IMessageBlock> s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> s21_G00_40Stream = ctxtStream2 == null ? Stream.empty() : ctxtStream2.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		// Contracts are taken only from child list 2 of this same context, so a contract number
		// declared under another S21.G00.30 block never counts as a match.
		Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream1 = ctxtStream3 == null ? Stream.empty() : ctxtStream3.map(b->b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_51Stream = _s21_G00_50Stream1.map(b->b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = _s21_G00_51Stream.map(b->b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_51_010 = s21_G00_51_010Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_40Stream = ctxtStream4 == null ? Stream.empty() : ctxtStream4.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_40_009Stream = _s21_G00_40Stream.map(b->b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
		IRuleResult ruleResult = null;
		Boolean result = false;

		// Example: the field value is "01", the remunerations carry "A" and no number, and the
		// contracts are numbered "A" and "B". The first remuneration matches a contract and the
		// second is skipped by the presence guard, so the result is true. A remuneration carrying
		// "C" would make some return false for it, then every return false, and the rule fail. Any
		// other value at index 0, or its absence, passes without looking at contracts.
		result = BuiltinFunctions.isPresent(s20_G00_05_001) && Operators.in(s20_G00_05_001,Arrays.asList("01","09"))? Operators.every(s21_G00_51, new Predicate<IMessageBlock>() {
			@Override public boolean test(IMessageBlock remuneration) {

				// A remuneration without a contract number passes on its own, and the
				// short-circuit keeps some from running for it.
				boolean result = !BuiltinFunctions.isPresent(s21_G00_51_010From(remuneration)) || Operators.some(s21_G00_40, new Predicate<IMessageBlock>() {
					@Override public boolean test(IMessageBlock contract) {
						boolean result = Operators.eq(s21_G00_51_010From(remuneration), s21_G00_40_009From(contract));
						return result;
					}
				});
				return result;
			}
		}) : true; 
		if(result)
		{
			ruleResult = IRule.SUCCESS;
		}
		else
		{
			if(getSubject(context) == null)
			{
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			}
			else
			{
				// Each getSubject call builds a new one-shot sequence, so hasNext and next come
				// from separate iterators over fresh streams. The field reported is the first
				// contract number found under the context, which need not belong to the
				// remuneration that failed.
				IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
				if(subject == null)
				{
					// When no contract-number field exists under the context, this falls back to a
					// null-valued field built from the subject description and placed at the
					// context's first line.
					subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
					ruleResult = new RuleFailure(this, subject, context, MESSAGE);
				}
				else
				{
					ruleResult = new RuleFailure(this, subject, context, MESSAGE);
				}				
			}
		}
		return ruleResult;
	}						

	/**
	 * Get the rule criticity
	 * @return a RuleCriticity value
	 */
	public RuleCriticity getCriticity() 
	{
		return this.ruleCriticity;
	}

	public String getCode() {
		return "S21.G00.51.010/CCH-11";
	}

	@SuppressWarnings("unchecked")
	public List<FieldDescription> getUsedData()
	{
		// Every call throws, so callers must not ask this rule for its used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}


	@Override
	public MessageElementDescription getDeepestAncestor()
	{
		// Returns the description looked up under S20.G00.05, the ancestor that run climbs to for
		// the field that switches the check on.
		return deepestAncestor;
	}


}
