/*
 * Requires the date at index 3 of an S21.G00.62 block whenever the block's index-1 code is "043",
 * "110" or "111". The constructor resolves the block and subject descriptions from the
 * StandardAccessor. run reads the code and the date through one-element stream pipelines and
 * evaluates the implication. On failure it reports against the index-3 field when the block holds
 * one as a date field, or otherwise against a placeholder field placed at the block's first line.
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

public class RuleS21_G00_62_004_CCH_11 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;
  /**
   * Description of S21.G00.62.004; its fully qualified id names the placeholder field when the
   * index-3 date is missing.
   */
  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 428;

  /**
   * Failure text naming the three codes listed in run; the two must change together.
   */
  public static final String MESSAGE =
      "Vous avez renseigné un motif de rupture de contrat à \"043 - Rupture conventionnelle\", \"110 - Rupture conventionnelle collective\" ou \"111 - Rupture amiable dans le cadre d'un congé de mobilité\" sans avoir renseigné la date de signature de la convention de rupture. Ceci n'est pas admis.";

  /**
   * Resolved to the S21.G00.62 block itself, because both fields come from the context block with
   * no step to a parent.
   */
  private final MessageElementDescription deepestAncestor;

  @SuppressWarnings("unused")
  private final StandardAccessor modelAccessor;

  public RuleS21_G00_62_004_CCH_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.62");
    this.subject = modelAccessor.getFieldDescription("S21.G00.62.004");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.62");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return ID;
  }

  @Override
  public BlockDescription getContext() {
    return context;
  }

  @Override
  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Looks up index 3, not index 2 as in the sibling rules, and returns it only if it is a date
   * field; otherwise null, which run reads as "subject absent".
   */
  private IMessageFieldDate getSubject(IMessageBlock context) {
    IMessageFieldDate s21_G00_62_004 = null;

    // select subject from message
    // use functional chaining
    Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
    Stream<IMessageFieldDate> s21_G00_62_004Stream =
        blockStream.map(b -> b.getField(3)) // getField returns an IMessageElement
            .filter(IMessageFieldDate.class::isInstance) // keep only IMessageFieldDate instances
            .map(IMessageFieldDate.class::cast) // cast the remaining to IMessageFieldDate
            .filter(Objects::nonNull); // keep non null values

    s21_G00_62_004 = s21_G00_62_004Stream.findFirst().orElse(null);
    return s21_G00_62_004;
  }

  /**
   * Only reached on failure, to give the placeholder field the block's first line as its location.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }


  /**
   * Passes unless the index-1 code is one of the three listed values while the index-3 date is not
   * present.
   */
  @Override
  public IRuleResult run(IMessageBlock context) {

    IMessageFieldAlphanum s21_G00_62_002 = null;
    IMessageFieldDate s21_G00_62_004 = null;

    // select listed fields from message and instantiate s21_G00_62_002
    // use functional chaining
    {
      // A null block yields empty streams, so both fields stay null instead of throwing.
      Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
      // Index 1 is kept only if it is an alphanumeric field; any other element type leaves the
      // code null.
      Stream<IMessageFieldAlphanum> s21_G00_62_002Stream =
          blockStream.map(b -> b.getField(1)) // getField returns an IMessageElement
              .filter(IMessageFieldAlphanum.class::isInstance) // keep only IMessageFieldAlphanum
                                                               // instances
              .map(IMessageFieldAlphanum.class::cast) // cast the remaining to
                                                      // IMessageFieldAlphanum
              .filter(Objects::nonNull); // keep non null values

      s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
    }
    // select listed fields from message and instantiate s21_G00_62_004

    // use functional chaining
    {
      Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
      // Index 3 is read here; shifting it would make the rule check a different field than its
      // subject description.
      Stream<IMessageFieldDate> s21_G00_62_004Stream =
          blockStream.map(b -> b.getField(3)) // getField returns an IMessageElement
              .filter(IMessageFieldDate.class::isInstance) // keep only IMessageFieldDate instances
              .map(IMessageFieldDate.class::cast) // cast the remaining to IMessageFieldDate
              .filter(Objects::nonNull); // keep non null values

      s21_G00_62_004 = s21_G00_62_004Stream.findFirst().orElse(null);
    }

    IRuleResult ruleResult = null;
    Boolean result = false;

    // Only codes "043", "110" and "111" demand the date; any other code passes without looking at
    // index 3. Example: code "110" with no index-3 date gives false, getSubject then returns null,
    // and the failure goes to a placeholder at the block's first line. Code "111" also appears in
    // the 25-code list of the index-2 rule.
    result = Operators.in(s21_G00_62_002, Arrays.asList("043", "110", "111"))
        ? BuiltinFunctions.isPresent(s21_G00_62_004)
        : true;

    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) // subject absent
    // rule failure at the lowest possible level
    {
      // Creates a null-valued field under the S21.G00.62.004 id at the block's first line, so the
      // engine gets a located element for the missing date.
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
          this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
      // The date field exists but failed isPresent, so the failure is attached to it directly.
      ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
    }
    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    // The part before the slash matches the subject id resolved in the constructor.
    return "S21.G00.62.004/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Throws on every call; callers must take the rule's inputs from run, where they are chosen by
    // field position.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
