/*
 * Validates a single S89.G00.92 block by combining three of its fields, read at positions 17, 1
 * and 9, into one blocking consistency test. The constructor resolves the block and field
 * descriptions once from the StandardAccessor. run then reads the block afresh on each call, keeps
 * no state between calls, and returns either IRule.SUCCESS or a RuleFailure carrying MESSAGE. On
 * failure the error is attached to the position-17 field when the block has one; otherwise it goes
 * to a value-less placeholder built for the subject description and located at the block's first
 * line.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_92_018_CCH_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  /**
   * Numeric identifier returned by getUniqueId, separate from the textual code returned by
   * getCode.
   */
  public final static int ID = 679;
  /**
   * User-facing French text attached to every failure of this rule, whichever of the failing
   * combinations triggered it.
   */
  public final static String MESSAGE = "Vous avez déclaré la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » alors que la rubrique « Code de base spécifique - S89.G00.92.002 » est renseignée avec une valeur différente de « 50 - Assiette brute déplafonnée » ou alors vous n'avez pas déclaré la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » alors que vous avez renseigné la rubrique « Code de base spécifique - S89.G00.92.002 » avec la valeur « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de prélèvement à la source - S89.G00.92.010 » est absente, ou alors vous avez déclaré la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » alors que vous avez renseigné la rubrique « Code de base spécifique - S89.G00.92.002 » avec la valeur « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de prélèvement à la source - S89.G00.92.010 » est présente. Ceci n'est pas admis.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  /**
   * Resolves descriptions by identifier once at construction; criticity is fixed to BLOCKING, so
   * every failure from this rule is reported as blocking.
   */
  public RuleS89_G00_92_018_CCH_11(StandardAccessor modelAccessor) {

    this.context = modelAccessor.getBlockDescription("S89.G00.92");
    this.subject = modelAccessor.getFieldDescription("S89.G00.92.018");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor =  modelAccessor.getFieldDescription("S89.G00.92");
    this.ruleCriticity = RuleCriticity.BLOCKING;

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
   * Returns the block's position-17 field when it exists and is numeric, else null; a null block
   * yields null through the empty stream. run uses the result to choose between the real field and
   * a placeholder as the failure anchor.
   */
  private IMessageFieldNum getSubject(
    IMessageBlock context
  ) {

    IMessageFieldNum amountField = null;

    // Wrapping the possibly-null block in a zero- or one-element stream lets the lookup below run
    // without an explicit null check.
    final Stream<IMessageBlock> blockStream = (context==null) ? Stream.empty() : Stream.of(context);
    final Stream<IMessageFieldNum> amountFieldStream =
      blockStream
        .map(b -> b.getField(17))
        .filter(IMessageFieldNum.class::isInstance)
        .map(IMessageFieldNum.class::cast)
        .filter(Objects::nonNull);

    amountField = amountFieldStream.findFirst().orElse(null);

    return amountField;
  }

  /**
   * Dereferences context, so it needs a non-null block; run calls it only on failure, and a null
   * block never fails because all three fields then read as absent and both sides of the XOR are
   * false.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(
    IMessageBlock context
  ) {

    IRuleResult ruleResult = null;

    IMessageBlock root = context;
    // Each field lookup gets its own stream because a Java stream can be consumed only once;
    // reusing blockStream1 for the later lookups would throw IllegalStateException.
    final Stream<IMessageBlock> blockStream1 = context==null ? Stream.empty() : Stream.of(context);

    // isInstance also rejects a null field, so a missing field or one of another type leaves the
    // stream empty and findFirst falls back to null.
    final Stream<IMessageFieldNum> amountFieldStream =
      blockStream1
        .map(b -> b.getField(17))
        .filter(IMessageFieldNum.class::isInstance)
        .map(IMessageFieldNum.class::cast)
        .filter(Objects::nonNull);

    final IMessageFieldNum amountField = amountFieldStream.findFirst().orElse(null);
    final Stream<IMessageBlock> blockStream2 = context==null ? Stream.empty() : Stream.of(context);

    final Stream<IMessageFieldAlphanum> baseCodeFieldStream =
      blockStream2
        .map(b -> b.<IMessageFieldAlphanum>getField(1))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);

    final IMessageFieldAlphanum baseCodeField = baseCodeFieldStream.findFirst().orElse(null);
    final Stream<IMessageBlock> blockStream3 = context==null ? Stream.empty() : Stream.of(context);

    final Stream<IMessageFieldNum> sourceTaxFieldStream =
      blockStream3
        .map(b -> b.<IMessageFieldNum>getField(9))
        .filter(IMessageFieldNum.class::isInstance)
        .map(IMessageFieldNum.class::cast)
        .filter(Objects::nonNull);

    final IMessageFieldNum sourceTaxField = sourceTaxFieldStream.findFirst().orElse(null);

    // Worked cases: amount present, base code 50, position-9 field present gives true XOR false,
    // negated to false, so the rule fails; amount absent, base code 50, position-9 field absent
    // gives false XOR true, also a failure; amount present with base 50 and position-9 absent
    // gives true XOR true, negated to true, a success.
    Boolean result = false;
    // The amount must be present exactly when the base code is "50" and the source tax amount is absent

    result =

    !(BuiltinFunctions.isPresent(amountField)
       ^
    (BuiltinFunctions.isPresent(baseCodeField) && Operators.eq((IMessageField) baseCodeField, "50")
    && BuiltinFunctions.isAbsent(sourceTaxField)))

    ;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // Runs the same position-17 lookup again; a null result means the block lacks the field, as
      // in the amount-absent failure case, so a placeholder has to stand in as the anchor.
      if (getSubject(context) == null) {
        // Builds a field with no value under the rule's subject identifier, positioned at the
        // block's first line, so the failure still carries a location.
        IMessageField subject = (IMessageField) messageElementFactory.createMessageField(
          getSubject().getFullQualifiedId(),
          null,                                                
          new SequentialLocalizer(getSubjectBestLineNumber(context))
        );
        ruleResult = new RuleFailure(this,subject,context,MESSAGE);
      } else {
        ruleResult = new RuleFailure(this,(IMessageField)getSubject(context),context,MESSAGE);
      }
    }

    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode () {
    return "S89.G00.92.018/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
