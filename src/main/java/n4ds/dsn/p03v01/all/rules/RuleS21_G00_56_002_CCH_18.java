/*
 * Rejects an S21.G00.56 block whose type field (index 1) equals "02" while any of the numeric
 * fields at indexes 2, 5, 7, 8 or 9 is present. Blocks with any other type value pass without
 * further checks. run reads all six fields from the context block alone, with no parent traversal.
 * It returns IRule.SUCCESS or a blocking RuleFailure tied to the type field, building a
 * placeholder field when the block lacks one. The constructor resolves descriptions once from the
 * StandardAccessor, and the getters expose them with the fixed identifiers.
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

public class RuleS21_G00_56_002_CCH_18 implements IRuleWithId, StructureConstants {

  /**
   * Numeric identity for getUniqueId; the textual code is returned separately by getCode.
   */
  public static final int ID = 383;
  /**
   * Same wording as the text passed inline to RuleFailure in both failure branches of run.
   */
  public static final String MESSAGE =
      "Vous avez déclaré la rubrique \" Régularisation de la rémunération nette fiscale -"
          + " S21.G00.56.003\", \"Taux déclaré le mois de l’erreur - S21.G00.56.006\", \"Régularisation"
          + " du montant de la part non imposable du revenu - S21.G00.56.008\", \"Régularisation du"
          + " montant de l’abattement sur la base fiscale (non déduit de la  rémunération nette"
          + " fiscale)  - S21.G00.56.009\" ou \"Régularisation du montant soumis au PAS -"
          + " S21.G00.56.010\" conjointement à la rubrique \"Type d’erreur - S21.G00.56.002\" d'une"
          + " valeur à \"02 - Rectification du taux\". Ceci n'est pas admis.";

  private final RuleCriticity ruleCriticity;
  /**
   * Resolved from the context block's own identifier, which matches run reading nothing above its
   * block.
   */
  private final MessageElementDescription deepestAncestor;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;

  private final StandardAccessor modelAccessor;

  /**
   * Descriptions are looked up once here, so every later call to run works from these cached
   * values.
   */
  public RuleS21_G00_56_002_CCH_18(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.56");
    this.subject = modelAccessor.getFieldDescription("S21.G00.56.002");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.56");
    // All failures from this rule carry blocking severity.
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId() {
    return ID;
  }

  public BlockDescription getContext() {
    return context;
  }

  /**
   * Returns the field description; the private overload below returns the field instance found in
   * a specific block.
   */
  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Yields field index 1 only when it is alphanumeric; a null block, a missing field or a
   * different field type all give null. run relies on that null to decide whether a placeholder
   * field is needed.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_56_002 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = ctxtStream.map((IMessageBlock b) -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);
    return s21_G00_56_002;
  }

  /**
   * Gives the line for a placeholder subject field, which falls back to where the block starts.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  /**
   * Every lookup follows the same pattern: a one-element stream of the context (empty for a null
   * context), mapped to a fixed field index, filtered by expected type and reduced with findFirst
   * to the field or null. Each stream is rebuilt from ctxt because a stream cannot be consumed
   * twice.
   */
  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = ctxtStream.map((IMessageBlock b) -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    // Fields at indexes 2, 5, 7, 8 and 9 are taken only when they are numeric; a field of another
    // type is dropped by the instance filter and ends up null here, just like a missing one.
    Stream<IMessageFieldNum> s21_G00_56_003Stream = ctxtStream1.map((IMessageBlock b) -> b.getField(2)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    IMessageFieldNum s21_G00_56_003 = s21_G00_56_003Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s21_G00_56_006Stream = ctxtStream2.map((IMessageBlock b) -> b.getField(5)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    IMessageFieldNum s21_G00_56_006 = s21_G00_56_006Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s21_G00_56_008Stream = ctxtStream3.map((IMessageBlock b) -> b.getField(7)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    IMessageFieldNum s21_G00_56_008 = s21_G00_56_008Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s21_G00_56_009Stream = ctxtStream4.map((IMessageBlock b) -> b.getField(8)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    IMessageFieldNum s21_G00_56_009 = s21_G00_56_009Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream5 = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s21_G00_56_010Stream = ctxtStream5.map((IMessageBlock b) -> b.getField(9)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    IMessageFieldNum s21_G00_56_010 = s21_G00_56_010Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // The five absence checks run only when the type equals "02", and a single present field makes
    // the conjunction false. && stops at that first present field. Example: type "02" with index 5
    // present fails. Type "01" with all five fields present passes, because the else branch is
    // simply true.
    result = Operators.eq((IMessageField) s21_G00_56_002, "02") ? (BuiltinFunctions.isAbsent(s21_G00_56_003) && BuiltinFunctions.isAbsent(s21_G00_56_006) && BuiltinFunctions.isAbsent(s21_G00_56_008) && BuiltinFunctions.isAbsent(s21_G00_56_009) && BuiltinFunctions.isAbsent(s21_G00_56_010)) : true;
    // A passing block returns the shared SUCCESS constant and builds no failure object.
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, "Vous avez déclaré la rubrique \" Régularisation de la rémunération nette fiscale - S21.G00.56.003\", \"Taux déclaré le mois de l’erreur - S21.G00.56.006\", \"Régularisation du montant de la part non imposable du revenu - S21.G00.56.008\", \"Régularisation du montant de l’abattement sur la base fiscale (non déduit de la  rémunération nette fiscale)  - S21.G00.56.009\" ou \"Régularisation du montant soumis au PAS - S21.G00.56.010\" conjointement à la rubrique \"Type d’erreur - S21.G00.56.002\" d'une valeur à \"02 - Rectification du taux\". Ceci n'est pas admis.");
    } else {
      // When the type field exists, the failure references it directly, together with the block as
      // context.
      ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, "Vous avez déclaré la rubrique \" Régularisation de la rémunération nette fiscale - S21.G00.56.003\", \"Taux déclaré le mois de l’erreur - S21.G00.56.006\", \"Régularisation du montant de la part non imposable du revenu - S21.G00.56.008\", \"Régularisation du montant de l’abattement sur la base fiscale (non déduit de la  rémunération nette fiscale)  - S21.G00.56.009\" ou \"Régularisation du montant soumis au PAS - S21.G00.56.010\" conjointement à la rubrique \"Type d’erreur - S21.G00.56.002\" d'une valeur à \"02 - Rectification du taux\". Ceci n'est pas admis.");
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.56.002/CCH-18";
  }

  /**
   * Always throws UnsupportedOperationException; callers must not depend on this rule to list its
   * inputs.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  /**
   * Returns the description resolved from S21.G00.56, the same identifier used for the context
   * block.
   */
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
