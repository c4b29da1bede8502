/*
 * Checks a message block: when field 0 of the block four parent levels above it equals "01", each
 * field at index 7 of its children in child list 6 must be matched by some block reached from its
 * parent (through child list 3, then child list 6) whose field 0 equals "31" and whose field 4
 * equals that field. run builds each of these sequences from the checked block and decides the
 * result, returning IRule.SUCCESS or a blocking RuleFailure. On failure the subject is the first
 * field 0 found on that same path. When there is none, a placeholder field is used, placed at the
 * line given by getSubjectBestLineNumber. getSubject and the two From helpers are the readers that
 * run and its predicates use.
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
 * After construction the instance holds only model descriptions and the factory, so run keeps no
 * state between calls.
 */
public class RuleS21_G00_78_001_CCH_13 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 483;
	/**
	 * Passed to every RuleFailure that run builds, whichever subject branch is taken.
	 */
	public static final String MESSAGE = "Vous n'avez pas déclaré, dans une DSN mensuelle, au moins une base assujettie de code \"31 - éléments de cotisation Prévoyance, Santé, retraite supplémentaire\" pour chaque identifiant technique d'affiliation renseigné pour un individu donné. Ceci n'est pas admis.";

	/**
	 * Looked up once at construction and only returned by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Resolves the context, subject and ancestor descriptions once, so lookups by identifier are
	 * not repeated on each run.
	 */
	public RuleS21_G00_78_001_CCH_13(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.78.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Walks from the checked block to its parent, then to each child in list 3, then to each of
	 * their children in list 6, and yields each alphanumeric field 0 found. The returned Iterable
	 * wraps a single stream, so only its first iterator() call works; callers get a fresh one by
	 * calling this method again.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {

		Stream<IMessageBlock> ctxtStream = context == null ? Stream.empty() : Stream.of(context);
		// A null parent is dropped, so a top-level block yields an empty sequence instead of
		// failing at the next map.
		Stream<IMessageBlock> s21_G00_30Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		
		Stream<IMessageBlock> s21_G00_50Stream = s21_G00_30Stream == null ? Stream.empty()
				: s21_G00_30Stream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		
		Stream<IMessageBlock> s21_G00_78Stream = s21_G00_50Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		
		Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = s21_G00_78Stream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		// The method reference defers the whole traversal until iterator() is called.
		return s21_G00_78_001Stream::iterator;
	}

	/**
	 * Picks the line for a placeholder subject: the parent's first line when a parent exists,
	 * otherwise the checked block's own first line.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		int lineNumber = context.getFirstLine();
		Stream<IMessageBlock> ctxtStream = context == null ? Stream.empty() : Stream.of(context);
		Stream<IMessageBlock> s21_G00_30Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		if (s21_G00_30Stream != null) {
			lineNumber = s21_G00_30Stream.map(b -> b.getFirstLine())
					.findFirst()
					.orElse(lineNumber);
		}

		return lineNumber;
	}

	/**
	 * Reads field 0 of a single block, giving null for a null block or for a field that is not
	 * alphanumeric; the inner predicate in run calls it once per candidate block.
	 */
	private IMessageFieldAlphanum s21_G00_78_001From(IMessageBlock contextBlock) {
		IMessageFieldAlphanum s21_G00_78_001 = null;
		Stream<IMessageBlock> ctxtStream = contextBlock == null ? Stream.empty() : Stream.of(contextBlock);
		Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = ctxtStream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_78_001 = s21_G00_78_001Stream.findFirst().orElse(null);
		return s21_G00_78_001;
	}

	/**
	 * Same reading as s21_G00_78_001From but for field 4, which the inner predicate compares with
	 * each outer field.
	 */
	private IMessageFieldAlphanum s21_G00_78_005From(IMessageBlock contextBlock) {
		IMessageFieldAlphanum s21_G00_78_005 = null;
		Stream<IMessageBlock> ctxtStream = contextBlock == null ? Stream.empty() : Stream.of(contextBlock);
		Stream<IMessageFieldAlphanum> s21_G00_78_005Stream = ctxtStream.map(b -> b.getField(4))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_78_005 = s21_G00_78_005Stream.findFirst().orElse(null);
		return s21_G00_78_005;
	}

	@Override
	public IRuleResult run(IMessageBlock context) {

		IMessageBlock root = context;
		// Each sequence below starts from a new stream, because a Java stream can be consumed only
		// once.
		Stream<IMessageBlock> ctxtStream = context == null ? Stream.empty() : Stream.of(context);
		Stream<IMessageBlock> s21_G00_30Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		
		Stream<IMessageBlock> s21_G00_11Stream = s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		
		Stream<IMessageBlock> s21_G00_06Stream = s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		
		// Four parent steps up from the checked block; if any level is missing the stream empties
		// and the value read below is null.
		Stream<IMessageBlock> s20_G00_05Stream = s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = s20_G00_05Stream.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
		
		Stream<IMessageBlock> ctxtStream1 = context == null ? Stream.empty() : Stream.of(context);
		Stream<IMessageBlock> s21_G00_70Stream = ctxtStream1 == null ? Stream.empty()
				: ctxtStream1.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		
		Stream<IMessageFieldAlphanum> s21_G00_70_012Stream = s21_G00_70Stream.map(b -> b.getField(7))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		// Collected eagerly so the outer every call walks a finished list.
		Iterable<IMessageFieldAlphanum> s21_G00_70_012 = s21_G00_70_012Stream.collect(Collectors.toList());
		
		Stream<IMessageBlock> ctxtStream2 = context == null ? Stream.empty() : Stream.of(context);
		Stream<IMessageBlock> s21_G00_30Stream1 = ctxtStream2.map(b -> b.getParent()).filter(Objects::nonNull);
		
		Stream<IMessageBlock> s21_G00_50Stream = s21_G00_30Stream1 == null ? Stream.empty()
				: s21_G00_30Stream1.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		
		Stream<IMessageBlock> s21_G00_78Stream = s21_G00_50Stream.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		// Kept as a list because the some call inside the predicate iterates it again for every
		// outer field.
		Iterable<IMessageBlock> s21_G00_78 = s21_G00_78Stream.collect(Collectors.toList());
		
		Stream<IMessageBlock> ctxtStream3 = context == null ? Stream.empty() : Stream.of(context);
		Stream<IMessageBlock> s21_G00_30Stream2 = ctxtStream3.map(b -> b.getParent()).filter(Objects::nonNull);
		
		Stream<IMessageBlock> s21_G00_50Stream1 = s21_G00_30Stream2 == null ? Stream.empty()
				: s21_G00_30Stream2.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		
		Stream<IMessageBlock> s21_G00_78Stream1 = s21_G00_50Stream1.map(b -> b.getBlock(6)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		
		Stream<IMessageFieldAlphanum> s21_G00_78_001Stream = s21_G00_78Stream1.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_78_001 = s21_G00_78_001Stream.collect(Collectors.toList());
		
		Stream<IMessageBlock> ctxtStream4 = context == null ? Stream.empty() : Stream.of(context);
		Stream<IMessageBlock> s21_G00_30Stream3 = ctxtStream4.map(b -> b.getParent()).filter(Objects::nonNull);
		
		Stream<IMessageBlock> s21_G00_50Stream2 = s21_G00_30Stream3 == null ? Stream.empty()
				: s21_G00_30Stream3.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		
		Stream<IMessageBlock> s21_G00_78Stream2 = s21_G00_50Stream2.map(b -> b.getBlock(6))
				.flatMap(Collection::stream).filter(Objects::nonNull);
		
		Stream<IMessageFieldAlphanum> s21_G00_78_005Stream = s21_G00_78Stream2.map(b -> b.getField(4))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_78_005 = s21_G00_78_005Stream.collect(Collectors.toList());
		

		IRuleResult ruleResult = null;

		Boolean result = false;
		// Example: with ancestor field "01" and index-7 fields "A" and "B", a single reached block
		// with field 0 "31" and field 4 "A" satisfies "A" but leaves "B" unmatched, so the result
		// is false. When eq reports no match with "01", the rule passes without inspecting any
		// children.
		result = Operators.eq(s20_G00_05_001, 
			"01"
		) ? Operators.every(s21_G00_70_012, new Predicate<IMessageFieldAlphanum>() {
				@Override
				public boolean test(IMessageFieldAlphanum field) {
					
					boolean result = Operators.some(s21_G00_78, new Predicate<IMessageBlock>() {
						@Override
						public boolean test(IMessageBlock block) {
							// Both conditions are tested on the same block, so code "31" on one
							// block and a matching field 4 on another does not count.
							boolean result = Operators.eq(s21_G00_78_001From(block), 
								"31"
							) && Operators.eq(s21_G00_78_005From(block), 
								field
							);
							return result;
						}
					});
					return result;
				}
			}
		) : true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			IMessageField<?> subject = messageElementFactory.createMessageField(
					this.getSubject().getFullQualifiedId(),
					null,
					new SequentialLocalizer(getSubjectBestLineNumber(context))
					);
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// getSubject is called twice because each returned Iterable gives only one usable
			// iterator; the second call rebuilds the path and takes its first field.
			IMessageField<?> subject = getSubject(context).iterator().hasNext()
					? getSubject(context).iterator().next()
							: null;
					// No field 0 on the path: a valueless field is created at the best line so the
					// failure still points at a location.
					if (subject == null) {
						subject = messageElementFactory.createMessageField(
								this.getSubject().getFullQualifiedId(),
								null,
								new SequentialLocalizer(getSubjectBestLineNumber(context))
								);
						ruleResult = new RuleFailure(this, subject, context, MESSAGE);
					} else {
						ruleResult = new RuleFailure(this, subject, context, MESSAGE);
					}
		}



		return ruleResult;
	}


	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.78.001/CCH-13";
	}

	/**
	 * Always throws UnsupportedOperationException; the rule does not report the data it reads.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
