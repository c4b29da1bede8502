/*
 * Checks that a notice's start date is not earlier than the start date of the employment contract
 * it belongs to. run reads the start date (field 1) of the S21.G00.63 context block and the
 * contract start from field 0 of its grandparent, then compares the two. The helper
 * s21_G00_63_002From re-reads the same start date inside the predicate. On failure the rule
 * reports against the notice start date, or against a placeholder at the block's first line when
 * that date is missing.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_63_002_CCH_16 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  public static final int ID = 450;
  public static final String MESSAGE = "Vous avez déclaré une date de début de préavis antérieure à la date de début de contrat de travail. Ceci n'est pas admis.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  public RuleS21_G00_63_002_CCH_16(StandardAccessor modelAccessor) {
    // Unlike CCH-15, the context is a single S21.G00.63 block, so each notice is checked on its
    // own. The deepest ancestor is S21.G00.40, the level whose first field holds the contract
    // start.
    this.context = modelAccessor.getBlockDescription("S21.G00.63");
    this.subject = modelAccessor.getFieldDescription("S21.G00.63.002");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
    ruleCriticity = RuleCriticity.BLOCKING;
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
   * Returns the block's field 1 when it is a date, otherwise null; run uses null to decide whether
   * to build a placeholder subject.
   */
  private IMessageFieldDate getSubject(IMessageBlock context) {
    return Stream.of(context).flatMap(it -> it == null ? Stream.empty() : Stream.of(it)).map(block -> block.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  private IMessageFieldDate s21_G00_63_002From(IMessageBlock block) {
    return Stream.of(block).flatMap(it -> it == null ? Stream.empty() : Stream.of(it)).map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    final IMessageBlock root = context;
    final IMessageBlock s21_G00_63 = context;
    // This is null when the context is null or field 1 is not a date, and isPresent below then
    // makes the rule pass.
    final IMessageFieldDate s21_G00_63_002 = Stream.of(context).flatMap(it -> it == null ? Stream.empty() : Stream.of(it)).map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
    // Start date of the employment contract, two levels up (S21.G00.62 -> S21.G00.40).
    final IMessageFieldDate s21_G00_40_001 = Stream.of(context).flatMap(it -> it == null ? Stream.empty() : Stream.of(it)).map(b -> b.getParent()).filter(Objects::nonNull).map(b -> b.getParent()).filter(Objects::nonNull).map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);

    IRuleResult ruleResult = null;
    Boolean result = false;
    // every is given the context block itself, and its predicate re-reads the start date from item
    // through s21_G00_63_002From.
    result = Operators.every(s21_G00_63, new Predicate<IMessageBlock>() {
      public boolean test(IMessageBlock item) {
        // This is a nested ternary. The result is true when the context has no start date, or when
        // notEmptyDate rejects either date. Otherwise the notice start must be on or after the
        // contract start. Example: with a contract start of 01/03, a notice start of 15/02 fails,
        // while 01/03 passes because ge accepts equal dates.
        boolean result = BuiltinFunctions.isPresent(s21_G00_63_002) ? ExternalFunctions.notEmptyDate(s21_G00_63_002From(item)) && ExternalFunctions.notEmptyDate(s21_G00_40_001) ? Operators.ge((IMessageField) s21_G00_63_002From(item), (IMessageField) s21_G00_40_001) : true : true;
        return result;
      }
    });
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // A missing start date gets a placeholder field located at the block's first line, so the
      // failure still has a subject to point at.
      if (this.getSubject(context) == null) {
        IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, RuleS21_G00_63_002_CCH_16.MESSAGE);
      } else {
        ruleResult = new RuleFailure(this, (IMessageField) this.getSubject(context), context, RuleS21_G00_63_002_CCH_16.MESSAGE);
      }
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.63.002/CCH-16";
  }

  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
