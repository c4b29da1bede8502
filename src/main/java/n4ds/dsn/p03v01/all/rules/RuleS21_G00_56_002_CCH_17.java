/*
 * Validates one S21.G00.56 block with a January rule. When the block's type field (index 1) is
 * "01" or "02", and the date field found five parent levels up falls in month "01", the year taken
 * from the block's index-0 field must equal that date's year minus one. run gathers the three
 * fields through one-element streams and evaluates the condition with the engine's
 * BuiltinFunctions and Operators. It returns IRule.SUCCESS or a blocking RuleFailure tied to the
 * type field. The constructor resolves the block and field descriptions once from the
 * StandardAccessor, and the getters hand them and the fixed identifiers to the engine.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_56_002_CCH_17 implements IRuleWithId, StructureConstants {

  /**
   * Numeric identity returned by getUniqueId; the textual code comes separately from getCode.
   */
  public static final int ID = 382;
  /**
   * Same wording as the text run passes inline to RuleFailure in both failure branches.
   */
  public static final String MESSAGE =
      "Vous avez déclaré, pour une \"Date du mois principal déclaré - S20.G00.05.005\" d'une valeur"
          + " correspondant au mois de janvier, un \"Type d’erreur - S21.G00.56.002\" d'une valeur"
          + " \"01 - Rectification sur rémunération nette fiscale\" ou \"02 - Rectification sur"
          + " taux\" avec une date du \"Mois de l’erreur - S21.G00.56.001\", dont l'année du mois"
          + " principal déclaré (S20.G00.05.005) est antérieure à l'année N-1. Ceci n'est pas"
          + " admis.";

  private final RuleCriticity ruleCriticity;
  /**
   * Handed to the engine through getDeepestAncestor; it is looked up with getFieldDescription
   * under the S20.G00.05 identifier.
   */
  private final MessageElementDescription deepestAncestor;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;

  private final StandardAccessor modelAccessor;

  /**
   * Every description is resolved here once per rule instance, so run only reads cached values and
   * never queries the accessor by identifier.
   */
  public RuleS21_G00_56_002_CCH_17(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.56");
    this.subject = modelAccessor.getFieldDescription("S21.G00.56.002");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
    // Every failure this rule produces is reported at blocking severity.
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId() {
    return ID;
  }

  public BlockDescription getContext() {
    return context;
  }

  /**
   * Returns the field description, not a field value; the private overload below returns the value
   * held by a concrete block.
   */
  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Returns field index 1 of the given block only when it is an alphanumeric field; a null block,
   * a missing field or a field of another type all give null. run uses this result to choose
   * between its two failure forms.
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
   * Used only to place a placeholder subject field, so it falls back to the block's first line
   * because there is no real field to locate.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  /**
   * Each field is read through a fresh one-element stream of the context, which is empty when the
   * context is null. The stream maps to the field at a fixed index, keeps it only if it has the
   * expected type, and reduces it with findFirst to the field or null. A stream can be consumed
   * once, so each lookup rebuilds its own stream from ctxt.
   */
  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = ctxtStream.map((IMessageBlock b) -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    // Climbs five parent links from the context block, dropping any null parent at each hop. If
    // the chain ends early, the stream empties and the date field below becomes null.
    Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream1.map((IMessageBlock a) -> a.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map((IMessageBlock a) -> a.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map((IMessageBlock a) -> a.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map((IMessageBlock a) -> a.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map((IMessageBlock a) -> a.getParent()).filter(Objects::nonNull);
    // Index 4 of the fifth ancestor is accepted only when it is a date field.
    Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map((IMessageBlock b) -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    // Index 0 of the context block supplies the value whose year part is compared.
    Stream<IMessageFieldAlphanum> s21_G00_56_001Stream = ctxtStream2.map((IMessageBlock b) -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_56_001 = s21_G00_56_001Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // The year check applies only when the type is present, is "01" or "02", and the ancestor
    // date's month is "01"; in every other case the rule passes. Example: type "02" with a date in
    // January of year N. The part of field 0 selected by substring(3, 4) and passed through
    // digitStr(…, 1, 4) must equal N - 1, so a value yielding N - 2 fails. yearFromDate is
    // evaluated only after the January test succeeds.
    result = (BuiltinFunctions.isPresent(s21_G00_56_002) 
				&& Operators.in((IMessageField) s21_G00_56_002, Arrays.asList("01","02")) 
				&& Operators.eq(BuiltinFunctions.month((s20_G00_05_005 == null) ? null : s20_G00_05_005),"01"))
				? Operators.eq(BuiltinFunctions.digitStr(
							BuiltinFunctions.substring(
								(s21_G00_56_001 == null) ? null : s21_G00_56_001,
								BigDecimal.valueOf(3),
								BigDecimal.valueOf(4)
							), BigDecimal.valueOf(1), BigDecimal.valueOf(4)
						), BuiltinFunctions.yearFromDate((s20_G00_05_005 == null) ? null : s20_G00_05_005).subtract(BigDecimal.valueOf(1))) 
				: true;
    // Success reuses the shared IRule.SUCCESS constant instead of building a result object.
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, "Vous avez déclaré, pour une \"Date du mois principal déclaré - S20.G00.05.005\" d'une valeur correspondant au mois de janvier, un \"Type d’erreur - S21.G00.56.002\" d'une valeur \"01 - Rectification sur rémunération nette fiscale\" ou \"02 - Rectification sur taux\" avec une date du \"Mois de l’erreur - S21.G00.56.001\", dont l'année du mois principal déclaré (S20.G00.05.005) est antérieure à l'année N-1. Ceci n'est pas admis.");
    } else {
      // Otherwise the failure is attached to the block's real type field, with the block itself as
      // context.
      ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, "Vous avez déclaré, pour une \"Date du mois principal déclaré - S20.G00.05.005\" d'une valeur correspondant au mois de janvier, un \"Type d’erreur - S21.G00.56.002\" d'une valeur \"01 - Rectification sur rémunération nette fiscale\" ou \"02 - Rectification sur taux\" avec une date du \"Mois de l’erreur - S21.G00.56.001\", dont l'année du mois principal déclaré (S20.G00.05.005) est antérieure à l'année N-1. Ceci n'est pas admis.");
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.56.002/CCH-17";
  }

  /**
   * Always throws UnsupportedOperationException, so any caller asking this rule for its used data
   * gets an exception instead of a list.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  /**
   * Returns the description resolved in the constructor from the S20.G00.05 identifier.
   */
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
