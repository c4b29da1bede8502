/*
 * Rejects an S21.G00.30 block whose field at index 19 is present but fails
 * BuiltinFunctions.matchesString against the pattern "[^\\s]*", which describes a run of
 * non-whitespace characters. run reads the field itself and returns IRule.SUCCESS or a blocking
 * RuleFailure carrying MESSAGE. On failure, the private getSubject reads the field again to attach
 * it to the failure, and getSubjectBestLineNumber supplies a line when the field is missing. The
 * descriptions and criticity are fixed in the constructor.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Rule class for "s21.g00.30.020 / CSL-12" legal rule.
 */
@SuppressWarnings({ "unused" })
public class RuleS21_G00_30_020_CSL_12 implements IRuleWithId, StructureConstants {

	/** The rule criticity. */
	private final RuleCriticity ruleCriticity;

	/** Rule context. */
	private final BlockDescription context;

	/** The rule subject. */
	private final FieldDescription subject;

	/** Rule message element factory. */
	private final MessageElementFactory messageElementFactory;

	/** Rule unique identifier. */
	public static final int ID = 152;

	/** Rule message. */
	public static final String MESSAGE = "Vous avez déclaré un individu avec un NTT contenant un caractère \"espace\". Ceci n'est pas admis.";

	/** The Deepest Common Ancestor between the context and the main rule subject. */
	private final MessageElementDescription deepestAncestor;

	/** For internal access. */
	private final StandardAccessor modelAccessor;

	/**
	 * Constructs the rule with given standard accessor.
	 *
	 * @param modelAccessor the given accessor
	 */
	public RuleS21_G00_30_020_CSL_12(StandardAccessor modelAccessor) {
		// All descriptions come from the accessor by qualified id at construction, so an instance
		// is bound to one model.
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.30.020");
		// Needed only when a failure must name a subject field that the block does not contain.
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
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

	// Returns null for a null block, for a missing field at index 19 or for one that is not
	// alphanumeric, because the stream then holds no element to find.
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageFieldAlphanum nttField = null;
		Stream<IMessageBlock> contextStream = context == null ? Stream.empty() : Stream.of(context);
		nttField = contextStream
			.map(b -> b.getField(19))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast) // This line is a cast
			// Filtering null fields
			.filter(Objects::nonNull)
			// Get the first field value
			.findFirst().orElse(null);
		return nttField;
	}

	// Used only to locate a failure whose subject field is missing.
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IRuleResult ruleResult = null;
		IMessageBlock subjectContext = context;
		@SuppressWarnings("unused")
		IMessageBlock root = subjectContext;
		// A null block yields an empty stream, so nttField is null and no method is called on the
		// block here.
		Stream<IMessageBlock> contextStream = context == null ? Stream.empty() : Stream.of(context);
		final IMessageFieldAlphanum nttField = contextStream
			.map(b -> b.getField(19))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast) // This line is a cast
			// Filtering null fields
			.filter(Objects::nonNull)
			// Get the first field value
			.findFirst().orElse(null);
		Boolean result = false;
		// An absent field passes. A present one must match a pattern that allows no whitespace
		// character: if the whole value is matched, "AB12" passes and "AB 12" fails on its space.
		result = !BuiltinFunctions.isPresent(nttField) || (
			BuiltinFunctions.matchesString(nttField, "[^\\s]*")
		);
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// If the block has no subject field, a field with a null value is built for the
			// subject's qualified id at the block's first line, so the failure has a location.
			if (this.getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
					this.getSubject().getFullQualifiedId(),
					null,
					new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				// Otherwise the failure names the field read from the block.
				ruleResult = new RuleFailure(this, (IMessageField<?>) this.getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}

	// Always BLOCKING, as set in the constructor.
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.30.020/CSL-12";
    }

	// Every call throws UnsupportedOperationException; this rule provides no list of used fields.
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}

}
