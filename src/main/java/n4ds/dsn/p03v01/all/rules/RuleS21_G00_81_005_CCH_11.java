/*
 * Checks one S21.G00.81 block: when the alphanumeric code at position 0 equals "059", the
 * alphanumeric field at position 4 (S21.G00.81.005) must be absent, and other codes pass. The
 * constructor resolves the block and field descriptions once. run reads both fields, evaluates the
 * condition, and returns IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE. On failure the
 * result points at the block's position-4 field, or at an empty field built from the subject
 * description and placed on the block's first line when the block holds none of the expected type.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Every field is final and assigned in the constructor; run only reads them together with the
 * block it receives.
 */
public class RuleS21_G00_81_005_CCH_11 implements IRuleWithId, StructureConstants {

  /**
   * Variables pour les éléments généraux
   **/
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  /**
   * Description of S21.G00.81.005; its qualified id names the field built on failure when the
   * block has none.
   */
  private final FieldDescription subject;

  /**
   * Creates the reported field on the failure path when the block lacks an alphanumeric field at
   * position 4.
   */
  private final MessageElementFactory messageElementFactory;

  /**
   * Identifiant.
   **/
  public static final int ID = 519;

  /**
   * Message.
   **/
  public static final String MESSAGE =
      "Vous ne pouvez pas renseigner de code INSEE commune si vous déclarez une cotisation du type \"059 - Cotisation individuelle Prévoyance-Assurance-Mutuelle pour la période et l'affiliation concernées\".";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Criticity is fixed to BLOCKING, so every failure this rule returns is blocking.
   */
  public RuleS21_G00_81_005_CCH_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.81");
    this.subject = modelAccessor.getFieldDescription("S21.G00.81.005");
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
   * Returns the position-4 field only if it is an IMessageFieldAlphanum; a null block, a missing
   * field or another field type give null.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_81_005;
    s21_G00_81_005 = null;
    final Stream<IMessageBlock> ctxtStream =
        ctxt == null ? Stream.empty() : Stream.of(ctxt);

    final Stream<IMessageFieldAlphanum> s21_G00_81_005Stream = ctxtStream
        .map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_81_005 = s21_G00_81_005Stream.findFirst().orElse(null);

    return s21_G00_81_005;
  }

  /**
   * Locates the built field at the block's first line; context must be non-null here.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {

    final IMessageBlock ctxt = context;

    final IMessageBlock root = ctxt;
    // An empty stream for a null block lets the lookup end in null instead of throwing.
    final Stream<IMessageBlock> ctxtStream =
        ctxt == null ? Stream.empty() : Stream.of(ctxt);

    final Stream<IMessageFieldAlphanum> s21_G00_81_001Stream = ctxtStream
        .map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_81_001 =
        s21_G00_81_001Stream.findFirst().orElse(null);
    // A fresh stream is required because findFirst consumed the first one and a Stream cannot be
    // traversed twice.
    final Stream<IMessageBlock> ctxtStream2 =
        ctxt == null ? Stream.empty() : Stream.of(ctxt);

    final Stream<IMessageFieldAlphanum> s21_G00_81_005Stream = ctxtStream2
        .map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_81_005 =
        s21_G00_81_005Stream.findFirst().orElse(null);

    /**
     * On conserve le résultat du RuleEngine
     **/
    IRuleResult ruleResult = null;
    /**
     * La valeur de vérité prise par la règle
     **/
    Boolean result = false;

    // True unless the code equals "059" and position 4 is not absent. Code "059" with a filled
    // position 4 gives false and a failure at that field; code "060" gives true whatever position
    // 4 holds.
    result = Operators.eq(s21_G00_81_001, "059")
        ? BuiltinFunctions.isAbsent(s21_G00_81_005)
        : true;

    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {

      final IMessageFieldAlphanum subject = getSubject(context);
      // The check can fail while getSubject finds nothing, for instance when position 4 holds a
      // field of another type; a null-valued field at the block's first line is then reported
      // instead.
      if (subject == null) {
        final IMessageField<?> subject2 = (IMessageField<?>) messageElementFactory
            .createMessageField(getSubject().getFullQualifiedId(), null,
                new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult =
            new RuleFailure(this, subject2, context, MESSAGE);
      } else {
        // getSubject(context) is called again and returns the same field just tested as non-null.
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

    // Text code of the rule; ID 519 is its numeric identifier.
    return "S21.G00.81.005/CCH-11";
  }

  public List<FieldDescription> getUsedData() {
    // Every call throws UnsupportedOperationException, so this rule exposes no input list through
    // it.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
