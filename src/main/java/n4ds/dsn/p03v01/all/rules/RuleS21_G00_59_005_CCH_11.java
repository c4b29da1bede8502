/*
 * Checks, within one S21.G00.59 block, that the date read as s21_G00_59_005 is not earlier than
 * the date read as s21_G00_59_004, and reports a blocking failure when it is. The constructor
 * resolves the block and field descriptions once from the StandardAccessor. run performs the check
 * for each block it is given. On failure, the private getSubject and getSubjectBestLineNumber
 * helpers choose the field or line the failure is attached to, and the public getters return
 * values fixed at construction.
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
public class RuleS21_G00_59_005_CCH_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  
  private final BlockDescription context;
  
  private final FieldDescription subject;
  
  private final MessageElementFactory messageElementFactory;
  
  public static final int ID = 393;
  
  /**
   * French text carried by each RuleFailure this rule builds: an end-of-attachment date earlier
   * than the start-of-attachment-period date is not allowed.
   */
  public static final String MESSAGE = "Vous avez déclaré une date de fin de rattachement antérieure à la date de début de période de rattachement. Ceci n\'est pas admis.";
  
  private final MessageElementDescription deepestAncestor;
  
  private final StandardAccessor modelAccessor;
  
  public RuleS21_G00_59_005_CCH_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.59");
    this.subject = modelAccessor.getFieldDescription("S21.G00.59.005");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    // Looked up with getFieldDescription under the block code S21.G00.59, and only handed back
    // through getDeepestAncestor.
    MessageElementDescription _fieldDescription = modelAccessor.getFieldDescription("S21.G00.59");
    this.deepestAncestor = _fieldDescription;
    // Fixed to BLOCKING; getCriticity returns it unchanged.
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }
  
  @Override
  public int getUniqueId() {
    return RuleS21_G00_59_005_CCH_11.ID;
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
   * Re-reads the subject from the block: position 4, kept only if it is an IMessageFieldDate. A
   * null block, a missing field or a field of another type all give null, which run uses to decide
   * how to attach a failure.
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
   * Line used to localize a subject field created on failure; it reads the block's first line, so
   * the block must not be null.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }
  
  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    // A null block yields an empty stream, so the date becomes null instead of throwing; the local
    // names pair getField(4) with suffix 005 and getField(3) with suffix 004.
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(ctxt));
    Stream<IMessageFieldDate> s21_G00_59_005Stream = ctxtStream.<IMessageField<?>>map((IMessageBlock b) -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    IMessageFieldDate s21_G00_59_005 = s21_G00_59_005Stream.findFirst().orElse(null);
    // A second stream is built because the first one was consumed by findFirst.
    Stream<IMessageBlock> ctxtStream1 = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(ctxt));
    Stream<IMessageFieldDate> s21_G00_59_004Stream = ctxtStream1.<IMessageField<?>>map((IMessageBlock b) -> b.getField(3)).filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    IMessageFieldDate s21_G00_59_004 = s21_G00_59_004Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Nested ternary: the outer test needs both dates present, the inner test needs both
    // non-empty, and only then is Operators.ge applied; every other case counts as success. For
    // example, an end date one day before the start date makes ge false, and the rule fails.
    result = (BuiltinFunctions.isPresent(s21_G00_59_005) && BuiltinFunctions.isPresent(s21_G00_59_004)) ? 
      (ExternalFunctions.notEmptyDate((s21_G00_59_005 == null) ? null : s21_G00_59_005) && ExternalFunctions.notEmptyDate((s21_G00_59_004 == null) ? null : s21_G00_59_004)) ? Operators.ge(s21_G00_59_005, s21_G00_59_004) : true : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (this.getSubject(context) == null) {
      IMessageField<?> _subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, _subject, context, RuleS21_G00_59_005_CCH_11.MESSAGE);
    } else {
      ruleResult = new RuleFailure(this, this.getSubject(context), context, RuleS21_G00_59_005_CCH_11.MESSAGE);
    }
    return ruleResult;
  }
  
  @Override
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }
  
  @Override
  public String getCode() {
    return "S21.G00.59.005/CCH-11";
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
