/*
 * Validates the S10.G00.02.002 value of an S10.G00.02 block as a blocking rule. The constructor
 * looks up the block and field descriptions once from the model accessor. run then reads the
 * block's field at index 1 and returns success when that field or its string value is null.
 * Otherwise it passes the string to a new IdentiteControleurUtil, and a failed check becomes a
 * RuleFailure carrying the controller's own message text. Each run creates its own controller, so
 * no check state carries over from one block to the next.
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

/**
* Checks the contact name/first name (S10.G00.02.002) with {@link IdentiteControleurUtil}.
*/
public class RuleS10_G00_02_002_CSL_11 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  /**
   * Number returned by getUniqueId; the textual rule code comes separately from getCode.
   */
  public static final int ID = 21;
  /**
   * The failure built in run takes its text from the controller instead of this constant.
   */
  public static final String MESSAGE = "Error";
  private MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;
  /**
   * Names the one field this rule reads; getUsedData throws rather than returning this array.
   */
  public static final String[] USED_DATA = new String[] {"S10.G00.02.002"};

  public RuleS10_G00_02_002_CSL_11(StandardAccessor modelAccessor) {
    this.context = (BlockDescription) modelAccessor.getBlockDescription("S10.G00.02");
    this.subject = (FieldDescription) modelAccessor.getFieldDescription("S10.G00.02.002");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId() {
    return ID;
  }

  public List<FieldDescription> getUsedData() {
    // Always throws, so the engine cannot learn the rule's inputs through this method.
    throw new UnsupportedOperationException("shouldn't be used");
  }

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
    return "S10.G00.02.002/CSL-11";
  }

  public FieldDescription getSubject() {
    return subject;
  }

  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s10_G00_02_002 = null;
    // A null block gives an empty stream, so the method returns null instead of throwing.
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    // Keeps the field at index 1 only when it is alphanumeric; findFirst then yields it, or null
    // when it is missing or of another type.
    Stream<IMessageFieldAlphanum> s10_G00_02_002Stream = ctxtStream
        .map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    
    s10_G00_02_002 = s10_G00_02_002Stream.findFirst().orElse(null);
    return s10_G00_02_002;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    // Uses the block's first line as the report position; context must be non-null here.
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock block) {

    // The block must be non-null, because getField is called on it with no check.
    IMessageField<?> nomPrenomContactTraite = block.getField(1);

    IdentiteControleurUtil controleur = new IdentiteControleurUtil();

    if (nomPrenomContactTraite == null || nomPrenomContactTraite.getValueAsString() == null) {
      // nothing to check when the field is not filled
      return IRule.SUCCESS;
    } else {
      String nomPrenomContact = nomPrenomContactTraite.getValueAsString();

      // controleIdentite must run before getResultatRetourControle and
      // messagesRetourControleToString are read, since both report on this call.
      controleur.controleIdentite(nomPrenomContact);
      if (!controleur.getResultatRetourControle()) {
        // The failure is attached to the checked field inside its block, with the controller's
        // combined messages as its text.
        return new RuleFailure(this, nomPrenomContactTraite, block,
            controleur.messagesRetourControleToString());
      } else {
        return IRule.SUCCESS;
      }
    }
  }
}
