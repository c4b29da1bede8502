/*
 * Checks that two status codes in an S89.G00.91 block agree: when field 17 holds "01", field 16
 * must hold "03" or "04". run reads both fields as alphanumeric values, evaluates the condition
 * with Operators and returns IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE. A failure
 * is attached to field 17 when that field exists. Otherwise a placeholder field is built from the
 * subject description and placed on the block's first line, so the report still has a location.
 * The descriptions are resolved once in the constructor and shared by every run call.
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
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

@SuppressWarnings("unused")
public class RuleS89_G00_91_018_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 637;
	public static final String MESSAGE = "Le statut conventionnel du salarié n'est pas compatible avec son statut catégoriel. Un \"Cadre (article 4 et 4 bis)\" au sens du statut catégoriel ne peut avoir un autre statut conventionnel que \"Cadre dirigeant (votant au collège employeur des élections prud'homales)\" ou \"Autres cadres au sens de la convention collective (ou du statut pour les régimes spéciaux)\".";
	private final MessageElementDescription deepestAncestor; 
	private final StandardAccessor modelAccessor; 


	public RuleS89_G00_91_018_CCH_11(StandardAccessor modelAccessor) {
		super();
		context = modelAccessor.getBlockDescription("S89.G00.91"); 
		subject = modelAccessor.getFieldDescription("S89.G00.91.018");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Looked up with the block code through getFieldDescription and returned by
		// getDeepestAncestor.
		deepestAncestor=modelAccessor.getFieldDescription("S89.G00.91");
		// Fixed at BLOCKING, so a mismatch between the two statuses is blocking.
		ruleCriticity = RuleCriticity.BLOCKING;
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

	// Subject lookup method
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		// Uses the same zero-or-one stream lookup as run: it yields field 17 only when the block
		// is non-null and the field is alphanumeric, else null. run calls it to choose where a
		// failure is attached.
		IMessageBlock block = context;
		IMessageFieldAlphanum field018 = null;

		Stream<IMessageBlock> blockStream = (block == null
				? Stream.empty()
				: Stream.of(block));
		Stream<IMessageFieldAlphanum> fieldStream = blockStream
				.map((b) -> b.getField(17))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		field018 = fieldStream.findFirst().orElse(null);

		return field018;
	}

	/**
	 * Requires a non-null block; it gives the line used for a placeholder subject.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageBlock root = block;
		Stream<IMessageBlock> blockStream = (block == null
				? Stream.empty()
				: Stream.of(block));
		Stream<IMessageFieldAlphanum> fieldStream018 = blockStream
				.map((b) -> b.getField(17))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum field018 = fieldStream018.findFirst().orElse(null);

		// A second stream is needed because the first was consumed by findFirst and a Java stream
		// cannot be reused.
		Stream<IMessageBlock> blockStream2 = (block == null
				? Stream.empty()
				: Stream.of(block));
		Stream<IMessageFieldAlphanum> fieldStream017 = blockStream2
				.map((b) -> b.getField(16))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum field017 = fieldStream017.findFirst().orElse(null);

		IRuleResult ruleResult = null;
		Boolean result = false;

		// Statut catégoriel "01" : le statut conventionnel doit valoir "03" ou "04"
		result =
				(Operators.eq(field018, "01")   ?
				Operators.in(field017, Arrays.asList("03", "04") )
				: true);

		// Example: field 17 "01" with field 16 "04" passes; "01" with "02" fails; any other field
		// 17 value, such as "02", passes without looking at field 16.
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// getSubject() without an argument is the FieldDescription overload. Its full id names
			// the placeholder field, which has a null value and sits on the block's first line.
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
 
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S89.G00.91.018/CCH-11";
	}

	/**
	 * Always throws, so the rule's inputs cannot be learned through it.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
	
}
