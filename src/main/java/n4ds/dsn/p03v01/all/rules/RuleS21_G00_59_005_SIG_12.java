/*
 * Checks that the date at position 4 of an S21.G00.59 block is no later than the value
 * BuiltinFunctions.lastDayOfMonth derives from the date at position 4 of the block five parents
 * above it, and raises a blocking failure otherwise. The constructor fixes the descriptions, and
 * run climbs the parent chain, compares the dates and builds the result. The private getSubject
 * and getSubjectBestLineNumber helpers are used only when a failure has to be attached to a field.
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
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * All fields are final and set in the constructor, and run keeps its working values in locals.
 */
public class RuleS21_G00_59_005_SIG_12 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  
  private final BlockDescription context;
  
  private final FieldDescription subject;
  
  private final MessageElementFactory messageElementFactory;
  
  public static final int ID = 394;
  
  /**
   * French text for each failure: the date given is after the last calendar day of the main
   * declared month (S20.G00.05.005).
   */
  public static final String MESSAGE = "La date renseignée est supérieure au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n\'est pas admis.";
  
  private final MessageElementDescription deepestAncestor;
  
  private final StandardAccessor modelAccessor;
  
  public RuleS21_G00_59_005_SIG_12(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.59");
    this.subject = modelAccessor.getFieldDescription("S21.G00.59.005");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    // Taken from the description for S20.G00.05, the code the local names give to the block
    // reached by run's parent walk.
    MessageElementDescription _fieldDescription = modelAccessor.getFieldDescription("S20.G00.05");
    this.deepestAncestor = _fieldDescription;
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }
  
  @Override
  public int getUniqueId() {
    return RuleS21_G00_59_005_SIG_12.ID;
  }
  
  @Override
  public BlockDescription getContext() {
    return this.context;
  }
  
  @Override
  public FieldDescription getSubject() {
    return this.subject;
  }
  
  /**
   * Re-reads position 4 of the block as a date field; a null block, a missing field or a field of
   * another type give null, which run uses to decide how to attach a failure.
   */
  private IMessageFieldDate getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldDate s21_G00_59_005 = null;
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(ctxt));
    Stream<IMessageFieldDate> s21_G00_59_005Stream = ctxtStream.<IMessageField<?>>map((IMessageBlock b) -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    s21_G00_59_005 = s21_G00_59_005Stream.findFirst().orElse(null);
    return s21_G00_59_005;
  }
  
  /**
   * Reads the block's first line for a subject field created on failure, so the block must not be
   * null.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }
  
  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    // Position 4 of the current block is the subject date; a null block empties the stream and
    // gives null.
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(ctxt));
    Stream<IMessageFieldDate> s21_G00_59_005Stream = ctxtStream.<IMessageField<?>>map((IMessageBlock b) -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    IMessageFieldDate s21_G00_59_005 = s21_G00_59_005Stream.findFirst().orElse(null);
    // A fresh stream is needed because the first one has already been consumed by findFirst.
    Stream<IMessageBlock> ctxtStream1 = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(ctxt));
    // The first of five getParent steps, each dropping a null parent; the local names tie the hops
    // to S21.G00.50, S21.G00.30, S21.G00.11, S21.G00.06 and S20.G00.05, in that order. If the
    // chain ends early, the stream is empty and s20_G00_05_005 becomes null.
    Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream1.<IMessageBlock>map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.<IMessageBlock>map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.<IMessageBlock>map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.<IMessageBlock>map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.<IMessageBlock>map((IMessageBlock b) -> b.getParent()).filter(Objects::nonNull);
    // Keeps the ancestor's position-4 field only if it is a date field.
    Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.<IMessageField<?>>map((IMessageBlock b) -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Unlike the end-date rule, there is no presence test here; only the two notEmptyDate checks
    // guard the comparison, and anything else counts as success. With lastDayOfMonth giving the
    // final day of the ancestor date's month, as the message describes, a subject date in a 30-day
    // month passes up to day 30 and fails on any later day.
    result = (ExternalFunctions.notEmptyDate((s21_G00_59_005 == null) ? null : s21_G00_59_005) && ExternalFunctions.notEmptyDate((s20_G00_05_005 == null) ? null : s20_G00_05_005)) ? Operators.le(s21_G00_59_005, BuiltinFunctions.lastDayOfMonth((s20_G00_05_005 == null) ? null : s20_G00_05_005)) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (this.getSubject(context) == null) {
      IMessageField<?> _subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, _subject, context, RuleS21_G00_59_005_SIG_12.MESSAGE);
    } else {
      ruleResult = new RuleFailure(this, this.getSubject(context), context, RuleS21_G00_59_005_SIG_12.MESSAGE);
    }
    return ruleResult;
  }
  
  @Override
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }
  
  @Override
  public String getCode() {
    return "S21.G00.59.005/SIG-12";
  }
  
  /**
   * Always throws; callers must not ask this rule for its used data.
   */
  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn\'t be used");
  }
  
  @Override
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
