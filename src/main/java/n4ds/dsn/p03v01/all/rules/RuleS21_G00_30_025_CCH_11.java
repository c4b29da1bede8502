/*
 * Checks an S21.G00.30 block against its child blocks, obtained with getBlock(2). Every child
 * whose field at index 7 holds "64", "65" or "81" requires the parent's field at index 23 to be
 * present. run collects the children and reads the parent's field once. It then tests each child
 * through an anonymous Predicate given to Operators.every, which uses typeFieldOf to read that
 * child's field. If a child fails, a blocking RuleFailure with MESSAGE is attached to the parent's
 * field at index 23, or to a field built for S21.G00.30.025 when that field is missing.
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
 * Rule class for "s21.g00.30.025 / CCH-11" legal rule.
 */
@SuppressWarnings({ "unused" })
public class RuleS21_G00_30_025_CCH_11 implements IRuleWithId, StructureConstants {

	/** The rule criticity. */
	private final RuleCriticity ruleCriticity;

	/** Rule context. */
	private final BlockDescription context;

	/** The rule subject. */
	private final FieldDescription subject;

	/** Rule message element factory. */
	private final MessageElementFactory messageElementFactory;

	/** Rule unique identifier. */
	public static final int ID = 153;

	/** Rule message. */
	public static final String MESSAGE = "Vous avez renseigné la rubrique \"Dispositif de politique publique et conventionnel - S21.G00.40.008\" avec la valeur \"64 - Contrat d'apprentissage entreprises artisanales ou de moins de 11 salariés (loi du 3 janvier 1979)\", \"65 - Contrat d’apprentissage entreprises non inscrites au répertoire des métiers d’au moins 11 salariés (loi de 1987)\" ou \"81 - Contrat d'apprentissage secteur public (Loi de 1992)\" sans renseigner la rubrique \"Niveau de diplôme préparé par l'individu - S21.G00.30.025\". Ceci n'est pas admis.";

	/** The Deepest Common Ancestor between the context and the main rule subject. */
	private final MessageElementDescription deepestAncestor;

	/** For internal access. */
	private final StandardAccessor modelAccessor;

	/**
	 * Constructs the rule with given standard accessor.
	 *
	 * @param modelAccessor the given accessor
	 */
	public RuleS21_G00_30_025_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		// The subject is the parent-level field whose presence is required, not the children's
		// type field, so failures point at it.
		this.subject = modelAccessor.getFieldDescription("S21.G00.30.025");
		// The factory serves only the failure path, when the parent has no field to attach the
		// failure to.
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

	// Same lookup as in run, at index 23; a null block, a missing field or a non-alphanumeric one
	// gives null.
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageFieldAlphanum diplomaLevelField = null;
		Stream<IMessageBlock> contextStream = context == null ? Stream.empty() : Stream.of(context);
		diplomaLevelField = contextStream
			.map(b -> b.getField(23))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast) // This line is a cast
			// Filtering null fields
			.filter(Objects::nonNull)
			// Get the first field value
			.findFirst().orElse(null);
		return diplomaLevelField;
	}

	// Gives the parent block's first line, the location used when the failure has to build its own
	// subject field.
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * Gets the <code>S21.G00.40.008</code> field of the given block.
	 *
	 * @param ctxt the <code>S21.G00.40</code> block, may be null
	 * @return the <code>S21.G00.40.008</code> field, or null if absent
	 */
	private IMessageFieldAlphanum typeFieldOf(IMessageBlock ctxt) {
		// Reads index 7 of the child block; a field that is not alphanumeric is treated like a
		// missing one and gives null.
		IMessageFieldAlphanum typeField = null;
		Stream<IMessageBlock> contextStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		typeField = contextStream
			.map(b -> b.getField(7))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast) // This line is a cast
			// Filtering null fields
			.filter(Objects::nonNull)
			// Get the first field value
			.findFirst().orElse(null);
		return typeField;
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IRuleResult ruleResult = null;
		IMessageBlock subjectContext = context;
		@SuppressWarnings("unused")
		IMessageBlock root = subjectContext;
		Stream<IMessageBlock> contextStream = context == null ? Stream.empty() : Stream.of(context);
		// Children from getBlock(2) are flattened into one list with null entries dropped; a null
		// parent gives an empty list.
		final Iterable<IMessageBlock> blocks = 
			contextStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull).collect(Collectors.toList());
		// A stream can only be consumed once, so a new one is built for each lookup
		Stream<IMessageBlock> contextStream1 = context == null ? Stream.empty() : Stream.of(context);
		final Iterable<IMessageFieldAlphanum> typeFields = 
			contextStream1
				.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull)
				.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull)
				.collect(Collectors.toList());
		Stream<IMessageBlock> contextStream2 = context == null ? Stream.empty() : Stream.of(context);
		// Read once from the parent, so its presence is the same answer for every child tested
		// below.
		final IMessageFieldAlphanum diplomaLevelField = contextStream2
			.map(b -> b.getField(23))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast) // This line is a cast
			// Filtering null fields
			.filter(Objects::nonNull)
			// Get the first field value
			.findFirst().orElse(null);
		Boolean result = false;
		
		// Each child passes when its type is none of 64, 65 or 81, or when the parent's field is
		// present. Children typed "01" and "65" with no field at index 23 fail on the second;
		// adding that field makes both pass.
		result = Operators.every(blocks, new Predicate<IMessageBlock>() {
			@Override
			public boolean test(IMessageBlock block) {
				// The cast only widens the alphanumeric field to the IMessageField type taken by
				// Operators.in.
				boolean result = ! Operators.in((IMessageField<?>) typeFieldOf(block), Arrays.asList("64", "65", "81")) 
						|| ( BuiltinFunctions.isPresent(diplomaLevelField) );
				return result;
			}
		});
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// With no field at index 23, a field with a null value is built for the subject's
			// qualified id at the parent's first line, so the failure still has a location.
			if (this.getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
					this.getSubject().getFullQualifiedId(),
					null,
					new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				// Otherwise the failure is attached to the parent's existing field at index 23.
				ruleResult = new RuleFailure(this, (IMessageField<?>) this.getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}

	// Fixed to BLOCKING in the constructor.
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.30.025/CCH-11";
    }

	// Throws UnsupportedOperationException on every call; callers cannot learn the fields this
	// rule reads from here.
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}

}
