/*
 * Checks one S21.G00.81 block: when the alphanumeric code at position 0 is "060" or "061", the
 * numeric field at position 3 (S21.G00.81.004) must be present, and other codes pass. Descriptions
 * are looked up once in the constructor. run reads the two fields, computes a single truth value,
 * and maps it to IRule.SUCCESS or to a blocking RuleFailure with MESSAGE. On failure it reports
 * the existing position-3 field or, if the block lacks one, an empty field built from the subject
 * description and placed on the block's first line.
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

/**
 * State is fixed at construction; run only reads the final fields and the block passed in.
 */
public class RuleS21_G00_81_004_CCH_13 implements IRuleWithId, StructureConstants {

  /**
   * Variables pour les éléments généraux
   **/
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  /**
   * Description of S21.G00.81.004; it supplies the qualified id for the field built on failure.
   */
  private final FieldDescription subject;

  /**
   * Used only on the failure path, to create the reported field when the block has none.
   */
  private final MessageElementFactory messageElementFactory;

  /**
   * Identifiant.
   **/
  public static final int ID = 518;

  /**
   * Message.
   **/
  public static final String MESSAGE =
      "Vous devez obligatoirement renseigner un montant de cotisation si vous déclarez une cotisation du type \"060 - Cotisation IRCANTEC Tranche A\" ou \"061 - Cotisation IRCANTEC Tranche B\".";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Sets criticity to BLOCKING for every failure this rule produces.
   */
  public RuleS21_G00_81_004_CCH_13(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.81");
    this.subject = modelAccessor.getFieldDescription("S21.G00.81.004");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.81");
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

  /**
   * Gives the position-3 field only when it is an IMessageFieldNum; null block, missing field and
   * other field types all yield null.
   */
  private IMessageFieldNum getSubject(IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageFieldNum s21_G00_81_004;
    s21_G00_81_004 = null;
    final Stream<IMessageBlock> ctxtStream =
        ctxt == null ? Stream.empty() : Stream.of(ctxt);

    final Stream<IMessageFieldNum> s21_G00_81_004Stream = ctxtStream
        .map(b -> b.getField(3)).filter(IMessageFieldNum.class::isInstance)
        .map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    s21_G00_81_004 = s21_G00_81_004Stream.findFirst().orElse(null);

    return s21_G00_81_004;
  }

  /**
   * First line of the block, used to place the built field; fails if context is null.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {

    final IMessageBlock ctxt = context;

    final IMessageBlock root = ctxt;
    // An empty stream for a null block makes each lookup return null rather than throw.
    final Stream<IMessageBlock> ctxtStream =
        ctxt == null ? Stream.empty() : Stream.of(ctxt);

    final Stream<IMessageFieldAlphanum> s21_G00_81_001Stream = ctxtStream
        .map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_81_001 =
        s21_G00_81_001Stream.findFirst().orElse(null);
    // Separate stream because the first was consumed by findFirst and a Stream cannot be reused.
    final Stream<IMessageBlock> ctxtStream2 =
        ctxt == null ? Stream.empty() : Stream.of(ctxt);

    final Stream<IMessageFieldNum> s21_G00_81_004Stream = ctxtStream2
        .map(b -> b.getField(3)).filter(IMessageFieldNum.class::isInstance)
        .map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    final IMessageFieldNum s21_G00_81_004 =
        s21_G00_81_004Stream.findFirst().orElse(null);

    /**
     * On conserve le résultat du RuleEngine
     **/
    IRuleResult ruleResult = null;
    /**
     * La valeur de vérité prise par la règle
     **/
    Boolean result = false;

    // True unless the code is "060" or "061" and the amount is not present. Code "061" with no
    // position-3 field gives false and a failure; code "059" gives true regardless of position 3.
    result = Operators.in(s21_G00_81_001, Arrays.asList("060", "061"))
        ? BuiltinFunctions.isPresent(s21_G00_81_004)
        : true;

    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {

      final IMessageFieldNum subject = getSubject(context);
      // No field to report, so one with a null value is made at the block's first line; the
      // failure then still refers to S21.G00.81.004.
      if (subject == null) {
        final IMessageField<?> subject2 = (IMessageField<?>) messageElementFactory
            .createMessageField(getSubject().getFullQualifiedId(), null,
                new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult =
            new RuleFailure(this, subject2, context, MESSAGE);
      } else {
        // getSubject(context) runs again and yields the field that was just checked as non-null.
        ruleResult =
            new RuleFailure(this, getSubject(context), context, MESSAGE);
      }
    }

    return ruleResult;
  }

  public RuleCriticity getCriticity() {

    return this.ruleCriticity;
  }

  @Override
  public String getCode() {

    // Text code of the rule; ID 518 is the numeric identifier for the same rule.
    return "S21.G00.81.004/CCH-13";
  }

  public List<FieldDescription> getUsedData() {
    // Throws UnsupportedOperationException on every call; the rule's inputs cannot be read through
    // this method.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
