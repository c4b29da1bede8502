/*
 * Checks the field at position 8 of an S21.G00.06 block by passing its string value to
 * LigneDistributionControleurUtil, then turns that helper's verdict into success or a blocking
 * failure. run reads the field through getField directly and does not filter it by field type. The
 * failure text comes from the helper's own messages rather than from a fixed string, so MESSAGE is
 * not what gets reported.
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

public class RuleS21_G00_06_011_CSL_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;


  public static final int ID = 42;

  public static final String MESSAGE = "Error";

  private MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  public static final String[] USED_DATA = {"S21.G00.06.011"};

  /**
   * The criticity is fixed to BLOCKING, so any failure returned by run is blocking.
   */
  public RuleS21_G00_06_011_CSL_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.06");
    this.subject = modelAccessor.getFieldDescription("S21.G00.06.011");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);

    this.modelAccessor = modelAccessor;
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId() {
    return ID;
  }

  /**
   * Always throws; the USED_DATA array is the only listing of the data this rule reads.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }

  public BlockDescription getContext() {
    return context;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  public String getCode() {
    return "S21.G00.06.011/CSL-11";
  }

  public FieldDescription getSubject() {
    return subject;
  }

  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageFieldAlphanum result = null;
    Stream<IMessageBlock> blocks = context == null ? Stream.empty() : Stream.of(context);
    Stream<IMessageFieldAlphanum> stream = blocks
        .map(c -> c.getField(8))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    result = stream.findFirst().orElse(null);

    return result;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  public IRuleResult run(IMessageBlock context) {

    // Execute de l'expression des regles

    IMessageField<?> rubriqueTraitee =
        context.getField(8);

    // A new controller is created on each call, so verdicts and messages from one block never
    // carry over to the next.
    LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();

    // A missing field, or one whose string value is null, is not controlled at all and falls
    // through to the final success.
    if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {

      // The verdict and the messages are read only after this call has controlled the value, so
      // this step must stay ahead of both reads.
      controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());

      if (controleur.getResultatRetourControle()) {

        return IRule.SUCCESS;

      } else {

        // Message Errors
        return new RuleFailure(this, rubriqueTraitee, context,
            controleur.messagesRetourControleToString());
      }

    }

    return IRule.SUCCESS;

  }

}
