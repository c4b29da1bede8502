/*
 * Blocking validation rule with code S20.G00.05.001/CCH-12. Its run method takes an S20.G00.05
 * block, reads the block's first two fields, and walks child blocks by index to collect the
 * S21.G00.15 and S21.G00.86 blocks. It then evaluates one nested conditional. The rule fails only
 * when S20.G00.05.001 and .002 are present, .001 equals "08", S21.G00.15 blocks are present and
 * each has its first field, and no S21.G00.86 block carries its first field. On failure it reports
 * against the subject field, or against a placeholder field at the block's first line when the
 * block has none.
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
 * All fields are final and set once in the constructor; run only reads them and works on locals,
 * so it writes no instance state between calls.
 */
@SuppressWarnings("all")
public class RuleS20_G00_05_001_CCH_12 implements IRuleWithId, StructureConstants
{
	/**
	 * The criticity of this rule
	 */
	private final RuleCriticity ruleCriticity;
	
	/**
	 * Subject context
	 */
	private final BlockDescription context;
	
	/**
	 * Subject
	 */
	private final FieldDescription subject;

	/**
	 * Message element factory
	 */
	private final MessageElementFactory messageElementFactory;
	
	/**
	 * The rule unique ID.
	 */
	public static final int ID = 20;
	
	/**
	 * Rule failure message
	 */
	public static final String MESSAGE = "Vous n'avez déclaré aucun bloc \"Ancienneté - S21.G00.86\" alors que la rubrique \"Nature de la déclaration - S20.G00.05.001\" est renseignée avec la valeur \"08 - Signalement Amorçage des données variables\" et qu'un bloc \"Adhésion Prévoyance - S21.G00.15\" est renseigné. Ceci n'est pas admis.";
	
	/**
	 * The deepest ancestor for localization
	 */
	private final MessageElementDescription deepestAncestor;
	
	
	/**
	 * The model accessor
	 */
	private final StandardAccessor modelAccessor;
	
	/**
	 * Creates the rule.
	 * @param modelAccessor the model accessor
	 */
	public RuleS20_G00_05_001_CCH_12(StandardAccessor modelAccessor)
	{
		// Descriptions are looked up by string id once here; getContext and getSubject return them
		// unchanged, and the subject description's fully qualified id also names the placeholder
		// field built on failure.
		this.context = modelAccessor.getBlockDescription("S20.G00.05");
		this.subject = modelAccessor.getFieldDescription("S20.G00.05.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Returned as-is by getDeepestAncestor for localization.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		// The criticity is fixed to BLOCKING whatever accessor is passed in.
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getUniqueId()
	{
		return ID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BlockDescription getContext()
	{
		return context;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public FieldDescription getSubject()
	{
		return subject;
	}

	/**
	 * Returns the subject field S20.G00.05.001 of the given context block
	 * @param context rule context
	 * @return the subject field, or null if absent
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context)
	{
	// Field declaration
	IMessageFieldAlphanum s20_G00_05_001 = null;

	// Field assignments
	IMessageBlock block = context;
	// Wrapping a null context in an empty stream makes the method return null instead of throwing;
	// field index 0 is taken as the subject, and a first field that is not alphanumeric is treated
	// as absent.
	Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
	Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

	s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

	return s20_G00_05_001;
	}

	/**
	 * Returns the best line number for the subject
	 * @param context rule context
	 * @return the best line number for the subject
	 */
	private int getSubjectBestLineNumber(IMessageBlock context)
	{
		// Used only to place the placeholder field built when the subject is missing, so the
		// context must be non-null by then.
		return context.getFirstLine();
	}
	
	/**
	 * Returns the field S21.G00.15.001 of the given block
	 * @param block an S21.G00.15 block
	 * @return the field, or null if absent
	 */
	private IMessageFieldAlphanum s21_G00_15_001From(IMessageBlock block)
	{
	// Field declaration
	IMessageFieldAlphanum s21_G00_15_001 = null;

	// Field assignments
	Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
	// Same lookup as getSubject, applied by the every predicate in run to one S21.G00.15 block at
	// a time; a null block or a non-alphanumeric first field yields null.
	Stream<IMessageFieldAlphanum> s21_G00_15_001Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

	s21_G00_15_001 = s21_G00_15_001Stream.findFirst().orElse(null);

	return s21_G00_15_001;
	}

	/**
	 * Returns the field S21.G00.86.001 of the given block
	 * @param block an S21.G00.86 block
	 * @return the field, or null if absent
	 */
	private IMessageFieldAlphanum s21_G00_86_001From(IMessageBlock block)
	{
	// Field declaration
	IMessageFieldAlphanum s21_G00_86_001 = null;

	// Field assignments
	Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
	// Same lookup again, applied by the some predicate in run to one S21.G00.86 block at a time,
	// with the same null results.
	Stream<IMessageFieldAlphanum> s21_G00_86_001Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

	s21_G00_86_001 = s21_G00_86_001Stream.findFirst().orElse(null);

	return s21_G00_86_001;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unused")
	@Override
	public IRuleResult run(IMessageBlock context)
	{
	// Field declaration
		IMessageFieldAlphanum s20_G00_05_001;
		
		// Field assignments
		IMessageBlock block = context;

		IMessageBlock root = block;

		// Each lookup builds a fresh stream from the context because a Java stream can be
		// traversed only once; every lookup starts from the same context block.
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = blockStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

		s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

		Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
		// Field index 1 is read as S20.G00.05.002; it is only tested for presence as a guard and
		// never compared to a value.
		Stream<IMessageFieldAlphanum> s20_G00_05_002Stream = blockStream1.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s20_G00_05_002 = s20_G00_05_002Stream.findFirst().orElse(null);

		Stream<IMessageBlock> blockStream2 = block == null ? Stream.empty() : Stream.of(block);
		// Child blocks are reached by position: index 3 of the context, then index 1, then index 1
		// again gives the S21.G00.15 blocks; each level is flattened, so blocks under all parents
		// end up in one list.
		Stream<IMessageBlock> _s21_G00_06Stream = blockStream2.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> s21_G00_15Stream = _s21_G00_11Stream == null ? Stream.empty() : _s21_G00_11Stream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		// Collecting into a list consumes the stream once, so the result can be both tested for
		// presence and iterated by Operators.every.
		Iterable<IMessageBlock> s21_G00_15 = s21_G00_15Stream.collect(Collectors.toList());

		Stream<IMessageBlock> blockStream3 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageBlock> _s21_G00_06Stream1 = blockStream3.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream1 = _s21_G00_06Stream1.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_15Stream = _s21_G00_11Stream1 == null ? Stream.empty() : _s21_G00_11Stream1.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_15_001Stream = _s21_G00_15Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_15_001 = s21_G00_15_001Stream.collect(Collectors.toList());

		Stream<IMessageBlock> blockStream4 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageBlock> _s21_G00_06Stream2 = blockStream4.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream2 = _s21_G00_06Stream2.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		// From each S21.G00.11 block, index 6 leads to the S21.G00.30 blocks, and index 4 of those
		// leads to the S21.G00.86 blocks, all gathered into one list.
		Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream2 == null ? Stream.empty() : _s21_G00_11Stream2.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> s21_G00_86Stream = _s21_G00_30Stream.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_86 = s21_G00_86Stream.collect(Collectors.toList());

		Stream<IMessageBlock> blockStream5 = block == null ? Stream.empty() : Stream.of(block);
		Stream<IMessageBlock> _s21_G00_06Stream3 = blockStream5.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream3 = _s21_G00_06Stream3.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_30Stream1 = _s21_G00_11Stream3 == null ? Stream.empty() : _s21_G00_11Stream3.map(b -> b.getBlock(6)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_86Stream = _s21_G00_30Stream1.map(b -> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s21_G00_86_001Stream = _s21_G00_86Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_86_001 = s21_G00_86_001Stream.collect(Collectors.toList());

		IRuleResult ruleResult = null;

		Boolean result=false;
		// Read as nested ternaries. If .001 and .002 are both present, and .001 equals "08", and
		// S21.G00.15 blocks exist with each carrying its first field, the result is whether some
		// S21.G00.86 block carries its first field; every other combination yields true. Example:
		// .001 = "08", .002 present, one S21.G00.15 with its field, and no S21.G00.86 block
		// carrying its field gives false. The same input with .001 = "07" gives true.
		result= BuiltinFunctions.isPresent(s20_G00_05_001) && BuiltinFunctions.isPresent(s20_G00_05_002)	? BuiltinFunctions.isPresent(s20_G00_05_001) && Operators.eq((IMessageField) s20_G00_05_001, "08") && BuiltinFunctions.isPresent(s21_G00_15) && Operators.every(s21_G00_15, new Predicate<IMessageBlock>(){
			@Override
			public boolean test(IMessageBlock xBlock)
			{
				// Each S21.G00.15 block must carry its first field for the rule to go on to the
				// S21.G00.86 check.
				boolean result = BuiltinFunctions.isPresent(s21_G00_15_001From(xBlock));
				return result;
			}
		})	? BuiltinFunctions.isPresent(s21_G00_86) && Operators.some(s21_G00_86, new Predicate<IMessageBlock>(){
			@Override
			public boolean test(IMessageBlock yBlock)
			{
				// A single S21.G00.86 block with its first field is enough to satisfy the rule.
				boolean result = BuiltinFunctions.isPresent(s21_G00_86_001From(yBlock));
				return result;
			}
		})	: true	: true	;
		// A true result maps to the shared IRule.SUCCESS instance; any false result produces a
		// RuleFailure carrying MESSAGE and the context block.
		if(result)
		{
			ruleResult = IRule.SUCCESS;
		}
		else if(getSubject(context) == null)
		{
			// When the block has no alphanumeric first field, a field with a null value is built
			// from the subject description's id and localised at the block's first line, so the
			// failure still points at a position.
			@SuppressWarnings("unchecked")
			IMessageField<?> subject = (IMessageField<?>)messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject,context,MESSAGE);
		}
		else
		{
			// Otherwise the failure is attached to the actual subject field, which
			// getSubject(context) looks up a second time.
			ruleResult = new RuleFailure(this, (IMessageField<?>)getSubject(context),context,MESSAGE);
		}

		return ruleResult;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RuleCriticity getCriticity()
	{
		return ruleCriticity;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCode()
	{
		// The code string pairs the subject field id with the rule label and is separate from the
		// numeric ID returned by getUniqueId.
		return "S20.G00.05.001/CCH-12";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<FieldDescription> getUsedData()
	{
		// This method always throws, so callers must not use it to learn which fields the rule
		// reads.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
