/*
 * Blocking check that the field at index 1 of an S21.G00.34 block matches a block under the same
 * parent. run collects the blocks in the parent's getBlock(2) collection and passes when one of
 * them has an equal field at index 8. The constructor resolves the context, subject and ancestor
 * descriptions once, and run builds the value and the candidate list from separate one-element
 * streams. The helper reads index 8 of each candidate. On failure the result points at the index-1
 * field, or at a created field with a null value when that field is absent.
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
 * Rule S21.G00.34.002/CCH-11.
 */
public class RuleS21_G00_34_002_CCH_11 implements IRuleWithId, StructureConstants {

	/**
	 * Rule identifier.
	 */
	public static final int ID = 176;

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	/**
	 * Creates the null-valued field object reported when the subject field is missing.
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * Rule message.
	 */
	public static final String MESSAGE = "La valeur renseignée ne correspond pas au numéro d'un contrat de la déclaration.";

    /**
     * Returned by getDeepestAncestor; resolved from the S21.G00.30 identifier.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

	/**
	 * Constructor for rule S21.G00.34.002/CCH-11.
	 * @param modelAccessor
	 *            accessor over data model
	 */
	public RuleS21_G00_34_002_CCH_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.34");
		this.subject = modelAccessor.getFieldDescription("S21.G00.34.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        
        
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
        
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * Rule identifier.
	 *
	 * @return rule id
	 */
	@Override
	public int getUniqueId() {
		return ID;
	}

	/**
	 * Rule's context.
	 *
	 * @return rule context
	 */
	@Override
	public BlockDescription getContext() {
		return this.context;
	}

	/**
	 * Rule's subject.
	 *
	 * @return rule subject
	 */
	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Reads field index 1 of the block as alphanumeric, or null if the block is null or the field
	 * is missing or of another type; run uses that null to pick how to report a failure.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		final var root = context;
		IMessageFieldAlphanum s21_G00_34_002 = null;
		Stream<IMessageBlock> blockStream = root == null ? Stream.empty() : Stream.of(root);
        var s21_G00_34_002Stream = blockStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_34_002 = s21_G00_34_002Stream.findFirst().orElse(null);
		return s21_G00_34_002;
	}

	/**
	 * Calls getFirstLine on context directly, so context has to be non-null here.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		// default best localizer that resolve against the root
		return context.getFirstLine();
	}

	/**
	 * Field index 8 of a candidate, or null when the candidate is null or the field is missing or
	 * not alphanumeric; this is the value the context field must equal.
	 */
	private IMessageFieldAlphanum s21_G00_40_009From(final IMessageBlock block) {
		IMessageFieldAlphanum s21_G00_40_009 = null;

				/* direct value S21.G00.40.009 of the given block */
		Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        var s21_G00_40_009Stream = blockStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);

		return s21_G00_40_009;
	}

	/**
	 * Rule execution.
	 *
	 * @param context message block context for rule execution
	 * @return rule result
	 */
	@Override
	public IRuleResult run(final IMessageBlock context) {

		final var root = context;
		var block = context;
	    // Each extraction opens its own one-element stream, since a stream can be traversed only
	    // once.
	    Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        var s21_G00_34_002Stream = blockStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        final var s21_G00_34_002 = s21_G00_34_002Stream.findFirst().orElse(null);
	    Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
        // Candidates are the non-null blocks in the parent's getBlock(2) collection; a block with
        // no parent yields an empty list.
        var s21_G00_30Stream = blockStream1.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_40Stream = s21_G00_30Stream == null ? Stream.empty() : s21_G00_30Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        final var s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
	    Stream<IMessageBlock> blockStream2 = block == null ? Stream.empty() : Stream.of(block);
        var _s21_G00_30Stream = blockStream2.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream == null ? Stream.empty() : _s21_G00_30Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
        var s21_G00_40_009Stream = _s21_G00_40Stream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        final var s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
		IRuleResult ruleResult;
		Boolean result = false;

		// Operators.every applies the inner check to the index-1 value, and Operators.some
		// searches the candidates for an equal index-8 field. Example: the value C2 with
		// candidates holding C1 and C3 fails, and adding a candidate holding C2 makes the rule
		// pass.
		result = Operators.every(s21_G00_34_002, new Predicate<IMessageFieldAlphanum>() {
			@Override
	public boolean test(final IMessageFieldAlphanum value) {
				final var result = Operators.some(s21_G00_40, new Predicate<IMessageBlock>() {
					@Override
	public boolean test(final IMessageBlock candidate) {
						final var result = Operators.eq(value,s21_G00_40_009From(candidate));
						return result;
					}
				});
				return result;
			}
		});

		// A failure reports the existing index-1 field. Otherwise it creates a null-valued field
		// for the subject's qualified id at the block's first line, so that the failure still has
		// a position.
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// field or block is missing
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null,new SequentialLocalizer(getSubjectBestLineNumber(context)));

			ruleResult = new RuleFailure(this, subject, context , MESSAGE);
		} else {
			// the field exist
			ruleResult = new RuleFailure(this, getSubject(context) , context , MESSAGE);
		}

		return ruleResult;
	}

	/**
	 * @return rule criticity
	 */
	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	/**
	 * @return rule code
	 */
	@Override
	public String getCode() {
		return "S21.G00.34.002/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so callers cannot get a used-data list from this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
