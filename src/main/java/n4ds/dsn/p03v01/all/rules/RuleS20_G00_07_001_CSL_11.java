/*
 * Validation rule on block S20.G00.07 that checks the alphanumeric value held at field position 0
 * and reports a blocking failure when that value is rejected. The constructor resolves the block
 * and field descriptions once from the model accessor, and the engine-facing getters return them
 * unchanged. run reads the field, skips empty input, and hands the string to an
 * IdentiteControleurUtil. The controller's boolean result picks SUCCESS or a RuleFailure carrying
 * the controller's own messages.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

public class RuleS20_G00_07_001_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory	messageElementFactory;
	public static final int ID = 40;
	public static final String MESSAGE = "Error";
		private MessageElementDescription deepestAncestor;private final StandardAccessor modelAccessor;
	public static final String[] USED_DATA = { "S20.G00.07.001" };
	public RuleS20_G00_07_001_CSL_11(final StandardAccessor modelAccessor) {
		// The block and field codes must exist in the model; the descriptions are looked up here
		// once and shared by every later call.
		this.context = modelAccessor.getBlockDescription("S20.G00.07");
		this.subject = modelAccessor.getFieldDescription("S20.G00.07.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor= modelAccessor;

		// BLOCKING is fixed at construction, so getCriticity reports the same level for every run.
		ruleCriticity = RuleCriticity.BLOCKING; }

	@Override
	public int getUniqueId() {
		return ID;

	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Engine code must not ask this rule for its used data; the field code it reads is listed
		// in USED_DATA instead.
		throw new UnsupportedOperationException("shouldn't be used"); }

	
	@Override
		public MessageElementDescription getDeepestAncestor() {
			return deepestAncestor;
		}


	@Override
	public BlockDescription getContext() {
		return context;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// The field code joined to the rule label after a slash; this text identifies the rule in
		// reported failures.
		return "S20.G00.07.001/CSL-11";
	}

	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/** Getter custom, obtains the subject value */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
			IMessageBlock ctxt = context;
						IMessageFieldAlphanum s20_G00_07_001 = null;
												// A null block becomes an empty stream, so the
												// lookup below yields null instead of throwing.
												final Stream<IMessageBlock> ctxtStream = (ctxt == null)
							? Stream.empty()
							: Stream.of(ctxt);
					final Stream<IMessageFieldAlphanum> s20_G00_07_001Stream = ctxtStream
							.map(b -> b.getField(0))
							.filter(IMessageFieldAlphanum.class::isInstance)
							.map(IMessageFieldAlphanum.class::cast)
							.filter(Objects::nonNull);
					s20_G00_07_001 = s20_G00_07_001Stream.findFirst().orElse(null);
						


			return s20_G00_07_001;
		}

	/** Getter custom, obtains the subject line number */
	private int getSubjectBestLineNumber(IMessageBlock context) {
								// Reports the block's first line, not a line of the field itself.
								return context.getFirstLine();
								}

	@Override
	public IRuleResult run(IMessageBlock block) {
		// The field is read straight from the block without the alphanumeric filter, so any field
		// type at position 0 is checked through its string value.
		final IMessageField<?> nomPrenomContactTraite = block.getField(0);
		// A new controller per call keeps results from one block out of the next.
		IdentiteControleurUtil controleur = new IdentiteControleurUtil();
		// A missing field or a field with no value passes, so this rule does not enforce presence.
		if (nomPrenomContactTraite==null || nomPrenomContactTraite.getValueAsString()==null)
		{
			return IRule.SUCCESS;
		}
		else 
		{
			String nomPrenomContact = nomPrenomContactTraite.getValueAsString();
			controleur.controleIdentite(nomPrenomContact);
			if (!controleur.getResultatRetourControle())
			{
				// The failure points at the field and its block and carries the controller's
				// messages joined into one string as the reported text.
				return new RuleFailure(this, nomPrenomContactTraite, block, controleur.messagesRetourControleToString());
			}
			else {
				return IRule.SUCCESS;
			}
		}
	}

}
