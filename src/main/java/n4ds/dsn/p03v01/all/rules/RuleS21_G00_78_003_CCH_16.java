/*
 * Checks that the start date S21.G00.78.002 and the end date S21.G00.78.003 of an S21.G00.78 block
 * fall in the same year. run reads both dates from the block itself, at field indexes 1 and 2,
 * through streams of zero or one element. A null block, or a missing or non-date field, therefore
 * gives null rather than an exception. If either date is missing the rule passes. Otherwise equal
 * years give IRule.SUCCESS, and different years give a blocking RuleFailure with MESSAGE that
 * points at the end-date field.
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

/**
 * <p>Rule Implementation</p>
 * <p>Messages:</p>
 * <pre>
 * NOT_BLOCKING: null
 * BLOCKING    : Vous avez déclaré une "Date de fin de période rattachement - S21.G00.78.003" portant sur une année différente de celle déclarée au sein de la rubrique "Date de début de période de rattachement - S21.G00.78.002". Ceci n'est pas admis.
 * </pre>
 * <p>Context :</p>
 * <pre>
 * ------
 * S21.G00.78
 * --&gt; S21.G00.78.002 [Date de début de période de rattachement]
 * --&gt; S21.G00.78.003 [Date de fin de période rattachement]
 * ------
 * </pre>
 */
@SuppressWarnings("all")
public class RuleS21_G00_78_003_CCH_16 implements IRuleWithId, StructureConstants {
  /**
   * Set to BLOCKING in the constructor, so a year mismatch is reported as blocking.
   */
  private final RuleCriticity ruleCriticity;
  
  private final BlockDescription context;
  
  private final FieldDescription subject;
  
  private final MessageElementFactory messageElementFactory;
  
  /**
   * Returned by getUniqueId; CCH-15 uses 489.
   */
  public final static int ID = 490;
  
  public final static String MESSAGE = "Vous avez déclaré une \"Date de fin de période rattachement - S21.G00.78.003\" portant sur une année différente de celle déclarée au sein de la rubrique \"Date de début de période de rattachement - S21.G00.78.002\". Ceci n\'est pas admis.";
  
  private final MessageElementDescription deepestAncestor;
  
  private final StandardAccessor modelAccessor;
  
  public RuleS21_G00_78_003_CCH_16(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.<BlockDescription>getBlockDescription("S21.G00.78");
    this.subject = modelAccessor.<FieldDescription>getFieldDescription("S21.G00.78.003");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    // No parent block is read here, so the deepest element this rule reads is S21.G00.78 itself.
    this.deepestAncestor = modelAccessor.<MessageElementDescription>getFieldDescription("S21.G00.78");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }
  
  @Override
  public int getUniqueId() {
    return ID;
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
   * Returns the block's field at index 2 if it is a date field. Returns null if the block is null,
   * or if that field is missing or of another type. run uses it to choose where a failure points.
   */
  private IMessageFieldDate getSubject(final IMessageBlock context) {
    IMessageBlock block = context;
    IMessageFieldDate endDate = null;
    Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
    Stream<IMessageFieldDate> endDateStream = blockStream.map(b -> b.getField(2)).<IMessageFieldDate>filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).<IMessageFieldDate>filter(Objects::nonNull);
    endDate = endDateStream.findFirst().orElse(null);
    return endDate;
  }
  
  /**
   * Gives the line for a failure that has no end-date field; context must not be null here.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }
  
  public IRuleResult run(final IMessageBlock context) {
    // Setup init variables
    IMessageBlock block = context;
    IMessageBlock root = block;
    // A null block leaves this stream empty, so endDate becomes null and the rule passes.
    Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
    Stream<IMessageFieldDate> endDateStream = blockStream.map(b -> b.getField(2)).<IMessageFieldDate>filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).<IMessageFieldDate>filter(Objects::nonNull);
    IMessageFieldDate endDate = endDateStream.findFirst().orElse(null);
    Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
    // Index 1 is the start date S21.G00.78.002, read from a fresh stream because the first one was
    // already consumed.
    Stream<IMessageFieldDate> startDateStream = blockStream1.map(b -> b.getField(1)).<IMessageFieldDate>filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).<IMessageFieldDate>filter(Objects::nonNull);
    IMessageFieldDate startDate = startDateStream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Only the years are compared. An end date in December with a start date in January of the
    // same year passes. The 31st of December of one year against the 1st of January of the next
    // fails, even though the days are adjacent. Unlike CCH-15, there is no notEmptyDate check
    // before the comparison.
    result = (BuiltinFunctions.isPresent(endDate) && BuiltinFunctions.isPresent(startDate)) ? Operators.eq(BuiltinFunctions.yearFromDate((endDate == null ? null : endDate)), BuiltinFunctions.yearFromDate((startDate == null ? null : startDate))) : true;
    if (result) {
      ruleResult = IRule.SUCCESS; 
    } else if (getSubject(context) == null) {
      // With no date field to point at, a field with no value is built for the S21.G00.78.003
      // descriptor, placed at the block's first line, so the failure still has a location.
      IMessageField<?> subject = messageElementFactory.<IMessageField<?>>createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE); 
    } else {
      // getSubject(context) repeats the lookup already done for endDate and returns the same
      // field.
      ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE); 
    }
    return ruleResult;
  }
  
  @SuppressWarnings("unused")
  @Override
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }
  
  @SuppressWarnings("unused")
  @Override
  public String getCode() {
    return "S21.G00.78.003/CCH-16";
  }
  
  /**
   * Callers must not ask this rule for its used data, because this method always throws.
   */
  @SuppressWarnings("unused")
  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }
  
  /**
   * Returns the S21.G00.78 descriptor set in the constructor.
   */
  @Override
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
