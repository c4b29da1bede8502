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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * <p>Rule Implementation</p>
 * <p>Messages:</p>
 * <pre>
 * NOT_BLOCKING: Vous avez déclaré des dates de début et de fin de périodes de rattachement qui ne s'inscrivent pas dans le même mois civil alors que le "Code de base assujettie - S21.G00.78.001" est renseigné avec la valeur "31 - Eléments de cotisation Prévoyance, Santé, retraite supplémentaire". Ceci n'est pas admis.
 * BLOCKING    : null
 * </pre>
 * <p>Context :</p>
 * <pre>
 * ------
 * S21.G00.78
 * --&gt; S21.G00.78.001 [Code de base assujettie]
 * --&gt; S21.G00.78.002 [Date de début de période de rattachement]
 * --&gt; S21.G00.78.003 [Date de fin de période rattachement]
 * ------
 * </pre>
 */
@SuppressWarnings("all")
public class RuleS21_G00_78_003_SIG_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  
  private final BlockDescription context;
  
  private final FieldDescription subject;
  
  private final MessageElementFactory messageElementFactory;
  
  public final static int ID = 491;
  
  public final static String MESSAGE = "Vous avez déclaré des dates de début et de fin de périodes de rattachement qui ne s\'inscrivent pas dans le même mois civil alors que le \"Code de base assujettie - S21.G00.78.001\" est renseigné avec la valeur \"31 - Eléments de cotisation Prévoyance, Santé, retraite supplémentaire\". Ceci n\'est pas admis.";
  
  private final MessageElementDescription deepestAncestor;
  
  private final StandardAccessor modelAccessor;
  
  public RuleS21_G00_78_003_SIG_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.<BlockDescription>getBlockDescription("S21.G00.78");
    this.subject = modelAccessor.<FieldDescription>getFieldDescription("S21.G00.78.003");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.<MessageElementDescription>getFieldDescription("S21.G00.78");
    // NOT_BLOCKING: a failure here is reported with the non-blocking message.
    this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
   * Returns S21.G00.78.003 (field index 2) only when it is a date field. A null block, a missing
   * field or a non-date field gives null.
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
   * Needs a non-null context. A failure requires code base "31" read from this block, so it holds
   * on the failure path.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }
  
  public IRuleResult run(final IMessageBlock context) {
    // Setup init variables
    IMessageBlock block = context;
    IMessageBlock root = block;
    Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
    // The code base is field index 0 (S21.G00.78.001), taken only when it is an alphanumeric
    // field. Any other type leaves it null, and the rule then passes.
    Stream<IMessageFieldAlphanum> codeBaseStream = blockStream.map(b -> b.getField(0)).<IMessageFieldAlphanum>filter(IMessageFieldAlphanum.class::isInstance).<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast).<IMessageFieldAlphanum>filter(Objects::nonNull);
    IMessageFieldAlphanum codeBase = codeBaseStream.findFirst().orElse(null);
    Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
    // The start date is field index 1 (S21.G00.78.002), then field index 2 (S21.G00.78.003) is
    // read for the end date.
    Stream<IMessageFieldDate> startDateStream = blockStream1.map(b -> b.getField(1)).<IMessageFieldDate>filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).<IMessageFieldDate>filter(Objects::nonNull);
    IMessageFieldDate startDate = startDateStream.findFirst().orElse(null);
    Stream<IMessageBlock> blockStream2 = block == null ? Stream.empty() : Stream.of(block);
    Stream<IMessageFieldDate> endDateStream = blockStream2.map(b -> b.getField(2)).<IMessageFieldDate>filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).<IMessageFieldDate>filter(Objects::nonNull);
    IMessageFieldDate endDate = endDateStream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // With code "31", a missing start or end date passes, like the other date checks that pass on
    // absence. monthAndYear compares month and year together. A start on the 15th of May
    // and an end on the 2nd of June fail, and so does the same month in two different years. Any
    // other code, or no code, passes.
    result = (BuiltinFunctions.isPresent(codeBase) && Operators.eq(codeBase, "31")) ? !BuiltinFunctions.isPresent(startDate) || !BuiltinFunctions.isPresent(endDate) || Operators.eq(BuiltinFunctions.monthAndYear((startDate == null ? null : startDate)), BuiltinFunctions.monthAndYear((endDate == null ? null : endDate))) : true;
    if (result) {
      ruleResult = IRule.SUCCESS; 
    } else if (getSubject(context) == null) {
      IMessageField<?> subject = messageElementFactory.<IMessageField<?>>createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE); 
    } else {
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
    return "S21.G00.78.003/SIG-11";
  }
  
  @SuppressWarnings("unused")
  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws, so rule data is never obtained through this method.
    throw new UnsupportedOperationException("shouldn't be used");
  }
  
  @Override
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
