/*
 * Detects repeated values of the subject field S89.G00.91.001 inside the block given to run, whose
 * context description is S20.G00.05. getSubject collects the alphanumeric field at index 0 of each
 * child block returned by getBlock(10). unique then scans those fields with a HashSet of their
 * values. run turns the first repeated field into a blocking RuleFailure with MESSAGE and
 * otherwise returns IRule.SUCCESS. The Iterable passed from getSubject to unique is backed by a
 * single stream, so it can be traversed only once.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

public class RuleS89_G00_91_001_CCH_13 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 47;

  public static final String MESSAGE =
      "Vous avez déclaré un ou plusieurs NIR en doublon dans votre DSN au niveau d'une même structure (S89). Ceci n’est pas admis.\u00a0Le NIR est un identifiant unique, il ne peut pas être déclaré plusieurs fois au sein d’une même structure.";

  private MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Ids of the field whose values are compared and of the block that limits the comparison.
   */
  public static final String[] USED_DATA = new String[] {"S89.G00.91.001", "S20.G00.05"};

  public RuleS89_G00_91_001_CCH_13(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S20.G00.05");
    this.subject = modelAccessor.getFieldDescription("S89.G00.91.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return 47;
  }

  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

  public BlockDescription getContext() {
    return context;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  public String getCode() {
    return "S89.G00.91.001/CCH-13";
  }

  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Builds a lazy pipeline: a null block gives nothing, each list from getBlock(10) is flattened
   * with null entries dropped, and fields at index 0 that are not alphanumeric are skipped.
   * Returning stream::iterator means that a second call to iterator() hits the already consumed
   * stream and throws IllegalStateException.
   */
  private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
    final IMessageBlock ctxt = context;
    Iterable<IMessageFieldAlphanum> s89_G00_91_001 = null;
    Stream<? extends IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<? extends IMessageBlock> s89_G00_91Stream =
        ctxtStream == null
            ? Stream.empty()
            : ctxtStream.map(b -> b.getBlock(10)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s89_G00_91_001Stream =
        s89_G00_91Stream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    s89_G00_91_001 = s89_G00_91_001Stream::iterator;
    return s89_G00_91_001;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    final IMessageBlock ctxt = context;
    int lineNumber = ctxt.getFirstLine();
    Stream<? extends IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    return lineNumber;
  }

  @Override
  public IRuleResult run(IMessageBlock block) {
    // The failure targets the repeated occurrence, not the first one: for values 'A', 'B', 'A' the
    // third field is returned.
    IMessageFieldAlphanum firstDuplicate = unique(getSubject(block));

    if (firstDuplicate != null) {
      return new RuleFailure(this, firstDuplicate, block, MESSAGE);
    }
    return IRule.SUCCESS;
  }

  // returns the first field whose value was already seen, or null
  private IMessageFieldAlphanum unique(Iterable<? extends IMessageFieldAlphanum> alphas) {
    // HashSet.add returns false for a value already present, which stops the scan at the first
    // repeat; two null values also count as a repeat. A null iterable, or one with no fields,
    // gives null and therefore success.
    if (alphas != null) {
      Set<String> set = new HashSet<>();
      for (IMessageFieldAlphanum alpha : alphas) {
        if (!set.add(alpha.getValue())) {
          return alpha;
        }
      }
    }
    return null;
  }
}
