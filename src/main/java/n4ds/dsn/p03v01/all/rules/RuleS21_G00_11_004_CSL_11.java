/*
 * Checks one field of an S21.G00.11 block with CodePostalUtil and maps the controller's verdict to
 * a blocking rule result. The constructor resolves the descriptions once from the model accessor.
 * run reads the field at position 2, hands its string value to a new controller, and returns
 * SUCCESS or a RuleFailure whose text is the controller's messages. The other methods give the
 * engine the id 60, the rule code and the criticity.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

public class RuleS21_G00_11_004_CSL_11 implements IRuleWithId, StructureConstants {

   	/**
   	 * Fixed to BLOCKING in the constructor and returned unchanged by getCriticity.
   	 */
   	private final RuleCriticity ruleCriticity;

   	private final BlockDescription context;
   	private final FieldDescription subject;

   	private final MessageElementFactory messageElementFactory;

   	public static final int ID = 60;
   	public static final String MESSAGE = "Error";

   	private MessageElementDescription deepestAncestor;

   	private final StandardAccessor modelAccessor;


	/**
	 * Names the single field this rule checks; getUsedData does not return it.
	 */
	public static final String[] USED_DATA = {
		  "S21.G00.11.004"
	};

	/**
	 * Looks up the descriptions once here, so runs reuse them; the accessor must know both
	 * identifiers.
	 */
	public RuleS21_G00_11_004_CSL_11(StandardAccessor modelAccessor) {
		super();
   		context = modelAccessor.getBlockDescription("S21.G00.11");
   		subject = modelAccessor.getFieldDescription("S21.G00.11.004");
   		this.messageElementFactory = new MessageElementFactory(modelAccessor);
   		this.modelAccessor = modelAccessor;


   		this.ruleCriticity = RuleCriticity.BLOCKING;
   	}

	@Override
    public int getUniqueId() {
        return ID;
    }

 	/**
 	 * Always throws UnsupportedOperationException, so the engine must not call this method on this
 	 * rule.
 	 */
 	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

 	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}


	public BlockDescription getContext() {
		return context;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
    public String getCode() {
        return "S21.G00.11.004/CSL-11";
    }

    public FieldDescription getSubject() {
   		return subject;
   	}


   	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
   		final IMessageBlock root = context;
		Stream<IMessageBlock> ctxtStream = root==null ? Stream.empty() : Stream.of(root);

		Stream<IMessageFieldAlphanum> s21_G00_11_004Stream = ctxtStream.map(b -> b.getField(2))
														   .filter(IMessageFieldAlphanum.class::isInstance)
														   .map(IMessageFieldAlphanum.class::cast)
														   .filter(Objects::nonNull);

		final IMessageFieldAlphanum s21_G00_11_004Result = s21_G00_11_004Stream.findFirst().orElse(null);
		return s21_G00_11_004Result;
   	}

   	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}


   	/**
   	 * The block must be non-null, since getField is called on it first. A missing field, or one
   	 * whose string value is null, passes as SUCCESS without running the controller.
   	 */
   	@Override
	public IRuleResult run(IMessageBlock block) {
		final IMessageField<?> rubriqueTraitee = block.getField(2);
   		// A new controller on each run keeps one block's verdict and messages out of the next.
   		final CodePostalUtil controleur = new CodePostalUtil();
   		
   		if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
   			
   			controleur.controleCodePostal(rubriqueTraitee.getValueAsString());
   			
   			// The verdict and messages are read from the same instance after controleCodePostal
   			// has run. The failure attaches the checked field and its block, with the controller's
   			// text instead of MESSAGE.
   			if (!controleur.getResultatRetourControle()) {
   				return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
   			} else {
   				return SUCCESS;
   			}
   		} else {
   			return SUCCESS;
   		}
	}
}
