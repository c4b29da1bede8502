/*
 * Checks one S21.G00.85 block against blocks reached by climbing to its parent and descending
 * through nested block lists. It reads the context's identifier at index 0 and its subject at
 * index 1. Each collected block is then tested with an anonymous predicate that reads the block's
 * index-42 field through s21_G00_40_046From. The predicate is false only when that field equals
 * the identifier and isPresent reports the subject absent. A false outcome from Operators.every
 * yields a blocking RuleFailure with MESSAGE. That failure points at the index-1 field, or at one
 * built at the block's first line.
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
 * All fields are final and set in the constructor; deepestAncestor is resolved from S20.G00.05
 * rather than from the context block.
 */
public class RuleS21_G00_85_002_CCH_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 502;
	public static final String MESSAGE = "Pour un Lieu de travail ou établissement utilisateur donné (S21.G00.85), si la rubrique \"Identifiant du lieu de travail ou de l'établissement utilisateur - S21.G00.85.001\" est égale à une rubrique \"Identifiant de l’établissement utilisateur - S21.G00.40.046\", alors la présente rubrique (S21.G00.85.002) est obligatoire.";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_85_002_CCH_12(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.85");
		this.subject = modelAccessor.getFieldDescription("S21.G00.85.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return this.context;
	}

	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Returns index 1 only when it is an alphanumeric field; a null block or a null or
	 * non-alphanumeric field gives null, which run uses to choose the failure's subject.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		var block = context;
		IMessageFieldAlphanum s21_G00_85_002 = null;
		
		var blockStream = block == null ? Stream.<IMessageBlock>empty() : Stream.of(block);

		var s21_G00_85_002Stream = blockStream
			.map(it -> it.getField(1))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
			
		s21_G00_85_002 = s21_G00_85_002Stream.findFirst().orElse(null);
		return s21_G00_85_002;
	}

	/**
	 * Dereferences the block, so it must not be null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * Reads index 42 of one collected block for the predicate in run, giving null for a null block
	 * or a value that is not an alphanumeric field.
	 */
	private IMessageFieldAlphanum s21_G00_40_046From(IMessageBlock block) {
		IMessageFieldAlphanum s21_G00_40_046 = null;
		var blockStream = block == null ? Stream.<IMessageBlock>empty() : Stream.of(block);

		var s21_G00_40_046Stream = blockStream
			.map(it -> it.getField(42))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
			
		s21_G00_40_046 = s21_G00_40_046Stream.findFirst().orElse(null);
		return s21_G00_40_046;
	}


	@Override
	public IRuleResult run(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		var current = context;
		var root = current;
		// S21.G00.40 blocks reached through S20.G00.05 / S21.G00.06 / S21.G00.11 / S21.G00.30
		var currentStream = current == null ? Stream.<IMessageBlock>empty() : Stream.of(current);
		// A null parent is dropped. Each getBlock(n) returns a collection that flatMap flattens,
		// so every level may contribute several blocks; indexes 3, 1, 6 and 2 pick the child list
		// at each step.
		var s20_G00_05Stream = currentStream.map(it -> it.getParent()).filter(Objects::nonNull);
		var s21_G00_06Stream = s20_G00_05Stream.map(it -> it.getBlock(3)).flatMap(Collection::stream)
			.filter(Objects::nonNull);
		var s21_G00_11Stream = s21_G00_06Stream.map(it -> it.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		var s21_G00_30Stream = s21_G00_11Stream == null ? Stream.<IMessageBlock>empty() : s21_G00_11Stream.map(it -> it.getBlock(6)).flatMap(Collection::stream)
			.filter(Objects::nonNull);
		var s21_G00_40Stream = s21_G00_30Stream.map(it -> it.getBlock(2)).flatMap(Collection::stream)
			.filter(Objects::nonNull);
		// Operators.every takes an Iterable and a stream can be traversed only once, so the blocks
		// are gathered into a list here.
		Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
		// The first stream was consumed by the collect above, so the same path is walked again
		// from a fresh stream to pull index 42 from each block.
		var currentStream1 = current == null ? Stream.<IMessageBlock>empty() : Stream.of(current);
		var s20_G00_05Stream1 = currentStream1.map(it -> it.getParent()).filter(Objects::nonNull);
		var s21_G00_06Stream1 = s20_G00_05Stream1.map(it -> it.getBlock(3)).flatMap(Collection::stream)
			.filter(Objects::nonNull);
		var s21_G00_11Stream1 = s21_G00_06Stream1.map(it -> it.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		var s21_G00_30Stream1 = s21_G00_11Stream1 == null ? Stream.<IMessageBlock>empty() : s21_G00_11Stream1.map(it -> it.getBlock(6)).flatMap(Collection::stream)
			.filter(Objects::nonNull);
		var s21_G00_40Stream1 = s21_G00_30Stream1.map(it -> it.getBlock(2)).flatMap(Collection::stream)
			.filter(Objects::nonNull);
		var s21_G00_40_046Stream = s21_G00_40Stream1
			.map(it -> it.getField(42))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_40_046 = s21_G00_40_046Stream.collect(Collectors.toList());
		// Index 0 of the context block is the identifier that each collected block's index-42
		// field is compared with.
		var identifierBlockStream = current == null ? Stream.<IMessageBlock>empty() : Stream.of(current);
		var s21_G00_85_001Stream = identifierBlockStream
			.map(it -> it.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		var s21_G00_85_001 = s21_G00_85_001Stream.findFirst().orElse(null);
		var subjectBlockStream = current == null ? Stream.<IMessageBlock>empty() : Stream.of(current);
		var s21_G00_85_002Stream = subjectBlockStream
			.map(it -> it.getField(1))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		var s21_G00_85_002 = s21_G00_85_002Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;

		var result = false;
		// The predicate returns true for any block whose index-42 field does not equal the
		// identifier, so only matching blocks depend on the subject's presence.
		result = Operators.every(s21_G00_40, new Predicate<IMessageBlock>() {
			@Override
			public boolean test(IMessageBlock block) {
				// Example: identifier "A" and blocks holding "A" and "B" at index 42; the "B"
				// block gives true, while the "A" block gives isPresent of index 1, so a missing
				// subject makes it false.
				boolean result = Operators.eq(RuleS21_G00_85_002_CCH_12.this.s21_G00_40_046From(block), s21_G00_85_001) ? BuiltinFunctions.isPresent(s21_G00_85_002) : true;
				return result;
			}});
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// No index-1 field exists, so one is built with a null value at the block's first
			// line, giving RuleFailure an element to report.
			IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.85.002/CCH-12";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so callers must not use it to learn what this rule reads.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}

}
