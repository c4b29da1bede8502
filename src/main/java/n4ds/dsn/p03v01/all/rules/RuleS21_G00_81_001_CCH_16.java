/*
 * Checks one S21.G00.81 block: when its code field (index 0) is "018" or "106", both amount fields
 * at indexes 2 and 3 must be present, and any other code passes. run reads the three fields
 * through single-element streams, evaluates the condition, and returns IRule.SUCCESS or a blocking
 * RuleFailure whose subject is the code field. If the code field can't be read as alphanumeric,
 * the failure gets a field built from the S21.G00.81.001 description at the block's first line
 * instead. Descriptions are resolved from the StandardAccessor once, in the constructor.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.val;

public class RuleS21_G00_81_001_CCH_16 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  /**
   * Numeric identifier returned by getUniqueId; getCode returns the separate text code.
   */
  public static final int ID = 509;
  /**
   * Same wording as the literals in run's failure branches, which don't read this constant, so a
   * change to the text has to be made in each place.
   */
  public static final String MESSAGE =
      "Vous avez déclaré la valeur  \"018 - Réduction générale dégressive unique des cotisations patronales et d\'assurance chômage\" ou la valeur \"106 - Réduction générale dégressive unique des cotisations patronales de retraite complémentaire\" dans la rubrique \"Code de cotisation - S21.G00.81.001\" sans avoir renseigné de rubriques \"Montant d\'assiette - S21.G00.81.003\" et \"Montant de cotisation - S21.G00.81.004\". Ceci n\'est pas autorisé.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  /**
   * The rule runs on each S21.G00.81 block and reports its S21.G00.81.001 field; the criticity is
   * fixed at BLOCKING.
   */
  public RuleS21_G00_81_001_CCH_16(StandardAccessor modelAccessor) {
    context = modelAccessor.getBlockDescription("S21.G00.81");
    subject = modelAccessor.getFieldDescription("S21.G00.81.001");
    messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    deepestAncestor = modelAccessor.getFieldDescription("S21.G00.81");
    ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return ID;
  }

  @Override
  public BlockDescription getContext() {
    return context;
  }

  @Override
  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Returns the block's field 0 if it is alphanumeric, or else null. A null result sends run to
   * the branch that creates a field to report.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    val ctxt = context;
    IMessageFieldAlphanum s21_G00_81_001 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> Stream_s21_G00_81_001 =
        ctxtStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_81_001 = Stream_s21_G00_81_001.findFirst().orElse(null);
    return s21_G00_81_001;
  }

  /**
   * The block's first line, used to place a created field when the code field can't be read.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    val ctxt = context;
    return ctxt.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    val ctxt = context;
    val rootBlock = ctxt;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    // Code field at index 0, matched below against "018" and "106".
    Stream<IMessageFieldAlphanum> Stream_s21_G00_81_001 =
        ctxtStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    val s21_G00_81_001 = Stream_s21_G00_81_001.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    // Index 2 is read as S21.G00.81.003 and index 3 as S21.G00.81.004. A missing or non-numeric
    // field becomes null before the presence test.
    Stream<IMessageFieldNum> Stream_s21_G00_81_003 =
        ctxtStream1
            .map(b -> b.getField(2))
            .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
    val s21_G00_81_003 = Stream_s21_G00_81_003.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> Stream_s21_G00_81_004 =
        ctxtStream2
            .map(b -> b.getField(3))
            .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
    val s21_G00_81_004 = Stream_s21_G00_81_004.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Only the two listed codes require both amounts. For example, code "018" with 003 filled and
    // 004 empty fails, code "106" with both filled passes, and code "059" passes whatever the
    // amounts.
    result = Operators.in(((IMessageField<?>) s21_G00_81_001), Arrays.asList("018", "106"))
        ? BuiltinFunctions.isPresent(s21_G00_81_003)
            && BuiltinFunctions.isPresent(s21_G00_81_004)
        : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // If the code field can't be read, a valueless field is created from the subject description
      // at the block's first line so that the failure has a position.
      if (getSubject(context) == null) {
        val staticMsg =
            "Vous avez déclaré la valeur  \"018 - Réduction générale dégressive unique des cotisations patronales et d\'assurance chômage\" ou la valeur \"106 - Réduction générale dégressive unique des cotisations patronales de retraite complémentaire\" dans la rubrique \"Code de cotisation - S21.G00.81.001\" sans avoir renseigné de rubriques \"Montant d\'assiette - S21.G00.81.003\" et \"Montant de cotisation - S21.G00.81.004\". Ceci n\'est pas autorisé.";
        IMessageField<?> subject =
            (IMessageField<?>) messageElementFactory.createMessageField(
                this.getSubject().getFullQualifiedId(), null,
                new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, (IMessageField<?>) subject, context, staticMsg);
      } else {
        val staticMsg =
            "Vous avez déclaré la valeur  \"018 - Réduction générale dégressive unique des cotisations patronales et d\'assurance chômage\" ou la valeur \"106 - Réduction générale dégressive unique des cotisations patronales de retraite complémentaire\" dans la rubrique \"Code de cotisation - S21.G00.81.001\" sans avoir renseigné de rubriques \"Montant d\'assiette - S21.G00.81.003\" et \"Montant de cotisation - S21.G00.81.004\". Ceci n\'est pas autorisé.";
        // The code field found in the block is the subject of the failure.
        ruleResult =
            new RuleFailure(this, getSubject(context), context,
                staticMsg);
      }
    }
    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.81.001/CCH-16";
  }

  /**
   * Always throws UnsupportedOperationException; this rule gives no list of the data it reads.
   */
  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  /**
   * Returns the description resolved from the S21.G00.81 id in the constructor.
   */
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
