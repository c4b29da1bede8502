/*
 * Checks one S21.G00.81 block: when the alphanumeric field at position 0 holds "131" or "132", the
 * numeric field at position 3 (S21.G00.81.004) must be present, and any other code passes. The
 * constructor resolves the block and field descriptions from the StandardAccessor once. run then
 * reads both fields from the block, evaluates the condition, and returns either IRule.SUCCESS or a
 * blocking RuleFailure carrying MESSAGE. On failure the result points at the block's field at
 * position 3, or at a newly built empty field when the block has none.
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
 * All instance fields are final and set in the constructor, and run changes none of them.
 */
public class RuleS21_G00_81_004_CCH_12 implements IRuleWithId, StructureConstants {

  /**
   * Variables pour les éléments généraux
   **/
  private final RuleCriticity ruleCriticity;

  /**
   * Description of the S21.G00.81 block this rule is applied to, exposed through getContext.
   */
  private final BlockDescription context;

  /**
   * Description of S21.G00.81.004; its full qualified id is used to build the reported field when
   * the block has none.
   */
  private final FieldDescription subject;

  /**
   * Builds the message field reported on failure when the block holds no subject field.
   */
  private final MessageElementFactory messageElementFactory;

  /**
   * Identifiant.
   **/
  public static final int ID = 517;

  /**
   * Message.
   **/
  public static final String MESSAGE =
      "Vous avez renseigné un code de cotisation égal à \"131 - Cotisation régime unifié Agirc-Arrco\" ou \"132 - Cotisations Apec\" sans déclarer la rubrique \"Montant de cotisation - S21.G00.81.004\". Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Criticity is fixed to BLOCKING here, so every failure returned by run is blocking.
   */
  public RuleS21_G00_81_004_CCH_12(StandardAccessor modelAccessor) {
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
   * Returns the block's field at position 3 only if it is an IMessageFieldNum; a null block, a
   * missing field or a field of another type all give null. run calls it only after the check has
   * failed.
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
   * Line used to locate the built field when the subject is absent; context must be non-null here.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {

    final IMessageBlock ctxt = context;

    final IMessageBlock root = ctxt;
    // A null block gives an empty stream, so the lookup ends in null instead of throwing.
    final Stream<IMessageBlock> ctxtStream =
        ctxt == null ? Stream.empty() : Stream.of(ctxt);

    final Stream<IMessageFieldAlphanum> s21_G00_81_001Stream = ctxtStream
        .map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_81_001 =
        s21_G00_81_001Stream.findFirst().orElse(null);
    // A second stream is needed because the first one was consumed by findFirst, and a Stream can
    // be traversed only once.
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

    // Rule value: true unless the code is in the list and the amount is not present. Code "132"
    // with nothing at position 3 gives false and a failure; code "100" gives true whatever
    // position 3 holds.
    result = Operators.in(s21_G00_81_001, Arrays.asList("131", "132"))
        ? BuiltinFunctions.isPresent(s21_G00_81_004)
        : true;

    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {

      final IMessageFieldNum subject = getSubject(context);
      // With no field to point at, a field with a null value is created from the subject
      // description and placed at the block's first line, so the failure still names
      // S21.G00.81.004 and a line.
      if (subject == null) {
        final IMessageField<?> subject2 = (IMessageField<?>) messageElementFactory
            .createMessageField(getSubject().getFullQualifiedId(), null,
                new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult =
            new RuleFailure(this, subject2, context, MESSAGE);
      } else {
        // getSubject(context) is evaluated again and returns the same field that was just tested
        // as non-null.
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

    // Text code of the rule; ID 517 is its numeric identifier from getUniqueId.
    return "S21.G00.81.004/CCH-12";
  }

  public List<FieldDescription> getUsedData() {
    // Every call throws UnsupportedOperationException, so nothing can read this rule's inputs
    // through it.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
