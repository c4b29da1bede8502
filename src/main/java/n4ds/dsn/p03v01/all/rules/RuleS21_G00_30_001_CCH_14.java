/*
 * Checks that no NIR value repeats among the S21.G00.30 children of one S21.G00.11 block, as a
 * blocking rule. getSubject walks the child blocks and yields each alphanumeric field at index 0
 * as a lazy, stream-backed Iterable. unique then scans those fields with a HashSet of their string
 * values. run reports a RuleFailure on the first field whose value was already seen, and returns
 * IRule.SUCCESS when all values are distinct.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

public class RuleS21_G00_30_001_CCH_14 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;
  
  private final BlockDescription context;
  
  private final FieldDescription subject;
  
  private final MessageElementFactory messageElementFactory;
  
  /**
   * Identifier returned by getUniqueId; it must stay distinct from the 134 and 135 used by the
   * other rules shown.
   */
  public static final int ID = 38;
  
  public static final String MESSAGE = "Vous avez déclaré un ou plusieurs NIR en doublon dans votre DSN au niveau d\'une même structure (S21). Ceci n’est pas admis.\u00a0Le NIR est un identifiant unique, il ne peut pas être déclaré plusieurs fois au sein d’une même structure.";
  
  private MessageElementDescription deepestAncestor;
  
  private final StandardAccessor modelAccessor;
  
  public static final String[] USED_DATA = new String[] { "S21.G00.30.001", "S21.G00.11" };
  
  public RuleS21_G00_30_001_CCH_14(final StandardAccessor modelAccessor) {
    // The context is the parent S21.G00.11 block rather than the subject's own block, because the
    // duplicate check has to see every NIR under one parent in a single run.
    this.context = modelAccessor.getBlockDescription("S21.G00.11");
    this.subject = modelAccessor.getFieldDescription("S21.G00.30.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }
  
  public int getUniqueId() {
    return ID;
  }
  
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }
  
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
  
  public BlockDescription getContext() {
    return this.context;
  }
  
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }
  
  public String getCode() {
    return "S21.G00.30.001/CCH-14";
  }
  
  public FieldDescription getSubject() {
    return this.subject;
  }
  
  /**
   * Never returns null; a null block gives an empty sequence.
   */
  private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context) {
    IMessageBlock block = context;
    Iterable<IMessageFieldAlphanum> nirFields = null;
    Stream<IMessageBlock> blockStream = (block == null) ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(block);
    // Child blocks are read from the parent's block list at index 6, flattened into a single
    // stream, and stripped of null entries.
    Stream<IMessageBlock> s21G00_30Stream = (blockStream == null) ? Stream.<IMessageBlock>empty() : blockStream.map((IMessageBlock b) -> b.getBlock(6)).flatMap(Collection<IMessageBlock>::stream).<IMessageBlock>filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> nirFieldStream = s21G00_30Stream.map((IMessageBlock b) -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).<IMessageFieldAlphanum>map(IMessageFieldAlphanum.class::cast).<IMessageFieldAlphanum>filter(Objects::nonNull);
    // The Iterable wraps one stream, so it can be iterated only once; a second call to iterator()
    // would throw IllegalStateException because the stream has already been consumed.
    nirFields = nirFieldStream::iterator;
    return (Iterable<IMessageFieldAlphanum>)nirFields;
  }
  
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    IMessageBlock block = context;
    int lineNumber = block.getFirstLine();
    Stream<IMessageBlock> blockStream = (block == null) ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(block);
    return lineNumber;
  }
  
  public IRuleResult run(final IMessageBlock block) {
    // firstDuplicate is the second occurrence of a repeated value, so the failure is attached to
    // that later field rather than to the first one.
    IMessageFieldAlphanum firstDuplicate = unique(getSubject(block));
    if (firstDuplicate != null) {
      return new RuleFailure(this, firstDuplicate, block, 
          "Vous avez déclaré un ou plusieurs NIR en doublon dans votre DSN au niveau d\'une même structure (S21). Ceci n’est pas admis.\u00a0Le NIR est un identifiant unique, il ne peut pas être déclaré plusieurs fois au sein d’une même structure.");
    }
    return IRule.SUCCESS;
  }
  
  /**
   * Returns the first field whose value is already in the set, and null when the input is null or
   * all values are distinct. For example, with values A, B, A it adds A, then B, then finds A
   * again and returns the third field. Stopping there means only the first duplicate is reported.
   */
  private IMessageFieldAlphanum unique(final Iterable<? extends IMessageFieldAlphanum> alphas) {
    if (alphas != null) {
      Set<String> set = new HashSet<String>();
      for (IMessageFieldAlphanum alpha : alphas) {
        // Values are cast to String before being added. Because a HashSet stores null, a second
        // null value also counts as a duplicate.
        if (!set.add((String)alpha.getValue()))
          return alpha; 
      } 
    } 
    return null;
  }
}
