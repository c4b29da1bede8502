/*
 * Checks one S21.G00.82 block: when its field 1 holds one of 25 listed codes, the date in its
 * field 2 must not be later than the day that `BuiltinFunctions.lastDayOfMonth` computes from the
 * date in field 4 of the block's great-grandparent. No month is added first. `run` reads the three
 * values, evaluates that condition and returns `IRule.SUCCESS` or a blocking `RuleFailure`. The
 * private `getSubject` picks the field the failure points at, and `getSubjectBestLineNumber`
 * supplies a position when that field is absent.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_82_003_CCH_12 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;

  /**
   * Returned by `getUniqueId`. The companion rule CCH_11 uses 526.
   */
  public static final int ID = 527;
  public static final String MESSAGE = "Vous avez renseigné un code de cotisation de type \"021\", \"022\", \"023\", \"024\", \"025\", \"026\", \"027\", \"028\", \"029\", \"030\", \"031\", \"032\", \"033\", \"034\", \"035\", \"041\", \"042\", \"043\", \"044\", \"045\", \"047\", \"048\", \"049\", \"050\" ou \"054\" alors que  la date de début de la période de rattachement n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré. Ceci n'est pas admis.";

  /**
   * Resolved from "S20.G00.05" at construction and only handed out by `getDeepestAncestor`.
   */
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  public RuleS21_G00_82_003_CCH_12(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.82");
    this.subject = modelAccessor.getFieldDescription("S21.G00.82.003");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
   * Re-reads field 2 of the block. It returns null when the block is null, the field is missing,
   * or the field is not an `IMessageFieldDate`, so a field of another type counts as absent.
   */
  private IMessageFieldDate getSubject(IMessageBlock context) {

  IMessageBlock block = context;
    IMessageFieldDate startDate = null;
    Stream<IMessageBlock> blockStream = ((block == null) ? Stream.empty() : Stream.of(block));
    Stream<IMessageFieldDate> startDateStream = blockStream
      .map(b -> b.getField(2))
      .filter(IMessageFieldDate.class::isInstance)
      .map(IMessageFieldDate.class::cast)
      .filter(Objects::nonNull);
    startDate = startDateStream
      .findFirst()
      .orElse(null);
    return startDate;  }

  /**
   * The block's first line is the position given to the field built when the start date is absent.
   * Unlike the stream reads, this dereferences `context` directly, so it needs a non-null block.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {

    IMessageBlock block = context;
    IMessageBlock root = block;
    // A Java stream can be consumed only once, so each value read below starts from a new
    // one-element stream. A null block gives an empty stream, which leaves the value null.
    Stream<IMessageBlock> blockStream = ((block == null) ? Stream.empty() : Stream.of(block));
    Stream<IMessageFieldAlphanum> contributionCodeStream = blockStream
      .map(b -> b.getField(1))
      .filter(IMessageFieldAlphanum.class::isInstance)
      .map(IMessageFieldAlphanum.class::cast)
      .filter(Objects::nonNull);
    IMessageFieldAlphanum contributionCode = contributionCodeStream
      .findFirst()
      .orElse(null);
    Stream<IMessageBlock> blockStream1 = ((block == null) ? Stream.empty() : Stream.of(block));
    Stream<IMessageFieldDate> startDateStream = blockStream1
      .map(b -> b.getField(2))
      .filter(IMessageFieldDate.class::isInstance)
      .map(IMessageFieldDate.class::cast)
      .filter(Objects::nonNull);
    IMessageFieldDate startDate = startDateStream
      .findFirst()
      .orElse(null);
    Stream<IMessageBlock> blockStream2 = ((block == null) ? Stream.empty() : Stream.of(block));
    // Three `getParent` hops reach the great-grandparent. If any ancestor on the way is null, the
    // stream empties and `mainMonthDate` stays null.
    Stream<IMessageBlock> parentStream = blockStream2
      .map(b -> b.getParent())
      .filter(Objects::nonNull);
    Stream<IMessageBlock> grandparentStream = parentStream
      .map(b -> b.getParent())
      .filter(Objects::nonNull);
    Stream<IMessageBlock> greatGrandparentStream = grandparentStream
      .map(b -> b.getParent())
      .filter(Objects::nonNull);
    Stream<IMessageFieldDate> mainMonthDateStream = greatGrandparentStream
      .map(b -> b.getField(4))
      .filter(IMessageFieldDate.class::isInstance)
      .map(IMessageFieldDate.class::cast)
      .filter(Objects::nonNull);
    IMessageFieldDate mainMonthDate = mainMonthDateStream
      .findFirst()
      .orElse(null);

    IRuleResult ruleResult = null;
    Boolean result = false;
    // A block passes when the code is absent or not in the list, and also when either date fails
    // `notEmptyDate`. Otherwise `Operators.le` compares the start date with
    // `lastDayOfMonth(mainMonthDate)`, which is one month earlier than CCH_11's bound. The code
    // list shares no entry with CCH_11's, so a block can fail at most one of the two rules. For
    // example, code "001" passes here, while code "021" with a start date after the bound fails.
    result = ((BuiltinFunctions.isPresent(contributionCode) && Operators.in(contributionCode, Arrays.asList("021", "022", "023", "024", "025", "026", "027", "028", "029", "030", "031", "032", "033", "034", "035", "041", "042", "043", "044", "045", "047", "048", "049", "050", "054"))) ? (ExternalFunctions.notEmptyDate((startDate == null) ? null : startDate) && ExternalFunctions.notEmptyDate((mainMonthDate == null) ? null : mainMonthDate) ? Operators.le(startDate, BuiltinFunctions.lastDayOfMonth(((mainMonthDate == null) ? null : mainMonthDate))) : true) : true);

    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
        getSubject().getFullQualifiedId(),
        null,
        new SequentialLocalizer(getSubjectBestLineNumber(context))
      );
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
      // Otherwise the failure points at the start-date field actually read from the block.
      ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
    }

    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    // Same subject as CCH_11, told apart by the suffix.
    return "S21.G00.82.003/CCH-12";
  }

  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
