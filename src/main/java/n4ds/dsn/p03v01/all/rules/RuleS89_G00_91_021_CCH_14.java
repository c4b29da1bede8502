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

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The rule
 */
public class RuleS89_G00_91_021_CCH_14 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  // Model
  /**
   * The block check
   */
  private final BlockDescription context;

  /**
   * The element check
   */
  private final FieldDescription subject;

  /**
   * An instance of saturne's API that allows to build a validatable an validated structure from a model API.
   */
  private final MessageElementFactory messageElementFactory;

  /**
   * Identify uniquely a rule within the namespace declaration
   */
  public static final int ID = 5;

  /**
   * The message to send to user
   */
  public static final java.lang.String MESSAGE = "Le Numéro technique temporaire doit être unique pour une même déclaration. Ce contrôle vise à permettre la traçabilité et l'identification de l'individu.";

  /**
   * When a localization is needed, it will try to point on the deepest Ancestors between field in the source and
   * subject field
   */
  private MessageElementDescription deepestAncestor;

  /**
   * The accessor giving access to the model
   */
  private final StandardAccessor modelAccessor;

  /**
   * Identifiers of the data used by the rule
   */
  public static final java.lang.String[] USED_DATA = {"S89.G00.91.021", "S20.G00.05"};

  /**
   * The rule definition
   *
   * @param accessor
   */
  public RuleS89_G00_91_021_CCH_14(final StandardAccessor accessor) {
    // Runs once per S20.G00.05 block. It fails when two .021 fields among its child blocks carry
    // the same value. A block with no such children passes.
    this.context = accessor.getBlockDescription("S20.G00.05");
    this.subject = accessor.getFieldDescription("S89.G00.91.021");

    this.messageElementFactory = new MessageElementFactory(accessor);
    this.modelAccessor = accessor;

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
    return context;
  }

  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S89.G00.91.021/CCH-14";
  }

  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Collects the subject elements of every S89.G00.91 block under the context block.
   *
   * @param context
   */
  private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context) {
    Iterable<IMessageFieldAlphanum> subjectAlphas = null;
    final Stream<IMessageBlock> blockStream = (context == null ? Stream.empty() : Stream.of(context));
    // Takes the context's child blocks at index 10. With a null context the stream is empty, so
    // run() succeeds.
    final Stream<IMessageBlock> s89BlocksStream = (blockStream == null ? Stream.empty() : //
        blockStream.map(b -> b.getBlock(10)).flatMap(t -> t.stream()).filter(Objects::nonNull));
    final Stream<IMessageFieldAlphanum> subjectStream = s89BlocksStream.map(b -> b.getField(20))
        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

    // The Iterable wraps a single stream, so it can be walked only once. A second iterator() call
    // throws IllegalStateException.
    subjectAlphas = subjectStream::iterator;
    return subjectAlphas;
  }

  /**
   * Localizes the subject at the first line of the context block.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    int lineNumber = 0;
    final IMessageBlock contextBlock = context;
    // Requires a non-null context, since the block is read before any null check.
    lineNumber = contextBlock.getFirstLine();
    final Stream<IMessageBlock> blockStream = (context == null ? Stream.empty() : Stream.of(context));
    return lineNumber;
  }

  @Override
  public IRuleResult run(final IMessageBlock $context) {
    Iterable<IMessageFieldAlphanum> alphas = this.getSubject($context);
	  IMessageFieldAlphanum duplicate = unique(alphas);

    // Only the first duplicate found is reported. One run gives at most one failure, placed on
    // that field.
    if (duplicate != null) {
		  return new RuleFailure(this, duplicate, $context, MESSAGE);
	  } else {
		  return IRule.SUCCESS;
	  }
  }

  /**
   * Search for a duplicate among the element of the given set, if one exists return it, null otherwise
   * @param aSet a set of {@link IMessageFieldAlphanum}
   * @return
   * 	A IMessageFieldAlphanum duplicate or null
   */
  private IMessageFieldAlphanum unique(final Iterable<? extends IMessageFieldAlphanum> aSet){
  	// Values are compared as exact strings. For example, values "A", "B", "A" return the third
  	// field, the later member of the pair.
  	if (aSet != null) {
      Set<String> s = new HashSet<>();
      for (IMessageFieldAlphanum alpha : aSet) {
        // The cast requires getValue() to return a String. Two null values also count as a
        // duplicate, because the set keeps only one null.
        if (!s.add((String) alpha.getValue())) {
          return alpha;
        }
      }
    }
  	return null;
  }
}
